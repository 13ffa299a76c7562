/*
 * Wraps one shared Gson instance for reading and writing JSON. Date fields use the pattern
 * yyyy-MM-dd HH:mm:ss in both directions. The Class overload suits plain types; the Type overload
 * is needed for generic targets such as lists, whose element type a Class cannot carry.
 */
package com.ixsanex.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class GsonHelper {

    private static GsonHelper ourInstance = new GsonHelper();
    private Gson gson;

    public static GsonHelper getInstance() {
        return ourInstance;
    }

    private GsonHelper() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        gson = gsonBuilder.create();
    }

    public <T> T parseJSONString(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public <T> T parseJSONString(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String parseToJSONString(Object anObject) {
        return gson.toJson(anObject);
    }
}
