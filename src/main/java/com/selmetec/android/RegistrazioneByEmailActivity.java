/*
 * Collects an email typed twice, a password typed twice and two acceptance checkboxes, then
 * registers the account in the background. startMyActivity fills the privacy and terms texts with
 * locale-aware links and binds the register button; a tap runs both validators, shows the shared
 * loading dialog and starts RegistraUtenteAsyncTask. That task builds a JSON user from the trimmed
 * fields and calls selmetecService.registrazioneUtente; on success it routes to DatiUtenteActivity
 * or MainActivity depending on checkSettingsUtente and finishes this screen, and any other outcome
 * leaves the form open with an error dialog.
 */
package com.selmetec.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetec.android.exceptions.ConnectionException;
import com.selmetec.android.services.AsyncResponse;
import com.selmetec.android.services.SelmetecService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrazioneByEmailActivity extends SelmetecBaseActivity {

    private static final String EMAIL_PATTERN ="^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
            "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void startMyActivity() {

        TextView testoprivacy_txt = (TextView) findViewById(R.id.privacy_visione_txt);
        testoprivacy_txt.setMovementMethod(LinkMovementMethod.getInstance());
        Locale l = Locale.getDefault();
        // The privacy and terms strings are format patterns that receive a URL under
        // SelmetecService.basePath tagged with the default locale; an Italian-Italy device gets
        // /privacy?lang=it&country=IT, Html.fromHtml renders it, and LinkMovementMethod makes the
        // link tappable.
        String txt = String.format(getString(R.string.signup_privacy_policy),
                SelmetecService.basePath + "/privacy?lang=" + l.getLanguage() + "&country="
                        + l.getCountry());
        testoprivacy_txt.setText(Html.fromHtml(txt));
        testoprivacy_txt.setAutoLinkMask(Linkify.ALL);
        TextView termini_visione_txt = (TextView) findViewById(R.id.termini_visione_txt);
        termini_visione_txt.setMovementMethod(LinkMovementMethod.getInstance());
        termini_visione_txt.setText(Html.fromHtml(String.format(getString(R.string.signup_terms_and_conditions),
            SelmetecService.basePath + "/terms_use?lang=" + l.getLanguage() + "&country="
                + l.getCountry())));
        termini_visione_txt.setAutoLinkMask(Linkify.ALL);


        findViewById(R.id.btn_registra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The single & evaluates both validators even when the first fails, so one tap can
                // produce two error dialogs; the task starts only when both pass.
                if (validaCampi() & validaCampiCheckbox()) {
                    // DIALOG_LOADING is shared with the dismiss in onPostExecute; the two must
                    // match.
                    showDialog(DIALOG_LOADING);
                    new RegistraUtenteAsyncTask().execute();
                }
            }
        });

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_registrazione_email;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Returns the field text trimmed, so surrounding spaces never reach validation or the server.
     */
    protected String getTextFromEdit(int id) {

        EditText edit = (EditText) findViewById(id);
        return edit.getText().toString().trim();
    }

    /**
     * Stops at the first failing check, so each call shows at most one error dialog: the first
     * email must be present and match EMAIL_PATTERN before the confirmation is examined, then both
     * must be equal, then the passwords must be non-empty and identical.
     */
    protected boolean validaCampi() {

        boolean valid;

        String email = getTextFromEdit(R.id.e_email);

        if (email.isEmpty()) {
            showError(R.string.warn_fill_all_fields);
            valid = false;
        } else if (!email.matches(EMAIL_PATTERN)) {
            showError(R.string.warn_insert_valid_email);
            valid = false;
        } else {

            String email2 = getTextFromEdit(R.id.e_email2);
            if (email2.isEmpty()) {
                showError(R.string.warn_fill_all_fields);
                valid = false;
            } else if (!email2.matches(EMAIL_PATTERN)) {
                showError(R.string.warn_insert_valid_email);
                valid = false;
            } else if (!email.equals(email2)) {
                showError(R.string.warn_email_mismatch);
                valid = false;
            } else  if (!checkNotEmpty(R.id.e_email) || !checkNotEmpty(R.id.e_password) || !checkNotEmpty(R.id.e_password2)) {
                valid = false;
            } else if (!getTextFromEdit(R.id.e_password).equals(getTextFromEdit(R.id.e_password2))) {
                showError(R.string.warn_password_mismatch);
                valid = false;
            } else {
                valid = true;
            }

        }
        return valid;
    }

    /**
     * Because the text is trimmed, a field holding only spaces counts as empty.
     */
    protected boolean checkNotEmpty(Integer id) {

        boolean valid = true;
        String testo = getTextFromEdit(id);

        if (testo.length() < 1) {
            showError(R.string.warn_fill_all_fields);
            valid = false;
        }
        return valid;
    }

    /**
     * Privacy is checked first; either unticked box gives the same warn_accept_terms_privacy
     * message.
     */
    protected boolean validaCampiCheckbox() {

        boolean valid;

        CheckBox privacy = (CheckBox) findViewById(R.id.privacy_visione);
        if (!privacy.isChecked()) {
            showError(R.string.warn_accept_terms_privacy);
            valid =false;
        } else {
            CheckBox terms = (CheckBox) findViewById(R.id.termini_visione);
            if (!terms.isChecked()) {
                showError(R.string.warn_accept_terms_privacy);
                valid =false;
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private void showError(int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    protected class RegistraUtenteAsyncTask extends AsyncTask<String, String, AsyncResponse> {

        private String email;

        @Override
        protected AsyncResponse doInBackground(String... params) {

            // The trimmed email is sent as both username and email.
            JSONObject utente = new JSONObject();
            try {
                utente.put("username", getTextFromEdit(R.id.e_email));
                utente.put("email", getTextFromEdit(R.id.e_email));
                utente.put("password", getTextFromEdit(R.id.e_password));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A ConnectionException becomes a null result, which onPostExecute reports through
            // mostraMessaggioErroreGenerico.
            try {
                email = getTextFromEdit(R.id.e_email);
                return selmetecService.registrazioneUtente(utente);
            } catch (ConnectionException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AsyncResponse result) {

            super.onPostExecute(result);

            try {
                dismissDialog(DIALOG_LOADING);
            } catch (Exception ex) {
                //i can't dismiss dialog for some reason
            }

            if (result == null) {
                mostraMessaggioErroreGenerico();
            } else if (AsyncResponse.isOk(result)) {
                SharedPreferences globalPrefs = getSharedPreferences("global", MODE_PRIVATE);
                // commit writes the cleared tutorial_shown flag to the private global preferences
                // synchronously, before any navigation.
                globalPrefs.edit().putBoolean("tutorial_shown", false).commit();
                // When checkSettingsUtente returns false the user data screen is pushed; otherwise
                // MainActivity starts with NEW_TASK and CLEAR_TASK, wiping the existing back
                // stack. In both cases finish removes this form.
                if (!selmetecService.checkSettingsUtente()) {
                    Intent intent = new Intent(RegistrazioneByEmailActivity.this, DatiUtenteActivity.class);
                    RegistrazioneByEmailActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(RegistrazioneByEmailActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    RegistrazioneByEmailActivity.this.startActivity(intent);
                }
                finish();
            } else {
                // Any response that is neither null nor ok is shown as warn_user_exists.
                showError(R.string.warn_user_exists);
            }
        }
    }
}
