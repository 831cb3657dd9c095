/*
 * Immutable description of one selectable track. It holds identifiers, a language, a title and a
 * codec string, plus four flags for whether the track is selected, default, forced or external.
 */
package com.galrezo.cordova.plugins.mkEXO.player.model;

public class TrackInfo {
    public final String id;
    /**
     * Free-form string rather than an enum, so any value the caller passes is kept as it is.
     */
    public final String type;
    public final String lang;
    public final String title;
    public final String codec;
    public final boolean selected;
    public final boolean isDefault;
    public final boolean forced;
    public final boolean external;

    public TrackInfo(
        String id,
        String type,
        String lang,
        String title,
        String codec,
        boolean selected,
        boolean isDefault,
        boolean forced,
        boolean external
    ) {
        this.id = id;
        this.type = type;
        this.lang = lang;
        this.title = title;
        this.codec = codec;
        this.selected = selected;
        this.isDefault = isDefault;
        this.forced = forced;
        this.external = external;
    }
}
