/*
 * Keeps the app's single shared state and routes its work through one object obtained from
 * getInstance, which loads preferences and the legal-limit table before anything else runs. Data
 * from the breath device flows through an inner listener to whichever screen listener was
 * registered last. Blocking HTTP helpers send user, measurement and log data to the backend or to
 * the Places API and wrap every outcome in an AsyncResponse. User data, tokens, device
 * calibration, friends and legal limits live in SharedPreferences as JSON strings and are parsed
 * again on each read. The legal BAC limit and unit come from the country found by reverse
 * geocoding, and a manual override in preferences can replace them.
 */
package com.selmetec.android.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selmetec.android.R;
import com.selmetec.android.exceptions.ConnectionException;
import com.selmetec.android.lib.SelmetecCalc;
import com.selmetec.android.lib.SelmetecDeviceSettings;
import com.selmetec.android.lib.SelmetecMachine;
import com.selmetec.android.model.Measurement;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * E' il core dell' applicazione, un wrapper nel quale ci sono le chiamate http tra il dispositivo e il server web
 */
public class SelmetecService {

    /**
     * Static, so decoded backgrounds outlive any one Activity; entries are keyed by drawable
     * resource id and are never evicted.
     */
    private static final Map<Integer, BitmapDrawable> imageCache = new HashMap<Integer, BitmapDrawable>();
    /**
     * Singleton created lazily by getInstance; getBacUnit also reads preferences through this
     * field.
     */
    static SelmetecService selmetecService;
    /**
     * Root of every backend endpoint built in this class; it is public and non-final, so a change
     * applies to all later calls.
     */
    public static String basePath = "https://app.service.example";
    public static String placesPath = "https://maps.googleapis.com";
    /**
     * Context from the first getInstance call; the Geocoder and the asset reads both use it.
     */
    Context mContext;

    public String getSelmetecDeviceName() {
        return selmetecDeviceName;
    }

    /**
     * Copies the device's log text into lastLog so that salvaMisurazione can upload it later. If
     * machine is null or the call throws, the exception is swallowed and the previous lastLog
     * stays.
     */
    public void conservaSelmetecLog() {
        try {
            lastLog = machine.getLogString();

        } catch (Exception ex) {
            UnLog.e("Soffio", "Errore recupero log", ex);

        }

    }

    public enum MeasureSystem {
        METRIC,
        IMPERIAL,
    }


    private static enum HttpMethod {

        GET, POST, PUT
    }

    ;

    /**
     * Holds every persisted key read by this class; it is set by initPrefs, so it is null until
     * getInstance has run.
     */
    protected SharedPreferences prefs;

    private RefreshLegalLimitsTask refreshLegalLimitsTask;
    private String uniqueID;
    /**
     * Milliseconds; sendData divides by 1000 before passing it to setTimeout, so 20000 becomes 20.
     */
    private int connectTimeout = 20000;

    SelmetecMachine machine;
    /**
     * Offers the same call shapes as android.util.Log; this class logs through it except in
     * startMachine and stopMachine, which call Log directly.
     */
    public static class UnLog {

        static final boolean LOG = false;



        public static void i(String tag, String msg) {

        }


        public static void e(String tag, String msg, Throwable e) {

        }

        public static void e(String tag, String msg) {

        }
        public static void d(String tag, String msg) {


        }
        public static void v(String tag, String msg) {



        }

        public static void w(String tag, String msg) {



        }

    }

    /**
     * Registered on the machine once, in initSelmetecMachine, and then forwards each event to
     * selmetecMachineListenerActivity. A screen can therefore swap its listener without
     * re-initialising the device.
     */
    SelmetecMachine.SelmetecMachineListener selmetecMachineListener = new SelmetecMachine.SelmetecMachineListener() {
        @Override
        public void onConnectionChange(boolean connected, String peripheralName) {
            // The connection flag is stored before forwarding so that selmetecConnected already
            // reflects the change when the screen's callback runs.
            SelmetecService.this.connected = connected;
            SelmetecService.this.selmetecMachineListenerActivity.onConnectionChange(connected, peripheralName);
        }

        @Override
        public void onReadyToBlow() {
            SelmetecService.this.selmetecMachineListenerActivity.onReadyToBlow();

        }

        @Override
        public void onBlowingPercent(double percent) {
            SelmetecService.this.selmetecMachineListenerActivity.onBlowingPercent(percent);
        }

        @Override
        public void onBlownEnough() {
            SelmetecService.this.selmetecMachineListenerActivity.onBlownEnough();
        }

        // This event is not forwarded; screens receive only the progress values through
        // onMeasuringPercent.
        @Override
        public void onMeasuring() {

        }

        @Override
        public void onMeasuringPercent(double percent) {
            SelmetecService.this.selmetecMachineListenerActivity.onMeasuringPercent(percent);
        }

        @Override
        public void onMeasurementResult(SelmetecMachine.SelmetecError error, double BrAC) {
            SelmetecService.this.selmetecMachineListenerActivity.onMeasurementResult(error, BrAC);
        }
    };

    /**
     * Last device log captured by conservaSelmetecLog; ConservaLogAsyncTask reads it when it runs,
     * not when it is created.
     */
    String lastLog = null;
    SelmetecMachine.SelmetecMachineListener selmetecMachineListenerActivity;
    Boolean connected = false;
    String selmetecDeviceName = null;
    /**
     * Calibration for the current device, or null; set by salvaSettings or loadSettings and passed
     * to machine.start.
     */
    SelmetecDeviceSettings settings = null;

    public SelmetecDeviceSettings getSelmetecSettings() {

        return settings;
    }

    public Boolean selmetecConnected() {
        return connected;
    }


    /**
     * The screen listener is replaced on every call, but the machine is created and initialised
     * only while machine is null. A second call without deinitSelmetecMachine just redirects the
     * events.
     */
    public void initSelmetecMachine(Activity context, SelmetecMachine.SelmetecMachineListener listener) {

        UnLog.i("Soffio", "INIT MACHINE");
        selmetecMachineListenerActivity = listener;

        if (machine == null) {
            machine = SelmetecMachine.getInstance(context);
            machine.listener = selmetecMachineListener;
            machine.init((byte) (0));
        }

    }

    public void deinitSelmetecMachine() {

        UnLog.i("Soffio", "DEINIT MACHINE");

        // Clearing the reference lets the next initSelmetecMachine create and initialise a fresh
        // machine.
        if (machine != null) {
            machine.deinit();
            machine = null;
        }

    }

