/*
 * Keeps an in-memory list of ads keyed by id. parceJson reads the ADS array of a JSON reply and
 * passes each entry with a positive KEY to add. add overwrites the matching ad or appends a new
 * one tagged with the given account key.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.models.Ads;
import eldeno.noorex.utils.TypeUtils;

public class AdsList {
	public List<Ads> value = new ArrayList<Ads>();
    
    /**
     * Updates an existing ad or adds a new one.
     * Returns true only when a new ad was added.
     */
    public boolean add(int aKey, String aSerialNumber,String aAdText, int aAccountInnerKey)
    {    	
    	if (aKey == 0) return false;
    	boolean flag = false;
    	
        for (int i = 0; i < value.size(); i++)
        { 
            Ads ord =  value.get(i);
            // The loop does not stop at the first match, so every entry with this id gets the new
            // values.
            if (ord.id == aKey) 
            {
            	synchronized(value) 
            	{
	            	ord.title = aSerialNumber;            	
	            	ord.text = aAdText;
	            	ord.account = aAccountInnerKey;
	            	flag = true;
            	}
            }
        }
        if (!flag) {
        	Ads ord = new Ads();
            ord.id = aKey;
        	ord.title = aSerialNumber;            	
        	ord.text = aAdText;
        	ord.account = aAccountInnerKey;
        	synchronized(value) 
        	{
        		value.add(ord);
        		return true;
        	}
        }
        return false;
    }
    
	public boolean parceJson(String aRequest,int aAccountInnerKey){
		boolean flag = false;
		JSONObject json;
		JSONArray items;
		try {

			json = new JSONObject(aRequest);
			items = json.getJSONArray("ADS");

			for (int i = 0; i < items.length(); i++) {

				JSONObject item = items.getJSONObject(i);

				int key = TypeUtils.strToInt(item.optString("KEY", "0"));
				String sn = item.optString("SN", "-");
				String text = item.optString("AT", "-");
				// Each '^' in the ad text becomes a double quote.
				text = text.replace("^", "\"");

				if (key > 0) {
					if (add(key, sn, text,aAccountInnerKey)) flag = true;
				}
				
			}

		} catch (JSONException e) {
			// A JSON error stops parsing; ads added before it remain, and the result reflects only
			// them.
			e.printStackTrace();
		}
		return flag;
	}

}
