package com.selmetec.android.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of PhotoAdapter: shows the view its PageLoader loads for the page's position.
 */
public class SelmetecFragment extends Fragment {

    PageLoader loader;

    static SelmetecFragment newInstance(PageLoader loader, int position) {
        SelmetecFragment fragment = new SelmetecFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        fragment.loader = loader;
        return fragment;
    }

    int getPosition() {
        return getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page restored by the FragmentManager has no loader: its activity is the loader.
        if (loader == null) {
            loader = (PageLoader) getActivity();
        }
        return loader.loadPage(getPosition());
    }
}
