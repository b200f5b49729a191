/*
 * Drives SettingsActivity against the test server that AppTestBase provides. Profile fields are
 * edited through list dialogs; each save is awaited through the "data updated" toast and then read
 * back from the server. The helpers are used in a fixed pattern: open signs up and builds the
 * screen, a click shows a dialog, pick clicks a matching row, and waitToast waits for the result
 * and clears toasts for the next step. Further tests cover the unit-system switch, the manual
 * legal limit, the password change, history deletion, photo upload and the info pages.
 */
package com.selmetec.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetec.android.lib.SelmetecCalc;
import com.selmetec.android.services.AsyncResponse;
import com.selmetec.android.services.SelmetecService.MeasureSystem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Signs up first so the settings screen has a logged-in user to load.
     */
    private SettingsActivity open() throws Exception {
        signUp("anna@example.com", true);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private AlertDialog dialog() {
        // Dialogs may appear after a delay, so the helper waits until the latest dialog is a
        // showing support AlertDialog.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the latest list dialog. */
    private void pick(String item) {
        AlertDialog d = dialog();
        android.widget.ListAdapter a = d.getListView().getAdapter();
        // Rows are matched by their toString, and the first match is clicked. If no row matches,
        // an AssertionError names the missing item.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).toString().equals(item)) {
                d.getListView().performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + item);
    }

    private void waitToast(int res) {
        String text = RuntimeEnvironment.getApplication().getString(res);
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts prevents a later wait for the same text from matching this old one.
        ShadowToast.reset();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void profileFieldsAreSavedOnTheServerAndShownAgain() throws Exception {
        SettingsActivity a = open();
        // Each pick saves one field on the server. Waiting for the toast before the next click
        // keeps the saves in order.
        a.findViewById(R.id.l_peso).performClick();
        pick("82");
        waitToast(R.string.settings_data_updated);
        a.findViewById(R.id.l_sesso).performClick();
        pick(a.getString(R.string.settings_female));
        waitToast(R.string.settings_data_updated);
        a.findViewById(R.id.l_anno).performClick();
        pick("1990");
        waitToast(R.string.settings_data_updated);
        a.findViewById(R.id.ic_action_diario).performClick();
        pick("12:00");
        waitToast(R.string.settings_data_updated);

        // Checks the values on the server itself, not only on screen.
        JSONObject user = service().getUserData().getObjectData();
        assertEquals(82, user.getInt("weight"));
        assertEquals("F", user.getString("sex"));
        assertEquals(1990, user.getInt("birthYear"));

        // after the next start, which rebuilds the stored settings from the server
        waitForStarted(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("12:00", text(again, R.id.ic_edit_diario));
        // In metric units the weight reads back as a decimal, 82.0.
        assertEquals("82.0", text(again, R.id.t_peso));
        assertEquals(a.getString(R.string.settings_female), text(again, R.id.t_sesso));
        assertEquals("1990", text(again, R.id.t_anno));
    }

    @Test
    public void measureSystemSwitchShowsAndPicksImperialUnits() throws Exception {
        SettingsActivity a = open();
        a.findViewById(R.id.l_measure_system).performClick();
        pick(a.getString(R.string.settings_imperial));
        // Switching to imperial changes the stored measure system and redraws the existing height
        // and weight in feet-inches and pounds.
        assertEquals(MeasureSystem.IMPERIAL, service().getMeasureSystem());
        assertEquals(a.getString(R.string.settings_weight_imperial), text(a, R.id.tvPeso));
        assertEquals("154", text(a, R.id.t_peso));
        assertEquals("5' 9\"", text(a, R.id.t_altezza));
        a.findViewById(R.id.l_peso).performClick();
        // The picker now offers pounds: 180 lb is stored as 180 × 0.4536 ≈ 81.65 kg but shown as
        // 180.
        pick("180");
        waitToast(R.string.settings_data_updated);
        assertEquals(81.65, service().getUserData().getObjectData().getDouble("weight"), 0.01);
        assertEquals("180", text(a, R.id.t_peso));
    }

    @Test
    public void manualLegalLimitAndUnitThenBackToAutomatic() throws Exception {
        SettingsActivity a = open();
        // Remembers the automatic limit so the test can check that it is restored after turning
        // automatic back on.
        double auto = service().getSoglia();
        assertEquals(android.view.View.GONE, a.findViewById(R.id.vLimits).getVisibility());
        // Unticking the automatic box reveals the manual limit and unit rows.
        a.findViewById(R.id.cbAutoLimits).performClick();
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.vLimits).getVisibility());
        a.findViewById(R.id.t_limit).performClick();
        ((EditText) dialog().findViewById(R.id.etLimit)).setText(",2");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.t_unit).performClick();
        pick(SelmetecCalc.stringForBACUnit(SelmetecCalc.BACUnit.PERMILLE_BRAC));
        assertEquals(0.2, service().getSoglia(), 1e-6);
        assertEquals(SelmetecCalc.BACUnit.PERMILLE_BRAC, service().getBacUnit());
        assertEquals(SelmetecCalc.stringForBac(0.2, SelmetecCalc.BACUnit.PERMILLE_BRAC), text(a, R.id.t_limit));
        assertEquals(SelmetecCalc.stringForBACUnit(SelmetecCalc.BACUnit.PERMILLE_BRAC), text(a, R.id.t_unit));

        // A second click goes back to automatic, hides the rows and restores the remembered limit.
        a.findViewById(R.id.cbAutoLimits).performClick();
        assertEquals(android.view.View.GONE, a.findViewById(R.id.vLimits).getVisibility());
        assertEquals(auto, service().getSoglia(), 1e-6);
    }

    @Test
    public void changePasswordChecksFieldsThenChangesItOnTheServer() throws Exception {
        SettingsActivity a = open();
        a.findViewById(R.id.t_password).performClick();
        AlertDialog d = dialog();
        // Confirming with every field empty gives the fill-all-fields warning.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast(R.string.warn_fill_all_fields);
        ((EditText) d.findViewById(R.id.etOldPwd)).setText("secret1");
        ((EditText) d.findViewById(R.id.etNewPwd)).setText("secret2");
        ((EditText) d.findViewById(R.id.etNewPwd2)).setText("secret3");
        // The two new passwords differ, so the mismatch warning shows and the dialog stays open.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast(R.string.warn_password_mismatch);
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.etNewPwd2)).setText("secret2");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast(R.string.settings_data_updated);
        // Logging in with the new password proves that the server changed it.
        JSONObject login = new JSONObject().put("email", "anna@example.com").put("password", "secret2");
        assertTrue(AsyncResponse.isOk(service().loginUtente(login)));
    }

    @Test
    public void deleteHistoryEmptiesTheDiary() throws Exception {
        SettingsActivity a = open();
        // Posts one measurement straight to the server, so the diary has exactly one entry before
        // the deletion.
        service().sendPostData(serverUrl + "/measurement", "{\"value\":0.3,\"creation_date\":\"2024-05-01T20:00:00\"}");
        assertEquals(1, service().getDiario().getObjectData().getJSONArray("diaryEvents").length());
        a.findViewById(R.id.ic_action_cancella_cronologia).performClick();
        waitToast(R.string.settings_history_deleted);
        assertEquals(0, service().getDiario().getObjectData().getJSONArray("diaryEvents").length());
    }

    @Test
    public void galleryPhotoIsUploadedAndServedBack() throws Exception {
        SettingsActivity a = open();
        // The content resolver serves this URI with the bytes of a 100x80 PNG.
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(a.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
        a.findViewById(R.id.btn_settings_foto).performClick();
        // The button starts a chooser for a result, and the GET_CONTENT intent is wrapped inside
        // it as EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pickIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.getAction());
        // Delivers the registered URI as if the user had picked it.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        waitToast(R.string.settings_data_updated);

        String url = service().getUserData().getObjectData().getString("photo_url");
        byte[] served = new URL(url).openStream().readAllBytes();
        // The served photo starts with the JPEG marker bytes 0xFF 0xD8, even though the picked
        // file was a PNG.
        assertTrue(served.length > 0 && (served[0] & 0xff) == 0xff && (served[1] & 0xff) == 0xd8);
    }

    @Test
    public void infoPagesOpenWebSiteActivity() throws Exception {
        SettingsActivity a = open();
        // Button and page paths are matched by index.
        int[] buttons = {R.id.btn_faq, R.id.btn_termini, R.id.btn_privacy};
        String[] pages = {"/faq", "/terms_use", "/privacy"};
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent web = waitForStarted(a, WebSiteActivity.class);
            String url = web.getStringExtra(WebSiteActivity.WEB_SITE_URL);
            // Each page URL is the server URL plus the path, with a lang query parameter.
            assertTrue(url, url.startsWith(serverUrl + pages[i] + "?lang="));
            WebSiteActivity site = Robolectric.buildActivity(WebSiteActivity.class, web).setup().get();
            // WebSiteActivity loads exactly the URL it was given into its web view.
            assertEquals(url, shadowOf((android.webkit.WebView) site.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
    }
}
