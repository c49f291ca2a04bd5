package eldeno.noorex;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's LocationManager keeps the GpsStatus API that Android still serves to an app with
 * targetSdkVersion 30, as this one is (Robolectric refuses it above API 30 whatever the target).
 * {@link #reportSatellites} plays the GPS receiver's satellite report.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    private static final List<GpsStatus.Listener> listeners = new ArrayList<>();
    private static GpsStatus status;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus reuse) {
        return status;
    }

    /** The receiver sees this many satellites, all used in the fix, and tells the listeners. */
    public static void reportSatellites(int usedInFix) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 1; i <= usedInFix; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        status = ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
                ClassParameter.from(GnssStatus.class, builder.build()), ClassParameter.from(int.class, 0));
        for (GpsStatus.Listener listener : new ArrayList<>(listeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
