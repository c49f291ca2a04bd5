/*
 * Draws one square button per shown zone into a bitmap held by an ImageView and turns taps on it
 * into zone selections. InitInterfaceVariables must run first, because it creates ButtonRectList
 * and installs the touch listener. CreatePunto then lays the squares out row by row and adds one
 * extra square for free orders with geo 0 or below. It creates the bitmap and canvas once and
 * calls DrawPunto to paint counts and zone names. A tap goes through GetZone, which finds the
 * square under the finger, to SelectGeo, which opens the order list for that zone. driverAccount
 * must be set before CreatePunto runs.
 */
package eldeno.noorex.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.activities.OrdersByGeoActivity;
import eldeno.noorex.models.Order;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public abstract class AbstractZoneRectViewFragment extends FragmentPage {
    /**
     * Source of zones and free orders for every method here; while it is null CreatePunto returns
     * 0 and SelectGeo does nothing.
     */
    protected DriverAccount driverAccount = null;

    /**
     * Pixel rectangle of one square in bitmap coordinates. ZoneKey is the zone number GetZone
     * returns for a tap inside it, or 0 for the extra square; Pos indexes the ZoneObject arrays,
     * or is -1 for the extra square.
     */
    protected class TButtonRect {
        int Left;
        int Top;
        int Right;
        int Bottom;
        int ZoneKey;
        int Pos;
    }

    protected List<TButtonRect> ButtonRectList = null; // массив для хранения кнопок ZONE_RECT

    protected ImageView DD_IMAGE_BUTTONS = null; // родительский контейнер
    protected Canvas Canvas_IMAGE_BUTTONS = null; // и канва его на которой рисуем
    protected Bitmap BMP_ZoneRect = null; // bitmap для рисования
    /**
     * Side of every square in bitmap pixels, computed by CreatePunto and reused by DrawPunto to
     * size the counter text.
     */
    protected int WidthBox = 0; // размер кнопки

    // Создание кнопок, сохранение их параметров в массиве, размещение контейнера Image на панельке

    protected int CreatePunto() {
        // Returns the number of squares laid out, or 0 when a precondition fails: driverAccount
        // and its ZoneObject set, the ImageView already measured to a non-zero width, and a
        // non-zero PropFontGeo. ButtonRectList must already exist, since squares are added to it.
        int i, www, WidthBoxDefault, Left, Top, WidthBoxCount, CountElementsInRow;
        TButtonRect ButtonRect;
        Bitmap bitmap;
        int rightOffset = 2;
        int bottomOffset = 2;

        if(driverAccount==null) { LogUtils.log("CreatePunto driverAccount==null error"); return 0; }
        if(driverAccount.ZoneObject==null) { LogUtils.log("CreatePunto driverAccount.ZoneObject==null error"); return 0; }

        WidthBoxDefault = LocalSettings.PropFontGeo * 6; // размер кнопки зет - зоны по умолчанию

        www = DD_IMAGE_BUTTONS.getWidth();
        if(www==0) { LogUtils.log("CreatePunto DD_IMAGE_BUTTONSWidth==0 error"); return 0; }

        if(WidthBoxDefault==0) { LogUtils.log("CreatePunto WidthBoxDefault==0 error"); return 0; }

        // How many default squares fit in a row; the leftover width is then shared among them.
        // Example: width 1000 and PropFontGeo 20 give a default of 120, 8 per row and a remainder
        // of 40, so WidthBox = 120 + 40/8 = 125 and eight squares fill exactly 1000 pixels.
        WidthBoxCount = www / WidthBoxDefault;
        if(WidthBoxCount==0) { LogUtils.log("CreatePunto WidthBoxCount==0 error"); return 0; }

        // пересчет размеров зет - зон с учетом остатка
        WidthBox = WidthBoxDefault + (www % WidthBoxDefault) / WidthBoxCount;

        // 1-based position in the current row; when it reaches WidthBoxCount the next square
        // starts a new row at Left 0.
        CountElementsInRow = 1;

        // заполнение массива кнопок для нужной зоны
        Left = 0;
        Top = 0;

        for (i = 0; i < driverAccount.ZoneObject.ZoneCount; i++) {

            // Without the isShowAsParking array no zone square is made, and only the extra square
            // can appear.
            if(driverAccount.ZoneObject.isShowAsParking==null) continue;

            if (driverAccount.ZoneObject.isShowAsParking[i]) {
                ButtonRect = new TButtonRect();

                // Each square is inset 2 pixels on every side, leaving a 4-pixel gap between
                // neighbours; with WidthBox 125 the first square spans 2 to 123.
                ButtonRect.Left = Left + 2;
                ButtonRect.Top = Top + 2;
                ButtonRect.Bottom = Top + WidthBox - bottomOffset;
                ButtonRect.Right = Left + WidthBox - rightOffset;
                ButtonRect.ZoneKey = driverAccount.ZoneObject.ZoneNumber[i];
                ButtonRect.Pos = i;
                ButtonRectList.add(ButtonRect);

                if (CountElementsInRow == WidthBoxCount){
                    Top += WidthBox;
                    Left = 0;
                    CountElementsInRow = 1;
                } else {
                    Left += WidthBox;
                    CountElementsInRow++;
                }

            }
        }

        // Orders with geo 0 or below belong to no zone; if any exist, one extra square with
        // ZoneKey 0 and Pos -1 takes the next free slot after the zone squares.
        int FreeCount = 0;
        for(i=0;i<driverAccount.FreeOrderObject.orderList.size();i++){
            if(driverAccount.FreeOrderObject.orderList.get(i).geo<=0) FreeCount++;
        }


        if(FreeCount>0) {
            ButtonRect = new TButtonRect();
            ButtonRect.Left = Left + 2;
            ButtonRect.Top = Top + 2;
            ButtonRect.Bottom = Top + WidthBox - bottomOffset;
            ButtonRect.Right = Left + WidthBox - rightOffset;
            ButtonRect.ZoneKey = 0;
            ButtonRect.Pos = -1;
            ButtonRectList.add(ButtonRect);
        }


        // Rows needed, rounded up: 10 squares at 8 per row give 2 rows, so h = 2 * 125 = 250.
        i = ButtonRectList.size() / WidthBoxCount;
        if (ButtonRectList.size() % WidthBoxCount > 0) { i++; }

        if(www<=0) {
            LogUtils.log("CreatePunto DD_IMAGE_BUTTONSWidth<=0 error");
            return 0;
        }

        int h = i * WidthBox;
        // h is 0 when there are no squares at all, and then no bitmap is made.
        if(h<=0) {
            LogUtils.log("CreatePunto www<=0 error");
            return 0;
        }

        // Создаем bitmap в контейнере
        if (BMP_ZoneRect==null){
            // The bitmap and canvas are made only on the first successful call; later calls draw
            // into the existing ones with their original size.
            try {
                bitmap = Bitmap.createBitmap(www, h, Bitmap.Config.ARGB_8888);
                BMP_ZoneRect = bitmap;
            } catch(java.lang.OutOfMemoryError e) {
                // On OutOfMemoryError a message is shown if the main activity exists, and the
                // method returns 0 with no canvas, so DrawPunto will not draw.
                if(LocalSettings.isMainActivityExists()) LocalSettings.showMessage("OutOfMemoryError create bitmap", MainActivity.thisActivity);
                return 0;
            }
            DD_IMAGE_BUTTONS.setImageBitmap(bitmap);

            // создаем канву и отрисовываем на ней контейнер
            try {
                Canvas_IMAGE_BUTTONS = new Canvas(BMP_ZoneRect);
            } catch( java.lang.NullPointerException e ) {
                LogUtils.log("CreatePunto new Canvas error");
                return 0;
            }
            // Paints the ImageView's current content onto the new canvas as the background for the
            // squares.
            DD_IMAGE_BUTTONS.draw(Canvas_IMAGE_BUTTONS);
        }

        // Рисуем кнопки с текстом
        DrawPunto();

        return ButtonRectList.size();
    }

    // рисуем кнопки
    public void DrawPunto() {

        // Repaints every square from the current order and driver counts and can be called on its
        // own to refresh. It does nothing unless thisFragment is set and CreatePunto has made the
        // canvas.
        if(thisFragment==null) {
            LogUtils.log("DrawPunto thisFragment==null");
            return;
        }

        if(Canvas_IMAGE_BUTTONS==null) {
            LogUtils.log("DrawPunto Canvas_IMAGE_BUTTONS==null");
            return;
        }

        TButtonRect ButtonRect;
        int i, w, p;

        String text;
        int DrawCount;

        Rect bounds = new Rect();
        String zoneName;

        int PropFontGeo = LocalSettings.PropFontGeo;

        // желтый текст счетчиков в кнопке
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(PropFontGeo);
        p = WidthBox-2;

        // The counter font is scaled so that "00/00" spans WidthBox - 2 pixels: if it measures 50
        // at size 20 and WidthBox is 125, the new size is 123/50 * 20 = 49.2.
        float w2 = paint.measureText("00/00");
        float ff = ((float)p/w2) * PropFontGeo;
        paint.setTextSize(ff);


        paint.getTextBounds("0", 0, 1, bounds);
        // Height of one digit at the scaled size, used to set the counter's baseline above the
        // square's bottom edge.
        int DriverCountHeigth = bounds.height();

        // поливаем фоном, устанавливаем параметры заливки
        Paint rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setTextSize(PropFontGeo);
        rectPaint.setTextAlign(Paint.Align.LEFT);

        // рисуем тхт на кнопках с цветом фона, в_зависимости_от количества машин и заказов в зоне
        for (i = 0; i < ButtonRectList.size(); i++) {
            // w counts free orders in this button's zone; the extra button counts orders whose geo
            // is 0 or below.
            ButtonRect = ButtonRectList.get(i);
            // The name stays "---" for the extra square, which has no zone.
            zoneName = "---";

            w=0;
            for(p=0;p<driverAccount.FreeOrderObject.orderList.size();p++) {
                // Zone squares count orders whose geo equals the zone number at Pos; the extra
                // square counts orders with geo 0 or below.
                if(!(ButtonRect.Pos==-1)) {
                    Order order;
                    try {
                        order = driverAccount.FreeOrderObject.orderList.get(p);
                    } catch(java.lang.ArrayIndexOutOfBoundsException e) {
                        LogUtils.log("DrawPunto ArrayIndexOutOfBoundsException");
                        break;
                    }

                    if (order.geo==driverAccount.ZoneObject.ZoneNumber[ButtonRect.Pos]) { w++; }
                } else {
                    Order order;
                    try {
                        order = driverAccount.FreeOrderObject.orderList.get(p);
                    } catch(java.lang.ArrayIndexOutOfBoundsException e) {
                        LogUtils.log("DrawPunto ArrayIndexOutOfBoundsException");
                        break;
                    }

                    if (order.geo<=0) { w++; }
                }
            }

            // With car counts on, a zone square shows drivers/orders, e.g. "3/5"; the extra
            // square, and every square with the setting off, shows only the order count.
            if(driverAccount.JShowCarsCount) {
                if (ButtonRect.Pos != -1) {
                    // DriverCount holds strings, converted here by TypeUtils.strToInt.
                    DrawCount = TypeUtils.strToInt(driverAccount.ZoneObject.DriverCount[ButtonRect.Pos]);
                    text = Integer.toString(DrawCount) + "/" + Integer.toString(w);
                    zoneName = driverAccount.ZoneObject.ZoneName[ButtonRect.Pos];
                } else {
                    text = Integer.toString(w);
                }
            } else {
                text = Integer.toString(w);
                if (ButtonRect.Pos != -1){
                    zoneName = driverAccount.ZoneObject.ZoneName[ButtonRect.Pos];
                }
            }

            // выбираем и заливаем цвет фона для зеты

            int color;
            // подсветить текущую позу водителя
            if(ButtonRect.Pos!=-1 && driverAccount.ZoneObject.ZoneNumber[ButtonRect.Pos]==driverAccount.WhereDriverZoneNumber) {
                // Color priority: the driver's current zone is pink even with no orders; any other
                // square is gray when empty and green when it has orders.
                color=getResources().getColor(R.color.pink);
            } else if(w==0) {
                color=Color.GRAY;
            } else {
                color=getResources().getColor(R.color.green_boloto);
            }

            // рисуем закрашенную зету
            rectPaint.setColor(Color.WHITE);
            // A white fill followed by the color fill inset by 1 pixel leaves a 1-pixel white
            // border around each square.
            Canvas_IMAGE_BUTTONS.drawRect(ButtonRect.Left, ButtonRect.Top, ButtonRect.Right, ButtonRect.Bottom, rectPaint);
            rectPaint.setColor(color);
            Canvas_IMAGE_BUTTONS.drawRect(ButtonRect.Left + 1, ButtonRect.Top + 1 , ButtonRect.Right-1, ButtonRect.Bottom-1 , rectPaint);
            // White stays on rectPaint for the zone name text drawn next.
            rectPaint.setColor(Color.WHITE);

            // The zone name area runs from the square's top to PropFontGeo + 4 pixels above its
            // bottom, leaving the lower part for the counter.
            int h = ButtonRect.Bottom - 4 - PropFontGeo;

            // текст названия зоны
            bounds.left = ButtonRect.Left;
            bounds.top = ButtonRect.Top;
            bounds.bottom = h;
            bounds.right = ButtonRect.Right;
            // The counter drawn next is centered horizontally because paint uses CENTER alignment,
            // with its baseline half a digit height above the bottom edge.
            drawTextInRect(Canvas_IMAGE_BUTTONS, rectPaint, bounds, zoneName);

            // рисуем текст /водил/заказ в кнопке, центрируя в свободном месте кнопки
            Canvas_IMAGE_BUTTONS.drawText(text, ButtonRect.Left + ((ButtonRect.Right - ButtonRect.Left)/2) , ButtonRect.Bottom - (DriverCountHeigth/2), paint);

        }

        // Needed so the ImageView redraws the changed bitmap.
        DD_IMAGE_BUTTONS.invalidate();

        LogUtils.log("DrawPunto");
    }

    // нажатие на картинке, возврат зоны
    protected int GetZone(float X, float Y) {
        // Converts the touch point to bitmap coordinates and returns the ZoneKey of the first
        // square strictly containing it. Taps on a gap or border, or outside all squares, return
        // 0, the same key as the extra square, so SelectGeo treats them alike.
        int R = 0;
        int i, x, y;

        Drawable drawable = DD_IMAGE_BUTTONS.getDrawable();
        Rect imageBounds = drawable.getBounds();

        // original height and width of the bitmap
        int intrinsicHeight = drawable.getIntrinsicHeight();
        int intrinsicWidth = drawable.getIntrinsicWidth();

        // height and width of the visible (scaled) image
        int scaledHeight = imageBounds.height();
        int scaledWidth = imageBounds.width();

        // Find the ratio of the original image to the scaled image
        float heightRatio = intrinsicHeight / scaledHeight;
        // Both sizes are ints, so each ratio is the whole-number quotient; for an unscaled 1000 by
        // 1000 bitmap it is 1 and coordinates only shift by the bounds' origin.
        float widthRatio = intrinsicWidth / scaledWidth;

        x = (int)(((int)X-imageBounds.left) * widthRatio);
        y = (int)(((int)Y-imageBounds.top) * heightRatio);


        for (i = 0; i < ButtonRectList.size(); i++){
            TButtonRect ButtonRect = ButtonRectList.get(i);
            if ((x > ButtonRect.Left) && (x < ButtonRect.Right) && (y > ButtonRect.Top) && (y < ButtonRect.Bottom)){
                R = ButtonRect.ZoneKey;
                break;
            }
        }

        return R;
    }

    /**
     * Wraps text to r's width and centers each line, with baselines fontHeight apart starting one
     * line below r.top. It stops once the baseline passes r.bottom or the text runs out. Null text
     * or a rectangle under 30 pixels wide draws nothing.
     */
    protected void drawTextInRect(Canvas canvas, Paint paint, Rect r, CharSequence text) {
        if (text == null) {
            return;
        }

        int start, end;
        start = 0;
        end = text.length() - 1;

        final float areaTop, areaLeft;
        areaTop = r.top;
        areaLeft = r.left;

        final float fontHeight = paint.getFontMetricsInt(null);
        float y = areaTop + fontHeight;

        int areaWidth;
        areaWidth = r.width();

        if(areaWidth<30) return;

        while (start <= end && y <= r.bottom) {

            // predict how much chars can be written in this line
            int count = end - start + 1;
            // Starts with all remaining characters and drops one at a time until the run fits the
            // width.
            float width = paint.measureText(text,start,start+count);

            while(count>0 && width>areaWidth){
                width = paint.measureText(text,start,start+(--count));
            }

            // if words wraps inside this line, find the last white space in it
            int wordEnd;
            // When the line was cut short, backs up to just after the last whitespace so words
            // stay whole; if the run has no whitespace wordEnd reaches 0.
            if(count<(end - start + 1)){
                for(wordEnd=count;wordEnd>0 && !Character.isWhitespace(text.charAt(start+wordEnd-1));wordEnd--){}
            } else {
                wordEnd = count;
            }

            int newLine=0;
            // get all chars until newline begins
            for(int c2=0;c2<wordEnd;c2++){
                // A newline inside the run ends the line there; newLine makes the advance skip the
                // '\n' itself.
                if(text.charAt(start+c2)=='\n'){
                    wordEnd = c2;
                    newLine = 1;
                    break;
                }
            }

            // If no whitespace was found, count keeps the fitted length and a long word is split
            // mid-word. Example: "Central district" fitting only 10 characters gives count 10 and
            // wordEnd 8, so "Central " is drawn and the next line starts at "district".
            if(wordEnd >= 1 || newLine!=0) count = wordEnd;

            if(count>0){
                final float left = areaLeft+(r.width()-paint.measureText(text,start,start+count))/2;
                canvas.drawText(text, start, start+count, left, y, paint);
            }

            int advance = count + newLine;
            start += advance;
            y += fontHeight;
            // When not even one character fits, advance is 0; returning here keeps the loop from
            // repeating the same line forever.
            if(advance < 1) return;
        }
    }

    // выбор зоны
    protected void SelectGeo(int geo){

        // Counts free orders in the tapped zone, treating every geo of 0 or below as one group. It
        // opens OrdersByGeoActivity with the geo and account key only when that count is above 0.
        // Without ZoneObject the count stays 0 and nothing opens.
        if(driverAccount==null) return;

        int CountOrdersInZone=0;
        int i;
        Order order;

        if(driverAccount.ZoneObject!=null) {
            for (i = 0; i < driverAccount.FreeOrderObject.orderList.size(); i++) {
                order = driverAccount.FreeOrderObject.orderList.get(i);
                if ((order.geo == geo) || ((geo <= 0) && (order.geo <= 0)))  CountOrdersInZone++;
            }
        }

        if(CountOrdersInZone==0) return;

        Bundle bundle = new Bundle();
        bundle.putInt("geo", geo);
        bundle.putInt("AccId", driverAccount.accountInnerKey);
        Intent intent = new Intent(getActivity().getApplicationContext(), OrdersByGeoActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);

    }

    /**
     * Must run after rootView is inflated and before CreatePunto, which adds squares to the list
     * created here.
     */
    protected void InitInterfaceVariables() {
        ButtonRectList = null;
        ButtonRectList = new ArrayList<>();

        DD_IMAGE_BUTTONS = (ImageView) rootView.findViewById(R.id.DD_IMAGE_BUTTONS);
        DD_IMAGE_BUTTONS.setOnTouchListener(new View.OnTouchListener() { // при касании экрана выбираем зону
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int ZoneNumber;

                final int action = event.getAction();
                switch (action) {
                    // Only ACTION_DOWN selects a zone, but returning true consumes every touch
                    // event on the image.
                    case MotionEvent.ACTION_DOWN:
                        ZoneNumber = GetZone(event.getX(), event.getY());
                        SelectGeo(ZoneNumber);

                        LogUtils.log("OnTouchListener " + ZoneNumber);
                }
                return true;
            }
        });
    }

}
