/*
 * Callback for new locations, GPS state changes with an enabled flag, and satellite counts.
 */
package eldeno.noorex.services;

import android.location.Location;

public interface GeoLocationListener {
    void onUpdateGeoLocation(Location geoLocation);
    void onGpsStatusChanged(String state, Boolean isEnabled);
    void onUpdateSatellites(Integer satellites);
}
