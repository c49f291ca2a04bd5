package eldeno.noorex;

import org.json.JSONException;
import org.json.JSONObject;

public class TRouteGeometry {
    int OrderKey = 0;
    int PRECISION= 1;
    double Length=0;
    double Duration=0;
    String Geometry="";


    public void clear() {
        OrderKey=0;
        Length=0;
        Duration=0;
        PRECISION = 1;
        Geometry="";
    }

    public void ParceJSON(String inValue) {
        // clear() runs first, so an empty string or a JSON parse error leaves every field at its
        // default (0, precision 1, empty geometry).
        clear();

        if(inValue.length()==0){return;}

        try {
            JSONObject jsonObject = new JSONObject(inValue);

            // Missing keys fall back to the default strings before conversion, so absent values
            // read as 0 or 1.
            OrderKey = EldeNoSettings.StrToInt(jsonObject.optString("OK","0"));
            PRECISION = EldeNoSettings.StrToInt(jsonObject.optString("PRECISION","1"));
            Length = EldeNoSettings.StrToFloat(jsonObject.optString("LENGTH","0"));
            Duration = EldeNoSettings.StrToFloat(jsonObject.optString("DURATION","0"));
            Geometry = jsonObject.optString("GEOMETRY","");

        } catch (JSONException e) {
            if(EldeNoSettings.isPrintDebug)EldeNoSettings.PrintDebug("=====>TRouteGeometry JSONException");
            e.printStackTrace();
        }
    }

}
