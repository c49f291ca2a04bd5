/*
 * Holds per-zone data as parallel arrays indexed by position: ZoneName, ZoneNumber, DriverCount
 * and isShowAsParking. ParceFromString sets ZoneCount from the semicolon-separated zone-number
 * string and fills all four arrays from their own strings. ParceFromStringDriverCount later
 * refreshes only DriverCount. Lookups map a zone number to its name or its array index, and
 * ParceFromStringDriverInZone separately fills driver names and keys for one zone.
 */
package eldeno.noorex.entities;

import eldeno.noorex.utils.TypeUtils;

public class ZonesList
{
    public String[] ZoneName;
    public int[] ZoneNumber;
    public boolean[] isShowAsParking;
    public int ZoneCount = 0;

	public String GetGeoName(int geopos)
	{
		// Returns "" when no zones were parsed, when geopos exceeds the largest zone number, or
		// when no zone has that number. Otherwise it returns the name at the first matching index.
		if (this.ZoneNumber==null)
			return "";

        if (this.ZoneName==null)
            return "";

		if (geopos>GetMaxZoneNumber())
			return "";

		for (int i = 0; i < ZoneCount; i++) {
			if (ZoneNumber[i]==geopos) {
				return ZoneName[i];
			}
		}

		return "";
	}

    public int GetGeoPosNumber(int geopos)
    {
        // Returns the array index of the first zone with this number. 0 is also returned when
        // nothing matches, so it cannot be told apart from a match at index 0.
        for (int i = 0; i < ZoneCount; i++) {
            if (ZoneNumber[i]==geopos) {
                return i;
            }
        }

        return 0;
    }

	public int GetMaxZoneNumber()
	{
		if (ZoneNumber==null)
			return -1;

		// Largest value in ZoneNumber, or -1 when there are no zones; for example, numbers 3, 12
		// and 7 give 12.
		int res = -1;

		for (int i = 0; i < ZoneCount; i++) {
			if (ZoneNumber[i]>res)
				res = ZoneNumber[i];
		}

		return res;
	}

	public String[] DriverCount;
	public void ParceFromStringDriverCount(String prcont)
	{
		// -1;-1;-1;-1;0;3;-1;-1;-1;-1;
		int idx1 = prcont.indexOf(";");
		// Overwrites DriverCount entries in order, stopping after ZoneCount entries or when no ';'
		// remains; slots past the string's entries keep their previous values. Until
		// ParceFromString has run, ZoneCount is 0 and nothing is written.
		int idx_mainList = 0;

		while ((idx1!=-1) && (this.ZoneCount > idx_mainList)){
			DriverCount[idx_mainList] = prcont.substring(0, idx1);
			prcont = prcont.substring(idx1 + 1);
			idx1 = prcont.indexOf(";");
			idx_mainList++;

			if (this.ZoneCount <= idx_mainList) {
				break;
			}
		}
	}

    public void ParceFromString(String geo,
                                String geoNums,
                                String prcont, String showAsParking)
    {
        ZoneCount = 0;

        // Zone count
        int idx1 = geoNums.indexOf(";");
        String ttr = geoNums;

        // ZoneCount is the number of ';'-terminated entries in geoNums; for example, "4;7;9;"
        // gives 3. Trailing text without a ';' is not counted.
        while (idx1 != -1) {
            ttr = ttr.substring(idx1 + 1);
            idx1 = ttr.indexOf(";");
            this.ZoneCount++;
        }

        // Zone names
        this.ZoneName = null;
        this.ZoneName = new String[this.ZoneCount];

        idx1 = geo.indexOf(";");
        int idx_mainList = 0;

        // Each array has exactly ZoneCount slots, so the name, driver-count and parking strings
        // must hold no more entries than geoNums. Fewer entries leave the remaining slots null, 0
        // or false.
        while (idx1 != -1) {
            ZoneName[idx_mainList] = geo.substring(0, idx1);
            geo = geo.substring(idx1 + 1);
            idx1 = geo.indexOf(";");
            idx_mainList++;
        }

        this.ZoneNumber = null;
        this.ZoneNumber = new int[this.ZoneCount];

        // Zone numbers
        idx1 = geoNums.indexOf(";");
        idx_mainList = 0;

        while (idx1 != -1) {
            ZoneNumber[idx_mainList] = TypeUtils.strToInt(geoNums.substring(0, idx1));
            geoNums = geoNums.substring(idx1 + 1);
            idx1 = geoNums.indexOf(";");
            idx_mainList++;
        }

        this.DriverCount = null;
        this.DriverCount = new String[this.ZoneCount];

        // Driver counts
        idx1 = prcont.indexOf(";");
        idx_mainList = 0;

        while (idx1 != -1) {
            DriverCount[idx_mainList] = prcont.substring(0, idx1);
            prcont = prcont.substring(idx1 + 1);
            idx1 = prcont.indexOf(";");
            idx_mainList++;
        }

        this.isShowAsParking = null;
        this.isShowAsParking = new boolean[this.ZoneCount];

        // Is show as parking
        idx1 = showAsParking.indexOf(";");
        idx_mainList = 0;

        while (idx1 != -1) {
            isShowAsParking[idx_mainList] = TypeUtils.strToBool(showAsParking.substring(0, idx1));
            showAsParking = showAsParking.substring(idx1 + 1);
            idx1 = showAsParking.indexOf(";");
            idx_mainList++;
        }
    }

    public String[] Drivers;
    public int DriverCountInZone;

    public int[] DriversKeys;

    public void ParceFromStringDriverInZone(String prcont, String drvKeys)
    {
        DriverCountInZone = 0;

        // Driver count
        int idx1 = prcont.indexOf(";");
        String ttr = prcont;

        // DriverCountInZone counts the ';'-terminated entries of prcont, and both Drivers and
        // DriversKeys get that many slots.
        while (idx1!=-1){
            ttr = ttr.substring(idx1 + 1);
            idx1 = ttr.indexOf(";");
            DriverCountInZone++;
        }

        // Drivers names
        this.Drivers = null;
        this.Drivers = new String[DriverCountInZone];

        idx1 = prcont.indexOf(";");
        int idx_mainList = 0;

        while (idx1!=-1){
            Drivers[idx_mainList] = prcont.substring(0, idx1);
            prcont = prcont.substring(idx1 + 1);
            idx1 = prcont.indexOf(";");
            idx_mainList++;
        }

        // Drivers Keys
        this.DriversKeys = null;
        this.DriversKeys = new int[DriverCountInZone];

        // An empty key string leaves every key 0. drvKeys must not hold more entries than prcont,
        // since DriversKeys is sized from the name count.
        if (drvKeys.length()>0) {

            idx1 = drvKeys.indexOf(";");
            idx_mainList = 0;

            while (idx1 != -1) {
                DriversKeys[idx_mainList] = TypeUtils.strToInt(drvKeys.substring(0, idx1));
                drvKeys = drvKeys.substring(idx1 + 1);
                idx1 = drvKeys.indexOf(";");
                idx_mainList++;
            }
        }
    }

}
