/*
 * Callback that is handed the list position of the PIP style the user selected.
 */
package com.zalratec.pip.listener;

public interface PipStyleListListener {
    void onPipStyleSelected(int position);
}
