/*
 * Parses screen layout patterns from JSON that nests three levels, each under a "LIST" key: the
 * root lists patterns, each pattern lists its elements, and each element may list display
 * conditions. ParceJSON rebuilds screenPatterns from scratch and creates pattern, element and
 * condition objects as it descends. Numeric and boolean values arrive as strings and are converted
 * through TypeUtils, with defaults for absent keys.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.TypeUtils;

public class MobileScreenPatternsList {
    //Полный список объектов

    public class TMobileScreenPatternsItemsCondition{
        /**
         * Filled from the "TYPE" and "VALUE" keys of an entry in an element's "LIST"; both default
         * to 0.
         */
        public int MobileScreenPatternsItemsConditionTypeKey;
        public int ConditionValue;
    }

    /**
     * The constructor creates an empty CONDITIONS list, so an element without a "LIST" key still
     * has a non-null, empty list.
     */
    public  class TMobileScreenPatternElement{
        public int UniKey; //: Unique integer
        public String FIELD_NAME;
        public String FIELD_INNER_NAME;
        public String ORIENTATION;// : port = portrait
        public String DENSITIES;
        public int POS;//: position
        public int POS_COLUMN; //: column
        public String FIELD_VALUE;
        public String FIELD_EMPTY_TEXT; // текст для пустого значения
        public String FIELD_EMPTY_VALUE; //значение, отображаемое как пустое значение (по умолчанию пустая строка)
        public boolean FIELD_EMPTY_VISIBLE; //признак, отображать ли в клиенте
        public int FIELD_VALUE_FONT_SIZE;
        public int FIELD_VALUE_FONT_COLOR;
        public int FIELD_NAME_FONT_SIZE;
        public int FIELD_NAME_FONT_COLOR;

        public List<TMobileScreenPatternsItemsCondition> CONDITIONS=null;

        public TMobileScreenPatternElement(){
            CONDITIONS = new ArrayList<TMobileScreenPatternsItemsCondition>();
        }
    }

    /**
     * MobileScreenPatternType comes from the pattern's "KEY" and defaults to 0; the constructor
     * gives every pattern a non-null ELEMENTS list.
     */
    public class TMobileScreenPattern{
        public int MobileScreenPatternType; // Код экрана
        public List<TMobileScreenPatternElement> ELEMENTS=null;

        public TMobileScreenPattern(){
            ELEMENTS = new ArrayList<TMobileScreenPatternElement>();
        }
    }

    public final static int DriverActiveOrderScreen=1; //: Active order screen

    public List<TMobileScreenPattern> screenPatterns=null;

    public MobileScreenPatternsList()
    {
        screenPatterns = new ArrayList<TMobileScreenPattern>();
    }

    /**
     * screenPatterns is cleared first, so after a JSONException it holds only completed patterns.
     * A pattern being built is dropped, because it is added only after all its elements.
     */
    public void ParceJSON(String SourceTextJSON)
    {
        screenPatterns.clear();
        JSONObject jsonObject;
        TMobileScreenPattern item;
        TMobileScreenPatternElement itemElement;
        TMobileScreenPatternsItemsCondition itemCondition;
        JSONArray itemsElements;
        JSONArray itemsConditions;

        try {
            JSONObject jFuckGoogle = new JSONObject(SourceTextJSON);
            JSONArray itemsJSONArray = jFuckGoogle.getJSONArray("LIST");

            for (int i = 0; i < itemsJSONArray.length(); i++) {
                jsonObject = itemsJSONArray.getJSONObject(i);

                item = new TMobileScreenPattern();
                item.MobileScreenPatternType= TypeUtils.strToInt(jsonObject.optString("KEY", "0"));

                // A pattern's "LIST" is required: getJSONArray throws when it is missing and ends
                // the whole parse. An element's "LIST" is optional because of the has check below.
                itemsElements = jsonObject.getJSONArray("LIST");
                for (int ii = 0; ii < itemsElements.length(); ii++) {
                    // jsonObject is reused at every nesting level. This works because each outer
                    // array is fetched before the inner loop overwrites the variable, so reading
                    // further outer keys after this point would read the inner object instead.
                    jsonObject = itemsElements.getJSONObject(ii);
                    itemElement = new TMobileScreenPatternElement();
                    itemElement.DENSITIES = jsonObject.optString("DE", "");
                    itemElement.FIELD_EMPTY_TEXT = jsonObject.optString("ET", "");
                    itemElement.FIELD_EMPTY_VALUE = jsonObject.optString("EV", "");
                    itemElement.FIELD_EMPTY_VISIBLE = TypeUtils.strToBool((jsonObject.optString("EVI", "0")));
                    itemElement.FIELD_INNER_NAME = jsonObject.optString("IN", "");
                    itemElement.FIELD_NAME = jsonObject.optString("NA", "");
                    itemElement.FIELD_VALUE = jsonObject.optString("VA", "");
                    // Orientation defaults to "port", while the other strings default to empty.
                    itemElement.ORIENTATION = jsonObject.optString("OR", "port"); // port=portrait
                    itemElement.POS = TypeUtils.strToInt((jsonObject.optString("POS", "0")));
                    itemElement.POS_COLUMN = TypeUtils.strToInt((jsonObject.optString("PS", "0")));
                    itemElement.FIELD_NAME_FONT_COLOR = TypeUtils.strToInt((jsonObject.optString("NFC", "0")));
                    itemElement.FIELD_NAME_FONT_SIZE = TypeUtils.strToInt((jsonObject.optString("NFS", "0")));
                    itemElement.FIELD_VALUE_FONT_COLOR = TypeUtils.strToInt((jsonObject.optString("VFC", "0")));
                    itemElement.FIELD_VALUE_FONT_SIZE = TypeUtils.strToInt((jsonObject.optString("VFS", "0")));

                    if (jsonObject.has("LIST")) {
                        itemsConditions = jsonObject.getJSONArray("LIST");

                        for (int iii = 0; iii < itemsConditions.length(); iii++) {
                            jsonObject = itemsConditions.getJSONObject(iii);

                            itemCondition = new TMobileScreenPatternsItemsCondition();
                            itemCondition.ConditionValue=TypeUtils.strToInt(jsonObject.optString("VALUE", "0"));
                            itemCondition.MobileScreenPatternsItemsConditionTypeKey = TypeUtils.strToInt(jsonObject.optString("TYPE", "0"));
                            itemElement.CONDITIONS.add(itemCondition);
                        }
                    }

                    item.ELEMENTS.add(itemElement);
                }
                this.screenPatterns.add(item);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }

    }
}
