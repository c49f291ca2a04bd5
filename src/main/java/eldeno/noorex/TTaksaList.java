/*
 * Holds entries keyed by a positive KEY, rebuilt from the JTGO array of a JSON text; Add inserts
 * an entry or updates one in place.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTaksaList {
    public List<TTaksa> Value = null;

    TTaksaList(){
        Value = null;
        Value = new ArrayList<TTaksa>();
    }

    /**
     * KEY 0 is rejected. Every entry with the same KEY has its other fields overwritten, and the
     * result is true only when a new entry is appended.
     */
    public boolean Add(int KEY, String NAME,String TIME,int SubscriptionDuration,String SubscriptionDescription){
        if(KEY==0){return false;}

        boolean isExists=false;
        TTaksa Obj;
        for(int i=0;i<Value.size();i++) {
            Obj = Value.get(i);

            if(Obj.KEY==KEY) {
                isExists=true;
                Obj.NAME=NAME;
                Obj.TIME=TIME;
                Obj.SubscriptionDuration=SubscriptionDuration;
                Obj.SubscriptionDescription=SubscriptionDescription;
            }
        }

        if(!isExists) {
            Obj = new TTaksa();

            Obj.KEY=KEY;
            Obj.NAME=NAME;
            Obj.TIME=TIME;
            Obj.SubscriptionDuration=SubscriptionDuration;
            Obj.SubscriptionDescription=SubscriptionDescription;

            Value.add(Obj);
            return true;
        }

        return false;
    }

    public void ParceJSON(String inValue){
        // Clearing first means the list reflects only this text. Malformed JSON leaves it empty,
        // and an element that is not an object stops parsing with the earlier rows kept.
        Value.clear();

        try {
            JSONObject jsonObject = new JSONObject(inValue);
            // A missing JTGO array leaves the list empty without error.
            JSONArray jsonOrders = jsonObject.optJSONArray("JTGO");

            if(jsonOrders != null){
                for (int i = 0; i < jsonOrders.length(); ++i) {

                    JSONObject row = jsonOrders.getJSONObject(i);

                    // Read through optString, which also gives a numeric JSON value as text. Rows
                    // whose KEY comes out 0 or below are skipped.
                    int KEY = EldeNoSettings.StrToInt(row.optString("KEY", "0"));
                    String NAME = row.optString("NAME","-");
                    String TIME = row.optString("TIME","-");
                    int SubscriptionDuration = EldeNoSettings.StrToInt(row.optString("SDU", "0"));
                    String SubscriptionDescription = row.optString("SDD","-");
                    if(KEY>0){
                        Add(KEY,NAME,TIME,SubscriptionDuration,SubscriptionDescription);
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
