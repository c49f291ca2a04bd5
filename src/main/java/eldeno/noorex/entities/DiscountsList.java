/*
 * Holds the discounts attached to an order, parsed from the "ITEMS" array of a JSON object, and
 * reduces them to per-category totals. ParceJSON fills items and then uses GetDiscountValue and
 * isDiscountValueTypeExists to refresh the public summary fields, so those fields hold data only
 * after a parse. GetDiscountValuePoints works on the same items to cap a points payment and
 * overwrites vPointsDiscount, which the no-argument overload returns. GetDiscountDescription
 * builds display text from the same entries.
 */
package eldeno.noorex.entities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.TypeUtils;

public class DiscountsList {

    public final int cDiscountTypePrice = 1;
    public final int cDiscountTypeOtherService = 2;
    public final int cDiscountTypeHourPrice = 3;
    public final int cDiscountTypeTaximeterLanding = 4;
    public final int cDiscountTypeTaximeterKmCity = 5;
    public final int cDiscountTypeTaximeterKmInterCity = 6;
    /**
     * Largest "L" limit among items whose value type is not 3; it is reset to 0 on each parse, so
     * with no such item, or only negative limits, it stays 0.
     */
    public double vLimitMaxFixed=0;
    public boolean vIsFree=false;
    public double vFixedDiscountTypePrice = 0;
    public double vFixedDiscountTypeOtherService = 0;
    public double vFixedDiscountTypeHourPrice = 0;
    public double vFixedDiscountTypeTaximeterLanding = 0;
    public double vFixedDiscountTypeTaximeterKmCity = 0;
    public double vFixedDiscountTypeTaximeterKmInterCity = 0;
    public double vPercentDiscountTypePrice = 0;
    public double vPercentDiscountTypeOtherService = 0;
    public double vPercentDiscountTypeHourPrice = 0;
    public double vPercentDiscountTypeTaximeterLanding = 0;
    public double vPercentDiscountTypeTaximeterKmCity = 0;
    public double vPercentDiscountTypeTaximeterKmInterCity = 0;
    /**
     * vPointsExists is true when an item of any category has value type 3, while vPointsDiscount
     * starts as the truncated sum of category 1 points values and is replaced by each
     * GetDiscountValuePoints call.
     */
    public boolean vPointsExists=false;
    public int vPointsDiscount = 0;

    public class TDiscount {
        int DiscountType;
        int DiscountValueType; //1 - fixed(руб), 2 - percent(%), 3 - points
        int SourceType;
        double DiscountValue;
        double Limit;
        int LimitFixedLow;
        double LimitPercent;
        double Factor;
        boolean isFree;
        String DiscountValueTypeName;
        String DiscountSourceTypeName;
        String DiscountTypeName;
    }

    public List<TDiscount> items = new ArrayList<>();

    public DiscountsList()
    {

    }

