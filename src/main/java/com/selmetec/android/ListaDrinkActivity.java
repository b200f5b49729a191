/*
 * Keeps the drinks in one static list that lives as long as the process and can be filled from
 * elsewhere through addDrink. Add buttons and list taps open AggiungiDrinkActivity for a result,
 * and onActivityResult applies the returned "bevuto" JSON to the list before refreshing the
 * adapter. The estimate takes two hops: stima opens SelmetecAdvActivity with the level, and its OK
 * result leads mostraRisultato to open the positive or negative result screen. A result screen can
 * ask for one more drink, which is added and then estimated again.
 */
package com.selmetec.android;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.selmetec.android.adapter.ListaBevutoAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drinks added since the app started, with add per type, edit and delete (through
 * AggiungiDrinkActivity) and the estimate of the alcohol level they give.
 */
public class ListaDrinkActivity extends SelmetecBaseActivity {

    /**
     * Static, so it survives this activity being closed and recreated, and addDrink and hasDrinks
     * work while no instance exists.
     */
    private static List<JSONObject> drinks = new ArrayList<JSONObject>();

    ListaBevutoAdapter adapter;

    public static void addDrink(JSONObject drink) {
        drinks.add(drink);
    }

    public static boolean hasDrinks() {
        return !drinks.isEmpty();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_lista_drink;
    }

    @Override
    protected void startMyActivity() {
        adapter = new ListaBevutoAdapter(this);
        adapter.setDrink(drinks);
        ListView lista = (ListView) findViewById(R.id.lista_drink);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ListaDrinkActivity.this, AggiungiDrinkActivity.class);
                // The drink goes as JSON text with its index; onActivityResult needs that index
                // back as "idx" to replace or delete this entry.
                intent.putExtra("drink", drinks.get(position).toString());
                intent.putExtra("idx", position);
                startActivityForResult(intent, MainActivity.REQUEST_MODIFY_DRINK);
            }
        });

        // The tag of each add button is AggiungiDrinkActivity's "type" extra.
        int[] bottoni = {R.id.btn_add_birra, R.id.btn_add_cocktail, R.id.btn_add_vino, R.id.btn_add_shot};
        // Each button's tag must be a String, because of the cast in onClick.
        for (int bottone : bottoni) {
            findViewById(bottone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ListaDrinkActivity.this, AggiungiDrinkActivity.class);
                    intent.putExtra("type", (String) v.getTag());
                    startActivityForResult(intent, MainActivity.REQUEST_ADD_DRINK);
                }
            });
        }

        findViewById(R.id.btn_stima).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stima();
            }
        });
    }

    /**
     * Estimates the level from the listed drinks and shows it after the purchase prompt.
     */
    private void stima() {
        boolean panciaVuota = ((CheckBox) findViewById(R.id.cb_pancia_vuota)).isChecked();
        // The checkbox state and the whole list go to the service. The level is sent both
        // converted ("tasso") and raw ("eBrAC"), and onActivityResult reads the same two extras
        // back from SelmetecAdvActivity.
        double eBrAC = selmetecService.stimaBevuto(drinks, panciaVuota);
        Intent intent = new Intent(this, SelmetecAdvActivity.class);
        intent.putExtra("tasso", selmetecService.convertFromBrAC(eBrAC));
        intent.putExtra("eBrAC", eBrAC);
        startActivityForResult(intent, MainActivity.REQUEST_ADV_RESULT);
    }

    private void mostraRisultato(double tasso, double eBrAC) {
        boolean over = selmetecService.isOverSoglia(tasso);
        // Over the threshold picks the negative screen and its request code; otherwise the
        // positive ones are used.
        Intent intent = new Intent(this, over ? RisultatoNegativoNoSelmetecActivity.class : RisultatoPositivoNoSelmetecActivity.class);
        intent.putExtra("tasso", tasso);
        intent.putExtra("eBrAC", eBrAC);
        // The position is forwarded from this activity's own intent, and is 0 when it was never
        // given.
        intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0));
        intent.putExtra("lon", getIntent().getDoubleExtra("lon", 0));
        startActivityForResult(intent, over ? MainActivity.REQUEST_NEGATIVE_DRINK_RESULT : MainActivity.REQUEST_DRINK_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a result without data leaves the list untouched.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            if (requestCode == MainActivity.REQUEST_ADD_DRINK || requestCode == MainActivity.REQUEST_MODIFY_DRINK
                    || requestCode == MainActivity.REQUEST_ADD_DRINK_AND_REFRESH) {
                // An "idx" replaces that drink, or deletes it when no "bevuto" comes back.
                if (data.hasExtra("idx")) {
                    // The default is never used because hasExtra was checked. The index must still
                    // be in range for set and remove.
                    int idx = data.getIntExtra("idx", 0);
                    if (data.hasExtra("bevuto")) {
                        // Malformed "bevuto" text throws JSONException, which shows the generic
                        // error and leaves the list as it was.
                        drinks.set(idx, new JSONObject(data.getStringExtra("bevuto")));
                    } else {
                        drinks.remove(idx);
                    }
                } else if (data.hasExtra("bevuto")) {
                    // With no "idx", a returned drink is appended to the end of the list.
                    drinks.add(new JSONObject(data.getStringExtra("bevuto")));
                }
                adapter.notifyDataSetChanged();
                if (requestCode == MainActivity.REQUEST_ADD_DRINK_AND_REFRESH) {
                    // The extra drink asked for from a result screen is estimated again straight
                    // away, which opens the purchase screen once more.
                    stima();
                }
            } else if (requestCode == MainActivity.REQUEST_ADV_RESULT) {
                mostraRisultato(data.getDoubleExtra("tasso", 0), data.getDoubleExtra("eBrAC", 0));
            } else if ((requestCode == MainActivity.REQUEST_DRINK_RESULT || requestCode == MainActivity.REQUEST_NEGATIVE_DRINK_RESULT)
                    && data.getBooleanExtra("addDring", false)) {
                // No "type" extra is sent here, unlike the add buttons.
                startActivityForResult(new Intent(this, AggiungiDrinkActivity.class), MainActivity.REQUEST_ADD_DRINK_AND_REFRESH);
            }
        } catch (JSONException e) {
            mostraMessaggioErroreGenerico();
        }
    }
}
