/*
 * Covers the drink list screen, the quick-add buttons on the main screen and the service's
 * estimate rules. The list's drinks sit in a static field that is cleared by reflection before and
 * after each test. Screens are started for a result: a test waits for the started intent, builds
 * the activity with open, acts on it, then hands its result back with giveBack, always in that
 * order. open and giveBack are static and also used by the other tests.
 */
package com.selmetec.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drink list, quick-add from the main screen, and the estimate's rules. */
public class DrinksTest extends AppTestBase {

    /** The drinks live as long as the app's process: each test starts and leaves with none. */
    @Before
    @After
    public void clearDrinks() throws Exception {
        // drinks is a private static field of ListaDrinkActivity, reached by reflection.
        Field f = ListaDrinkActivity.class.getDeclaredField("drinks");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
    }

    /**
     * Loads the class named in the intent's component and builds it with that intent; a name that
     * is not an Activity fails in asSubclass.
     */
    static Activity open(Intent i) throws Exception {
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                .setup().get();
    }

    /** Hands the child's result to the parent, as Android does when the child finishes. */
    static void giveBack(Activity parent, Intent started, Activity child) {
        // Only a child that has finished has a result to hand back.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Taps a quick button, opens the add screen it starts, confirms with btn_action and returns
     * the drink to the list.
     */
    private void addDrink(Activity list, int button) throws Exception {
        list.findViewById(button).performClick();
        Intent i = waitForStarted(list, AggiungiDrinkActivity.class);
        Activity add = open(i);
        add.findViewById(R.id.btn_action).performClick();
        giveBack(list, i, add);
    }

    private String row(ListView lv, int pos) {
        // Builds the row view afresh from the adapter; the text is the drink name, a space and the
        // row's ora text, which ends with the volume, e.g. "Beer … 250ml".
        View v = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) v.findViewById(R.id.drink)).getText() + " " + ((TextView) v.findViewById(R.id.ora)).getText();
    }

    @Test
    public void drinkListAddEditDeleteEstimateAndAddAnother() throws Exception {
        signUp("drinker@example.com", true);
        // lat and lon are given here and must come back on the result screen's intent.
        Activity list = open(new Intent(RuntimeEnvironment.getApplication(), ListaDrinkActivity.class)
                .putExtra("lat", 45.46).putExtra("lon", 9.19));
        ListView lv = list.findViewById(R.id.lista_drink);
        addDrink(list, R.id.btn_add_birra);
        addDrink(list, R.id.btn_add_vino);
        assertEquals(2, lv.getAdapter().getCount());
        // A quick-added beer defaults to 250ml.
        assertTrue(row(lv, 0), row(lv, 0).startsWith("Beer") && row(lv, 0).endsWith("250ml"));
        assertTrue(row(lv, 1), row(lv, 1).startsWith("Wine"));

        // edit the beer: a pitcher instead of a small one, kept with back
        lv.performItemClick(null, 0, 0);
        Intent i = waitForStarted(list, AggiungiDrinkActivity.class);
        Activity edit = open(i);
        edit.findViewById(R.id.btn_drink_quantita).performClick();
        // Item 5 of the quantity dialog is the 1500ml pitcher.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        // Back still returns the edited drink, so the change is kept.
        edit.onBackPressed();
        giveBack(list, i, edit);
        assertTrue(row(lv, 0), row(lv, 0).endsWith("1500ml"));

        // delete the wine
        lv.performItemClick(null, 1, 0);
        i = waitForStarted(list, AggiungiDrinkActivity.class);
        Activity del = open(i);
        // In edit mode btn_action deletes, bringing the count from 2 to 1.
        del.findViewById(R.id.btn_action).performClick();
        giveBack(list, i, del);
        assertEquals(1, lv.getAdapter().getCount());

        // estimate on an empty stomach -> purchase prompt, skipped -> over the limit
        list.findViewById(R.id.cb_pancia_vuota).performClick();
        list.findViewById(R.id.btn_stima).performClick();
        // The estimate first goes to SelmetecAdvActivity with the value in eBrAC.
        i = waitForStarted(list, SelmetecAdvActivity.class);
        double first = i.getDoubleExtra("eBrAC", 0);
        assertTrue("estimate " + first, first > 0);
        Activity adv = open(i);
        // Skipping from its menu leads on to the result screen.
        shadowOf(adv).clickMenuItem(R.id.menu_action_salta);
        giveBack(list, i, adv);
        i = waitForStarted(list, RisultatoNegativoNoSelmetecActivity.class);
        assertEquals(45.46, i.getDoubleExtra("lat", 0), 1e-9);
        Activity result = open(i);
        // The result shows the estimate through the same conversion as the service.
        assertEquals(service().stringForBac(service().convertFromBrAC(first)),
                ((TextView) result.findViewById(R.id.t_tasso)).getText().toString());

        // "add another drink": a shot, then a higher estimate
        result.findViewById(R.id.btn_drink_add).performClick();
        giveBack(list, i, result);
        i = waitForStarted(list, AggiungiDrinkActivity.class);
        Activity add = open(i);
        add.findViewById(R.id.btn_shot).performClick();
        add.findViewById(R.id.btn_action).performClick();
        giveBack(list, i, add);
        assertEquals(2, lv.getAdapter().getCount());
        // After the shot is added, a new estimate starts without pressing btn_stima, and it is
        // higher than the first.
        i = waitForStarted(list, SelmetecAdvActivity.class);
        assertTrue(i.getDoubleExtra("eBrAC", 0) > first);
    }

    @Test
    public void quickAddFromMainScreen() throws Exception {
        signUp("drinker@example.com", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = c.get();
        // My Drinks is disabled while the list is empty.
        assertFalse(main.findViewById(R.id.btMyDrinks).isEnabled());
        int[] buttons = {R.id.btn_birra, R.id.btn_cocktail, R.id.btn_vino, R.id.btn_shot};
        // Each quick button starts the list screen and adds its drink, so four taps give four rows
        // in button order.
        for (int b : buttons) {
            main.findViewById(b).performClick();
            waitForStarted(main, ListaDrinkActivity.class);
        }
        ListView lv = open(new Intent(main, ListaDrinkActivity.class)).findViewById(R.id.lista_drink);
        assertEquals(4, lv.getAdapter().getCount());
        assertTrue(row(lv, 0).startsWith("Beer") && row(lv, 1).startsWith("Cocktail")
                && row(lv, 2).startsWith("Wine") && row(lv, 3).startsWith("Shot"));
        // The button's state is refreshed on resume, after which it is enabled.
        c.pause().resume();
        assertTrue(main.findViewById(R.id.btMyDrinks).isEnabled());
    }

    /**
     * Builds a drink as the add screen does: id and measure index, the drink's default strength,
     * and a time minutesAgo × 60000 ms before now.
     */
    private JSONObject drink(int id, int measure, long minutesAgo) throws Exception {
        JSONObject d = new JSONObject();
        AggiungiDrinkActivity.selezionaMisurazione(service(), d, id, measure);
        AggiungiDrinkActivity.selezionaConcentrazione(service(), d, null, id, null);
        AggiungiDrinkActivity.updateDate(d, System.currentTimeMillis() - minutesAgo * 60000);
        return d;
    }

    @Test
    public void estimateRules() throws Exception {
        signUp("drinker@example.com", true);
        // default strength index: entries of the 2.5% list strictly below the drink's strength
        JSONObject d = new JSONObject();
        // Worked: beer is 5.0%, and only 2.5 lies below it, giving index 1; wine 12.5% has 2.5, 5,
        // 7.5 and 10 below, giving 4; 40.0% has 2.5 to 37.5, giving 15.
        assertEquals(1, (int) AggiungiDrinkActivity.selezionaConcentrazione(service(), d, null, 1, null));
        assertEquals("5.0%", d.getString("alcohol_vol"));
        assertEquals(4, (int) AggiungiDrinkActivity.selezionaConcentrazione(service(), d, null, 3, null));
        assertEquals("12.5%", d.getString("alcohol_vol"));
        assertEquals(15, (int) AggiungiDrinkActivity.selezionaConcentrazione(service(), d, null, 4, null));
        assertEquals("40.0%", d.getString("alcohol_vol"));
        List<String> labels = new ArrayList<>();
        // Passing index 27 picks 27 × 2.5 + 2.5 = 70.0% and fills labels with all 28 entries from
        // 2.5% to 70%.
        assertEquals(27, (int) AggiungiDrinkActivity.selezionaConcentrazione(service(), d, labels, 2, 27));
        assertEquals("70.0%", d.getString("alcohol_vol"));
        assertEquals(28, labels.size());

        // stimaBevuto: an empty stomach absorbs faster; drinks add up; a drink of yesterday is gone
        JSONObject beer = drink(1, 1, 20), wine = drink(3, 1, 30);
        double full = service().stimaBevuto(Arrays.asList(beer), false);
        // The same beer on an empty stomach gives a higher value than on a full one.
        assertTrue(full > 0 && service().stimaBevuto(Arrays.asList(beer), true) > full);
        double both = service().stimaBevuto(Arrays.asList(beer, wine), false);
        // Two drinks estimate to the sum of each alone, to within 1e-6.
        assertEquals(full + service().stimaBevuto(Arrays.asList(wine), false), both, 1e-6);
        // A beer drunk 24 hours ago gives exactly 0, as does an empty list.
        assertEquals(0, service().stimaBevuto(Arrays.asList(drink(1, 1, 24 * 60)), true), 0);
        assertEquals(0, service().stimaBevuto(new ArrayList<JSONObject>(), true), 0);

        // isOverSoglia compares the values as shown: Italy 0.50 g/l, USA .080 %
        assertFalse(service().isOverSoglia(0.504));
        assertTrue(service().isOverSoglia(0.506));
        Locale locale = Locale.getDefault();
        // The default locale is switched to Italy and restored in finally, so a failure does not
        // leave other tests in that locale.
        Locale.setDefault(Locale.ITALY);
        try {
            assertTrue(service().isOverSoglia(0.506));
        } finally {
            Locale.setDefault(locale);
        }
        // With USA set, the limit is .080: 0.0804 shows as .080 (not over) and 0.0806 as .081
        // (over).
        service().cambiaPaese("USA");
        assertFalse(service().isOverSoglia(0.0804));
        assertTrue(service().isOverSoglia(0.0806));
    }
}
