package eldeno.noorex.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes the taximeter's points as a GPX 1.1 track in "/o-taxi/gpx/", one file per order. The
 * callers write only while LocalSettings.isSaveGPXFiles is on. A point of another order closes the
 * open file and starts a new one; closeFile ends the document.
 */
public class GpxFile extends ExternalStorage {

	private BufferedWriter out = null;
	private int orderKey = 0;

	/**
	 * info goes to the point's desc, sats to its sat. Times are UTC.
	 */
	public synchronized void saveGPX(int orderUniKey, double lat, double lon, int sats, String info) {
		if (out != null && orderKey != orderUniKey) {
			closeFile();
		}
		if (out == null && !createFile(orderUniKey)) {
			return;
		}
		try {
			out.write("<trkpt lat=\"" + String.format(Locale.US, "%.8f", lat) + "\" lon=\"" + String.format(Locale.US, "%.8f", lon) + "\">"
					+ "<time>" + utcTime() + "</time><desc>" + escape(info) + "</desc><sat>" + Math.max(0, sats) + "</sat></trkpt>\r\n");
			out.flush();
		} catch (IOException e) {
			LogUtils.log("GpxFile write error");
		}
	}

	/**
	 * Closes the track and the document. Does nothing when no file is open.
	 */
	public synchronized void closeFile() {
		if (out == null) {
			return;
		}
		try {
			out.write("</trkseg></trk>\r\n</gpx>\r\n");
			out.close();
		} catch (IOException e) {
			LogUtils.log("GpxFile close error");
			closeQuietly();
		}
		out = null;
	}

	/**
	 * The name holds the order key and the start time, so a resumed order does not overwrite its
	 * earlier file.
	 */
	private boolean createFile(int orderUniKey) {
		if (!isExternalStoragePresent()) {
			return false;
		}
		try {
			String path = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/gpx/";
			File f = new File(path);
			if (!f.exists() && !f.mkdirs()) {
				return false;
			}
			String name = "order_" + orderUniKey + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".gpx";
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(f, name)), "UTF-8"));
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
					+ "<gpx version=\"1.1\" creator=\"eldeno.noorex\" xmlns=\"http://www.topografix.com/GPX/1/1\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n"
					+ "<metadata><time>" + utcTime() + "</time></metadata>\r\n"
					+ "<trk><name>" + orderUniKey + "</name><trkseg>\r\n");
			out.flush();
			orderKey = orderUniKey;
			LogUtils.log("GpxFile " + path + name);
		} catch (IOException e) {
			LogUtils.log("GpxFile create error");
			closeQuietly();
			return false;
		}
		return true;
	}

	private void closeQuietly() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ignored) {
			}
			out = null;
		}
	}

	private String utcTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
