/*
 * Stand-in for osmbonuspack's org.osmdroid.bonuspack.routing.OSRMRoadManager: a small working
 * replacement, written for this project from its callers (fragments/FragmentMapOSM). osmbonuspack
 * is not served by any registry, and the OSRM routing server cannot be reached from here, so this
 * road manager asks no server: it computes the road itself from the given waypoints.
 */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * Roads computed locally, with no network: the path goes straight from each waypoint to the next,
 * its length is the sum of the great-circle distances between them, and its duration assumes a
 * constant urban driving speed.
 */
public class OSRMRoadManager extends RoadManager {

    /** Average urban driving speed used for the duration, in km/h. */
    static final double URBAN_SPEED_KMH = 30.0;

    public OSRMRoadManager(Context context) {
        super();
    }

    /**
     * Returns a road with STATUS_OK through all waypoints, or STATUS_INVALID when there are fewer
     * than two waypoints or one of them is null.
     */
    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road road = new Road();
        if (waypoints == null || waypoints.size() < 2) {
            return road;
        }
        ArrayList<GeoPoint> path = new ArrayList<GeoPoint>(waypoints.size());
        double meters = 0;
        GeoPoint previous = null;
        for (GeoPoint point : waypoints) {
            if (point == null) {
                return road;
            }
            if (previous != null) {
                meters += previous.distanceToAsDouble(point);
            }
            path.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
            previous = point;
        }
        road.mRouteHigh = path;
        road.mLength = meters / 1000.0;
        road.mDuration = road.mLength / URBAN_SPEED_KMH * 3600.0;
        road.mStatus = Road.STATUS_OK;
        return road;
    }
}
