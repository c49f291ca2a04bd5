package eldeno.noorex.models;

/**
 * Plain order record; account and geo start at -1, the rest at zero, false or "".
 */
public class Order {
    public int account=-1;
    public int uniKey=0;
    public int geo=-1;
    public int cellColor=0; //Цвет фона.
    public int colorFontTrace=0;

    public String dateIn="";
    public String trace="";
    public String taxiName="";
    public String rateName="";
    public boolean isPredv=false;
    public boolean isDiscount=false;
    public boolean isPredvWaitConfirmGet=false;
    boolean isDel=false;
    public int taxiNameColor=0;
    public double lat=0;
    public double lon=0;
    public boolean isSpecial=false;
    public Order(){

    }

    /**
     * Field-by-field copy. A field added to the class must be added here too, or copies get its
     * default.
     */
    public Order(Order NewOrder){
        account=NewOrder.account;
        uniKey=NewOrder.uniKey;
        geo=NewOrder.geo;
        cellColor=NewOrder.cellColor;
        colorFontTrace=NewOrder.colorFontTrace;
        dateIn=NewOrder.dateIn;
        trace=NewOrder.trace;
        taxiName=NewOrder.taxiName;
        rateName=NewOrder.rateName;
        isPredv=NewOrder.isPredv;
        isDiscount=NewOrder.isDiscount;
        isPredvWaitConfirmGet=NewOrder.isPredvWaitConfirmGet;
        isDel=NewOrder.isDel;
        taxiNameColor=NewOrder.taxiNameColor;
        lat=NewOrder.lat;
        lon=NewOrder.lon;
        isSpecial=NewOrder.isSpecial;
    }
}
