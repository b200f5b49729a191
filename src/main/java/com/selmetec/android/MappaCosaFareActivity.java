/*
 * Base of screens that list places of the kind named by getTipoAttivita near the service's last
 * known position. startMyActivity attaches the adapter and searches in the background only when
 * both coordinates are known; the answer's "results" array fills the adapter. chiama runs a second
 * background call for one place's details and opens the dialer with its phone number, or shows the
 * generic error when none comes back.
 */
package com.selmetec.android;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ListView;

import com.selmetec.android.adapter.ListaNegoziAdapter;
import com.selmetec.android.services.AsyncResponse;

import org.json.JSONObject;

/**
 * Places of one kind near the last known position, listed with ListaNegoziAdapter. With no
 * position or no answer the list stays empty.
 */
public abstract class MappaCosaFareActivity extends SelmetecBaseActivity {

    ListaNegoziAdapter adapter;

    /**
     * The keyword of the nearby search, also the adapter's activity type ("taxi", "restaurant").
     */
    protected abstract String getTipoAttivita();

    @Override
    protected int getContentView() {
        return R.layout.activity_mappa_cosa_fare;
    }

    @Override
    protected void startMyActivity() {
        adapter = new ListaNegoziAdapter(this);
        // The adapter gets the same keyword the search uses.
        adapter.setTipoAttivita(getTipoAttivita());
        ((ListView) findViewById(R.id.lista_negozi)).setAdapter(adapter);

        if (selmetecService.getLastLat() != null && selmetecService.getLastLon() != null) {
            // The empty provider name is enough here, since the Location only carries the two
            // coordinates.
            Location location = new Location("");
            location.setLatitude(selmetecService.getLastLat());
            location.setLongitude(selmetecService.getLastLon());
            // If either coordinate is missing, no search runs and the list stays empty.
            new CercaAsyncTask().execute(location);
        }
    }

    /**
     * Fetches the place's details and dials its phone number.
     */
    public void chiama(String placeId) {
        new ChiamaAsyncTask().execute(placeId);
    }

    private class CercaAsyncTask extends AsyncTask<Location, Void, AsyncResponse> {
        @Override
        protected AsyncResponse doInBackground(Location... params) {
            return selmetecService.getAttivitaNelleVicinanze(params[0], getTipoAttivita());
        }

        @Override
        protected void onPostExecute(AsyncResponse response) {
            if (AsyncResponse.isOk(response) && response.getObjectData() != null) {
                // A missing "results" key gives null to the adapter; a failed call leaves the list
                // unchanged.
                adapter.setNegozi(response.getObjectData().optJSONArray("results"));
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class ChiamaAsyncTask extends AsyncTask<String, Void, AsyncResponse> {
        @Override
        protected AsyncResponse doInBackground(String... params) {
            return selmetecService.getDettaglio(params[0]);
        }

        @Override
        protected void onPostExecute(AsyncResponse response) {
            JSONObject dettaglio = AsyncResponse.isOk(response) && response.getObjectData() != null
                    ? response.getObjectData().optJSONObject("result") : null;
            // The null fallback makes a missing phone field end in the generic error.
            String numero = dettaglio != null ? dettaglio.optString("formatted_phone_number", null) : null;
            if (numero == null) {
                mostraMessaggioErroreGenerico();
            } else {
                // ACTION_DIAL only fills the number into the dialer; the user still places the
                // call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numero)));
            }
        }
    }
}
