/*
 * Checks where SplashActivity sends the user. With no account it goes to registration; after a
 * sign-up without a complete profile it goes to DatiUtenteActivity; once weight, sex and height
 * are set it goes to MainActivity. Against a server with a minimum version it must show a dialog
 * that cannot be cancelled and start nothing.
 */
package com.selmetec.android;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Where SplashActivity sends the user. */
public class StartRoutingTest extends AppTestBase {

    @Rule
    public TestName name = new TestName();

    @Override
    protected String[] serverArgs() {
        // Only a test whose name contains "Update", such as requiredUpdateBlocksWithDialog, gets
        // the minimum-version argument.
        return name.getMethodName().contains("Update") ? new String[]{"--min-version=121"} : new String[0];
    }

    private void startGoesTo(Class<?> target) {
        waitForStarted(Robolectric.buildActivity(SplashActivity.class).setup().get(), target);
    }

    @Test
    public void routesByLoginAndProfile() throws Exception {
        startGoesTo(RegistrazioneActivity.class);
        // Signs up without completing the profile, so the next start lands on the profile screen.
        signUp("rita@example.com", false);
        startGoesTo(DatiUtenteActivity.class);
        service().updateProfilo(new JSONObject("{weight: 70, sex: 'M', height: 175}"));
        startGoesTo(MainActivity.class);
    }

    @Test
    public void requiredUpdateBlocksWithDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(d).isCancelable());
        // The update dialog blocks routing, so no activity has been started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
