// Stand-in for the ad service's helper: shows no ads and lets the app go on.
package itool.ads.util;

import android.app.Activity;

public final class AdHelper {
    private AdHelper() {
    }

    public static void openMore(Activity activity, String placementId) {
    }

    public static void showInterstitial(Activity activity, String placementId) {
    }

    public static void onAdEvent(Activity activity) {
    }
}
