package eldeno.noorex.models;

/**
 * One taximeter segment of an order. Segments sort by dateBegin, oldest first, so the last one
 * after sorting is the newest; equal start times keep their list order.
 */
public class GpxCalc implements Comparable<GpxCalc> {

    public GpxCalcType gpxCalcType = GpxCalcType.OTHER;
    public int orderKey = 0;
    public int mobileKey = 0;
    public int zoneKey = 0;
    public int trackPoints = 0;

    public long dateBegin = 0;
    public long dateEnd = 0;
    public long dateLastUpdate = 0;
    public long speedLastUpdate = 0;
    public long serverTimeDiff = 0;

    public double maxSpeed = 0;
    public double mileage = 0;

    public double countElement = 0;
    public double countElement2 = 0;
    public double price = 0;
    public double price2 = 0;
    public double totalSum = 0;
    public double totalSum2 = 0;
    public double summaAddFixed = 0;
    public double addFixedPrice = 0;
    public double addFixedPriceX = 0;
    public double valueFrom2 = 0;
    public double valueTo2 = 0;
    public double maxValueFrom = 0;

    public boolean isSync = false;

    @Override
    public int compareTo(GpxCalc another) {
        return Long.compare(dateBegin, another.dateBegin);
    }
}
