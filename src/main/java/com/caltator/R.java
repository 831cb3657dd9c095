package com.caltator;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int dialog_slide_down = 2130771996;
        public static int dialog_slide_up = 2130771997;

        private anim() {
        }
    }

    public static final class color {
        public static int accent_color = 2131099673;
        public static int background_color = 2131099678;
        public static int cdv_splashscreen_background = 2131099720;
        public static int foreground_color = 2131099783;
        public static int ic_banner_background = 2131099788;
        public static int ic_launcher_background = 2131099789;
        public static int loader_color = 2131099842;
        public static int mk_color = 2131100439;
        public static int white = 2131100538;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int button_height = 2131165269;
        public static int button_width = 2131165270;
        public static int padding = 2131166306;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int audio_tracks = 2131230839;
        public static int bg_channel_thumb = 2131230842;
        public static int bg_controls_background = 2131230843;
        public static int bg_lang_badge = 2131230844;
        public static int bg_live_badge = 2131230845;
        public static int bg_pill_button = 2131230846;
        public static int bg_player_bottom_scrim = 2131230847;
        public static int bg_player_message = 2131230848;
        public static int bg_player_message_accent = 2131230849;
        public static int bg_player_top_scrim = 2131230850;
        public static int bg_resume_dialog = 2131230851;
        public static int bg_resume_dialog_icon = 2131230852;
        public static int bg_resume_position = 2131230853;
        public static int bg_trial_badge = 2131230854;
        public static int bg_trial_dot = 2131230855;
        public static int btn_player_control_selector = 2131230860;
        public static int btn_player_option_selector = 2131230861;
        public static int btn_player_play_selector = 2131230862;
        public static int btn_player_round_selector = 2131230863;
        public static int btn_resume_primary = 2131230868;
        public static int btn_resume_secondary = 2131230869;
        public static int circle_shape = 2131230926;
        public static int custom_seekbar = 2131230948;
        public static int custom_thumb = 2131230949;
        public static int dialog_bottom_sheet_bg = 2131230955;
        public static int dialog_icon_bg = 2131230956;
        public static int dialog_item_selector = 2131230957;
        public static int dialog_rounded_bg = 2131230958;
        public static int fast_forward = 2131231041;
        public static int fast_rewind = 2131231042;
        public static int fastforward = 2131231043;
        public static int ic_action_next_item = 2131231046;
        public static int ic_action_previous_item = 2131231047;
        public static int ic_action_remove = 2131231048;
        public static int ic_arrow_back = 2131231049;
        public static int ic_aspect = 2131231051;
        public static int ic_aspect_ratio = 2131231052;
        public static int ic_audio = 2131231053;
        public static int ic_back = 2131231056;
        public static int ic_cast = 2131231063;
        public static int ic_cdv_splashscreen = 2131231064;
        public static int ic_check = 2131231065;
        public static int ic_chevron_right = 2131231067;
        public static int ic_close = 2131231070;
        public static int ic_codec = 2131231071;
        public static int ic_download = 2131231074;
        public static int ic_error = 2131231075;
        public static int ic_launcher_background = 2131231109;
        public static int ic_live_icon = 2131231110;
        public static int ic_pause = 2131231255;
        public static int ic_pip = 2131231256;
        public static int ic_play = 2131231257;
        public static int ic_resume_playback = 2131231258;
        public static int ic_screen = 2131231259;
        public static int ic_subtitles = 2131231261;
        public static int ic_subtitles_24 = 2131231262;
        public static int ic_wave = 2131231272;
        public static int loading_circle = 2131231324;
        public static int next = 2131231491;
        public static int pause = 2131231505;
        public static int play = 2131231506;
        public static int popup_bg = 2131231507;
        public static int previous = 2131231508;
        public static int rewind = 2131231550;
        public static int seekbar_progress_drawable = 2131231551;
        public static int seekbar_thumb = 2131231552;

        private drawable() {
        }
    }

    public static final class font {
        public static int noto_naskh_arabic_regular = 2131296256;

        private font() {
        }
    }

    public static final class id {
        public static int aspect_layout = 2131427436;
        public static int audio_layout = 2131427438;
        public static int bottom_control_container = 2131427463;
        public static int bottom_scrim = 2131427465;
        public static int btn_aspect = 2131427480;
        public static int btn_audio_tracks = 2131427481;
        public static int btn_back = 2131427482;
        public static int btn_cast = 2131427483;
        public static int btn_close = 2131427484;
        public static int btn_opensubtitles = 2131427485;
        public static int btn_pip = 2131427486;
        public static int btn_subtitle_style = 2131427487;
        public static int btn_subtitles = 2131427488;
        public static int clock = 2131427531;
        public static int content_container = 2131427545;
        public static int control_view = 2131427552;
        public static int dialog_title = 2131427595;
        public static int duration_time = 2131427615;
        public static int error_message = 2131427633;
        public static int exo_bottom_progressbar = 2131427640;
        public static int exo_buffering = 2131427641;
        public static int exo_buttons = 2131427642;
        public static int exo_epg = 2131427650;
        public static int exo_epg_desc = 2131427651;
        public static int exo_image = 2131427659;
        public static int exo_subtitle = 2131427683;
        public static int exo_timebar = 2131427687;
        public static int exo_title = 2131427688;
        public static int fastforward = 2131427698;
        public static int hud_view = 2131427763;
        public static int info_audio = 2131427779;
        public static int info_codec_audio = 2131427780;
        public static int info_codec_video = 2131427781;
        public static int info_opensubtitles = 2131427783;
        public static int info_resolution = 2131427784;
        public static int info_sub = 2131427785;
        public static int info_subtitle_style = 2131427786;
        public static int item_accent = 2131427792;
        public static int item_label = 2131427793;
        public static int items_container = 2131427795;
        public static int layout_main = 2131427803;
        public static int layout_main_video = 2131427804;
        public static int live_badge = 2131427847;
        public static int loading_container = 2131427852;
        public static int menu_audios = 2131427898;
        public static int menu_display_mode = 2131427899;
        public static int menu_subtitle_style = 2131427900;
        public static int menu_subtitles = 2131427901;
        public static int opensubtitles_layout = 2131428036;
        public static int options_controls = 2131428037;
        public static int os_dialog_back = 2131428038;
        public static int os_dialog_items = 2131428039;
        public static int os_dialog_title = 2131428040;
        public static int os_item_dl_icon = 2131428041;
        public static int os_item_downloads = 2131428042;
        public static int os_item_lang = 2131428043;
        public static int os_item_release = 2131428044;
        public static int play_pause = 2131428064;
        public static int playback_controls = 2131428065;
        public static int player_message_banner = 2131428070;
        public static int player_message_text = 2131428071;
        public static int player_touch_overlay = 2131428073;
        public static int popup_item_check = 2131428076;
        public static int popup_item_label = 2131428077;
        public static int popup_items = 2131428078;
        public static int popup_title = 2131428079;
        public static int progress_time = 2131428088;
        public static int resume_cancel = 2131428096;
        public static int resume_confirm = 2131428097;
        public static int resume_position = 2131428098;
        public static int rewind = 2131428100;
        public static int seekbar_container = 2131428135;
        public static int seekbar_progress = 2131428136;
        public static int spinnerTxt = 2131428162;
        public static int spinnerVideoDetails = 2131428163;
        public static int subtitle_style_layout = 2131428189;
        public static int subtitle_view = 2131428190;
        public static int subtitles_layout = 2131428191;
        public static int surfaceview = 2131428199;
        public static int technical_info_audio = 2131428215;
        public static int technical_info_reso = 2131428216;
        public static int technical_info_video = 2131428217;
        public static int top_control_bar = 2131428255;
        public static int top_scrim = 2131428256;
        public static int trial_badge = 2131428269;
        public static int trial_countdown = 2131428270;
        public static int trial_dot = 2131428271;
        public static int trial_label = 2131428272;
        public static int unified_view = 2131428277;
        public static int video_view = 2131428286;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131623964;
        public static int activity_main_control = 2131623965;
        public static int dialog_bottom_sheet = 2131623988;
        public static int dialog_error_message = 2131623989;
        public static int dialog_list_item = 2131623990;
        public static int dialog_list_menu = 2131623991;
        public static int dialog_main_menu = 2131623992;
        public static int dialog_opensubs = 2131623993;
        public static int dialog_player_menu = 2131623994;
        public static int dialog_resume_playback = 2131623995;
        public static int exo_playback_control_view = 2131623998;
        public static int exo_player_control_view = 2131624001;
        public static int exo_player_view = 2131624002;
        public static int exo_rounded_corners = 2131624003;
        public static int exo_simple_player_view = 2131624004;
        public static int os_sub_item = 2131624160;
        public static int player_control_view = 2131624161;
        public static int popup_track_item = 2131624163;
        public static int popup_track_list = 2131624164;
        public static int view_player_message_banner = 2131624181;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_banner = 2131755008;
        public static int ic_launcher = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131886080;

        private raw() {
        }
    }

    public static final class string {
        public static int N_A = 2131951616;
        public static int TrackType_audio = 2131951617;
        public static int TrackType_metadata = 2131951618;
        public static int TrackType_subtitle = 2131951619;
        public static int TrackType_timedtext = 2131951620;
        public static int TrackType_unknown = 2131951621;
        public static int TrackType_video = 2131951622;
        public static int VideoView_ar_16_9_fit_parent = 2131951623;
        public static int VideoView_ar_4_3_fit_parent = 2131951624;
        public static int VideoView_ar_aspect_fill_parent = 2131951625;
        public static int VideoView_ar_aspect_fit_parent = 2131951626;
        public static int VideoView_ar_aspect_wrap_content = 2131951627;
        public static int VideoView_ar_match_parent = 2131951628;
        public static int VideoView_error_button = 2131951629;
        public static int VideoView_error_text_invalid_progressive_playback = 2131951630;
        public static int VideoView_error_text_unknown = 2131951631;
        public static int VideoView_player_AndroidMediaPlayer = 2131951632;
        public static int VideoView_player_IjkExoMediaPlayer = 2131951633;
        public static int VideoView_player_IjkMediaPlayer = 2131951634;
        public static int VideoView_player_none = 2131951635;
        public static int VideoView_render_none = 2131951636;
        public static int VideoView_render_surface_view = 2131951637;
        public static int VideoView_render_texture_view = 2131951638;
        public static int a_cache = 2131951639;
        public static int activity_name = 2131951667;
        public static int app_name = 2131951669;
        public static int bit_rate = 2131951671;
        public static int close = 2131951736;
        public static int continue_watching = 2131951755;
        public static int exit = 2131951776;
        public static int fps = 2131951832;
        public static int launcher_name = 2131951839;
        public static int load_cost = 2131951878;
        public static int media_information = 2131951923;
        public static int mi__selected_audio_track = 2131951925;
        public static int mi__selected_subtitle_track = 2131951926;
        public static int mi__selected_video_track = 2131951927;
        public static int mi_bit_rate = 2131951928;
        public static int mi_channels = 2131951929;
        public static int mi_codec = 2131951930;
        public static int mi_frame_rate = 2131951931;
        public static int mi_language = 2131951932;
        public static int mi_length = 2131951933;
        public static int mi_media = 2131951934;
        public static int mi_pixel_format = 2131951935;
        public static int mi_player = 2131951936;
        public static int mi_profile_level = 2131951937;
        public static int mi_resolution = 2131951938;
        public static int mi_sample_rate = 2131951939;
        public static int mi_stream_fmt1 = 2131951940;
        public static int mi_type = 2131951941;
        public static int recent = 2131952046;
        public static int resume_cancel = 2131952047;
        public static int resume_playback = 2131952048;
        public static int resume_playback_message = 2131952049;
        public static int resume_playback_question = 2131952050;
        public static int resume_saved_at = 2131952051;
        public static int sample = 2131952052;
        public static int seek_cost = 2131952057;
        public static int seek_load_cost = 2131952058;
        public static int settings = 2131952059;
        public static int show_info = 2131952060;
        public static int tcp_speed = 2131952064;
        public static int toggle_player = 2131952068;
        public static int toggle_ratio = 2131952069;
        public static int toggle_render = 2131952070;
        public static int tracks = 2131952071;
        public static int v_cache = 2131952072;
        public static int vdec = 2131952073;

        private string() {
        }
    }

    public static final class style {
        public static int AirPlayerDialog = 2132017152;
        public static int DialogAnimation = 2132017454;
        public static int Exo = 2132017455;
        public static int Exo_FastForward = 2132017456;
        public static int Exo_Next = 2132017457;
        public static int Exo_Pause = 2132017458;
        public static int Exo_Play = 2132017459;
        public static int Exo_Previous = 2132017460;
        public static int Exo_Rewind = 2132017461;
        public static int MyAlertDialogStyle = 2132017514;
        public static int Theme_App_SplashScreen = 2132017772;
        public static int TrackSelectionDialogThemeOverlay = 2132018020;

        private style() {
        }
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 2132213760;
        public static int config = 2132213761;

        private xml() {
        }
    }
}
