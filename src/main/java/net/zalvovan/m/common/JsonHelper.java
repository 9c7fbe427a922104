/*
 * Converts org.json trees to and from plain Java maps and lists, recursing through nested values.
 * toMap and toList hand each value to fromJSON, which recurses back into them for nested objects
 * and arrays and turns JSONObject.NULL into null. toJSON goes the other way: it builds a
 * JSONObject from any Map and a JSONArray from any Iterable, and turns null into JSONObject.NULL.
 */
package net.zalvovan.m.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep conversion between org.json values and Java maps and lists.
 */
public class JsonHelper {

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, fromJSON(object.get(key)));
		}
		return map;
	}

	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(fromJSON(array.get(i)));
		}
		return list;
	}

	private static Object fromJSON(Object json) throws JSONException {
		// The sentinel is tested first because JSONObject.NULL is not a JSONObject; without this
		// test the map would hold the sentinel instead of null.
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	public static Object toJSON(Object object) throws JSONException {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) object).entrySet()) {
				json.put(entry.getKey(), toJSON(entry.getValue()));
			}
			return json;
		} else if (object instanceof Iterable) {
			JSONArray json = new JSONArray();
			for (Object value : (Iterable<Object>) object) {
				json.put(toJSON(value));
			}
			return json;
		}
		return object == null ? JSONObject.NULL : object;
	}
}
