// Stand-in for the ad service's interstitial ad: no ad is ever available, so loading reports an error.
package itool.ads.ad;

import android.content.Context;

import itool.ads.network.AdEventListener;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void loadAd(AdEventListener listener) {
        listener.onError();
    }

    public void destroy() {
    }
}
