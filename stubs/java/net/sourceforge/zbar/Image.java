/*
 * Stand-in for ZBar's Java binding net.sourceforge.zbar.Image: a small working replacement,
 * written for this project from its callers (activities/QRCameraActivity). ZBar is not served by
 * any registry; only the members the project uses are here.
 */
package net.sourceforge.zbar;

/**
 * An image to scan: its size, its pixel format as a four-character code ("Y800" or "GREY": 8-bit
 * greyscale, one byte per pixel, row after row) and its pixel data.
 */
public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /**
     * The pixels. Longer data is accepted: for a camera's NV21 frame only the first width*height
     * bytes (the luminance plane) are read.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
