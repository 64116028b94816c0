// Stand-in for Facebook Audience Network (com.facebook.ads): the AdChoices badge of a native ad;
// empty, since no ad is ever loaded.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
