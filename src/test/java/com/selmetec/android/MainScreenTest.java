package com.selmetec.android;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The main screen's pager while no device is connected. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void pageZeroAndSwipeRefusedWithoutDevice() throws Exception {
        signUp("nodevice@example.com", true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the main looper", () -> true);
        VerticalViewPager pager = main.findViewById(R.id.viewpager);
        ViewAnimator switcher = main.findViewById(R.id.switcher);
        // no device: the connect prompt and the quick-add box show; the pager waits on its page 0
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals(View.VISIBLE, main.findViewById(R.id.infoBoxNoSelmetec).getVisibility());
        assertEquals(0, pager.getCurrentItem());
        View infoBox = main.findViewById(R.id.infoBox);
        assertEquals(View.INVISIBLE, infoBox.getVisibility());

        // a swipe up on the pager is refused with "not connected" (the pager sits in the switcher's hidden
        // child while no device is connected: it is given the screen's size for the gesture)
        View content = main.findViewById(android.R.id.content);
        pager.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, content.getWidth(), content.getHeight());
        long t = SystemClock.uptimeMillis();
        float[] ys = {400, 360, 200, 100};
        for (int k = 0; k < ys.length; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, action, 150, ys[k], 0));
        }
        waitFor("the main looper", () -> true);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, infoBox.getVisibility());
        main.findViewById(R.id.btHelp).performClick();
        Activity error = DrinksTest.open(waitForStarted(main, ErrorActivity.class));
        assertEquals(MainActivity.UIMessage.DEVICE_NOT_CONNECTED, error.getIntent().getSerializableExtra("error"));
        assertEquals(main.getString(R.string.connect), ((TextView) error.findViewById(R.id.tvText)).getText().toString());
    }
}
