/*
 * Parses a top-level JSON array of rows into a list that maps an order-state key and an object
 * value to a radius, then looks radii up by that pair.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Rate - Radius + OrderState
* */

public class TRateOrderState{

    public List<TRateOrderStateTtem> Value = null;

    public class TRateOrderStateTtem{
        int OrderStateKey;
        int Radius;
        int Object;
    }

    TRateOrderState(){
        Value = null;
        Value = new ArrayList<TRateOrderStateTtem>();
    }

    /**
     * Unlike TRateList, the list is cleared before the empty check, so an empty string leaves it
     * empty. Rows read before a JSON error stay, and missing OS, R or O fields become 0.
     */
    public void ParceJSON(String inValue){
        Value.clear();

        if (inValue.length() == 0){
            return;
        }

        try {
            // The input must be a JSON array itself, not an object with a "LIST" field.
            JSONArray jsonOrderStates = new JSONArray(inValue);
            int Length = jsonOrderStates.length();
            for( int i = 0; i < Length; i++ ){
                JSONObject row = jsonOrderStates.getJSONObject(i);
                TRateOrderStateTtem Obj = new  TRateOrderStateTtem();
                Obj.OrderStateKey = EldeNoSettings.StrToInt(row.optString("OS", "0"));
                Obj.Radius = EldeNoSettings.StrToInt(row.optString("R", "0"));
                Obj.Object = EldeNoSettings.StrToInt(row.optString("O", "0"));
                Value.add(Obj);
            }

        }catch (JSONException ex){
            if (EldeNoSettings.isPrintDebug){
                EldeNoSettings.PrintDebug("=====>TRateList JSONException");
            }
            ex.printStackTrace();
        }
    }

    /**
     * Both keys must match, and the first matching row wins. Example: rows (OS 3, O 1, R 500) and
     * (OS 3, O 2, R 800) with arguments 3 and 2 give 800. A missing pair gives 0.
     */
    public int getRadiusByOrderState(int OrderStateKey, int Object){
        int Radius = 0;
        TRateOrderStateTtem Obj;
        for( int i = 0; i < Value.size(); i++ ){
            Obj = Value.get(i);
            if ((Obj.OrderStateKey == OrderStateKey)&&(Obj.Object == Object)){
                Radius = Obj.Radius;
                break;
            }
        }
        return Radius;
    }
}
