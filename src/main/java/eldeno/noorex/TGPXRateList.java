/*
 * Keeps the price rate rows for one rate and the price-change rules that arrive in the same JSON
 * reply, and persists that reply to external storage so it can be reloaded by account key.
 * ParceJSON replaces both lists and then calls CacheGPXRateListSaveUnSync, which deletes the cache
 * file when no rows were kept and otherwise writes the raw JSON on a background thread.
 * CacheGPXRateListLoadUnSync reads that file back and feeds it through ParceJSON. The lookup
 * methods scan Value while holding its monitor, and ParceJSON rebuilds Value under the same
 * monitor, so a lookup never sees a half-filled list.
 */
package eldeno.noorex;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TGPXRateList extends TExternalStorage {

    /**
     * Set only after a successful cache read in CacheGPXRateListLoadUnSync, and cleared at the
     * start of every ParceJSON call, so it stays true only until the next parse.
     */
    public boolean isLoadFromCache = false;

    /**
     * Holds the last JSON text that parsed without error; volatile because the background save
     * thread reads it after ParceJSON sets it.
     */
    private volatile String GPXRateStringJSON = "";
    /**
     * Also serves as the lock for every read and rebuild of the rate rows, so it must not be
     * swapped for a new list while other threads may hold it.
     */
    public List<TGPXRate> Value = null;

    public List<TGPXCalcChangePrice> CalcChangePriceList = null;

    /**
     * One price-change rule from the "GPXCCP" array; Rate is copied from the reply's top-level
     * RATE, not from the row.
     */
    public class TGPXCalcChangePrice
    {
        int UniKey;
        int Rate;
        int GPXCalcType1;
        int GPXCalcType2;
        float MinCountElement;
        float NewPrice;

    }

    /**
     * One rate row; ValueFrom..ValueTo is the range a value must fall in, and a ValueTo of 0
     * leaves the range open at the top; ZoneKey 0 marks a row that other zones fall back to.
     */
    public class TGPXRate
    {
        int Key;
        int Rate;
        int GPXCalcType;
        int ZoneKey;
        double ValueFrom;
        double ValueTo;
        double Price;
        double ValueFrom2;
        double ValueTo2;
        double Price2;
        double AddFixedPrice;
        double AddFixedPriceX;
    }

    /**
     * Both lists are created here and never reassigned in this class, so their monitors stay valid
     * for the object's lifetime.
     */
    TGPXRateList()
    {
        Value = null;
        Value = new ArrayList<TGPXRate>();

        CalcChangePriceList = null;
        CalcChangePriceList = new ArrayList<TGPXCalcChangePrice>();
    }

    /**
     * Counts the rows whose Rate equals the argument; 0 when none match or the list is empty.
     */
    public int GetCountGPXRates(int Rate)
    {
        int res = 0;
        synchronized (Value) {
            for(int i=0; i<Value.size();i++) {
                TGPXRate Obj = (TGPXRate)Value.get(i);
                if (Obj.Rate == Rate)
                {
                    res++;
                }
            }
        }
        return res;
    }

    /**
     * Same as GetCountGPXRates, but a row must also match GPXCalcType.
     */
    public int GetCountGPXRatesByType(int Rate, int GPXCalcType)
    {
        int res = 0;
        synchronized (Value) {
            for(int i=0; i<Value.size();i++) {
                TGPXRate Obj = (TGPXRate)Value.get(i);
                if ((Obj.Rate == Rate) && (Obj.GPXCalcType == GPXCalcType))
                {
                    res++;
                }
            }
        }
        return res;
    }


    /**
     * Returns the row for this rate and type whose range holds CurrentValue, preferring a row for
     * ZoneKey itself and otherwise falling back to a zone-0 row; null when neither exists.
     * Example: rows zone 0 [0,10] and zone 3 [0,10]; value 4 with ZoneKey 3 returns the zone-3
     * row, with ZoneKey 5 returns the zone-0 row.
     */
    public TGPXRate GetPriceGPXRates(int Rate, int GPXCalcType, double CurrentValue, int ZoneKey)
    {
        TGPXRate res = null;
        TGPXRate res2 = null;
        boolean isExists = false;

        synchronized (Value) {
            for(int i=0; i<Value.size();i++) {
                TGPXRate Obj = (TGPXRate)Value.get(i);
                // Both bounds are inclusive, so a value equal to one row's ValueTo and the next
                // row's ValueFrom matches whichever of them comes first.
                if ((Obj.Rate == Rate) && (Obj.GPXCalcType == GPXCalcType) && (Obj.ValueFrom<=CurrentValue) &&
                        ((Obj.ValueTo>=CurrentValue) || (Obj.ValueTo==0)))
                {
                    if (EldeNoSettings.isPrintDebug) {
                        EldeNoSettings.PrintDebug("======>GetPriceGPXRates " + Integer.toString(ZoneKey) + " " + Integer.toString(Obj.ZoneKey) + " " + Double.toString(Obj.Price));
                    }

                    // The first exact zone match ends the scan; when ZoneKey is 0, zone-0 rows
                    // land here as exact matches, not in the fallback branch.
                    if (ZoneKey==Obj.ZoneKey)
                    {
                        res = Obj;
                        isExists = true;
                        break;
                    }
                    else if ((ZoneKey!=0) && (Obj.ZoneKey==0))
                    {
                        // Overwritten on each later zone-0 match, so the fallback is the last
                        // matching zone-0 row in list order.
                        res2 = Obj;
                    }
                }
            }
        }

        // Used only when no exact zone row matched; res2 is still null when no zone-0 row matched
        // either.
        if (!isExists)
        {
            res = res2;
        }

        return res;
    }


    /**
     * Returns the largest ValueFrom among this rate and type's rows for ZoneKey, falling back to
     * the largest among zone-0 rows; 0 when neither has a positive ValueFrom.
     */
    public double GetMaxValueFromGPXRates(int Rate, int GPXCalcType, int ZoneKey)
    {
        double res = 0;
        double res2 = 0;
        boolean isExists = false;

        synchronized (Value) {
            for(int i=0; i<Value.size();i++) {
                TGPXRate Obj = (TGPXRate)Value.get(i);
                if ((Obj.Rate == Rate) && (Obj.GPXCalcType == GPXCalcType))
                {
                    if (ZoneKey==Obj.ZoneKey)
                    {
                        // The running maximum starts at 0 and the test is strict, so rows with
                        // ValueFrom 0 never set isExists. Example: zone 3 has only a row from 0,
                        // zone 0 has rows from 0 and 10; the call for zone 3 returns 10.
                        if (Obj.ValueFrom>res)
                        {
                            res = Obj.ValueFrom;
                            isExists = true;
                        }
                    }
                    else if ((ZoneKey!=0) && (Obj.ZoneKey==0))
                    {
                        if (Obj.ValueFrom>res2)
                        {
                            res2 = Obj.ValueFrom;
                        }
                    }
                }
            }

        }

        // Falls back to the zone-0 maximum whenever the zone itself gave no positive ValueFrom.
        if (!isExists)
        {
            res = res2;
        }

        return res;
    }

    /**
     * Replaces both lists from a reply holding RATE, a "RATES" array and a "GPXCCP" array, then
     * saves the reply text to the cache for AccountInnerKey.
     */
    public void ParceJSON(String inValue, int AccountInnerKey) {
        if (isLoadFromCache) {
            isLoadFromCache = false;
        }
        // Blanked first so a save thread that runs while this parse is in progress writes nothing;
        // it gets the new text only after both arrays parse.
        GPXRateStringJSON = "";

        try {
            JSONObject jsonObject = new JSONObject(inValue);
            // A single rate number for the whole reply, stamped on every row below; a missing RATE
            // gives 0.
            int Rate = EldeNoSettings.StrToInt(jsonObject.optString("RATE", "0"));
            // Getting JSON Array node
            JSONArray jsonOrders = jsonObject.getJSONArray("RATES");


            synchronized (Value) {
                // Cleared before parsing, so a JSONException from a later row leaves only the rows
                // read before it.
                Value.clear();

                // looping through All nodes
                for (int i = 0; i < jsonOrders.length(); i++) {
                    JSONObject row = jsonOrders.getJSONObject(i);

                    TGPXRate pGPXRate = new TGPXRate();

                    pGPXRate.Key = EldeNoSettings.StrToInt(row.optString("PK", "0"));
                    pGPXRate.GPXCalcType = EldeNoSettings.StrToInt(row.optString("CT", "0"));
                    pGPXRate.ZoneKey = EldeNoSettings.StrToInt(row.optString("ZK", "0"));
                    // Numeric fields arrive as strings and each absent field reads as 0;
                    // StrToFloat's result is widened into the double fields.
                    pGPXRate.ValueFrom = EldeNoSettings.StrToFloat(row.optString("VF", "0"));
                    pGPXRate.ValueTo = EldeNoSettings.StrToFloat(row.optString("VT", "0"));
                    pGPXRate.Price = EldeNoSettings.StrToFloat(row.optString("PR", "0"));
                    pGPXRate.ValueFrom2 = EldeNoSettings.StrToFloat(row.optString("VF2", "0"));
                    pGPXRate.ValueTo2 = EldeNoSettings.StrToFloat(row.optString("VT2", "0"));
                    pGPXRate.Price2 = EldeNoSettings.StrToFloat(row.optString("PR2", "0"));
                    pGPXRate.AddFixedPrice = EldeNoSettings.StrToFloat(row.optString("AF", "0"));
                    pGPXRate.AddFixedPriceX = EldeNoSettings.StrToFloat(row.optString("AX", "0"));
                    pGPXRate.Rate = Rate;

                    // Rows without a positive PK are parsed but not kept.
                    if (pGPXRate.Key > 0) {
                        Value.add(pGPXRate);
                    }
                }
            }

            // Reached after Value is already rebuilt, so a reply lacking "GPXCCP" keeps the new
            // rates, leaves the old rules untouched and ends in the catch below.
            JSONArray jsonCalcChangePrice = jsonObject.getJSONArray("GPXCCP");

            synchronized (CalcChangePriceList) {
                CalcChangePriceList.clear();

                // looping through All nodes
                for (int i = 0; i < jsonCalcChangePrice.length(); i++) {
                    JSONObject row = jsonCalcChangePrice.getJSONObject(i);

                    TGPXCalcChangePrice pGPXCalcChangePrice = new TGPXCalcChangePrice();

                    pGPXCalcChangePrice.UniKey = EldeNoSettings.StrToInt(row.optString("PK", "0"));
                    pGPXCalcChangePrice.GPXCalcType1 = EldeNoSettings.StrToInt(row.optString("G1", "0"));
                    pGPXCalcChangePrice.GPXCalcType2 = EldeNoSettings.StrToInt(row.optString("G2", "0"));
                    pGPXCalcChangePrice.MinCountElement = EldeNoSettings.StrToFloat(row.optString("MI", "0"));
                    pGPXCalcChangePrice.NewPrice = EldeNoSettings.StrToFloat(row.optString("PR", "0"));
                    pGPXCalcChangePrice.Rate = Rate;

                    if (pGPXCalcChangePrice.UniKey > 0) {
                        CalcChangePriceList.add(pGPXCalcChangePrice);
                    }
                }

                if (EldeNoSettings.isPrintDebug) {
                    EldeNoSettings.PrintDebug("=====>GPXCCP ");
                }

            }



        } catch (JSONException e) {
            // Leaves without touching the cache, and GPXRateStringJSON stays blank.
            e.printStackTrace();
            return;
        }

        // Set only after both arrays parsed, since the save thread writes exactly this text.
        GPXRateStringJSON = inValue;
        CacheGPXRateListSaveUnSync(AccountInnerKey);
    }




    /**
     * Keyed by account so each account has its own file; an empty Value removes that file at once,
     * a non-empty one is written on a new thread so the caller does not wait on storage.
     */
    public void CacheGPXRateListSaveUnSync(int AccountInnerKey)
    {
        if (Value==null)
        {
            return;
        }

        // AccountInnerKey 42 gives "rateitem42.tmp".
        final String FileName = "rateitem"+ Integer.toString(AccountInnerKey)+".tmp";

        // No kept rows means nothing worth reloading, so a stale file from an earlier reply is
        // removed instead.
        if (Value.size()==0)
        {
            if (isExternalStoragePresent())
            {
                String DirStr = Environment.getExternalStorageDirectory().getPath()+"/o-taxi/";
                File file = new File(DirStr+FileName);
                file.delete();

                if (EldeNoSettings.isPrintDebug) {
                    EldeNoSettings.PrintDebug("Delete file " + DirStr + FileName);
                }
            }
        }
        else
        {
            // The thread writes whatever GPXRateStringJSON holds when it runs, which a later
            // ParceJSON may have replaced.
            Thread t = new Thread(new Runnable() {
                String p = FileName;
                public void run() {
                    AsyncTaskGPXRateListSaveUnSync(p);
                }
            });
            t.start();

            if (EldeNoSettings.isPrintDebug) {
                EldeNoSettings.PrintDebug("====>CacheGPXRateListSaveUnSync " + Integer.toString(Value.size()));
            }
        }
    }

    /**
     * Writes the stored JSON into the cache directory, creating the directory first when needed;
     * any IOException is only reported in debug output.
     */
    private void AsyncTaskGPXRateListSaveUnSync(String FileName)
    {
        // Read once into a local so the length check and the write use the same text.
        String json = GPXRateStringJSON;

        if (json.length()==0)
        {
            return;
        }

        if (isExternalStoragePresent())
        {
            try {
                String DirStr = Environment.getExternalStorageDirectory().getPath()+"/o-taxi/";
                File dir = new File (DirStr);
                boolean isMakeDirectory = false;
                if(!dir.exists()) {
                    if (dir.mkdirs()) {
                        isMakeDirectory = true;
                    } else {
                        isMakeDirectory = false;
                    }
                } else {
                    isMakeDirectory = true;
                }
                if (!isMakeDirectory)
                {
                    return;
                }
                // An unwritable directory skips the write without any message.
                if (dir.canWrite() )
                {
                    File gpxfile = new File(DirStr, FileName);
                    // FileWriter without an append flag replaces the previous file contents.
                    FileWriter gpxwriter = new FileWriter(gpxfile);
                    BufferedWriter out = new BufferedWriter(gpxwriter);
                    try {
                        out.write(json);
                        out.flush();
                    } finally {
                        out.close();
                    }

                    if (EldeNoSettings.isPrintDebug) {
                        EldeNoSettings.PrintDebug("=====> GPXRateList Write file " + FileName);
                    }
                }
            } catch (IOException e) {
                if (EldeNoSettings.isPrintDebug) {
                    EldeNoSettings.PrintDebug("Write file error " + FileName);
                }
            }
        }
    }

    /**
     * Reloads the cached reply for an account; a missing directory, an unreadable or missing file
     * (FileNotFoundException is an IOException) or an empty file leaves both lists as they were.
     */
    public void CacheGPXRateListLoadUnSync(int AccountInnerKey)
    {
        if (isExternalStoragePresent())
        {
            String JSON = "";
            final String FileName = "rateitem"+ Integer.toString(AccountInnerKey)+".tmp";
            try {
                String DirStr = Environment.getExternalStorageDirectory().getPath()+"/o-taxi/";
                File dir = new File (DirStr);
                if(dir.exists()) {
                    File file = new File(dir, FileName);
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    try {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines are joined without separators, which JSON parsing does not
                            // need.
                            JSON += line;
                        }
                    } finally {
                        br.close();
                    }
                } else {
                    return;
                }
            } catch (IOException e) {
                if (EldeNoSettings.isPrintDebug) {
                    EldeNoSettings.PrintDebug("Read file error "+FileName);
                }
                return;
            }
            if (JSON.length()!=0)
            {
                // Parsing also saves the text back to the same file when rows were kept.
                ParceJSON(JSON, AccountInnerKey);
                if (EldeNoSettings.isPrintDebug) {
                    EldeNoSettings.PrintDebug("====>CacheGPXRateListLoadUnSync " + Integer.toString(Value.size()));
                }
                // Set after ParceJSON, which clears the flag as its first step; it is set whenever
                // the file had content, even if parsing failed.
                isLoadFromCache = true;
            }
        }
    }




}
