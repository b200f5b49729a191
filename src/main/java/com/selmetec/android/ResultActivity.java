/*
 * Shows the result of a breath-alcohol reading that arrives in the intent extras as eBrAC, with
 * measuredWithSelmetec telling a measured value from an estimate. startMyActivity builds the whole
 * screen in a fixed order: the limit text, the test button, the services menu, the gauge, the
 * looping result messages and the detail view. It then animates the gauge fill. It runs again
 * after a country is picked and when the screen returns after onStop. Comparisons with the legal
 * limit use BrAC values, while the gauge and the detail view use the unit chosen in
 * selmetecService. A ViewSwitcher flips between two children through the gauge's info button, the
 * toolbar and horizontal flings, and onClick routes every registered tap by view id.
 */
package com.selmetec.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.crashlytics.android.Crashlytics;
import com.selmetec.android.lib.SelmetecCalc;
import com.selmetec.android.services.Dates;
import com.selmetec.android.services.SelmetecService;
import com.selmetec.android.views.SelmetecGaugeWidget;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * startMyActivity overrides a base-class hook. selmetecService, mFirebaseAnalytics and acquista
 * are inherited members that the methods below use.
 */
public class ResultActivity extends SelmetecBaseActivity
        implements View.OnClickListener {

    /**
     * onStop sets this flag. Whichever rebuild path runs on return clears it: onResume before
     * Lollipop, onEnterAnimationComplete on API 21 and later. So each return from the stopped
     * state rebuilds the screen once.
     */
    private boolean activityWasPaused = false;
    /**
     * Holds the looping sequence of result-message fades. initializeResultBox replaces it on each
     * run and onDestroy stops it. Its end listener restarts it, so the listener must be removed
     * before any cancel.
     */
    AnimatorSet animationsSet = new AnimatorSet();

    private SelmetecGaugeWidget mSelmetecGauge;
    private ObjectAnimator mSelmetecGaugeAnimator;
    private ViewSwitcher mViewSwitcher;
    private GestureDetector mGestureDetector;
    private LinearLayout servicesLayout;
    /**
     * Mirrors the menu's visibility. It starts true to match the GONE that is set after the first
     * layout. Every show and hide path updates it together with the visibility.
     */
    private boolean isServiceLayoutHidden = true;

    @Override
    protected int getContentView() {
        return R.layout.activity_result;
    }

    @Override
    public void startMyActivity() {
        // Precondition: the intent carries extras holding eBrAC, because getExtras() returns null
        // when there are none. The value is in BrAC units.
        double eBrAC = getIntent().getExtras().getDouble("eBrAC");

        // When the extra is absent this defaults to false, so every label then reads as an
        // estimate.
        boolean measuredWithSelmetec = getIntent().getBooleanExtra("measuredWithSelmetec", false);

        mViewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        // dispatchTouchEvent feeds this detector, so flings anywhere on the screen reach
        // SwipeGestureDetector.
        mGestureDetector = new GestureDetector(this, new SwipeGestureDetector());

        findViewById(R.id.btn_alarm_add).setOnClickListener(this);
        findViewById(R.id.btn_services).setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first child, the toolbar's navigation button leaves the screen. On any
                // other child it slides back one child, using the reverse of the info button's
                // animation pair.
                if (mViewSwitcher.getDisplayedChild() == 0) {
                    finish();
                } else {
                    mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_in_right_noalpha));
                    mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_out_left_noalpha));
                    mViewSwitcher.showPrevious();
                }
            }
        });

        // Set the right Legal Limit Threshold
        initializeLegalLimitText();
        initializeTestButton(measuredWithSelmetec);
        // getSoglia is in the display unit. It is converted to BrAC here and for
        // initializeResultBox so that it can be compared with eBrAC.
        initializeServicesMenu(eBrAC, SelmetecCalc.convertToBrAC(selmetecService.getSoglia(), selmetecService.getBacUnit()));
        // Must run before initializeResultBox and initializeAdvancedResultView, which read the
        // gauge's filler colour and its maximum value.
        initializeSelmetecGauge(eBrAC, measuredWithSelmetec);
        initializeResultBox(eBrAC, SelmetecCalc.convertToBrAC(selmetecService.getSoglia(), selmetecService.getBacUnit()), measuredWithSelmetec);
        // Receives the reading converted to the display unit, so it matches the gauge maximum it
        // is compared with.
        initializeAdvancedResultView(selmetecService.convertFromBrAC(eBrAC), measuredWithSelmetec);
        // Fills the gauge from 0 to full progress over 700 ms. No listener is passed.
        animate(mSelmetecGauge, null, 1.0f, 700);
    }

    /**
     * Only the label depends on how the value was obtained. In both cases onClick answers btn_test
     * by finishing this activity.
     */
    private void initializeTestButton(boolean measuredWithSelmetec) {
        Button btn_test = (Button) findViewById(R.id.btn_test);
        if (measuredWithSelmetec){
            btn_test.setText(getString(R.string.test_again));
        } else {
            btn_test.setText(getString(R.string.my_drinks));
        }
        btn_test.setOnClickListener(this);
    }

    private void initializeLegalLimitText() {
        // Automatic limits are used when the preference has never been set.
        boolean autoLimits = selmetecService.getPrefs().getBoolean("autoLimits", true);

        // The click listener is attached before the lookup that can throw, so the limit text still
        // opens the country picker when the country field is missing.
        try {
            TextView text_legalLimit = (TextView) findViewById(R.id.text_legalLimit);
            text_legalLimit.setOnClickListener(this);
            // With automatic limits the text names the current country and is passed through
            // Html.fromHtml for any markup in the string. Otherwise it shows only the threshold
            // and its unit.
            if (autoLimits) {
                String str = getString(R.string.limit_string_country,
                        selmetecService.getPaeseCorrente().getString("country"),
                        selmetecService.stringForBac(selmetecService.getSoglia()) + " " + selmetecService.stringForBACUnit());

                text_legalLimit.setText(Html.fromHtml(str));
            } else {
                text_legalLimit.setText(getString(R.string.limit_string_nocountry,
                        selmetecService.stringForBac(selmetecService.getSoglia()) + " " + selmetecService.stringForBACUnit()));
            }

        } catch (JSONException e) {
            // On a missing country field the text keeps its layout value, and the current entry
            // and saved ISO3 code are reported with the exception.
            Crashlytics.log("no limits found for "+selmetecService.getPaeseCorrente()+"-"+selmetecService.getIso3Salvato());
            Crashlytics.logException(e);
        }
    }

    /**
     * bac is in the display unit. Hidden views use INVISIBLE rather than GONE, so they keep their
     * space and the layout does not shift between cases.
     */
    private void initializeAdvancedResultView(double bac, boolean measuredWithSelmetec) {
        TextView txtAmountDetected = (TextView) findViewById(R.id.txt_amount_detected);
        TextView txtBac = (TextView) findViewById(R.id.txt_bac);
        TextView txtAccuracy = (TextView) findViewById(R.id.txt_accuracy);
        TextView txtUncertaintyString = (TextView) findViewById(R.id.txt_uncertainty_string);
        TextView txtUnit = (TextView) findViewById(R.id.txt_unit);

        txtBac.setText(selmetecService.stringForBac(bac, false));
        txtUnit.setText(selmetecService.stringForBACUnit());

        if ( !measuredWithSelmetec ) {
            // In this case this is only an ESTIMATED value
            txtAmountDetected.setText(R.string.estimated_amount);
            txtAccuracy.setVisibility(View.INVISIBLE);
            txtUncertaintyString.setVisibility(View.INVISIBLE);
        }
        else {
            txtAmountDetected.setText(R.string.detected_amount);

            // If the measured value is above the Selmetec scale value UI must be updated
            if (bac >= mSelmetecGauge.getMaxValue()) {
                // A reading at or past the gauge maximum is shown as "≥ " plus the formatted
                // maximum, and the accuracy and range are hidden.
                txtBac.setText("\u2265 " + selmetecService.stringForBac(mSelmetecGauge.getMaxValue(), false));
                txtAccuracy.setVisibility(View.INVISIBLE);
                txtUncertaintyString.setVisibility(View.INVISIBLE);
            }
            else {
                txtAccuracy.setVisibility(View.VISIBLE);
                txtUncertaintyString.setVisibility(View.VISIBLE);

                txtAccuracy.setText("\u00B1 " + selmetecService.stringForAccuracyInBacUnits(false));
                // The range is the value plus or minus the accuracy, with the lower end clamped at
                // zero. A value of 0.30 with accuracy 0.05 gives 0.25 to 0.35, while 0.02 gives 0
                // to 0.07.
                double maxBac = bac + selmetecService.getAccuracyInBacUnits();
                double minBac = Math.max(0.0, bac - selmetecService.getAccuracyInBacUnits());

                txtUncertaintyString.setText(getString(
                        R.string.uncertainty_string,
                        selmetecService.getBacUnitName(),
                        selmetecService.stringForBac(minBac, false),
                        selmetecService.stringForBac(maxBac, false),
                        selmetecService.stringForBACUnit() ));
            }
        }
    }


    /**
     * brac and legalLimit are both in BrAC. The alarm entry and its label are usable only at or
     * above the limit. Below it they are dimmed to 20% and the button is disabled.
     */
    private void initializeServicesMenu(double brac, double legalLimit) {

        servicesLayout = ((LinearLayout) findViewById(R.id.menu_services));
        ImageButton btnTaxi = (ImageButton) findViewById(R.id.menu_services_taxi);
        ImageButton btnRestaurants = (ImageButton) findViewById(R.id.menu_services_restaurants);
        ImageButton btnFriends = (ImageButton) findViewById(R.id.menu_services_friends);
        ImageButton btnAlarm = (ImageButton) findViewById(R.id.menu_services_alarm);

        btnTaxi.setOnClickListener(this);
        btnRestaurants.setOnClickListener(this);
        btnFriends.setOnClickListener(this);
        btnAlarm.setOnClickListener(this);

        // Disable alarm button if brac is less than legalLimit
        if (brac >= legalLimit) {
            btnAlarm.setAlpha(1.0f);
            findViewById(R.id.menu_services_alarm_text).setAlpha(1.0f);
            btnAlarm.setEnabled(true);
        } else {
            findViewById(R.id.menu_services_alarm_text).setAlpha(0.20f);
            btnAlarm.setAlpha(0.20f);
            btnAlarm.setEnabled(false);
        }

        // Hide the menu once it has been laid out
        ViewTreeObserver vto = servicesLayout.getViewTreeObserver();
        // The menu stays visible until the first layout pass so that it gets measured, and
        // getWidth and getHeight then hold real sizes for the reveal radius. The listener removes
        // itself, so later layouts do not hide the menu again.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                servicesLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                servicesLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Sets the gauge scale in the display unit. The maximum is the reading rounded up to a whole
     * multiple of a per-unit step: a percent-volume step of 0.12 and a reading of 0.5 give
     * ceil(4.17) = 5 steps, so 0.6. A reading of zero or less gives a maximum of one step.
     */
    private void initializeSelmetecGauge(double brac, boolean measuredWithSelmetec) {

        double tasso = selmetecService.convertFromBrAC(brac);
        double bacFullScale = selmetecService.getFullScaleBac();

        mSelmetecGauge = (SelmetecGaugeWidget) this.findViewById(R.id.resultGauge);
        mSelmetecGauge.setInfoButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_in_left_noalpha));
                mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_out_right_noalpha));
                mViewSwitcher.showNext();
            }
        });

        // The limit goes to the gauge unconverted, because getSoglia is already in the display
        // unit.
        mSelmetecGauge.setLegalLimit((float)selmetecService.getSoglia());
        mSelmetecGauge.setValue((float) tasso);


        float scale_multiplier;
        // The steps are chosen per unit, and PERMILLE_MASS and PERMILLE_VOL share 1.2. Any unit
        // not listed falls back to the percent-volume step.
        switch (selmetecService.getBacUnit()) {
            case PERCENT_VOL:
                scale_multiplier = (float) .12;
                break;
            case PERMILLE_BRAC:
                scale_multiplier = (float) 0.06;
                break;
            case PERMILLE_MASS:
                scale_multiplier = (float) 1.2;
                break;
            case PERMILLE_VOL:
                scale_multiplier = (float) 1.2;
                break;
            case BASIS_POINT:
                scale_multiplier = (float) 120.0;
                break;
            default:
                scale_multiplier = (float) .12;
                break;
        }

        if (tasso > 0) {
            mSelmetecGauge.setMaxValue((float) Math.ceil(tasso / scale_multiplier)
                    * scale_multiplier);
        } else {
            mSelmetecGauge.setMaxValue(scale_multiplier);
        }

        // Only measured readings are capped. With a full scale of 0.4 and a step of 0.12, the
        // maximum becomes floor(3.33) = 3 steps, which is 0.36. Estimates keep the rounded-up
        // maximum even past full scale.
        if (mSelmetecGauge.getMaxValue() > bacFullScale && measuredWithSelmetec) {
            // Round the max value down to a multiple of "scale_multiplier" below bacFullScale
            mSelmetecGauge.setMaxValue((float) Math.floor(bacFullScale / scale_multiplier) * scale_multiplier );
        }

        // Tick labels pass true as the second argument to stringForBac, while the detail view
        // passes false.
        mSelmetecGauge.setTickLabelFormatter(new SelmetecGaugeWidget.TickLabelFormatter() {
            @Override
            public String formatValue(float value) {
                return selmetecService.stringForBac(value, true);
            }
        });

        // Restores the filler that onStop hides. This matters because the method runs again on
        // every rebuild.
        mSelmetecGauge.mSelmetecGaugeFiller.setAlpha(1.0f);
    }


    /**
     * A single handler serves every view registered in this class and branches on the view id.
     * params is filled only by the analytics branches.
     */
    public void onClick(final View v) {
        Bundle params = new Bundle();

        switch (v.getId()) {
            case (R.id.main_relative_layout): {
                if (!isServiceLayoutHidden) {
                    // showServicesMenu toggles, so this closes an open menu. A closed menu stays
                    // closed.
                    showServicesMenu();
                }
                break;
            }
            case (R.id.text_legalLimit): {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Builds the picker from the country list. Names are added in array order and the
                // loop stops at the first entry without a country field, so a picked index still
                // matches the same entry in countries.
                final JSONArray countries = selmetecService.getPaesi();

                List<String> countryNameList = new ArrayList<String>();

                // Collect the country names
                try {
                    for (int i = 0; i < countries.length(); i++) {
                        countryNameList.add(countries.getJSONObject(i).getString("country"));
                    }
                } catch (JSONException e) {
                    Log.d(ResultActivity.class.getName(), "Cannot find country field in object. " + e);
                }

                String[] items = countryNameList.toArray(new String[countryNameList.size()]);

                AlertDialog.Builder dialog = builder.setItems(
                        items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // A new country changes the threshold, so the whole screen is
                                    // rebuilt through startMyActivity. Any exception skips the
                                    // rebuild.
                                    selmetecService.cambiaPaese(countries.getJSONObject(which).getString("iso3"));
                                    startMyActivity();
                                } catch (Exception e) {
                                    // Ignore an invalid selection
                                }
                            }
                        });

                dialog.show();
                break;
            }

            case (R.id.btn_alarm_add): {

                // Do not allow adding an alarm
                if ( ((RelativeLayout)v.getParent()).getAlpha()==0.0f ){
                    break;
                }

                DateTime dateTime = (DateTime)v.getTag();
                // Only the above-limit branch of initializeResultBox with pro features sets this
                // tag. A missing tag, or a time that has already passed, starts nothing.
                if ( dateTime != null && dateTime.getMillis() >= System.currentTimeMillis() ) {
                    Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
                    intent.putExtra(AlarmClock.EXTRA_MESSAGE, getString(R.string.alarm_message));
                    intent.putExtra(AlarmClock.EXTRA_HOUR, dateTime.getHourOfDay());
                    intent.putExtra(AlarmClock.EXTRA_MINUTES, dateTime.getMinuteOfHour());
                    // EXTRA_SKIP_UI asks the clock app to set the alarm without showing its own
                    // screen.
                    intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                    startActivity(intent);
                }
                break;
            }
            case (R.id.btn_test): {
                finish();
                break;
            }
            case (R.id.btn_services): {
                showServicesMenu();
                break;
            }
            // Each service entry closes the menu first. With pro features it logs a select-content
            // event and opens the service screen. Without them it opens the purchase screen
            // instead.
            case (R.id.menu_services_taxi): {
                hideServicesMenu();
                Intent intent;
                if (SelmetecBaseActivityMenu.isProFeaturesEnabled()) {
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "Taxi");
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Call a taxi");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Service");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    intent = new Intent(this, MappaTaxiActivity.class);
                } else {
                    intent = new Intent(this, SelmetecAcquistaActivity.class);
                }
                startActivity(intent);
                break;
            }
            case (R.id.menu_services_restaurants): {
                hideServicesMenu();
                Intent intent;
                if (SelmetecBaseActivityMenu.isProFeaturesEnabled()) {
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "Restaurants");
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Find a restaurant");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Service");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    intent = new Intent(this, MappaRistorantiActivity.class);
                } else {
                    intent = new Intent(this, SelmetecAcquistaActivity.class);
                }
                startActivity(intent);
                break;
            }
            case (R.id.menu_services_friends): {
                hideServicesMenu();
                Intent intent;
                if (SelmetecBaseActivityMenu.isProFeaturesEnabled()) {
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "Friend");
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Call a Friends");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Service");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    intent = new Intent(this, AmiciActivity.class);
                } else {
                    intent = new Intent(this, SelmetecAcquistaActivity.class);
                }
                startActivity(intent);
                break;
            }
            // Unlike the other entries, this one logs no event. With pro features but no future
            // recovery time, it breaks before startActivity, so the tap only closes the menu.
            case (R.id.menu_services_alarm): {
                hideServicesMenu();
                Intent intent;
                if (SelmetecBaseActivityMenu.isProFeaturesEnabled()) {
                    DateTime dateTime = (DateTime)findViewById(R.id.btn_alarm_add).getTag();
                    if ( dateTime != null && dateTime.getMillis() >= System.currentTimeMillis() ) {
                        intent = new Intent(AlarmClock.ACTION_SET_ALARM);
                        intent.putExtra(AlarmClock.EXTRA_MESSAGE, getString(R.string.alarm_message));
                        intent.putExtra(AlarmClock.EXTRA_HOUR, dateTime.getHourOfDay());
                        intent.putExtra(AlarmClock.EXTRA_MINUTES, dateTime.getMinuteOfHour());
                        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                    } else {
                        break;
                    }
                } else {
                    intent = new Intent(this, SelmetecAcquistaActivity.class);
                }
                startActivity(intent);
                break;
            }
            default: {
                break;
            }

        }
    }

    /**
     * Hides the menu at once, with no animation. This path is used when a menu entry is chosen.
     */
    private void hideServicesMenu() {
        servicesLayout.setVisibility(View.GONE);
        isServiceLayoutHidden = true;
    }

    /**
     * Toggles the menu: it reveals a hidden menu and collapses a shown one. Before Lollipop the
     * reveal comes from the io.codetail library, because the platform's ViewAnimationUtils needs
     * API 21.
     */
    private void showServicesMenu() {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            showServicesMenuBelowLollipop();
        } else {
            showServicesMenuAboveLollipop();
        }
    }

    private void showServicesMenuBelowLollipop() {
        // Get the center for the clipping circle
        int cx = servicesLayout.getLeft() + servicesLayout.getRight();
        int cy = servicesLayout.getTop();

        // The radius is the larger of the view's width and height.
        int radius = Math.max(servicesLayout.getWidth(), servicesLayout.getHeight());

        try {
            Animator animator = null;
            // The opening animator is built even when collapsing, so a failure to create it hides
            // the menu in either direction.
            animator =
                    io.codetail.animation.ViewAnimationUtils.createCircularReveal(servicesLayout, cx, cy, 0, radius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);

            if (isServiceLayoutHidden) {
                // Visibility is set before start so the growing circle is drawn on a shown view.
                servicesLayout.setVisibility(View.VISIBLE);
                animator.start();
                isServiceLayoutHidden = false;
            } else {

                Animator animatorReverse = null;
                // Collapses from the full radius to zero. The flag flips only in the end callback,
                // so a tap during the collapse still sees the menu as shown and starts another
                // collapse.
                animatorReverse = io.codetail.animation.ViewAnimationUtils.createCircularReveal(servicesLayout, cx, cy, radius, 0);

                animatorReverse.start();
                animatorReverse.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isServiceLayoutHidden = true;
                        servicesLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        } catch (Exception e) {
            // The reveal animation failed: just hide the menu
            isServiceLayoutHidden = true;
            servicesLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The same toggle using the platform reveal, with the circle anchored at the bottom edge. No
     * interpolator or duration is set, so the platform defaults apply.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showServicesMenuAboveLollipop() {
        // Get the center for the clipping circle
        int cx = servicesLayout.getLeft() + servicesLayout.getRight();
        int cy = servicesLayout.getBottom();

        int radius = Math.max(servicesLayout.getWidth(), servicesLayout.getHeight());

        if (isServiceLayoutHidden) {
            Animator anim =
                    android.view.ViewAnimationUtils.createCircularReveal(servicesLayout, cx, cy, 0, radius);
            servicesLayout.setVisibility(View.VISIBLE);
            anim.start();
            isServiceLayoutHidden = false;
        } else {
            Animator anim =
                    android.view.ViewAnimationUtils.createCircularReveal(servicesLayout, cx, cy, radius, 0);

            // GONE and the flag are applied only after the collapse ends, because the view must
            // stay visible for the shrinking circle to be drawn.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    servicesLayout.setVisibility(View.GONE);
                    isServiceLayoutHidden = true;
                }
            });
            anim.start();
        }
    }

    /**
     * brac and legalLimit are in BrAC, and the reading is sorted into one of four bands. A limit
     * of 0.25 gives an across-limit threshold of 0.2125 and a warning threshold of 0.10625. So
     * 0.30 is ABOVE_LIMIT, 0.22 is ACROSS_LIMIT, 0.15 is BELOW_LIMIT_WARN and 0.05 is BELOW_LIMIT.
     */
    private void initializeResultBox(double brac, double legalLimit, boolean measuredWithSelmetec) {
        final double acrossLimitThreshold;
        final double warningLowThreshold;

        // Extremes of two overlapping intervals around the legal limit
        acrossLimitThreshold = Math.max(0.0, legalLimit - 0.0375);
        // A limit below 0.0375 clamps the across threshold to 0, which makes both thresholds 0.
        // Any positive reading is then at least ACROSS_LIMIT.
        warningLowThreshold = acrossLimitThreshold * 0.50;

        final LinearLayout resultMessageLayout = (LinearLayout) findViewById(R.id.resultMessagesLayout);
        // Set a background color equal to the front gauge column
        resultMessageLayout.setBackgroundColor(mSelmetecGauge.getFillerColor());
        // Keep it semi-transparent to show the Selmetec test results
        resultMessageLayout.getBackground().setAlpha(200);

        final TextView message1 = (TextView) findViewById(R.id.resultMessageText1);
        final TextView message2 = (TextView) findViewById(R.id.resultMessageText2);
        final TextView message3_1 = (TextView) findViewById(R.id.resultMessageText3_line1);
        final TextView message3_2 = (TextView) findViewById(R.id.resultMessageText3_line2);

        // Initialize animationSet if we go through this method a second time
        animationsSet.removeAllListeners();
        // Listeners are removed first because cancelling an AnimatorSet also reports its end,
        // which would run the restart listener. Each child is cancelled as well.
        for ( Animator anim : animationsSet.getChildAnimations() ) {
            anim.cancel();
        }
        animationsSet.cancel();
        // Restore message default configuration
        ((RelativeLayout)message1.getParent()).setAlpha(1.0f);
        ((RelativeLayout)message2.getParent()).setAlpha(0.0f);
        ((RelativeLayout)message3_1.getParent()).setAlpha(0.0f);

        // After the reset only the first message is visible. That is all BELOW_LIMIT ever shows,
        // since that band starts no animation.
        final Result result;
        // The comparison is strict, so a reading exactly at the limit falls to ACROSS_LIMIT.
        if (brac > legalLimit) {
            result = Result.ABOVE_LIMIT;

            message1.setText(getString(measuredWithSelmetec ? R.string.detected_above_limit : R.string.estimated_above_limit));
            message2.setText(getString(R.string.result_warn_high));
            message2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_guida_2, 0, 0, 0);

            Date soberUpAt = getSoberUpDate();
            // With pro features, the third message shows the clock time of recovery and the alarm
            // button carries it as a DateTime tag. Without them, it shows a purchase prompt in
            // smaller text that opens the purchase flow, and the alarm button is removed.
            if (SelmetecBaseActivityMenu.isProFeaturesEnabled()) {
                message3_1.setText(getString(R.string.repeat_test_at));
                message3_2.setText(Dates.timeString(this, soberUpAt));
                // Clears any purchase listener left over from an earlier run of this method.
                message3_2.setOnClickListener(null);
                // Size unit 0 means pixels, so the pixel size of the dimension is applied without
                // further scaling.
                message3_1.setTextSize(0,getResources().getDimensionPixelSize(R.dimen.resultBox_txtSize));
                message3_2.setTextSize(0,getResources().getDimensionPixelSize(R.dimen.resultBox_txtSize));

                // Setting the DateTime object
                findViewById(R.id.btn_alarm_add).setTag(new DateTime(soberUpAt));
                findViewById(R.id.btn_alarm_add).setVisibility(View.VISIBLE);

            } else {
                message3_1.setText(getString(R.string.buy_recovery_time_line1));
                message3_2.setText(getString(R.string.buy_recovery_time_line2));
                message3_1.setTextSize(0,getResources().getDimensionPixelSize(R.dimen.resultBox_txtSize_smaller));
                message3_2.setTextSize(0,getResources().getDimensionPixelSize(R.dimen.resultBox_txtSize_smaller));
                message3_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RelativeLayout parent = (RelativeLayout) v.getParent();
                        // Only react while the message is fully visible
                        if ( parent.getAlpha()==1.0 ) {
                            acquista();
                        }
                    }
                });
                findViewById(R.id.btn_alarm_add).setVisibility(View.GONE);
            }
        } else if (brac > acrossLimitThreshold) {
            result = Result.ACROSS_LIMIT;
            message1.setText(getString(measuredWithSelmetec ? R.string.detected_across_limit : R.string.estimated_across_limit));
            message2.setText(getString(R.string.result_warn_medium));
            message2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_guida_1, 0, 0, 0);
        } else if (brac > warningLowThreshold) {
            result = Result.BELOW_LIMIT_WARN;
            message1.setText(getString(measuredWithSelmetec ? R.string.detected_below_limit : R.string.estimated_below_limit));
            message2.setText(getString(R.string.result_warn_low));
            message2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_guida_1, 0, 0, 0);
        } else {
            result = Result.BELOW_LIMIT;
            message1.setText(getString(measuredWithSelmetec ? R.string.detected_below_limit : R.string.estimated_below_limit));
        }

        // Animate the three messages
        if ( result != Result.BELOW_LIMIT ) {
            // Each message fades in, holds for its duration through the start delay of its
            // fade-out, then fades out. The fades themselves use the animator's default length.
            final int firstMessageDuration = 2000;
            final int secondMessageDuration = 2000;
            final int thirdMessageDuration = 6000;

            List<Animator> animList = new ArrayList<Animator>();

            AnimatorSet animSet = new AnimatorSet();
            // A single-value ofFloat animates from the view's current alpha. message1 is already
            // at 1 after the reset, so on the first pass it simply holds before fading out.
            ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat((RelativeLayout) message1.getParent(),
                                                               "alpha",
                                                               new float[]{1.0f});
            ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat((RelativeLayout) message1.getParent(),
                                                                "alpha",
                                                                new float[]{0.0f});
            fadeOutAnim.setStartDelay(firstMessageDuration);
            animSet.playSequentially(fadeInAnim,fadeOutAnim);
            animList.add(animSet);

            AnimatorSet animSet1 = new AnimatorSet();
            fadeInAnim = ObjectAnimator.ofFloat((RelativeLayout) message2.getParent(), "alpha", new float[]{1.0f});
            fadeOutAnim = ObjectAnimator.ofFloat((RelativeLayout) message2.getParent(), "alpha", new float[]{0.0f});
            fadeOutAnim.setStartDelay(secondMessageDuration);
            animSet1.playSequentially(fadeInAnim,fadeOutAnim);
            animList.add(animSet1);

            // The recovery message joins the loop only above the limit. ACROSS_LIMIT and
            // BELOW_LIMIT_WARN cycle through the first two messages only.
            if ( result == Result.ABOVE_LIMIT ) {
                AnimatorSet animSet2 = new AnimatorSet();
                fadeInAnim = ObjectAnimator.ofFloat((RelativeLayout) message3_1.getParent(), "alpha", new float[]{1.0f});
                fadeOutAnim = ObjectAnimator.ofFloat((RelativeLayout) message3_1.getParent(), "alpha", new float[]{0.0f});
                fadeOutAnim.setStartDelay(thirdMessageDuration);
                animSet2.playSequentially(fadeInAnim,fadeOutAnim);
                animList.add(animSet2);
            }

            // The messages fade in and out one after another: 2 s, 2 s, and 6 s for the recovery
            // time. The end listener restarts the whole sequence, so it loops until cancelled; a
            // rebuilt screen first stops the loop it replaces.
            animationsSet.removeAllListeners();
            animationsSet.cancel();
            animationsSet = new AnimatorSet();
            animationsSet.playSequentially(animList);
            animationsSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationsSet.start();
                }
            });
            animationsSet.start();
        }
    }

    /**
     * Adds the service's recovery hours for the reading in the extras to the current time. For
     * example, 1.5 h gives 1.5 × 3,600,000 = 5,400,000 ms ahead. Any exception shows a toast and
     * returns null.
     */
    private Date getSoberUpDate() {
        Date soberUpAt;

        double brac = getIntent().getExtras().getDouble("eBrAC");
        double soberUpTime = selmetecService.getTempiRecupero(brac);  // Recovery time in hours

        try {

            SelmetecService.UnLog.i("Selmetec", "Estimated suber up time " + soberUpTime);

            // 1000*60*60 = number of ms in an hour
            long soberUpTime_ms = (long) (soberUpTime * 3600 * 1000);

            // Current time plus the recovery time
            long soberUpMillis = System.currentTimeMillis() + soberUpTime_ms;
            soberUpAt = new Date(soberUpMillis);

        } catch (Exception ex) {
            Toast.makeText(this, "Errore:" + ex.getMessage(), Toast.LENGTH_SHORT).show();

            soberUpAt = null;
        }
        return soberUpAt;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_risultato, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean consumed = true;
        // Home finishes the screen, and share and help start other activities. Any other item goes
        // to the base class, whose result is returned.
        int id = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                if (id == R.id.menu_action_share) {

                    // The share screen gets the reading and position as they arrived in this
                    // screen's extras, and tasso in the unit shown now.
                    Double BrAC = getIntent().getExtras().getDouble("eBrAC");
                    Double tasso = selmetecService.convertFromBrAC(BrAC);
                    // Bundle.getDouble yields 0.0 when lat or lon were never put into the extras.
                    Double lat = getIntent().getExtras().getDouble("lat");
                    Double lon = getIntent().getExtras().getDouble("lon");

                    Intent intent;

                    intent = new Intent(this,
                            ShareRisultatoActivity.class);
                    intent.putExtra("tasso", tasso);
                    intent.putExtra("eBrAC", BrAC);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lon", lon);

                    startActivity(intent);
                    break;

                } else if (item.getItemId() == R.id.menu_action_help) {
                    // Handle action buttons
                    Intent helpIntent = new Intent(this, TutorialActivity.class);
                    startActivity(helpIntent);
                    break;
                } else {
                    consumed = super.onOptionsItemSelected(item);
                }

                break;
        }
        return consumed;
    }


    /**
     * Resets progress to 0 on every call, then animates it linearly to the target after a 650 ms
     * delay. The animator is kept in a field.
     */
    private void animate(SelmetecGaugeWidget gauge, Animator.AnimatorListener listener, float progress, int duration) {
        gauge.setProgress(0);
        mSelmetecGaugeAnimator = ObjectAnimator.ofFloat(gauge, "progress", progress);
        mSelmetecGaugeAnimator.setInterpolator(new LinearInterpolator());
        mSelmetecGaugeAnimator.setDuration(duration);
        mSelmetecGaugeAnimator.setStartDelay(350 + 300);
        mSelmetecGaugeAnimator.start();
    }

    @Override
    protected void onDestroy() {
        // The end listener would restart the message loop, so it is removed before the cancel.
        animationsSet.removeAllListeners();
        animationsSet.cancel();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the next return to the screen must rebuild it.
        activityWasPaused = true;
        mSelmetecGauge.mSelmetecGaugeFiller.setAlpha(0.0f); // Hide the filler until the gauge is set up again
    }

    @Override
    public void onResume() {
        super.onResume();
        // onEnterAnimationComplete exists only from API 21, so before Lollipop the rebuild is
        // posted from here with a 300 ms delay.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            if (activityWasPaused) {
                activityWasPaused = false;
                // Re-initialize the screen after a short delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                       startMyActivity();
                    }
                }, 300);
            }
        }
    }

    @TargetApi(21)
    @Override
    public void onEnterAnimationComplete() {
        // On API 21 and later the rebuild waits for the enter animation to finish. The flag is
        // false on the first entry, so only returns after onStop trigger a rebuild.
        if (activityWasPaused) {
            activityWasPaused = false;
            startMyActivity();
        }
    }

    /**
     * The bands in ascending order of reading. Only ABOVE_LIMIT adds the third message, and only
     * BELOW_LIMIT starts no message animation.
     */
    private enum Result {
        BELOW_LIMIT, BELOW_LIMIT_WARN, ACROSS_LIMIT, ABOVE_LIMIT
    }

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Reacts only to flings that start vertically inside the switcher. The direction and
            // the current child together pick at most one move, so flinging again in the same
            // direction does nothing.
            if ( e1.getY() < mViewSwitcher.getBottom() && e1.getY() > mViewSwitcher.getTop()) {
                if (e1.getX() > e2.getX() && mViewSwitcher.getDisplayedChild() == 1){ // Swipe right to left
                    mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_in_right_noalpha));
                    mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_out_left_noalpha));
                    mViewSwitcher.showPrevious();
                }

                if (e1.getX() < e2.getX() && mViewSwitcher.getDisplayedChild() == 0) { // Swipe left to right
                    mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_in_left_noalpha));
                    mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(ResultActivity.this, R.anim.slide_out_right_noalpha));
                    mViewSwitcher.showNext();
                }
            }
            // Returns the base listener's result, which does not mark the fling as handled.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Every event goes to the views first and is then also fed to the gesture detector, so
        // flings are seen even over views that consume touches. The detector's result is what gets
        // returned.
        super.dispatchTouchEvent(e);
        return mGestureDetector.onTouchEvent(e);
    }
}
