/*
 * Draws zone outlines on an osmdroid map for each enabled account whose AccLLShowZones flag is
 * set. For each zone id in the account's ZoneList it gathers, in list order, the points in
 * ZoneRectListObject.Value tagged with that zone, projects them to screen pixels and strokes them
 * as a closed path. The zone equal to the account's TaximeterZoneByRect is drawn red and the
 * others magenta, all at alpha 90 and 5 pixels wide.
 */
package eldeno.noorex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class TOSMPolygonOverlay extends Overlay {
    /**
     * One Paint is shared by all zones, and its colour is reset for each path.
     */
    private Paint paint=null;
    public TOSMPolygonOverlay(){
        super();
        paint=new Paint();
        paint.setColor(Color.MAGENTA);
        paint.setAlpha(90);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);

    }
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Skipping the shadow pass keeps each outline from being drawn twice per frame.
        if (shadow){
            return;
        }
        Projection  projection = mapView.getProjection();
        // p is reused for every projected point; after the inner loop it holds the zone's last
        // point, which the closing check compares against.
        Point p = new Point();
        for (int i = 0; i < EldeNoSettings.Accounts.size(); i++) {
            DriverAccount Acc=EldeNoSettings.Accounts.get(i);
            if (Acc.isEnabled && Acc.AccLLShowZones) {
                if (Acc.ZoneRectListObject.Value.size()>0) {
                    // One path per zone id, with vertices in the order their points appear in
                    // Value; a listed zone id with no points yields an empty path.
                    for (int o = 0; o < Acc.ZoneRectListObject.ZoneList.size(); o++) {
                        Path path = new Path();
                        int Count = 0;
                        Point first = null;
                        for (int j = 0; j < Acc.ZoneRectListObject.Value.size(); j++) {
                            TZoneRectList.TZoneRect ZR = Acc.ZoneRectListObject.Value.get(j);
                            if (ZR.Zone == Acc.ZoneRectListObject.ZoneList.get(o)) {
                                projection.toPixels(new GeoPoint(ZR.lat, ZR.lon), p);
                                if (Count == 0) {
                                    path.moveTo((float) p.x, (float) p.y);
                                    first=new Point(p);
                                } else {
                                    path.lineTo((float) p.x, (float) p.y);
                                }
                                Count++;
                            }
                        }

                        // Close the polygon back to its first point
                        if (first!=null) {
                            // Example: points A, B, C give moveTo A, lineTo B, lineTo C, then
                            // lineTo A; if the last point already lands on the first in pixels, no
                            // extra segment is added.
                            if (first.x != p.x || first.y != p.y) {
                                path.lineTo((float) first.x, (float) first.y);
                            }
                        }

                        if (Acc.TaximeterZoneByRect==Acc.ZoneRectListObject.ZoneList.get(o)){
                            paint.setColor(Color.RED);
                        } else {
                            paint.setColor(Color.MAGENTA);
                        }
                        // setColor also replaces the alpha with that of the colour, so the
                        // translucency has to be reapplied after each colour change.
                        paint.setAlpha(90);

                        canvas.drawPath(path, paint);

                    }
                }
            }
        }



    }


}
