/*
 * Callback for a tapped carousel row, giving its view, adapter position and title.
 */
package com.zalratec.pip.listener;

import android.view.View;

public interface TrendingSelectListener {
    void onItemSelected(View view, int position, String itemTitle);
}
