/*
 * Splash screen that sets up remote config, then runs a background check that decides where the
 * app goes next: an update prompt, registration, user settings or the main screen. onCreate
 * configures remote config and starts ConnectivityCheckAsync. doInBackground gathers update, login
 * and referral flags into a CheckResult and holds the splash for a minimum time. onPostExecute
 * acts on the result on the UI thread and finishes this activity on every navigation path.
 */
package com.selmetec.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.selmetec.android.services.AsyncResponse;
import com.selmetec.android.services.SelmetecService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.net.HttpURLConnection;

public class SplashActivity extends Activity {

    /**
     * Durata dello splash
     */

    private final static long SPLASH_DISPLAY_LENGTH = 1000;
    /**
     * Obtained in onCreate before the task starts. It is used on both the background thread and
     * the UI thread.
     */
    SelmetecService selmetecService;
    private static final String TAG = "SplashActivity";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selmetecService = SelmetecService.getInstance(this);
        // On API 21 and above the layout is drawn behind the system bars.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.splash);
        selmetecService.sistemaSfondo(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance(); 
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
            .setDeveloperModeEnabled(false)
            .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // Defaults from XML mean config values exist before any fetch completes.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        new ConnectivityCheckAsync().execute();
    }

    /**
     * Carries the check outcome from the background thread to onPostExecute. Unset fields stay
     * null or false.
     */
    static class CheckResult {
        SelmetecService.UpdateResponse updateResponse;
        boolean login;
        boolean showReferralMenu;
    }

    class ConnectivityCheckAsync extends AsyncTask<String, Integer, CheckResult> {

        @Override
        protected CheckResult doInBackground(String... params) {
            CheckResult result = new CheckResult();
            // Taken first so the later sleep counts the time the checks already took.
            long timestamp = System.currentTimeMillis();

            long cacheExpiration = 3600; // 1 hour in seconds.
            // If developer mode is enabled reduce cacheExpiration to 0 so that
            // each fetch goes to the server. This should not be used in release
            // builds.
            if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                // Developer mode is disabled in onCreate, so normally the one-hour expiration
                // applies and this branch is not taken.
                cacheExpiration = 0;
                Log.wtf(TAG, "Debug mode -> cacheExpiration = 0");
            }
            // The fetch runs asynchronously and is not awaited. Its listener is tied to this
            // activity and activates fetched values whenever it completes, so the routing below
            // does not wait for it.
            mFirebaseRemoteConfig.fetch(cacheExpiration)
                    .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                // After config data is successfully fetched, it must be activated before newly fetched
                                // values are returned.
                                mFirebaseRemoteConfig.activateFetched();
                                Log.wtf(TAG, "Activated fetched results");
                            }
                        }
                    });

            result.updateResponse = SelmetecService.checkUpdate();

            result.login = selmetecService.checkLogin();
            result.showReferralMenu = selmetecService.getReferralBannerUrl() != null;
            // User data is refreshed only when logged in. A 401 response clears login and returns
            // at once, skipping the minimum display time. A null or other failing response keeps
            // login true.
            if (result.login) {
                AsyncResponse response = selmetecService.refreshUserData();
                if (response != null) {
                    if (!AsyncResponse.isOk(response)) {
                        // non autenticato
                        if (response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            result.login = false;
                            return result;
                        }
                    }
                }
            }
            // Pads the run to SPLASH_DISPLAY_LENGTH. If the checks took 300 ms, this sleeps 700
            // ms; if they took 1200 ms, there is no sleep.
            long now = System.currentTimeMillis();
            if (now < timestamp + SPLASH_DISPLAY_LENGTH) {
                try {
                    Thread.sleep(timestamp + SPLASH_DISPLAY_LENGTH - now);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CheckResult result) {
            // Nothing happens if the activity is already finishing.
            if (!isFinishing()) {
                // The update dialog cannot be cancelled and offers only OK, and in this branch no
                // other screen is opened.
                if (result.updateResponse != null && result.updateResponse.update) {
                    new AlertDialog.Builder(SplashActivity.this)
                            .setTitle(R.string.app_update)
                            .setMessage(R.string.app_update_text)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, mUpdateClick)
                            .show();
                } else {
                    // The referral flag is set before any navigation.
                    NavigationDrawerFragment.showReferralMenu(result.showReferralMenu);

                    if (!result.login) {
                        // logout
                        selmetecService.logout();

                        // andiamo alla schermata di registrazione
                        Intent intent = new Intent(SplashActivity.this, RegistrazioneActivity.class);

                        startActivity(intent);
                        finish();
                    } else {
                        // A logged-in user whose settings check fails goes to DatiUtenteActivity;
                        // otherwise the user goes to MainActivity.
                        if (!selmetecService.checkSettingsUtente()) {
                            Intent intent = new Intent(SplashActivity.this, DatiUtenteActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the store page for this app's package name, then dismisses the dialog and closes the
     * splash.
     */
    private DialogInterface.OnClickListener mUpdateClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            dialog.dismiss();
            finish();
        }
    };
}
