/*
 * Edits the user's profile and app preferences, and sends profile changes to the server as soon as
 * they are picked. startMyActivity first fills the views through initDatiUtente, then attaches one
 * listener per row. Each profile edit goes through salva, which puts one key into the settings
 * object and sends the whole object through AggiornaProfiloAsyncTask; on success that task calls
 * initDatiUtente again. The photo path runs caricaFile, then onActivityResult, then uploadFile and
 * AggiornaProfiloFotoAsyncTask, and ends in salva with the returned URL. The auto-limit rows and
 * the measure system only write local preferences, then redraw their views.
 */
package com.selmetec.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selmetec.android.lib.SelmetecCalc;
import com.selmetec.android.lib.SelmetecCalc.BACUnit;
import com.selmetec.android.services.AsyncResponse;
import com.selmetec.android.services.SelmetecService;
import com.selmetec.android.services.SelmetecService.MeasureSystem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the user profile, measure system, auto limits, password, history and profile
 * photo. Each change is sent to the server right away behind the DIALOG_LOADING progress dialog.
 */
public class SettingsActivity extends SelmetecBaseActivityMenu {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a camera
     * capture from a gallery pick.
     */
    private static final int CAMERA_REQUEST = 400;
    private static final int GALLERY_REQUEST = 500;
    /**
     * Absolute file path, not a URI string, of the file the camera intent is asked to write. It is
     * set when the camera button is pressed, kept across recreation, and checked first in
     * onActivityResult.
     */
    String imageFileUri;
    HashMap<Uri, String> myCache = new HashMap<>();
    /**
     * The three auto-limit views are assigned in startMyActivity before updateAutoLimitsView first
     * runs. That method and the three listeners read them, so they must be set before any of those
     * are used.
     */
    private TextView tvLimit;
    private TextView tvUnit;
    private CheckedTextView cbAutoLimits;

    @Override
    protected int getContentView() {
        return R.layout.activity_settings;
    }

