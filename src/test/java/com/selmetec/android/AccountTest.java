/*
 * Drives the sign-up, log-in, password recovery and user data screens with Robolectric against the
 * stub server that AppTestBase starts for each test. Helpers open activities, click buttons and
 * follow the intents those clicks start, fill fields, and wait on the paused main looper for
 * dialogs or started screens. The server's log stands in for the reset mail: mail() reads the code
 * and the link from it. After each flow, results are checked on screen and through the service's
 * stored user data or calls to the server.
 */
package com.selmetec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up, log-in, password recovery and user data, through the screens and the stub server. */
public class AccountTest extends AppTestBase {

    /**
     * Group 1 is the numeric reset code and group 2 is the link, read up to the next whitespace.
     */
    private static final Pattern MAIL = Pattern.compile("Your code is (\\d+)\\. Or open (\\S+)");

    /** The code and link of the last reset mail the server wrote. */
    private Matcher mail() {
        // This waits until the joined log contains a match and then matches again from the start,
        // so find() returns the earliest mail in the log.
        waitFor("mail", () -> MAIL.matcher(String.join("\n", serverLog)).find());
        Matcher m = MAIL.matcher(String.join("\n", serverLog));
        m.find();
        return m;
    }

    private <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() runs the create, start and resume steps; the intent may be null, as in open(X,
        // null).
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Clicks a button of `from` and opens the screen it starts. */
    private <T extends Activity> T click(Activity from, int button, Class<T> target) {
        from.findViewById(button).performClick();
        // getNextStartedActivity takes the intent the click started off the shadow's queue and
        // builds that screen from it.
        return open(target, shadowOf(from).getNextStartedActivity());
    }

    private void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void dialogSays(Activity a, int message) {
        waitFor("dialog " + a.getString(message), () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && a.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The reset stops a later dialogSays from matching this dialog again.
        ShadowAlertDialog.reset();
    }

    private void pick(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < d.getListView().getCount(); i++)
            if (d.getListView().getItemAtPosition(i).toString().equals(item)) {
                // The position is also passed as the id; if no row's text equals item, the loop
                // ends and the AssertionError is thrown.
                d.getListView().performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + item);
    }

    /**
     * Everything is valid except possibly email2, so each test only varies the email confirmation.
     */
    private RegistrazioneByEmailActivity signUpForm(String email2) {
        RegistrazioneActivity start = open(RegistrazioneActivity.class, null);
        RegistrazioneByEmailActivity a = click(start, R.id.btn_registrati_email, RegistrazioneByEmailActivity.class);
        fill(a, R.id.e_email, "luca@example.com");
        fill(a, R.id.e_email2, email2);
        fill(a, R.id.e_password, "pw1");
        fill(a, R.id.e_password2, "pw1");
        ((CheckBox) a.findViewById(R.id.privacy_visione)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.termini_visione)).setChecked(true);
        a.findViewById(R.id.btn_registra).performClick();
        return a;
    }

    @Test
    public void signUpGoesToUserData() throws Exception {
        waitForStarted(signUpForm("luca@example.com"), DatiUtenteActivity.class);
        assertEquals("luca@example.com", service().getUserData().getObjectData().getString("email"));
    }

    @Test
    public void signUpWithMismatchedEmailsShowsItsDialog() {
        RegistrazioneByEmailActivity a = signUpForm("lucas@example.com");
        // A mismatched confirmation shows only the warning and starts no screen.
        dialogSays(a, R.string.warn_email_mismatch);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void logInRefusesWrongPasswordThenGoesToMain() throws Exception {
        signUp("eva@example.com", true);
        // The service's logout forces the test through the log-in screen.
        service().logout();
        LoginActivity a = click(open(RegistrazioneActivity.class, null), R.id.btn_accedi, LoginActivity.class);
        fill(a, R.id.e_email, "eva@example.com");
        fill(a, R.id.e_password, "wrong");
        a.findViewById(R.id.btn_login).performClick();
        // The wrong password shows the warning and leaves the same screen open for the second try.
        dialogSays(a, R.string.warn_login_failed);
        fill(a, R.id.e_password, "secret1");
        a.findViewById(R.id.btn_login).performClick();
        Intent main = waitForStarted(a, MainActivity.class);
        // The main screen must be started with FLAG_ACTIVITY_CLEAR_TASK set, which is tested as a
        // bit in the intent's flags.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void passwordRecoveryBothSteps() throws Exception {
        signUp("ugo@example.com", false);
        service().logout();
        RegistrazioneRecuperaPasswordActivity a = click(open(LoginActivity.class, null),
                R.id.btn_password_dimenticata, RegistrazioneRecuperaPasswordActivity.class);
        fill(a, R.id.e_email, "ugo@example.com");
        a.findViewById(R.id.btn_registra).performClick();
        // Step two is recognised by the code field becoming visible.
        waitFor("step two", () -> a.findViewById(R.id.e_code).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.forgot_password_email_sent), ShadowToast.getTextOfLatestToast());
        fill(a, R.id.e_code, mail().group(1));
        fill(a, R.id.e_password, "newpw");
        a.findViewById(R.id.btn_registra).performClick();
        waitForStarted(a, LoginActivity.class);
        // After a successful reset the recovery screen starts log-in and finishes itself.
        assertTrue(a.isFinishing());
        JSONObject login = new JSONObject().put("email", "ugo@example.com").put("password", "newpw");
        // The new password is checked by calling the server directly; 200 means it was accepted.
        assertEquals(200, service().loginUtente(login).getStatus());
    }

