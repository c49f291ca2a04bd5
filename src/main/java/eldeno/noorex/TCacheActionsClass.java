/*
 * Keeps a queue of pending actions, each tagged with a random MobileKey, and mirrors it into a
 * per-account JSON file. add appends to the queue, CacheActionsSaveUnSync writes it on a
 * background thread or deletes the file when the queue is empty, CacheActionsLoadUnSync appends
 * the file's rows back, and CacheActionSetSync removes one action by key and saves again. A
 * generation counter guarded by SaveLock lets only the newest save request write the file.
 */
package eldeno.noorex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCacheActionsClass extends TExternalStorage {

    /**
     * File name prefix; account 7 uses actionitems7.tmp.
     */
    private String FileNameDef="actionitems";

    private String CommandDef="ACTI";

    /**
     * Code that adds, removes or serializes entries synchronizes on this list.
     */
    public List<TCacheActionClass> CacheActionObject=null;

    private final Object SaveLock=new Object();

    /**
     * Bumped under SaveLock by every save or delete request; a writer thread writes only while its
     * captured value still matches.
     */
    private int SaveGeneration=0;

    TCacheActionsClass() { CacheActionObject =new ArrayList<TCacheActionClass>(); }

    /**
     * The random key is what CacheActionSetSync later matches on. Nothing is written to the file
     * here, and the method returns true whenever it returns.
     */
    public boolean add(String Command, int OrderKey, String Date, String PARAM1, String PARAM2, String PARAM3, String PARAM4)
    {
        boolean result=false;

        TCacheActionClass pCacheAction=new TCacheActionClass();

        pCacheAction.Command =Command;
        pCacheAction.Date =Date;
        pCacheAction.MobileKey =TRandomValue.GetRandomValue();

        pCacheAction.OrderKey =OrderKey;
        pCacheAction.PARAM1 =PARAM1;
        pCacheAction.PARAM2 =PARAM2;
        pCacheAction.PARAM3 =PARAM3;
        pCacheAction.PARAM4 =PARAM4;

        synchronized(CacheActionObject)
        {
            CacheActionObject.add(pCacheAction);
        }

        result=true;

        return result;
    }

    public void CacheActionsSaveUnSync(int AccountInnerKey) {

        if (CacheActionObject!=null)
        {
            String FileName=FileNameDef+Integer.toString(AccountInnerKey)+".tmp";

            if (CacheActionObject.size()==0)
            {
                // Bumping the generation together with the delete under one lock stops any writer
                // started earlier from recreating the file afterwards.
                synchronized (SaveLock)
                {
                    SaveGeneration++;
                    deleteFile(FileName);
                }
            }
            else
            {

                try {
                    AsyncTaskCacheActionsSaveUnSync UT = new AsyncTaskCacheActionsSaveUnSync();
                    UT.FileName =FileName;
                    synchronized (SaveLock)
                    {
                        // Example: saves A and B get generations 1 and 2; when A's thread reaches
                        // the write, 1 no longer equals 2, so A skips and older content never
                        // overwrites newer.
                        UT.Generation =++SaveGeneration;
                    }
                    UT.start();
                } catch (IllegalThreadStateException ex) {}

                if (EldeNoSettings.isPrintDebug)
                    EldeNoSettings.PrintDebug("====>CacheActionObject " + Integer.toString(CacheActionObject.size()));
            }
        }
    }

    public void CacheActionsLoadUnSync(int AccountInnerKey)
    {

        // Rows are appended to whatever the list already holds.
        if (isExternalStoragePresent()) {

            String FileName=FileNameDef+Integer.toString(AccountInnerKey)+".tmp";

            String JSON=readTextFile(FileName);
            if (JSON.length()!=0)
            {
                try {

                    JSONArray jsonOrders = new JSONObject(JSON).getJSONArray("ITEMS");

                    for (int i = 0; i < jsonOrders.length(); i++) {
                        JSONObject row = jsonOrders.getJSONObject(i);

                        TCacheActionClass OS=new TCacheActionClass();

                        // Missing fields fall back to defaults; a missing Command becomes SETS,
                        // not the BANK default of a new action.
                        OS.Command =row.optString("Command", "SETS");
                        OS.Date =row.optString("Date", "");

                        // Keys are saved as quoted strings, so they are read as text and
                        // converted.
                        OS.MobileKey =EldeNoSettings.StrToInt(row.optString("MobileKey", "0"));

                        OS.OrderKey =EldeNoSettings.StrToInt(row.optString("OrderKey", "0"));
                        OS.PARAM1 =row.optString("PARAM1", "");
                        OS.PARAM2 =row.optString("PARAM2", "");
                        OS.PARAM3 =row.optString("PARAM3", "");
                        OS.PARAM4 =row.optString("PARAM4", "");

                        CacheActionObject.add(OS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (EldeNoSettings.isPrintDebug)
                    EldeNoSettings.PrintDebug("====>CacheActionLoadUnSync " + Integer.toString(CacheActionObject.size()));
            }
        }
    }

    public boolean CacheActionSetSync(int MobileKey, int AccountInnerKey)
    {
        TCacheActionClass OS;

        boolean result=false;

        if (CacheActionObject==null)
            return result;

        if (CacheActionObject.size()==0)
            return result;

        // Only the first entry with a matching key is removed; the save that follows deletes the
        // file if it was the last one. False means no match or an empty list.
        for (int i=0; i<CacheActionObject.size(); i++)
        {
            OS=CacheActionObject.get(i);

            if (OS.MobileKey ==MobileKey)
            {
                if (EldeNoSettings.isPrintDebug)
                    EldeNoSettings.PrintDebug("====>CacheActionSetSync " + Integer.toString(MobileKey));
                synchronized(CacheActionObject)
                {
                    CacheActionObject.remove(OS);
                }
                CacheActionsSaveUnSync(AccountInnerKey);
                result=true;
                break;
            }
        }
        return result;
    }

    public class AsyncTaskCacheActionsSaveUnSync extends Thread {

        public String FileName="";

        int Generation=0;

        @Override
        public void run() {
            String JSON="";

            TCacheActionClass OS;
            int SyncCount=0;

            if (CacheActionObject==null)
                return;

            if (CacheActionObject.size()==0)
                return;

            // Built by hand in the layout CacheActionsLoadUnSync reads: an ITEMS array with both
            // keys as quoted numbers and text escaped by JSONObject.quote.
            JSON="{\"ITEMS\":[";

            synchronized(CacheActionObject)
            {
                for (int i=0;i<CacheActionObject.size(); i++)
                {
                    OS=CacheActionObject.get(i);

                    if (SyncCount>0) JSON+=",";
                    SyncCount++;

                    JSON+="{\"MobileKey\":\""+Integer.toString(OS.MobileKey)+"\",";
                    JSON+="\"OrderKey\":\""+Integer.toString(OS.OrderKey)+"\",";
                    JSON+="\"Command\":"+JSONObject.quote(OS.Command)+",";
                    JSON+="\"Date\":"+JSONObject.quote(OS.Date)+",";
                    JSON+="\"PARAM1\":"+JSONObject.quote(OS.PARAM1)+",";
                    JSON+="\"PARAM2\":"+JSONObject.quote(OS.PARAM2)+",";
                    JSON+="\"PARAM3\":"+JSONObject.quote(OS.PARAM3)+",";
                    JSON+="\"PARAM4\":"+JSONObject.quote(OS.PARAM4);
                    JSON+="}";

                }
            }

            JSON+="]}";

            // A list emptied after the size check leaves SyncCount at 0, so nothing is written.
            if (SyncCount!=0)
            {
                synchronized (SaveLock)
                {
                    // Holding SaveLock keeps this check and write from interleaving with a delete
                    // or a newer request.
                    if (Generation==SaveGeneration)
                        writeTextFile(FileName,JSON);
                }
            }
        }
    }

    public  class TCacheActionClass {

        String Command="BANK";
        int OrderKey=0;
        int MobileKey=0;
        String Date="";
        String PARAM1="";
        String PARAM2="";
        String PARAM3="";
        String PARAM4="";

        /**
         * Example: Command BANK, MobileKey 12 and the rest at defaults give ACTI CMD="BANK"
         * MK="12"; empty text fields and zero numbers are left out.
         */
        public String getTCPPacket()
        {
            String response;

            response=CommandDef;


            if (Command.length()>0) response=response+" CMD=\""+Command+"\"";
            if (MobileKey !=0) response=response+" MK=\""+Integer.toString(MobileKey) +"\"";
            if (Date.length()>0) response=response+" DA=\""+Date+"\"";
            if (OrderKey !=0) response=response+" ORDERKEY=\""+Integer.toString(OrderKey) +"\"";
            if (PARAM1.length()>0) response=response+" PARAM1=\""+PARAM1+"\"";
            if (PARAM2.length()>0) response=response+" PARAM2=\""+PARAM2+"\"";
            if (PARAM3.length()>0) response=response+" PARAM3=\""+PARAM3+"\"";
            if (PARAM4.length()>0) response=response+" PARAM4=\""+PARAM4+"\"";

            return response;
        }
    }
}
