/*
 * Wraps the Android LocationManager: on construction it registers one LocationListener for GPS and
 * network updates plus a GpsStatus listener, and passes what they report on to the registered
 * GeoLocationListener objects. Positions go out through onUpdateGeoLocation, provider and status
 * changes through onGpsStatusChanged, and the number of satellites used in the fix through
 * onUpdateSatellites. The listener list is shared between the callers that register and the
 * location callbacks, and it is guarded by locking on the list itself. getLastLocation stands
 * apart from this: it reads cached fixes from the LocationManager of the context it is given.
 */
package eldeno.noorex.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeoLocationServiceImpl implements GeoLocationService {
    private Application application;
    private LocationListener locationListener;
    private GpsStatus.Listener GPSStatusListener;
    /**
     * Guarded by its own monitor; the fire methods copy it before calling out.
     */
    private final List<GeoLocationListener> listenerList;
    private LocationManager locationManager;

    public GeoLocationServiceImpl(Application application) {
        this.application = application;
        listenerList = new ArrayList<>();
        // Registration with the location system happens here, so constructing the object is enough
        // to start updates.
        startGeoLocationService();
    }

    @Override
    public void addListener(GeoLocationListener listener) {
        synchronized (listenerList) {
            // Uses contains, so a listener equal to one already registered is ignored rather than
            // notified twice.
            if (!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
    }

    @Override
    public void removeListener(GeoLocationListener listener) {
        synchronized (listenerList) {
            // Removing a listener that is not present leaves the list unchanged.
            listenerList.remove(listener);
        }
    }

    @Override
    public Location getLastLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location locationGPS = null;
        Location locationNet = null;

        locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        locationNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // A missing fix counts as time 0, so whichever provider has a fix wins when the other has
        // none.
        long GPSTime = locationGPS != null ? locationGPS.getTime() : 0L;
        long NetTime = locationNet != null ? locationNet.getTime() : 0L;
        // GPS wins only if it is strictly newer. GPS at 2000 and network at 1500 gives 500 > 0, so
        // the GPS fix is returned. Equal times return the network fix, and so does GPS null with
        // network at 1500 (0 - 1500 < 0). With both null the difference is 0, the network branch
        // finds nothing, and the method returns null.
        if (0L < GPSTime - NetTime) {
            if (locationGPS != null) return locationGPS;
        } else {
            if (locationNet != null) return locationNet;
        }
        return null;
    }

    private void fireNewLocationEvent(Location Location) {
        List<GeoLocationListener> list;

        synchronized (listenerList) {
            // The snapshot is taken under the lock and the callbacks run outside it, so a listener
            // may add or remove listeners while being notified without a
            // ConcurrentModificationException, and the lock is not held while listener code runs.
            list = new ArrayList<>(listenerList);
        }

        for (GeoLocationListener next : list) {
            next.onUpdateGeoLocation(Location);
        }
    }
    /**
     * Same snapshot-then-notify pattern as fireNewLocationEvent, carrying the count from
     * getSateliteCount.
     */
    private void fireUpdateSatellitesEvent(Integer satelitesCount) {
        List<GeoLocationListener> list;

        synchronized (listenerList) {
            list = new ArrayList<>(listenerList);
        }

        for (GeoLocationListener next : list) {
            next.onUpdateSatellites(satelitesCount);
        }
    }
    /**
     * Same pattern; the message names the event and providerEnabled tells listeners whether
     * location is usable.
     */
    private void fireGpsStatusChangedEvent(String Msg, Boolean providerEnabled) {
        List<GeoLocationListener> list;

        synchronized (listenerList) {
            list = new ArrayList<>(listenerList);
        }

        for (GeoLocationListener next : list) {
            next.onGpsStatusChanged(Msg, providerEnabled);
        }
    }

    private void startGeoLocationService() {
        // Keeps a second listener from being registered with the LocationManager.
        if (locationListener != null) return;

        // Define a listener that responds to location updates
        application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        // One listener object serves both the GPS and the network registrations below, so the same
        // callbacks receive fixes from either provider.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                fireNewLocationEvent(location);
            }

            public void onProviderDisabled(String provider) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                fireGpsStatusChangedEvent("ProviderDisabled", false);
            }

            public void onProviderEnabled(String provider) {
                fireGpsStatusChangedEvent("ProviderEnabled " + provider, true);
            }

            // Maps the provider status constants to string messages; any other value is ignored.
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch (status) {
                    case LocationProvider.AVAILABLE:
                        fireGpsStatusChangedEvent("AVAILABLE",  true);
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        fireGpsStatusChangedEvent("TEMPORARILY_UNAVAILABLE",  false);
                        break;
                    case LocationProvider.OUT_OF_SERVICE:
                        fireGpsStatusChangedEvent("OUT_OF_SERVICE",  false);
                        break;
                    default:
                        break;
                }
            }
        };

        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);

        // Without a LocationManager nothing can be registered, so only a disabled status is
        // reported.
        if (locationManager == null) {
            fireGpsStatusChangedEvent("ProviderDisabled", false);
            return;
        }

        // A disabled GPS provider is reported but setup continues, so network updates are still
        // requested.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            fireGpsStatusChangedEvent("ProviderDisabled", false);
        }

        Location loc = null;
        try {
            // getLastKnownLocation throws IllegalArgumentException for an unknown provider; in
            // that case no updates are requested at all.
            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException ex) {
            return;
        }

        // The minimum distance between updates is the last GPS fix's accuracy, floored at 5: an
        // accuracy of 3.2 gives 5, an accuracy of 12 gives 12, and no cached fix gives 5.
        float Acc = 5F;
        if (loc != null)
            Acc = loc.getAccuracy();
        if (Acc < 5F) Acc = 5F;

        try {
            // Asks for updates no more often than every 1000 ms and only after a move of at least
            // Acc meters.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, Acc, locationListener);
        } catch (IllegalArgumentException ex) {
            // Both fields are cleared and setup stops, so the null check at the start no longer
            // treats the service as started.
            locationManager = null;
            locationListener = null;
            return;
        }

        try {
            // The same listener and thresholds are registered for the network provider; if that
            // fails, GPS updates stay active but no satellite listener is added.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, Acc, locationListener);
        } catch (IllegalArgumentException ex) {
            return;
        }

        if (GPSStatusListener == null) {
            GPSStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // Only satellite status events trigger a recount; start, stop and first-fix
                    // events are ignored.
                    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
                        fireUpdateSatellitesEvent(getSateliteCount());
                }
            };

            try {
                // A SecurityException here is printed and swallowed, so location updates keep
                // working without satellite counts.
                locationManager.addGpsStatusListener(GPSStatusListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Called only from the status listener, which is registered after locationManager is set. It
     * counts only satellites whose usedInFix() is true, not every visible one: 9 visible with 6 in
     * the fix gives 6.
     */
    private Integer getSateliteCount() {
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
        Iterator<GpsSatellite> sat = satellites.iterator();
        Integer satellitesCnt = 0;
        while (sat.hasNext()) {
            GpsSatellite satellite = sat.next();
            if (satellite.usedInFix())
                satellitesCnt ++;
        }
        return satellitesCnt;
    }
}
