// Stand-in for the maker's JSON helper: converts between JSON text and maps, lists and beans, on org.json.
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * fromJson walks a JSONObject recursively through toMap and fromJsonValue, narrowing whole numbers
 * to Integer when l == (int) l, so 5 gives Integer 5 and 3000000000 gives Long. fromObject goes
 * the other way through toJson, testing types in order so a Map, Collection or array is never read
 * as a bean. Any other object is read field by field through reflection, and a failure becomes
 * IllegalArgumentException.
 */
public class Hashon {

    /**
     * Parses a JSON object: objects become HashMap, arrays ArrayList, whole numbers Integer (or Long when
     * they do not fit an int), other numbers Double, JSON null null. Gives null for null, empty or bad JSON.
     */
    public HashMap<String, Object> fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** A Map or a bean (its declared non-static fields) becomes a JSON object, a Collection or array a JSON array. */
    public String fromObject(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return String.valueOf(toJson(obj));
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot serialise " + obj.getClass().getName(), e);
        }
    }

    private HashMap<String, Object> toMap(JSONObject o) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(o.get(key)));
        }
        return map;
    }

    private Object fromJsonValue(Object v) throws JSONException {
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> list = new ArrayList<Object>(a.length());
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJsonValue(a.get(i)));
            }
            return list;
        }
        if (v instanceof Double || v instanceof Float) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            long l = ((Number) v).longValue();
            if (l == (int) l) {
                return Integer.valueOf((int) l);
            }
            return Long.valueOf(l);
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return v;
    }

    private Object toJson(Object v) throws Exception {
        if (v == null) {
            return JSONObject.NULL;
        }
        if (v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object item : (Collection<?>) v) {
                a.put(toJson(item));
            }
            return a;
        }
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) {
                a.put(toJson(Array.get(v, i)));
            }
            return a;
        }
        JSONObject o = new JSONObject();
        for (Field f : v.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                continue;
            }
            f.setAccessible(true);
            o.put(f.getName(), toJson(f.get(v)));
        }
        return o;
    }
}
