// Stand-in for the ad service's listener of interstitial ad events.
package itool.ads.network;

public interface AdEventListener {
    void onLoaded();

    void onError();

    void onClosed();

    void onClicked();
}
