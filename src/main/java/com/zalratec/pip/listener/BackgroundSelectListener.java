/*
 * Receives a clicked background item as its view and position.
 */
package com.zalratec.pip.listener;

import android.view.View;

public interface BackgroundSelectListener {
    void onItemClick(View view, int position);
}
