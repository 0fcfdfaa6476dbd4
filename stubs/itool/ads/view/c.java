// Stand-in for the ad service's Application base class: a plain Application with no ad setup.
package itool.ads.view;

import android.app.Application;

public class c extends Application {
}
