/*
 * Turns a JSON description of screen patterns into a three-level tree held in PATTERNS: patterns,
 * each with display elements, each with optional conditions. ParceJSON walks a top-level "LIST" of
 * patterns, each pattern's "LIST" of elements and an element's optional "LIST" of conditions.
 * Every value is read as text through optString, and numbers and flags are converted with
 * EldeNoSettings.StrToInt and StrToBool. The nested types are inner classes, so instances are
 * created from a TMobileScreenPatternsClass object, as ParceJSON does.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMobileScreenPatternsClass {
    /**
     * None of these constants is read in this class; parsing stores the raw integer and string
     * values as they arrive.
     */
    public static final int CONDITION_TYPE_INTER_CITY =1;
    public static final int CONDITION_TYPE_PRE_ORDER =2;
    public static final int CONDITION_TYPE_TAXIMETER =3;
    public static final int CONDITION_TYPE_CAR_TYPE =4;
    public static final int CONDITION_TYPE_SPECIAL =5;
    public static final int DriverActiveOrderScreen =1;

    public static final String FIELD_TYPE_MIN_PRICE = "MIN_PRICE";
    public static final String FIELD_TYPE_RATE_NAME = "RATE_NAME";
    public static final String FIELD_TYPE_ORG_NAME = "ORG_NAME";
    public static final String FIELD_TYPE_DISCOUNT_DESC = "DISCOUNT_DESC";
    public static final String FIELD_TYPE_VIP = "VIP";
    public static final String FIELD_TYPE_ADDRESS_FROM = "ADDRESS_FROM";
    public static final String FIELD_TYPE_FULL_TRACE = "FULL_TRACE";
    public static final String FIELD_TYPE_TIME_FROM_TAXI_GO = "TIME_FROM_TAXI_GO";
    public static final String FIELD_TYPE_PREDV_TIME = "PREDV_TIME";
    public static final String FIELD_TYPE_PRE_CALC_PRICE = "PRE_CALC_PRICE";
    public static final String FIELD_TYPE_OTHER_SERVICES = "OTHER_SERVICES";
    public static final String FIELD_TYPE_TAXIMETER_KM_INTERCITY = "TAXIMETER_KM_INTERCITY";
    public static final String FIELD_TYPE_TAXIMETER_KM_CITY = "TAXIMETER_KM_CITY";
    public static final String FIELD_TYPE_TAXIMETER_KM_ALL = "TAXIMETER_KM_ALL";
    public static final String FIELD_TYPE_TAXIMETER_WAIT_TIME = "TAXIMETER_WAIT_TIME";
    public static final String FIELD_TYPE_TAXIMETER_STOP_TIME = "TAXIMETER_STOP_TIME";
    public static final String FIELD_TYPE_TAXIMETER_HOUR = "TAXIMETER_HOUR";
    public static final String FIELD_TYPE_TAXIMETER_PRICE_PER_UNIT = "TAXIMETER_PRICE_PER_UNIT";
    public static final String FIELD_TYPE_PREDV_TIME_COUNTER = "PREDV_TIME_COUNTER";
    public static final String FIELD_TYPE_WAIT_TIME = "WAIT_TIME";
    public static final String FIELD_TYPE_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String FIELD_TYPE_PIRAMIDE_POINTS = "PIRAMIDE_POINTS";
    public static final String FIELD_TYPE_PRICE_ONE_KM = "PRICE_ONE_KM";
    public static final String FIELD_TYPE_PRICE_ONE_HOUR = "PRICE_ONE_HOUR";


    /**
     * One pattern: its integer type comes from the pattern's "KEY", and its elements keep the JSON
     * array order.
     */
    public class TMobileScreenPattern{
        int MobileScreenPatternType;
        List<TMobileScreenPatternElement> ELEMENTS=null;
        /**
         * ELEMENTS starts as an empty list, so a pattern with an empty element array still has a
         * non-null list.
         */
        TMobileScreenPattern(){
            ELEMENTS=null;
            ELEMENTS=new ArrayList<>();
        }

    }
    public class TMobileScreenPatternElement{
        /**
         * ParceJSON never sets UniKey, so parsed elements keep 0.
         */
        int UniKey;
        String DENSITIES;
        String FIELD_INNER_NAME;
        String FIELD_NAME;
        String FIELD_VALUE;
        String FIELD_EMPTY_VALUE;
        boolean FIELD_EMPTY_VISIBLE;
        String FIELD_EMPTY_TEXT;
        String ORIENTATION;
        int POS;
        int POS_COLUMN;
        int FIELD_NAME_FONT_COLOR;
        int FIELD_NAME_FONT_SIZE;
        int FIELD_VALUE_FONT_COLOR;
        int FIELD_VALUE_FONT_SIZE;
        List<TMobileScreenPatternsItemsCondition> CONDITIONS=null;
        /**
         * CONDITIONS stays empty when the element JSON has no "LIST" key.
         */
        TMobileScreenPatternElement(){
            CONDITIONS=null;
            CONDITIONS=new ArrayList<>();
        }

    }
    /**
     * One condition pair, read from "TYPE" and "VALUE".
     */
    public class TMobileScreenPatternsItemsCondition{
        int MobileScreenPatternsItemsConditionTypeKey;
        int ConditionValue;
    }

    public List<TMobileScreenPattern> PATTERNS=null;
    TMobileScreenPatternsClass(){
        PATTERNS=null;
        PATTERNS=new ArrayList<>();
    }
    /**
     * Clearing first means a failed parse leaves PATTERNS empty or holding only the patterns
     * completed before the error, never the previous contents.
     */
    public void ParceJSON(String JSON){
        PATTERNS.clear();
        try {
            JSONObject RowMain;
            JSONArray jsonMain;
            // Malformed text or a missing top-level "LIST" throws JSONException and leaves
            // PATTERNS empty.
            JSONArray jsonPatterns = new JSONObject(JSON).getJSONArray("LIST");
            for (int i = 0; i < jsonPatterns.length(); i++) {
                RowMain = jsonPatterns.getJSONObject(i);
                TMobileScreenPattern Obj = new TMobileScreenPattern();
                // optString returns a string form for any value type and "0" when KEY is absent,
                // so StrToInt always receives text.
                Obj.MobileScreenPatternType=EldeNoSettings.StrToInt(RowMain.optString("KEY", "0"));

                // Unlike an element's condition list, a pattern's "LIST" is required: when it is
                // absent the exception ends parsing, losing this pattern and every one after it.
                jsonMain=RowMain.getJSONArray("LIST");
                for (int j = 0; j < jsonMain.length(); j++) {
                    // RowMain is reused for the element row, which is why the pattern's KEY and
                    // LIST are read before this line.
                    RowMain = jsonMain.getJSONObject(j);
                    TMobileScreenPatternElement ObjElement = new TMobileScreenPatternElement();
                    ObjElement.DENSITIES=RowMain.optString("DE","");
                    ObjElement.FIELD_EMPTY_TEXT=RowMain.optString("ET","");
                    ObjElement.FIELD_EMPTY_VALUE=RowMain.optString("EV","");
                    ObjElement.FIELD_EMPTY_VISIBLE=EldeNoSettings.StrToBool(RowMain.optString("EVI", "0"));
                    ObjElement.FIELD_INNER_NAME=RowMain.optString("IN","");
                    ObjElement.FIELD_NAME=RowMain.optString("NA","");
                    ObjElement.FIELD_VALUE=RowMain.optString("VA","");
                    // A missing OR defaults to "port"; other missing text fields default to "" and
                    // numeric ones to the text "0".
                    ObjElement.ORIENTATION=RowMain.optString("OR","port");
                    ObjElement.POS=EldeNoSettings.StrToInt(RowMain.optString("POS", "0"));
                    ObjElement.POS_COLUMN=EldeNoSettings.StrToInt(RowMain.optString("PS", "0"));

                    ObjElement.FIELD_NAME_FONT_COLOR=EldeNoSettings.StrToInt(RowMain.optString("NFC", "0"));
                    ObjElement.FIELD_NAME_FONT_SIZE=EldeNoSettings.StrToInt(RowMain.optString("NFS", "0"));
                    ObjElement.FIELD_VALUE_FONT_COLOR=EldeNoSettings.StrToInt(RowMain.optString("VFC", "0"));
                    ObjElement.FIELD_VALUE_FONT_SIZE=EldeNoSettings.StrToInt(RowMain.optString("VFS", "0"));

                    // Conditions are optional, and the has check avoids the JSONException
                    // getJSONArray would throw. All element fields must be read before this loop,
                    // since it overwrites RowMain with condition rows.
                    if (RowMain.has("LIST")) {
                        JSONArray jsonCondition = RowMain.getJSONArray("LIST");
                        for (int k = 0; k < jsonCondition.length(); k++) {
                            RowMain = jsonCondition.getJSONObject(k);
                            TMobileScreenPatternsItemsCondition ObjCondition = new TMobileScreenPatternsItemsCondition();
                            ObjCondition.ConditionValue = EldeNoSettings.StrToInt(RowMain.optString("VALUE", "0"));
                            ObjCondition.MobileScreenPatternsItemsConditionTypeKey = EldeNoSettings.StrToInt(RowMain.optString("TYPE", "0"));
                            ObjElement.CONDITIONS.add(ObjCondition);
                        }
                    }


                    // An element is appended only after all its conditions parse, and a pattern
                    // only after all its elements, so an exception midway drops the partial
                    // pattern.
                    Obj.ELEMENTS.add(ObjElement);
                }


                PATTERNS.add(Obj);
            }



        } catch (JSONException e) {
            // The exception is only printed; the caller gets no signal that parsing stopped early.
            e.printStackTrace();
        }
    }
}
