/*
 * Converts between org.json trees and React Native bridge maps and arrays in both directions,
 * recursing into nested values so one call copies a whole tree. The two JSON-to-bridge methods
 * call each other, and so do the two bridge-to-JSON methods. Numbers do not round-trip exactly: on
 * the way to the bridge an Integer stays an int, but on the way back every number is read as a
 * double.
 */
package com.teltavik.gem.libraries;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactNativeUtils {

    /**
     * Walks keys in the order JSONObject gives them. The instanceof checks go from specific to
     * general, and Integer must be tested before Number or whole numbers would be sent as doubles.
     */
    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof  Integer) {
                // JSON integers become ints; any other number, such as a Long, becomes a double.
                map.putInt(key, (Integer) value);
            } else if (value instanceof  Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String)  {
                map.putString(key, (String) value);
            } else if (value == JSONObject.NULL) {
                // JSONObject.NULL is a sentinel object, not Java null, so it is matched by
                // identity and written as a bridge null.
                map.putNull(key);
            } else {
                // Any other type is sent as its toString() text.
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Uses the same type order as convertJsonToMap but pushes values by index; an empty JSONArray
     * gives an empty bridge array.
     */
    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof  Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof  Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof  Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof String)  {
                array.pushString((String) value);
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Converts a {@link ReadableMap} into a {@link JSONObject}.
     * @param readableMap map to convert
     * @return the converted JSON object
     */
    public static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // The bridge has a single Number type, so every value is read as a double. An
                    // int 3 from JavaScript is stored as the Double 3.0, and an instanceof Integer
                    // test on it, as in convertJsonToMap, then fails.
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    // Nested maps and arrays recurse, so recursion depth follows the nesting depth
                    // of the input.
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Converts a {@link ReadableArray} into a {@link JSONArray}.
     * @param readableArray array to convert
     * @return the converted JSON array
     */
    public static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            // Handles each type the same way as convertMapToJson, indexed by position, and numbers
            // again become doubles.
            switch (readableArray.getType(i)) {
                case Null:
                    array.put(JSONObject.NULL);
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }
}
