// Stand-in for Facebook Audience Network (com.facebook.ads), which never fills an ad: an ad unit.
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
