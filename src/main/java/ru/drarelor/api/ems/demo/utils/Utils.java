package ru.drarelor.api.ems.demo.utils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Helpers for the requests to the card reader app.
 */
public class Utils {

	private static final String TAG = "ems.demo.Utils";

	/**
	 * Logs every extra of the bundle as "key = value (type)". A null bundle is logged as such.
	 */
	public static void dumpBundle(Bundle bundle) {
		if (bundle == null) {
			Log.d(TAG, "bundle: null");
			return;
		}
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			Log.d(TAG, key + " = " + value + (value == null ? "" : " (" + value.getClass().getSimpleName() + ")"));
		}
	}

	/**
	 * Puts the reader parameters kept by Settings on the intent, as string extras, and returns it.
	 */
	public static Intent getDefaultParameters(Intent intent) {
		Map<String, String> parameters = Settings.getParameters();
		if (parameters.isEmpty()) {
			Log.w(TAG, "no reader parameters kept: GET_PARAMETERS first");
		}
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			intent.putExtra(parameter.getKey(), parameter.getValue());
		}
		return intent;
	}

	/**
	 * A sum in roubles, with a dot or a comma before the kopecks, as the amount in kopecks:
	 * "12.5" and "12,5" give 1250, "150" gives 15000, "12.567" gives 1256. An unreadable sum gives
	 * 0, which the reader refuses.
	 */
	public static int parseSum(String sum) {
		try {
			String s = sum.trim();
			boolean negative = s.startsWith("-");
			if (negative) {
				s = s.substring(1);
			}
			String[] parts = s.split("[.,]", -1);
			if (parts.length > 2 || !parts[0].matches("[0-9]{1,10}")
					|| (parts.length == 2 && !parts[1].matches("[0-9]*"))) {
				throw new NumberFormatException(sum);
			}
			long total = Long.parseLong(parts[0]) * 100;
			if (parts.length == 2) {
				total += Integer.parseInt((parts[1] + "00").substring(0, 2));
			}
			if (total > Integer.MAX_VALUE) {
				throw new NumberFormatException(sum);
			}
			return (int) (negative ? -total : total);
		} catch (RuntimeException e) {
			Log.w(TAG, "unreadable sum: " + sum);
			return 0;
		}
	}
}
