/*
 * Small UI and ad helpers: the constructor seeds preference defaults, one method mirrors a window
 * for right-to-left text, and two static loaders add a banner whose request either carries or
 * omits the non-personalized flag.
 */
package com.app.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.fensaza.fhm.R;
import com.fensaza.fhm.VideoActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class JsonUtils {
    /**
     * Mutable process-wide flag; the tests set it before launch to pick personalized or
     * non-personalized banners.
     */
    public static boolean personalization_ad = false;

    /**
     * Also writes the banner settings of res/xml/defaults.xml into USER_PREF the first time.
     */
    public JsonUtils(Context context) {
        // With readAgain false, defaults are written only on the first run and never overwrite
        // stored values.
        PreferenceManager.setDefaultValues(context, VideoActivity.USER_PREF, Context.MODE_PRIVATE, R.xml.defaults, false);
    }

    public void forceRTLIfSupported(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    public static void showPersonalizedAds(LinearLayout adLayout, Context context) {
        loadBanner(adLayout, context, new AdRequest.Builder().build());
    }

    public static void showNonPersonalizedAds(LinearLayout adLayout, Context context) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        loadBanner(adLayout, context, new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
    }

    private static void loadBanner(LinearLayout adLayout, Context context, AdRequest adRequest) {
        AdView adView = new AdView(context);
        // Index 0 puts the banner before any children the layout already has.
        adLayout.addView(adView, 0);
        adView.loadAd(adRequest);
    }
}
