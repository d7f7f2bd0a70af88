package brinora.randomvideocallchatapp;

import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class AppTempFacebook {

    /** Puts a Facebook banner for the placement into the container and loads it. */
    public static void createFBLoadBanner(Context context, RelativeLayout container, String placementId) {
        AdView adView = new AdView(context, placementId, AdSize.BANNER_HEIGHT_50);
        container.addView(adView);
        adView.loadAd();
    }
}
