/*
 * Parses the "LIST" array of a JSON object into DriverMessagePattern entries, each holding a
 * position from "POS" and a text from "MT", and keeps them in DriverMessagePatternList.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class DriverMessagePatternsList {

    public class DriverMessagePattern {
        public int pos;
        public String messageText;
    }
    public List<DriverMessagePattern> DriverMessagePatternList = new ArrayList<>();

    public DriverMessagePatternsList() {

    }

    /**
     * Returns false for an empty string or on a JSONException. The list is cleared only after the
     * root and "LIST" parse, so an unreadable document keeps the previous entries, while a failure
     * inside the loop leaves a partial list.
     */
    public boolean parceJSON(String JSONString) {
        if (JSONString.length() == 0)
            return false;

        boolean result;
        try {

            JSONObject jFuckGoogle = new JSONObject(JSONString);
            JSONArray itemsJSONArray = jFuckGoogle.getJSONArray("LIST");
            DriverMessagePattern item;
            JSONObject jsonObject;

            DriverMessagePatternList.clear();
            for (int i = 0; i < itemsJSONArray.length(); i++) {

                jsonObject = itemsJSONArray.getJSONObject(i);
                item = new DriverMessagePattern();
                item.pos = TypeUtils.strToInt(jsonObject.optString("POS", "0"))   ;
                item.messageText = jsonObject.optString("MT", "");

                DriverMessagePatternList.add(item);
            }
            result = true;
        }
        catch (JSONException e) {
            e.printStackTrace();
            LogUtils.log("DriverMessagePattern Parce JSON " + JSONString);
            result = false;
        }

        return result;
    }
}
