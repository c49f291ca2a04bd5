/*
 * Holds rates parsed from the "LIST" array of a JSON object, each with a name, a rate key and a
 * module-type key, and counts rates per module type.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TRateList{

    public List<TRate> Value = null;

    public class TRate{
        String RateName;
        int RateKey;
        int ModuleTypeKey;
    }

    TRateList(){
        Value = null;
        Value = new ArrayList<TRate>();
    }

    /**
     * Empty input returns before clearing, so the previous list stays. Otherwise the list is
     * cleared and rebuilt, and rows read before a JSON error remain. Missing fields default to
     * "---" and 0.
     */
    public void ParceJSON(String inValue){

        if (inValue.length() == 0){
            return;
        }

        Value.clear();
        try {
            JSONObject json = new JSONObject(inValue);
            JSONArray jsonOrders = json.getJSONArray("LIST");
            int Length = jsonOrders.length();
            for( int i = 0; i < Length; i++ ){
                JSONObject row = jsonOrders.getJSONObject(i);
                TRate Obj = new TRate();
                Obj.RateName = row.optString("NAME", "---");
                // Keys arrive as strings and go through StrToInt; a missing RK becomes 0.
                Obj.RateKey = EldeNoSettings.StrToInt(row.optString("RK", "0"));
                Obj.ModuleTypeKey = EldeNoSettings.StrToInt(row.optString("MK", "0"));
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
	 * Example: module keys 2, 3 and 2 with ModuleTypeKey 2 give 2; an empty list gives 0.
	 */
	public int getCountByModuleType(int ModuleTypeKey) {
		int Count = 0;
		
		TRate Obj;
		for( int i = 0; i < Value.size(); i++ ){
			Obj = Value.get(i); 
			if (Obj.ModuleTypeKey == ModuleTypeKey){
				Count++;
			}
		}
		
		return Count;
	}


	}