    @Test
    public void mailedLinkOpensStepTwoFilled() throws Exception {
        // The '+' in the address must come back unchanged from the link's query into e_email.
        signUp("ada+x@example.com", false);
        service().recuperaPassword(new JSONObject().put("email", "ada+x@example.com"));
        Matcher mail = mail();
        RegistrazioneRecuperaPasswordActivity a = open(RegistrazioneRecuperaPasswordActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(mail.group(2))));
        assertEquals(mail.group(1), text(a, R.id.e_code));
        assertEquals("ada+x@example.com", text(a, R.id.e_email));
        assertEquals(View.VISIBLE, a.findViewById(R.id.e_password).getVisibility());
        assertEquals(a.getString(R.string.forgot_password_change), text(a, R.id.btn_registra));
        // The filter takes the reset link only, not the other pages of the app's host that sign-up opens.
        String host = "https://app.service.example";
        assertEquals(RegistrazioneRecuperaPasswordActivity.class.getName(), resolves(host + "/reset?code=1&email=a"));
        assertNull(resolves(host + "/privacy?lang=en&country=US"));
    }

    private String resolves(String link) {
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0);
        // resolveActivity gives null when no activity's intent filter matches the link.
        return r == null ? null : r.activityInfo.name;
    }

    @Test
    public void userDataSavedThenStartGoesToMain() throws Exception {
        signUp("pia@example.com", false);
        DatiUtenteActivity a = open(DatiUtenteActivity.class, null);
        // The save button stays disabled until sex, weight, height and birth year are all chosen.
        assertFalse(a.findViewById(R.id.btn_registra).isEnabled());
        assertEquals(a.getString(R.string.settings_weight_metric), text(a, R.id.tvPeso));
        a.findViewById(R.id.l_measure_system).performClick();
        pick(a.getString(R.string.settings_imperial));
        a.findViewById(R.id.l_sesso).performClick();
        pick(a.getString(R.string.settings_female));
        a.findViewById(R.id.l_peso).performClick();
        // The imperial system makes the weight list show pounds; 154 lb × 0.4536 ≈ 69.85 kg is
        // what the server must store.
        pick("154");
        a.findViewById(R.id.l_altezza).performClick();
        // 5' 2" is 62 inches, and 62 × 2.54 = 157.48 cm.
        pick("5' 2\"");
        // The button is still disabled because the birth year has not been picked yet.
        assertFalse(a.findViewById(R.id.btn_registra).isEnabled());
        a.findViewById(R.id.l_anno).performClick();
        pick("1990");
        assertEquals("154", text(a, R.id.t_peso));
        assertEquals("5' 2\"", text(a, R.id.t_altezza));
        assertTrue(a.findViewById(R.id.btn_registra).isEnabled());
        a.findViewById(R.id.btn_registra).performClick();
        waitForStarted(a, MainActivity.class);
        JSONObject user = service().getUserData().getObjectData();
        assertEquals(69.85, user.getDouble("weight"), 0.01);
        assertEquals(157.48, user.getDouble("height"), 0.01);
        assertEquals("F", user.getString("sex"));
        assertEquals(1990, user.getInt("birthYear"));
        // With the profile now complete, the splash screen goes straight to the main screen.
        waitForStarted(open(SplashActivity.class, null), MainActivity.class);
        // opened again, the screen shows the stored values
        a = open(DatiUtenteActivity.class, null);
        assertEquals("154", text(a, R.id.t_peso));
        assertEquals(a.getString(R.string.settings_female), text(a, R.id.t_sesso));
        assertEquals("1990", text(a, R.id.t_anno));
        assertTrue(a.findViewById(R.id.btn_registra).isEnabled());
    }
}
