package eldeno.noorex.dto;

/**
 * The defaults mean an instance filled only in part still carries the SETS command and zeros or
 * empty strings instead of nulls.
 */
public class OrderStateDto {
    public String command = "SETS";
    public int orderKey = 0;
    public int mobileKey = 0;
    public String Date = "";
    public int orderState = 0;
    public String price = "";
    public String priceFull = "";
    public String kmBeginHourPay = "";
    public String kmEndHourPay = "";
    public String orderExitType = "";
    public String pricePoints = "";
}
