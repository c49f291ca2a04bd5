/*
 * Named group of TaksaInfo records, built empty, as a deep copy of another group, or from a JSON
 * object with GROUPNAME and GROUPLIST.
 */
package eldeno.noorex.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaksaInfoGroup {
    public String groupname;
    public List<TaksaInfo> grouplist;

    TaksaInfoGroup(){
        groupname="";
        grouplist = new ArrayList<TaksaInfo>();
    }

    /**
     * Each record is copied into a new TaksaInfo, so editing this group's records leaves the
     * source group's unchanged.
     */
    public TaksaInfoGroup(TaksaInfoGroup NewGroup){
        groupname=NewGroup.groupname;
        grouplist = new ArrayList<TaksaInfo>();

        for(int i=0;i<NewGroup.grouplist.size();i++) {
            grouplist.add(new TaksaInfo(NewGroup.grouplist.get(i)));
        }
    }

    public TaksaInfoGroup(JSONObject jsonObject) {
        groupname=jsonObject.optString("GROUPNAME","");
        grouplist = new ArrayList<TaksaInfo>();

        // A missing GROUPLIST gives an empty list. An element that is not an object throws
        // JSONException, which is caught, and the records before it are kept.
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("GROUPLIST");

            if(jsonArray != null){
                for (int i = 0; i < jsonArray.length(); ++i) {
                    grouplist.add(new TaksaInfo(jsonArray.getJSONObject(i)));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
