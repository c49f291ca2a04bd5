/*
 * Stores zone polygon vertices parsed from JSON and finds which zone polygon contains a given
 * point. ParceJSON adds each row of the "RECT" array through Add, then rebuilds ZoneList as the
 * distinct zones in first-seen order. CheckZoneListRects walks ZoneList and runs an even-odd
 * ray-casting test per zone. A zone's polygon is its entries in list order, with lon as x and lat
 * as y. Value is never cleared, so repeated parses accumulate, while duplicate keys are rejected.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TZoneRectList {
public List<TZoneRect> Value=null;
public List<Integer> ZoneList=null;

TZoneRectList(){
	Value=null;
	Value=new ArrayList<TZoneRect>();
	ZoneList=null;
	ZoneList=new ArrayList<Integer>();	
	return;
}

/**
 * Appends a vertex only when lat is not exactly 0 and no stored entry has the same Key, and
 * returns true only in that case; the duplicate check is a linear scan of Value.
 */
public  boolean Add(int Key,int Zone,int Geo,double lat,double lon){
boolean Res=false;

	if(lat!=(double)0){
		boolean isExists=false;
		for(int i=0;i<Value.size();i++){
			TZoneRect Obj=Value.get(i);
			if(Obj.Key==Key){
				isExists=true;
				}
			}
		if(isExists==false){
			TZoneRect Obj=new TZoneRect();
			Obj.Key=Key;
			Obj.Zone=Zone;
			Obj.Geo=Geo;
			Obj.lat=lat;
			Obj.lon=lon;
			Value.add(Obj);
			Res=true;
			}
		}
	return Res;
	}
public void ParceJSON(String inValue){

JSONObject jo;
JSONArray jsonOrders;
try {
	jo = new JSONObject(inValue);
  	jsonOrders=jo.getJSONArray("RECT");
  	int Key;
  	int Zone;
  	int Geo;
  	double lat;
  	double lon;
  	for (int i = 0; i < jsonOrders.length(); i++) {
  		JSONObject row = jsonOrders.getJSONObject(i);
  		Key=EldeNoSettings.StrToInt(row.optString("KEY","0"));
  		Zone=EldeNoSettings.StrToInt(row.optString("ZONE","0"));
  		Geo=EldeNoSettings.StrToInt(row.optString("GEO","0"));
  		lat=EldeNoSettings.StrToFloat(row.optString("LAT","0"));
  		lon=EldeNoSettings.StrToFloat(row.optString("LON", "0"));
  		// Rows with a missing or non-positive KEY are dropped, since optString defaults to "0".
  		if(Key>0)Add(Key,Zone,Geo,lat,lon);
  		}
	} catch (JSONException e) {
  		e.printStackTrace();
  		}
// Rebuilt from the whole of Value, so entries from earlier calls still contribute zones.
ZoneList.clear();
for(int i=0;i<Value.size();i++){
	TZoneRect Obj=Value.get(i);
	boolean isExists=false;
	for(int j=0;j<ZoneList.size();j++){
		// Unboxes the Integer, so this compares zone values rather than object identity.
		if(ZoneList.get(j)==Obj.Zone){
			isExists=true;
			}
		}
	if(isExists==false)ZoneList.add(Obj.Zone);
	}
}
/**
 * Returns true when (x,y) is inside the polygon of the zone. Each edge crossed by the horizontal
 * line through y at a cross point left of x toggles Res. Example: vertices (0,0),(2,0),(2,2),(0,2)
 * and point (1,1): the left edge crosses at 0 < 1 and toggles Res on, the right edge crosses at 2
 * and does not, and the two horizontal edges are skipped, so the result is true. A zone with no
 * vertices gives false.
 */
private boolean CheckZoneListRect(int Zone,double x,double y){
int j =0;
int i =0;
int l =0;
double x1;
double x2;
double y1;
double y2;
double k =-1d;
boolean Res=false;
double[] xp=null;
double[] yp=null;

	for(i=0;i<Value.size();i++){
		TZoneRect Obj=Value.get(i);
		if(Obj.Zone==Zone){
			j++;
			}
		}
	
	xp=new double[j];
	yp=new double[j];	
	k =-1d;
	
	for(i=0;i<Value.size();i++){
		TZoneRect Obj=Value.get(i);
		if(Obj.Zone==Zone){
			xp[l]=Obj.lon;
			yp[l]=Obj.lat;
        	l++;
			}
		}
	
	// подсчёт пересечений горизонтального луча с рёбрами многоугольника
	for (i =0, j=xp.length - 1;(i < xp.length); j=i++) {
        if(yp[j]==yp[i])continue; // луч паралелен горизонтали
        // The half-open range counts a vertex lying exactly on the ray for only one of its two
        // edges.
        if (((yp[i]<=y)&&(y<yp[j]))||((yp[j]<=y)&&(y<yp[i]))) {
			x1=xp[i];
			y1=yp[i];
			x2=xp[j];
			y2=yp[j];    		
    		k =(y2 - y1) / (x2 - x1);
    		double b =y1 - k * x1;						
    		double cross_x =(x2==x1) ? x1 : (y - b) / k;  // значение по x на горизонтальном луче, проходящем через y (для вертикальной прямой это x1)
			if(x>cross_x){
        		if(Res==false){
					Res=true;
					}else {
					Res=false;
					}
				}		
			}
    	}
    return Res;
}
/**
 * Returns the first zone in ZoneList order that contains the point, or 0 when none does.
 */
public int CheckZoneListRects(double x, double y) {
for(int j=0;j<ZoneList.size();j++){
	if(CheckZoneListRect(ZoneList.get(j),x,y)){
		return ZoneList.get(j);
		}
	}
return 0;
}

public class TZoneRect{

	int Key;
	int Zone;
	int Geo;
	double lat;
	double lon;
	
	}

}
