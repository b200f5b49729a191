/*
 * Runs a two-page vertical breath-test screen and its status panel. Page 0 shows device status and
 * page 1 runs a measurement through selmetecService. startMyActivity binds views and builds the
 * location client. onResume and onPause attach and detach the measuring machine, whose listener
 * callbacks update page 1 and end in PauseActivity or ErrorActivity. switchSelmetecPage picks the
 * switcher child from three things: the connection state, the loaded settings, and a one-minute
 * cooldown stored in the "global" preferences. Location callbacks keep lat and lon current; they
 * are passed to drink screens, analytics and saved measurements.
 */
package com.selmetec.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.selmetec.android.adapter.PageLoader;
import com.selmetec.android.adapter.PhotoAdapter;
import com.selmetec.android.exceptions.ConnectionException;
import com.selmetec.android.lib.SelmetecMachine;
import com.selmetec.android.listener.ViewPagerListener;
import com.selmetec.android.services.AsyncResponse;
import com.selmetec.android.services.SelmetecService;
import com.selmetec.android.views.AnimatedArrow;
import com.selmetec.android.views.HoloCircularProgressBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the pager's page loader and swipe gate, the machine listener, and the location and Play
 * Services callback target. It also handles clicks for the my-drinks button.
 */
public class MainActivity extends SelmetecBaseActivityMenu implements PageLoader,
        ViewPagerListener, SelmetecMachine.SelmetecMachineListener,
        ViewPager.OnPageChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        View.OnClickListener {

    /**
     * Only this request code is handled by this class's own onActivityResult. Results for the
     * other codes fall through to the superclass.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    /**
     * Distinguishes the two runtime permission prompts in onRequestPermissionsResult.
     */
    static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATIONS = 100;
    static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 101;
    public static int REQUEST_ADD_DRINK = 901;
    public static int REQUEST_MODIFY_DRINK = 902;
    public static int REQUEST_DRINK_RESULT = 903;
    public static int REQUEST_ADD_DRINK_AND_REFRESH = 904;
    public static int REQUEST_NEGATIVE_DRINK_RESULT = 905;
    public static int REQUEST_ADV_RESULT = 906;
    /**
     * Cooldown in milliseconds (one minute) after a measurement that counts. getPauseTime adds it
     * to the stored "last_measure" time.
     */
    private static final long PAUSE_TIME = 60000;
    PhotoAdapter adapter;
    VerticalViewPager mViewPager;
    private View infoBox;
    private TextView tvBoxText;
    private View ivConnect;
    private View btHelp;
    /**
     * Last connection state given to switchSelmetecPage. The countdown's onFinish and the
     * measurement result reuse it to refresh the UI without asking the service again.
     */
    private boolean mHasSelmetec;
    /**
     * Child 1 is displayed only when connected, settings are loaded and no cooldown remains;
     * otherwise child 0 is displayed.
     */
    private ViewAnimator switcher;
    private View vCountdown;
    private HoloCircularProgressBar pbCountdown;
    private TextView tvCountdown;
    private View btMore;
    private View btMyDrinks;
    private SharedPreferences globalPrefs;
    /**
     * Quick-add handler shared by the four drink buttons. Each button's Integer tag (1 to 4)
     * selects the drink. The handler builds a drink JSON, fills its measure, concentration and
     * time through AggiungiDrinkActivity, appends it with ListaDrinkActivity.addDrink, then opens
     * the drink list with the current coordinates.
     */
    private View.OnClickListener btnDrinkClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, ListaDrinkActivity.class);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            // The tag must be an Integer, as set in startMyActivity. Any other tag type makes this
            // cast throw.
            int id = (Integer)v.getTag();
            JSONObject drink = new JSONObject();

            Bundle params = new Bundle();
            try {
                // An id outside 1 to 4 matches no case, so the drink gets no name and the event
                // has no item fields.
                switch (id) {
                    case 1: // Beer
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Beer");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Beer");
                        drink.put("name", getString(R.string.drink_beer));
                        break;
                    case 2: // Cocktail
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Cocktail");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Cocktail");
                        drink.put("name", getString(R.string.drink_cocktail));
                        break;
                    case 3: // Wine
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Wine");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Wine");
                        drink.put("name", getString(R.string.drink_wine));
                        break;
                    case 4: // Shot
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Shot");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Shot");
                        drink.put("name", getString(R.string.drink_shot));
                        break;
                }

                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Manual Drink");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // The id and the drink object are passed on as given; the measure is selected with
                // index 0.
                AggiungiDrinkActivity.selezionaMisurazione(selmetecService, drink, id, 0);
                AggiungiDrinkActivity.selezionaConcentrazione(selmetecService, drink, null, id, null);
                // Back-dates the drink by 900000 ms, which is 15 minutes, so a quick-add counts as
                // drunk a quarter hour ago.
                AggiungiDrinkActivity.updateDate(drink, System.currentTimeMillis() - 900000);
                ListaDrinkActivity.addDrink(drink);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The list activity starts whether or not the drink was added.
            startActivity(intent);
        }
    };

    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    private CountDownTimer mCountDownTimer = null;
    /**
     * Logs a button-select event, then opens the shop page in whatever app handles ACTION_VIEW.
     */
    private View.OnClickListener mAcquistaClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "btMore");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Button more info");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            String url = "https://www.shop.example/shop";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);

        }
    };
    /**
     * Reads the UIMessage that showInfoBox stored in the help button's tag and opens the matching
     * error screen.
     */
    private View.OnClickListener mShowHelpClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchErrorActivity((UIMessage)v.getTag());
        }
    };

    /**
     * Debounces UI refreshes: each message carries a Boolean connection state in obj. All senders
     * use what 0, so removeMessages(0) cancels a refresh that is still pending.
     */
    private Handler delayedSelmetecSwitch = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switchSelmetecPage((Boolean)msg.obj);
        }
    };

    /**
     * Converted value of the last successful measurement, set in onMeasurementResult.
     */
    protected Double tassoMisurato = null;

    /**
     * Device name from the last successful connect response. It is sent along when a measurement
     * is saved.
     */
    protected String peripheral = null;
    /**
     * Stays null until a location arrives. Analytics substitute 0 for null, but intents pass the
     * null through.
     */
    protected Double lat = null;
    protected Double lon = null;

    @Override
    protected int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public int getMenu() {
        return R.menu.main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the audio permission is checked here; view setup happens in startMyActivity.
        super.onCreate(savedInstanceState);

        // Check if we can make measurements (record audio permission granted)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            // Measuring needs RECORD_AUDIO. A denial is handled in onRequestPermissionsResult,
            // which closes the activity.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            // The dialog cannot be dismissed, so the user always reaches the system permission
            // prompt through OK.
            dialog.setCancelable(false);

            dialog.setTitle(getResources().getString(R.string.permission_record_audio_request_title));
            dialog.setMessage(getResources().getString(R.string.permission_record_audio_request_message));
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            new String[] { Manifest.permission.RECORD_AUDIO },
                            PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            });

            dialog.show();
        }
    }

    @Override
    protected void startMyActivity() {

        // Binds views used later by updateTimeout and aggiornaMyDrinks. These must be set before
        // switchSelmetecPage runs at the end of this method.
        btMyDrinks = findViewById(R.id.btMyDrinks);
        btMyDrinks.setOnClickListener(this);

        tvBoxText = (TextView)findViewById(R.id.tvBoxText);
        ivConnect = findViewById(R.id.ivConnect);
        btMore = findViewById(R.id.btMore);
        vCountdown = findViewById(R.id.vCountdown);
        pbCountdown = (HoloCircularProgressBar)findViewById(R.id.pbCountdown);
        tvCountdown = (TextView)findViewById(R.id.tvCountdown);
        globalPrefs = getSharedPreferences("global", MODE_PRIVATE);

        // Show the tutorial if the user has not seen it before
        boolean tutorialShown = globalPrefs.getBoolean("tutorial_shown", false);
        if (!tutorialShown) {
            globalPrefs.edit().putBoolean("tutorial_shown", true).apply();
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("firstTime",true);
            startActivity(intent);
        }

        switcher = (ViewAnimator)findViewById(R.id.switcher);
        // Child changes fade in and out. No animation plays for the first child shown.
        switcher.setInAnimation(this, R.anim.abc_fade_in);
        switcher.setOutAnimation(this, R.anim.abc_fade_out);
        switcher.setAnimateFirstView(false);
        switcher.setDisplayedChild(0);

        // Passes this activity as the PageLoader, so the adapter asks loadPage for each page view.
        // It must exist before initVerticalScroll attaches it.
        adapter = new PhotoAdapter(getSupportFragmentManager(), this);
        mViewPager = (VerticalViewPager) findViewById(R.id.viewpager);
        initVerticalScroll();

        // When Play Services are missing or need an update, no client is built here. The
        // resolution dialog's result in onActivityResult builds it instead, or closes the
        // activity.
        if (checkPlayServices()) {
            // Building the GoogleApi client
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        findViewById(R.id.btMore).setOnClickListener(mAcquistaClick);

        // Tags 1 to 4 are the ids switched on in btnDrinkClick: beer, cocktail, wine, shot.
        View btn_Birra = findViewById(R.id.btn_birra);
        btn_Birra.setTag(1);
        btn_Birra.setOnClickListener(btnDrinkClick);

        View btn_Cocktail = findViewById(R.id.btn_cocktail);
        btn_Cocktail.setTag(2);
        btn_Cocktail.setOnClickListener(btnDrinkClick);

        View btn_vino = findViewById(R.id.btn_vino);
        btn_vino.setTag(3);
        btn_vino.setOnClickListener(btnDrinkClick);

        View btn_shot = findViewById(R.id.btn_shot);
        btn_shot.setTag(4);
        btn_shot.setOnClickListener(btnDrinkClick);

        // Captured before the analytics block and used for the initial switchSelmetecPage call.
        Boolean oldStatus = selmetecService.selmetecConnected();

        try {
            // Any missing field throws JSONException, which skips the user properties that follow
            // it. Fields set before the failure stay set.
            JSONObject user = selmetecService.getStoredUserData();
            mFirebaseAnalytics.setUserId(user.getString("user"));
            mFirebaseAnalytics.setUserProperty("user_gender", user.getString("sex"));
            mFirebaseAnalytics.setUserProperty("user_birthyear", user.getString("birthYear"));
        } catch (JSONException e) {
            // User data not available
        }

        // Runs last because it needs the switcher, the info box views and the countdown views
        // bound above.
        switchSelmetecPage(oldStatus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The help menu item reopens the tutorial without the firstTime extra.
            case R.id.menu_action_help:
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:

                // Cancelling the Play Services resolution closes the activity, since location
                // needs those services.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this,
                            "Google Play Services must be installed.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Building the GoogleApi client
                    mGoogleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                    // onStart has already run without a client, so it is connected here.
                    mGoogleApiClient.connect();
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void aggiornaMyDrinks() {
        // The button is enabled only while the drink list has entries. Called from onResume so it
        // reflects drinks added on other screens.
        btMyDrinks.setEnabled(ListaDrinkActivity.hasDrinks());
    }

    protected void aggiornabevuto() {
        // Always made visible, even when the switcher shows the other child.
        View pageNoSelmetecEmpty = findViewById(R.id.pageNoSelmetecEmpty);
        pageNoSelmetecEmpty.setVisibility(View.VISIBLE);

        View infoBoxNoSelmetec = findViewById(R.id.infoBoxNoSelmetec);
        // Animate using scale factor
        if (infoBoxNoSelmetec != null && infoBoxNoSelmetec.getVisibility() !=View.VISIBLE) {
            AnimationSet anim = new AnimationSet(false);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setInterpolator(new AccelerateInterpolator());
            anim.addAnimation(alphaAnimation);

            // Scales from half size to full around the view's centre (0.5, 0.5 relative to
            // itself). The bounce interpolator lets it overshoot and settle.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1, 0.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setInterpolator(new BounceInterpolator());
            anim.addAnimation(scaleAnimation);

            anim.setDuration(1000);
            // The combined fade and scale last one second and start after a one-second delay.
            anim.setStartOffset(1000);
            infoBoxNoSelmetec.setVisibility(View.VISIBLE);
            infoBoxNoSelmetec.startAnimation(anim);
        }
    }

    /**
     * Returns true only when the services report SUCCESS. A user-fixable status shows the
     * resolution dialog, whose result arrives in onActivityResult. Any other status closes the
     * activity.
     */
    private boolean checkPlayServices() {
        boolean allOK = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // failure
        if (status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                showErrorDialog(status);
            }
            else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            allOK = false;
        }

        return allOK;
    }

    void showErrorDialog(int code) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        googleApiAvailability.getErrorDialog(this, code,
                REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    public void initVerticalScroll () {
        Log.i("BreathApp", "initVerticalScroll");

        // Looks the pager up again and registers this activity twice: for page-scroll events and
        // as the ViewPagerListener that answers canSwipe.
        mViewPager = (VerticalViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setViewPagerListener(this);
        mViewPager.setCurrentItem(0);
    }

    private void hideInfoBox() {
        // infoBox stays null until loadPage inflates page 0, so calls before that do nothing.
        if (infoBox != null) {
            infoBox.setVisibility(View.INVISIBLE);
        }
    }

    private void showInfoBox(MainActivity.UIMessage error) {
        // Nothing is shown once the activity is finishing, so no dialog is opened on a closing
        // window.
        if (!isFinishing()) {
            if (error == UIMessage.NO_NETWORK) {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(R.string.error_device_not_found)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (error == UIMessage.DEVICE_NOT_FOUND) {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(R.string.error_device_disabled)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }

            // Stores the error in the help button's tag so mShowHelpClick can later open the
            // matching error screen.
            if (infoBox != null) {
                infoBox.setVisibility(View.VISIBLE);
                btHelp.setOnClickListener(mShowHelpClick);
                btHelp.setTag(error);
            }
        }
    }

    /**
     * Logs a failed "measure_result" event with value -1 and coordinates 0 when unknown. It then
     * opens ErrorActivity with the enum as a serializable extra.
     */
    private void launchErrorActivity(UIMessage error) {

        Bundle params = new Bundle();
        params.putString("error_type", error.toString());
        params.putDouble("value", -1);
        params.putDouble("latitude", lat != null ? lat : 0);
        params.putDouble("longitude", lon != null ? lon : 0);
        params.putBoolean("manual", false);

        mFirebaseAnalytics.logEvent("measure_result", params);

        Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra("error", error);
        startActivity(intent);
    }

    @Override
    public View loadPage(int id) {
        SelmetecService.UnLog.i("BreathApp", "loadPage" + id);
        View page = null;
        // Page 0 is the status page and keeps references to its info box and help button. Any
        // other id gives page 1, the blowing page.
        if (id == 0) {
            page = View.inflate(this, R.layout.floom_part1, null);
            AnimatedArrow ivUp = (AnimatedArrow) page.findViewById(R.id.arrow);
            ivUp.setDrawable(getResources().getDrawable(R.drawable.ic_arrow_up));
            infoBox = page.findViewById(R.id.infoBox);
            btHelp = page.findViewById(R.id.btHelp);

            // When already connected at inflation time, the device data is fetched again with the
            // stored device name. The result is handled in ConnectSelmetecAsyncTask.onPostExecute.
            if (selmetecService.selmetecConnected()) {
                new ConnectSelmetecAsyncTask().execute(selmetecService.getSelmetecDeviceName());
            } else if (getIntent() != null) {
                // Skip
            } else {
                mostraUIMessage(UIMessage.DEVICE_NOT_CONNECTED);
            }
        } else {
            page = View.inflate(this, R.layout.floom_part2, null);

            View btCancel = page.findViewById(R.id.btCancel);
            // Scrolling back to page 0 makes onPageScrollStateChanged stop the machine once the
            // scroll settles.
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(0, true);
                }
            });
        }

        return page;
    }

    @Override
    public int getItemsCount() {
        // Fixed two pages: status (0) and blowing (1).
        return 2;
    }

    @Override
    public void refreshPallocchio() {

    }

    /**
     * Called by the pager before a swipe. A disconnected device gives DEVICE_NOT_CONNECTED; a
     * connected device without settings gives DEVICE_NOT_FOUND. Both pin the pager to page 0 and
     * return false.
     */
    @Override
    public Boolean canSwipe() {
        SelmetecService.UnLog.i("BreathApp", "canSwipe");
        Boolean result;
        if (!selmetecService.selmetecConnected()) {
            mostraUIMessage(UIMessage.DEVICE_NOT_CONNECTED);
            result = false;
        } else if (selmetecService.getSelmetecSettings() == null) {
            mostraUIMessage(UIMessage.DEVICE_NOT_FOUND);
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        // Only btMyDrinks is registered with this listener. Its handler opens the list without
        // adding a drink.
        switch (v.getId()) {
            case R.id.btMyDrinks:
                Intent intent = new Intent(this, ListaDrinkActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
                startActivity(intent);
                break;
        }
    }

    private void mostraUIMessage(UIMessage uiMessage) {
        SelmetecService.UnLog.i("BreathApp", "mostraUIMessage->" + uiMessage);
        // Forces page 0 first, so the message always appears on the status page.
        mViewPager.setCurrentItem(0);
        showInfoBox(uiMessage);
    }

    @Override
    public void onConnectionChange(boolean connected, String name) {
        // Refreshes the pager pages right away. The switcher update waits for the debounced
        // message below.
        adapter.notifyDataSetChanged();
        Log.i("BreathApp", "onConnectionChange " + connected + "->" + name);
        if (connected) {
            // Loads the stored settings for the newly connected device, then fetches its data
            // remotely. onConnectedEvent comes from the base activity.
            selmetecService.loadSettings(name);
            new ConnectSelmetecAsyncTask().execute(name);
            onConnectedEvent();
        }

        // Refresh UI in 1 second
        delayedSelmetecSwitch.removeMessages(0);
        delayedSelmetecSwitch.sendMessageDelayed(
                delayedSelmetecSwitch.obtainMessage(0, connected), 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The machine is torn down while the screen is not visible; onResume builds it again.
        selmetecService.deinitSelmetecMachine();
    }

    @Override
    protected void onResume() {
        super.onResume();
        selmetecService.initSelmetecMachine(this, this);

        aggiornaMyDrinks();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        SelmetecService.UnLog.i("BreathApp", "onPageScrollStateChanged " + state);
        // Acts only once a scroll has settled, so intermediate scroll states never start or stop
        // the machine.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            switch (mViewPager.getCurrentItem()) {
                case 0:
                    // Back on page 0, the machine is stopped and page 1 is reset to its waiting
                    // state for the next attempt.
                    stopMachine();
                    mostraAttendi();
                    // Stop keeping the screen on
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    break;
                case 1:

                    hideInfoBox();
                    // Checks again at page 1 because the device may have dropped after canSwipe
                    // allowed the swipe. Failing either condition sends the user back with a
                    // message.
                    if (!selmetecService.selmetecConnected() || selmetecService.getSelmetecSettings() == null) {
                        mostraUIMessage(UIMessage.DEVICE_NOT_CONNECTED);
                    } else {
                        startMachine();

                        // Keep the screen on while blowing
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    break;
            }
        }
    }

    public void startMachine() {
        // Both startMachine and stopMachine refresh the adapter before changing the machine state.
        adapter.notifyDataSetChanged();

        selmetecService.startMachine();
    }

    private void mostraAttendi() {
        if (mViewPager.getAdapter().getCount()>0) {
            // Uses the pager's second child view as page 1. If that view does not exist yet,
            // nothing changes.
            View page1 = mViewPager.getChildAt(1);
            if (page1 != null) {
                page1.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                TextView textView = (TextView) page1.findViewById(R.id.soffia_title_h1);
                page1.findViewById(R.id.testo_soffia).setVisibility(View.INVISIBLE);
                page1.findViewById(R.id.cercho_soffia).setVisibility(View.INVISIBLE);
                textView.setText(getString(R.string.wait));
            }
        }
    }

    public void stopMachine() {
        adapter.notifyDataSetChanged();

        selmetecService.stopMachine();
    }

    @Override
    public void onReadyToBlow() {
        SelmetecService.UnLog.i("BreathApp", "onReadyToBlow" + mViewPager.getChildCount() );
        if (mViewPager.getAdapter().getCount()>0) {
            View page1 = mViewPager.getChildAt(1);
            if (page1 != null) {
                TextView textView = (TextView) page1.findViewById(R.id.soffia_title_h1);
                textView.setText(getString(R.string.blow));
                page1.findViewById(R.id.progressBar).setVisibility(View.GONE);
                page1.findViewById(R.id.testo_soffia).setVisibility(View.VISIBLE);
                page1.findViewById(R.id.cercho_soffia).setVisibility(View.VISIBLE);
                HoloCircularProgressBar pb = (HoloCircularProgressBar)page1.findViewById(R.id.holoCircularProgressBar);
                if (pb != null) {
                    pb.setProgress(0f);
                }
            }
        }
    }

    @Override
    public void onBlownEnough() {

        View page1 = mViewPager.getChildAt(1);
        if (page1 != null) {
            TextView textView = (TextView) page1.findViewById(R.id.soffia_title_h1);
            textView.setText(getString(R.string.wait));
            page1.findViewById(R.id.progressBar).setVisibility(View.GONE);
            page1.findViewById(R.id.testo_soffia).setVisibility(View.INVISIBLE);
            page1.findViewById(R.id.cercho_soffia).setVisibility(View.VISIBLE);
            page1.findViewById(R.id.ic_btn_soffia).setVisibility(View.INVISIBLE);
            HoloCircularProgressBar pb = (HoloCircularProgressBar)page1.findViewById(R.id.holoCircularProgressBar);
            if (pb != null) {
                pb.setProgress(0f);
            }

            // Flash a white full-screen popup
            View popupContent = new View(this);
            popupContent.setBackgroundColor(Color.WHITE);

            // Full-size overlay. The null background leaves only the white content view visible,
            // and PopupHandler fades and dismisses it.
            PopupWindow popup = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setBackgroundDrawable(null);
            popup.showAtLocation(findViewById(android.R.id.content),Gravity.NO_GRAVITY, 0,0);

            new PopupHandler(popup).start();
        }

    }

    @Override
    public void onMeasuring() {

    }

    @Override
    public void onMeasuringPercent(double percentage) {
        View page1 = mViewPager.getChildAt(1);
        HoloCircularProgressBar pb = (HoloCircularProgressBar)page1.findViewById(R.id.holoCircularProgressBar);
        if (pb != null) {
            pb.setProgress(new Double(percentage).floatValue() / 100);
        }
    }

    @Override
    public void onBlowingPercent(double percentage) {
        View page1 = mViewPager.getChildAt(1);
        HoloCircularProgressBar pb = (HoloCircularProgressBar)page1.findViewById(R.id.holoCircularProgressBar);
        if (pb != null) {
            pb.setProgress(new Double(percentage).floatValue() / 100);
        }
    }

    /**
     * Milliseconds of cooldown left; zero or less means a new test is allowed. Example:
     * last_measure 20000 ms ago gives 60000 − 20000 = 40000. Without a stored value the start is
     * 0, so the result is far negative.
     */
    private long getPauseTime() {
        return globalPrefs.getLong("last_measure", 0) + PAUSE_TIME - System.currentTimeMillis();
    }

    @Override
    public void onMeasurementResult(SelmetecMachine.SelmetecError error, double BrAC) {
        // BrAC is converted by the service first; the converted value is what PauseActivity and
        // tassoMisurato receive.
        double tasso = selmetecService.convertFromBrAC(BrAC);

        // Measuring is over, so the screen may sleep again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.i("BreathApp", "FLusso terminato con " + error + " BrAC " + BrAC);

        // These outcomes leave last_measure unchanged, so no cooldown starts. ERR_NONE and the
        // remaining errors store the current time and start the one-minute wait.
        if (error == null ||
                error == SelmetecMachine.SelmetecError.ERR_DISCONNECTED ||
                error == SelmetecMachine.SelmetecError.ERR_STOPPED ||
                error == SelmetecMachine.SelmetecError.ERR_TOOSOFT) {
            // Don't delay the next blow if harmless error
        } else {
            // Save time of last completed measure
            globalPrefs.edit().putLong("last_measure", System.currentTimeMillis()).apply();
        }

        // Success path: keeps the value and the device log, saves the measurement in the
        // background, logs analytics with the raw BrAC, and opens PauseActivity with both values
        // and the location.
        if (error == null || error == SelmetecMachine.SelmetecError.ERR_NONE) {
            tassoMisurato = tasso;
            selmetecService.conservaSelmetecLog();
            new SalvaMisurazioneAsyncTaskPeripheral().execute(BrAC);

            Bundle params = new Bundle();
            params.putString("error_type", "ERR_NONE");
            params.putDouble("value", BrAC);
            params.putDouble("latitude", lat != null ? lat : 0);
            params.putDouble("longitude", lon != null ? lon : 0);
            params.putBoolean("manual", false);

            mFirebaseAnalytics.logEvent("measure_result", params);

            Intent intent = new Intent(this, PauseActivity.class);
            intent.putExtra("tasso", tasso);
            intent.putExtra("eBrAC", BrAC);
            intent.putExtra("lat", lat);
            intent.putExtra("lon",lon);
            intent.putExtra("measuredWithSelmetec", true);
            startActivityForResult(intent, 0);
        } else {
            // Each listed error opens ErrorActivity with its matching UIMessage. ERR_STOPPED and
            // any unlisted value open nothing.
            switch (error) {
                case ERR_DISCONNECTED:
                    launchErrorActivity(UIMessage.DEVICE_NOT_CONNECTED);
                    break;
                case ERR_TOOHARD:
                    launchErrorActivity(UIMessage.ERR_TOOHARD);
                    break;
                case ERR_TOOLONG:
                    launchErrorActivity(UIMessage.ERR_TOOLONG);
                    break;
                case ERR_TOOSHORT:
                    launchErrorActivity(UIMessage.ERR_TOOSHORT);
                    break;
                case ERR_TOOSOFT:
                    launchErrorActivity(UIMessage.ERR_TOOSOFT);
                    break;
                case ERR_REBLOW:
                    launchErrorActivity(UIMessage.ERR_REBLOW);
                    break;
            }
        }

        // Returns to the status page and schedules a refresh one second later using the last known
        // mHasSelmetec. Unlike other senders, it does not remove a pending refresh first.
        mViewPager.setCurrentItem(0);
        delayedSelmetecSwitch.sendMessageDelayed(
                delayedSelmetecSwitch.obtainMessage(0, mHasSelmetec), 1000);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is null when Play Services were unavailable, so both lifecycle calls are
        // guarded.
        if (mGoogleApiClient != null) mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {

        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Needs a connected client, a created mLocationRequest and the fine location permission. It
     * registers this activity for ongoing updates and also applies the last known fix at once,
     * when one exists.
     */
    private void updateLocation() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (location != null) {
            SelmetecService.UnLog.i("BreathApp","getLastLocation" + location.toString());

            lat = location.getLatitude();
            lon = location.getLongitude();

            // Legal limits are refreshed with every new coordinate pair.
            selmetecService.refreshLegalLimits(lat, lon);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The request is created before the permission check so updateLocation can use it later
        // from onRequestPermissionsResult.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                dialog.setCancelable(false);

                dialog.setTitle(getResources().getString(R.string.permission_location_request_title));
                dialog.setMessage(getResources().getString(R.string.permission_location_request_message));
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATIONS);
                    }
                });

                dialog.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION },
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATIONS);
            }
        } else {
            updateLocation();
        }
    }

    /**
     * An empty grantResults array counts as a denial. For audio, a denial closes the activity; for
     * location, it just leaves lat and lon unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int rc, String[] permissions, int[] grantResults)
    {
        switch (rc)
        {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    updateLocation();
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    selmetecService.initSelmetecMachine(this, this);
                else
                {
                    Toast.makeText(this, getResources().getString(R.string.permission_record_audio_denied), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        SelmetecService.UnLog.i("BreathApp", "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        SelmetecService.UnLog.i("BreathApp", "GoogleApiClient connection has failed");
    }

    @Override
    public void onLocationChanged(Location location) {
        SelmetecService.UnLog.i("BreathApp","onLocationChanged"+ location.toString());
        lat = location.getLatitude();
        lon = location.getLongitude();
        selmetecService.refreshLegalLimits(lat, lon);
    }

    /**
     * Central refresh that hides the info box, records the state, picks the switcher child,
     * updates the countdown and the no-device panel, and rebuilds the menu.
     */
    private void switchSelmetecPage(boolean hasSelmetec) {
        hideInfoBox();
        mHasSelmetec = hasSelmetec;

        // If there's a pause time left till the user can execute the next blow,
        // don't switch view, just show the countdown on the main page.
        int displayedChild = hasSelmetec && getPauseTime() <= 0 && selmetecService.getSelmetecSettings() != null ? 1 : 0;
        // Setting the child only on change avoids replaying the fade when the page stays the same.
        if (displayedChild != switcher.getDisplayedChild())
        {
            switcher.setDisplayedChild(displayedChild);
        }

        updateTimeout();
        aggiornabevuto();

        // Show or hide the pro features in top right menu
        supportInvalidateOptionsMenu();
    }

    /**
     * While cooldown remains and a device is connected, it swaps the info text and connect icon
     * for a countdown. Otherwise it restores the normal text, icon and shop button.
     */
    private void updateTimeout() {
        long time = getPauseTime();
        if (time > 0 && mHasSelmetec) {
            btMore.setVisibility(View.GONE);
            tvBoxText.setText(R.string.retest_timer_msg);
            ivConnect.setVisibility(View.GONE);
            vCountdown.setVisibility(View.VISIBLE);

            // Only one timer runs at a time. Later calls during the cooldown update the visibility
            // but do not restart the timer.
            if (mCountDownTimer == null) {
                // Integer seconds, e.g. 40500 ms shows "40". The ring starts full.
                tvCountdown.setText(String.valueOf(time / 1000));
                pbCountdown.setProgress(1f);
                mCountDownTimer = new CountDownTimer(time, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        tvCountdown.setText(String.valueOf(millisUntilFinished / 1000));
                        // The ring is the fraction of a full minute left, e.g. 30000 ms gives
                        // 0.5f.
                        pbCountdown.setProgress(millisUntilFinished / 60000f);
                    }

                    @Override
                    public void onFinish() {
                        // Cleared before refreshing, so a new cooldown can create a new timer.
                        mCountDownTimer = null;
                        switchSelmetecPage(mHasSelmetec);
                    }
                };
                mCountDownTimer.start();
            }
        } else {
            btMore.setVisibility(View.VISIBLE);
            tvBoxText.setText(R.string.selmetec_accuracy);
            ivConnect.setVisibility(View.VISIBLE);
            vCountdown.setVisibility(View.GONE);
        }
    }
    /**
     * Makes the overlay blink: every 100 ms alpha alternates 1, 0, 1, 0, 1, 0 for counts 0 to 5.
     * At count 5 the popup is dismissed, about 600 ms after start.
     */
    private static class PopupHandler extends Handler {
        private final PopupWindow popupWindow;
        private int count = 0;

        PopupHandler(PopupWindow popupWindow) {
            this.popupWindow = popupWindow;
        }

        void start() {
            sendEmptyMessageDelayed(0, 100);
        }

        @Override
        public void handleMessage(Message msg) {
            View content = popupWindow.getContentView();
            if (count % 2 == 1) {
                content.setAlpha(0);
            } else {
                content.setAlpha(1);
            }

            // Post-increment means the message at count 5 is the last one; it dismisses instead of
            // posting again.
            if (count++ < 5) {
                sendEmptyMessageDelayed(0, 100);
            } else {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Saves the BrAC reading off the main thread. It reads peripheral, lat and lon when it runs,
     * not when it was created, and ignores the response.
     */
    protected class SalvaMisurazioneAsyncTaskPeripheral extends AsyncTask<Double, String, AsyncResponse> {
        @Override
        protected AsyncResponse doInBackground(Double... params) {
            return selmetecService.salvaMisurazione(params[0], peripheral, lat, lon);
        }

        @Override
        protected void onPostExecute(AsyncResponse response) {
        }
    }

    /**
     * Fetches device data by name in the background. A ConnectionException yields null, which
     * onPostExecute reports as NO_NETWORK.
     */
    protected class ConnectSelmetecAsyncTask extends AsyncTask<String, String, AsyncResponse> {
        @Override
        protected AsyncResponse doInBackground(String... params) {

            AsyncResponse response = null;

            try {
                response = selmetecService.connectSelmetec(params[0]);
            } catch (ConnectionException e) {

            }

            return response;
        }

        @Override
        protected void onPostExecute(AsyncResponse asyncResponse) {
            // A 404 means the device is unknown to the service. A null response, status 0 or
            // missing body is treated as a network failure.
            if (asyncResponse != null && asyncResponse.getStatus() == 404) {
                mostraUIMessage(UIMessage.DEVICE_NOT_FOUND);
            } else if (asyncResponse == null || asyncResponse.getStatus() == 0
                    || asyncResponse.getStringData() == null) {
                mostraUIMessage(UIMessage.NO_NETWORK);
            } else {
                // Keeps the device name for saving measurements.
                peripheral = asyncResponse.getObjectData().optString("name");

                // Enable the pro features unless the device is white
                if (!asyncResponse.getObjectData().optString("color", "black").equalsIgnoreCase("white")) {
                    enableProFeatures(true);
                }

                // Settings are saved before the refresh, so the switchSelmetecPage call scheduled
                // below sees them as present.
                selmetecService.salvaSettings(asyncResponse.getObjectData());
                adapter.notifyDataSetChanged();

                // Refresh UI in 1 second
                delayedSelmetecSwitch.removeMessages(0);
                delayedSelmetecSwitch.sendMessageDelayed(
                        delayedSelmetecSwitch.obtainMessage(0, selmetecService.selmetecConnected()), 1000);
            }
        }
    }

    /**
     * Travels as an intent extra and as a view tag. Its toString value is logged as "error_type",
     * so renaming a constant changes the analytics data.
     */
    public enum UIMessage {
        DEVICE_NOT_CONNECTED,
        ERR_TOOHARD,
        ERR_TOOSOFT,
        DEVICE_NOT_FOUND,
        ERR_TOOSHORT,
        ERR_TOOLONG,
        ERR_REBLOW,
        NO_NETWORK
    }

}
