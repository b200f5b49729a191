/*
 * Checks that the taxi and restaurant lists depend on the position that MainActivity receives.
 * With no fix yet, MappaTaxiActivity shows an empty list. After a simulated GPS fix, the service
 * holds a latitude, and both screens list three places near it. A tap on the first row's call
 * button starts an intent, which the test reads back through the Robolectric shadow of the
 * activity that started it. It relies on AppTestBase's signUp, waitFor and service().
 */
package com.selmetec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Taxis and restaurants near the position the main screen last received. */
public class PlacesTest extends AppTestBase {

    /**
     * Builds a fresh row view from the adapter at pos and reads the place name from its
     * R.id.negozio text view.
     */
    private String name(ListView lv, int pos) {
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.negozio)).getText().toString();
    }

    /** The next intent with this action the app starts (the main screen's tutorial is skipped). */
    private Intent next(Activity a, String action) {
        // A one-element array lets the lambda hand the intent back out. Each waitFor attempt
        // drains started intents, dropping those with other actions, until one with the wanted
        // action turns up.
        final Intent[] found = new Intent[1];
        waitFor(action, () -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            while (i != null && !action.equals(i.getAction())) i = shadowOf(a).getNextStartedActivity();
            return (found[0] = i) != null;
        });
        return found[0];
    }

    @Test
    public void taxiAndRestaurantListsWithACall() throws Exception {
        signUp("rider@example.com", true);
        // no position known yet: the list stays empty
        Activity none = Robolectric.buildActivity(MappaTaxiActivity.class).setup().get();
        // The condition is true at once, so waitFor makes a single labelled pass before the
        // adapter count is read.
        waitFor("the main looper", () -> true);
        assertEquals(0, ((ListView) none.findViewById(R.id.lista_negozi)).getAdapter().getCount());

        // the main screen follows the location updates; a fix at the Duomo
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the main looper", () -> true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4641);
        fix.setLongitude(9.1915);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The taxi screen built next reads the service's last position, so the test waits until
        // the simulated fix has reached it.
        waitFor("the position", () -> service().getLastLat() != null);

        Activity taxi = Robolectric.buildActivity(MappaTaxiActivity.class).setup().get();
        ListView lv = taxi.findViewById(R.id.lista_negozi);
        // The list fills asynchronously, so the test polls until all three rows are there.
        waitFor("taxis", () -> lv.getAdapter().getCount() == 3);
        assertEquals("Radiotaxi Duomo", name(lv, 0));
        assertEquals("Taxi Navigli", name(lv, 1));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ic_btn_telefono).performClick();
        // A taxi row's phone button dials the place's number with ACTION_DIAL and a tel: URI.
        assertEquals("tel:02 4000 4001", next(taxi, Intent.ACTION_DIAL).getData().toString());

        Activity rest = Robolectric.buildActivity(MappaRistorantiActivity.class).setup().get();
        ListView lr = rest.findViewById(R.id.lista_negozi);
        waitFor("restaurants", () -> lr.getAdapter().getCount() == 3);
        assertEquals("Ristorante Galleria", name(lr, 0));
        lr.getAdapter().getView(0, null, lr).findViewById(R.id.ic_btn_telefono).performClick();
        // On a restaurant row the same button opens driving directions instead: an ACTION_VIEW
        // maps URL whose daddr is the restaurant's coordinates.
        assertEquals("http://maps.google.com/maps?daddr=45.4655,9.19", next(rest, Intent.ACTION_VIEW).getData().toString());
    }
}
