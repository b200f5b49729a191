/*
 * Shows one breath test result and supplies the shared behaviour of the three result screens that
 * extend it. startMyActivity() reads the "eBrAC" extra, converts it with selmetecService into the
 * user's current unit, fills in the value, the unit and the legal limit text, and then passes both
 * numbers to the abstract startMyActivity(tasso, eBrAC), which each subclass implements. The
 * protected helpers run the warning message animation, show the recovery countdown and clock time,
 * and wire the buttons under the result in one of two variants. The helpers rely on the btAlarm
 * and messaggio fields, which startMyActivity() assigns before it calls the subclass hook.
 */
package com.selmetec.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selmetec.android.services.Dates;
import com.selmetec.android.services.SelmetecService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class RisultatoBaseActivity extends SelmetecBaseActivity implements View.OnClickListener {
    protected
    abstract void startMyActivity(double tasso, double eBrAC);

    /**
     * Optional alarm button. The layout may not contain it, so every use checks for null first.
     * Its tag holds the recovery end time written by mostraTempoRecupero.
     */
    private View btAlarm;
    /**
     * Text view that carries the warning message animated by the fade helpers.
     */
    private TextView messaggio;

    @Override
    protected void startMyActivity() {
        btAlarm =findViewById(R.id.btAlarm);
        if (btAlarm!=null) {
            btAlarm.setOnClickListener(this);
        }
        // Must be set before the subclass hook runs, because the fade helpers use it without a
        // null check.
        messaggio=(TextView)findViewById(R.id.btn_messaggio_switch);

        //valore eBrAC passato nell'intent
        double eBrAC = getIntent().getExtras().getDouble("eBrAC");

        //convertito nel tasso dell'unità corrente
        double tasso=selmetecService.convertFromBrAC(eBrAC);
        TextView textView = (TextView) findViewById(R.id.t_tasso);
        textView.setText(selmetecService.stringForBac(tasso));

        TextView textViewTasso = (TextView) findViewById(R.id.tasso_unit);
        textViewTasso.setText(selmetecService.stringForBACUnit());

        // Devo mostrare quale limite
        boolean autoLimits = selmetecService.getPrefs().getBoolean("autoLimits", true);

        // A JSONException, for example when the current country object has no "country" key, skips
        // the text update. The layout's own text stays, and the error is sent to Crashlytics.
        try {
            //mostro il limit string opportuno
            TextView tasso_unit_desc = (TextView) findViewById(R.id.tasso_unit_desc);
            String str;
            if (autoLimits) {
                // The threshold is formatted like the result and joined to the unit with a space,
                // for example stringForBac(soglia) + " " + unit. Html.fromHtml lets markup in the
                // resource string render, while the no-country branch sets plain text.
                str = this.getString(R.string.limit_string_country, selmetecService.getPaeseCorrente().getString("country"), selmetecService.stringForBac(selmetecService.getSoglia()) + " " + selmetecService.stringForBACUnit());
                tasso_unit_desc.setText(Html.fromHtml(str));
            }
            else {
                str = this.getString(R.string.limit_string_nocountry, selmetecService.stringForBac(selmetecService.getSoglia()) + " " + selmetecService.stringForBACUnit());
                tasso_unit_desc.setText(str);
            }
        }catch (JSONException ex){
            Crashlytics.log("no limits found for "+selmetecService.getPaeseCorrente()+"-"+selmetecService.getIso3Salvato());
            Crashlytics.logException(ex);
        }
        // Called last, so subclasses find the common views already filled and the fields above
        // assigned.
        startMyActivity(tasso, eBrAC);
    }

    @Override
    protected int getContentView() {
        // Placeholder only. The subclasses shown here each return their own layout.
        return 0;
    }

    /**
     * Shows the medium or high warning and fades it in over 500 ms. When startDelay is true it
     * first waits 1000 ms. When the fade ends, fadeOutMessaggio takes over, so the two methods
     * call each other in an endless loop.
     */
    protected void fadeInMessaggio(final boolean first, boolean startDelay) {
        // first=true selects the medium warning with ic_guida_1, and false selects the high
        // warning with ic_guida_2. Because fadeOutMessaggio flips the flag, the two messages
        // alternate.
        messaggio.setText(first?R.string.result_warn_medium:R.string.result_warn_high);
        messaggio.setCompoundDrawablesWithIntrinsicBounds(first?R.drawable.ic_guida_1:R.drawable.ic_guida_2,0,0,0);
        Animation animImgCaricamento = new AlphaAnimation(0.0f, 1.0f);
        // Fill before and after keep the view at alpha 0 during the start offset and at alpha 1
        // once the fade ends, so the text does not flash at full opacity.
        animImgCaricamento.setFillBefore(true);
        animImgCaricamento.setFillAfter(true);
        animImgCaricamento.setFillEnabled(true);
        animImgCaricamento.setDuration(500);
        // Only the first fade-in is delayed. fadeOutMessaggio passes false, so the following
        // cycles start right away.
        animImgCaricamento.setStartOffset(startDelay?1000:0);
        animImgCaricamento.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutMessaggio(first);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // startAnimation replaces any animation already running on messaggio, so a second call
        // takes over the loop rather than running alongside it.
        messaggio.startAnimation(animImgCaricamento);
    }

    /**
     * Shows the low warning with a single delayed fade-in. With no listener, nothing loops, and
     * the compound drawable is left as it is.
     */
    protected void fadeInMessaggioOk() {
        messaggio.setText(R.string.result_warn_low);
        Animation animImgCaricamento = new AlphaAnimation(0.0f, 1.0f);
        animImgCaricamento.setFillBefore(true);
        animImgCaricamento.setFillAfter(true);
        animImgCaricamento.setFillEnabled(true);
        animImgCaricamento.setDuration(500);
        animImgCaricamento.setStartOffset(1000);
        messaggio.startAnimation(animImgCaricamento);
    }
    /**
     * Holds the message fully visible for 2000 ms and then fades it out over 500 ms. Each message
     * therefore takes 500 + 2000 + 500 = 3000 ms, and a medium/high pair takes 6000 ms, plus the
     * 1000 ms delay before the first fade-in only.
     */
    protected void fadeOutMessaggio(final boolean first) {
        Animation animImgCaricamento = new AlphaAnimation(1.0f, 0.0f);
        animImgCaricamento.setFillBefore(true);
        animImgCaricamento.setFillAfter(true);
        animImgCaricamento.setFillEnabled(true);
        animImgCaricamento.setDuration(500);
        animImgCaricamento.setStartOffset(2000);
        animImgCaricamento.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Passing !first switches to the other message, and passing false skips the
                // initial delay.
                fadeInMessaggio(!first,false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        messaggio.startAnimation(animImgCaricamento);
    }
    @Override
    //dichiaro il menu NEL TOP.
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_risultato, menu);
        return true;
    }

    @Override
    //gestione del MENU NEL TOP.
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here. Everything else goes to the superclass, and
        // subclasses reach this method through their own super calls.
        boolean ris;
        if (item.getItemId() == R.id.menu_action_help) {
            startActivity(new Intent(this, TutorialActivity.class));
            ris=true;
        } else {
            ris= super.onOptionsItemSelected(item);
        }
        return ris;
    }

    /**
     * Buttons for a user who has the device. Tapping the limit text opens a country picker, and
     * each service button logs an analytics SELECT_CONTENT event before it opens its screen.
     */
    protected void gestionePulsantiSottoRisultato(){
        //cliccando sul paese corrente, mi propone un picker con altri paesi in caso di turismo.
        TextView tasso_unit_desc = (TextView) findViewById(R.id.tasso_unit_desc);
        tasso_unit_desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RisultatoBaseActivity.this);

                // Names are collected in index order, and an exception ends the loop early. The
                // list is therefore always a prefix of paesi, so the picked index "which" points
                // to the same entry in paesi.
                final JSONArray paesi = selmetecService.getPaesi();
                List<String> paNames = new ArrayList<>();
                try {
                    for (int i = 0; i < paesi.length(); i++) {
                        paNames.add(paesi.getJSONObject(i).getString("country"));
                    }
                }catch (Exception ex){
                }

                final String[] items = paNames.toArray(new String[paNames.size()]);
                final AlertDialog.Builder dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            selmetecService.cambiaPaese(paesi.getJSONObject(which).getString("iso3"));
                            // Reruns the full setup so the limit text, the threshold and the
                            // subclass views reflect the newly chosen country.
                            startMyActivity();
                        } catch (Exception ex) {
                        }
                    }
                });
                dialog.show();
            }
        });

        findViewById(R.id.btn_friends).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Friend");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Call a Friends");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Service");
                // The event is logged before navigating, so it is recorded even if the target
                // screen fails to open.
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(RisultatoBaseActivity.this, AmiciActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_launch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Restaurants");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Find a restaurant");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Service");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(RisultatoBaseActivity.this, MappaRistorantiActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_taxy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Taxi");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Call a taxi");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Service");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(RisultatoBaseActivity.this, MappaTaxiActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RisultatoBaseActivity.this, DiarioActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Variant for a user without a device connection. The three service buttons lead to the
     * purchase screen instead, and the diary stays reachable. A country change can move the result
     * across the threshold, so the picker re-checks it and replaces this screen with the matching
     * positive or negative one.
     */
    protected void gestionePulsantiSottoRisultatoNoSelmetec(){
        //cliccando sul paese corrente, mi propone un picker con altri paesi in caso di turismo.
        TextView tasso_unit_desc = (TextView) findViewById(R.id.tasso_unit_desc);
        tasso_unit_desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RisultatoBaseActivity.this);

                final JSONArray paesi = selmetecService.getPaesi();
                List<String> paNames = new ArrayList<>();
                try {
                    for (int i = 0; i < paesi.length(); i++) {
                        paNames.add(paesi.getJSONObject(i).getString("country"));
                    }
                }catch (Exception ex){
                }

                final String[] items = paNames.toArray(new String[paNames.size()]);
                final AlertDialog.Builder dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            selmetecService.cambiaPaese(paesi.getJSONObject(which).getString("iso3"));
                            double eBrAC = getIntent().getExtras().getDouble("eBrAC");
                            // The value is recomputed from the raw eBrAC extra because the new
                            // country may use a different unit and threshold than the one shown.
                            Double tasso =  selmetecService.convertFromBrAC(eBrAC);
                            // If the value is above the new country's threshold, the negative
                            // screen is used; otherwise the positive one is. For example, the same
                            // reading can be under one country's limit and over a stricter one's.
                            if (selmetecService.isOverSoglia(tasso)) {
                                Intent intent = new Intent(RisultatoBaseActivity.this, RisultatoNegativoActivity.class);
                                // Keeps the NoSelmetec family: a NoSelmetec screen is only ever
                                // replaced by another NoSelmetec screen.
                                if (RisultatoBaseActivity.this instanceof RisultatoPositivoNoSelmetecActivity || RisultatoBaseActivity.this instanceof RisultatoNegativoNoSelmetecActivity) {
                                    intent = new Intent(RisultatoBaseActivity.this, RisultatoNegativoNoSelmetecActivity.class);
                                }
                                // The extras are carried forward so the new screen can convert,
                                // share and recompute in the same way. Bundle.getDouble returns
                                // 0.0 for missing lat or lon.
                                intent.putExtra("tasso", tasso);
                                intent.putExtra("eBrAC", eBrAC);
                                intent.putExtra("lat", getIntent().getExtras().getDouble("lat"));
                                intent.putExtra("lon", getIntent().getExtras().getDouble("lon"));
                                startActivity(intent);
                                // Suppressing the transition and finishing this screen makes the
                                // swap look like an update in place rather than a new screen on
                                // the back stack.
                                overridePendingTransition(0, 0);
                                RisultatoBaseActivity.this.finish();
                            } else {
                                Intent intent = new Intent(RisultatoBaseActivity.this, RisultatoPositivoActivity.class);

                                if (RisultatoBaseActivity.this instanceof RisultatoPositivoNoSelmetecActivity || RisultatoBaseActivity.this instanceof RisultatoNegativoNoSelmetecActivity) {
                                    intent = new Intent(RisultatoBaseActivity.this, RisultatoPositivoNoSelmetecActivity.class);
                                }
                                intent.putExtra("tasso", tasso);
                                intent.putExtra("eBrAC", eBrAC);
                                intent.putExtra("lat", getIntent().getExtras().getDouble("lat"));
                                intent.putExtra("lon", getIntent().getExtras().getDouble("lon"));
                                startActivity(intent);

                                overridePendingTransition(0, 0);
                                RisultatoBaseActivity.this.finish();
                            }
                            startMyActivity();
                        } catch (Exception ex) {
                        }
                    }
                });
                dialog.show();
            }
        });

        findViewById(R.id.btn_friends).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RisultatoBaseActivity.this, SelmetecAcquistaActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_launch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RisultatoBaseActivity.this, SelmetecAcquistaActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_taxy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RisultatoBaseActivity.this, SelmetecAcquistaActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RisultatoBaseActivity.this, DiarioActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the alarm button is routed here, because it is the only view registered with this
        // listener.
        switch(v.getId()){
            case R.id.btAlarm:
                DateTime dateTime=(DateTime)v.getTag();
                // The tag is null until mostraTempoRecupero has run, and end times that are
                // already past are ignored.
                if (dateTime!=null && dateTime.getMillis()>= System.currentTimeMillis()) {
                    Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
                    i.putExtra(AlarmClock.EXTRA_MESSAGE, getString(R.string.alarm_message));
                    // Only the hour and minute are sent, so the seconds are dropped. For example,
                    // 23:47:30 sets an alarm for 23:47. EXTRA_SKIP_UI asks the clock app to set
                    // the alarm without opening its own screen.
                    i.putExtra(AlarmClock.EXTRA_HOUR, dateTime.getHourOfDay());
                    i.putExtra(AlarmClock.EXTRA_MINUTES, dateTime.getMinuteOfHour());
                    i.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
                    startActivity(i);
                }
                break;
        }

    }

    /**
     * Shows how long until the estimated recovery and the clock time it ends at, and stores that
     * time for the alarm button.
     */
    protected void mostraTempoRecupero(double eBrAC) {

        //Direttamente su selmetec service posso ricavare la stima delle ore per smaltire quel brac
        double tR = selmetecService.getTempiRecupero(eBrAC);
        try {
            SelmetecService.UnLog.i("Selmetec","Tempo recupero stimato "+tR);
            // tR is in hours. For example, tR = 2.5 gives 2.5 × 3600 × 1000 = 9,000,000 ms, which
            // becomes 9000 s and is shown by formatElapsedTime as 2:30:00. The long cast truncates
            // any fractional millisecond.
            long tempoRecupero=(long)(tR*3600*1000);
            TextView selmetec_countdown = (TextView) findViewById(R.id.selmetec_countdown);
            selmetec_countdown.setText(DateUtils.formatElapsedTime(tempoRecupero / 1000));

            TextView selmetec_ora = (TextView) findViewById(R.id.selmetec_ora);
            // The end time is now plus the duration, so it is only accurate at the moment the
            // screen is built.
            Date d=new Date(System.currentTimeMillis() + tempoRecupero);
            selmetec_ora.setText(Dates.timeString(this, d));
            if (btAlarm!=null) {
                btAlarm.setTag(new DateTime(d));
            }
        }catch (Exception ex){

            Toast.makeText(this,"Errore:"+ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }
}
