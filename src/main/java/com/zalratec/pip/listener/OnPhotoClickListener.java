/*
 * Callback that is handed a single path string when a photo click is reported.
 */
package com.zalratec.pip.listener;

public interface OnPhotoClickListener {
    void onPhotoClick(String path);
}
