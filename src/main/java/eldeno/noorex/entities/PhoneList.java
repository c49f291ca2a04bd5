/*
 * Holds the phone numbers parsed from a JSON object whose "LIST" array has one record per phone,
 * each with a main flag and a number.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.TypeUtils;

public class PhoneList {
	public class Phone
	{
		public boolean isMain;
		public String NUMTEL;
	
		/**
		 * Copy constructor. add stores such a copy, not the caller's object.
		 */
		public Phone(Phone phone)
		{
			isMain = phone.isMain;
			NUMTEL = phone.NUMTEL;
		}
		public Phone()
		{
			isMain = false;
		}
	}
	
	   public List<Phone> Value = null;
	   public void add(Phone phone)
	   { Value.add(new Phone(phone));  }
	   
	   public PhoneList()
	   {
		   Value = null;
		   Value = new ArrayList<Phone>();
	   }
	   
	   public void parceJSON(String json)
		{
			// The list is cleared first, so malformed JSON leaves it empty or holding only the
			// records read before the failing one. The exception is only printed.
			Value.clear();
			try {
			        JSONObject jObject = new JSONObject(json);
			        JSONArray jArray = jObject.getJSONArray("LIST");
			        
			        for (int i=0; i < jArray.length(); ++i)
			        {
			        	JSONObject rec = jArray.getJSONObject(i);					
						Phone temp = new Phone();
						temp.isMain = TypeUtils.strToBool(rec.optString("ISMAIN", "0"));
						temp.NUMTEL = rec.optString("PHONE", "");
						Value.add(temp);
			        }
			    } catch (JSONException e) {
			        e.printStackTrace();
			    }
		}
}
