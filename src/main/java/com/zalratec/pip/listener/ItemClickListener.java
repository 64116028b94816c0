/*
 * Receives only the position of a clicked item.
 */
package com.zalratec.pip.listener;

public interface ItemClickListener {
    void onItemClick(int position);
}
