/*
 * Checks analytics parameters against fixed limits: at most 10 entries, keys and values of at most
 * 256 characters, and a restricted character set. Breaking a rule only logs a warning, and the map
 * is neither changed nor rejected. The JSON overload copies the object's entries into a string map
 * and then runs the same checks.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsValidator {
    public static final String TAG = AnalyticsValidator.class.getSimpleName();

    /**
     * A count above 10 warns, so exactly 10 entries pass.
     */
    private final int MAX_PARAMS = 10;
    private final int MAX_STRING_LENGTH = 256;
    /**
     * String.matches must match the whole string, so the regex allows only letters, digits, '+',
     * '_', '.' and space. An empty key or value fails because '+' needs at least one character.
     */
    private final String VALID_CHARACTERS = "^[a-zA-Z0-9+_\\. ]+$";

    public void validateParams(Map<String, String> params){
        if (params != null) {
            //check if the number of parameters is exceeds the maximum allowed
            if (MAX_PARAMS < params.size()) {
                Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
            }

            //check if any of the parameters exceeds the maximum length
            for (String key : params.keySet()) {
                if (key.length() > MAX_STRING_LENGTH) {
                    Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                    // The break ends the length scan at the first over-long key or value, so a
                    // call logs at most one length warning and leaves later entries unchecked for
                    // length.
                    break;
                }
                String value = params.get(key);
                if (value.length() > MAX_STRING_LENGTH) {
                    Log.w(TAG, "At least one parameter's value length " + value.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                    break;
                }
            }

            //check if any of the parameters contains invalid characters
            for (String key : params.keySet()) {
                if (!key.matches(VALID_CHARACTERS)) {
                    Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
                }
                String value = params.get(key);
                if (!value.matches(VALID_CHARACTERS)) {
                    Log.w(TAG, "The parameter's value name: " + value + " contain invalid character");
                }
            }
        }
    }

    public void validateParams(JSONObject params){
        Map<String, String> paramsCopy = new HashMap<>();

        Iterator<String> keys = params.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // An entry that getString throws on is left out of the copy with a warning, and
            // copying goes on with the remaining keys.
            try {
                //copy the given params to a map
                paramsCopy.put(key,params.getString(key));
            }
            catch (JSONException ex){

                Log.w(TAG, "At least one parameter in the given is either null or not a string");
            }
        }

        validateParams(paramsCopy);
    }

}