    @Override
    protected void startMyActivity() {

        // Fills the profile views from the stored settings before any listener is attached, so
        // every picker below opens over current values.
        initDatiUtente();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Toolbar setup, including the black window background, is skipped when the layout has no
        // toolbar view.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_drawer_light);

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);

            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        }

        findViewById(R.id.btn_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the page URL from the service base path and the device locale. For
                // example, Italian in Italy gives "/faq?lang=it&country=IT", passed in the
                // WEB_SITE_URL extra.
                final Locale l = Locale.getDefault();
                final Intent intent = new Intent(SettingsActivity.this, WebSiteActivity.class);
                intent.putExtra("WEB_SITE_URL",
                        SelmetecService.basePath + "/faq" + "?lang=" + l.getLanguage() + "&country=" + l.getCountry());
                startActivity(intent);
            }
        });


        // Same URL scheme as the FAQ button, for the terms page.
        findViewById(R.id.btn_termini).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Locale l = Locale.getDefault();
                final Intent intent = new Intent(SettingsActivity.this, WebSiteActivity.class);
                intent.putExtra("WEB_SITE_URL",
                        SelmetecService.basePath + "/terms_use" + "?lang=" + l.getLanguage() + "&country=" + l.getCountry());
                startActivity(intent);
            }
        });

        // Same URL scheme as the FAQ button, for the privacy page.
        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Locale l = Locale.getDefault();
                final Intent intent = new Intent(SettingsActivity.this, WebSiteActivity.class);
                intent.putExtra("WEB_SITE_URL",
                        SelmetecService.basePath + "/privacy" + "?lang=" + l.getLanguage() + "&country=" + l.getCountry());
                startActivity(intent);
            }
        });

        // History is cleared with no confirmation step; CancellaCronologiaAsyncTask reports the
        // outcome by toast.
        findViewById(R.id.ic_action_cancella_cronologia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancellaCronologia();
            }
        });


        findViewById(R.id.t_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.AppCompatAlertDialogStyle);
                final View v = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_change_password, null);
                builder.setView(v);

                final EditText etNewPwd = (EditText) v.findViewById(R.id.etNewPwd);
                final EditText etNewPwd2 = (EditText) v.findViewById(R.id.etNewPwd2);
                final EditText etOldPwd = (EditText) v.findViewById(R.id.etOldPwd);

                // The positive button gets a null listener here and a real one after show(). A
                // listener set through the builder would close the dialog on every click, while
                // one attached to the button directly keeps the dialog open while the input is
                // invalid.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, null);

                final AlertDialog dialog = builder.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three inputs are trimmed first, so surrounding spaces never count: "
                        // abc " and "abc" match and are sent as "abc".
                        String newpassword = etNewPwd.getText().toString().trim();
                        String newpassword2 = etNewPwd2.getText().toString().trim();
                        String oldpassword = etOldPwd.getText().toString().trim();
                        if (newpassword.isEmpty() || newpassword2.isEmpty() || oldpassword.isEmpty()) {
                            Toast.makeText(SettingsActivity.this, R.string.warn_fill_all_fields, Toast.LENGTH_SHORT).show();

                        } else if (!newpassword.equals(newpassword2)) {
                            Toast.makeText(SettingsActivity.this, R.string.warn_password_mismatch, Toast.LENGTH_SHORT).show();

                        } else {
                            // The dialog closes once the request has started; the result is shown
                            // later by AggiornaPasswordAsyncTask.
                            changePassword(oldpassword, newpassword);
                            dialog.dismiss();
                        }
                    }
                });

            }
        });


        findViewById(R.id.ic_action_diario).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                // The chosen text itself, "24:00" or "12:00", is sent under start_date, and
                // initDatiUtente shows it back unchanged.
                final String[] items = new String[]{"24:00", "12:00"};
                final AlertDialog.Builder dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        final TextView textView = (TextView) findViewById(R.id.ic_edit_diario);
                        textView.setText(items[which]);
                        salva("start_date", items[which]);
                    }
                });

                dialog.show();
            }
        });

        EditText etAccount = (EditText) findViewById(R.id.t_account);
        etAccount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action saves. Returning true consumes it; any other action returns
                // false so the keyboard handles it as usual. Each Done sends a full profile update
                // even when the text is unchanged.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    salva("username", v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        // auto limits
        tvLimit = (TextView) findViewById(R.id.t_limit);
        tvUnit = (TextView) findViewById(R.id.t_unit);

        tvLimit.setOnClickListener(mOnLimitClicked);
        tvUnit.setOnClickListener(mOnUnitClicked);

        // Auto limits count as on when the preference has never been written.
        final boolean autoLimits = selmetecService.getPrefs().getBoolean("autoLimits", true);

        cbAutoLimits = (CheckedTextView) findViewById(R.id.cbAutoLimits);
        cbAutoLimits.setChecked(autoLimits);
        cbAutoLimits.setOnClickListener(mOnAutoLimitsClicked);

        // Applies the colours, visibility and stored limit text once at start; each auto-limit
        // listener calls it again after writing its preference.
        updateAutoLimitsView();

        findViewById(R.id.btn_settings_foto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                caricaFile();
            }
        });


        findViewById(R.id.l_measure_system).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                // Index 0 is metric and 1 is imperial; this order must match the check at the save
                // below.
                final String items[] = {getString(R.string.settings_metric), getString(R.string.settings_imperial)};

                final AlertDialog.Builder dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final TextView textView = (TextView) SettingsActivity.this.findViewById(R.id.t_measure_system);
                        textView.setText(items[which]);
                        // Only the local measure system changes and no profile request is sent.
                        // initDatiUtente then rewrites weight, height and their unit labels in the
                        // new system.
                        selmetecService.setMeasureSystem(which == 0 ? MeasureSystem.METRIC : MeasureSystem.IMPERIAL);
                        initDatiUtente();
                    }
                });

                dialog.show();
            }
        });


        findViewById(R.id.l_sesso).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                final String[] items = new String[]{getString(R.string.settings_male), getString(R.string.settings_female)};
                final AlertDialog.Builder dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        final TextView textView = (TextView) findViewById(R.id.t_sesso);
                        textView.setText(items[which]);
                        // Stores a single letter. initDatiUtente shows female only for "F", so any
                        // other or missing value displays as male.
                        salva("sex", (which == 0) ? "M" : "F");
                    }
                });

                dialog.show();
            }
        });

        findViewById(R.id.l_peso).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The metric list runs from 24 to 249 in steps of 1 (226 entries). The imperial
                // list runs from 50 to 548 in steps of 2 (250 entries).
                boolean metric = (selmetecService.getMeasureSystem() == MeasureSystem.METRIC);
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                List<String> values = new ArrayList<>();
                if (metric) {
                    for (int i = 24; i < 250; i++) {
                        values.add(String.valueOf(i));
                    }
                } else {
                    for (int i = 50; i < 550; i += 2) {
                        values.add(String.valueOf(i));
                    }
                }
                final String[] items = values.toArray(new String[values.size()]);
                final boolean finalMetric = metric;
                final AlertDialog.Builder dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        final TextView textView = (TextView) findViewById(R.id.t_peso);
                        textView.setText(items[which]);
                        // Imperial picks are parsed and passed through lb2kg before saving: "150"
                        // becomes 150.0, then lb2kg's result is sent. Metric picks are sent as the
                        // list text.
                        salva("weight", finalMetric ? items[which] : SelmetecService.lb2kg(Double.parseDouble(items[which])));
                    }
                });

                dialog.show();
            }
        });

        findViewById(R.id.l_altezza).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean metric = (selmetecService.getMeasureSystem() == MeasureSystem.METRIC);
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                List<String> values = new ArrayList<>();

                // Metric offers 110 to 249. Imperial offers 36 to 108 inches inclusive (73
                // entries), shown as feet and inches; for example, 70 becomes 5' 10".
                if (metric) {
                    for (int i = 110; i < 250; i++) {
                        values.add(String.valueOf(i));
                    }
                } else {
                    for (int i = 36; i <= 108; i++) {
                        values.add(String.format("%d' %d\"", i / 12, i % 12));
                    }
                }

                final String[] items = values.toArray(new String[values.size()]);
                final boolean finalMetric = metric;
                final AlertDialog.Builder dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        final TextView textView = (TextView) findViewById(R.id.t_altezza);
                        textView.setText(items[which]);
                        // An imperial index is turned back into inches by adding the loop's first
                        // value: which 34 gives 70 inches, which then goes through in2cm. The 36
                        // here must stay equal to the loop start above.
                        salva("height", finalMetric ? items[which] : selmetecService.in2cm(which + 36));
                    }
                });

                dialog.show();
            }
        });

        findViewById(R.id.l_anno).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                List<String> values = new ArrayList<>();
                // Offers years from Y-99 up to Y-16 inclusive, where Y is the current year: 84
                // entries, oldest first. The year is saved as text.
                int anno = new GregorianCalendar().get(Calendar.YEAR);
                for (int i = anno - 99; i < anno - 15; i++)
                    values.add("" + i);
                final String[] items = values.toArray(new String[values.size()]);
                final AlertDialog.Builder dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        final TextView textView = (TextView) findViewById(R.id.t_anno);
                        textView.setText(items[which]);
                        salva("birthYear", items[which]);
                    }
                });

                dialog.show();
            }
        });


    }


    /**
     * Nothing is sent and no dialog is shown unless both passwords are non-empty. The click
     * handler already checks this before calling.
     */
    protected void changePassword(String oldpassword, String newpassword) {
        if (!newpassword.isEmpty() && !oldpassword.isEmpty()) {

            // Shows DIALOG_LOADING. Each task's onPostExecute dismisses it.
            showDialog(DIALOG_LOADING);
            new AggiornaPasswordAsyncTask(oldpassword, newpassword).execute();
        }
    }

    /**
     * Starts the history deletion at once; the task's onPostExecute shows the outcome by toast.
     */
    protected void cancellaCronologia() {

        new CancellaCronologiaAsyncTask().execute();
    }

    /**
     * Sets one key on the settings object and sends the whole object as the update, so every field
     * it holds goes with each change. On a JSONException only a log entry is written, and neither
     * the dialog nor the request starts.
     */
    public void salva(String key, String value) {
        JSONObject utente = selmetecService.getSettingsUtente();
        try {
            utente.put(key, value);
            showDialog(DIALOG_LOADING);
            new AggiornaProfiloAsyncTask().execute(utente);

        } catch (JSONException e) {
            SelmetecService.UnLog.e("Selmetec", "impossibile settare il dato", e);
        }

    }

    /**
     * The id must name a TextView in the current layout.
     */
    public void impostaTesto(int idView, String text) {
        final TextView textView = (TextView) findViewById(idView);
        textView.setText(text);
    }

    /**
     * Weight and height fall back to 60 and 170 when absent. In imperial they are shown through
     * kg2lb and cm2in; in metric as the raw double, e.g. "60.0".
     */
    public void initDatiUtente() {
        final JSONObject utente = selmetecService.getSettingsUtente();
        SelmetecService.UnLog.i("Selmetec", utente.toString());

        final MeasureSystem ms = selmetecService.getMeasureSystem();

        try {
            // start_date is optional: a missing or null value leaves the view's current text.
            if (!utente.isNull("start_date")) {
                impostaTesto(R.id.ic_edit_diario, utente.getString("start_date"));
            }

            impostaTesto(R.id.t_measure_system, ms==MeasureSystem.METRIC ? getString(R.string.settings_metric) : getString(R.string.settings_imperial));

            final double weight = utente.optDouble("weight", 60);
            final double height = utente.optDouble("height", 170);

            impostaTesto(R.id.t_peso, ms==MeasureSystem.METRIC ? String.valueOf(weight) : SelmetecService.kg2lb(weight));
            // A missing birth year shows as empty; the fields after it are still set.
            impostaTesto(R.id.t_anno, utente.optString("birthYear"));
            impostaTesto(R.id.t_sesso, utente.optString("sex").equals("F") ? getString(R.string.settings_female) : getString(R.string.settings_male));
            impostaTesto(R.id.t_altezza, ms==MeasureSystem.METRIC ? String.valueOf(height) : SelmetecService.cm2in(height));


            // t_email first gets the stored username; the block after the catch replaces it with
            // the stored email when that key exists.
            impostaTesto(R.id.t_email, selmetecService.getStoredUserData().getString("username"));
            // getString throws when username is absent; the empty catch then leaves t_account as
            // it was. Any key that throws earlier in this block also skips every line after it.
            impostaTesto(R.id.t_account, utente.getString("username"));


        } catch (JSONException e1) {

        }


        // The unit labels are set outside the try, so they follow the measure system even when a
        // key above was missing.
        impostaTesto(R.id.tvPeso, ms==MeasureSystem.METRIC ? getString(R.string.settings_weight_metric) : getString(R.string.settings_weight_imperial));
        impostaTesto(R.id.tvAltezza, ms==MeasureSystem.METRIC ? getString(R.string.settings_height_metric) : getString(R.string.settings_height_imperial));


        final JSONObject storedUserData = selmetecService.getStoredUserData();
        try {
            // When the stored data has no email, the username set above stays in the field.
            impostaTesto(R.id.t_email, storedUserData.getString("email"));
        } catch (JSONException e) {
        }


    }

    /**
     * With a camera, shows a dialog with camera, gallery and cancel buttons. Without one, addImage
     * stays null and the gallery chooser opens directly.
     */
    protected void caricaFile() {
        //check if the camera exists
        AlertDialog.Builder addImage = null;

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            addImage = new AlertDialog.Builder(this);


            addImage.setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Prefers the external cache and falls back to the internal one when
                    // getExternalCacheDir returns null, as it does when external storage is
                    // unavailable.
                    File cacheDir = SettingsActivity.this.getExternalCacheDir();
                    if (cacheDir == null) {
                        cacheDir = SettingsActivity.this.getCacheDir();
                    }
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    // Names the target by hashing the current time, so each capture gets a fresh
                    // .jpg in the cache. The path goes into a field because the camera result is
                    // not relied on to return it.
                    imageFileUri = getFileName(cacheDir, "" + System.currentTimeMillis()).getAbsolutePath();

                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.parse("file://" + imageFileUri));

                    startActivityForResult(cameraIntent, CAMERA_REQUEST);

                }
            });

            addImage.setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    // Accepts any image MIME type from whatever app the chooser offers; the result
                    // arrives under GALLERY_REQUEST.
                    startActivityForResult(Intent.createChooser(i, "Galleria"), GALLERY_REQUEST);

                }
            });


            addImage.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        } else {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(i, getString(R.string.select_photo)), GALLERY_REQUEST);
        }

        if (addImage != null) {
            AlertDialog addImageDialog = addImage.create();
            addImageDialog.show();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 under a hashed name in the cache, records it in
     * myCache and returns its file Uri. Any exception gives null, and the photo task then skips
     * the upload.
     */
    private Uri getPicResized(Bitmap bitmap, String file) {
        try {
            File pathOfOutputImage;
            File cacheDir = SettingsActivity.this.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = SettingsActivity.this.getCacheDir();
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // The file argument only seeds the hash; the written file always ends in .jpg whatever
            // extension was passed.
            pathOfOutputImage = getFileName(cacheDir, file);


            FileOutputStream out = new FileOutputStream(pathOfOutputImage);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
            Uri uriPic = Uri.fromFile(pathOfOutputImage);
            myCache.put(uriPic, pathOfOutputImage.getAbsolutePath());

            return uriPic;

        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

    protected String getPath(Uri uriPic) {
        String pathOfUploadImage;
        // URIs from com.android providers carry the media id after an encoded colon, "%3A". For
        // example, "...image%3A42" yields "42" and is rewritten to the MediaStore images Uri for
        // id 42.
        if (uriPic.toString().startsWith("content://com.android")) {

            String[] photo_split = uriPic.toString().split("%3A");
            uriPic = Uri.parse("content://media/external/images/media/" + photo_split[1]);
        }

        // Files written by getPicResized match here, so the photo task's uploads never need the
        // query below.
        if (myCache.containsKey(uriPic)) {
            pathOfUploadImage = myCache.get(uriPic);
        } else {
            if (uriPic.toString().startsWith("file://")) {
                pathOfUploadImage = uriPic.getPath();
            } else {
                // Asks for the DATA column and reads it from the first row of the result.
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = managedQuery(uriPic, projection, null, null, null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                cursor.moveToFirst();

                pathOfUploadImage = cursor.getString(column_index);

            }
        }
        return pathOfUploadImage;
    }

    /**
     * Equal names give equal files: the same url string in the same directory always maps to the
     * same path.
     */
    public File getFileName(File cacheDir, String url) {
        String filename = nameToMD5(url) + ".jpg";
        return new File(cacheDir, filename);

    }

    /**
     * Hashes the name, a colon and the length of the file at that path with MD5. File.length gives
     * 0 when no such file exists, so a bare timestamp name hashes as "name:0".
     */
    private String nameToMD5(String file) {
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return "";
        }
        String message = file + ":" + new File(file).length();
        digest.update(message.getBytes());
        byte[] messageDigest = digest.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++)
            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
        return hexString.toString();
    }

    // The camera's file is kept when the activity is recreated while the camera is in front.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageFileUri", imageFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target path, so a result that arrives after recreation can still
        // find the written file.
        imageFileUri = savedInstanceState.getString("imageFileUri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;

            switch (requestCode) {

                case CAMERA_REQUEST:

                    // Prefers the file the camera was asked to write. If it exists, it is uploaded
                    // and the intent data is not read.
                    if (imageFileUri != null) {
                        if (new File(imageFileUri).exists()) {

                            uploadFile(Uri.parse("file://" + imageFileUri));
                            return;
                        }
                    }


                    // Fallback when no file was written: upload the returned Uri, or save the
                    // thumbnail bitmap from the "data" extra through getPicResized and upload
                    // that.
                    if (data != null) {
                        Uri uri = data.getData();

                        if (uri == null) {

                            bitmap = (Bitmap) data.getExtras().get("data");
                            String file = System.currentTimeMillis() + ".png";
                            uri = getPicResized(bitmap, file);
                            uploadFile(uri);
                        } else {
                            uploadFile(uri);
                        }

                    }
                    break;
                case GALLERY_REQUEST:
                    // Gallery results follow the same Uri-or-thumbnail rule as the camera
                    // fallback.
                    if (resultCode == RESULT_OK) {

                        Uri uri = data.getData();

                        if (uri == null) {

                            bitmap = (Bitmap) data.getExtras().get("data");
                            String file = System.currentTimeMillis() + ".png";
                            uri = getPicResized(bitmap, file);
                            uploadFile(uri);
                        } else {
                            uploadFile(uri);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shows the loading dialog, then resizes and uploads on a worker thread; on success the
     * returned URL is saved through salva.
     */
    protected void uploadFile(Uri uriPic) {

        showDialog(DIALOG_LOADING);
        new AggiornaProfiloFotoAsyncTask().execute(uriPic);

    }

    //
    // auto limits
    //

    private View.OnClickListener mOnLimitClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Pre-fills the field with the formatted limit currently shown in tvLimit.
            final View content = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_legal_limit, null);
            final EditText etLimit = (EditText) content.findViewById(R.id.etLimit);
            etLimit.setText(tvLimit.getText());

            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(content)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            float limit;
                            try {
                                // Accepts a comma as the decimal separator and a leading
                                // separator: ",5" becomes ".5", then "0.5", parsed as 0.5.
                                // Unparsable input, such as an empty field, returns without saving
                                // and keeps the old limit.
                                String str = etLimit.getText().toString().trim().replace(',', '.');
                                if (str.startsWith(".")) {
                                    str = "0" + str;
                                }
                                limit = Float.parseFloat(str);
                            } catch (Throwable e) {
                                return;
                            }

                            // commit writes synchronously, so updateAutoLimitsView reads back the
                            // new value.
                            selmetecService.getPrefs().edit().putFloat("autoLimitsLimit", limit).commit();

                            updateAutoLimitsView();
                        }
                    });

            builder.show();
        }
    };


    private View.OnClickListener mOnUnitClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Lists every BACUnit constant in declaration order. which indexes into the same list,
            // and the unit is stored by its enum name.
            final List<BACUnit> units = Arrays.asList(BACUnit.values());

            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                    .setAdapter(new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_dropdown_item_1line, units),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selmetecService.getPrefs().edit().putString("autoLimitsUnit", units.get(which).name()).commit();
                                    updateAutoLimitsView();
                                }
                            });

            builder.show();
        }
    };


    private View.OnClickListener mOnAutoLimitsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A CheckedTextView does not toggle itself on click, so it is toggled here and the new
            // state is stored.
            cbAutoLimits.toggle();
            selmetecService.getPrefs().edit().putBoolean("autoLimits", cbAutoLimits.isChecked()).commit();

            updateAutoLimitsView();
        }
    };

    /**
     * Auto on greys the limit and unit text and hides vLimits; off shows them in black. It then
     * reads the unit (default PERMILLE_VOL by name) and the limit (default 0), and formats both
     * through SelmetecCalc.
     */
    private void updateAutoLimitsView() {
        final boolean auto = cbAutoLimits.isChecked();
        final int color = getResources().getColor(auto ? R.color.text_grey : R.color.text_black);
        tvLimit.setTextColor(color);
        tvUnit.setTextColor(color);
        findViewById(R.id.vLimits).setVisibility(auto ? View.GONE : View.VISIBLE);

        final BACUnit unit = SelmetecCalc.BACUnitFromString(selmetecService.getPrefs().getString("autoLimitsUnit", BACUnit.PERMILLE_VOL.name()));
        final double limit = selmetecService.getPrefs().getFloat("autoLimitsLimit", 0f);

        tvLimit.setText(SelmetecCalc.stringForBac(limit, unit));
        tvUnit.setText(SelmetecCalc.stringForBACUnit(unit));
    }


    // -----------
    // CLASSES
    // ----------

    protected class AggiornaProfiloFotoAsyncTask extends AsyncTask<Uri, String, AsyncResponse> {
        /**
         * Picasso loads the picked image at 240 by 240 synchronously, which is allowed here on the
         * worker thread. The bitmap is written through getPicResized, its path found through
         * getPath via myCache, and the file uploaded. An IOException from loading leaves the
         * result null.
         */
        @Override
        protected AsyncResponse doInBackground(Uri... params) {
            AsyncResponse result = null;
            try {
                Bitmap bitmap = Picasso.with(SettingsActivity.this)
                        .load(params[0])
                        .resize(240, 240)
                        .get();
                String file = System.currentTimeMillis() + ".jpg";
                Uri uri = getPicResized(bitmap, file);
                if (uri != null) {
                    result = selmetecService.uploadFile(new File(getPath(uri)));
                }
            } catch (IOException io) {
                io.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(AsyncResponse result) {
            super.onPostExecute(result);
            try {
                // dismissDialog throws when no dialog with that id was shown through showDialog;
                // the catch lets the result still be handled.
                dismissDialog(DIALOG_LOADING);
            } catch (Exception ignored) {
            }

            if (result == null || !AsyncResponse.isOk(result)) {
                Toast.makeText(SettingsActivity.this, R.string.settings_data_not_updated, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // Success starts a second request: fileurl is saved as photo_url through
                    // salva, which shows the loading dialog again and sends the full profile.
                    salva("photo_url", result.getObjectData().getString("fileurl"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    protected class AggiornaProfiloAsyncTask extends AsyncTask<JSONObject, String, AsyncResponse> {
        @Override
        protected AsyncResponse doInBackground(JSONObject... params) {
            // Sends the whole settings object given to salva as one update.
            return selmetecService.updateProfilo(params[0]);
        }

        protected void onPostExecute(AsyncResponse result) {
            super.onPostExecute(result);
            try {
                dismissDialog(DIALOG_LOADING);
            } catch (Exception ignored) {
            }

            // On success the views are redrawn from settings and sex and birthYear are copied to
            // Firebase user properties. A missing key is logged to Crashlytics instead.
            if (AsyncResponse.isOk(result)) {
                Toast.makeText(SettingsActivity.this, R.string.settings_data_updated, Toast.LENGTH_SHORT).show();
                initDatiUtente();

                try {
                    final JSONObject user = selmetecService.getSettingsUtente();
                    mFirebaseAnalytics.setUserProperty("user_gender", user.getString("sex"));
                    mFirebaseAnalytics.setUserProperty("user_birthyear", user.getString("birthYear"));
                } catch (JSONException e) {
                    Crashlytics.log("Impossibile aggiornare le user properties di firebase dopo salvataggio dei settings.");
                }

            } else {
                Toast.makeText(SettingsActivity.this, R.string.settings_data_not_updated, Toast.LENGTH_SHORT).show();
                // Building the log message reads fields of result. Any exception there, for
                // example from a null result, is reported through logException instead.
                try {
                    Crashlytics.log("Impossibile salvare il dato utente. " + result.getStatus() + " - " + result.getStatusMessage() + " - " + result.getStringData());
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    protected class AggiornaPasswordAsyncTask extends AsyncTask<Void, String, AsyncResponse> {
        private final String oldpassword;
        private final String newpassword;

        public AggiornaPasswordAsyncTask(String oldpassword, String newpassword) {
            this.oldpassword = oldpassword;
            this.newpassword = newpassword;
        }

        @Override
        protected AsyncResponse doInBackground(Void... params) {
            // The request body carries new_password and old_password; a JSONException gives a null
            // result.
            JSONObject json = new JSONObject();
            try {
                json.put("new_password", newpassword);
                json.put("old_password", oldpassword);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return selmetecService.aggiornaPassword(json);
        }

        protected void onPostExecute(AsyncResponse result) {
            super.onPostExecute(result);
            try {
                dismissDialog(DIALOG_LOADING);
            } catch (Exception ignored) {
            }

            // Only the outcome is shown; no stored settings or views change after a password
            // update.
            if (AsyncResponse.isOk(result)) {
                Toast.makeText(SettingsActivity.this, R.string.settings_data_updated, Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(SettingsActivity.this, R.string.settings_data_not_updated, Toast.LENGTH_SHORT).show();
            }
        }


    }


    protected class CancellaCronologiaAsyncTask extends AsyncTask<JSONObject, String, AsyncResponse> {
        @Override
        protected AsyncResponse doInBackground(JSONObject... params) {
            // Takes no parameters; the JSONObject type argument is never read.
            return selmetecService.cancellaCronologia();
        }

        protected void onPostExecute(AsyncResponse result) {
            super.onPostExecute(result);
            try {
                dismissDialog(DIALOG_LOADING);
            } catch (Exception ignored) {
            }

            // Uses history-specific messages rather than the data-updated ones used by the other
            // tasks.
            if (AsyncResponse.isOk(result)) {
                Toast.makeText(SettingsActivity.this, R.string.settings_history_deleted, Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(SettingsActivity.this, R.string.settings_history_not_deleted, Toast.LENGTH_SHORT).show();
            }
        }
    }


}
