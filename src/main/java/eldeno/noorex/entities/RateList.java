/*
 * Parses tariffs from the JSON "LIST" array into an id, a module type key and a name, and counts
 * tariffs per module type.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class RateList {
	public class TRate
	{
		public int id;
		public int moduleTypeKey;
		public String rateName;
	}
	
	public List<TRate> items = new ArrayList<TRate>();
	
	public void parceJSON(String jsonData)
	{
		// An empty string returns before clear() and keeps the previous tariffs. A JSON error
		// after clear() keeps only the records already read.
		if (jsonData.length() == 0) return;
		items.clear();
		try {
				JSONObject jObject = new JSONObject(jsonData);
				JSONArray jArray = jObject.getJSONArray("LIST");
				for (int i=0; i < jArray.length(); ++i)
			    {
					JSONObject rec = jArray.getJSONObject(i);
					TRate temp = new TRate();
					// Missing fields default to the name "---" and keys of 0.
					temp.rateName = rec.optString("NAME", "---");
					temp.id = TypeUtils.strToInt(rec.optString("RK", "0"));
					temp.moduleTypeKey = TypeUtils.strToInt(rec.optString("MK", "0"));
					items.add(temp);
			    }
			
		}
		catch (JSONException e)
		{
			LogUtils.log("RateList JSONException");
			e.printStackTrace();
		}
	}
	
	// Получение количества тарифов по типу модуля
	public int getCountByModuleType(int ModuleType)
	{
		// Counts tariffs whose moduleTypeKey matches. The result is 0 when there is no match or
		// the list is empty.
		int count = 0;
		for (int i=0; i < this.items.size(); i++)
		{
			if (this.items.get(i).moduleTypeKey == ModuleType)
				count++;
		}
		return count;
	}
	
}
