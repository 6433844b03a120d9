/*
 * Persists string key-value pairs to the app's SharedPreferences, named after the package, with
 * delayed writing. writeKeyValue only queues a pair in memory, and a background thread started by
 * setMainActivity drains the queue into preferences about once a second. Reads check pending pairs
 * newest first before falling back to stored preferences, so a value is visible as soon as it is
 * written. setMainActivity must come first, since the queue and the preferences are null until
 * then.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Pair;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Singleton
public class KeyValueStorage implements Runnable{
    /**
     * Drops every pending pair for the key as well as the stored value, and returns the result of
     * the synchronous commit.
     */
    public boolean deleteKeyValue(String key) {
        synchronized (mKeyValues) {
            for (int i = mKeyValues.size() - 1; i >= 0; i--) {
                if (mKeyValues.get(i).first.equals(key)) {
                    mKeyValues.remove(i);
                }
            }
            return mPrefs.edit().remove(key).commit();
        }
    }

    public String getApplicationName() {
        return mMainActivity.getString(mMainActivity.getApplicationInfo().labelRes);
    }

    public boolean hasKey(String key) {
        return readKeyValue(key) != null;
    }

    public String readKeyValue(String key) {
        synchronized (mKeyValues) {
            for (int i = mKeyValues.size() - 1; i >= 0; i--) {
                if (mKeyValues.get(i).first.equals(key)) {
                    return mKeyValues.get(i).second;
                }
            }
        }
        return mPrefs.getString(key, null);
    }

    /**
     * Returns true as soon as the pair is queued, before anything is persisted. Writing the same
     * key twice keeps both pairs; both reads and the drain order let the later one win.
     */
    public boolean writeKeyValue(String key, String value) { 
        synchronized (mKeyValues) {
            mKeyValues.add(new Pair<String, String>(key, value));            
        }
        
        return true;
    }
    
    @Override
    public void run() {
        while (true) {
            try {
                try {
                    Thread.sleep(1000);
                    // Drains oldest first and commits each pair synchronously while holding the
                    // queue lock, so a reader sees a key either as pending or as stored.
                    while (!mKeyValues.isEmpty()) {
                        String keyPass="";
                        String valuePass="";
                        synchronized (mKeyValues) {
                            Iterator<Pair<String, String>> iterator = mKeyValues.iterator();
                            Pair<String,String> element = iterator.next();
                            keyPass = element.first;
                            valuePass = element.second;
                            iterator.remove();
                            mPrefs.edit().putString(keyPass, valuePass).commit();
                        }
                    }           
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Activity mMainActivity;
    SharedPreferences mPrefs;
    List<Pair<String, String>> mKeyValues;
    
    public void setMainActivity(Activity mainActivity) {
        mMainActivity = mainActivity;
        mPrefs = mMainActivity.getSharedPreferences(mMainActivity.getPackageName(), 0);
        // Because of the null check, a second call only swaps the activity and the preferences and
        // does not start another drain thread.
        if (mKeyValues == null) {
            mKeyValues = new ArrayList<Pair<String, String>>();
            new Thread(this).start();
        }
    }
}
