// Stand-in for the discrete-scrollview library (com.yarolegovich.discretescrollview): scroll axis of a DiscreteScrollView.
package com.yarolegovich.discretescrollview;

public enum DSVOrientation {
    HORIZONTAL,
    VERTICAL
}
