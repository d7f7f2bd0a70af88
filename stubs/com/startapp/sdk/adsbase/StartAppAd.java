// Stand-in for the StartApp SDK's interstitial: it only logs that one would be shown.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    public static void showAd(Context context) {
        Log.i("StartAppAd", "interstitial");
    }
}
