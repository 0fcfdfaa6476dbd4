// Stand-in for the ad service's settings loader: there is no ad service, so every load reports an error.
package itool.ads.network;

import android.content.Context;

public final class AdLoader {
    private static final AdLoader INSTANCE = new AdLoader();

    private AdLoader() {
    }

    public static AdLoader getInstance(Context context) {
        return INSTANCE;
    }

    public void load(AdLoadCallback callback) {
        callback.onError("No ad service");
    }
}
