package com.selmetec.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.selmetec.android.listener.ViewPagerListener;

/**
 * A ViewPager that pages up and down: touch events reach it with x and y swapped, and the page
 * transformer moves the pages from the horizontal strip to a vertical one. A swipe starts only
 * when the ViewPagerListener allows it.
 */
public class VerticalViewPager extends ViewPager {

    private ViewPagerListener listener;
    /**
     * The listener's answer for the current gesture; null until the finger has moved.
     */
    private Boolean swipeAllowed;
    private float downY;
    private final int touchSlop;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    public void setViewPagerListener(ViewPagerListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the listener once per gesture, as soon as the finger moves past the touch slop (before
     * the pager would start dragging); a refused gesture is kept from the pager.
     */
    private boolean isSwipeAllowed(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            swipeAllowed = null;
        } else if (swipeAllowed == null && listener != null && Math.abs(ev.getY() - downY) > touchSlop) {
            swipeAllowed = listener.canSwipe();
        }
        return swipeAllowed == null || swipeAllowed;
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isSwipeAllowed(ev)) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The children get the event as it came
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSwipeAllowed(ev)) {
            return false;
        }
        boolean handled = super.onTouchEvent(swapXY(ev));
        swapXY(ev);
        return handled;
    }
}
