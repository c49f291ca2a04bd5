package eldeno.noorex.models;

import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class RouteGeometry {
    int OrderKey = 0;
    public int precision= 1;
    public double length=0;
    public double duration=0;
    public String geometry="";


    public void clear() {
        OrderKey=0;
        length=0;
        duration=0;
        precision = 1;
        geometry="";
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
            OrderKey = TypeUtils.strToInt(jsonObject.optString("OK","0"));
            precision = TypeUtils.strToInt(jsonObject.optString("PRECISION","1"));
            length = TypeUtils.strToFloat(jsonObject.optString("LENGTH","0"));
            duration = TypeUtils.strToFloat(jsonObject.optString("DURATION","0"));
            geometry = jsonObject.optString("GEOMETRY","");

        } catch (JSONException e) {
            LogUtils.log("=====>RouteGeometry JSONException");
            e.printStackTrace();
        }
    }

}
