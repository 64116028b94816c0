// Stand-in for the discrete-scrollview library: per-item transform hook of a DiscreteScrollView.
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    /** position: the item's distance from the centre in item sizes, clamped to -1..1 (0 = centred). */
    void transformItem(View item, float position);
}
