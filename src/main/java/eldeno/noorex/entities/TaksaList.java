/*
 * Keeps a list of Taksa entries keyed by KEY and fills it from a JSON reply. parceJSON empties the
 * list, reads each object of the "JTGO" array and passes those with a positive KEY to add. add
 * updates entries with the same KEY in place or appends a new one.
 */
package eldeno.noorex.entities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.models.Taksa;
import eldeno.noorex.utils.TypeUtils;

public class TaksaList
{
    public List<Taksa> Value = new ArrayList<Taksa>();

    public boolean add(int _KEY,  String _NAME, String _TIME, int _SubscriptionDuration, String _SubscriptionDescription)
    {

        // A KEY of 0 is never stored; add returns false for it.
        if ( _KEY==0 )
            return false;

        boolean exists = false;

        // The scan does not stop at a match, so every entry with this KEY is updated. The return
        // value is true only when a new entry is appended.
        for (int i = 0; i < Value.size(); i++) {
            Taksa zr = Value.get(i);

            if (zr.KEY==_KEY) {
                zr.NAME = _NAME;
                zr.TIME = _TIME;
                zr.SubscriptionDuration = _SubscriptionDuration;
                zr.SubscriptionDescription = _SubscriptionDescription;

                exists = true;
            }
        }

        if (exists==false){
            Taksa z = new Taksa();
            z.KEY = _KEY;
            z.NAME = _NAME;
            z.TIME = _TIME;
            z.SubscriptionDuration = _SubscriptionDuration;
            z.SubscriptionDescription = _SubscriptionDescription;


            Value.add(z);

            return true;
        }

        return false;
    }

    public void parceJSON(String JSON)
    {
        // Because the list is cleared first, a missing "JTGO" array or unparsable text leaves it
        // empty. A failure partway through the array keeps the entries added before it.
        Value.clear();

        try {
            JSONObject obj = new JSONObject(JSON);
            JSONArray notes = obj.optJSONArray("JTGO");
            if (notes == null) {
                return;
            }

            for (int i = 0; i <notes.length(); i++) {
                JSONObject jo_inside = notes.getJSONObject(i);

                // Missing fields fall back to defaults. A missing KEY becomes 0, and that entry is
                // skipped below.
                int _KEY = TypeUtils.strToInt(jo_inside.optString("KEY", "0") );
                String _NAME = jo_inside.optString("NAME", "-");
                String _TIME = jo_inside.optString("TIME", "-");
                int _SubscriptionDuration = TypeUtils.strToInt(jo_inside.optString("SDU", "0") );
                String _SubscriptionDescription = jo_inside.optString("SDD", "-");

                if (_KEY>0) {
                    add(_KEY, _NAME, _TIME, _SubscriptionDuration, _SubscriptionDescription);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }
    }
}
