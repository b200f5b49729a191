// Stand-in for Google Play services locations (com.google.android.gms.location.LocationServices). The fused
// provider is served by Android's LocationManager: the network provider, plus GPS for PRIORITY_HIGH_ACCURACY.
// Under Robolectric a test feeds a fix through ShadowLocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Updates are asked of each available provider every second with no distance limit, where the real
 * API follows the request's interval settings.
 */
public class LocationServices {

    public static final Object API = new Object();
    public static final FusedLocationApi FusedLocationApi = new FusedLocationApi();

    public static class FusedLocationApi {

        private static final long MIN_TIME_MS = 1000;

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        private static String[] providers(LocationRequest request) {
            return request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[] {LocationManager.NETWORK_PROVIDER};
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager lm = manager(client);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            for (String p : providers(request)) {
                if (lm.getAllProviders().contains(p)) lm.requestLocationUpdates(p, MIN_TIME_MS, 0, forward, Looper.getMainLooper());
            }
            client.locationListeners.add(forward);
        }

        /** The newest last known fix of the GPS and network providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = manager(client);
            Location best = null;
            for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getAllProviders().contains(p) ? lm.getLastKnownLocation(p) : null;
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        }
    }
}
