/*
 * Keeps the promotion page for one location: its skin bundle, the ad units it may show, and a
 * minimum and maximum count of ad units to select per type. The configuration is read with
 * fromJson or fromJsonFile, then used by startDownload or mergeData, and both of these end in
 * selectAndDownloadAdUnits. That method picks and downloads ad units, writes content.json through
 * save and reports success or failure to the delegate. A connectivity receiver registered in the
 * constructor tracks network state. While offline, updateSelectedAdUnits queues locations, which
 * the receiver replays on a background thread once the network returns.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPage
{
    private static final String TAG = PromotionPage.class.getSimpleName();

    private final static String PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD = "minMaxAdUnitToDownload";

    private final static String PROMOTION_PAGE_MIN_MAX_TYPE = "type";
    private final static String PROMOTION_PAGE_MIN_MAX_MIN  = "min";
    private final static String PROMOTION_PAGE_MIN_MAX_MAX  = "max";

    private final static String PROMOTION_PAGE_SKIN_URL     = "skinUrl";
    private final static String PROMOTION_PAGE_AD_UNITS     = "adUnits";

    private PublishingSDKAppInfo mAppInfo;

    private LocationInternalDelegate mDelegate;
    /**
     * Root of the per-location folders; the content.json, skin archive and index.html of a
     * location all sit under mCacheDir + location.
     */
    private String mCacheDir;
    /**
     * Location last set by fromJsonFile, mergeData or startDownload; save, downloadSkinUrl and
     * getPromotionPagePath build their paths from it, so one of these must run first.
     */
    private String mLocation;
    private String mSkinUrl;
    private PublishingSDKFileUtils mFileUtils;

    /**
     * Own copy of the configuration; toJson writes the current state back into its promotionPage
     * object and save persists it.
     */
    private JSONObject mJson;
    private Map<String, Object> mServerParams;
    private Map<String, Pair<Integer, Integer>> mMinMaxAdUnitToDownload; // type->{min, max}
    /**
     * Every ad unit known to the page; selection is kept as a flag on each unit through
     * setSelected rather than in a separate list.
     */
    private List<AdUnit> mAdUnits;

    /**
     * Last network state seen by the constructor or the receiver; updateSelectedAdUnits reads it
     * to choose between selecting now and queuing.
     */
    private boolean mConnectivity;
    /**
     * Locations whose reselection waits for the network; access goes through a lock on the list
     * itself, because the receiver's thread drains it while callers add to it.
     */
    private List<String> mPendingUpdate;

    /**
     * Connectivity broadcaster.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
    {
        // When the network is up and locations are queued, the queue is copied and cleared under
        // its lock. Each location is then reselected on a new thread, so downloads do not run on
        // the thread that delivers the broadcast.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Utils.isNetworkAvailable(mAppInfo.getActivity()))
            {
                mConnectivity = true;

                if (false == mPendingUpdate.isEmpty())
                {
                    new Thread(new Runnable()
                    {
                        public void run() 
                        {
                            List<String> pendingUpdate;
                            synchronized (mPendingUpdate)
                            {
                                // Copying before clearing lets new locations be queued while the
                                // copy is processed; a location queued twice is reselected twice.
                                pendingUpdate = new ArrayList<String>(mPendingUpdate);
                                mPendingUpdate.clear();
                            }

                            for (String location : pendingUpdate)
                            {
                                PromotionPage.this.selectAndDownloadAdUnits(location);
                            }
                        }
                    }).start();
                }
            }
            else
            {
                mConnectivity = false;
            }
        }
    };

    /**
     * Creates the empty containers and the cache root, reads the starting network state and
     * registers the connectivity receiver on the activity, which holds it until destroy.
     */
    public PromotionPage(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate)
    {
        mAppInfo = appInfo;
        mDelegate = delegate;
        mAdUnits = new ArrayList<AdUnit>();
        mFileUtils = new PublishingSDKFileUtils();
        mPendingUpdate = new ArrayList<String>();
        mCacheDir = mAppInfo.getCacheDir()+"/ttpsdk/promoPage/";
        mMinMaxAdUnitToDownload = new HashMap<String, Pair<Integer, Integer>>();

        mConnectivity = Utils.isNetworkAvailable(appInfo.getActivity());

        // register connectivity broadcaster
        appInfo.getActivity().registerReceiver(mConnReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Returns false as soon as a type listed in the min/max config has fewer selected units than
     * its min, counting a type with no entry in counters as zero. For example, config {banner: min
     * 2} with counters {banner: 1} gives false. Types without config are never checked, and an
     * empty config gives true.
     */
    private boolean checkDownloadResultsAndNotify(String location, HashMap<String, Integer> counters)
    {
        boolean result = true;

        for (Map.Entry<String, Pair<Integer,Integer>> entry : mMinMaxAdUnitToDownload.entrySet())
        {
            Integer value = counters.get(entry.getKey());
            if (null == value) value = 0;

            if (value < entry.getValue().first)
            {
                result = false;
                break;
            }
        }

        return result;
    }

    // stops hearing connectivity, once the page is discarded or its activity destroyed
    public void destroy()
    {
        mAppInfo.getActivity().unregisterReceiver(mConnReceiver);
    }

    /**
     * Fetches the skin archive named by mSkinUrl into the location folder and unzips it there,
     * unless a file with the archive's name is already present. The name is the text after the
     * last slash, so a URL ending in a/b/skin.zip is stored as skin.zip. Failures are only logged.
     */
    private void downloadSkinUrl()
    {
        if (null == mSkinUrl)
        {
            Log.e(TAG, "skin url is empty");

            return;
        }

        final String path = mCacheDir + mLocation;
        final String filePath = path + "/" + mSkinUrl.substring(mSkinUrl.lastIndexOf('/') + 1);
        if (mFileUtils.isFileExist(filePath))
        {
            Log.d(TAG, "skin already exist");
        }
        else
        {
            // The location folder may not exist yet on a first download.
            if (false == mFileUtils.isFileExist(path))
            {
                mFileUtils.makeDir(path);
            }

            HttpConnector httpConnector = new HttpConnector(null);
            final boolean ans = httpConnector.startDownload(mSkinUrl, path);

            if (false == ans)
            {
                Log.e(TAG, "failed to download skin url");
            }
            else
            {
                // Extracts into the location folder itself, the same folder getPromotionPagePath
                // points into.
                ZipDecompress decompressor = new ZipDecompress(filePath, path);
                if (false == decompressor.unzip())
                {
                    Log.e(TAG, "failed to unzip skin's bundle");
                }
            }
        }
    }

    /**
     * Rechecks the selected ad units before the location is used. Each one's installed status is
     * refreshed, units that should no longer show are removed from the page entirely, and the rest
     * are counted per type. Returns false when any configured type has no counted unit or fewer
     * than its min; with no configured types it returns true.
     */
    public boolean ensureLocationReady()
    {
        boolean result = true;

        HashMap<String, Integer> counters = new HashMap<String, Integer>();
        // Units to drop are collected here and removed after the loop, since removing from
        // mAdUnits while iterating it would throw ConcurrentModificationException.
        List<AdUnit> elementsToRemove = new ArrayList<AdUnit>();
        for (AdUnit adUnit : mAdUnits)
        {
            if (adUnit.getSelected())
            {
                adUnit.updateInstalledStatus();

                if (false == adUnit.shouldShow())
                {
                    elementsToRemove.add(adUnit);
                }
                else // should show
                {
                    int value = 0;
                    if (null != counters.get(adUnit.getType()))
                    {
                        value = counters.get(adUnit.getType());
                    }

                    ++value;
                    counters.put(adUnit.getType(), value);
                }
            }
        }

        // remove element which shouldn't be shown
        mAdUnits.removeAll(elementsToRemove);

        // check results
        for (String type : mMinMaxAdUnitToDownload.keySet())
        {
            if (false == counters.containsKey(type) ||
                counters.get(type) < mMinMaxAdUnitToDownload.get(type).first)
            {
                result = false;
                break;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Replaces the ad units and min/max config from a configuration holding a promotionPage object
     * with skinUrl, minMaxAdUnitToDownload entries of type/min/max, and adUnits. The input is
     * copied through its text form, so later writes by toJson do not touch the caller's object. Ad
     * units whose own fromJson returns false are skipped. A JSONException, such as a missing array
     * or key, returns false and keeps whatever was read before it.
     */
    public boolean fromJson(JSONObject json)
    {
        // Cleared first so a reparse does not keep units or limits from an earlier configuration.
        mAdUnits.clear();
        mMinMaxAdUnitToDownload.clear();
        try
        {
            mJson = new JSONObject(json.toString());

            // inner objects
            JSONObject promotionPageJsonObject = mJson.getJSONObject("promotionPage");

            if (promotionPageJsonObject == null)
            {
                Log.e(TAG, "a promotion page was set without a valid json" +
                        " - missing the promotionPage json object. " +
                        "Will not load promotion page for this location");
                return false;
            }

            ConfigurationFetcherHelper configHelper = new ConfigurationFetcherHelper(promotionPageJsonObject,
                    null, null);

            mSkinUrl = configHelper.getString(PROMOTION_PAGE_SKIN_URL);

            // min/max ad units to download
            JSONArray arr = promotionPageJsonObject.getJSONArray(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD);
            for (int i = 0; i < arr.length(); ++i)
            {
                JSONObject minMaxAdUnitToDownloadObject = arr.getJSONObject(i);
                String type = minMaxAdUnitToDownloadObject.getString(PROMOTION_PAGE_MIN_MAX_TYPE);
                int min = minMaxAdUnitToDownloadObject.getInt(PROMOTION_PAGE_MIN_MAX_MIN);
                int max = minMaxAdUnitToDownloadObject.getInt(PROMOTION_PAGE_MIN_MAX_MAX);

                // A type repeated in the array keeps its last entry.
                mMinMaxAdUnitToDownload.put(type, new Pair<Integer, Integer>(min, max));
            }

            // ad units
            arr = promotionPageJsonObject.getJSONArray(PROMOTION_PAGE_AD_UNITS);
            for (int i = 0; i < arr.length(); ++i)
            {
                AdUnit adUnit = new AdUnit(mAppInfo);
                if (adUnit.fromJson(arr.getJSONObject(i)))
                {
                    mAdUnits.add(adUnit);
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "faild to read AdUnit from json object, exception: "+ e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Loads the content.json that save wrote for this location; returns false when the file cannot
     * be read or parsed, and mLocation stays set even then.
     */
    public boolean fromJsonFile(String location)
    {
        mLocation = location;

        final String filePath = mCacheDir + mLocation + "/content.json";
        final String content = mFileUtils.getStringFromFile(filePath);
        if (null != content)
        {
            try
            {
                return fromJson(new JSONObject(content));
            } catch (JSONException e)
            {
                Log.e(TAG, "failed to parse content.json file for location: " + mLocation);
            }
        }

        return false;
    }

    /**
     * Adds every ad unit id to the caller's set, so ids shared across pages are collected once.
     */
    public void getAdUnitIds(Set<String> ids)
    {
        for (AdUnit adUnit : mAdUnits)
        {
            ids.add(adUnit.getAdUnitId());
        }
    }

    /**
     * Returns the live list, not a copy; changes by the caller affect selection and saving.
     */
    public List<AdUnit> getAdUnits()
    {
        return mAdUnits;
    }

    public JSONObject getJson()
    {
        return mJson;
    }

    public String getPromotionPagePath()
    {
        return "file://" + mCacheDir + mLocation + "/index.html";
    }

    /**
     * Brings this page up to date with a newly parsed one for the given location. It takes the
     * other page's json, redownloads the skin when the URL differs or either is null, copies the
     * min/max entries and reconciles the ad units. When this page has no units it takes the other
     * page's list object itself. Selection is then rerun.
     */
    public void mergeData(PromotionPage promotionPageToMerge, String location)
    {
        // update json
        mJson = promotionPageToMerge.getJson();

        mLocation = location;

        // skin url
        if (null == mSkinUrl ||
            null == promotionPageToMerge.mSkinUrl ||
            0 != mSkinUrl.compareTo(promotionPageToMerge.mSkinUrl))
        {
            // skin url changed
            mSkinUrl = promotionPageToMerge.mSkinUrl;
            downloadSkinUrl();
        }

        // min max ad units to download
        if (null == mMinMaxAdUnitToDownload)
        {
            mMinMaxAdUnitToDownload = new HashMap<String, Pair<Integer, Integer>>();
        }

        // merge to current obj
        for (String key : promotionPageToMerge.mMinMaxAdUnitToDownload.keySet())
        {
            // Entries are added or overwritten by type; types missing from the other page keep
            // their old limits.
            final Pair<Integer, Integer> minMax = promotionPageToMerge.mMinMaxAdUnitToDownload.get(key);
            Pair<Integer, Integer> newMinMax = new Pair<Integer, Integer>(minMax.first, minMax.second);
            mMinMaxAdUnitToDownload.put(key, newMinMax);
        }

        // ad units
        if (mAdUnits.isEmpty())
        {
            // promotion page has no ad units -> simple case
            mAdUnits = promotionPageToMerge.mAdUnits;
        }
        else
        {
            // An existing unit is kept, with its own state, when the other page has one with the
            // same id and version, and that match is struck from the list to add; existing units
            // without a match are deleted. For example, current {A v1, B v1} merged with {A v1, B
            // v2, C v1} keeps the current A, drops B v1 and adds B v2 and C v1.
            List<AdUnit> adUnitsToDelete = new ArrayList<AdUnit>();
            List<AdUnit> adUnitsToAdd = new ArrayList<AdUnit>(promotionPageToMerge.mAdUnits);
            for (AdUnit adUnitThis : mAdUnits)
            {
                boolean shouldAdd = true;
                for (AdUnit adUnitOther : promotionPageToMerge.mAdUnits)
                {
                    final String adUnitIdThis = adUnitThis.getAdUnitId();
                    final String adUnitIdOther = adUnitOther.getAdUnitId();

                    final int adUnitVersionThis = adUnitThis.getVersion();
                    final int adUnitVersionOther = adUnitOther.getVersion();

                    if (adUnitIdThis != null && adUnitIdOther != null &&
                        0 == adUnitIdThis.compareTo(adUnitIdOther) &&
                        adUnitVersionThis == adUnitVersionOther)
                    {
                        shouldAdd = false;
                        adUnitsToAdd.remove(adUnitOther);
                        break;
                    }
                }

                if (shouldAdd)
                {
                    adUnitsToDelete.add(adUnitThis);
                }
            }

            // remove the ad units which have no matching id and version in the merged page
            mAdUnits.removeAll(adUnitsToDelete);

            // add the ad units of the merged page which match none of those kept
            mAdUnits.addAll(adUnitsToAdd);
        }

        // download ad unit
        selectAndDownloadAdUnits(mLocation);
    }

    /**
     * Counts a click on the first ad unit whose id matches; later duplicates are not counted,
     * unlike updateAdUnitsImpressions, which counts every match.
     */
    public void onClicked(String location, String adUnitId)
    {
        for (AdUnit adUnit : mAdUnits)
        {
            if (0 == adUnitId.compareTo(adUnit.getAdUnitId()))
            {
                adUnit.incrementTotalClicks();
                break;
            }
        }
    }

    /**
     * Refreshes mJson through toJson and writes it to the location's content.json, the file
     * fromJsonFile reads back; nothing is written while no configuration has been loaded.
     */
    public void save()
    {
        toJson();

        if (null != mJson)
        {
            mFileUtils.saveStringToFile(mCacheDir + mLocation + "/content.json", mJson.toString());
        }
    }

    /**
     * Groups showable units by priority and then by type, and visits priorities in ascending
     * numeric order. Within each type, units are drawn at random and downloaded if needed until
     * the type's max is reached, with counts carried from one priority to the next. The page is
     * saved before the delegate hears the result. Synchronized, so the receiver's thread and other
     * callers never run selection on this page at the same time.
     */
    public synchronized void selectAndDownloadAdUnits(String location)
    {
        // create hash map priority -> map(type -> list(ad units))
        Map<Integer, Map<String, List<AdUnit>>> adUnitsMap = new HashMap<Integer, Map<String, List<AdUnit>>>();
        for (AdUnit adUnit : mAdUnits)
        {
            // Status is refreshed before shouldShow is asked, so units that became ineligible are
            // left out of every group.
            adUnit.updateInstalledStatus();
            adUnit.ensureAdUnitData();

            // filter ad units which should not show
            if (false == adUnit.shouldShow())
            {
                continue;
            }

            final String type = adUnit.getType();
            final int priority = adUnit.getPriority();

            Map<String, List<AdUnit>> innerMap = adUnitsMap.get(priority);
            if (null == innerMap)
            {
                List<AdUnit> list = new ArrayList<AdUnit>();
                list.add(adUnit);

                innerMap = new HashMap<String, List<AdUnit>>();
                innerMap.put(type, list);

                adUnitsMap.put(priority, innerMap);
            }
            else
            {
                List<AdUnit> list = innerMap.get(type);
                if (null == list)
                {
                    list = new ArrayList<AdUnit>();
                    list.add(adUnit);
                    innerMap.put(type, list);
                }
                else
                {
                    list.add(adUnit);
                }
            }
        }

        // Counts per type across all priorities, so units taken at a lower priority number use up
        // the max for later groups.
        final HashMap<String, Integer> selectedAdUnitsCounters = new HashMap<String, Integer>();
        List<Integer> keys = new ArrayList<Integer>(adUnitsMap.keySet());
        // Sorting the Integer keys orders priorities numerically, e.g. 2 before 10, which HashMap
        // key order does not give.
        Collections.sort(keys);
        for (Integer priorityKey : keys)
        {
            Map<String, List<AdUnit>> innerMap = adUnitsMap.get(priorityKey);

            for (Map.Entry<String, List<AdUnit>> entry : innerMap.entrySet())
            {
                final String type = entry.getKey();
                List<AdUnit> adUnits = entry.getValue();

                // check if we have enough ad units for this type
                Pair<Integer, Integer> minMaxPair = mMinMaxAdUnitToDownload.get(type);
                // A type missing from the config is selected with min 1 and max 2, but
                // checkDownloadResultsAndNotify does not require its min.
                if (null == minMaxPair)
                {
                    // use default min - 1, max - 2
                    minMaxPair = new Pair<Integer, Integer>(1, 2);
                }

                Integer currentNumberOfSelectedItems = selectedAdUnitsCounters.get(type);
                if (null == currentNumberOfSelectedItems)
                {
                    currentNumberOfSelectedItems = 0;
                }

                // Example: with max 2 and one unit already selected at an earlier priority, the
                // count is 1, so this group is entered. The loop stops after one more unit is
                // selected, or when the group runs out.
                if (minMaxPair.second > currentNumberOfSelectedItems)
                {
                    // we need more ad units - start selecting them randomly
                    while (false == adUnits.isEmpty())
                    {
                        int indexToDownload = 0;
                        // nextInt needs a positive bound and yields 0 to size-1; with a single
                        // unit, index 0 is used directly.
                        if (adUnits.size() > 1)
                        {
                            indexToDownload = new Random().nextInt(adUnits.size());
                        }

                        AdUnit adUnitToDownload = adUnits.get(indexToDownload);
                        // Each drawn unit leaves the group whatever happens, so a failed or hidden
                        // unit is not retried and the loop always ends.
                        adUnits.remove(indexToDownload);

                        boolean downloadFinishedSuccessfully = true;
                        if (false == adUnitToDownload.isDownloaded())
                        {
                            // not downloaded yet - download it
                            if (false == adUnitToDownload.startDownload(location))
                            {
                                // error during download
                                downloadFinishedSuccessfully = false;
                            }
                        }

                        // A unit that fails to download, or should not show after downloading, is
                        // skipped without being selected or counted.
                        if (downloadFinishedSuccessfully)
                        {
                            // check if the downloaded ad unit should be shown
                            if (adUnitToDownload.shouldShow())
                            {
                                // we can safely show it
                                adUnitToDownload.setSelected(true);

                                // increment counter
                                ++currentNumberOfSelectedItems;
                                selectedAdUnitsCounters.put(type, currentNumberOfSelectedItems);

                                // stop once the max of this type is selected
                                if (currentNumberOfSelectedItems >= minMaxPair.second)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // save promotion page file before notifying back
        save();

        // check if we notify the result
        if (checkDownloadResultsAndNotify(location, selectedAdUnitsCounters))
        {
            // Only the mins of configured types decide between this callback and the failure
            // below.
            mDelegate.onLocationLoaded(location, this);
        }
        else
        {
            Log.e(TAG, "failed to loadload PromotionPage for location: " +
                    location + ", becaues the minmum adunits of all types wasn't reached");
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR, this);
        }
    }

    /**
     * Sets the location, fetches the skin, then selects ad units. With no ad units, no delegate
     * callback is made, only a log line.
     */
    public void startDownload(String location)
    {
        mLocation = location;

        // download skins
        downloadSkinUrl();

        if (mAdUnits.isEmpty())
        {
            Log.e(TAG, "no adUnit was found");
        }
        else
        {
            selectAndDownloadAdUnits(mLocation);
        }
    }

    /**
     * Writes mSkinUrl, the min/max map and each ad unit's json back into mJson's promotionPage
     * object in place and returns mJson. Returns a new empty object when nothing was loaded and
     * null when building fails; units whose toJson gives null are left out.
     */
    public JSONObject toJson()
    {
        if (null == mJson)
        {
            return new JSONObject();
        }
        else
        {
            try
            {
                JSONObject json = mJson.getJSONObject("promotionPage");
                json.put(PROMOTION_PAGE_SKIN_URL, mSkinUrl);

                // min/max ad units to download
                JSONArray innerArray = new JSONArray();
                for (Map.Entry<String, Pair<Integer, Integer>> entry : mMinMaxAdUnitToDownload.entrySet())
                {
                    JSONObject object = new JSONObject();

                    object.put(PROMOTION_PAGE_MIN_MAX_TYPE, entry.getKey());
                    object.put(PROMOTION_PAGE_MIN_MAX_MIN, entry.getValue().first);
                    object.put(PROMOTION_PAGE_MIN_MAX_MAX, entry.getValue().second);

                    innerArray.put(object);
                }
                json.put(PROMOTION_PAGE_MIN_MAX_AD_UNIT_TO_DOWNLOAD, innerArray);

                // ad units
                JSONArray arr = new JSONArray();
                for (AdUnit adUnit : mAdUnits)
                {
                    JSONObject obj = adUnit.toJson();
                    if (obj != null)
                    {
                        arr.put(obj);
                    }
                }
                json.put(PROMOTION_PAGE_AD_UNITS, arr);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "faild to build json object, exception: "+ e.getMessage());
                return null;
            }
        }

        return mJson;
    }

    /**
     * Counts one impression on every ad unit matching each id, so an id listed twice counts twice.
     */
    public void updateAdUnitsImpressions(List<String> adUnitsIds)
    {
        for (String adUnitId : adUnitsIds)
        {
            for (AdUnit adUnit : mAdUnits)
            {
                if (0 == adUnitId.compareTo(adUnit.getAdUnitId()))
                {
                    adUnit.incrementTotalImpressions();
                }
            }
        }
    }

    /**
     * Clears the current selection and returns the ids that were selected, in list order. It then
     * reselects right away when online, or queues the location for the receiver when offline;
     * while queued, no unit is selected.
     */
    public List<String> updateSelectedAdUnits(String location)
    {
        List<String> selectedAdUnitsIds = new ArrayList<String>();

        // first mark all ad units as non-selected
        for (AdUnit adUnit : mAdUnits)
        {
            if (adUnit.getSelected())
            {
                // mark as not selected
                adUnit.setSelected(false);
                selectedAdUnitsIds.add(adUnit.getAdUnitId());
            }
        }

        if (false == mConnectivity)
        {
            // add to pending update which will be later handled during connectivity resume
            synchronized (mPendingUpdate)
            {
                mPendingUpdate.add(location);
            }
        }
        else
        {
            selectAndDownloadAdUnits(location);
        }

        return selectedAdUnitsIds;
    }
}