    /**
     * Adds DiscountValue over all items matching both codes, so duplicates accumulate: two fixed
     * price items of 50 and 30 give 80, and no match gives 0.
     */
    public double GetDiscountValue(int DiscountType, int DiscountValueType)
    {
        double result = 0;
        TDiscount item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if ((item.DiscountType == DiscountType) && (item.DiscountValueType == DiscountValueType)) {
                result += item.DiscountValue;
            }
        }
        return result;
    }

    boolean isDiscountValueTypeExists(int iDiscountValueType)
    {
        boolean result = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).DiscountValueType == iDiscountValueType) {
                result=true;
                break;
            }
        }
        return result;
    }

    /**
     * A missing root or "ITEMS" array, or a bad entry, ends the method in the catch: items then
     * keeps only the entries read before the failure, and the totals below keep their previous
     * values.
     */
    public void ParceJSON(String SourceTextJSON)
    {
        TDiscount item;
        JSONObject jsonObject;
        items.clear();
        vLimitMaxFixed = 0;
        vIsFree = false;

        try {
            JSONObject jFuckGoogle = new JSONObject(SourceTextJSON);
            JSONArray itemsJSONArray = jFuckGoogle.getJSONArray("ITEMS");

            for (int i = 0; i < itemsJSONArray.length(); i++) {
                jsonObject = itemsJSONArray.getJSONObject(i);

                item = new TDiscount();
                item.DiscountType = TypeUtils.strToInt(jsonObject.optString("T", "0"));
                item.DiscountValueType = TypeUtils.strToInt(jsonObject.optString("VT", "0"));
                item.SourceType = TypeUtils.strToInt(jsonObject.optString("ST", "0"));
                item.DiscountValue = TypeUtils.strToFloat(jsonObject.optString("V", "0"));
                item.Limit = TypeUtils.strToFloat(jsonObject.optString("L", "0"));
                item.LimitFixedLow = TypeUtils.strToInt(jsonObject.optString("LL", "0"));
                item.LimitPercent = TypeUtils.strToFloat(jsonObject.optString("LP", "0"));
                item.Factor = TypeUtils.strToFloat(jsonObject.optString("F", "0"));

                // Points items (value type 3) are skipped, so vLimitMaxFixed reflects only fixed
                // and percent limits.
                if ((this.vLimitMaxFixed < item.Limit) && (item.DiscountValueType != 3))
                    this.vLimitMaxFixed = item.Limit;

                item.isFree = TypeUtils.strToBool(jsonObject.optString("F", "0"));
                if (item.isFree)
                    this.vIsFree = true;

                item.DiscountValueTypeName = jsonObject.optString("VTN", "-");
                item.DiscountSourceTypeName = jsonObject.optString("STN", "-");
                item.DiscountTypeName = jsonObject.optString("TN", "-");

                this.items.add(item);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

        vFixedDiscountTypePrice = GetDiscountValue(cDiscountTypePrice, 1);
        vFixedDiscountTypeOtherService = GetDiscountValue(cDiscountTypeOtherService, 1);
        vFixedDiscountTypeHourPrice = GetDiscountValue(cDiscountTypeHourPrice, 1);
        vFixedDiscountTypeTaximeterLanding = GetDiscountValue(cDiscountTypeTaximeterLanding, 1);
        vFixedDiscountTypeTaximeterKmCity = GetDiscountValue(cDiscountTypeTaximeterKmCity, 1);
        vFixedDiscountTypeTaximeterKmInterCity = GetDiscountValue(cDiscountTypeTaximeterKmInterCity, 1);
        vPercentDiscountTypePrice = GetDiscountValue(cDiscountTypePrice, 2);
        vPercentDiscountTypeOtherService = GetDiscountValue(cDiscountTypeOtherService, 2);
        vPercentDiscountTypeHourPrice = GetDiscountValue(cDiscountTypeHourPrice, 2);
        vPercentDiscountTypeTaximeterLanding = GetDiscountValue(cDiscountTypeTaximeterLanding, 2);
        vPercentDiscountTypeTaximeterKmCity = GetDiscountValue(cDiscountTypeTaximeterKmCity, 2);
        vPercentDiscountTypeTaximeterKmInterCity = GetDiscountValue(cDiscountTypeTaximeterKmInterCity, 2);

        vPointsExists = isDiscountValueTypeExists(3);
        // The cast drops any fraction, so a points sum of 12.7 becomes 12.
        vPointsDiscount = (int)GetDiscountValue(cDiscountTypePrice, 3);
     }


    /**
     * Selects items whose SourceType equals the argument and joins them with ", ". Each part is
     * the value with at most two decimals, then the value type name, then, outside
     * cDiscountTypePrice, a space and the category name. Values 10.0 and 2.5 print as "10" and
     * "2.5", and no match returns an empty string.
     */
    public String GetDiscountDescription(int iDiscountType)
    {
        String  result = "";
        TDiscount item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item.SourceType == iDiscountType) {
                if (result.length() > 0)
                    result = result + ", ";

                result = result + new DecimalFormat("#.##").format(item.DiscountValue);
                result = result + item.DiscountValueTypeName;
                if (item.DiscountType != cDiscountTypePrice)
                    result = result + " " + item.DiscountTypeName;
            }
        }
        return result;
    }

    /**
     * Only category 1 items with value type 3 and a nonzero Factor count, and Factor converts
     * points to money. Each match recomputes the result from scratch, so the last match wins, and
     * with none both the result and vPointsDiscount become 0.
     */
    public double GetDiscountValuePoints(double SourceSumm, int PointsAmount)
    {
        double result=0;
        int PointsDiscount = 0;
        double discountPoint=0;
        TDiscount discount;
        double summ;
        for (int i = 0; i < items.size(); i++) {
            discount = items.get(i);
            if ((discount.DiscountType == 1) && (discount.DiscountValueType == 3) && (discount.Factor != 0)) {
                // The available points are PointsAmount plus the item's own value. The caps then
                // apply in order: the order sum, LimitPercent percent of it, and Limit points,
                // followed by a LimitFixedLow minimum below which nothing is deducted. With 100 +
                // 20 points at Factor 0.5 the amount is 60, capped to a sum of 50, then to 25 by a
                // 50 percent limit.
                summ = (PointsAmount + discount.DiscountValue)* discount.Factor;
                if (summ > SourceSumm) summ = SourceSumm;
                if (discount.LimitPercent != 0) {
                    if (summ > (discount.LimitPercent * SourceSumm / 100))
                        summ = discount.LimitPercent * SourceSumm / 100;
                }
                if (discount.Limit != 0) {
                    if ( summ >= (discount.Limit * discount.Factor) )
                        summ = discount.Limit * discount.Factor;
                }
                if (discount.LimitFixedLow != 0) {
                    if (summ < (discount.LimitFixedLow * discount.Factor))
                        summ = 0;
                }

                if (summ > SourceSumm) summ = SourceSumm;
                // Rounding down to whole points and converting back keeps the amount a multiple of
                // Factor: 25 / 0.5 gives 50 points and a result of 25.
                PointsDiscount = (int)(summ / discount.Factor);
                discountPoint = PointsDiscount * discount.Factor;
                result = discountPoint;
            }
        }
        vPointsDiscount = PointsDiscount;
        return  result;
    }

    public int GetDiscountValuePoints()
    {
        return vPointsDiscount;
    }
}
