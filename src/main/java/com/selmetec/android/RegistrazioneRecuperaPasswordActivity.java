/*
 * Runs a two-step password reset. In step one the email is validated and
 * RecuperaPasswordUtenteAsyncTask sends it through selmetecService.recuperaPassword; on success a
 * toast appears and codeRequested reveals the code and new-password fields and rebinds the button.
 * In step two email, code and password must be non-empty, and CambiaPasswordUtenteAsyncTask sends
 * all three to cambiaPassword, returning to LoginActivity on success. A launching or new intent
 * carrying a data URI pre-fills code and email and jumps straight to step two. A null result from
 * either task, produced by a ConnectionException, shows the generic error.
 */
package com.selmetec.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selmetec.android.exceptions.ConnectionException;
import com.selmetec.android.services.AsyncResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrazioneRecuperaPasswordActivity extends SelmetecBaseActivity {

    private static final String EMAIL_PATTERN ="^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
            "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void startMyActivity() {

        findViewById(R.id.btn_registra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validaCampi()) {
                    showDialog(DIALOG_LOADING);
                    new RecuperaPasswordUtenteAsyncTask().execute();
                }
            }
        });
        // Handles a data URI on the intent that created the activity; onNewIntent covers one
        // delivered to an instance that already exists.
        readUriData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readUriData(intent);
    }

    private void readUriData(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            ((EditText) findViewById(R.id.e_code)).setText(uri.getQueryParameter("code"));
            ((EditText) findViewById(R.id.e_email)).setText(uri.getQueryParameter("email"));
            codeRequested();
        }
    }

    /**
     * Shows the step-two fields and replaces the button's click listener, so every later tap runs
     * validaCampiRecupera and the change task instead of the recovery request.
     */
    private void codeRequested() {
        findViewById(R.id.e_password).setVisibility(View.VISIBLE);
        findViewById(R.id.e_code).setVisibility(View.VISIBLE);
        findViewById(R.id.code_descrizione).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_registra)).setText(getString(R.string.forgot_password_change));
        findViewById(R.id.btn_registra).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (validaCampiRecupera()) {
                    showDialog(DIALOG_LOADING);
                    new CambiaPasswordUtenteAsyncTask().execute();
                }
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_registrazione_password_dimenticata;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    protected String getTextFromEdit(int id) {

        EditText edit = (EditText) findViewById(id);
        return edit.getText().toString();
    }

    /**
     * The email must be non-empty and must match EMAIL_PATTERN; each failure shows its own dialog
     * and returns false.
     */
    protected Boolean validaCampi() {

        Boolean valid;

        String email = getTextFromEdit(R.id.e_email);

        if (email.isEmpty()) {
            showError(R.string.warn_fill_all_fields);
            valid = false;
        }
        else if (!email.matches(EMAIL_PATTERN)) {
            showError(R.string.warn_insert_valid_email);
            valid = false;
        } else {

            if (!checkNotEmpty(R.id.e_email)) {
                valid = false;
            }else {
                valid = true;
            }
        }

        return valid;

    }

    /**
     * Checks email, code and password in that order and stops at the first empty one, so at most
     * one dialog appears; only emptiness is checked here, not the email pattern.
     */
    protected Boolean validaCampiRecupera() {

        if (!checkNotEmpty(R.id.e_email)) {
            return false;
        }
        if (!checkNotEmpty(R.id.e_code)) {
            return false;
        }
        if (!checkNotEmpty(R.id.e_password)) {
            return false;
        }
        return true;

    }

    protected Boolean checkNotEmpty(Integer id) {

            Boolean valid;
            String testo = getTextFromEdit(id);

            if (testo.length() < 1) {
                showError(R.string.warn_fill_all_fields);
                valid = false;
            }else {
                valid = true;
            }
            return valid;
    }

    private void showError(int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }


    /**
     * Sends only the email; an ok response reveals step two in place rather than leaving the
     * screen, and any other non-null response is taken as warn_email_not_found.
     */
    protected class RecuperaPasswordUtenteAsyncTask extends AsyncTask<String, String, AsyncResponse> {

        @Override
        protected AsyncResponse doInBackground(String... params) {

            JSONObject utente = new JSONObject();
            try {
                utente.put("email", getTextFromEdit(R.id.e_email));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                return selmetecService.recuperaPassword(utente);
            } catch (ConnectionException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AsyncResponse result) {

            super.onPostExecute(result);

            try {
                // Must match the DIALOG_LOADING shown on click; failures are ignored so the result is
                // still processed.
                dismissDialog(DIALOG_LOADING);
            } catch (Exception ex) {
                //i can't dismiss dialog for some reason
            }

            if (result == null) {
                mostraMessaggioErroreGenerico();
            } else if (AsyncResponse.isOk(result)) {
                Toast.makeText(RegistrazioneRecuperaPasswordActivity.this, R.string.forgot_password_email_sent,
                        Toast.LENGTH_LONG).show();
                codeRequested();
            } else {
                showError(R.string.warn_email_not_found);
            }
        }
    }

    /**
     * Sends code, password and email; the password goes untrimmed, exactly as typed.
     */
    protected class CambiaPasswordUtenteAsyncTask extends AsyncTask<String, String, AsyncResponse> {

        @Override
        protected AsyncResponse doInBackground(String... params) {

            JSONObject utente = new JSONObject();
            try {
                utente.put("code", getTextFromEdit(R.id.e_code));
                utente.put("password", getTextFromEdit(R.id.e_password));
                utente.put("email", getTextFromEdit(R.id.e_email));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                return selmetecService.cambiaPassword(utente);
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

                Intent intent = new Intent(RegistrazioneRecuperaPasswordActivity.this, LoginActivity.class);
                // CLEAR_TOP returns to a LoginActivity already in the task and removes the
                // activities above it; finish ends this screen when there was none.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RegistrazioneRecuperaPasswordActivity.this.startActivity(intent);
                finish();
            } else {
                // Any non-null response that is not ok shows password_change_failed and leaves the
                // entered values in place for another attempt.
                showError(R.string.password_change_failed);
            }
        }
    }
}
