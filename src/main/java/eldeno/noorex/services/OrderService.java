/*
 * Declares the check of an order's pickup coordinates against the current location.
 */
package eldeno.noorex.services;

import eldeno.noorex.DriverAccount;

public interface OrderService {
    public void confirmAddressCoordinates(Boolean checkEmptyHouse, DriverAccount orderData, int GPSValidateDiff);
}
