package kr.dorrara.dingaradioplayerlibrary.player;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

	/** null gives "", anything else its text. */
	public static String nullToBlank(Object obj) {
		if (obj == null)
			return "";
		return obj.toString();
	}

	/** Nested objects become HashMaps too; JSON null becomes null. */
	public static HashMap<String, Object> jsonToHashmap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			if (value instanceof JSONObject)
				value = jsonToHashmap((JSONObject) value);
			else if (value == JSONObject.NULL)
				value = null;
			map.put(key, value);
		}
		return map;
	}

	public static int getInt(Object obj, int defaultValue) {
		return objectToInt(obj, defaultValue);
	}

	/** A number or a numeric text gives its int value; anything else gives defaultValue. */
	public static int objectToInt(Object obj, int defaultValue) {
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		try {
			return Integer.parseInt(nullToBlank(obj).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
