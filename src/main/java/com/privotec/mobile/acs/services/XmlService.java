/*
 * Reads an XML property-list file from a path and turns it into in-app item identifiers.
 * getInAppItemsIDsUsingParser parses the file with an XmlPullParser into nested LinkedHashMaps and
 * Vectors through parseItems, which keeps only the text after the last period of each string. It
 * then walks that tree to map each identifier to the identifiers listed after it, and separately
 * returns the sorted keys of the top-level "Consumables" dictionary.
 * getRemoveAdsInAppItemsIDsUsingParser parses the same way with parseRemoveAdsItems, keeping
 * strings whole, and returns the "RemoveAds" value. Caught errors are logged and yield null, and a
 * parse error also shows an alert on the activity given to setMainActivity.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import junit.framework.Assert;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class XmlService {
	 public static final String TAG = XmlService.class.getSimpleName();
	 @Inject RepositoryService repositoryService;
	 @Inject ApplicationService applicationService;
	 /**
	  * Passed to every parser.require call; a null namespace makes require skip the namespace
	  * check and match on the element name alone.
	  */
	 private static final String namespace = null; // We don't use namespaces
	 
	 /**
	  * Static, so it is shared by every caller; it is the only context used by showErrorMessage
	  * and must be set before any parse error occurs.
	  */
	 private static Activity mainActivity = null;
	 
	
	 public static void setMainActivity(Activity mainActivity) {
		XmlService.mainActivity = mainActivity;
	}

	
	/**
	 * Returns the keys of a dictionary sorted in natural String order, so file order is lost even
	 * though the parsed map keeps it, e.g. keys "coins", "apples" give [apples, coins]. A null or
	 * empty map gives null rather than an empty Vector, so the caller's pair may hold null as its
	 * second value.
	 */
	static private Vector<String> getInAppConsumablesItemsIDsUsingPlistMap(Object plistRoot)
	{
		Vector<String> inappItemNames = null;
		Map<String, Object> plistRootMap;
		if ((plistRoot == null) || (((Map<String, Object>)plistRoot).isEmpty()) )
			return null;

		plistRootMap = (Map<String, Object>)plistRoot;
		 Set<String> inAppIdentifiersArr = plistRootMap.keySet();
		 
		 inappItemNames =  new Vector<String>();
		 for(String itemId: inAppIdentifiersArr)
		 {
			 inappItemNames.add(itemId);
		 }
		 
		 Collections.sort(inappItemNames);
		 return inappItemNames;
	}

	
	public XmlService() {
	}
	
	/**
	 * Returns the identifier map and the consumables list, or null when a caught exception occurs
	 * or the file has no dictionary directly under its plist element.
	 */
	public static Pair<Map<String, Vector<String>>, Vector<String>> getInAppItemsIDsUsingParser(String plistPath) {
		FileInputStream fstream = null;
		try {

	        fstream = new FileInputStream(plistPath);
	         XmlPullParser parser = Xml.newPullParser();
	         parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	         // A null encoding lets the parser detect the encoding from the document itself.
	         parser.setInput(fstream, null);
	         // Moves to the first start tag, which require then insists is the plist root.
	         parser.nextTag();
	         parser.require(XmlPullParser.START_TAG, namespace, "plist");
	         // With a null root, parseItems returns the first dictionary under plist and stops
	         // reading there.
	         Map<String, Object> plistRoot = (Map<String, Object>)parseItems(parser, null, null);
	         
	         if (plistRoot != null)
	         {  
	        	Map<String, Vector<String>> inAppIdentifiersMap =  new LinkedHashMap<String, Vector<String>>();
	        	 
	     		// The empty string means no previous identifier yet, so the first string found is
	     		// never appended to another list.
	     		getInAppItemsIDsUsingPlistMap(plistRoot, inAppIdentifiersMap, "");
	     		// An absent "Consumables" key gives null, which becomes the pair's second value.
	     		Vector<String> inappConsumablesIDs =  getInAppConsumablesItemsIDsUsingPlistMap(plistRoot.get("Consumables"));
	         	
	        	 Pair<Map<String, Vector<String>>, Vector<String>> rc = new Pair<Map<String, Vector<String>>, Vector<String>>(inAppIdentifiersMap, inappConsumablesIDs);
	        	 return rc;
	         }
	         
	     } catch (FileNotFoundException e) {
	         Log.e(TAG, "caught FileNotFoundException with file: " + plistPath + "exception message: " + e.getMessage(), e);
	         e.printStackTrace();
	 	} catch (XmlPullParserException e) {
	 		showErrorMessage("Error parsing MKStoreKitConfigs.plist", "Error reading MKStorekitConfigs.plist. Maybe it is saved as binary?"); 
	         Log.e(TAG, "caught XmlPullParserException with file " + plistPath + "exception message: " + e.getMessage(), e);
	         e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "caught IOException while trying to parse file: " + plistPath + "exception message: " + e.getMessage(), e);
			e.printStackTrace();
		}
		finally {
			// Runs on success and on every failure, so the stream opened above is closed on each
			// path; a stream that was never opened is only logged.
			try {
				// A null path makes the FileInputStream constructor throw NullPointerException,
				// which no catch clause here handles, so this only logs before it propagates.
				if (plistPath == null) {
					Log.e(TAG, "the resaon for the exception: plistPath is null");
				}
	        	if (fstream != null)
	        		fstream.close();
	        	else
	        		Log.e(TAG, "fstream is null");
			} catch (IOException e) {
		        Log.e(TAG, "caught exception while trying to close inputStream" + e.getMessage(), e);
				e.printStackTrace();
			}
		}			
		return null;
	}
	
	/**
	 * Walks the entries in file order, tracking lastAppId, the latest string value seen at this
	 * level. A string value becomes a new identifier with an empty list and is also appended to
	 * the list of the previous string identifier. For example, {"a":"x","b":"y","c":["p","q"]}
	 * gives x:[y], y:[p,q], p:[], q:[]. Since lastAppId is a parameter, changes made inside a
	 * recursive call do not reach the caller. A string already in the map has its list replaced by
	 * a new empty one.
	 */
	static private void getInAppItemsIDsUsingPlistMap(Map<String, Object> plistRootMap, Map <String, Vector<String>> applicationIDMap, String lastAppId)
	{
		for (Map.Entry<String, Object> entry : plistRootMap.entrySet())
		{
			if (entry.getValue() instanceof String)
			{
				if (lastAppId.isEmpty() == false)
				{
					Vector<String> lastAppIDInApps = applicationIDMap.get(lastAppId);
					if (lastAppIDInApps != null)
					{
						lastAppIDInApps.add((String)entry.getValue());
					}
				}
				
				lastAppId = (String) entry.getValue();
				applicationIDMap.put(lastAppId, new Vector<String>());
			}
			else if (entry.getValue() instanceof Vector)
			{
				Vector<Object> parsedApps = (Vector<Object>)entry.getValue();
				// Each string element becomes its own identifier and joins the current lastAppId's
				// list, while dictionary elements recurse with it; any other element type fails
				// the assertion.
				for(Object parsedApp: parsedApps) {
					if (parsedApp instanceof String) {
						String parsedString =(String)parsedApp;
						applicationIDMap.put(parsedString, new Vector<String>());
						Vector<String> lastAppIDInApps = applicationIDMap.get(lastAppId);
						if (lastAppIDInApps != null) {
							lastAppIDInApps.add(parsedString);
						}
					}
					else if (parsedApp instanceof Map<?,?>) {
						getInAppItemsIDsUsingPlistMap((Map<String, Object>)parsedApp, applicationIDMap, lastAppId);
					}
					else
						Assert.assertTrue(false);
				}
			}
			else if (entry.getValue() instanceof Map) {
				 // Consumables is left out here because the caller reads that dictionary
				 // separately, and this check skips it at any depth.
				 if (entry.getKey().equals("Consumables") == false)
					 getInAppItemsIDsUsingPlistMap((Map<String, Object>) entry.getValue(), applicationIDMap, lastAppId);
			}
		}
	}
	
	
	/**
	 * Returns the text after the last period, e.g. "a.b.coins" gives "coins"; with no period
	 * lastIndexOf gives -1, so the whole string is returned.
	 */
	private static String getItemSuffix(String item)
	{
		int lastPeriodPos = item.lastIndexOf(".");
		String lastPart = item.substring(lastPeriodPos + 1, item.length());
		 
		return lastPart;
	}
	
	/**
	 * Opens and parses the file exactly as getInAppItemsIDsUsingParser does and returns the array
	 * stored under the top-level "RemoveAds" key, or null when that key is absent, the file has no
	 * dictionary, or a caught exception occurs.
	 */
	public static Vector<String> getRemoveAdsInAppItemsIDsUsingParser(String plistPath) {
		FileInputStream fstream = null;
		try {

	        fstream = new FileInputStream(plistPath);
	         XmlPullParser parser = Xml.newPullParser();
	         parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	         parser.setInput(fstream, null);
	         parser.nextTag();
	         parser.require(XmlPullParser.START_TAG, namespace, "plist");
	         // Unlike parseItems, this keeps each string whole, so the full identifiers are
	         // returned.
	         Map<String, Object> plistRoot = (Map<String, Object>)parseRemoveAdsItems(parser, null, null);
	         
	         if (plistRoot != null)
	         {
	        	 Vector<String> removeAdsItems = (Vector<String>)plistRoot.get("RemoveAds");
	        	 
	        	 return removeAdsItems;
	         }
	         
	      } catch (FileNotFoundException e) {
	         Log.e(TAG, "caught FileNotFoundException with file: " + plistPath + "exception message: " + e.getMessage(), e);
	         e.printStackTrace();
	 	} catch (XmlPullParserException e) {
	 		showErrorMessage("Error parsing MKStoreKitConfigs.plist", "Error reading MKStorekitConfigs.plist. Maybe it is saved as binary?"); 
	         Log.e(TAG, "caught XmlPullParserException with file " + plistPath + "exception message: " + e.getMessage(), e);
	         e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "caught IOException while trying to parse file: " + plistPath + "exception message: " + e.getMessage(), e);
			e.printStackTrace();
		}
		finally {
			try {
				if (plistPath == null) {
					Log.e(TAG, "the resaon for the exception: plistPath is null");
				}
	        	if (fstream != null)
	        		fstream.close();
	        	else
	        		Log.e(TAG, "fstream is null");
			} catch (IOException e) {
		        Log.e(TAG, "caught exception while trying to close inputStream" + e.getMessage(), e);
				e.printStackTrace();
			}
		}	
		return null;
	}

	/**
	 * Recursive descent over plist elements: root is the container being filled, a Map for dict, a
	 * Vector for array, or null at the top. key holds the text of the most recent key element at
	 * this dict level. Each child element is fully consumed by a recursive call, readElementName
	 * or skip. So the END_TAG that ends the loop is always the closing tag of the current
	 * container. Only the top-level call returns a value; nested calls write into root and return
	 * null.
	 */
	private static Object parseItems(XmlPullParser parser, Object root, String key) throws XmlPullParserException, IOException {
         while (parser.next() != XmlPullParser.END_TAG) {
             if (parser.getEventType() != XmlPullParser.START_TAG) {
                 continue;
             }
             String name = parser.getName();
             if (name.equals("dict")) {
                 Map<String, Object> dict = new LinkedHashMap<String, Object>();
                 // A nested dictionary is stored under the current key inside a dict, appended
                 // inside an array, and attached nowhere at the top level.
                 if (root instanceof Map<?,?>) {
                      ((Map<String, Object>) root).put(key, dict);
                 }
                 else
                 {
                	 if (root instanceof Vector<?>)
                		 ((Vector<Object>)root).add(dict);
                 }
                 // A new dictionary starts with no key, so the recursion gets null.
                 parseItems(parser, dict,  null);
                 if (root == null)
                	 return dict;
             } else if (name.equals("key")) {
        		 Assert.assertTrue(root instanceof Map);
        		 Map<String, Object> rootMap = (Map<String, Object>)root;
            	 String newName = readElementName(parser, name);
            	 key = newName;
            	 // The key is entered with a null placeholder so it keeps its place in the
            	 // LinkedHashMap; the following value element replaces it, e.g. key "k" then
            	 // string "a.b" yields "k" mapped to "b".
            	 rootMap.put(key, null);
             } else if (name.equals("array")) {
            	 Assert.assertTrue(root instanceof Map);
            	 Map<String, Object> rootMap = (Map<String, Object>)root;
            	 Vector<Object> list = new Vector<Object>();
            	 // The array goes under the current key and is filled by recursion with a null
            	 // key, so its strings are appended rather than put.
            	 rootMap.put(key, list);
            	 parseItems(parser, list, null);
           	 
             } else if (name.equals("string")) {
            	 String strName = readElementName(parser, name);
            	 strName = getItemSuffix(strName);
            	 if (key != null) {
            		 Assert.assertTrue(root instanceof Map);
            		 ((Map<String, Object>)root).put(key, strName);
            	 }
                 else {  // no key: the value is an array element
					Assert.assertTrue(root instanceof Vector);
                    ((Vector<Object>)root).add(strName);
                 }
             } else {
                 // Elements such as integer or true are skipped whole, so their key stays mapped
                 // to null.
                 skip(parser);
             }
         }  
         return null;
	 }
	
	private static Object parseRemoveAdsItems(XmlPullParser parser, Object root, String key) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("dict")) {
                Map<String, Object> dict = new LinkedHashMap<String, Object>();
                if (root instanceof Map<?,?>) {
                     ((Map<String, Object>) root).put(key, dict);
                }
                else
                {
               	 if (root instanceof Vector<?>)
               		 ((Vector<Object>)root).add(dict);
                }
                parseRemoveAdsItems(parser, dict,  null);
                if (root == null)
               	 return dict;
            } else if (name.equals("key")) {
       		 Assert.assertTrue(root instanceof Map);
       		 Map<String, Object> rootMap = (Map<String, Object>)root;
           	 String newName = readElementName(parser, name);
           	 key = newName;
           	 rootMap.put(key, null);
            } else if (name.equals("array")) {
           	 Assert.assertTrue(root instanceof Map);
           	 Map<String, Object> rootMap = (Map<String, Object>)root;
           	 Vector<Object> list = new Vector<Object>();
           	 rootMap.put(key, list);
           	 parseRemoveAdsItems(parser, list, null);
          	 
            } else if (name.equals("string")) {
           	 String strName = readElementName(parser, name);
           	 if (key != null) {
           		 Assert.assertTrue(root instanceof Map);
           		 ((Map<String, Object>)root).put(key, strName);
           	 }
                else {  // no key: the value is an array element
					Assert.assertTrue(root instanceof Vector);
                   ((Vector<Object>)root).add(strName);
                }
            } else {
                skip(parser);
            }
        }  
        return null;
	 }
	 

     /**
      * Expects the parser on the start tag of the given type, reads its text and leaves the parser
      * on the matching end tag, so the caller's next() moves past the element; an empty element
      * yields "".
      */
     private static String readElementName(XmlPullParser parser, String type) throws XmlPullParserException, IOException {
    	 parser.require(XmlPullParser.START_TAG, namespace, type);
    	 String elementName = readText(parser);
         parser.require(XmlPullParser.END_TAG, namespace, type);
         return elementName;
     }
     
     // Reads the text content of the current element.
     private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
         String result = "";
         // An empty element produces END_TAG here instead of TEXT, so the result stays "" and the
         // parser already sits on the end tag.
         if (parser.next() == XmlPullParser.TEXT) {
        	 result = parser.getText();
        	 // Moves from the text to the element's end tag, which readElementName then requires.
        	 parser.nextTag();
         }
         return result;
     }

	 /**
	  * Skips the current element and all its children by counting nesting depth, ending on its
	  * matching end tag. For <data><x/></data> depth goes 1 to 2 at x, back to 1 at its end and to
	  * 0 at the end of data. Calling it off a start tag throws IllegalStateException.
	  */
	 private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		    if (parser.getEventType() != XmlPullParser.START_TAG) {
		         throw new IllegalStateException();
		     }
		     int depth = 1;
		     while (depth != 0) {
		         switch (parser.next()) {
		         case XmlPullParser.END_TAG:
		             depth--;
		             break;
		         case XmlPullParser.START_TAG:
		             depth++;
		             break;
		         }
		      }
		 }

	/**
	 * Shows a cancelable alert whose single OK button has no listener, so pressing it only
	 * dismisses the dialog.
	 */
	static private void showErrorMessage(String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
		alertDialog.setMessage(message);
		alertDialog.setTitle(title);
		alertDialog.setPositiveButton("OK", null);
		alertDialog.setCancelable(true);
		alertDialog.create().show();
	}

}
