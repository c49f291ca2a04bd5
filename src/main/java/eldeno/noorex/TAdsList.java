/*
 * Keeps a list of TAds entries keyed by a nonzero integer KEY. ParceJSON reads each row of a JSON
 * "ADS" array and passes it to Add, which either updates the entry with that KEY or appends a new
 * one.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TAdsList {
	public List <TAds> Value;
	TAdsList(){
		Value = null;
		Value = new ArrayList <TAds>();
	}
	/**
	 * Returns true only when a new entry is appended. A KEY of 0 is rejected, and an existing KEY
	 * has its SN, AT and Account overwritten with a false result; every entry with that KEY is
	 * updated, not only the first.
	 */
	public boolean Add(int KEY,String SN,String AT,int Account){
		if(KEY==0)
			return false;
		boolean isExists = false;
		for(int i=0;i<Value.size();i++){
			TAds Obj =  (TAds)Value.get(i);
			if(Obj.KEY==KEY){
				isExists = true;
				synchronized(Value){
					Obj.SN = SN;
					Obj.AT = AT;
					Obj.Account = Account;
				}
			}
		}
		if(!isExists){
			TAds Obj = new TAds();
			Obj.KEY = KEY;
			Obj.SN = SN;
			Obj.AT = AT;
			Obj.Account = Account;
			synchronized(Value){
				Value.add(Obj);
			}
			return true;
		}
		return false;
	}
	/**
	 * Returns true if at least one row appended a new entry. A malformed document stops parsing
	 * after the stack trace is printed, and entries added before that point stay in the list.
	 */
	public boolean ParceJSON(String inValue,int Account){
		boolean res = false;
		try {
			JSONObject jsonObject = (JSONObject) new JSONObject(inValue);
			JSONArray jsonOrders = jsonObject.getJSONArray("ADS");
			for (int i1 = 0; i1 < jsonOrders.length(); i1++) {
				JSONObject row = jsonOrders.getJSONObject(i1);
				// A missing KEY defaults to "0", so that row is skipped by the check below.
				int	KEY = EldeNoSettings.StrToInt(row.optString("KEY", "0"));
				String	SN = row.optString("SN", "-");
				String	AT = row.optString("AT", "-");
				AT = AT.replace('^', '\"');
				if(KEY>0){
					if (Add(KEY, SN, AT, Account))
						res = true;
				}
			}
		} catch (JSONException e) {e.printStackTrace();}
		return res;
	}
}
