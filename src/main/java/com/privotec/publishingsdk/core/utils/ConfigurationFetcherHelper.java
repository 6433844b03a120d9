/*
 * Reads configuration values by key from two layers: a runtime dictionary that the shared
 * ConfigurationFetcher keeps for one type, and a static map given at construction. Given a type,
 * the constructor registers it, plus an optional delegate, with the fetcher from ServiceManager.
 * Every lookup goes through get(), which prefers the runtime value and falls back to the static
 * map. The typed getters check the value's class and return the default or null on a mismatch,
 * converting only Integer to long.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherHelper
{
	private static final String TAG = ConfigurationFetcherHelper.class.getSimpleName();

	/**
	 * Holds the caller's map itself, and getMap() returns this same reference.
	 */
	private Map<String, Object> mConfig;
	private ConfigurationFetcher mConfigurationFetcher;
	private String mType;

	public ConfigurationFetcherHelper(Map<String, Object> config, String type, ConfigurationFetcherDelegate cfd)
	{
		mType = type;
		mConfig = config;
		// With a null type the fetcher stays null, so getTypeDictionary returns null and every
		// lookup reads only mConfig.
		if (type != null)
		{
			mConfigurationFetcher = ServiceManager.instance().getConfigurationFetcher();
			mConfigurationFetcher.addConfigurationType(type);
			
			if (cfd != null)
			{
				mConfigurationFetcher.addConfigurationFetcherDelegate(cfd);	
			}
		}
	}
	
	public ConfigurationFetcherHelper(JSONObject config, String type, ConfigurationFetcherDelegate cfd)
	{
		// Delegating first registers the type with the fetcher, then fills the new empty map with
		// the object's top-level entries; nested objects are kept as JSONObject values.
		this(new HashMap<String, Object>(), type, cfd);
		
		// names() is null for an empty object
		JSONArray jarray = config.names();
		for (int i = 0; jarray != null && i < jarray.length(); ++i)
		{
			try 
			{
				String key = jarray.getString(i);
				mConfig.put(key, config.get(key));
			} 
			catch (JSONException e) 
			{
				// A key that fails is logged and skipped, and the loop copies the rest.
				Log.e(TAG, "Failed to create mConfig from JSONArray - "+e.toString());
			}
		}
	}

	private Map<String,Object> getTypeDictionary(String type)
	{
		if (mConfigurationFetcher != null)
		{
			return mConfigurationFetcher.getDictionary(type);
		}
		
		return null;
	}
	
	public Object get(String key)
	{
		// first try go to runtime
		Map<String, Object> runTimeData = getTypeDictionary(mType);
		Object res = null;
		
		if (runTimeData != null)
		{
			res = runTimeData.get(key);
		}
		
		// An explicit JSON null at runtime counts as missing. For example, runtime {"a": null}
		// with static {"a": 5} makes get("a") return 5.
		if ((res == null || res == JSONObject.NULL) && (mConfig != null))
		{
			res = mConfig.get(key);
		} 
		
		return res;
	}
	
	public boolean getBool(String key, boolean orDefault)
	{
		boolean res = orDefault;
		Object v = get(key);
		
		// Only a real Boolean counts; a string "true" returns orDefault.
		if (v != null && v instanceof Boolean)
		{
			try
			{
				res = (boolean)v;
			}
			catch (RuntimeException re)
			{
				Log.e(TAG, "failed to parse boolean for key " + key);
			}
		}
		
		return res;
	}
	
	public Map<String,Object> getDictionary(String key)
	{
		Map<String,Object> res = null;
		Object v = get(key);
		// Returns null when the value is not a JSONObject or the conversion throws.
		if (v != null && v instanceof JSONObject)
		{
			JSONObject jsonValue = (JSONObject)v;
			try
			{
				res = ServiceManager.instance().JsonObjectToMap(jsonValue);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Failed to parse sub dictionary");
			}
		}
		
		return res;
	}

	public int getInt(String key, int orDefault)
	{
		int res = orDefault;
		Object v = get(key);
		// Only an Integer counts, so a Long or a Double 3.0 returns orDefault.
		if (v != null && v instanceof Integer)
		{
			try
			{
				res = (Integer)v;
			}
			catch (RuntimeException re)
			{
				Log.e(TAG, "failed to parse integer for key " + key);
			}
		}

		return res;
	}
	
	public JSONArray getJSONArray(String key)
	{
		JSONArray res = null;
		Object v = get(key);
		if (v != null && v instanceof JSONArray)
		{
			try
			{
				res = (JSONArray)v;
			}
			catch (RuntimeException re)
			{
				Log.e(TAG, "failed to parse array for key " + key);
			}
		}
		
		return res;
	}
	
	public JSONObject getJSONObject(String key)
	{
		JSONObject res = null;
		Object v = get(key);
		if (v != null && v instanceof JSONObject)
		{
			try
			{
				res = (JSONObject)v;
			}
			catch (RuntimeException re)
			{
				Log.e(TAG, "failed to parse json for key " + key);
			}
		}
		
		return res;
	}

	public long getLong(String key, long orDefault)
	{
		long res = orDefault;
		Object v = get(key);
		// Integer is widened through Number.longValue, so Integer 7 gives 7L; a Double gives
		// orDefault.
		if (v != null && (v instanceof Long || v instanceof Integer))
		{
			try
			{
				res = ((Number)v).longValue();
			}
			catch (RuntimeException re)
			{
				Log.e(TAG, "failed to parse long for key " + key);
			}
		}
		
		return res;
	}
	
	public Map<String, Object> getMap()
	{
		return mConfig;
	}
	
	public Map<String, Object> getMap(String key)
	{
		Map<String, Object> res = null;
		
		// this is a mutant, need to build a hasmap of the JSONObject if were not getting the map from the mConfig map
		Object v = get(key);
		
		// The temporary helper gets a null type, so it does not register with the fetcher and
		// converts just one level.
		if (v != null && v instanceof JSONObject)
		{
			try
			{
				return new ConfigurationFetcherHelper((JSONObject)v, null, null).getMap();
			}
			catch (RuntimeException re)
			{
				Log.e(TAG, "");
			}
		}

		// Reached when get() returned something other than a JSONObject. For example, a runtime
		// string under the key hides a static JSONObject from get(), and this branch still returns
		// the static object as a map.
		if (mConfig.containsKey(key))
		{
			if (mConfig.get(key) instanceof JSONObject)
			{
				try 
				{
					res = new ConfigurationFetcherHelper((JSONObject)mConfig.get(key), null, null).getMap();
			 
				}
				catch (RuntimeException re)
				{
					Log.e(TAG, "");
				}
			}
		}
		return res;
	}
	
	public String getString(String key)
	{
		String res = null;
		Object v = get(key);
		if (v != null && v instanceof String)
		{
			try
			{
				res = (String)v;
			}
			catch (RuntimeException re)
			{
				Log.e(TAG, "failed to parse string for key " + key);
			}
		}
		
		return res;
	}

	public String getString(String key, String orDefault)
	{
		// Falls back when the key is missing or its value is not a String.
		String res = orDefault;
		String v = getString(key);
		if (v != null)
		{
			res = v;
		}
		
		return res;
	}
}
