package eldeno.noorex;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TDiscounts {

    public List<TDiscount> Value=null;

    public final int cDiscountTypePrice=1;
    public final int cDiscountTypeOtherService=2;
    public final int cDiscountTypeHourPrice=3;
    public final int cDiscountTypeTaximeterLanding=4;
    public final int cDiscountTypeTaximeterKmCity=5;
    public final int cDiscountTypeTaximeterKmInterCity=6;

    public double vLimitMaxFixed=0.0;
    public boolean vIsFree=false;

    public double vFixedDiscountTypePrice=0.0;
    public double vFixedDiscountTypeOtherService=0.0;
    public double vFixedDiscountTypeHourPrice=0.0;
    public double vFixedDiscountTypeTaximeterLanding=0.0;
    public double vFixedDiscountTypeTaximeterKmCity=0.0;
    public double vFixedDiscountTypeTaximeterKmInterCity=0.0;

    public double vPercentDiscountTypePrice=0.0;
    public double vPercentDiscountTypeOtherService=0.0;
    public double vPercentDiscountTypeHourPrice=0.0;
    public double vPercentDiscountTypeTaximeterLanding=0.0;
    public double vPercentDiscountTypeTaximeterKmCity=0.0;
    public double vPercentDiscountTypeTaximeterKmInterCity=0.0;

    public boolean vPointsExists=false;
    public int vPointsDiscount=0;

    TDiscounts()
    {
        Value=null;
        Value=new ArrayList<TDiscount>();
    }

    /**
     * Adds up DiscountValue over every entry with both matching types. Returns 0.0 when none
     * match.
     */
    public double GetDiscountValue(int DiscountType, int DiscountValueType)
    {
        double res=0.0;
        for (int i=0;i<Value.size();i++)
        {
            TDiscount Obj=Value.get(i);

            if (Obj.DiscountType ==DiscountType)
                if (Obj.DiscountValueType ==DiscountValueType)
                {
                    res+=Obj.DiscountValue;
                }

        }
        return res;
    }

     /**
      * True if any entry has this value type, whatever its DiscountType.
      */
     boolean isDiscountValueTypeExists(int DiscountValueType)
    {
        boolean result=false;

        for (int i=0;i<Value.size();i++)
        {
            TDiscount Obj=Value.get(i);

            if (Obj.DiscountValueType ==DiscountValueType)
            {
                result=true;
                break;
            }

        }
        return result;
    }

    /**
     * Only Value, vLimitMaxFixed and vIsFree are reset before parsing. On JSONException the method
     * returns before the totals below are recomputed, so those totals keep their earlier values.
     */
    public void ParceJSON(String inValue)
    {


        Value.clear();
        vLimitMaxFixed=0.0;
        vIsFree=false;
        try {

            JSONArray jsonOrders = new JSONObject(inValue).getJSONArray("ITEMS");

            for (int i = 0; i < jsonOrders.length(); i++) {
                JSONObject row = jsonOrders.getJSONObject(i);

                TDiscount Obj = new TDiscount();

                Obj.DiscountType = EldeNoSettings.StrToInt(row.optString("T", "0"));
                Obj.DiscountValueType = EldeNoSettings.StrToInt(row.optString("VT", "0"));
                Obj.SourceType = EldeNoSettings.StrToInt(row.optString("ST", "0"));

                Obj.DiscountValue = EldeNoSettings.StrToFloat(row.optString("V", "0"));
                Obj.Limit = EldeNoSettings.StrToFloat(row.optString("L", "0"));
                Obj.LimitFixedLow = EldeNoSettings.StrToInt(row.optString("LL", "0"));
                Obj.LimitPercent = EldeNoSettings.StrToFloat(row.optString("LP", "0"));
                Obj.Factor = EldeNoSettings.StrToFloat(row.optString("F", "0"));

                // vLimitMaxFixed ends up as the largest Limit among entries that are not points
                // (VT != 3).
                if (vLimitMaxFixed<Obj.Limit)
                    if (Obj.DiscountValueType !=3)
                        vLimitMaxFixed=Obj.Limit;

                // isFree comes from the same key "F" that Factor is read from.
                Obj.isFree = EldeNoSettings.StrToBool(row.optString("F", "0"));
                if (Obj.isFree)
                    vIsFree=true;

                Obj.DiscountValueTypeName=row.optString("VTN", "-");
                Obj.DiscountSourceTypeName=row.optString("STN", "-");
                Obj.DiscountTypeName=row.optString("TN", "-");

                Value.add(Obj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        vFixedDiscountTypePrice=GetDiscountValue(cDiscountTypePrice,1); //фиксированное значение скидки на себестоимость заказа
        vFixedDiscountTypeOtherService=GetDiscountValue(cDiscountTypeOtherService,1); //фиксированное значение скидки на доп. услугу
        vFixedDiscountTypeHourPrice=GetDiscountValue(cDiscountTypeHourPrice,1); //фиксированное значение скидки на почасовую оплату
        vFixedDiscountTypeTaximeterLanding=GetDiscountValue(cDiscountTypeTaximeterLanding,1); //фиксированное значение скидки на посадку по таксометру
        vFixedDiscountTypeTaximeterKmCity=GetDiscountValue(cDiscountTypeTaximeterKmCity,1); //фиксированное значение скидки на км в городе
        vFixedDiscountTypeTaximeterKmInterCity=GetDiscountValue(cDiscountTypeTaximeterKmInterCity,1); //фиксированное значение скидки на значение км пригородом

        //процентное значение скидки
        vPercentDiscountTypePrice=GetDiscountValue(cDiscountTypePrice,2); //процентное значение скидки на себестоимость заказа
        vPercentDiscountTypeOtherService=GetDiscountValue(cDiscountTypeOtherService,2); //процентное значение скидки на доп. услугу
        vPercentDiscountTypeHourPrice=GetDiscountValue(cDiscountTypeHourPrice,2); //процентное значение скидки на почасовую оплату
        vPercentDiscountTypeTaximeterLanding=GetDiscountValue(cDiscountTypeTaximeterLanding,2); //процентное значение скидки на посадку по таксометру
        vPercentDiscountTypeTaximeterKmCity=GetDiscountValue(cDiscountTypeTaximeterKmCity,2); //процентное значение скидки на км в городе
        vPercentDiscountTypeTaximeterKmInterCity=GetDiscountValue(cDiscountTypeTaximeterKmInterCity,2); //процентное значение скидки на значение км пригородом

        vPointsExists=isDiscountValueTypeExists(3); //признак наличия скидки в баллах
        // The cast drops the fraction, so a sum of 12.7 becomes 12 points.
        vPointsDiscount=(int) GetDiscountValue(cDiscountTypePrice,3); //скидка в баллах на себестоимость заказа

    }

    /**
     * Joins the entries of one source with ", ". "#.##" keeps at most two decimals, so 10.0 prints
     * as "10". DiscountValue 12.5 with VTN "%" and type 1 gives "12.5%". For other types, TN is
     * added after a space.
     */
    public String GetDiscountDescription(int SourceType)
    {
        String res="";
        for (int i=0;i<Value.size();i++)
        {
            TDiscount Obj=Value.get(i);

            if (Obj.SourceType ==SourceType)
            {
                if (res.length()>0) res+=", ";

                res+=new DecimalFormat("#.##").format(Obj.DiscountValue);
                res+=Obj.DiscountValueTypeName;

                if (Obj.DiscountType !=1) res+=" "+Obj.DiscountTypeName;
            }

        }
        return res;
    }

    /**
     * Only points-on-price entries with a non-zero Factor count, and each one overwrites res, so
     * the last such entry decides. Also sets vPointsDiscount as a side effect. Example:
     * AGENT_CASH_SUM 100, DiscountValue 50, Factor 0.5 gives 75. With PriceFull 200 and
     * LimitPercent 30 the cap is 60, which gives 120 points and 60.0.
     */
    public double GetDiscountValuePoints(double PriceFull, int AGENT_CASH_SUM)
    {
        double res=0.0;
        double LocalPriceFull=PriceFull;

        int PiramidePoints=0;

        for (int i=0;i<Value.size();i++)
        {
            TDiscount Obj=Value.get(i);

            if (Obj.DiscountType ==1) //себестоимость
                if (Obj.DiscountValueType ==3) //в баллах
                    if (Obj.Factor!=0.0)
                    {
                        res=(AGENT_CASH_SUM+Obj.DiscountValue)*Obj.Factor; //количество начисленных баллов * стоимость балла = сумма, которую можно списать

                        if (res> LocalPriceFull) res= LocalPriceFull; //сумма к списанию не может быть больше стоимость заказа

                        // LocalPriceFull and PriceFull hold the same value here.
                        if (Obj.LimitPercent!=0)
                            if (res> Obj.LimitPercent* LocalPriceFull/100)
                                res=Obj.LimitPercent*PriceFull/100; //cумма к списанию не может быть больше чем % от стоимости заказа

                        if (Obj.Limit!=0)
                            if (res>=Obj.Limit*Obj.Factor) //сумма к списанию не может быть больше чем фиксированная сумма
                                res=Obj.Limit*Obj.Factor;

                        // Below the minimum the amount is set to 0. It is not raised to the
                        // minimum.
                        if (Obj.LimitFixedLow!=0)
                            if (res<Obj.LimitFixedLow*Obj.Factor) //сумма к списанию не может быть меньше чем фиксированная сумма или= 0
                                res=0;

                        if (res> LocalPriceFull) res= LocalPriceFull; //сумма к списанию не может быть больше стоимость заказа

                        // Rounds down to whole points. With Factor 0.3 and res 50, this gives 166
                        // points and 49.8.
                        PiramidePoints=(int) (res/Obj.Factor);
                        res=PiramidePoints*Obj.Factor; //сумма, кратная стоимости целого балла

                    }

        }

        vPointsDiscount=PiramidePoints;


        return res;
    }

    /**
     * Count from the last GetDiscountValuePoints(double,int) call, or from ParceJSON if no such
     * call came after it.
     */
    public int GetDiscountValuePoints()
    {
        return vPointsDiscount;
    }
    //Discount value descriptor

    public  class TDiscount {
        int DiscountType; //себестоимость=1, js - "T":"0"
        int DiscountValueType; //фикс=1, прец=2, баллы=3, js - "VT":"0"
        int SourceType; //источник скидки
        double DiscountValue; //значение скидки
        double Limit; //ограничение суммы скидки (для баллов)
        int LimitFixedLow; //нижнее ограничение суммы скидки (для баллов)
        double LimitPercent; //ограничение % суммы скидки (для баллов)
        double Factor; //коэфициент фиксированного значения в баллах
        boolean isFree; //признак бесплатного заказа

        String DiscountValueTypeName;
        String DiscountSourceTypeName;
        String DiscountTypeName;

    }

}
