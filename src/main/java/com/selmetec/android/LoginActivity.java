/*
 * Validates the e-mail and password fields, then logs in on an AsyncTask while a loading dialog is
 * shown. On a 200 or 201 answer it opens DatiUtenteActivity when the service says the user's
 * settings are incomplete, else MainActivity as a new task, and then closes itself. A 401 shows
 * the log-in failure alert, and any other outcome, including no answer, shows the generic error. A
 * separate button opens the password recovery screen.
 */
package com.selmetec.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.selmetec.android.exceptions.ConnectionException;
import com.selmetec.android.services.AsyncResponse;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail log-in: validates the fields, logs in in the background, then routes to user data or to
 * the main screen like the sign-up does.
 */
public class LoginActivity extends SelmetecBaseActivity {

    private static final String EMAIL_PATTERN ="^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
            "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void startMyActivity() {

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validaCampi()) {
                    showDialog(DIALOG_LOADING);
                    // The same trimmed texts that validaCampi checked are sent.
                    new LoginUtenteAsyncTask().execute(getTextFromEdit(R.id.e_email), getTextFromEdit(R.id.e_password));
                }
            }
        });
        findViewById(R.id.btn_password_dimenticata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LoginActivity.this, RegistrazioneRecuperaPasswordActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps this screen without an options menu.
        return false;
    }

    protected String getTextFromEdit(int id) {

        EditText edit = (EditText) findViewById(id);
        // Because of trimming, a field holding only spaces counts as empty.
        return edit.getText().toString().trim();
    }

    protected boolean validaCampi() {

        String email = getTextFromEdit(R.id.e_email);

        // The empty check comes first, so a blank form shows the fill-all message and not the
        // invalid-email one.
        if (email.isEmpty() || getTextFromEdit(R.id.e_password).isEmpty()) {
            showError(R.string.warn_fill_all_fields);
            return false;
        }
        if (!email.matches(EMAIL_PATTERN)) {
            showError(R.string.warn_insert_valid_email);
            return false;
        }
        return true;
    }

    private void showError(int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * params: e-mail, password.
     */
    protected class LoginUtenteAsyncTask extends AsyncTask<String, String, AsyncResponse> {

        @Override
        protected AsyncResponse doInBackground(String... params) {

            JSONObject utente = new JSONObject();
            try {
                utente.put("email", params[0]);
                utente.put("password", params[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A ConnectionException becomes null, which onPostExecute turns into the generic
                // error.
                return selmetecService.loginUtente(utente);
            } catch (ConnectionException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AsyncResponse result) {

            super.onPostExecute(result);

            try {
                // A failure to dismiss is swallowed so the result below is still handled.
                dismissDialog(DIALOG_LOADING);
            } catch (Exception ex) {
                //i can't dismiss dialog for some reason
            }

            if (AsyncResponse.isOk(result)) {
                // Incomplete settings send the user to fill in their data first.
                if (!selmetecService.checkSettingsUtente()) {
                    Intent intent = new Intent(LoginActivity.this, DatiUtenteActivity.class);
                    LoginActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // Clearing the task means Back from the main screen does not return to log-in.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    LoginActivity.this.startActivity(intent);
                }
                // Both success routes close the log-in screen.
                finish();
            } else if (result != null && result.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The server refused the e-mail and password.
                showError(R.string.warn_login_failed);
            } else {
                mostraMessaggioErroreGenerico();
            }
        }
    }
}
