/*
 * Stand-in for ZBar's Java binding net.sourceforge.zbar.Config: a small working replacement,
 * written for this project from its callers (activities/QRCameraActivity). ZBar is not served by
 * any registry; only the members the project uses are here.
 */
package net.sourceforge.zbar;

/**
 * Scanner configuration keys, for ImageScanner.setConfig.
 */
public class Config {

    /** Scan density along x: scan every n-th column (1 = every column). */
    public static final int X_DENSITY = 0x100;
    /** Scan density along y: scan every n-th row (1 = every row). */
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
