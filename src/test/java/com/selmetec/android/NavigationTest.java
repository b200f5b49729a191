/*
 * Checks the drawer on the menu screens and its referral entry. serverArgs starts the test server
 * with --referral; SplashActivity turns the entry on, and the @After step turns it off again,
 * because the flag lasts beyond one test. drawer opens the drawer from the toolbar, runs the clock
 * and draws a frame so the drawer can slide in, and returns the drawer fragment's ListView for
 * item clicks.
 */
package com.selmetec.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer of the menu screens, with the referral entry the splash turns on. */
public class NavigationTest extends AppTestBase {

    @Override
    protected String[] serverArgs() {
        // The test server is started with --referral, so the splash finds a banner.
        return new String[] {"--referral"};
    }

    @After
    public void noReferral() {
        // The referral flag is set through a static call and stays on until this reset.
        NavigationDrawerFragment.showReferralMenu(false);
    }

    private ListView drawer(Activity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Clicking every ImageButton among the toolbar's children opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        // the drawer slides while the screen draws
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.getWindow().getDecorView().draw(new Canvas());
        shadowOf(Looper.getMainLooper()).idle();
        // The drawer must be fully open at the start edge before its list is used.
        assertTrue(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        return (ListView) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    @Test
    public void drawerNavigationAndReferral() throws Exception {
        signUp("walker@example.com", true);
        // no referral entry until the splash has found a banner
        FragmentActivity before = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Before the splash runs, the drawer has 4 entries and no referral.
        assertEquals(4, ((ListView) before.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
                .getAdapter().getCount());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity main = DrinksTest.open(waitForStarted(splash, MainActivity.class));

        ListView items = drawer(main);
        // After the splash, a fifth entry, "Invite your friends", is added at index 4.
        assertEquals(5, items.getAdapter().getCount());
        assertEquals("Invite your friends", items.getAdapter().getItem(4));
        // Entry 1 opens the diary with CLEAR_TOP, and the main screen does not finish.
        items.performItemClick(null, 1, 1);
        Intent i = waitForStarted(main, DiarioActivity.class);
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(main.isFinishing());

        Activity diary = DrinksTest.open(i);
        // Entry 3 opens settings from the diary, and the diary finishes.
        drawer(diary).performItemClick(null, 3, 3);
        Activity settings = DrinksTest.open(waitForStarted(diary, SettingsActivity.class));
        assertTrue(diary.isFinishing());

        // Entry 4, the referral, opens WebSiteActivity on the server's /referral page.
        drawer(settings).performItemClick(null, 4, 4);
        Activity web = DrinksTest.open(waitForStarted(settings, WebSiteActivity.class));
        assertEquals(serverUrl + "/referral", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
