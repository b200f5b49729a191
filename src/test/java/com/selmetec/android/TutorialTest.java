/*
 * Checks the tutorial and the video. On first run, MainActivity starts a three-page tutorial with
 * no close buttons that ignores back. Later the help menu opens it with firstTime false, a close
 * button on all three pages, and back that finishes. Its watch-video link plays section ALL. The
 * video test checks the first subtitle of two sections, and that destroying the screen leaves no
 * pending player or subtitle callbacks.
 */
package com.selmetec.android;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialTest extends AppTestBase {

    /**
     * Counts only pages that the pager has created as children, so 3 means every page shows a
     * close button.
     */
    private int visibleCloseButtons(TutorialActivity t) {
        ViewPager pager = (ViewPager) t.findViewById(R.id.viewpager);
        int n = 0;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.btClose).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    @Test
    public void firstRunTutorialThenHelpTutorialAndItsVideo() throws Exception {
        signUp("anna@example.com", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent first = waitForStarted(main, TutorialActivity.class);
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, first).setup().get();
        assertEquals(3, ((ViewPager) t.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(0, visibleCloseButtons(t));
        // On the first-run tutorial, back does not finish the activity.
        t.onBackPressed();
        assertFalse(t.isFinishing());

        // Only once: the next start shows no tutorial, the help menu opens it with close and back.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(again).clickMenuItem(R.id.menu_action_help);
        Intent help = waitForStarted(again, TutorialActivity.class);
        // The help menu opens the tutorial without the firstTime flag.
        assertFalse(help.getBooleanExtra("firstTime", false));
        t = Robolectric.buildActivity(TutorialActivity.class, help).setup().get();
        assertEquals(3, visibleCloseButtons(t));
        t.onBackPressed();
        assertTrue(t.isFinishing());

        // A fresh instance is needed because the previous one is already finishing.
        t = Robolectric.buildActivity(TutorialActivity.class, help).setup().get();
        ArrayList<View> video = new ArrayList<>();
        // The video link is found by its label text.
        t.getWindow().getDecorView().findViewsWithText(video, t.getString(R.string.lbl_watch_video), View.FIND_VIEWS_WITH_TEXT);
        video.get(0).performClick();
        Intent play = waitForStarted(t, VideoActivity.class);
        assertEquals(VideoActivity.VideoSection.ALL, play.getSerializableExtra("section"));
        t.findViewById(R.id.btClose).performClick();
        assertTrue(t.isFinishing());
    }

    @Test
    public void videoShowsTheSubtitleOfItsSectionStart() {
        String[] expected = {"Plug the breathalyser in and swipe up to start the test.", "Blow steadily until the circle is full."};
        VideoActivity.VideoSection[] sections = {VideoActivity.VideoSection.ALL, VideoActivity.VideoSection.ERROR};
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("section", sections[i]);
            ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
            VideoActivity v = controller.get();
            TextView subtitles = (TextView) v.findViewById(R.id.subtitles);
            // The subtitle becomes visible only once playback reaches it, so the test polls.
            waitFor("the subtitle", () -> subtitles.getVisibility() == View.VISIBLE);
            assertEquals(expected[i], subtitles.getText().toString());
            // the seek bar, section and subtitle loops end with the screen
            controller.pause().stop().destroy();
            // The handlers and runnables are private fields, read by reflection. After destroy,
            // the player handler has no time-update callback or what-0 message, and the caption
            // handler no subtitle runnable.
            Handler player = ReflectionHelpers.getField(v, "mHandler");
            Handler captions = ReflectionHelpers.getField(v, "subtitleDisplayHandler");
            assertFalse(player.hasCallbacks(ReflectionHelpers.getField(v, "updateTimeTask")) || player.hasMessages(0));
            assertFalse(captions.hasCallbacks(ReflectionHelpers.getField(v, "subtitle")));
        }
    }
}
