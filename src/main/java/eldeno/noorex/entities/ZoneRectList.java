/*
 * Stores zone boundary points from a JSON reply and tells which zone a coordinate falls in.
 * parceJSON adds each "RECT" point to value and then rebuilds zoneList, the distinct zone numbers
 * in order of first appearance. checkZoneListRects walks zoneList and, for each zone, calls
 * checkZoneListRect. That method treats the zone's points, in list order, as the corners of a
 * polygon and runs an even-odd ray-casting test.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class ZoneRectList {

    /**
     * One boundary point: Zone groups it into a polygon, and Key is the identity used to reject
     * duplicates.
     */
    public class ZoneRect
    {
        public int Key;

        public int Zone;
        public int Geo;

        public double lat;
        public double lon;
    };

    public List<ZoneRect> value = new ArrayList<ZoneRect>();
    public List<Integer> zoneList = new ArrayList<Integer>();

    public boolean add(int _Key, int _Zone, int _geo, double _Lat, double _Lon)
    {
        // A point with latitude exactly 0 is rejected, and so is a Key already stored, without
        // updating it; true means the point was appended.
        if ( _Lat==0 )
            return false;

        boolean exists = false;

        for (int i = 0; i < value.size(); i++) {

            ZoneRect zr = value.get(i);

            if (zr.Key==_Key) {
                exists = true;
            }
        }

        if (exists==false){

            ZoneRect r = new ZoneRect();

            r.Key = _Key;
            r.Zone = _Zone;
            r.Geo = _geo;
            r.lat = _Lat;
            r.lon = _Lon;

            value.add(r);

            return true;
        }

        return false;
    }

    public void parceJSON(String JSON)
    {
        // value is not cleared here, so repeated calls accumulate points and points whose Key was
        // already seen are ignored.
        try {

            JSONObject obj = new JSONObject(JSON);

            // getJSONArray throws JSONException when "RECT" is absent; the catch below only logs
            // it.
            JSONArray notes = obj.getJSONArray("RECT");

            for (int i = 0; i <notes.length(); i++) {
                JSONObject jo_inside = notes.getJSONObject(i);

                int _Key = TypeUtils.strToInt(jo_inside.optString("KEY", "0") );
                int _Zone = TypeUtils.strToInt(jo_inside.optString("ZONE", "0") );
                int _geo = TypeUtils.strToInt(jo_inside.optString("GEO", "0") );
                double _lat = TypeUtils.strToFloat(jo_inside.optString("LAT", "0") );
                double _lon = TypeUtils.strToFloat(jo_inside.optString("LON", "0") );

                if (_Key>0) {
                    add(_Key, _Zone, _geo, _lat, _lon);
                }
            }
        }
        catch (JSONException e)
        {
            LogUtils.log("ZoneRectList parceJSON error: " + JSON + " " + e.getMessage());
        }

        // zoneList is rebuilt even after a parse error, from whatever value now holds.
        zoneList.clear();

        for (int i = 0; i < value.size(); i++) {
            ZoneRect rect =  value.get(i);
            boolean exists = false;
            for (int j = 0; j < zoneList.size(); j++) {
                if (rect.Zone==zoneList.get(j))
                    exists = true;
            }
            if (!exists) {
                zoneList.add(rect.Zone);
            }
        }
    }

    // Check is point in zone rect
    private boolean checkZoneListRect(int zoneSrc, double _lon, double _lat) {

        int count = 0;
        for (int i = 0; i < value.size(); i++) {
            ZoneRect rect =  value.get(i);
            if (rect.Zone==zoneSrc){
                count++;
            }
        }

        // The zone's corners are collected with lon as x and lat as y, in the order they were
        // added; that order defines the polygon's edges.
        double[] x = new double[count];
        double[] y = new double[count];

        int c = 0;
        for (int i = 0; i < value.size(); i++) {
            ZoneRect rect =  value.get(i);
            if (rect.Zone==zoneSrc){
                x[c] = rect.lon;
                y[c] = rect.lat;
                c++;
            }
        }

        // j trails i by one vertex and starts at the last one, so the first edge closes the
        // polygon from the last corner back to the first.
        int j = x.length - 1;
        boolean res = false;

        // Ray casting: horizontal edges can never be crossed
        for (int i=0; i<x.length; j = i++) {
            if (y[i] == y[j]) {
                continue;
            }
            // The half-open range counts a ray through a corner only once. Example: corners
            // (lon,lat) (0,1), (2,1), (2,3), (0,3) and point (1,2). Only the edges at lon 2 and
            // lon 0 span lat 2, and 1 > 0 toggles once, so the point is inside.
            if ((y[i] <= _lat && _lat < y[j]) || (y[j] <= _lat && _lat < y[i])) {
                if (_lon > (_lat - y[i]) * (x[j] - x[i]) / (y[j] - y[i]) + x[i]) {
                    res = !res;
                }
            }
        }

        return res;
    }

    // Check is point in any zone
    public int checkZoneListRects(double _lon, double _lat) {

        // All zones
        for (Integer zone : zoneList) {
            // The first zone in zoneList whose polygon contains the point wins; -1 means none
            // does. A zone with fewer than three points never matches.
            if (checkZoneListRect(zone, _lon, _lat)) {
                return zone.intValue();
            }
        }

        return -1;
    }
}
