/*
 * JSON helpers split over two libraries: Gson parses typed lists, and fastjson parses and writes
 * maps.
 */
package com.sen.basic.util;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class JsonUtil {

    private static final Gson gson = new Gson();

    /**
     * null for empty text.
     */
    public static <T> List<T> parseJsonToList(String json, Type type) {
        // type must describe the whole list, e.g. a TypeToken's type for List<String>; malformed
        // text throws, since nothing is caught here.
        return gson.fromJson(json, type);
    }

    /**
     * null when the text is no JSON object; numbers keep their type.
     */
    public static Map<String, Object> parseJsonToMap(String json) {
        try {
            // fastjson returns a JSONObject, which is itself a Map<String, Object>.
            return JSON.parseObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static String parseMapToJson(Map<String, ?> map) {
        return JSON.toJSONString(map);
    }
}
