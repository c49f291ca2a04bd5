package eldeno.noorex.dto;

import java.io.Serializable;

import eldeno.noorex.DriverAccount;

public class TaximeterPriceDto implements Serializable {

    private String price;
    private String orderState;

    public String getPrice() {
        return price;
    }

    public String getOrderState() {
        return orderState;
    }

    /**
     * Takes a snapshot of the price and state at construction, so later account changes are not
     * reflected. Serializable lets it travel in a Bundle or Intent.
     */
    public TaximeterPriceDto(DriverAccount driverAccount) {
        this.price = driverAccount.getPriceAsString();
        this.orderState = driverAccount.getOrderStateName();
    }

}
