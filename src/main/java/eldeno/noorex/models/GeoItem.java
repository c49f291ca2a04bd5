package eldeno.noorex.models;

/**
 * One parking zone row of GeoListActivity, copied from the account's ZonesList.
 */
public class GeoItem {
    public int key=0;
    public String zoneName="";
    public String driverCount="";
    public boolean isShowAsParking=false;
}
