/*
 * Reads message patterns, each a position and a text, from a JSON object's LIST array into
 * DriverMessagePatternList.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TDriverMessagePatterns {

    public List<TDriverMessagePattern> DriverMessagePatternList=null;

    TDriverMessagePatterns() {
        DriverMessagePatternList=null;
        DriverMessagePatternList=new ArrayList<TDriverMessagePattern>();
    }

    public boolean ParceJSON(String inValue)
    {
        boolean result=false;

        // Empty input returns false and leaves the current list untouched.
        if (inValue.length()!=0)
        {
            try
            {

            JSONArray jsonPatterns=new JSONObject(inValue).getJSONArray("LIST");

            // Clearing comes after LIST is found, so input without that array keeps the previous
            // patterns; a bad row later leaves a partial list and false.
            DriverMessagePatternList.clear();

            for (int i = 0; i < jsonPatterns.length(); i++) {
                JSONObject row = jsonPatterns.getJSONObject(i);

                TDriverMessagePattern pDriverMessagePattern=new TDriverMessagePattern();

                // POS is read as text and converted with StrToInt; missing values become 0 and an
                // empty message.
                pDriverMessagePattern.Pos =EldeNoSettings.StrToInt(row.optString("POS", "0"));
                pDriverMessagePattern.MessageText =row.optString("MT", "");

                DriverMessagePatternList.add(pDriverMessagePattern);

            }
                result=true;

            } catch (JSONException e) {
                e.printStackTrace();
                if (EldeNoSettings.isPrintDebug)
                    EldeNoSettings.PrintDebug("====>DriverMessagePattern Parce JSON " + inValue);

            }
        }

        return result;
    }

    public  class TDriverMessagePattern {

        int Pos;
        String MessageText;
    }

}
