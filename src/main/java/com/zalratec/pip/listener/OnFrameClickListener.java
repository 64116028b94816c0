/*
 * Receives a clicked frame position together with a selected position.
 */
package com.zalratec.pip.listener;

public interface OnFrameClickListener {
    void onFrameClick(int position, int selectedPosition);
}
