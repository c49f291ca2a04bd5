package eldeno.noorex.models;

import lombok.Builder;
import lombok.Getter;

/**
 * Another driver on the map (SDOM reply), built by DriverOnlineList.
 */
@Builder
@Getter
public class DriverOnline {
    private int key;
    private float lat;
    private float lon;
    private String info;
    private Boolean isFree;
}
