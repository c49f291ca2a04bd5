/*
 * Stand-in for osmbonuspack's org.osmdroid.bonuspack.routing.RoadManager: a small working
 * replacement, written for this project from its callers (fragments/FragmentMapOSM). osmbonuspack
 * is not served by any registry; only the members the project uses are here.
 */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

/**
 * Computes roads through waypoints, and turns a road into a map overlay.
 */
public abstract class RoadManager {

    /** Returns the road through the waypoints, in their order; check its mStatus. */
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    /**
     * A polyline of the road's points, drawn with the given colour and stroke width (in pixels).
     * A road with no point list gives an empty polyline.
     */
    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline roadOverlay = new Polyline();
        roadOverlay.getOutlinePaint().setColor(color);
        roadOverlay.getOutlinePaint().setStrokeWidth(width);
        if (road != null && road.mRouteHigh != null) {
            roadOverlay.setPoints(road.mRouteHigh);
        }
        return roadOverlay;
    }
}
