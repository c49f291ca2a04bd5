/*
 * Draws the zone outlines of driver accounts as stroked paths on an osmdroid map. On each
 * non-shadow pass it walks every enabled account that has zone display turned on. For each zone id
 * in the account's zone list, it takes in stored order the points whose Zone matches, converts
 * them to screen pixels and joins them into one path. The zone equal to the account's
 * taximeterZoneByRect is stroked red and the others magenta, all with the same partial alpha.
 */
package eldeno.noorex.overlays;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.entities.ZoneRectList;
import eldeno.noorex.services.AccountsManager;

public class OsmPolygonOverlay extends Overlay {

	private Paint paint = null;

	public OsmPolygonOverlay() {
		super();

		paint = new Paint();
		paint.setColor(0xffff00ff);
		paint.setAlpha(90);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5.0f);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skipping the shadow pass draws each outline only once per frame.
		if(shadow)
			return;
		final Projection pj = mapView.getProjection();

		boolean first = true;
		Point prev_point = null;
		Path pl = null;
		// This one Point is reused for every projection. After the inner loop it holds the pixels
		// of the zone's last matching corner.
		Point tap_point = new Point(); 
		for( int i = 0; i < AccountsManager.driverAccountList.size(); i++ )
		{    		
			DriverAccount Acc = AccountsManager.driverAccountList.get(i);

			if( Acc.isEnabled == false ) continue;
			if( Acc.AccLLShowZones == false ) continue;

			/*Рисуем Зоны клиента*/
			if( Acc.ZoneRectListObject.value.size() > 0 )
			{		
				for( int j = 0; j < Acc.ZoneRectListObject.zoneList.size(); j++ )
				{					
					pl = new Path();
					first = true;
					prev_point = null;
					// Every stored point is scanned for each zone, so the work grows as zones
					// times points.
					for( int k = 0; k < Acc.ZoneRectListObject.value.size(); k++ )
					{
						ZoneRectList.ZoneRect zr = Acc.ZoneRectListObject.value.get(k);
						if( zr.Zone == Acc.ZoneRectListObject.zoneList.get(j) )
						{
							GeoPoint gp = new GeoPoint(zr.lat, zr.lon);
							pj.toPixels(gp, tap_point);

							if( first == true )
							{
								pl.moveTo(tap_point.x, tap_point.y);
								prev_point = new Point(tap_point);
								first = false;
							}else
								pl.lineTo(tap_point.x, tap_point.y);
						}
					}

					// If the last corner differs from the first, a line back to the first closes
					// the outline. Points A, B, C therefore draw A-B-C-A.
					if( prev_point != null )
					if( (prev_point.x != tap_point.x) || (prev_point.y != tap_point.y) )
						pl.lineTo(prev_point.x, prev_point.y);

					if( Acc.taximeterZoneByRect == Acc.ZoneRectListObject.zoneList.get(j) )
						paint.setColor(0xffff0000);
					else
						paint.setColor(0xffff00ff);

					// setColor also sets alpha from the color's top byte, so the partial alpha has
					// to be applied again after each color change.
					paint.setAlpha(90);
					canvas.drawPath(pl, paint);
				}
			}			
		}
	}
}
