/*
 * Gson binds a JSON object with "CMD" and a "DRIVERS" array of all-string driver records to this
 * class, and getDriverList converts each record into a typed DriverOnline through TypeUtils.
 * getDriverListFromJson chains both steps.
 */
package eldeno.noorex.entities;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eldeno.noorex.models.DriverOnline;
import eldeno.noorex.utils.TypeUtils;

public class DriverOnlineList {

    @SerializedName("CMD")
    private String cmd;
    @SerializedName("DRIVERS")
    private List<DriverOnlineStringValue> drivers;

    /**
     * Mirrors one driver record as raw strings; conversion to int, float and boolean happens only
     * in getDriverList.
     */
    protected class DriverOnlineStringValue{
        @SerializedName("KEY")
        private String key;
        @SerializedName("LAT")
        private String lat;
        @SerializedName("LON")
        private String lon;
        @SerializedName("INFO")
        private String info;
        @SerializedName("FREE")
        private String free;
    }

    public List<DriverOnline> getDriverList(){
        List<DriverOnline> driverOnlineList = new ArrayList<>();
        for (DriverOnlineStringValue driverOnlineStringValue: drivers) {
            driverOnlineList.add(
                    DriverOnline.builder()
                            .info(driverOnlineStringValue.info)
                            .isFree(TypeUtils.strToBool(driverOnlineStringValue.free))
                            .key(TypeUtils.strToInt(driverOnlineStringValue.key))
                            .lat(TypeUtils.strToFloat(driverOnlineStringValue.lat))
                            .lon(TypeUtils.strToFloat(driverOnlineStringValue.lon))
                            .build());
        }
        return driverOnlineList;
    }

    /**
     * Malformed JSON yields an empty list instead of an exception. So does a null Gson result,
     * which Gson returns for empty input.
     */
    public static List<DriverOnline> getDriverListFromJson(String json){
        DriverOnlineList driverOnlineList;
        try{
            driverOnlineList = new Gson().fromJson(json, DriverOnlineList.class);
        }
        catch (JsonSyntaxException e){
            return Collections.emptyList();
        }
        return driverOnlineList == null ? Collections.<DriverOnline>emptyList() : driverOnlineList.getDriverList();
    }
}
