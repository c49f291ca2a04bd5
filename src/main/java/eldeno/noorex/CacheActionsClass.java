/*
 * Queues user actions in memory until the server confirms them, and mirrors that queue into a
 * per-user JSON file. add gives each action a random MobileKey. getTCPPacket formats an action as
 * an "ACTI" packet line. CacheActionSetSync removes the action whose key the server confirmed and
 * then calls CacheActionsSaveUnSync. That method either deletes the file or starts a thread that
 * serializes the list. Every save request takes a new number under SaveLock, and a thread writes
 * only if its number is still the latest. CacheActionsLoadUnSync reads the file back and appends
 * the stored actions to the list.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import eldeno.noorex.utils.ExternalStorage;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.RandomValue;
import eldeno.noorex.utils.TypeUtils;

public class CacheActionsClass extends ExternalStorage {

    private String FileNameDef = "actionitems";
    private String CommandDef = "ACTI";
    /**
     * The list is guarded by synchronizing on the list itself in add, CacheActionSetSync and the
     * save thread.
     */
    public List<TCacheActionClass> CacheActionObject = null;
    private final Object SaveLock = new Object();
    /**
     * Counts save requests. The empty-list delete and each save thread take a new value, so a
     * thread that finishes late sees a newer number and skips its write. This keeps an old
     * snapshot from overwriting a newer one or recreating a deleted file.
     */
    private int SaveGeneration = 0;

    CacheActionsClass(){
        CacheActionObject = new ArrayList<TCacheActionClass>();
    }

    public class TCacheActionClass  {
        String Command = "BANK";
        int OrderKey = 0;
        int MobileKey = 0;
        String Date="";
        String PARAM1="";
        String PARAM2="";
        String PARAM3="";
        String PARAM4="";

        /**
         * Starts from CommandDef and appends each non-empty string or non-zero number as
         * KEY="value". For example, Command "BANK" with MobileKey 57 and everything else empty
         * gives ACTI CMD="BANK" MK="57".
         */
        public String getTCPPacket()
        {
            String s = CommandDef;

            if(Command.length()>0)
                s = s + " CMD=\""+Command+"\"";
            if(MobileKey!=0)
                s = s +" MK=\""+Integer.toString(MobileKey)+"\"";
            if(Date.length()>0)
                s = s +" DA=\""+Date+"\"";
            if(OrderKey!=0)
                s = s +" ORDERKEY=\""+Integer.toString(OrderKey)+"\"";
            if(PARAM1.length()>0)
                s = s+" PARAM1=\""+PARAM1+"\"";
            if(PARAM2.length()>0)
                s = s +" PARAM2=\""+PARAM2+"\"";
            if(PARAM3.length()>0)
                s = s +" PARAM3=\""+PARAM3+"\"";
            if(PARAM4.length()>0)
                s = s +" PARAM4=\""+PARAM4+"\"";
            return s;
        }
    }

    public boolean add(String Command, int OrderKey, String Date, String PARAM1, String PARAM2, String PARAM3, String PARAM4){
        TCacheActionClass item = new TCacheActionClass();
        item.Command = Command;
        item.Date = Date;
        // The random MobileKey is the identifier CacheActionSetSync later matches against the key
        // the server confirmed.
        item.MobileKey = RandomValue.getRandomValue();
        item.OrderKey = OrderKey;
        item.PARAM1 = PARAM1;
        item.PARAM2 = PARAM2;
        item.PARAM3 = PARAM3;
        item.PARAM4 = PARAM4;
        synchronized(CacheActionObject) {
            CacheActionObject.add(item);
        }
        return true;
    }
   //============== CACHE ==================

   public void CacheActionsSaveUnSync(int UserKey){

       if(CacheActionObject==null)
           return;
       // Builds the per-user file name; UserKey 5 gives "actionitems5.tmp".
       String FileName = FileNameDef + Integer.toString(UserKey)+".tmp";
       if(CacheActionObject.size()==0)
       {
           // Deleting under SaveLock with a bumped generation also cancels the write of any save
           // thread that is still pending.
           synchronized(SaveLock) {
               SaveGeneration++;
               deleteFile(FileName);
           }
           return;
       }
       try{
           AsyncTaskCacheActionsSaveUnSync s = new AsyncTaskCacheActionsSaveUnSync();
           s.FileName = FileName;
           synchronized(SaveLock) {
               // The number is taken before the thread starts, so later requests always receive
               // larger numbers than this thread holds.
               s.Generation = ++SaveGeneration;
           }
           s.start();
       }
       catch(IllegalThreadStateException e){}

       LogUtils.log("CacheActionObject " + Integer.toString(CacheActionObject.size()));

   }

    public class AsyncTaskCacheActionsSaveUnSync extends Thread
    {
        public String FileName = "";
        int Generation = 0;

        @Override
        public void run() {
            if(CacheActionObject==null)
                return;
            if(CacheActionObject.size()==0)
                return;

            // Builds by hand the {"ITEMS":[...]} text that CacheActionsLoadUnSync reads back.
            // Every field, numbers included, is written as a JSON string.
            String PrexistString = "{\"ITEMS\":[";

            int iCount = 0;
            // Serializes under the list lock so that concurrent add or remove calls cannot change
            // the list partway through the loop.
            synchronized(CacheActionObject) {

                for (int i = 0; i < CacheActionObject.size(); i++) {
                    TCacheActionClass Ci = CacheActionObject.get(i);
                    if (iCount > 0)
                        PrexistString = PrexistString + ",";
                    iCount++;
                    PrexistString = PrexistString + "{\"MobileKey\":\"" + Integer.toString(Ci.MobileKey) + "\",";
                    PrexistString = PrexistString + "\"OrderKey\":\"" + Integer.toString(Ci.OrderKey) + "\",";
                    PrexistString = PrexistString + "\"Command\":\"" + Ci.Command + "\",";
                    PrexistString = PrexistString + "\"Date\":\"" + Ci.Date+ "\",";
                    PrexistString = PrexistString + "\"PARAM1\":\"" + Ci.PARAM1+ "\",";
                    PrexistString = PrexistString + "\"PARAM2\":\"" + Ci.PARAM2+ "\",";
                    PrexistString = PrexistString + "\"PARAM3\":\"" + Ci.PARAM3+ "\",";
                    PrexistString = PrexistString + "\"PARAM4\":\"" + Ci.PARAM4+ "\"";
                    PrexistString = PrexistString + "}";
                }
            }
            PrexistString = PrexistString + "]}";
            // iCount stays 0 if the list was emptied between the size check and taking the lock;
            // in that case nothing is written.
            if(iCount==0)
                return;
            synchronized(SaveLock) {
                // Writes only if no newer save or delete has been requested since this thread was
                // created.
                if(Generation==SaveGeneration)
                    writeTextFile(FileName,PrexistString);
            }
        }
    }

    /**
     * Appends the cached actions to the current list instead of replacing it, so loading while
     * items are already queued adds the cached ones alongside them.
     */
    public void CacheActionsLoadUnSync(int UserKey){

        if (!isExternalStoragePresent())
            return;

        String FileName = FileNameDef + Integer.toString(UserKey)+".tmp";

        String PrexistString = readTextFile(FileName);

        // A missing or empty file leaves the list unchanged.
        if(PrexistString.length()==0)
            return;
        try {

            JSONObject o = new JSONObject(PrexistString);
            JSONArray Json_DI = o.getJSONArray("ITEMS");
            for (int i = 0; i < Json_DI.length(); i++) {
                JSONObject s = Json_DI.getJSONObject(i);
                TCacheActionClass R = new TCacheActionClass();
                // Missing keys get defaults; Command falls back to "SETS". The numeric keys were
                // written as strings and are parsed back with strToInt.
                R.Command = s.optString("Command", "SETS");
                R.Date = s.optString("Date", "");
                R.MobileKey = TypeUtils.strToInt(s.optString("MobileKey", "0"));
                R.OrderKey = TypeUtils.strToInt(s.optString("OrderKey", "0"));
                R.PARAM1 = s.optString("PARAM1", "");
                R.PARAM2 = s.optString("PARAM2", "");
                R.PARAM3 = s.optString("PARAM3", "");
                R.PARAM4 = s.optString("PARAM4", "");
                CacheActionObject.add(R);
            }


        } catch (JSONException e) {
            // Items parsed before a malformed entry stay in the list.
            e.printStackTrace();
        }

        LogUtils.log("CacheActionLoadUnSync " + Integer.toString(CacheActionObject.size()));
    }

    /**
     * Removes the first action whose MobileKey equals MobKey and saves the shortened list for
     * UserKey. Returns false if the list is empty or no key matches.
     */
    public boolean CacheActionSetSync(int MobKey, int UserKey){

        if(CacheActionObject==null)
            return false;
        if(CacheActionObject.size()==0)
            return false;
        for(int i=0;i < CacheActionObject.size();i++)
        {
            TCacheActionClass Ci = CacheActionObject.get(i);
            if(Ci.MobileKey==MobKey)
            {
                LogUtils.log("CacheActionSetSync " + Integer.toString(MobKey));
                synchronized(CacheActionObject) {
                    CacheActionObject.remove(Ci);
                }
                // Once the last action is removed, this save deletes the cache file instead of
                // writing it.
                CacheActionsSaveUnSync(UserKey);
                return true;
            }
        }
        return false;
    }

}
