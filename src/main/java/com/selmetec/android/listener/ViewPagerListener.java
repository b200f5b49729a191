package com.selmetec.android.listener;

/**
 * Asked by VerticalViewPager before a swipe starts; false keeps the pager where it is.
 */
public interface ViewPagerListener {

    Boolean canSwipe();

}
