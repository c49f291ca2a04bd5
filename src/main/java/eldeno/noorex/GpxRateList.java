/*
 * Holds the fare rate table for one rate, read from server JSON. It contains price bands ("RATES")
 * and calculation-type change rules ("GPXCCP"), and the query methods select bands by rate,
 * calculation type, zone and value. After a successful parse, parceJSON keeps the raw text and
 * starts a background thread that writes it to rateitem<CacheIDX>.tmp on external storage.
 * cacheGPXRateListLoadUnSync reads that file, feeds it back through parceJSON, and then sets
 * isLoadFromCache. Both lists are guarded by synchronizing on the list itself.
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

import eldeno.noorex.models.GpxCalcType;
import eldeno.noorex.utils.ExternalStorage;
import eldeno.noorex.utils.LogUtils;
import eldeno.noorex.utils.TypeUtils;

public class GpxRateList  extends ExternalStorage{

    /**
     * parceJSON resets this to false; cacheGPXRateListLoadUnSync sets it to true after handing the
     * cached text to parceJSON.
     */
    public boolean isLoadFromCache = false;

    /**
     * Holds the last JSON text that parsed successfully; the save thread reads it. It is cleared
     * when a parse starts and set only on success, so a save after a failed parse writes nothing.
     */
    private volatile String GPXRateStringJSON = "";

    /**
     * One price band: a value range [ValueFrom, ValueTo] with a price, for one calculation type
     * and zone. Zone 0 acts as the fallback for other zones.
     */
    public class GpxRateItem {
        int Key;
        GpxCalcType gpxCalcType;
        int ZoneKey;
        double ValueFrom;
        double ValueTo;
        double Price;
        double ValueFrom2;
        double ValueTo2;
        double Price2;
        double AddFixedPrice;
        double AddFixedPriceX;
        int Rate;
    }

    public class GpxCalcChangePriceItem {
        int uniKey;
        GpxCalcType calcTypeActive;
        GpxCalcType calcTypeChanging;
        float minCountElement;
        float newPrice;
        int rate;
    }

    public List<GpxRateItem> items = new ArrayList<GpxRateItem>();
    public List<GpxCalcChangePriceItem> CalcChangePriceList = new ArrayList<GpxCalcChangePriceItem>();

    public int getCountGPXRates(int Rate){
        int k = 0;
        synchronized (items) {

            for (int i = 0; i < items.size(); i++) {
                GpxRateItem a = items.get(i);
                if (a.Rate == Rate)
                    k++;
            }
        }
        return k;
    }

    public int getCountGPXRatesByType(int Rate, GpxCalcType gpxCalcType){
        int k = 0;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                GpxRateItem a = items.get(i);
                if (a.Rate == Rate )
                    if(a.gpxCalcType == gpxCalcType)
                        k++;
            }
        }
        return k;
    }

    /**
     * Finds the band whose range contains value, where ValueTo 0 means no upper limit. A band in
     * exactly zoneKey wins and stops the scan. Otherwise, for a non-zero zoneKey, the last
     * matching zone-0 band is returned. Example: zoneKey 3, a zone-0 band [0,10] and a zone-3 band
     * [5,0], value 7: the zone-3 band is returned. With value 2, only the zone-0 band matches and
     * is returned. Returns null if no band matches.
     */
    public GpxRateItem getPriceGPXRates(int Rate, GpxCalcType gpxCalcType, double value, int zoneKey){
        GpxRateItem oRate = null;
        GpxRateItem zerroRate = null;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                GpxRateItem a = items.get(i);
                if (a.Rate == Rate)
                    if (a.gpxCalcType == gpxCalcType) {
                        if (a.ValueFrom <= value) {
                            if (a.ValueTo >= value || (a.ValueTo == 0)) {
                                LogUtils.log("GetPriceGPXRates " + Integer.toString(zoneKey) + " " + Integer.toString(a.ZoneKey) + " " + a.Price);
                                if (zoneKey == a.ZoneKey) {
                                    oRate = a;
                                    break;
                                }
                                else if (zoneKey != 0 && a.ZoneKey == 0) {
                                    zerroRate = a;
                                }
                            }
                        }
                    }
            }
        }
        return (oRate!=null)?oRate:zerroRate;

    }

    /**
     * Returns the largest ValueFrom among the matching bands in zoneKey. Only if that is 0 does it
     * return the largest ValueFrom among zone-0 bands. Example: zone 3 has no bands and zone 0 has
     * bands from 0 and 15: the result is 15.
     */
    public double getMaxValueFromGPXRates(int Rate, GpxCalcType gpxCalcType, int zoneKey){

        double k = 0;
        double KZerro = 0;
        synchronized (items) {

            for (int i = 0; i < items.size(); i++) {
                GpxRateItem a = items.get(i);
                if (a.Rate == Rate)
                    if (a.gpxCalcType.equals(gpxCalcType)) {
                        if(zoneKey == a.ZoneKey) {
                            if(a.ValueFrom>k) {
                                k = a.ValueFrom;
                            }
                        }
                        else if(zoneKey!=0 && a.ZoneKey == 0){
                            if(a.ValueFrom>KZerro) {
                                KZerro = a.ValueFrom;
                            }
                        }

                    }
            }
        }
        return (k!=0)?k:KZerro;
    }

    /**
     * Replaces both lists with the contents of s. The top-level RATE is assigned to every item,
     * and entries whose PK is 0 or less are dropped.
     */
    public void parceJSON(String s, int CacheIDX){

        if(isLoadFromCache)
        {
            isLoadFromCache = false;
        }

        GPXRateStringJSON = "";
        try {

            JSONObject o = new JSONObject(s);

            int Rate = TypeUtils.strToInt(o.optString("RATE", "0"));

            // A missing "RATES" or "GPXCCP" array throws JSONException. The method then returns
            // without keeping the text or saving, even though lists cleared before that point stay
            // replaced.
            JSONArray Json_DI = o.getJSONArray("RATES");
            synchronized (items) {
                items.clear();
                for (int iP = 0; iP < Json_DI.length(); iP++) {
                    JSONObject s1 = Json_DI.getJSONObject(iP);
                    GpxRateItem a = new GpxRateItem();
                    a.Key = TypeUtils.strToInt(s1.optString("PK", "0"));
                    a.gpxCalcType = GpxCalcType.getByValue(TypeUtils.strToInt(s1.optString("CT", "0")));
                    a.ZoneKey = TypeUtils.strToInt(s1.optString("ZK", "0"));
                    a.ValueFrom = TypeUtils.strToFloat(s1.optString("VF", "0"));
                    a.ValueTo = TypeUtils.strToFloat(s1.optString("VT", "0"));
                    a.Price = TypeUtils.strToFloat(s1.optString("PR", "0"));
                    a.ValueFrom2 = TypeUtils.strToFloat(s1.optString("VF2", "0"));
                    a.ValueTo2 = TypeUtils.strToFloat(s1.optString("VT2", "0"));
                    a.Price2 = TypeUtils.strToFloat(s1.optString("PR2", "0"));
                    a.AddFixedPrice = TypeUtils.strToFloat(s1.optString("AF", "0"));
                    a.AddFixedPriceX = TypeUtils.strToFloat(s1.optString("AX", "0"));
                    a.Rate = Rate;

                    if (a.Key > 0)
                        items.add(a);
                }
            }

            JSONArray Json_DI1 = o.getJSONArray("GPXCCP");
            synchronized (CalcChangePriceList) {
                CalcChangePriceList.clear();
                for (int iP = 0; iP < Json_DI1.length(); iP++) {
                    JSONObject s2 = Json_DI1.getJSONObject(iP);
                    GpxCalcChangePriceItem gP = new GpxCalcChangePriceItem();
                    gP.uniKey = TypeUtils.strToInt(s2.optString("PK", "0"));
                    gP.calcTypeActive = GpxCalcType.getByValue(TypeUtils.strToInt(s2.optString("G1", "0")));
                    gP.calcTypeChanging = GpxCalcType.getByValue(TypeUtils.strToInt(s2.optString("G2", "0")));
                    gP.minCountElement = TypeUtils.strToFloat(s2.optString("MI", "0"));
                    gP.newPrice = TypeUtils.strToFloat(s2.optString("PR", "0"));
                    gP.rate = Rate;
                    if (gP.uniKey > 0)
                        CalcChangePriceList.add(gP);
                }
                LogUtils.log("GPXCCP " );
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        GPXRateStringJSON = s;
        // The cache is rewritten only after both arrays were parsed.
        cacheGPXRateListSaveUnSync(CacheIDX);
    }

    //============= CACHE ==============

    public void cacheGPXRateListSaveUnSync(int CacheIDX){


        if (items == null) return;
        final String FileName = "rateitem" + Integer.toString(CacheIDX) + ".tmp";
       // An empty list removes the cached file on external storage instead of writing one.
       if (items.size() == 0) {
            if (!isExternalStoragePresent()) return;
            String pathDir = "" + Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";

           File file = new File(pathDir + FileName);
           file.delete();
           LogUtils.log ("Delete file " + pathDir + FileName);

            return;
        }

        // The file is written off the calling thread. The thread reads GPXRateStringJSON when it
        // runs, so it writes the latest successfully parsed text at that moment.
        Thread threadSave = new Thread(new Runnable() {
            String fileName = FileName;
            @Override
            public void run() {
                asyncTaskGPXRateListSaveUnSync(fileName);
            }
        });
        threadSave.start();

        LogUtils.log("CacheGPXRateListSaveUnSync " + Integer.toString(items.size()));

    }

    private void asyncTaskGPXRateListSaveUnSync(String FileName){
        // Reads the volatile field once so that the check and the write use the same string.
        String json = GPXRateStringJSON;

        if (json.length() == 0) return;

        if (!isExternalStoragePresent()) return;

        try {

            String pathDir = "" + Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
            // the directory where the file will be created
            File res = new File(pathDir);
            if (!res.exists()) {
                if (!res.mkdirs()) return;
            }
            if (!res.canWrite()) return;
            // the name of the file to create
            File file = new File(pathDir, FileName);
            // FileWriter truncates the file, so each save fully replaces the previous cache.
            FileWriter fileWriter = new FileWriter(file);
            BufferedWriter out = new BufferedWriter(fileWriter);
            try {
                out.write(json);
                out.flush();
            } finally {
                out.close();
            }

            LogUtils.log(" GPXRateList Write file " + FileName);

        } catch (IOException e) {
            LogUtils.log("Write file error " + FileName);
            return;
        }
    }

    /**
     * Reads the whole cache file and parses it as if it had come from the server. A missing
     * directory or file, or an empty file, leaves the current lists untouched.
     */
    public void cacheGPXRateListLoadUnSync(int CacheIDX){

        if (!isExternalStoragePresent())
            return;

        String FileName = "rateitem" + Integer.toString(CacheIDX)+".tmp";
        String PrexistString = "";
        try {
            String pathDir = "" + Environment.getExternalStorageDirectory().getPath() + "/o-taxi/";
            // the directory where the file is stored
            File res = new File(pathDir);
            if (!res.exists())
                return;
            // the name of the file to read
            File file = new File(res, FileName);
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            try {
                while((line = in.readLine()) != null) {
                    // Lines are joined without separators; JSON text still parses, because line
                    // breaks between tokens carry no meaning.
                    PrexistString += line;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LogUtils.log("Read file error " + FileName);
            return;
        }

        if(PrexistString.length()==0)
            return;

        // Parsing successfully starts a new save, which rewrites the same text into the same file.
        parceJSON(PrexistString, CacheIDX);

        LogUtils.log("CacheGPXRateListLoadUnSync " + Integer.toString(items.size()));

        isLoadFromCache = true;

    }

}
