/*
 * Keeps zone data as parallel arrays indexed by zone position, parsed from lists in which each
 * item ends with ';' and any text after the last ';' is ignored. ParceFromString sets ZoneCount
 * from the number of items in ZoneNum and sizes every array by it. It must therefore run before
 * ParceFromStringDriverCount and before lookups return real data. A second set of arrays holds the
 * drivers of one zone.
 */
package eldeno.noorex;

public class TZoneClass {
    String ZoneName[];
    int ZoneNumber[];
    String DriverCount[];
    boolean isShowAsParking[];
    int ZoneCount=0;

    /**
     * Returns "" before any parse, for a number above the largest zone number, or when no zone has
     * that number.
     */
    public String GetGeoName(int Geo) {
        if(ZoneNumber==null){return "";}
        if(ZoneName==null){return "";}
        if(Geo>GetMaxZoneNumber()){return "";}

        for(int i = 0; i < ZoneCount; ++i) {
            if(ZoneNumber[i]==Geo){
                return ZoneName[i];
            }
        }

        return "";
    }

    /**
     * Gives 0 both for the first zone and for an unknown number.
     */
    public int GetGeoPosNumber(int Geo) {
        for(int i = 0; i < ZoneCount; ++i) {
            if(ZoneNumber[i]==Geo){
                return i;
            }
        }

        return 0;
    }

    /**
     * Gives -1 when nothing has been parsed.
     */
    public int GetMaxZoneNumber() {
        int Z=-1;

        if(ZoneNumber!=null)
            for(int i = 0; i < ZoneCount; ++i) {
                if (ZoneNumber[i] > Z) {
                    Z=ZoneNumber[i];
                }
            }


        return Z;
    }


    /**
     * Refreshes only DriverCount and writes at most ZoneCount items, e.g. "3;0;5;7;" with two
     * zones stores 3 and 0 and then returns.
     */
    public void ParceFromStringDriverCount(String DriverCountN) {

        int pos,i=0;

        String StrS=DriverCountN;

        pos = StrS.indexOf(";");

        while ((pos != -1) && (ZoneCount > i)) {

            DriverCount[i] = StrS.substring(0, pos);
            StrS = StrS.substring(pos + 1);

            ++i;

            pos = StrS.indexOf(";");

            if(!(ZoneCount>i)){return;}

        }
    }


    /**
     * ZoneN, DriverCountN and SAP must each have no more items than ZoneNum, because the arrays
     * are sized by its count; fewer items leave the rest null, 0 or false. For example ZoneNum
     * "1;2;" gives ZoneCount 2.
     */
    public void ParceFromString(String ZoneN, String ZoneNum, String DriverCountN, String SAP) {
        int pos,i=0;

        ZoneCount=0;

        String StrS=ZoneNum;

        pos = StrS.indexOf(";");

        while (pos != -1) {
            StrS = StrS.substring(pos + 1);

            ++ZoneCount;

            pos = StrS.indexOf(";");

        }

        ZoneName=null;
        ZoneName = new String[ZoneCount];

        StrS=ZoneN;

        pos = StrS.indexOf(";");

        while (pos != -1) {
            ZoneName[i] = StrS.substring(0, pos);
            StrS = StrS.substring(pos + 1);

            ++i;

            pos = StrS.indexOf(";");

        }

        ZoneNumber=null;
        ZoneNumber = new int[ZoneCount];

        StrS=ZoneNum;
        i=0;

        pos = StrS.indexOf(";");

        while (pos != -1) {
            ZoneNumber[i] = EldeNoSettings.StrToInt (StrS.substring(0, pos));
            StrS = StrS.substring(pos + 1);

            ++i;

            pos = StrS.indexOf(";");

        }

        DriverCount=null;
        DriverCount = new String[ZoneCount];

        StrS=DriverCountN;
        i=0;

        pos = StrS.indexOf(";");

        while (pos != -1) {
            DriverCount[i] = StrS.substring(0, pos);
            StrS = StrS.substring(pos + 1);

            ++i;

            pos = StrS.indexOf(";");

        }

        isShowAsParking=null;
        isShowAsParking = new boolean[ZoneCount];

        StrS=SAP;
        i=0;

        pos = StrS.indexOf(";");

        while (pos != -1) {
            isShowAsParking[i] = EldeNoSettings.StrToBool(StrS.substring(0, pos));
            StrS = StrS.substring(pos + 1);

            ++i;

            pos = StrS.indexOf(";");

        }
    }


    int DriverCountInZone;
    String Drivers[];
    int DriversKeys[];

    /**
     * Fills two arrays sized by the number of names, e.g. "x;y;" with "5;7;" gives Drivers [x, y]
     * and DriversKeys [5, 7]. An empty KEYS leaves every key 0.
     */
    public void ParceFromStringDriverInZone(String DriversN, String KEYS) {
        int pos,i=0;

        DriverCountInZone=0;

        String StrS=DriversN;

        pos = StrS.indexOf(";");

        while (pos != -1) {
            StrS = StrS.substring(pos + 1);

            ++DriverCountInZone;

            pos = StrS.indexOf(";");

        }

        Drivers=null;
        Drivers = new String[DriverCountInZone];

        StrS=DriversN;

        pos = StrS.indexOf(";");

        while (pos != -1) {
            Drivers[i] = StrS.substring(0, pos);
            StrS = StrS.substring(pos + 1);

            ++i;

            pos = StrS.indexOf(";");

        }

        DriversKeys=null;
        DriversKeys = new int[DriverCountInZone];

        if(KEYS.length()>0) {
            StrS = KEYS;
            i = 0;

            pos = StrS.indexOf(";");

            while (pos != -1) {
                DriversKeys[i] = EldeNoSettings.StrToInt(StrS.substring(0, pos));
                StrS = StrS.substring(pos + 1);

                ++i;

                pos = StrS.indexOf(";");

            }
        }

    }




}
