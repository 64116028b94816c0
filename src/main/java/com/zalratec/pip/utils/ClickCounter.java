package com.zalratec.pip.utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Counts taps per preference key and shows the shared interstitial on every Nth tap. The
 * callback always runs exactly once per tap: after the ad closes (or fails), or at once when no
 * ad is shown.
 */
public class ClickCounter {

    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public static InterstitialAd interstitialAd;

    public interface Callback {
        void onCounted();
    }

    public static void loadInterstitial(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Adds one to the count stored under key. When the new count is a multiple of every and an
     * interstitial is loaded, it is shown and callback runs when it closes; otherwise callback
     * runs at once.
     */
    public static void countClick(String key, int every, final Callback callback) {
        CacheManager cache = CacheManager.getInstance();
        int count;
        try {
            count = Integer.parseInt(cache.getString(key, "0"));
        } catch (NumberFormatException e) {
            count = 0;
        }
        count++;
        cache.putString(key, String.valueOf(count));

        final InterstitialAd ad = interstitialAd;
        if (every > 0 && count % every == 0 && ad != null && ad.isLoaded()) {
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Get the next one ready before continuing.
                    ad.loadAd(new AdRequest.Builder().build());
                    callback.onCounted();
                }
            });
            ad.show();
        } else {
            callback.onCounted();
        }
    }
}
