// Stand-in for the ad service's callback for loading its ad settings.
package itool.ads.network;

public interface AdLoadCallback {
    void onError(String message);

    void onLoaded();
}
