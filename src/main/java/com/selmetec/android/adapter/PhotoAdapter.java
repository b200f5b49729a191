package com.selmetec.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter whose pages are the views of a PageLoader, one SelmetecFragment each.
 */
public class PhotoAdapter extends FragmentStatePagerAdapter {

    private final PageLoader loader;

    public PhotoAdapter(FragmentManager fm, PageLoader loader) {
        super(fm);
        this.loader = loader;
    }

    @Override
    public Fragment getItem(int position) {
        return SelmetecFragment.newInstance(loader, position);
    }

    @Override
    public int getCount() {
        return loader.getItemsCount();
    }

    /**
     * On notifyDataSetChanged the pages after the first are loaded again. Page 0 stays: loading it
     * starts a server call whose answer refreshes this adapter again.
     */
    @Override
    public int getItemPosition(Object object) {
        return ((SelmetecFragment) object).getPosition() == 0 ? POSITION_UNCHANGED : POSITION_NONE;
    }
}
