/*
 * Fills bean instances from org.json objects by reflection, creating each bean through its
 * no-argument constructor and calling a setter for each declared field. fromJsonObject and
 * fromJsonArray recurse into each other, so lists of beans and nested beans are built to any
 * depth. Setter and JSONObject getter names come from buildAccessorName, so every field needs a
 * matching public-style setter named set plus the capitalised field name.
 */
package com.neusoft.snap.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBeanParser {
    // Fills a new bean through its setters: String fields, primitives via JSONObject.getXxx, List fields and nested beans.
    public static <T> T fromJsonObject(JSONObject object, Class beanClz) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        Object bean = beanClz.newInstance();
        for (Field f : beanClz.getDeclaredFields()) {
            Class fieldType = f.getType();
            if (String.class.equals(fieldType)) {
                Method setter = beanClz.getDeclaredMethod(buildAccessorName(f.getName(), "set"), new Class[]{String.class});
                // A missing key yields "" and the literal text "null" yields null, so the setter
                // of every String field is invoked even when the key is absent.
                Object value = object.optString(f.getName(), "") == null ? "" : object.optString(f.getName(), "");
                if ("null".equals(value)) {
                    value = null;
                }
                setter.invoke(bean, new Object[]{value});
            } else if (fieldType.isPrimitive()) {
                if (object.has(f.getName())) {
                    // The JSONObject getter is picked from the primitive type's name, so an int
                    // field calls getInt and a boolean field calls getBoolean. Absent keys leave
                    // the primitive at its default.
                    beanClz.getDeclaredMethod(buildAccessorName(f.getName(), "set"), new Class[]{fieldType}).invoke(bean, new Object[]{JSONObject.class.getDeclaredMethod(buildAccessorName(f.getGenericType().toString(), "get"), new Class[]{String.class}).invoke(object, new Object[]{f.getName()})});
                }
            } else if (List.class.equals(fieldType)) {
                ParameterizedType pt = (ParameterizedType) f.getGenericType();
                Method setter = beanClz.getDeclaredMethod(buildAccessorName(f.getName(), "set"), new Class[]{fieldType});
                // The type argument prints as "class a.b.Foo", so the last space-separated token
                // is the element class name. A missing key passes null, and the field receives an
                // empty list.
                String[] types = pt.getActualTypeArguments()[0].toString().split(" ");
                setter.invoke(bean, new Object[]{fromJsonArray(object.has(f.getName()) ? object.getJSONArray(f.getName()) : null, Class.forName(types[types.length - 1]))});
            } else if (object.has(f.getName())) {
                beanClz.getDeclaredMethod(buildAccessorName(f.getName(), "set"), new Class[]{fieldType}).invoke(bean, new Object[]{fromJsonObject(object.getJSONObject(f.getName()), fieldType)});
            }
        }
        return (T) bean;
    }

    public static <T> List<T> fromJsonArray(JSONArray array, Class clz) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        List list = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (String.class.equals(clz)) {
                    // String element types are added as returned by array.get, without conversion.
                    // Any other element type is cast to JSONObject and built as a bean.
                    list.add(array.get(i));
                } else {
                    list.add(fromJsonObject((JSONObject) array.get(i), clz));
                }
            }
        }
        return list;
    }

    private static String buildAccessorName(String fieldName, String prefix) {
        char[] carray = fieldName.toCharArray();
        // Subtracting 32 upper-cases a lower-case ASCII first letter, for example 'n' (110)
        // becomes 'N' (78), so "name" turns into "setName".
        carray[0] = (char) (carray[0] - 32);
        return prefix + String.valueOf(carray);
    }
}
