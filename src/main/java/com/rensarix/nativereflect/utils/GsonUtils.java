/*
 * Converts the whole key-map config between JSON text and a map from key code to that key's list
 * of bindings, using one shared Gson and one captured map type in both directions.
 */
package com.rensarix.nativereflect.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.rensarix.sdk.bean.HSBaseKeyBean;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Key maps to and from their stored JSON: {"<keyCode>":[{"hsKeyData":{...}}, ...], ...}.
 */
public class GsonUtils {
    private static final Gson gson = new Gson();
    /**
     * The anonymous subclass keeps the generic type at run time, and Gson uses it to turn the
     * JSON's string names into Integer keys.
     */
    private static final Type CONFIG_TYPE = new TypeToken<HashMap<Integer, List<HSBaseKeyBean>>>() {
    }.getType();

    /**
     * null for an empty or unreadable config.
     */
    public static HashMap<Integer, List<HSBaseKeyBean>> fromConfig(String config) {
        try {
            return gson.fromJson(config, CONFIG_TYPE);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static String toConfig(HashMap<Integer, List<HSBaseKeyBean>> config) {
        return gson.toJson(config, CONFIG_TYPE);
    }
}
