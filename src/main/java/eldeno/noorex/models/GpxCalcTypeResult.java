package eldeno.noorex.models;

/**
 * Result of DriverAccount.getGPXCalcTypeKm: the km type to bill and the zone it was found in.
 */
public class GpxCalcTypeResult {
    public GpxCalcType gpxCalcType;
    public int zoneKey;
}
