package com.galrezo.cordova.plugins.mkEXO;

/**
 * Opcode 0 forwards a slide step and any other value a slide end, both with the same banner and
 * slide.
 */
public final class BannerStateTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final AppMessageBanner.BannerState banner;
    public final int slide;

    public BannerStateTask(AppMessageBanner.BannerState banner, int slide, int opcode) {
        this.opcode = opcode;
        this.banner = banner;
        this.slide = slide;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                banner.hide(slide);
                break;
            default:
                AppMessageBanner.BannerState.onSlideEnd(banner, slide);
                break;
        }
    }
}
