/*
 * Stores radii keyed by order status and object type, parsed from a top-level JSON array of
 * records with fields "OS", "R" and "O", and looks up a radius by both keys.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

/***
 * Список радиусов по статусам заказа и типам объектов.
 */
public class RateOrderStateList {
	 
	   /**
	    * The fields have package access, so outside this package only getRadiusByOrderState reads
	    * them.
	    */
	   public class RateOrderStateItem
	   {
		   int OrderStateKey; 
		   int Radius;
		   int Object;
	   }
	   
	   public List<RateOrderStateItem> Value;
	   public RateOrderStateList()
	   {
		   Value = new ArrayList<RateOrderStateItem>();
	   }
	   
	   public void parceJSON(String jsonData)
	   {
		   // The list is cleared before the empty check, so an empty string leaves it empty,
		   // unlike RateList.parceJSON.
		   Value.clear();
		   if (jsonData.length() == 0) return;
			try {
				JSONArray jsonArray = new JSONArray(jsonData);
				for (int i=0; i<jsonArray.length(); ++i)
				{
					JSONObject rec = jsonArray.getJSONObject(i);
					RateOrderStateItem temp = new RateOrderStateItem();
					temp.OrderStateKey = TypeUtils.strToInt(rec.optString("OS", "0"));
					temp.Radius = TypeUtils.strToInt(rec.optString("R", "0"));
					temp.Object = TypeUtils.strToInt(rec.optString("O", "0"));
					Value.add(temp);
				}
				
			}
			catch (JSONException e)
			{
				LogUtils.log("RateList JSONException");
				e.printStackTrace();
			}   
	   }
	   
	   // Получение радиуса по id статуса и типу объекта
	   public int getRadiusByOrderState(int orderState, int objectType)
	   {
		   // The first entry matching both status and object type wins. No match gives 0, the same
		   // radius a missing "R" field parses to.
		   for (int i=0; i<Value.size(); i++)
		   {
			   RateOrderStateItem _rose = Value.get(i);
			   if (_rose.OrderStateKey == orderState && _rose.Object == objectType)
				   return _rose.Radius;
		   }
		   return 0;
	   }
	   
}
