package com.galrezo.cordova.plugins.mkEXO;

/**
 * Opcode 0 forwards a hide and any other value a slide end, both with the same banner and
 * generation.
 */
public final class BannerStateTask implements Runnable {
    // Choisit l'action executee par run()
    public final int opcode;
    public final AppMessageBanner.BannerState banner;
    public final int generation;

    public BannerStateTask(AppMessageBanner.BannerState banner, int generation, int opcode) {
        this.opcode = opcode;
        this.banner = banner;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                banner.hide(generation);
                break;
            default:
                AppMessageBanner.BannerState.onSlideEnd(banner, generation);
                break;
        }
    }
}
