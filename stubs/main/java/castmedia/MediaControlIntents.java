/*
 * Stand-in for the Cast SDK's route category helper (Google's Cast SDK is served by no registry): the media
 * route control category of a cast receiver app, which the device's route supports and the chooser selects.
 */
package castmedia;

public final class MediaControlIntents {
    private MediaControlIntents() {
    }

    public static String categoryFor(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId cannot be null");
        }
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
