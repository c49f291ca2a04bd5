/*
 * Stand-in for osmbonuspack's org.osmdroid.bonuspack.routing.Road: a small working replacement,
 * written for this project from its callers (fragments/FragmentMapOSM). osmbonuspack is not served
 * by any registry; only the members the project uses are here.
 */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * A road: its status, its length and duration, and the points of its path.
 */
public class Road {

    /** The road could not be computed (e.g. fewer than two waypoints). */
    public static final int STATUS_INVALID = -1;
    /** The road was computed. */
    public static final int STATUS_OK = 0;

    public int mStatus;
    /** Length in km. */
    public double mLength;
    /** Duration in seconds. */
    public double mDuration;
    /** The points of the path, from the first waypoint to the last. */
    public ArrayList<GeoPoint> mRouteHigh;

    public Road() {
        mStatus = STATUS_INVALID;
        mLength = 0;
        mDuration = 0;
        mRouteHigh = new ArrayList<GeoPoint>();
    }
}
