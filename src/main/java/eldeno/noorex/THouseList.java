/*
 * Builds a list of house addresses from a JSON reply's "OBJ" array and finds entries in it by
 * numeric key; ParceJSON must fill Value before getHouseNameByKey can find anything.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class THouseList {
    public int position = 0;
    public List<TAddress> Value = null;

    THouseList()
    {
        Value = null;
        Value = new ArrayList<TAddress>();
    }


    /**
     * Linear scan that returns the first address whose KeyInt equals Key, or null when none does
     * or the list is empty.
     */
    public TAddress getHouseNameByKey(int Key)
    {
        TAddress address = null;
        for (int i=0;i<Value.size();i++)
        {
            address = Value.get(i);
            if (address.KeyInt==Key)
            {
                return address;
            }
        }
        return null;
    }


    /**
     * Returns true only when the whole array parsed; the list is cleared first, so on a
     * JSONException it keeps only the rows read before the bad one.
     */
    public boolean ParceJSON(String CommandString) {

        Value.clear();

        try {
            JSONObject jsonObject = new JSONObject(CommandString);
            // Getting JSON Array node
            JSONArray jsonHouse = jsonObject.getJSONArray("OBJ");

            // looping through All nodes
            for (int i = 0; i < jsonHouse.length(); i++) {
                JSONObject row = jsonHouse.getJSONObject(i);

                String KEY = row.optString("KEY", "");
                String House = row.optString("HOUSE", "");
                String Street = row.optString("STREET", "");
                double LAT = EldeNoSettings.StrToFloat(row.optString("LAT", "0"));
                double LON = EldeNoSettings.StrToFloat(row.optString("LON", "0"));
                int GEO = EldeNoSettings.StrToInt(row.optString("GEO", "0"));

                TAddress Obj = new TAddress();
                // The key is stored both as the original string and as its parsed int;
                // getHouseNameByKey compares only the int.
                Obj.KeyInt = EldeNoSettings.StrToInt(KEY);
                Obj.House = House;
                Obj.Address = Street;
                Obj.KEY = KEY;
                Obj.lat = LAT;
                Obj.lon = LON;
                Obj.GEO = GEO;

                Value.add(Obj);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