    /**
     * Builds the device calibration from a server peripheral object. A missing gain field comes
     * back as NaN from optDouble, while flow_offset defaults to 0. A missing or unparsable
     * calibration_date still yields settings, but with a null date.
     */
    public void salvaSettings(JSONObject peripheral) {

        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date calibDate = formatter.parse(peripheral.getString("calibration_date"));
            settings = new SelmetecDeviceSettings(peripheral.optDouble("bac_gain"),
                    peripheral.optDouble("adc_gain"),
                    peripheral.optDouble("current_gain"),
                    peripheral.optDouble("flow_gain"),
                    peripheral.optDouble("flow_offset", 0),
                    peripheral.optDouble("ntc_r0"),
                    peripheral.optDouble("ntc_A"),
                    peripheral.optDouble("ntc_Beta"),
                    calibDate


            );
        } catch (ParseException e) {
            settings = new SelmetecDeviceSettings(peripheral.optDouble("bac_gain"),
                    peripheral.optDouble("adc_gain"),
                    peripheral.optDouble("current_gain"),
                    peripheral.optDouble("flow_gain"),
                    peripheral.optDouble("flow_offset", 0),
                    peripheral.optDouble("ntc_r0"),
                    peripheral.optDouble("ntc_A"),
                    peripheral.optDouble("ntc_Beta"),
                    null
            );
        } catch (JSONException e) {
            settings = new SelmetecDeviceSettings(peripheral.optDouble("bac_gain"),
                    peripheral.optDouble("adc_gain"),
                    peripheral.optDouble("current_gain"),
                    peripheral.optDouble("flow_gain"),
                    peripheral.optDouble("flow_offset", 0),
                    peripheral.optDouble("ntc_r0"),
                    peripheral.optDouble("ntc_A"),
                    peripheral.optDouble("ntc_Beta"),
                    null
            );

        } finally {
            // This runs in finally, so the raw peripheral JSON is stored under "PERIPHERAL_" plus
            // its name on every path; loadSettings reads it back from there.
            prefs.edit().putString("PERIPHERAL_" + peripheral.optString("name"), peripheral.toString()).commit();
        }

    }

    /**
     * Rounds to whole pounds, e.g. 70 kg gives 154.32 and returns "154".
     */
    public static String kg2lb(double kg) {

        double lb = 2.20462262 * kg;
        return String.valueOf((int) Math.round(lb));
    }

    /**
     * Returns the raw double text cut to 10 characters, e.g. 154 lb gives about 69.853225 and the
     * result keeps only its first 10 characters.
     */
    public static String lb2kg(double lb) {

        double kg = lb / 2.20462262;

        String sKg = String.valueOf(kg);

        if (sKg.length() > 10) {
            return sKg.substring(0, 10);
        }

        return sKg;
    }

    /**
     * Exact conversion shown as text cut to 10 characters, e.g. 70 in gives "177.8".
     */
    public String in2cm(int in) {
        double cm = (double) in * 2.54d;
        String ret = String.valueOf(cm);
        if (ret.length() > 10) {
            return ret.substring(0, 10);
        }
        return ret;
    }

    /**
     * Rounds to whole inches and then splits into feet and inches, e.g. 180 cm gives 70.87,
     * rounded to 71, shown as 5' 11".
     */
    public static String cm2in(double cm) {
        int in = (int) Math.round(cm / 2.54d);
        int feet = in / 12;
        int inches = in % 12;

        return String.format("%d\' %d\"", feet, inches);
    }

    /**
     * Returns null unless the server answers 200 with a parsable JSON body; the version value sent
     * is the fixed 120.
     */
    public static UpdateResponse checkUpdate() {
        HttpClient httpClient = new HttpClient();
        httpClient.setTimeout(5);

        HttpClient.URLHttpParams params = new HttpClient.URLHttpParams();
        params.add("version", String.valueOf(120));
        params.add("platform", "android");

        HttpClient.HttpResponse response = httpClient.get(basePath + "/update", params);
        UpdateResponse updateResponse = null;

        if (response != null && response.getStatus() == 200) {

            try {
                JSONObject updateObject = new JSONObject(response.getBodyAsString());
                updateResponse = new UpdateResponse();
                updateResponse.update = updateObject.optBoolean("update");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updateResponse;
    }

    /**
     * Restores the calibration that salvaSettings stored for this device name, and sets settings
     * to null if none was stored. Unlike salvaSettings, a missing calibration_date raises
     * JSONException here and leaves settings null; only an unparsable date keeps the gains with a
     * null date.
     */
    public void loadSettings(String peripheralName) {

        String sJson = prefs.getString("PERIPHERAL_" + peripheralName, "");
        if (sJson.isEmpty()) {
            settings = null;
            return;
        }

        JSONObject peripheral = null;
        try {

            peripheral = new JSONObject(sJson);
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date calibDate = formatter.parse(peripheral.getString("calibration_date"));
            settings = new SelmetecDeviceSettings(peripheral.optDouble("bac_gain"),
                    peripheral.optDouble("adc_gain"),
                    peripheral.optDouble("current_gain"),
                    peripheral.optDouble("flow_gain"),
                    peripheral.optDouble("flow_offset", 0),
                    peripheral.optDouble("ntc_r0"),
                    peripheral.optDouble("ntc_A"),
                    peripheral.optDouble("ntc_Beta"),
                    calibDate


            );

        } catch (JSONException e) {
            settings = null;
            e.printStackTrace();
        } catch (ParseException e) {
            settings = new SelmetecDeviceSettings(peripheral.optDouble("bac_gain"),
                    peripheral.optDouble("adc_gain"),
                    peripheral.optDouble("current_gain"),
                    peripheral.optDouble("flow_gain"),
                    peripheral.optDouble("flow_offset", 0),
                    peripheral.optDouble("ntc_r0"),
                    peripheral.optDouble("ntc_A"),
                    peripheral.optDouble("ntc_Beta"),
                    null
            );
        }

    }

    /**
     * Passes the current settings, which may be null, so loadSettings or salvaSettings should run
     * first for the right device.
     */
    public void startMachine() {

        if (machine != null) {
            Log.i("Soffio", "Start soffio machine");
            machine.start(settings);
        }

    }

    public void stopMachine() {

        if (machine != null) {
            Log.i("Soffio", "Stop soffio machine");
            machine.stop();
        }

    }


    /**
     * Lazily creates the singleton without synchronisation. Preferences are initialised before
     * loadLegalLimits because getPaesi reads prefs and, through mContext, the asset file.
     */
    public static SelmetecService getInstance(Context context) {

        if (selmetecService == null) {

            selmetecService = new SelmetecService();
            selmetecService.initPrefs(context);
            selmetecService.loadLegalLimits();

        }
        return selmetecService;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    protected void initPrefs(Context context) {
        this.mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * Defaults to METRIC; a stored string that is not an enum name makes valueOf throw
     * IllegalArgumentException.
     */
    public MeasureSystem  getMeasureSystem() {

        String systemStr = getPrefs().getString("measure_system", MeasureSystem.METRIC.name());
        return MeasureSystem.valueOf(systemStr);
    }

    public void setMeasureSystem(MeasureSystem system) {
        getPrefs().edit().putString("measure_system", system.name()).commit();
    }

    /**
     * The first call decodes the background, centre-crops it to the display size at that moment
     * and caches it. ThumbnailUtils recycles the source bitmap, and later calls reuse the cached
     * drawable even if the display size has changed.
     */
    public void sistemaSfondo(Activity activity) {

        if (activity != null) {
            int resId = R.drawable.main_bg_01;
            BitmapDrawable bitmapDrawable = imageCache.get(resId);
            if (bitmapDrawable == null) {
                Point size = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(size);
                Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), resId);
                bitmapDrawable = new BitmapDrawable(activity.getResources(), ThumbnailUtils.extractThumbnail(bmp, size.x, size.y, ThumbnailUtils.OPTIONS_RECYCLE_INPUT));
                imageCache.put(resId, bitmapDrawable);
            }
            activity.getWindow().getDecorView().setBackgroundDrawable(bitmapDrawable);
        }

    }

    /**
     * Checks weight, sex and height only; the calculations that read these settings also need
     * birthYear, which this check does not cover.
     */
    public boolean checkSettingsUtente() {

        return getSettingsUtente() != null && !getSettingsUtente().isNull("weight") && !getSettingsUtente().isNull("sex") && !getSettingsUtente().isNull("height");

    }


    /**
     * Parses USER_SETTINGS again on every call, and returns null when the key is absent or its
     * JSON is invalid.
     */
    public JSONObject getSettingsUtente() {

        String dati = prefs.getString("USER_SETTINGS", null);

        if (dati != null) {

            JSONObject settings = null;
            try {
                settings = new JSONObject(dati);
                return settings;
            } catch (JSONException e) {
                UnLog.e("Soffio", "Errore caricamento dati utente", e);
            }

        }

        return null;


    }

    /**
     * Computes hours until the given BrAC falls to the current legal limit, using an elimination
     * rate from sex, weight, height in metres and age. The limit is first converted from the
     * active unit into BrAC. Any JSONException while reading settings makes the result 0.
     */
    public double getTempiRecupero(Double BrAC) {
        double returnValue = 0;

        try {
            JSONObject settings = getSettingsUtente();

            boolean uomo = settings.getString("sex").equals("M");
            double peso = Double.valueOf(settings.getString("weight"));
            double altezza = Double.valueOf(settings.getString("height"));
            // Height is stored in centimetres and the calculations take metres, e.g. 175 becomes
            // 1.75.
            altezza = altezza / 100d;
            GregorianCalendar gCalendar = new GregorianCalendar(); // or more convenient: Calendar.getInstance()
            int annoAttuale = gCalendar.get(GregorianCalendar.YEAR);
            // Age is only the current calendar year minus birthYear, so the birthday within the
            // year is ignored.
            int eta = annoAttuale - Integer.valueOf(settings.getString("birthYear"));

            double beta = SelmetecCalc.calculateEliminationRateWithGender(uomo, peso, altezza, eta);
            double sogliaBrac = SelmetecCalc.convertToBrAC(getSoglia(), getBacUnit());
            returnValue = SelmetecCalc.timeToLimit(sogliaBrac, BrAC, beta);

        } catch (JSONException e) {
            UnLog.e("Soffio", "Errore lettura settings", e);
        }

        return returnValue;
    }

    /**
     * Diary entries handed between screens; it is only held in memory and never persisted here.
     */
    List<JSONObject> actualDiary;

    public void setActualDiary(List<JSONObject> jsonObjectList) {
        actualDiary = jsonObjectList;
    }

    public List<JSONObject> getActualDiary() {
        return actualDiary;
    }


    /**
     * http client utente GET con login
     *
     * @param strURL url da chiamare
     * @return dati di ritorno
     */
    public AsyncResponse callGetData(String strURL) {


        // A GET ignores the params argument, so null is passed.
        return sendData(HttpMethod.GET, strURL, null, true);

    }

    /**
     * Uploads a file as a PNG multipart field named "file", always with the auth token and a 60
     * timeout. Status handling matches the general sendData: 0 for no response, the HTTP code with
     * body text on a non-200/201 reply, and -1 with the exception message on any throw.
     */
    public AsyncResponse sendData(String strURL, File f) {

        AsyncResponse aresponse = new AsyncResponse();

        Long tsLong = System.currentTimeMillis();

        HttpClient httpClient = new HttpClient();
        httpClient.setTimeout(60);

        try {


            httpClient.setHeader("Authorization", "Token " + getTokenUtente());
            httpClient.setHeader("User-Agent", "Soffio-120 android-api-" + android.os.Build.VERSION.SDK_INT);

            HttpClient.HttpResponse response = httpClient.upload(strURL, "image/png", "file", f);

            aresponse.setStatus(response == null ? 0 : response.getStatus());

            if (response == null || (response.getStatus() != 200 && response.getStatus() != 201)) {

                aresponse.setStatusMessage(response != null ? response.getBodyAsString() : "");

                UnLog.i("Soffio", strURL + "=>ko:" + aresponse.getStatus() + "=>" + aresponse.getStatusMessage());

                return aresponse;
            }


            String returnString = response.getBodyAsString();

            aresponse.setStringData(returnString);

            UnLog.i("Soffio", strURL + "=>ok:" + returnString);

        } catch (Exception e) {

            aresponse.setStatus(-1);
            aresponse.setStatusMessage(e.getLocalizedMessage());

            UnLog.e("Soffio", strURL + "=>errore", e);

            return aresponse;

        } finally {
            // The finally block measures elapsed time even on the early returns.
            Long tsLong2 = System.currentTimeMillis();
            Long ts = tsLong2 - tsLong;

            UnLog.i("Soffio", strURL + "=>" + ts);
        }

        return aresponse;

    }

    /**
     * http client utente PUT con login
     *
     * @param url       url da chiamare
     * @param strParams parametri di chiamata
     * @return dati di ritorno
     */
    public AsyncResponse sendPutData(String url, String strParams) {
        return sendData(HttpMethod.PUT, url, strParams, true);
    }

    /**
     * http client utente POST con login
     *
     * @param url       url da chiamare
     * @param strParams parametri di chiamata
     * @return dati di ritorno
     */
    public AsyncResponse sendPostData(String url, String strParams) {
        return sendData(HttpMethod.POST, url, strParams, true);
    }

    /**
     * http client utente POST senza login
     *
     * @param url       url da chiamare
     * @param strParams parametri di chiamata
     * @return dati di ritorno
     */
    public AsyncResponse sendNonLoginPostData(String url, String strParams) {
        return sendData(HttpMethod.POST, url, strParams, false);
    }

    /**
     * http client generico
     *
     * @param method    metodo http
     * @param strURL    url da chiamare
     * @param strParams parametri di chiamata
     * @param flagLogin gestione login
     * @return dati di ritorno
     */
    public AsyncResponse sendData(SelmetecService.HttpMethod method, String strURL, String strParams, boolean flagLogin) {

        // Every outcome is folded into the returned object instead of being thrown. The status is
        // 0 when HttpClient returns no response and -1 when anything throws; otherwise it is the
        // HTTP status. Only 200 and 201 count as success and fill the string data; any other code
        // puts the response body into the status message.
        AsyncResponse aresponse = new AsyncResponse();

        Long tsLong = System.currentTimeMillis();

        HttpClient httpClient = new HttpClient();
        httpClient.setTimeout(connectTimeout / 1000);

        try {


            // Only the non-login variants skip the token header; login, registration and
            // password-reset calls go through sendNonLoginPostData.
            if (flagLogin) {


                httpClient.setHeader("Authorization", "Token " + getTokenUtente());
            }

            httpClient.setHeader("User-Agent", "Soffio-120 android-api-" + android.os.Build.VERSION.SDK_INT);

            HttpClient.HttpResponse response = null;

            switch (method) {
                case POST:

                    // POST and PUT send strParams as the JSON body, so it must be valid JSON text.
                    HttpClient.JSONHttpParams params = new HttpClient.JSONHttpParams(strParams);
                    response = httpClient.post(strURL, params);
                    break;
                case PUT:

                    HttpClient.JSONHttpParams paramsPut = new HttpClient.JSONHttpParams(strParams);
                    response = httpClient.put(strURL, paramsPut);

                    break;
                case GET:
                    response = httpClient.get(strURL);
                    break;
            }

            aresponse.setStatus(response == null ? 0 : response.getStatus());

            if (response == null || (response.getStatus() != 200 && response.getStatus() != 201)) {

                aresponse.setStatusMessage(response != null ? response.getBodyAsString() : "");

                UnLog.i("Soffio", strURL + "=>ko:" + aresponse.getStatus() + "=>" + aresponse.getStatusMessage());

                return aresponse;
            }


            String returnString = response.getBodyAsString();

            aresponse.setStringData(returnString);

            UnLog.i("Soffio", strURL + "=>ok:" + returnString);

        } catch (Exception e) {

            aresponse.setStatus(-1);
            aresponse.setStatusMessage(e.getLocalizedMessage());

            UnLog.e("Soffio", strURL + "=>errore", e);

            return aresponse;

        } finally {
            Long tsLong2 = System.currentTimeMillis();
            Long ts = tsLong2 - tsLong;

            UnLog.i("Soffio", strURL + "=>" + ts);
        }

        return aresponse;
    }


    private String getTokenUtente() {
        return prefs.getString("USER_TOKEN", null);
    }


    /**
     * Controlla se è loggato o meno
     *
     * @return true/false
     */
    public boolean checkLogin() {
        // Logged in means a non-empty stored token; authUtente writes it and logout clears it.
        String user = prefs.getString("USER_TOKEN", null);
        return user != null && !user.isEmpty();
    }

    /**
     * Returns the full auth object saved by authUtente, or null when it is missing or invalid.
     */
    public JSONObject getStoredUserData() {

        String dati = prefs.getString("USER_DATA", null);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(dati);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Ritorna il nome del dispositivo
     *
     * @return nome del dispositivo
     */
    public String getDeviceName() {
        // Avoids repeating the brand, e.g. manufacturer "acme" with model "X1" gives "Acme X1",
        // while model "acme X1" gives "Acme X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Looks first at the field, then at preferences, and otherwise generates a random UUID without
     * dashes in upper case, which is 32 hex characters. logout clears the stored copy, but this
     * instance keeps the cached field until the process restarts.
     */
    public String getUUID() {
        if (uniqueID == null || uniqueID.equals("")) {
            uniqueID = prefs.getString("PREF_UNIQUE_ID", null);
            if (uniqueID == null || uniqueID.equals("")) {
                uniqueID = UUID.randomUUID().toString();
                uniqueID = uniqueID.replace("-", "").toUpperCase();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_UNIQUE_ID", uniqueID);

                saveEditor(editor);
            }
        }
        return uniqueID;
    }

    // metodi dei web service


    /**
     * registra l'utente
     *
     * @param utente utente da registrare
     * @return risposta del server
     */
    public AsyncResponse registrazioneUtente(JSONObject utente) throws ConnectionException {

        // Registration is sent with the login variant of sendData.
        AsyncResponse aresponse = sendPostData(basePath + "/register", utente.toString());

        // Only a transport exception, shown as a negative status, is thrown. HTTP errors and a
        // missing response, status 0, come back in the returned object.
        if (!AsyncResponse.isOk(aresponse) && aresponse.getStatus() < 0) {
            throw new ConnectionException(aresponse.getStatus() + ":" + aresponse.getStatusMessage());
        }

        // A successful registration also logs the user in by storing the token and then the
        // profile settings from the same response.
        if (AsyncResponse.isOk(aresponse)) {

            authUtente(aresponse.getObjectData());
            updateSettingsUtente(aresponse);
        }

        return aresponse;

    }


    public AsyncResponse recuperaPassword(JSONObject utente) throws ConnectionException {

        return sendNonLoginPostData(basePath + "/pwd_forgot_request", utente.toString());

    }

    public AsyncResponse cambiaPassword(JSONObject utente) throws ConnectionException {

        return sendNonLoginPostData(basePath + "/pwd_forgot_change", utente.toString());

    }

    /**
     * fa il login dell'utente
     *
     * @param utente dati dell' utente
     * @return risposta del server
     */
    public AsyncResponse loginUtente(JSONObject utente) throws ConnectionException {

        // On success, the token must be saved before updateSettingsUtente so that later calls
        // carry it.
        AsyncResponse aresponse = sendNonLoginPostData(basePath + "/login", utente.toString());

        if (AsyncResponse.isOk(aresponse)) {

            JSONObject auth = aresponse.getObjectData();
            //Controllo token
            authUtente(auth);

            // salvo le settings

            updateSettingsUtente(aresponse);
        }

        return aresponse;
    }

    /**
     * The legal-limit refresh runs as a second blocking request between fetching the user and
     * saving the settings.
     */
    public AsyncResponse refreshUserData() {
        AsyncResponse aresponse = getUserData();

        refreshLegalLimit();

        if (AsyncResponse.isOk(aresponse)) {
            updateSettingsUtente(aresponse);
        }
        return aresponse;

    }

    /**
     * Rewrites USER_SETTINGS from a /user-style response with a fixed set of keys. Putting null
     * removes a key, so isNull is true for every absent optional field. user, email and
     * peripherals are required; if any is missing, the JSONException stops the method before
     * commit, and nothing is saved.
     */
    protected void updateSettingsUtente(AsyncResponse aresponse) {
        try {

            SharedPreferences.Editor editor = prefs.edit();

            long userId = aresponse.getObjectData().getLong("user");

            JSONObject newSettings = new JSONObject();
            newSettings.put("user", userId);

            newSettings.put("weight", null);
            if (!aresponse.getObjectData().isNull("weight")) {
                newSettings.put("weight", aresponse.getObjectData().getString("weight"));
            }

            newSettings.put("birthYear", null);
            if (!aresponse.getObjectData().isNull("birthYear")) {
                newSettings.put("birthYear", aresponse.getObjectData().getString("birthYear"));
            }

            newSettings.put("sex",null);
            if (!aresponse.getObjectData().isNull("sex")) {
                newSettings.put("sex", aresponse.getObjectData().getString("sex"));
            }

            newSettings.put("height", null);
            if (!aresponse.getObjectData().isNull("height")) {
                newSettings.put("height", aresponse.getObjectData().getString("height"));
            }

            newSettings.put("username",null);
            if (!aresponse.getObjectData().isNull("username")) {
                newSettings.put("username", aresponse.getObjectData().getString("username"));
            }


            newSettings.put("email", aresponse.getObjectData().getString("email"));

            newSettings.put("photo_url",null);
            if (!aresponse.getObjectData().isNull("photo_url")) {
                newSettings.put("photo_url", aresponse.getObjectData().getString("photo_url"));
            }

            newSettings.put("start_date", null);
            if (!aresponse.getObjectData().isNull("start_date")) {
                newSettings.put("start_date", aresponse.getObjectData().getString("start_date"));
            }

            editor.putString("USER_SETTINGS", newSettings.toString());

            // Device list for getPeripherals and getPeripheral; it is replaced on every login,
            // registration or user refresh.
            editor.putString("USER_PERIPHERALS", aresponse.getObjectData().getJSONArray("peripherals").toString());


            saveEditor(editor);

        } catch (JSONException e) {
            //todo eccezione di salvataggio
        }
    }

    /**
     * Synchronised so that commits from the log thread and the caller thread do not overlap.
     */
    protected synchronized void saveEditor(SharedPreferences.Editor editor) {
        editor.commit();
    }

    /**
     * Clearing removes every preference, including the token, profile, device calibrations,
     * friends, stored legal limits and the stored device id. All local measurements are deleted as
     * well.
     */
    public void logout() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        saveEditor(editor);

        Measurement.deleteAll(Measurement.class);
    }


    /**
     * autentica l'utente
     *
     * @param auth utente da autenticare
     * @return true=riuscito false=non riuscito
     */
    public boolean authUtente(JSONObject auth) {
        // The whole auth response is kept as USER_DATA, and aggiornaPassword later reads its
        // "password" field.
        if (auth != null && auth.has("token")) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("USER_TOKEN", auth.optString("token"));
            editor.putString("USER_DATA", auth.toString());
            saveEditor(editor);

            // Returns false if the server sent an empty token, because checkLogin rejects empty
            // strings.
            boolean loggato = checkLogin();

            return loggato;
        }

        return false;
    }

    /**
     * Aggiorna l'utente
     *
     * @param utente dati dell'utente
     * @return risposta del server
     */
    public AsyncResponse updateProfilo(JSONObject utente) {

        // Fetches /user first to get the numeric user id that the PUT body needs. If that fetch
        // fails, or JSON building throws, the first response is returned instead.
        AsyncResponse aResponse = getUserData();

        if (AsyncResponse.isOk(aResponse)) {

            try {
                utente.put("user", aResponse.getObjectData().getLong("user"));
                utente.put("locale", Locale.getDefault().toString());
                AsyncResponse aresponse = sendPutData(basePath + "/profile", utente.toString());

                // On success the sent object, not a server echo, replaces USER_SETTINGS, so it
                // must carry every field that the calculations read.
                if (AsyncResponse.isOk(aresponse)) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("USER_SETTINGS", utente.toString());
                    saveEditor(editor);

                }

                return aresponse;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return aResponse;

    }


    public AsyncResponse aggiornaPassword(JSONObject utente) {

        try {
            // The old password comes from the stored auth object, and the new one is copied from
            // the caller's "password" field into new_password.
            utente.put("old_password", getStoredUserData().getString("password"));
            utente.put("new_password", utente.getString("password"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendPostData(basePath + "/pwd_change", utente.toString());

    }

    public AsyncResponse cancellaCronologia() {

        return callGetData(basePath + "/diary_delete");
    }

    /**
     * Stored under USER_FOTO, while getFotoUtente reads photo_url from the user settings instead.
     */
    public void conservaFotoUtente(Uri uriContent) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USER_FOTO", uriContent.toString());
        saveEditor(editor);

    }

    /**
     * Any failure, including missing settings or a missing key, gives null.
     */
    public String getFotoUtente() {

        String s = null;
        try {
            s = getSettingsUtente().getString("photo_url");
        } catch (Exception ex) {
        }

        return s;
    }

    public AsyncResponse getUserData() {
        return callGetData(basePath + "/user");
    }

    /**
     * Case-insensitive name match over the stored device list; returns the first match, or null.
     */
    public JSONObject getPeripheral(String peripheral) {
        try {
            JSONArray peripherals = getPeripherals();
            for (int i = 0; i < peripherals.length(); i++) {
                JSONObject peripheralObj = peripherals.getJSONObject(i);
                String name = peripheralObj.getString("name");
                if (name != null) {
                    if (name.toUpperCase().equals(peripheral.toUpperCase())) {
                        return peripheralObj;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Remembers the device name, then answers locally with a synthetic 200 response holding the
     * stored device JSON when the device is already known. Only an unknown device triggers the
     * POST to /connect_name. A null name returns null without changing any state.
     */
    public AsyncResponse connectSelmetec(String name) throws ConnectionException {

        if (name == null) {
            return null;
        }

        UnLog.i("Soffio", "ConnectSelmetec: " + name);
        selmetecDeviceName = name;

        JSONObject periGiaConnessa = getPeripheral(name);
        if (periGiaConnessa != null) {
            AsyncResponse aresponse = new AsyncResponse();
            aresponse.setStatus(200);
            aresponse.setStringData(periGiaConnessa.toString());
            return aresponse;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
        }

        return sendPostData(basePath + "/connect_name", json.toString());
    }


    /**
     * Sums the estimated BrAC that each logged drink still contributes now, using distribution,
     * absorption (with or without food) and elimination rates from the profile. A JSONException
     * returns 0.
     */
    public Double stimaBevuto(List<JSONObject> bevande, Boolean pancia) {

        double returnValue = 0;

        try {
            JSONObject settings = getSettingsUtente();

            boolean uomo = settings.getString("sex").equals("M");
            double peso = Double.valueOf(settings.getString("weight"));
            double altezza = Double.valueOf(settings.getString("height"));
            altezza = altezza / 100d;

            GregorianCalendar gCalendar = new GregorianCalendar();
            int annoAttuale = gCalendar.get(GregorianCalendar.YEAR);
            int eta = annoAttuale - Integer.valueOf(settings.getString("birthYear"));

            double tau = SelmetecCalc.calculateDistributionWithGender(uomo, peso, altezza, eta);
            double k = SelmetecCalc.calculateAbsorptionRateWithStomach(pancia);
            double beta = SelmetecCalc.calculateEliminationRateWithGender(uomo, peso, altezza, eta);

            double bevutotot = 0;
            for (JSONObject bevanda : bevande) {

                // volume_ml is turned into litres and alcohol_vol loses its percent sign, e.g. 330
                // and "5%" give 0.33 and 5.0. "data" is a millisecond timestamp, so a drink logged
                // 90 minutes ago gives t = 5,400,000 / 1000 / 3600 = 1.5 hours.
                double quantita = Double.valueOf(bevanda.getString("volume_ml")) / 1000; // litri

                double percentuale = Double.valueOf(bevanda.getString("alcohol_vol").replace("%", ""));
                // ore trascorse dal consumo
                double t = (System.currentTimeMillis() - bevanda.getLong("data")) / 1000.0 / 3600.0;
                double q = SelmetecCalc.calculateAlcoholQuantityWithVolume(quantita, percentuale);
                double bevuto = SelmetecCalc.calculateEBrACWithAlcoholQuantity(q, peso, tau, t, k, beta);

                bevutotot += bevuto;

            }
            return bevutotot;

        } catch (JSONException e) {
            UnLog.e("Soffio", "Errore lettura settings", e);
        }

        return returnValue;
    }

    /**
     * Converts a BrAC back to grams of alcohol through the distribution factor, then to calories
     * divided by 1000. Returns 0 if the settings cannot be read.
     */
    public double getCalorie(double bevuto) {

        double returnValue = 0;

        try {
            JSONObject settings = getSettingsUtente();

            boolean uomo = settings.getString("sex").equals("M");
            double peso = Double.valueOf(settings.getString("weight"));
            double altezza = Double.valueOf(settings.getString("height"));
            altezza = altezza / 100d;
            GregorianCalendar gCalendar = new GregorianCalendar(); // or more convenient: Calendar.getInstance()
            int annoAttuale = gCalendar.get(GregorianCalendar.YEAR);
            int eta = annoAttuale - Integer.valueOf(settings.getString("birthYear"));

            double tau = SelmetecCalc.calculateDistributionWithGender(uomo, peso, altezza, eta);
            double alcool = SelmetecCalc.calculateAlcoholQuantityWithBrAC(bevuto, peso, tau);

            return SelmetecCalc.calculateCaloriesWithAlcoholQuantity(alcool) / 1000;

        } catch (JSONException e) {

        }
        return returnValue;
    }

    /**
     * Saves the measurement locally as unsynced first, then posts it and marks it synced only on
     * success. A failed post still leaves a local row. Geocoding and the POST both block, so this
     * runs off the main thread.
     */
    public AsyncResponse salvaMisurazione(Double bevuto, String peripheralId, Double lat, Double lon) {

        Measurement measure = new Measurement();
        DateTime oraLocale = new DateTime();
        measure.creationDate = oraLocale.toString();
        measure.value = bevuto;
        measure.peripheral = peripheralId;
        // A measurement without a device id is stored as a manual entry.
        measure.manual = peripheralId == null || peripheralId.isEmpty();
        measure.kcal = getCalorie(bevuto);
        measure.placeCity = getIndirizzo(lat, lon);
        measure.latitude = lat;
        measure.longitude = lon;
        // The local timestamp in milliseconds doubles as the measurement id.
        measure.measureId = oraLocale.getMillis();
        measure.save();

        AsyncResponse aresponse = inviaMisurazione(measure);

        if (AsyncResponse.isOk(aresponse)) {
            measure.synced = true;
            measure.save();
        }

        // Only device measurements upload a log, and only when conservaSelmetecLog has captured
        // one. The server's response object supplies the measurement id.
        if (peripheralId != null && !peripheralId.isEmpty()) {
            // Conservo il log
            if (lastLog != null) {
                Runnable logger = new ConservaLogAsyncTask(aresponse.getObjectData());
                new Thread(logger).start();
            }
        }

        return aresponse;
    }

    /**
     * Posts lastLog linked to the server id of a saved measurement on a plain thread. It stops
     * when that response had no object or when no log text is present at run time.
     */
    protected class ConservaLogAsyncTask implements Runnable {

        private JSONObject misura;

        protected ConservaLogAsyncTask(JSONObject misura) {
            this.misura = misura;
        }

        @Override
        public void run() {

            if (misura == null) {
                return;
            }
            if (lastLog == null || lastLog.isEmpty()) {
                return;
            }
            JSONObject params = new JSONObject();

            try {
                // The id is sent as a string; if it is missing, the request still goes out without
                // a measure field.
                params.put("measure", "" + misura.getLong("id"));
                params.put("log", lastLog);
            } catch (JSONException e) {
                e.printStackTrace();

            }

            SelmetecService.UnLog.i("Soffio", "Log" + params.toString());

            sendPostData(basePath + "/upload_log", params.toString());
        }
    }

    public AsyncResponse inviaMisurazione(Measurement measure) {

        Gson gson = getGson();


        // Only fields marked with Gson's Expose annotation are serialised.
        return sendPostData(basePath + "/measurement", gson.toJson(measure));
    }

    public static Gson getGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    protected synchronized void saveSettings(SharedPreferences.Editor editor) {
        saveEditor(editor);
    }

    /**
     * Reverse-geocodes to one result and returns its locality, falling back to the sub-admin area.
     * Returns null when a coordinate is null, nothing is found or the lookup throws IOException.
     */
    public String getIndirizzo(Double latitude, Double longitude) {
        String city = null;
        if (latitude != null && longitude != null) {


            Geocoder gcd = new Geocoder(mContext);

            try {
                List<Address> indirizzi = gcd.getFromLocation(latitude, longitude, 1);

                for (Address a : indirizzi) {
                    UnLog.i("Soffio", a.toString());
                    city = a.getLocality();
                    if (city == null || city.isEmpty()) {
                        city = a.getSubAdminArea();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return city;
    }

    /**
     * Looks the drink up by id in drinks.json, which is read again on each call. Returns 2.5 when
     * no entry matches.
     */
    public double getAlcoholVol(Integer productID) {
        double volume = 2.5;
        JSONArray bevande = getDrinks();

        for (int i = 0; i < bevande.length(); i++) {
            try {
                JSONObject bevanda = bevande.getJSONObject(i);
                int id = bevanda.getInt("id");
                if (id == productID) {
                    return bevanda.getDouble("alcohol_vol");
                }
            } catch (JSONException e) {
                SelmetecService.UnLog.e("Soffio", "Impossibile leggere i drink", e);

            }
        }
        return volume;
    }

    /**
     * Maps each measure id listed for the drink to its full object from drink_measures.json,
     * keeping the same order.
     */
    public JSONArray getMisurazioni(Integer productID) {
        JSONArray misure = new JSONArray();
        JSONArray idmisure = getIdsMisurazioni(productID);
        for (int i = 0; i < idmisure.length(); i++) {
            try {
                int misuraID = idmisure.getInt(i);

                JSONObject misura = getDrinkMeasure(misuraID);
                misure.put(misura);

            } catch (JSONException e) {

                e.printStackTrace();
            }

        }
        return misure;
    }

    /**
     * Reads the whole asset into memory in one read sized by available(), then decodes it with the
     * platform default charset.
     */
    protected String AssetJSONFile(String filename) throws IOException {
        AssetManager manager = mContext.getAssets();
        InputStream file = manager.open(filename);
        byte[] formArray = new byte[file.available()];
        file.read(formArray);
        file.close();
        return new String(formArray);
    }

    /**
     * Last successfully parsed drinks.json; a failed reload returns this earlier value, which is
     * null if no load has succeeded.
     */
    JSONArray drinks = null;

    protected JSONArray getDrinks() {
        try {
            drinks = new JSONArray(AssetJSONFile("drinks.json"));
        } catch (Exception e) {
            SelmetecService.UnLog.e("Soffio", "Impossibile leggere drinks", e);
        }
        return drinks;
    }

    /**
     * Drink ids 1 to 4 map to localised names; any other id gives "".
     */
    public static String localizeDrink(Context context, int drink) {
        String id = "";
        switch (drink) {
            case 1:
                id = context.getString(R.string.drink_beer);
                break;
            case 2:
                id = context.getString(R.string.drink_cocktail);
                break;
            case 3:
                id = context.getString(R.string.drink_wine);
                break;
            case 4:
                id = context.getString(R.string.drink_shot);
                break;
        }
        return id;
    }

    /**
     * Measure id 4 and ids outside 1 to 19 give "".
     */
    public static String localizeDrinkMeasures(Context context, int measure) {
        String id = "";
        switch (measure) {
            case 1:
                id = context.getString(R.string.drink_measure_large);
                break;
            case 2:
                id = context.getString(R.string.drink_measure_medium);
                break;
            case 3:
                id = context.getString(R.string.drink_measure_small);
                break;
            case 5:
                id = context.getString(R.string.drink_measure_double);
                break;
            case 6:
                id = context.getString(R.string.drink_measure_single);
                break;
            case 7:
                id = context.getString(R.string.drink_measure_pint);
                break;
            case 8:
                id = context.getString(R.string.drink_measure_half_pint);
                break;
            case 9:
                id = context.getString(R.string.drink_measure_pitcher);
                break;
            case 10:
                id = context.getString(R.string.drink_measure_martini);
                break;
            case 11:
                id = context.getString(R.string.drink_measure_flute);
                break;
            case 12:
                id = context.getString(R.string.drink_measure_champagne);
                break;
            case 13:
                id = context.getString(R.string.drink_measure_white_wine);
                break;
            case 14:
                id = context.getString(R.string.drink_measure_red_wine);
                break;
            case 15:
                id = context.getString(R.string.drink_measure_porto);
                break;
            case 16:
                id = context.getString(R.string.drink_measure_sherry);
                break;
            case 17:
                id = context.getString(R.string.drink_measure_yard);
                break;
            case 18:
                id = context.getString(R.string.drink_measure_glass);
                break;
            case 19:
                id = context.getString(R.string.drink_measure_collins);
                break;
        }
        return id;
    }


    JSONArray drinksMeasures = null;

    protected JSONArray getDrinksMeasures() {
        try {
            drinksMeasures = new JSONArray(AssetJSONFile("drink_measures.json"));

        } catch (Exception e) {
            SelmetecService.UnLog.e("Soffio", "Impossibile leggere drink_measures", e);
        }
        return drinksMeasures;
    }

    /**
     * Linear search by id; returns null if no entry matches.
     */
    protected JSONObject getDrinkMeasure(Integer id) {

        JSONArray bevandeMisure = getDrinksMeasures();
        for (int i = 0; i < bevandeMisure.length(); i++) {
            try {
                JSONObject bevandaMisura = bevandeMisure.getJSONObject(i);
                int idBevanda = bevandaMisura.getInt("id");
                if (idBevanda == id) {
                    return bevandaMisura;
                }
            } catch (JSONException e) {
                SelmetecService.UnLog.e("Soffio", "Impossibile leggere DrinksMeasures", e);
            }
        }
        return null;
    }

    /**
     * Returns the "measures" array of the matching drink, or null if no drink has that id.
     */
    protected JSONArray getIdsMisurazioni(Integer id_drink) {
        JSONArray bevande = getDrinks();
        for (int i = 0; i < bevande.length(); i++) {
            try {
                JSONObject bevanda = bevande.getJSONObject(i);

                int idBevanda = bevanda.getInt("id");
                if (idBevanda == id_drink) {

                    return bevanda.getJSONArray("measures");
                }

            } catch (JSONException e) {
                SelmetecService.UnLog.e("Soffio", "Impossibile leggere i drink", e);
            }
        }
        return null;
    }


    /**
     * Places nearby search within 10000 metres of the point for the given keyword; a null location
     * returns null.
     */
    public AsyncResponse getAttivitaNelleVicinanze(Location location, String tipo) {

        if (location == null) {
            return null;
        }
        String posizione = location.getLatitude() + "," + location.getLongitude();


        return callGetData(placesPath + "/maps/api/place/nearbysearch/json?key=YOUR_API_KEY&sensor=false&location=" + posizione + "&radius=10000&keyword="+tipo);

    }

    public AsyncResponse getDettaglio(String placeid) {

        return callGetData(placesPath + "/maps/api/place/details/json?key=YOUR_API_KEY&placeid=" + placeid);

    }

    public AsyncResponse getDiario() {
        return callGetData(basePath + "/diary");

    }

    public AsyncResponse getMeasurements() {
        return callGetData(basePath + "/measurements");

    }

    /**
     * Appends to the stored JSON array and writes the whole list back.
     */
    public void addAmico(JSONObject amico) {
        JSONArray amici = getAmici();
        amici.put(amico);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ELENCO_AMICI", amici.toString());
        saveEditor(editor);
    }

    /**
     * A missing or invalid list gives a new empty array, so callers can always append.
     */
    public JSONArray getAmici() {
        JSONArray receivedAmici = null;
        String strAmici = prefs.getString("ELENCO_AMICI", null);
        if (strAmici != null) {
            try {
                receivedAmici = new JSONArray(strAmici);
                return receivedAmici;

            } catch (JSONException e) {
            }
        }

        return new JSONArray();
    }

    /**
     * Rebuilds the list without the given index; an index out of range leaves the list unchanged.
     */
    public void deleteAmico(int position) {
        JSONArray amici = getAmici();
        JSONArray amiciCopy = new JSONArray();

        for (int i = 0; i < amici.length(); i++) {

            if (i != position) {

                try {
                    amiciCopy.put(amici.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ELENCO_AMICI", amiciCopy.toString());
        saveEditor(editor);
    }

    /**
     * Only a non-empty server array replaces the stored limits, so an empty reply keeps the
     * previous table. The map is then rebuilt from the new data.
     */
    public void refreshLegalLimit() {

        AsyncResponse aresponse = callGetData(basePath + "/legal_limits");

        if (AsyncResponse.isOk(aresponse)) {


            if (aresponse.getArrayData().length() > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LEGAL_LIMITS", aresponse.getArrayData().toString());
                saveSettings(editor);
                loadLegalLimits();
            }


        }

    }

    /**
     * Country objects keyed by their iso3 code; loadLegalLimits rebuilds it from getPaesi.
     */
    HashMap<String, JSONObject> legalLimits = new HashMap<String, JSONObject>();

    /**
     * A failure partway through is swallowed and leaves the countries read so far in the map.
     */
    private void loadLegalLimits() {
        legalLimits = new HashMap<String, JSONObject>();

        try {
            JSONArray array = getPaesi();

            for (int k = 0; k < array.length(); k++) {
                JSONObject stato = array.getJSONObject(k);
                legalLimits.put(stato.getString("iso3"), stato);
            }

        } catch (Exception ex) {
        }

    }

    /**
     * Prefers limits stored from the server, falls back to the bundled limits.json, and gives an
     * empty array on any failure.
     */
    public JSONArray getPaesi() {
        JSONArray paesi = null;

        try {


            if (this.prefs.contains("LEGAL_LIMITS")) {
                paesi = new JSONArray(prefs.getString("LEGAL_LIMITS", null));

            } else {
                paesi = new JSONArray(AssetJSONFile("limits.json"));
            }

        } catch (Exception ex) {
            paesi = new JSONArray();
        }
        return paesi;
    }

    /**
     * Active limit and unit; they start at 0.5 and PERMILLE_VOL and change only when cambiaPaese
     * finds the country.
     */
    private double soglia = 0.5;
    private SelmetecCalc.BACUnit bacUnit = SelmetecCalc.BACUnit.PERMILLE_VOL;
    Double lastLat = null;
    Double lastLon = null;

    public Double getLastLat() {
        return lastLat;
    }

    public Double getLastLon() {
        return lastLon;
    }

    /**
     * Cancels any pending lookup so that only the newest position can change the country;
     * onPostExecute ignores a cancelled task.
     */
    public void refreshLegalLimits(Double latitude, Double longitude) {

        lastLat = latitude;
        lastLon = longitude;

        if (refreshLegalLimitsTask != null) {
            refreshLegalLimitsTask.cancel(true);
        }

        refreshLegalLimitsTask = new RefreshLegalLimitsTask();
        refreshLegalLimitsTask.execute(latitude, longitude);

    }


    /**
     * Current country code; it starts as "ITA" and is set by cambiaPaese even when that country is
     * not in the table.
     */
    private String iso3Salvato = "ITA";


    /**
     * Linear search of the limits table; returns null if no entry has that iso2 code.
     */
    private String iso2toiso3(String iso2) {

        JSONArray paesi = getPaesi();
        for (int k = 0; k < paesi.length(); k++) {

            JSONObject stato = paesi.optJSONObject(k);

            String paeseIso2 = stato.optString("iso2");

            if (paeseIso2.equals(iso2)) {
                return stato.optString("iso3");
            }
        }
        return null;
    }

    class RefreshLegalLimitsTask extends AsyncTask<Double, Void, String> {

        private final Geocoder geocoder = new Geocoder(mContext);

        @Override
        protected String doInBackground(Double... lm) {

            try {
                // An empty result list or a geocoder failure throws inside the try, so the task
                // returns null and the country is not changed.
                List<Address> adrs = geocoder.getFromLocation(lm[0], lm[1], 1);

                return iso2toiso3(adrs.get(0).getCountryCode());
            } catch (Exception ex) {
            }
            return null;

        }


        @Override
        protected void onPostExecute(String result) {

            if (isCancelled()) {
                return;
            }

            if (result != null) {
                cambiaPaese(result);
            }


        }
    }

    /**
     * Records the code, then updates the unit and the limit only if the table holds that country.
     * A country without "general" gives a NaN limit through optDouble.
     */
    public void cambiaPaese(String iso3) {
        iso3Salvato = iso3;
        UnLog.i("Soffio", "Cambio paese " + iso3);
        try {
            if (legalLimits != null) {

                JSONObject stato = legalLimits.get(iso3);
                if (stato != null) {
                    bacUnit = SelmetecCalc.BACUnitFromString(stato.optString("unit"));
                    soglia = stato.optDouble("general");
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public String getIso3Salvato() {
        return iso3Salvato;
    }

    /**
     * Falls back to the device locale when no code is saved, then to "ITA" when the code is
     * unknown, and finally to an empty object.
     */
    public JSONObject getPaeseCorrente() {

        String iso3 = iso3Salvato;
        JSONObject stato = null;
        try {

            if (iso3 == null) {
                iso3 = Locale.getDefault().getISO3Country();
            }
            if (!legalLimits.containsKey(iso3)) {
                iso3 = "ITA";
            }
            stato = legalLimits.get(iso3);
            if (stato == null) {
                UnLog.i("Soffio", "paese non trovato per " + iso3);
                stato = legalLimits.get("ITA");
            }

            if (stato == null) {
                stato = new JSONObject();
            }
        } catch (Exception ex) {
            UnLog.e("Soffio", "Errore caricando il paese");
            stato = new JSONObject();
        }

        return stato;

    }

    public double convertFromBrAC(double bac) {
        return SelmetecCalc.convertFromBrAC(bac, getBacUnit());
    }

    public String stringForBac(double bac, boolean displayInCard) {
        return SelmetecCalc.stringForBac(bac, getBacUnit(), displayInCard);
    }


    public String stringForBac(double bac) {
        return SelmetecCalc.stringForBac(bac, getBacUnit());

    }

    /**
     * A fixed BrAC value of 0.0375 expressed in the active unit.
     */
    public double getAccuracyInBacUnits() {
        return convertFromBrAC(0.0375d);
    }

    public String stringForAccuracyInBacUnits(boolean displayInCard) {
        return stringForBac(getAccuracyInBacUnits(), displayInCard);
    }

    /**
     * Labels readings "BrAC" only for the PERMILLE_BRAC unit and "BAC" for every other unit.
     */
    public String getBacUnitName() {
        return getBacUnit() == SelmetecCalc.BACUnit.PERMILLE_BRAC ? "BrAC" : "BAC";
    }

    /**
     * Compares the displayed texts, so a reading equal to the limit at display precision, for
     * example both showing "0.50", is not over. Commas become dots, and a leading dot gets a 0 so
     * that parseDouble accepts the text.
     */
    public boolean isOverSoglia(double bac) {
        String t = stringForBac(bac).replace(',', '.');
        String s = stringForBac(getSoglia()).replace(',', '.');

        if (t.startsWith(".")) {
            t = "0"+t;
        }
        if (s.startsWith(".")) {
            s = "0"+s;
        }

        double tasso = Double.parseDouble(t);
        double soglia = Double.parseDouble(s);

        return tasso > soglia;
    }

    /**
     * True above 90% of the raw limit, e.g. a limit of 0.5 alerts above 0.45.
     */
    public Boolean mostraAlertBacSoglia(Double tasso) {
        return (tasso > getSoglia()*0.9);
    }

    public String stringForBACUnit() {
        return SelmetecCalc.stringForBACUnit(getBacUnit());
    }


    /**
     * Parses the device list from USER_PERIPHERALS, giving an empty array when it is missing or
     * invalid.
     */
    public JSONArray getPeripherals() {

        JSONArray peripherals = null;
        String strPeripherals = prefs.getString("USER_PERIPHERALS", null);
        try {
            peripherals = new JSONArray(strPeripherals);

        } catch (Exception e) {
            peripherals = new JSONArray();
        }
        return peripherals;
    }

    /**
     * Fetches a one-off upload URL first, then uploads the file to that URL; if the first call
     * fails, its response is returned.
     */
    public AsyncResponse uploadFile(File file) {

        AsyncResponse newaresponse = callGetData(basePath + "/upload/link");

        if (AsyncResponse.isOk(newaresponse)) {
            String link = newaresponse.getObjectData().optString("url");
            return sendData(link, file);
        }

        return newaresponse;

    }


    public AsyncResponse aggiornaNote(JSONObject p) {


        AsyncResponse aresponse = null;


        try {
            // Returns null when the object has no id or the call throws.
            aresponse = sendPutData(basePath + "/measurement/" + p.getLong("id"), p.toString());
        } catch (Exception ex) {
            UnLog.e("Soffio", "ERRore", ex);

        }

        return aresponse;

    }


    /**
     * When autoLimits is true, which is the default, the limit comes from the country table;
     * otherwise it is the stored autoLimitsLimit, which defaults to 0.
     */
    public double getSoglia() {
        boolean automatico = getPrefs().getBoolean("autoLimits", true);
        return automatico ? soglia : getPrefs().getFloat("autoLimitsLimit",0);

    }

    /**
     * Same switch as getSoglia: the country unit by default, otherwise the stored autoLimitsUnit,
     * which defaults to PERMILLE_VOL.
     */
    public SelmetecCalc.BACUnit getBacUnit() {

        boolean automatico = getPrefs().getBoolean("autoLimits", true);
        return automatico ? bacUnit : SelmetecCalc.BACUnitFromString(selmetecService.getPrefs().getString("autoLimitsUnit", SelmetecCalc.BACUnit.PERMILLE_VOL.name()));

    }


    /**
     * Returns bannerUrl from the response object, or null when the key is absent or reading it
     * fails.
     */
    public String getReferralBannerUrl() {
        String result = null;
        AsyncResponse aresponse = callGetData(basePath + "/referral_banner");
        JSONObject banner = aresponse.getObjectData();

        try {

            if (banner.has("bannerUrl")) {
                result = banner.getString("bannerUrl");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable err) {
        }

        return result;

    }

    public static class UpdateResponse
    {
        public boolean update;
    }


    /**
     * A fixed BrAC value of 1.2 expressed in the active unit.
     */
    public double getFullScaleBac() {
        return convertFromBrAC(1.2d);
    }
}
