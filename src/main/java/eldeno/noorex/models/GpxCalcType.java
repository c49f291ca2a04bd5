package eldeno.noorex.models;

import eldeno.noorex.AndroidApplication;
import eldeno.noorex.R;

/**
 * Taximeter segment type. The value is the int code the server and the cache files use ("CT",
 * TSGPXCT, THPC, G1/G2), the same codes the older version used as plain ints.
 */
public enum GpxCalcType {
    START(4, R.string.TaximeterGPXTypeName4),
    STOP(5, R.string.TaximeterGPXTypeName5),
    KM_CITY(3, R.string.TaximeterGPXTypeName3),
    KM_INTERCITY(9, R.string.TaximeterGPXTypeName9),
    KM_LANDING(7, R.string.TaximeterGPXTypeName7),
    WAIT(8, R.string.TaximeterGPXTypeName8),
    IDLE(6, R.string.TaximeterGPXTypeName6),
    HOUR_PAY(2, R.string.TaximeterGPXTypeName2),
    PER_MINUTE(10, R.string.TaximeterGPXTypeName10),
    OTHER(1, R.string.TaximeterGPXTypeName1);

    private final int value;
    private final int nameRes;

    GpxCalcType(int value, int nameRes) {
        this.value = value;
        this.nameRes = nameRes;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code, 0 included, gives OTHER.
     */
    public static GpxCalcType getByValue(int value) {
        for (GpxCalcType t : values()) {
            if (t.value == value) return t;
        }
        return OTHER;
    }

    public String getName() {
        return AndroidApplication.getInstance().getString(nameRes);
    }
}
