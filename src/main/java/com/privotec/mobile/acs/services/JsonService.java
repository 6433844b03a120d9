/*
 * Wraps one Gson instance configured for pretty-printed output and year-month-day
 * hour:minute:second dates. It parses by Class or by generic Type and serializes to a string.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Singleton;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Map;

@Singleton
public class JsonService {
    
    Gson gson = new GsonBuilder().setPrettyPrinting()
        .setDateFormat("yyyy-MM-dd HH:mm:ss")
        .create();
    
    public JsonService() {
    }
    
    public <T> T fromJson(String str, Class<T> type) {
        return gson.fromJson(str, type);
    }

    public <T> T fromJson(String str, Type type) {
        return gson.fromJson(str, type);
    }

    public String toJson(Object obj) {
        StringWriter stringWriter = new StringWriter();
        gson.toJson(obj, stringWriter);
        return stringWriter.toString();
    }

    /**
     * Shows the Type overload: the anonymous TypeToken subclass keeps Map<String, String>, which a
     * plain Class argument would lose to erasure.
     */
    public static void main(String[] args) {
        String json = "{\"a\":\"111:222:333\"}";
        TypeToken<Map<String, String>> reqType = new TypeToken<Map<String, String>>() {};
        Map<String, String> map = new JsonService().fromJson(json, reqType.getType());
    }

}
