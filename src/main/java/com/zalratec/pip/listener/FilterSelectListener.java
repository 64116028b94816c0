/*
 * Receives a selected Filter object from the photo filters library.
 */
package com.zalratec.pip.listener;

import com.zomato.photofilters.imageprocessors.Filter;

public interface FilterSelectListener {
    void onFilterSelected(Filter filter);
}
