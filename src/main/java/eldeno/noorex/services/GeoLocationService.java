/*
 * Lets listeners register and unregister for location callbacks and returns the last known
 * location using a Context.
 */
package eldeno.noorex.services;

import android.content.Context;
import android.location.Location;

public interface GeoLocationService {
    void addListener(GeoLocationListener listener);
    void removeListener(GeoLocationListener listener);
    Location getLastLocation(Context context);
}
