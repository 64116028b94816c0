package com.zalratec.pip.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Ad plumbing shared by every screen: the banner at the bottom and the screen's native ad.
 */
public class BaseActivity extends AppCompatActivity {
    public NativeAd nativeAd;

    /**
     * Requests a banner for adView; a banner that can't be filled is hidden so it leaves no gap.
     */
    public void setupBannerAd(final AdView adView) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }
}
