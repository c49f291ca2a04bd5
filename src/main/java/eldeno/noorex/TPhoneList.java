/*
 * Holds phone numbers parsed from the "LIST" array of a JSON object, each entry flagged as main or
 * not.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPhoneList {

	public List<TPhone> Value = null;
	
	/**
	 * Stores a copy, so later changes to pPhone do not reach the list.
	 */
	public void add(TPhone pPhone){
        Value.add(new TPhone(pPhone));
	}
	
	TPhoneList(){
		Value = null;
		Value = new ArrayList<TPhone>();
	}
	
	/**
	 * The list is cleared first, and rows are added one at a time. On a JSON error the rows read
	 * before the failure stay. A missing ISMAIN counts as "0" and a missing PHONE as "".
	 */
	public void ParceJSON(String inValue){
		Value.clear();
		try {
			JSONObject json = new JSONObject(inValue);
            JSONArray jsonOrders = json.getJSONArray("LIST");
            int Length = jsonOrders.length();
            for( int i = 0; i < Length; i++ )
            {	
				JSONObject row = jsonOrders.getJSONObject(i);	
				TPhone pPhone = new TPhone();
                pPhone.isMain = EldeNoSettings.StrToBool(row.optString("ISMAIN","0"));
				pPhone.NUMTEL = row.optString("PHONE","");
				Value.add(pPhone);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	public class TPhone{
		boolean isMain;
		String NUMTEL;
        public TPhone(TPhone pPhone){
            isMain = pPhone.isMain;
            NUMTEL = pPhone.NUMTEL;
        }
        /**
         * NUMTEL stays null until it is set.
         */
        public TPhone(){
            isMain = false;
        }
	}
	
}
