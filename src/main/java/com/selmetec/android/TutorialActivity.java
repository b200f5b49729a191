/*
 * Tutorial pager whose pages are the ViewPager's own child views from the layout. The adapter
 * hands back those existing children and creates none. A true firstTime extra hides each page's
 * close button and makes back do nothing.
 */
package com.selmetec.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TutorialActivity extends SelmetecBaseActivity {

    private ViewPager viewpager;
    boolean firstTime;

    protected void startMyActivity() {
        firstTime = getIntent().getBooleanExtra("firstTime", false);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        //Keep all pages in memory
        viewpager.setOffscreenPageLimit(viewpager.getChildCount());
        viewpager.setAdapter(new MyAdapter());

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Tutorial");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tutorial/Help");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @Override
    public void onBackPressed() {
        // On a first-time run, back is ignored.
        if (!firstTime) {
            super.onBackPressed();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_tutorial;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tutorial, menu);
        return true;
    }

    public void closeClick(View v) {
        finish();
    }

    public void videoClick(View v) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("section", VideoActivity.VideoSection.ALL);
        startActivity(intent);
    }

    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count follows the number of children declared in the layout.
            return viewpager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Left empty so pages stay attached, because they are the layout's own children.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Returns the child already in the container at that position. On a first-time run its
            // btClose is hidden, so each page must contain a view with that id.
            View v = container.getChildAt(position);
            if (firstTime) {
                v.findViewById(R.id.btClose).setVisibility(View.GONE);
            }
            return v;
        }

    }
}
