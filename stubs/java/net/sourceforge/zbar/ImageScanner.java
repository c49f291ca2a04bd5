/*
 * Stand-in for ZBar's Java binding net.sourceforge.zbar.ImageScanner: a small working replacement,
 * written for this project from its callers (activities/QRCameraActivity). ZBar (native code) is
 * not served by any registry; this one hands the decoding on to the pure-Java decoder
 * com.google.zxing:core. Only the members the project uses are here.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

/**
 * Finds and decodes the barcodes (QR codes and the other formats zxing reads) in a greyscale
 * image.
 */
public class ImageScanner {

    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
    }

    /**
     * Sets a configuration value for a symbology (0 = all). Only X_DENSITY and Y_DENSITY are
     * known. zxing's detector always reads every row it needs, so the densities only choose its
     * effort: at 1 along both axes (the most thorough ZBar scan) zxing tries harder; sparser scans
     * keep zxing's quicker default.
     */
    public void setConfig(int symbology, int config, int value) {
        if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /**
     * Scans the image and returns the number of barcodes found (0 when none), or -1 when the
     * image cannot be scanned (format other than Y800/GREY, or data shorter than width*height).
     * The barcodes are then given by getResults().
     */
    public int scanImage(Image image) {
        results = new SymbolSet(new ArrayList<Symbol>());
        String format = image.getFormat();
        if (!"Y800".equals(format) && !"GREY".equals(format)) {
            return -1;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] data = image.getData();
        if (width <= 0 || height <= 0 || data == null || data.length < (long) width * height) {
            return -1;
        }

        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (xDensity <= 1 && yDensity <= 1) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        // QR codes first, with the reader that tells several apart; then any other format.
        Result[] found;
        try {
            found = new QRCodeMultiReader().decodeMultiple(bitmap, hints);
        } catch (NotFoundException e) {
            try {
                found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
            } catch (NotFoundException e2) {
                return 0;
            }
        }
        List<Symbol> symbols = new ArrayList<Symbol>(found.length);
        for (Result result : found) {
            symbols.add(new Symbol(result.getText()));
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    /** The barcodes found by the last scanImage. */
    public SymbolSet getResults() {
        return results;
    }
}
