package eldeno.noorex;

/**
 * Plain order record; Account and Geo start at -1, the rest at zero, false or "".
 */
public class TOrder {
    int Account=-1;
    int UniKey=0;
    int Geo=-1;
    int CellColor=0; //Цвет фона.
    int ColorFontTrace=0;

    String DateIn="";
    String Trace="";
    String TaxiName="";
    String RateName="";
    boolean isPredv=false;
    boolean isDiscount=false;
    boolean isPredvWaitConfirmGet=false;
    boolean isDel=false;
    int TaxiNameColor=0;
    double LAT=0;
    double LON=0;
    boolean isSpecial=false;
    TOrder(){

    }

    /**
     * Field-by-field copy. A field added to the class must be added here too, or copies get its
     * default.
     */
    TOrder(TOrder NewOrder){
        Account=NewOrder.Account;
        UniKey=NewOrder.UniKey;
        Geo=NewOrder.Geo;
        CellColor=NewOrder.CellColor;
        ColorFontTrace=NewOrder.ColorFontTrace;
        DateIn=NewOrder.DateIn;
        Trace=NewOrder.Trace;
        TaxiName=NewOrder.TaxiName;
        RateName=NewOrder.RateName;
        isPredv=NewOrder.isPredv;
        isDiscount=NewOrder.isDiscount;
        isPredvWaitConfirmGet=NewOrder.isPredvWaitConfirmGet;
        isDel=NewOrder.isDel;
        TaxiNameColor=NewOrder.TaxiNameColor;
        LAT=NewOrder.LAT;
        LON=NewOrder.LON;
        isSpecial=NewOrder.isSpecial;
    }
}
