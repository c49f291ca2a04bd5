/*
 * Draws a grid of square zone buttons onto a bitmap shown in an ImageView, and opens the list of
 * free orders for a zone when one is tapped. InitInterfaceVariables must run first: it creates
 * ButtonRectList, finds the view and installs the touch listener. CreatePunto then needs the
 * laid-out view width to size the grid, fills ButtonRectList, creates the bitmap and canvas, and
 * calls DrawPunto. DrawPunto labels each button with its zone name and counts. Touches go through
 * GetZone, which maps the point to a button's ZoneKey, and then to SelectGeo.
 */
package eldeno.noorex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class TZoneRectViewClass extends TFragmentPage{

	protected DriverAccount Acc=null;
	protected List<TButtonRect> ButtonRectList=null;
	protected ImageView DD_IMAGE_BUTTONS=null;
	protected Canvas Canvas_IMAGE_BUTTONS=null;
	protected Bitmap BMP_ZoneRect=null;
	protected int WidthBox=0;
	
/**
 * Returns the number of buttons, or 0 when the account, zone data or view width is missing or the
 * bitmap cannot be made; the width is 0 until the view has been laid out.
 */
protected int CreatePunto(){
TOrder Order=null;
int WidthBoxDefault=0;
int DD_IMAGE_BUTTONSWidth=0;
int WidthBoxCount=0;
int CurrentX=0;
int CurrentY=0;
int ColumnCount=1;
int CountNoGeo=0;
int RowCount=0;
int www=0;

	if(Acc==null){
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>CreatePunto Acc==null error");
		return 0;
		}
	
	if(Acc.ZoneObject==null){
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>CreatePunto Acc.ZoneObject==null error");
		return 0;
		}	
	
	WidthBoxDefault=EldeNoSettings.PropFontGeo*6;

	DD_IMAGE_BUTTONSWidth=DD_IMAGE_BUTTONS.getWidth();
	
	if(DD_IMAGE_BUTTONSWidth==0){
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>CreatePunto DD_IMAGE_BUTTONSWidth==0 error");
		return 0;
		}
	
	if(WidthBoxDefault==0){
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>CreatePunto WidthBoxDefault==0 error");
		return 0;
		}

	// Example: PropFontGeo 20 gives a default box of 120; a view width of 500 fits 4 columns, and
	// the remainder 20 split over 4 adds 5, so WidthBox is 125 and four boxes fill exactly 500.
	WidthBoxCount=DD_IMAGE_BUTTONSWidth/WidthBoxDefault;
	
	if(WidthBoxCount==0){
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>CreatePunto WidthBoxCount==0 error");
		return 0;
		}

	// остаток ширины делится поровну между кнопками ряда
	WidthBox=WidthBoxDefault+((DD_IMAGE_BUTTONSWidth%WidthBoxDefault)/WidthBoxCount);

	CurrentX=0;
	CurrentY=0;
	ColumnCount=1;

	for(int z=0;z<Acc.ZoneObject.ZoneCount;z++){
		if((Acc.ZoneObject.isShowAsParking!=null)&&(Acc.ZoneObject.isShowAsParking[z]==true)){
			TButtonRect Obj=new TButtonRect();
			// The 2-pixel inset on each side leaves a 4-pixel gap between neighbouring buttons.
			Obj.Left=CurrentX+2;
			Obj.Top=CurrentY+2;
			Obj.Bottom=WidthBox+CurrentY-2;
			Obj.Right=WidthBox+CurrentX-2;
			Obj.ZoneKey=Acc.ZoneObject.ZoneNumber[z];
			Obj.Pos=z;
			
			ButtonRectList.add(Obj);           	
			// Wraps to a new row after WidthBoxCount buttons.
			if(ColumnCount==WidthBoxCount){
				ColumnCount=1;
				CurrentX=0;
				CurrentY+=WidthBox;
           		}else{
				CurrentX+=WidthBox;
				ColumnCount++;
           		}
           	}
        }
	
	CountNoGeo=0;
	for(int j=0;j<Acc.FreeOrderObject.OrderList.size();j++){
		Order=Acc.FreeOrderObject.OrderList.get(j);
		if(Order.Geo<=0){
			CountNoGeo++;
			}
		}
	
	// One extra button for orders without a geo; it takes the next free cell, with Pos -1 and
	// ZoneKey 0.
	if(CountNoGeo>0){
	
			TButtonRect Obj=new TButtonRect();
			Obj.Left=CurrentX+2;
			Obj.Top=CurrentY+2;
			Obj.Bottom=WidthBox+CurrentY-2;
			Obj.Right=WidthBox+CurrentX-2;
			Obj.ZoneKey=0;
			Obj.Pos=-1;
			ButtonRectList.add(Obj);		
		}

	// Ceiling division. Example: 9 buttons at 4 per row give 3 rows, so the bitmap is 375 pixels
	// tall with WidthBox 125.
	RowCount=ButtonRectList.size()/WidthBoxCount;
	if((ButtonRectList.size()%WidthBoxCount)>0)RowCount++;
	
	if(DD_IMAGE_BUTTONSWidth<=0){
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>CreatePunto DD_IMAGE_BUTTONSWidth<=0 error");
		return 0;
		}

	www=RowCount*WidthBox;

	if(www<=0){			
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>CreatePunto www<=0 error");
		return 0;
		}

	// The bitmap and canvas are created only on the first successful call, and later calls draw
	// into them at that first size.
	if(BMP_ZoneRect==null){		
		try {
			BMP_ZoneRect=Bitmap.createBitmap(DD_IMAGE_BUTTONSWidth, www, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
			if(EldeNoSettings.isMainActivityExists()){
				EldeNoSettings.ShowMessage("====>OutOfMemoryError create bitmap",AOTAXIActivity.thisActivity);
				}
			return 0;			
			}
		DD_IMAGE_BUTTONS.setImageBitmap(BMP_ZoneRect);		

		try {
			Canvas_IMAGE_BUTTONS=new Canvas(BMP_ZoneRect);			
			}catch(NullPointerException e){
			if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>CreatePunto new Canvas error");
			return 0;
			}
		DD_IMAGE_BUTTONS.draw(Canvas_IMAGE_BUTTONS);
		}
	
	DrawPunto();
		
	return ButtonRectList.size();
	}
/**
 * For each button, counts the matching free orders, picks a fill colour, and draws a
 * white-bordered box, the wrapped zone name and a count line. It returns early if the fragment or
 * canvas is not ready yet.
 */
protected void DrawPunto(){
Paint PaintDriversCount=null;
Paint paint=null;
int TextSize=0;
float TextWidthDriverCount =0;
float TextSizeDriverCount=0f;
Rect rect=null;

int TextHeightDriverCount=0;
String ButtonStr="";
String ButtonStrDriverCount="";
int BoxColor=0xFF000000;
int OrderCount=0;
TOrder Order=null;
TButtonRect Obj=null;

	if(thisFragment==null){
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>DrawPunto thisFragment==null");
		return;
		}
	
	if(Canvas_IMAGE_BUTTONS==null){
		if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>DrawPunto Canvas_IMAGE_BUTTONS==null");
		return;
		}
	
	TextSize=EldeNoSettings.PropFontGeo;
	PaintDriversCount= new Paint();
	PaintDriversCount.setColor(Color.YELLOW);
	PaintDriversCount.setTextAlign(Align.CENTER);
	PaintDriversCount.setAntiAlias(true);
	PaintDriversCount.setStyle(Style.FILL);
	PaintDriversCount.setTextSize(TextSize);
	TextWidthDriverCount =PaintDriversCount.measureText("00/00");
	// Scales the count font so that "00/00" spans WidthBox-2. Example: a measure of 50 at size 20
	// with WidthBox 125 gives (123/50)*20 = 49.2.
	TextSizeDriverCount=((WidthBox-2)/TextWidthDriverCount)*TextSize;
	PaintDriversCount.setTextSize(TextSizeDriverCount);
	rect=new Rect();
	// The height of a digit places the count baseline half a digit above the button bottom.
	PaintDriversCount.getTextBounds("0", 0, 1, rect);
	TextHeightDriverCount=rect.height(); 
	paint =new Paint();
	paint.setAntiAlias(true);
	paint.setStyle(Style.FILL);
	paint.setTextSize(TextSize);
	paint.setTextAlign(Align.LEFT);
	for(int i=0;i<ButtonRectList.size();i++){
		Obj=ButtonRectList.get(i);
		
		OrderCount=0;
		for(int j=0;j<Acc.FreeOrderObject.OrderList.size();j++){
			try {
				Order=Acc.FreeOrderObject.OrderList.get(j);
				} catch (ArrayIndexOutOfBoundsException e) {
				if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>DrawPunto ArrayIndexOutOfBoundsException");
				break;
				}			
			// The no-geo button counts orders with Geo <= 0, and zone buttons count orders whose
			// Geo equals their zone number.
			if(Obj.Pos==-1){				
				if(Order.Geo<=0)OrderCount++;
				}else{
				if(Order.Geo==Acc.ZoneObject.ZoneNumber[Obj.Pos])OrderCount++;
				}
			}
		
		if(Acc.JShowCarsCount==true){
			if(Obj.Pos==-1){
				ButtonStr="---";
				ButtonStrDriverCount=Integer.toString(OrderCount);
				}else{
				ButtonStr=Acc.ZoneObject.ZoneName[Obj.Pos];
				ButtonStrDriverCount=Acc.ZoneObject.DriverCount[Obj.Pos]+"/"+OrderCount;
				}
			}else{
			if(Obj.Pos==-1){
				ButtonStr="---";
				}else{
				ButtonStr=Acc.ZoneObject.ZoneName[Obj.Pos];
				}

			ButtonStrDriverCount=Integer.toString(OrderCount);
			}
					
		// The driver's own zone is always pink; other zones are grey with no orders and green
		// otherwise.
		if((Obj.Pos!=-1)&&(Acc.ZoneObject.ZoneNumber[Obj.Pos]==Acc.WhereDriverZoneNumber)){
			BoxColor=getResources().getColor(R.color.pink);		
			}else{
		    if(OrderCount==0){
		    	BoxColor=0xFF888888;
		    	}else{
		    	BoxColor=getResources().getColor(R.color.green_boloto);    	
		    	}
			}
		
		// A white rectangle overdrawn by the fill inset by 1 leaves a 1-pixel white border.
		paint.setColor(0xFFFFFFFF);
		Canvas_IMAGE_BUTTONS.drawRect(Obj.Left, Obj.Top, Obj.Right, Obj.Bottom, paint);
		paint.setColor(BoxColor);
		Canvas_IMAGE_BUTTONS.drawRect(Obj.Left+1, Obj.Top+1, Obj.Right-1, Obj.Bottom-1, paint);
		paint.setColor(0xFFFFFFFF);
		
		//----- Область для названия зоны -----
		rect.left=Obj.Left;
		rect.top=Obj.Top;
		// Leaves TextSize+4 pixels at the bottom free for the count line.
		rect.bottom=Obj.Bottom-4-(TextSize);
		rect.right=Obj.Right;	

		drawTextInRect(Canvas_IMAGE_BUTTONS, paint, rect, ButtonStr);

		Canvas_IMAGE_BUTTONS.drawText(ButtonStrDriverCount, Obj.Left+((Obj.Right-Obj.Left)/2), Obj.Bottom-TextHeightDriverCount/2, PaintDriversCount);		
		}		
	DD_IMAGE_BUTTONS.invalidate();
	if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>DrawPunto");
	}
/**
 * Converts view touch coordinates into bitmap coordinates using the drawable's bounds, then
 * returns the ZoneKey of the first button strictly containing the point. Edges and gaps give 0,
 * which is also the no-geo button's key.
 */
protected int GetZone(float X,float Y){

int Zone=0;
Drawable drawable=DD_IMAGE_BUTTONS.getDrawable();
Rect imageBounds = drawable.getBounds();
int intrinsicHeight = drawable.getIntrinsicHeight();
int intrinsicWidth = drawable.getIntrinsicWidth();
int scaledHeight = imageBounds.height();
int scaledWidth = imageBounds.width();

float heightRatio = intrinsicHeight / scaledHeight;
float widthRatio = intrinsicWidth / scaledWidth;

int scaledImageOffsetX=(int) X - imageBounds.left;
int scaledImageOffsetY=(int) Y - imageBounds.top;

int originalImageOffsetX = (int) (scaledImageOffsetX * widthRatio);
int originalImageOffsetY = (int) (scaledImageOffsetY * heightRatio);

for(int i=0;i<ButtonRectList.size();i++){
	TButtonRect Obj=ButtonRectList.get(i);

	if((originalImageOffsetX>Obj.Left)&&(originalImageOffsetX<Obj.Right)&&(originalImageOffsetY>Obj.Top)&&(originalImageOffsetY<Obj.Bottom)){
		Zone=Obj.ZoneKey;
		break;
		}
	
	}

return Zone;
}
/**
 * Word-wraps text into r, centring each line horizontally and advancing by the font's line height
 * until the text or the height of r runs out. Nothing is drawn when r is narrower than 30 pixels.
 */
protected void drawTextInRect(Canvas canvas, Paint paint,Rect r, CharSequence text){
int start =0;
int end =0;
int thisManyWouldDefinitelyFit =0;
int skip =0;
int allowedWidth =0;
float measuredWidth =0f;
int charactersRemaining =0;
int charactersToRenderThisPass =0;
float x =0f;
float y =0f;
int lineHeight =0;

     if (text == null)return;

     end =text.length() - 1;      

     x =r.left;
     lineHeight =paint.getFontMetricsInt(null);
     y =r.top + lineHeight;

     allowedWidth =r.width();

     if(allowedWidth<30)return;

     while((start <= end) && (y <= r.bottom)){
         charactersRemaining =(end - start) + 1;
         charactersToRenderThisPass =charactersRemaining;
         skip =0;

         measuredWidth =paint.measureText(text, start, start + charactersToRenderThisPass);
         // Drops characters from the end until the line fits the allowed width.
         while((charactersToRenderThisPass > 0) && (measuredWidth > allowedWidth)){

         	 charactersToRenderThisPass--;
             measuredWidth =paint.measureText(text, start, start + charactersToRenderThisPass);
         	}

         thisManyWouldDefinitelyFit =charactersToRenderThisPass;

         // If the rest does not fit, backs up to just after the last whitespace. Example: if
         // "Central Station" fits only as "Central Sta", the line becomes "Central " and "Station"
         // goes to the next line.
         if(charactersToRenderThisPass < charactersRemaining){

             while((charactersToRenderThisPass > 0) && (Character.isWhitespace(text.charAt(start + charactersToRenderThisPass - 1)) == false)){
                 charactersToRenderThisPass--;
             	}
         	}

         for(int i=0;i<charactersToRenderThisPass;i++){

             // A newline ends the line early; skip makes the next pass start after it.
             if(text.charAt(start + i) == '\n'){

                 charactersToRenderThisPass =i;
                 skip =1;
                 break;
             	}
         	}

         // A word with no whitespace break falls back to a hard cut at the count that fit.
         if ((charactersToRenderThisPass < 1) && (skip == 0)){

             charactersToRenderThisPass =thisManyWouldDefinitelyFit;
             } 

         // Center Text
         if(charactersToRenderThisPass > 0){
             measuredWidth =paint.measureText(text, start, start + charactersToRenderThisPass);
             canvas.drawText(text, start, start + charactersToRenderThisPass, x + (r.width() - measuredWidth) / 2.0f, y, paint);
             }

         start +=charactersToRenderThisPass + skip;

         y += lineHeight;

         // Stops when nothing was consumed, such as a single character wider than r, since the
         // loop would otherwise not advance.
         if(charactersToRenderThisPass + skip < 1){

             break;
         	}        
     }
}
/**
 * Counts free orders for GeoKey, where a non-positive key matches every order with Geo <= 0. Only
 * when the count is non-zero does it start the orders-by-geo activity with the geo and the account
 * key.
 */
protected void SelectGeo(int GeoKey){
TOrder Order=null;
int OrderCount=0;
Bundle mBundleId = null;

	if(Acc==null)return;
	if(Acc.ZoneObject==null)return;	
	
	OrderCount=0;
	
	for(int j=0;j<Acc.FreeOrderObject.OrderList.size();j++){
		Order=Acc.FreeOrderObject.OrderList.get(j);
		if(Order.Geo==GeoKey){
			OrderCount++;
			}else if((GeoKey<=0)&&(Order.Geo<=0)){
			OrderCount++;
			}
		}
	
	if(OrderCount!=0){			
	    mBundleId = new Bundle();
	    mBundleId.putInt("Geo", GeoKey);
	    mBundleId.putInt("AccId", Acc.AccountInnerKey);	
		Intent i = new Intent(getActivity().getApplicationContext(), AOTAXI_OrdersByGeo_ActivityClass.class);			  
		i.putExtras(mBundleId);	  
		startActivityForResult(i,0);
		}
	
	}
/**
 * Must run before CreatePunto, which adds to ButtonRectList and reads the view found here.
 */
protected void InitInterfaceVariables() {
	
	ButtonRectList=null;
	ButtonRectList=new ArrayList<TButtonRect>();	
	
    DD_IMAGE_BUTTONS=(ImageView) rootView.findViewById(R.id.DD_IMAGE_BUTTONS);      
    DD_IMAGE_BUTTONS.setOnTouchListener(new ImageView.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
				// Only a press triggers a lookup; returning true for every event keeps the
				// following events of the gesture coming to this listener.
				case MotionEvent.ACTION_DOWN: {			
					int ZoneNumber=GetZone(event.getX(),event.getY());					
					SelectGeo(ZoneNumber);
					if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("====>OnTouchListener "+ZoneNumber);					
					return true;
					}default:
				}
	        return true;
			}                                  
	});	
	
	return;
	
	}
/**
 * Button bounds in bitmap pixels. Pos indexes the ZoneObject arrays, or is -1 for the no-geo
 * button, and ZoneKey is the value GetZone returns.
 */
protected class TButtonRect{
	int Left;
	int Top;
	int Bottom;
	int Right;
	int ZoneKey;
	int Pos;
	}

}
