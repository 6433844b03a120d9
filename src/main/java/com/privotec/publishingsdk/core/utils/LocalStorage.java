/*
 * Stores typed values by key in the app's private SharedPreferences file, which is named after the
 * package. Writes and deletes use commit, which saves synchronously and returns whether the write
 * succeeded. Reads return the given default, or null for strings, when the key is absent. Every
 * method checks mPrefs first and returns false, the default or null when it is missing.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage
{
	SharedPreferences mPrefs;
	public LocalStorage(Activity activity)
	{	
		mPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public boolean delete(String key)
	{
		if (mPrefs == null)
		{
			return false;
		}
		
		// commit blocks until the change is written, unlike apply, so the returned boolean
		// reflects the actual save.
		return mPrefs.edit().remove(key).commit();
	}
			
	public boolean getBoolean(String key, boolean defaultValue)
	{
		if (mPrefs == null)
		{
			return defaultValue;
		}
			
		return mPrefs.getBoolean(key, defaultValue);
	}

	
	public long getLong(String key, long defaultValue)
	{
		if (mPrefs == null)
		{
			return defaultValue;
		}
		
		return mPrefs.getLong(key, defaultValue);
	}

	public String getString(String key)
	{
		if (mPrefs == null)
		{
			return null;
		}
		
		return mPrefs.getString(key, null);
	}
	
	public boolean hasKey(String key)
	{
		if (mPrefs == null)
		{
			return false;
		}
		
		return mPrefs.contains(key);
	}
	
	public boolean setBoolean(String key, boolean value)
	{
		if (mPrefs == null)
		{
			return false;
		}		
		
		return mPrefs.edit().putBoolean(key, value).commit();
	}	
	
	public boolean setLong(String key, long value)
	{
		if (mPrefs == null)
		{
			return false;
		}		
		
		return mPrefs.edit().putLong(key, value).commit();
	}	

	public boolean setString(String key, String value)
	{
		if (mPrefs == null)
		{
			return false;
		}		
		return mPrefs.edit().putString(key, value).commit();
	}
}
