package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTaksaInfoGroup {
    String GROUPNAME;
    public List<TTaksaInfo> GROUPLIST;

    TTaksaInfoGroup(){
        GROUPNAME="";
        GROUPLIST = new ArrayList<TTaksaInfo>();
    }

    /**
     * Deep copy: each item is copied, so edits to this group never reach the source group.
     */
    TTaksaInfoGroup(TTaksaInfoGroup NewGroup){
        GROUPNAME=NewGroup.GROUPNAME;
        GROUPLIST = new ArrayList<TTaksaInfo>();

        for(int i=0;i<NewGroup.GROUPLIST.size();i++) {
            GROUPLIST.add(new TTaksaInfo(NewGroup.GROUPLIST.get(i)));
        }
    }

    /**
     * A missing GROUPLIST gives an empty list. If an element is not an object, the exception is
     * caught and the items before it are kept.
     */
    TTaksaInfoGroup(JSONObject jsonObject) {
        GROUPNAME=jsonObject.optString("GROUPNAME","");
        GROUPLIST = new ArrayList<TTaksaInfo>();

        try {
            JSONArray jsonArray = jsonObject.optJSONArray("GROUPLIST");

            if(jsonArray != null){
                for (int i = 0; i < jsonArray.length(); ++i) {
                    GROUPLIST.add(new TTaksaInfo(jsonArray.getJSONObject(i)));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
