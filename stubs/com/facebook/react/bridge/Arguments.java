// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.bridge;

import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Makes JS values and converts them to and from Java ones. */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Java maps, lists, arrays, numbers, strings and booleans as a JS value. */
    @SuppressWarnings("unchecked")
    public static Object fromJava(Object value) {
        if (value instanceof Map) {
            WritableMap map = createMap();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                put(map, entry.getKey(), fromJava(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List || value instanceof Object[]) {
            WritableArray array = createArray();
            List<Object> list = value instanceof List ? (List<Object>) value : java.util.Arrays.asList((Object[]) value);
            for (Object item : list) {
                push(array, fromJava(item));
            }
            return array;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    /**
     * In this stub, a value of any other type is stored as its toString(), so fromBundle never
     * fails. React Native's fromBundle throws IllegalArgumentException for a value it cannot
     * convert.
     */
    private static void put(WritableMap map, String key, Object value) {
        if (value == null) map.putNull(key);
        else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
        else if (value instanceof Double) map.putDouble(key, (Double) value);
        else if (value instanceof ReadableMap) map.putMap(key, (ReadableMap) value);
        else if (value instanceof ReadableArray) map.putArray(key, (ReadableArray) value);
        else map.putString(key, value.toString());
    }

    private static void push(WritableArray array, Object value) {
        if (value == null) array.pushNull();
        else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
        else if (value instanceof Double) array.pushDouble((Double) value);
        else if (value instanceof ReadableMap) array.pushMap((ReadableMap) value);
        else if (value instanceof ReadableArray) array.pushArray((ReadableArray) value);
        else array.pushString(value.toString());
    }

    /** A JS object as a Bundle: numbers as doubles, nested objects as Bundles, arrays as lists. */
    public static Bundle toBundle(ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        ReadableMapKeySetIterator keys = readableMap.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            switch (readableMap.getType(key)) {
                case Null: bundle.putString(key, null); break;
                case Boolean: bundle.putBoolean(key, readableMap.getBoolean(key)); break;
                case Number: bundle.putDouble(key, readableMap.getDouble(key)); break;
                case String: bundle.putString(key, readableMap.getString(key)); break;
                case Map: bundle.putBundle(key, toBundle(readableMap.getMap(key))); break;
                case Array: bundle.putSerializable(key, readableMap.getArray(key).toArrayList()); break;
            }
        }
        return bundle;
    }

    /** A Bundle as a JS object. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        if (bundle == null) {
            return map;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            put(map, key, value instanceof Bundle ? fromBundle((Bundle) value) : fromJava(value));
        }
        return map;
    }

    /** The value as JSON, the form in which it reaches JS. */
    public static String toJson(Object value) {
        return new Gson().toJson(toJava(value));
    }
}
