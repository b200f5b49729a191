package com.selmetec.android;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.selmetec.android.device.DeviceStandIn;
import com.selmetec.android.lib.SelmetecDeviceSettings;
import com.selmetec.android.lib.SelmetecMachine;
import com.selmetec.android.model.Measurement;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The breath test on the main screen with the device stand-in plugged: connection, a good blow, a short one. */
public class BreathTest extends AppTestBase {

    /**
     * The simulated device. It stays plugged for the whole test, except in the good-blow test,
     * which unplugs it before replaying the log.
     */
    private DeviceStandIn device;
    /**
     * Kept so closeMain can run the lifecycle down, and so the good-blow test can pause the main
     * screen before ResultActivity is built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void plugDevice() throws Exception {
        // The user is signed up before the device is plugged and the activity is built, so
        // MainActivity starts with a signed-in account.
        signUp("blower@example.com", true);
        // The first setting, 0.00285, is the gain the tests later read back as bac_gain and
        // brac_gain; the two ids come back joined as the device name "007015".
        device = new DeviceStandIn(0x007, 0x015,
                new SelmetecDeviceSettings(0.00285, 1.8, 100.0, 0.0001, 0.0, 10000, 0.0993, 3435, null));
        // Plugged before the activity exists, so the device is present as soon as the screen
        // starts.
        device.plug();
        // setup() takes the activity through create, start and resume, so the test begins on a
        // visible screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void closeMain() {
        controller.pause().stop().destroy();
    }

    /** Lets the clock run while the screen draws (the pager scrolls as it draws). */
    private void idle(long ms) {
        // Because of <= the loop runs ms / 100 + 1 times: idle(1000) draws 11 frames and advances
        // the looper clock by 1100 ms.
        for (long t = 0; t <= ms; t += 100) {
            // Drawing is what moves the pager's scroll, so a frame is drawn before each 100 ms
            // step of the clock.
            main.getWindow().getDecorView().draw(new Canvas());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.soffia_title_h1)).getText().toString();
    }

    /** Waits for the device to be known, swipes up to the blowing page and waits until it is ready. */
    private void connectAndSwipe() {
        // Waits on the calibration rather than on the connection alone, because the settings
        // object is needed later for the log replay.
        waitFor("calibration", () -> service().getSelmetecSettings() != null);
        idle(1000);
        // Child 1 of the switcher is the view shown once a device is known; child 0 is the
        // no-device view.
        assertEquals(1, ((ViewAnimator) main.findViewById(R.id.switcher)).getDisplayedChild());
        View pager = main.findViewById(R.id.viewpager);
        long t = SystemClock.uptimeMillis();
        // The drag runs down the pager's horizontal centre, and h is its full height.
        float x = pager.getWidth() / 2f, h = pager.getHeight();
        // Worked drag: DOWN at 0.9 h, then ten MOVE events 20 ms apart, each 0.08 h higher, so the
        // tenth reaches 0.9 - 0.8 = 0.1 h, then UP at 0.1 h after 220 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * .9f, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, h * (.9f - .08f * i), 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, h * .1f, 0));
        // A further second of drawn frames lets the pager settle on the next page.
        idle(1000);
        // Page 1 of the pager is the blowing page.
        assertEquals(1, main.mViewPager.getCurrentItem());
        waitFor("ready to blow", () -> main.getString(R.string.blow).equals(title()));
    }

    @Test
    public void deviceIsRecognisedAndTheBlowingPageOpens() throws Exception {
        waitFor("connected", () -> service().selmetecConnected());
        connectAndSwipe();
        // The device name is the two ids written as digits, 0x007 and 0x015 giving "007015".
        assertEquals("007015", service().getSelmetecDeviceName());
        // The settings are stored as JSON in the preferences under "PERIPHERAL_" plus the device
        // name.
        JSONObject saved = new JSONObject(service().getPrefs().getString("PERIPHERAL_007015", null));
        assertEquals(0.00285, saved.getDouble("bac_gain"), 0);
        assertEquals(0.00285, service().getSelmetecSettings().brac_gain, 0);
    }

    @Test
    public void goodBlowGivesTheResultSavedAndTheCountdown() throws Exception {
        connectAndSwipe();
        // Only the second argument differs from the short-blow test (4 here, 1.5 there), and that
        // alone decides between a reading and ERR_TOOSHORT.
        device.blow(10, 4, 20, 3, 2);
        View ring = main.findViewById(R.id.holoCircularProgressBar);
        // The blow button is hidden once enough breath has been given.
        waitFor("blown enough", () -> main.findViewById(R.id.ic_btn_soffia).getVisibility() == View.INVISIBLE);
        waitFor("measuring", () -> {
            // The ring's progress field is private, so it is read by reflection; a value strictly
            // between 0 and 1 shows the measurement under way but not finished.
            float p = ReflectionHelpers.getField(ring, "progress");
            return p > 0 && p < 1;
        });
        Intent pause = waitForStarted(main, PauseActivity.class);
        double brac = pause.getDoubleExtra("eBrAC", 0);
        // about 65 uA s over 0.67 L, times bac_gain 0.00285 and 1.1
        assertTrue("BrAC " + brac, brac > 0.285 && brac < 0.33);
        // The "tasso" extra is exactly 2.1 times eBrAC, to within 1e-9.
        assertEquals(brac * 2.1, pause.getDoubleExtra("tasso", 0), 1e-9);

        // After a second on the main screen the retest countdown has taken over the box.
        idle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.vCountdown).getVisibility());
        assertEquals(main.getString(R.string.retest_timer_msg), ((TextView) main.findViewById(R.id.tvBoxText)).getText().toString());
        int left = Integer.parseInt(((TextView) main.findViewById(R.id.tvCountdown)).getText().toString());
        // The countdown starts from at most 60 and has used only a few seconds by now.
        assertTrue(left > 50 && left <= 60);
        // The switcher is back on child 0 after the blow.
        assertEquals(0, ((ViewAnimator) main.findViewById(R.id.switcher)).getDisplayedChild());

        PauseActivity p = Robolectric.buildActivity(PauseActivity.class, pause).setup().get();
        // 1.5 s of looper time lets PauseActivity move on to ResultActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent result = waitForStarted(p, ResultActivity.class);
        // eBrAC passes through PauseActivity unchanged, to a delta of 0.
        assertEquals(brac, result.getDoubleExtra("eBrAC", 0), 0);
        assertTrue(result.getBooleanExtra("measuredWithSelmetec", false));

        // the main screen is left (its device link shut), and pro, turned on here, still shows the sober-up time
        controller.pause();
        // Pro is switched on before ResultActivity is built, so its result message shows the
        // repeat_test_at line.
        SelmetecBaseActivityMenu.enableProFeatures(true);
        ShadowChoreographer.setPaused(true);
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        assertEquals(r.getString(R.string.repeat_test_at),
                ((TextView) r.findViewById(R.id.resultMessageText3_line1)).getText().toString());

        waitFor("log uploaded", () -> serverLog.stream().anyMatch(l -> l.startsWith("LOG for measurement")));
        List<Measurement> saved = Measurement.listAll(Measurement.class);
        // Exactly one Measurement row shows the blow was stored once.
        assertEquals(1, saved.size());
        assertEquals(brac, saved.get(0).value, 0);
        assertEquals("007015", saved.get(0).peripheral);
        // synced is true only after the upload has reached the server.
        assertTrue(saved.get(0).synced);
        JSONObject entry = service().getDiario().getObjectData().getJSONArray("diaryEvents").getJSONObject(0)
                .getJSONArray("diaryEntries").getJSONObject(0);
        assertEquals(brac, entry.getDouble("value"), 0);

        // the log the app sent, replayed, gives the live value
        device.unplug();
        // The machine is a shared instance; its listener is cleared so the replay reports to no
        // listener.
        SelmetecMachine machine = SelmetecMachine.getInstance(main);
        machine.listener = null;
        // lastLog is a private field of the service holding the log text it sent.
        machine.runLog(service().getSelmetecSettings(), new Scanner((String) ReflectionHelpers.getField(service(), "lastLog")));
        // The replay's charge over volume, times 0.00285 and 1.1, must land within 1% of the live
        // reading.
        assertEquals(brac, machine.getCharge() / machine.getVolume() * 0.00285 * 1.1, brac * 0.01);
    }

    @Test
    public void shortBlowShowsItsErrorAndHelp() throws Exception {
        connectAndSwipe();
        device.blow(10, 1.5, 20, 3, 2);
        Intent error = waitForStarted(main, ErrorActivity.class);
        assertEquals(MainActivity.UIMessage.ERR_TOOSHORT, error.getSerializableExtra("error"));
        ErrorActivity e = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(e.getString(R.string.warn_blow_more), ((TextView) e.findViewById(R.id.tvText)).getText().toString());
        // The help menu opens VideoActivity at its ERROR section.
        shadowOf(e).clickMenuItem(R.id.menu_action_help);
        Intent video = shadowOf(e).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(VideoActivity.VideoSection.ERROR, video.getSerializableExtra("section"));
    }
}
