/*
 * Stand-in for the maker's foundation library, which no registry serves: typed reads from an
 * org.json object. The forms with a default return it when the key is missing, null or not of the
 * type; their last argument says whether that case is quiet (true) or logged as a warning (false).
 * The two-argument forms throw JSONException instead.
 */
package com.syratec.foundation.utility;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JSONUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(JSONUtil.class);

	private JSONUtil() {
	}

	public static Long getLong(JSONObject json, String key) {
		return json.getLong(key);
	}

	public static Long getLong(JSONObject json, String key, Long defaultValue, boolean quiet) {
		return get(json, key, defaultValue, quiet, json::getLong);
	}

	public static int getInt(JSONObject json, String key) {
		return json.getInt(key);
	}

	public static int getInt(JSONObject json, String key, int defaultValue, boolean quiet) {
		return get(json, key, defaultValue, quiet, json::getInt);
	}

	public static Integer getInteger(JSONObject json, String key, Integer defaultValue, boolean quiet) {
		return get(json, key, defaultValue, quiet, json::getInt);
	}

	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue, boolean quiet) {
		return get(json, key, defaultValue, quiet, json::getBoolean);
	}

	/**
	 * A number is read as its text.
	 */
	public static String getString(JSONObject json, String key) {
		return json.get(key).toString();
	}

	public static String getString(JSONObject json, String key, String defaultValue, boolean quiet) {
		return get(json, key, defaultValue, quiet, k -> json.get(k).toString());
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json.getJSONObject(key);
	}

	/**
	 * A JSON array of ids as a map from each id to itself; empty when the key is missing.
	 */
	public static Map<Long, Long> getJSONArrayAsMapOfLong(JSONObject json, String key) {
		Map<Long, Long> map = new LinkedHashMap<>();
		JSONArray array = json.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				map.put(array.getLong(i), array.getLong(i));
			}
		}
		return map;
	}

	private static <T> T get(JSONObject json, String key, T defaultValue, boolean quiet, Function<String, T> reader) {
		try {
			if (!json.isNull(key)) {
				return reader.apply(key);
			}
		} catch (JSONException e) {
			if (!quiet) {
				LOGGER.warn("Invalid value for [{}]", key, e);
			}
			return defaultValue;
		}
		if (!quiet) {
			LOGGER.warn("Missing value for [{}]", key);
		}
		return defaultValue;
	}
}
