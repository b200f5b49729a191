package com.selmetec.android.adapter;

import android.view.View;

/**
 * Provides a pager's page count and page views.
 */
public interface PageLoader {

    /**
     * Get the number of pages
     */
    int getItemsCount();

    /**
     * Create the corresponding page view.
     */
    View loadPage(int position);

    void refreshPallocchio();

}
