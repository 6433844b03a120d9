/*
 * Keeps a string key-value store for the user in memory and persists it as JSON in a private
 * directory. internalInit loads the file when the service is injected. The get and put methods
 * work on the in-memory map, and save writes the whole map back. A top-level value is either a
 * String or a named map of strings, created by the three-argument put. Only put(key, value) locks
 * syncObject; the other methods read and write the map unlocked.
 */
package com.privotec.mobile.acs.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.core.error.ErrorCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FileUtils;

@Singleton
public class UserDataService {

    /**
     * Holds either String values or Map values for named maps; the two get overloads each return
     * null for the other kind.
     */
    private Map<String, Object> data = new HashMap<String, Object>();
    private final Object syncObject = new Object();
    @Inject
    private ApplicationService applicationService;
    
    public boolean isUpdate = false;
    String filename = "userData.json";

    public String get(String key) {
        if(data != null) {
            Object value = data.get(key);
            if(value instanceof String){
                return (String)value;
            }
        }

        return null;
    }

    /**
     * Returns null when mapName is absent or holds a plain String rather than a map.
     */
    public String get(String key, String mapName) {
        if(data != null) {
            Object object = data.get(mapName);
            if(object != null && object instanceof Map) {
                Map<String, String> map = (Map<String, String>) object;
                return map.get(key);
            }
        }

        return null;
    }

    /**
     * Shallow copy: nested named maps are the same objects as in the store, so changes to them
     * show up here.
     */
    public Map<String, Object> getAll() {
        Map<String, Object> copyMap = new HashMap<String, Object>();
        if (data != null) {
            copyMap.putAll(data);
        }

        return copyMap;
    }
    
    /**
     * Reads the JSON from the private directory if it exists. Any exception only prints a stack
     * trace and keeps the current map, which starts out empty.
     */
    @Inject
    public void internalInit() {
        try {
            File parentDir = applicationService.getPrivateDir("privateDir");
            ErrorCode.Trace.print("UserDataService:parentDir : " + parentDir.getAbsolutePath());
            File nativePath = new File(parentDir, filename);
        	
        	if (nativePath.exists()) {
        	    String dataInStr = FileUtils.readFileToString(nativePath);
    	    
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(String.class, new MapTypeAdapter());
                Gson gson = builder.create();
                // Declaring the values as String makes Gson send every value through
                // MapTypeAdapter, which can hand back a HashMap for a nested JSON object.
                Type mapType = new TypeToken<Map<String, String>>(){}.getType();
                
                this.data = (Map<String, Object>)gson.fromJson(dataInStr, mapType);    
                if (this.data == null) {
                    this.data = new HashMap<String, Object>(); // an empty file holds no data
                }
        	}

            
 
        }catch (Exception e){
        	e.printStackTrace();
        }
    }
    
    public boolean isUpdate() { return isUpdate; }
    
    public void put(String key, String value) {
        if(data != null) {
            synchronized (syncObject) {
                data.put(key, value);
            }
        }
    }

    /**
     * Creates the named map on first use. If mapName already holds a String, the value is dropped:
     * put("a","1") followed by put("k","v","a") leaves "a" as "1".
     */
    public void put(String key, String value, String mapName) {
        if(data != null) {
            Object object = data.get(mapName);
            if(object == null) {
                object = new HashMap<String, Object>();
                data.put(mapName, object);
            }

            if(object != null && object instanceof Map) {
                ((Map<String, String>)object).put(key, value);
            }
        }
    }

    /**
     * Removes a top-level entry only, so a named map is removed whole.
     */
    public void remove(String key) {
        if(data != null) {
            data.remove(key);
        }
    }
    
    /**
     * Replaces the whole file with the current map; named maps become nested JSON objects, which
     * internalInit reads back through MapTypeAdapter.
     */
    public void save() {
        try {
            if (data != null) {
                File parentDir = applicationService.getPrivateDir("privateDir");
                File nativePath = new File(parentDir, filename);
                
                final Gson gson = new GsonBuilder().create();
                String jsonString = gson.toJson(data);
                
                
                BufferedWriter writer = new BufferedWriter(new FileWriter(nativePath));
                writer.write(jsonString);
                if(writer != null)
                    writer.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Turns a JSON primitive into its string and a JSON object into a HashMap of its members'
     * string forms; any other element, such as an array or null, becomes null.
     */
    static class MapTypeAdapter implements JsonDeserializer<Object>{

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            Object parsed = null;

            if(json instanceof JsonPrimitive) {                 
                JsonPrimitive primitiveObj = (JsonPrimitive)json;
                parsed = primitiveObj.getAsString();
            } else if(json instanceof JsonObject) {
                JsonObject jsonObj = (JsonObject)json;
                parsed = new HashMap<String, Object>();

                for (Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                    ((Map<String, Object>)parsed).put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            
            return parsed;
        }
    }   

}
