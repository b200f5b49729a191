/*
 * Opens ResultActivity with the extras PauseActivity sends after a device measurement: tasso as
 * BrAC times 2.1, eBrAC, latitude, longitude, and the device flag. The test then checks what the
 * screen derives from them. One test covers the legal-limit line, the above/below message, the
 * detail page, the country picker, and the share extras after a unit change. The other checks the
 * share extras in the default unit, that every services entry leads to the purchase screen, and
 * that destroying the activity stops the message animation. @Before builds a fresh activity for
 * each test.
 */
package com.selmetec.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The result screen as PauseActivity opens it after a device measurement of BrAC 0.306 mg/L. */
public class ResultScreenTest extends AppTestBase {

    /**
     * Kept so a test can drive the lifecycle down to destroy.
     */
    private ActivityController<ResultActivity> controller;
    private ResultActivity result;

    @Before
    public void openResult() throws Exception {
        signUp("reader@example.com", true);
        // the result messages fade in and out for ever: let frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        // tasso is 0.306 × 2.1 = 0.6426 g/L, which the detail page shows rounded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("tasso", 0.306 * 2.1).putExtra("eBrAC", 0.306).putExtra("lat", 45.46).putExtra("lon", 9.19)
                .putExtra("measuredWithSelmetec", true);
        controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        result = controller.get();
    }

    private String text(int id) {
        return ((TextView) result.findViewById(id)).getText().toString();
    }

    @Test
    public void limitTextCountryPickerAndDetailPage() {
        // Italy's limit is 0.50 g/L and the reading is 0.6426 g/L, so the above-limit message is
        // expected.
        assertEquals("Legal limit in Italy: 0.50 \u2030 (g/L)", text(R.id.text_legalLimit));
        assertEquals(result.getString(R.string.detected_above_limit), text(R.id.resultMessageText1));
        assertEquals(result.getString(R.string.buy_recovery_time_line1), text(R.id.resultMessageText3_line1));

        result.findViewById(R.id.btn_info).performClick();
        assertEquals(1, ((ViewSwitcher) result.findViewById(R.id.viewSwitcher)).getDisplayedChild());
        // 0.6426 rounds to 0.64, and the uncertainty of ± 0.08 gives the range 0.56 to 0.72.
        assertEquals("0.64", text(R.id.txt_bac));
        assertEquals("\u00B1 0.08", text(R.id.txt_accuracy));
        assertEquals("BAC between 0.56 and 0.72 \u2030 (g/L)", text(R.id.txt_uncertainty_string));

        result.findViewById(R.id.text_legalLimit).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Row 6 of the country picker is the United Kingdom, so clicking item 6 selects it.
        assertEquals("United Kingdom", picker.getListView().getAdapter().getItem(6));
        shadowOf(picker).clickOnItem(6);
        // The UK limit is in mg/L of breath, and eBrAC 0.306 is under 0.35, so the message flips
        // to below-limit.
        assertEquals("Legal limit in United Kingdom: 0.35 \u2030 (mg/L)", text(R.id.text_legalLimit));
        assertEquals(result.getString(R.string.detected_below_limit), text(R.id.resultMessageText1));
        // The detail value is now the BrAC 0.306 in mg/L, shown as 0.31.
        assertEquals("0.31", text(R.id.txt_bac));
        // the share screen gets the value in the unit shown
        shadowOf(result).clickMenuItem(R.id.menu_action_share);
        // After the switch, the share screen's tasso is the BrAC itself rather than the g/L value.
        assertEquals(0.306, shadowOf(result).getNextStartedActivity().getDoubleExtra("tasso", 0), 1e-9);
    }

    @Test
    public void shareAndServicesWithoutPro() {
        shadowOf(result).clickMenuItem(R.id.menu_action_share);
        Intent share = shadowOf(result).getNextStartedActivity();
        // In the default unit the share intent passes eBrAC, tasso (0.6426) and the position
        // unchanged.
        assertEquals(ShareRisultatoActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(0.306, share.getDoubleExtra("eBrAC", 0), 0);
        assertEquals(0.306 * 2.1, share.getDoubleExtra("tasso", 0), 0);
        assertEquals(45.46, share.getDoubleExtra("lat", 0), 0);

        // (btn_services opens this menu with a circular reveal, which needs a hardware-drawn view)
        for (int id : new int[] {R.id.menu_services_taxi, R.id.menu_services_restaurants, R.id.menu_services_friends,
                R.id.menu_services_alarm}) {
            // Each of the four service entries, taxi, restaurants, friends and alarm, starts
            // SelmetecAcquistaActivity instead of the service itself.
            result.findViewById(id).performClick();
            assertEquals(SelmetecAcquistaActivity.class.getName(),
                    shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        }

        // leaving the screen ends the messages' loop
        assertTrue(result.animationsSet.isStarted());
        controller.pause().stop().destroy();
        assertFalse(result.animationsSet.isStarted());
    }
}
