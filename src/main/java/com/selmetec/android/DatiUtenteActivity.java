/*
 * Edits the user's profile in a JSONObject (sex, weight, height and birth year) together with the
 * service's measure system, and sends the profile to selmetecService on confirmation. Each row
 * opens a list dialog. The choice is written into utente, or the measure system into the service,
 * and initDatiUtente then redraws every field. Weight and height are stored in kilograms and
 * centimetres and converted only for display in imperial mode. The confirm button is enabled only
 * when all four profile values are present, and AggiornaProfiloAsyncTask sends the profile and
 * decides which screen follows.
 */
package com.selmetec.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmetec.android.services.AsyncResponse;
import com.selmetec.android.services.SelmetecService;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatiUtenteActivity extends SelmetecBaseActivity {
    /**
     * Starts empty and is replaced in startMyActivity when the service holds settings; the dialogs
     * and AggiornaProfiloAsyncTask all read and write this same object.
     */
    JSONObject utente = new JSONObject();

    @Override
    protected void startMyActivity() {
        // The values already stored for the user are shown, so a reopened screen keeps them.
        if (selmetecService.getSettingsUtente() != null) {
            utente = selmetecService.getSettingsUtente();
        }
        // Listeners are attached first, then initDatiUtente fills the fields and sets the confirm
        // button's state.
        loadPage();
        findViewById(R.id.btn_registra).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // DIALOG_LOADING is dismissed in AggiornaProfiloAsyncTask.onPostExecute when the
                // update ends.
                showDialog(DIALOG_LOADING);

                new AggiornaProfiloAsyncTask().execute();
            }
        });
        initDatiUtente();
    }

    /**
     * Returns the current text of the TextView with the given id.
     */
    public String getFromView(int i) {
        TextView textView = (TextView) findViewById(i);
        return textView.getText().toString();
    }

    protected int getContentView() {
        return R.layout.activity_dati_utente;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps this screen from showing an options menu.
        return false;
    }

    private void initDatiUtente() {
        // Read once per call; the try block and the two unit labels after it use the same value.
        SelmetecService.MeasureSystem ms = selmetecService.getMeasureSystem();
        try {
            // Starts true, and each missing field sets it false.
            boolean enableConfirmButton = true;

            impostaTesto(R.id.t_measure_system, ms == SelmetecService.MeasureSystem.METRIC ? getString(R.string.settings_metric) : getString(R.string.settings_imperial));
            // 0.0 stands for a missing value, so a stored zero also counts as missing; string
            // values such as "70" are parsed by optDouble.
            double weight = utente.optDouble("weight", 0.0);
            double height = utente.optDouble("height", 0.0);

            if (weight != 0.0) {
                // Metric shows the truncated kilograms, for example 72.6 becomes "72"; imperial
                // shows the kg2lb conversion.
                impostaTesto(R.id.t_peso, ms == SelmetecService.MeasureSystem.METRIC ? String.valueOf((int) weight) : SelmetecService.kg2lb(weight));
            } else {
                enableConfirmButton = false;
            }

            // optString returns an empty string for an absent key, so a missing year disables the
            // button.
            if (!utente.optString("birthYear").isEmpty()) {
                impostaTesto(R.id.t_anno, utente.optString("birthYear"));
            } else {
                enableConfirmButton = false;
            }

            // Values other than "F" or "M" leave the sex text as it was and disable the button.
            if (utente.optString("sex").equals("F")) {
                impostaTesto(R.id.t_sesso, getString(R.string.settings_female));
            } else if (utente.optString("sex").equals("M")) {
                impostaTesto(R.id.t_sesso, getString(R.string.settings_male));
            } else {
                enableConfirmButton = false;
            }

            if (height != 0.0) {
                impostaTesto(R.id.t_altezza, ms == SelmetecService.MeasureSystem.METRIC ? String.valueOf((int) height) : SelmetecService.cm2in(height));
            } else {
                enableConfirmButton = false;
            }

            Button btnConfirm = (Button) findViewById(R.id.btn_registra);
            btnConfirm.setEnabled(enableConfirmButton);

            // The background is chosen to match the enabled state set just above.
            if (!enableConfirmButton) {
                btnConfirm.setBackgroundResource(R.drawable.btn_white_disabled);
            } else {
                btnConfirm.setBackgroundResource(R.drawable.btn_blue);
            }

        } catch (Exception e) {
        }
        // The unit labels are set outside the try, so they update even if filling the fields
        // throws.
        impostaTesto(R.id.tvPeso, ms == SelmetecService.MeasureSystem.METRIC ? getString(R.string.settings_weight_metric) : getString(R.string.settings_weight_imperial));
        impostaTesto(R.id.tvAltezza, ms == SelmetecService.MeasureSystem.METRIC ? getString(R.string.settings_height_metric) : getString(R.string.settings_height_imperial));
    }

    public void impostaTesto(int idView, String text) {
        TextView textView = (TextView) findViewById(idView);
        textView.setText(text);
    }

    public void loadPage() {

        // Every dialog listener below ends with initDatiUtente, so the screen and the button state
        // follow each choice.
        findViewById(R.id.l_measure_system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(DatiUtenteActivity.this);

                final String[] items = {getString(R.string.settings_metric), getString(R.string.settings_imperial)};

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        TextView textView = (TextView) findViewById(R.id.t_measure_system);
                        textView.setText(items[which]);
                        // Index 0 is metric and 1 is imperial, matching items; only the service
                        // setting changes, and stored values stay metric.
                        selmetecService.setMeasureSystem(which == 0 ? SelmetecService.MeasureSystem.METRIC : SelmetecService.MeasureSystem.IMPERIAL);
                        initDatiUtente();
                    }
                }).show();

            }
        });

        findViewById(R.id.l_sesso).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DatiUtenteActivity.this);
                final String[] items = {getString(R.string.settings_male), getString(R.string.settings_female)};

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Index 0 (male) stores "M" and index 1 (female) stores "F".
                            utente.put("sex", which == 0 ? "M" : "F");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        initDatiUtente();
                    }
                }).show();
            }
        });

        findViewById(R.id.l_peso).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captured when the dialog opens; the item listener uses it to interpret the
                // picked value.
                final boolean metric = selmetecService.getMeasureSystem() == SelmetecService.MeasureSystem.METRIC;
                AlertDialog.Builder builder = new AlertDialog.Builder(DatiUtenteActivity.this);

                final String[] items;
                List<String> values = new ArrayList<>();
                // Metric offers 24 to 249 kg (226 items); imperial offers 50 to 548 lb in steps of
                // 2 (250 items).
                if (metric) {
                    for (int i = 24; i < 250; i++) {
                        values.add(String.valueOf(i));
                    }
                } else {
                    for (int i = 50; i < 550; i = i+2) {
                        values.add(String.valueOf(i));
                    }
                }
                items = values.toArray(new String[values.size()]);

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Metric stores the picked string, such as "70"; imperial converts to
                            // kilograms, so "150" is stored as lb2kg(150.0).
                            utente.putOpt("weight", metric ? items[which] : SelmetecService.lb2kg(Double.parseDouble(items[which])));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        initDatiUtente();
                    }
                }).show();
            }
        });

        findViewById(R.id.l_altezza).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean metric = selmetecService.getMeasureSystem() == SelmetecService.MeasureSystem.METRIC;
                AlertDialog.Builder builder = new AlertDialog.Builder(DatiUtenteActivity.this);

                final String[] items;
                List<String> values = new ArrayList<>();
                if (metric) {
                    // Metric offers 110 to 249 cm; imperial offers 36 to 108 inches shown as feet
                    // and inches, so 70 becomes 5' 10".
                    for (int i = 110; i < 250; i++) {
                        values.add(String.valueOf(i));
                    }
                } else {
                    for (int i = 36; i <= 108; i++) {
                        values.add(String.format("%d' %d\"", i / 12, i % 12));
                    }
                }
                items = values.toArray(new String[values.size()]);

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    // The list starts at 36 inches, so item + 36 gives the inch value; index 34
                    // gives 70 inches, which in2cm turns into centimetres.
                    public void onClick(DialogInterface dialog, int item) {
                        try {
                            /*in inches*/
                            utente.put("height", metric ? items[item] : selmetecService.in2cm(item + 36));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        initDatiUtente();
                    }
                }).show();
            }
        });

        findViewById(R.id.l_anno).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DatiUtenteActivity.this);

                final String[] items;
                List<String> values = new ArrayList<>();
                // The year is read when the dialog opens; if it is N, the choices run from N-99 to
                // N-17, which gives 83 years.
                int anno = new GregorianCalendar().get(GregorianCalendar.YEAR);
                for (int i = anno - 99; i < anno - 16; i++) {
                    values.add(i + "");
                }
                items = values.toArray(new String[values.size()]);

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            utente.put("birthYear", items[which]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        initDatiUtente();
                    }
                }).show();
            }
        });
    }

    /**
     * doInBackground sends the current utente through updateProfilo off the main thread, and
     * onPostExecute handles the response on the main thread.
     */
    protected class AggiornaProfiloAsyncTask extends AsyncTask<String, String, AsyncResponse> {
        @Override
        protected AsyncResponse doInBackground(String... params) {
            return selmetecService.updateProfilo(utente);
        }

        @Override
        protected void onPostExecute(AsyncResponse result) {
            super.onPostExecute(result);
            try {
                // Any exception from dismissing the loading dialog is ignored, so the response is
                // still handled.
                dismissDialog(DIALOG_LOADING);
            } catch (Exception e) {
            }
            // On failure the screen stays open with the entered values and the loading dialog
            // closed.
            if (AsyncResponse.isOk(result)) {
                // If the service still reports the settings as incomplete, a new copy of this
                // screen is started. Otherwise MainActivity opens with CLEAR_TASK and NEW_TASK,
                // which removes the earlier screens from the back stack.
                if (!selmetecService.checkSettingsUtente()) {
                    Intent intent = new Intent(DatiUtenteActivity.this, DatiUtenteActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(DatiUtenteActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // Both success branches close this instance, so back does not return to it.
                finish();
            }
        }
    }
}
