/*
 * Parses house addresses from the "OBJ" array of a JSON object into value and looks them up by
 * integer key. parceFromJson replaces the list with one Address per entry, and getHouseNameByKey
 * searches that list.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.models.Address;
import eldeno.noorex.utils.TypeUtils;

public class HouseList {
    public int position=0;
    public List<Address> value;
    public HouseList(){
        this.value = new ArrayList<>();
    }

    /**
     * Linear search that returns the first Address whose keyInt matches, or null when none does;
     * with duplicate keys the earliest entry wins.
     */
    public Address getHouseNameByKey(int enteredAddressKey){
        for (int i = 0; i < value.size(); i++) {
            if (value.get(i).keyInt == enteredAddressKey)
                return value.get(i);
        }
        return null;
    }

    public boolean parceFromJson(String jStr) {
        boolean result;
        // The list is cleared before parsing, so after a JSONException it holds only the entries
        // read before the failure, or nothing.
        value.clear();
        try {
            JSONObject jsonObjectS = new JSONObject(jStr);
            JSONArray jsonArray = jsonObjectS.getJSONArray("OBJ");
            JSONObject jsonObject;
            String vKey, vHouse, vStreet;
            double vLat, vLon;
            int vCityId;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                vKey = jsonObject.optString("KEY", "");
                vHouse = jsonObject.optString("HOUSE", "");
                vStreet = jsonObject.optString("STREET", "");
                // Coordinates use lowercase "lat" and "lon" keys, unlike the other fields, and
                // default to 0.
                vLat = TypeUtils.strToFloat(jsonObject.optString("lat", "0"));
                vLon = TypeUtils.strToFloat(jsonObject.optString("lon", "0"));
                vCityId = TypeUtils.strToInt(jsonObject.optString("GEO", "0"));

                Address houseNameItem = new Address();
                // keyInt and key both come from the same "KEY" string, so integer lookups depend
                // on that string converting through TypeUtils.strToInt.
                houseNameItem.keyInt = (TypeUtils.strToInt(vKey));
                houseNameItem.house = (vHouse);
                houseNameItem.street = (vStreet);
                houseNameItem.key = (vKey);
                houseNameItem.latitude = (vLat);
                houseNameItem.lontitude = (vLon);
                houseNameItem.cityId = vCityId;

                value.add(houseNameItem);
            }

            result = true;

        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
