package ru.drarelor.api.ems.demo.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The card reader's parameters, as its GET_PARAMETERS answer gives them ("TableParameters": a JSON
 * object of names and values). They are kept for the life of the process and go with every
 * request built by Utils.getDefaultParameters.
 */
public class Settings {

	private static final String TAG = "ems.demo.Settings";
	private static volatile Map<String, String> parameters = Collections.emptyMap();

	/**
	 * Replaces the kept parameters with those of the given table. A table that cannot be read
	 * leaves none kept.
	 */
	public static void setParameters(String tableParameters) {
		Map<String, String> table = new LinkedHashMap<String, String>();
		if (tableParameters != null) {
			try {
				JSONObject json = new JSONObject(tableParameters);
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					table.put(key, json.getString(key));
				}
			} catch (JSONException e) {
				Log.w(TAG, "unreadable TableParameters: " + e.getMessage());
				table.clear();
			}
		}
		parameters = Collections.unmodifiableMap(table);
	}

	static Map<String, String> getParameters() {
		return parameters;
	}
}
