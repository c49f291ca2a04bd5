/*
 * Stand-in for ZBar's Java binding net.sourceforge.zbar.Symbol: a small working replacement,
 * written for this project from its callers (activities/QRCameraActivity). ZBar is not served by
 * any registry; only the members the project uses are here.
 */
package net.sourceforge.zbar;

/**
 * One decoded barcode.
 */
public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The decoded text of the barcode. */
    public String getData() {
        return data;
    }
}
