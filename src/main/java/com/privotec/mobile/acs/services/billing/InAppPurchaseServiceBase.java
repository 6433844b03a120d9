/*
 * Keeps in-app purchase state for an Android app and mirrors it to native code as 0/1 variables
 * through ActionUtilsWrapperJni. init must run first: prepareProductKeys reads plist files and
 * fills static maps that link store SKUs (package name, underscore, lowercased key) to user-data
 * keys, with consumables kept in their own maps. start then loads saved flags through
 * UserDataService and calls updateParams, which pushes each product's state to native code and
 * cascades it to sub-products and parent products. Purchases go through purchase and
 * purchaseComplete to the main activity. Results come back through onItemPurchased or
 * onItemPurchaseRefund into setItemsState. All of this state is static, so every instance shares
 * it, and the class also builds bucketed time strings for analytics events.
 */
package com.privotec.mobile.acs.services.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.BaseActivity;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.ConsumableItem;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.XmlService;
import com.privotec.mobile.acs.services.di.DI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * isPurchased and markInAppAsPurchased call the matching Impl methods on the main activity rather
 * than their own, so the activity chooses which implementation runs; several hooks here
 * (activityResult, destroy, stop, purchaseImpl, registerObservers) do nothing in this class.
 */
public class InAppPurchaseServiceBase {
	
	protected static final String TAG = "InAppBilling";
	
	@Inject
	private ConfigurationService configurationService;
	@Inject
	private RepositoryService repositoryService;
	@Inject
	private ApplicationService applicationService;
	@Inject
	protected AnalyticsService analyticsService;
	@Inject
	protected IBannersServiceWrapper bannerService;
	@Inject
	private S3Service s3Service;
    @Inject
    private ProgressDialogService progressDialog;
    @Inject
    protected UserDataService userDataService;
	
	/**
	 * Set to true at the end of restoreDatabase; in debug mode updateParams trusts the in-memory
	 * flags only after this is true.
	 */
	public boolean mIsDatabaseRestored = false;
    
	/**
	 * Key is the store SKU, value is the user-data key: inAppProductFullVersion,
	 * inAppProductRemoveAds or inAppProduct_<plist key>. getKey does the reverse lookup from
	 * user-data key to SKU. A bidi map keeps values unique, so putting a value twice drops the
	 * older SKU.
	 */
	protected static BidiMap mStoreToUserDataBidiMap = new DualHashBidiMap();
	/**
	 * Consumable SKU to inAppProduct_<last dot segment of the consumable id>; productIsConsumable
	 * checks membership by value.
	 */
	protected static BidiMap mConsumablesStoreToUserDataBidiMap = new DualHashBidiMap();
    /**
     * A LinkedHashMap keeps the insertion order from prepareProductKeys, so updateParams visits
     * products in plist order. Values are display price strings and start out empty.
     */
    protected static Map<String, String> mStorePricesMap = new LinkedHashMap<String, String>();
    /**
     * Consumable display prices start as "Buy" rather than an amount.
     */
    protected static Map<String, String> mConsumablesStorePricesMap = new HashMap<String, String>();
    protected static Map<String, String> mStoreCurrencyCodes = new HashMap<String, String>();
    /**
     * Numeric prices and currency codes by SKU, seeded with 3.99 and USD in prepareProductKeys
     * until store data replaces them.
     */
    protected static Map<String, Float> mStorePriceValues = new HashMap<String, Float>();
    /**
     * Handed out once by getPurchaseReceiptAndClear, which resets it to an empty string.
     */
    protected static String purchaseReceipt;
    
	/**
	 * SKU of the purchase in flight. purchaseComplete and markInAppAsPurchasedImpl set it, and
	 * setItemsState falls back to it when a callback passes a status word instead of a SKU.
	 */
	protected static String mSku = "_full_version";
    /**
     * User-data key to its sub-product keys (null when the plist lists none); mParentProducts
     * below is the inverse, sub-product to parent.
     */
    protected static Map<String, Vector<String>> mSubProducts = new HashMap<String, Vector<String>>();
    protected static Map<String, String> mParentProducts = new HashMap<String, String>();
    /**
     * In-memory purchase flags by user-data key; a missing entry counts as not purchased
     * everywhere it is read.
     */
    protected static Map<String, Boolean> mPurchasedProducts = new HashMap<String, Boolean>();
    /**
     * Suffixes read from RemoveAds.plist; buying a product whose SKU suffix is listed here also
     * grants remove-ads.
     */
    protected static Vector<String> mRemoveAdsItems = new Vector<String>();
    
    /**
     * Set by init; purchase, start, purchaseComplete and logMessage dereference it without a null
     * check, so init must come first.
     */
    public static BaseActivity mMainActivity = null;
    protected static boolean mIsBillingSupported = false;
    /**
     * Makes start run its body only once per process.
     */
    private static boolean mStarted = false;
    protected static boolean mRestoreRequestSent = false;
    /**
     * Built by initRemoveAdsOnlyProductName as inAppProduct_ plus the configured id, or
     * inAppProduct_adsonly.
     */
    protected static String mInAppAdsOnlyProductId;

    public static String mTestInAppFlag = null;
    
    public static String IN_APP_PRODUCT_FULL_VERSION = "inAppProductFullVersion";
    public static String IN_APP_PRODUCT_REMOVE_ADS = "inAppProductRemoveAds";
    public static String IN_APP_PRODUCT_PREFIX = "inAppProduct";
    public static String IN_APP_INFO_TYPE_PRICE = "price";
    public static String IN_APP_INFO_TYPE_DESCRIPTION = "description";

    public static String APP_START_TIME = "AppStartTime";
    public static String SCENE_NAME = "sceneName";
    public static String DIALOG_NAME = "dialogName";
    public static String INSTALLED_APPS = "installedApps";
    public static String SCENE_START_TIME = "sceneStartTime";
    public static String GAME_DURATION_TIME = "gameDuration";
    public static String NUMBER_OF_SESSIONS = "numOfSessions";
    public static String NUM_OF_PURCHASES = "numOfPurchases";
    public static String TIME_DIFF_BETWEEN_PURCHASES = "timeDiffBetweenCurrentAndPreviousPurchase";
    /**
     * String forms are what user data stores; float forms are what native variables hold.
     */
    public static String PURCHASED_ITEM_NO_STR = "0";
    public static String PURCHASED_ITEM_YES_STR = "1";
    public static float PURCHASED_ITEM_NO_FLOAT = 0.0f;
    public static float PURCHASED_ITEM_YES_FLOAT = 1.0f;
    

	/**
	 * The activity is stored before prepareProductKeys runs. Later calls, once the maps are
	 * filled, only replace the activity.
	 */
	public void init(BaseActivity mainActivity) {
        mMainActivity = mainActivity;
        
        prepareProductKeys();
    }
	
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public void destroy() {
	}
	
	/**
	 * Looks the SKU up among non-consumables first, then consumables. For an unknown id the SKU is
	 * null, the HashMap lookup returns null, and the result is USD.
	 */
	public String getProductCurrencyCode(String productId) {
		String sku = (String)mStoreToUserDataBidiMap.getKey(productId);
        if (sku == null) {
        	sku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
        }
        String curencyCode = mStoreCurrencyCodes.get(sku);
        if (curencyCode == null || curencyCode.isEmpty()) {
        	curencyCode = "USD";
        }
        return curencyCode;
	}
    
	/**
     * @param productId
     * @return the store sku mapped to the given product id
     */
    public String getProductId(String productId) {
    	return (String)mStoreToUserDataBidiMap.getKey(productId);
    }
	
	/**
	 * Same two-step lookup as the currency code; an unknown id or a SKU without a price gives
	 * 3.99.
	 */
	public float getProductPrice(String productId) {
		String sku = (String)mStoreToUserDataBidiMap.getKey(productId);
        if (sku == null) {
        	sku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
        }
        Float price = mStorePriceValues.get(sku);
        if (price == null) {
        	price = 3.99f;
        }
        return price;
	}
    
    /**
     * Non-consumables read the display map and consumables the "Buy" map. An unknown id gives
     * null, and so does an empty string that the store never filled.
     */
    public String getProductPriceAndCurrencyString(String productId) {
    	String price = null;
    	String sku = (String)mStoreToUserDataBidiMap.getKey(productId);
        if (sku != null) {
        	price = (String)mStorePricesMap.get(sku);
        } else {
        	sku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
        	price = (String)mConsumablesStorePricesMap.get(sku);
        }

        // mStarted being true means start has already set mInAppAdsOnlyProductId, so the compareTo
        // below has a non-null argument. The fixed string is returned only for the ads-only
        // product when billing is unsupported.
        if (mStarted && (price == null || price.isEmpty()) && !mIsBillingSupported) {
            if (productId.compareTo(mInAppAdsOnlyProductId) == 0) {
                price = "3.99$";
            }
        }

        return price;
    }
	
	/**
	 * Clearing the field makes each receipt come out once; a second call gets an empty string, and
	 * a call before any receipt gets null.
	 */
	public String getPurchaseReceiptAndClear() {
		String curPurchaseReceipt = purchaseReceipt;
		purchaseReceipt = "";
		return curPurchaseReceipt;
	}
	
	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Under short-circuit configuration ads are always off. Otherwise ads stay on until the
	 * remove-ads flag is Boolean.TRUE. Flags are stored by autoboxing, which uses the Boolean
	 * constants, so the identity test against Boolean.FALSE matches them.
	 */
	public boolean isAdsActive() {
        Boolean removeAdsState = null;
        
        if (!isShortCircuitPurchases()) {
        	removeAdsState = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);
            if(removeAdsState == null || removeAdsState == Boolean.FALSE){
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Consumables never report as purchased. A non-consumable is purchased when every product
	 * except the full version is flagged; otherwise the activity's isPurchasedImpl decides.
	 */
	public boolean isPurchased(String productId) {
        boolean state = false;

        if (!productIsConsumable(productId)) {
            if (allProductsPurchased()) {
                state = true;
            } else if (mMainActivity != null){
                state = mMainActivity.isPurchasedImpl(productId);
            }
        }

        return state;
    }

    /**
     * With short-circuit configuration every id counts as purchased, including unknown ones;
     * otherwise only a stored TRUE flag does.
     */
    public boolean isPurchasedImpl(String productId) {
        Boolean state = true;

        if (!isShortCircuitPurchases()) {
            state = mPurchasedProducts.get(productId);


            if (state == null || state != Boolean.TRUE) {
                return false;
            }
        }
        return state;	}
	 

    public boolean productIsConsumable(String productId) {
        return mConsumablesStoreToUserDataBidiMap.containsValue(productId);
    }

    public void activityResumes() {
    }

	/**
	 * Clears the memory flags, then writes "0" to every stored key that contains inAppProduct.
	 * This also covers inAppProductFullVersion and inAppProductRemoveAds, since both contain that
	 * prefix. Native code is told with an empty product id.
	 */
	public void clearData() {
        mPurchasedProducts.clear();
        Map<String, ?> items = userDataService.getAll();
        for (String key : items.keySet()) {
            if (key.contains(InAppPurchaseServiceBase.IN_APP_PRODUCT_PREFIX)) {
                userDataService.put(key, PURCHASED_ITEM_NO_STR);
            }
        }
        ActionUtilsWrapperJni jniWrapper = new ActionUtilsWrapperJni();
        jniWrapper.inAppPurchaseComplete("");
	}

	public void markInAppAsPurchased(String productId) {
        if (mMainActivity != null) {
            mMainActivity.markInAppAsPurchasedImpl(productId);
        }
    }

    /**
     * mSku has to be set here because setItemsState may replace a status-word id with it.
     */
    public void markInAppAsPurchasedImpl(String productId) {
    	mSku = (String)mStoreToUserDataBidiMap.getKey(productId);
        if (mSku == null) {
        	mSku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
        }
        onItemPurchased(mSku);
    }
    
    /**
     * Returns the text after the first underscore, e.g. "inAppProduct_coins" gives "coins". With
     * no underscore, indexOf returns -1, so the whole string comes back.
     */
    private static String getItemSuffix(String productId) {
        String suffix = null;

        int i = productId.indexOf ("_");

        suffix = productId.substring(i + 1, productId.length());

        return suffix;
    }


    /**
     * True means the sale model alone unlocks this key, and updateParams then sets it to 1.
     * "nonInApp" unlocks every key. "inAppAdsOnly" unlocks every key except remove-ads, full
     * version and the ads-only product, but only when the ads-only product is mapped and has a
     * non-empty price string; otherwise the result stays false and a message is logged.
     */
    private boolean saleModelInAppAdsOnly(String key) {
        boolean adsEnabled = false;

        // This method can run from updateParams during init, before start has set the ads-only id,
        // so the id is filled in lazily.
        if (mInAppAdsOnlyProductId == null || mInAppAdsOnlyProductId.isEmpty()) {
            initRemoveAdsOnlyProductName();
        }

        String saleModel = configurationService.get("saleModel");

        if (saleModel != null) {
            if (saleModel.compareToIgnoreCase("nonInApp") == 0) {
                adsEnabled = true;
            }

            else if (saleModel.compareToIgnoreCase("inAppAdsOnly") == 0) {
                String id = mInAppAdsOnlyProductId;

                if (mStoreToUserDataBidiMap.getKey(id) != null) {

                    String adsonlyPrice = getProductPriceAndCurrencyString(id);

                    if (adsonlyPrice != null && !adsonlyPrice.isEmpty()) {
                        if (key.compareTo(IN_APP_PRODUCT_REMOVE_ADS) == 0) {
                            adsEnabled = false;
                        } else if (key.compareTo(IN_APP_PRODUCT_FULL_VERSION) == 0) {
                            adsEnabled = false;
                        } else if (key.compareTo(id) == 0) {
                            adsEnabled = false;
                        } else {
                            adsEnabled = true;
                        }
                    } else {
                        logMessage("saleModel is configured to: 'inAppAdsOnly' but the product '" + id + "' is not configure at the store.");
                    }
                } else {
                    logMessage("the product id: " + id + ", is not configured at the file MKStoreKitConfigs.plist");
                }
            }
        }
        return adsEnabled;
    }
	
	/**
	 * Example traces: shortCircuitPurchases=yes gives true. store=google with no saleModel gives
	 * false. store=google with saleModel nonInApp gives true. Any store other than amazon or
	 * google, or no store, gives true. The saleModel test here is case-sensitive, unlike the one
	 * in saleModelInAppAdsOnly.
	 */
	private boolean isShortCircuitPurchases() {

        String shortCircuitPurchases = configurationService.get("shortCircuitPurchases");

        boolean returnValue;

        if (shortCircuitPurchases != null && shortCircuitPurchases.compareToIgnoreCase("yes") == 0) {
            returnValue = true;
        } else {
            String store = configurationService.get("store");

            returnValue = true;

            if (store != null && (store.compareToIgnoreCase("amazon") == 0 || store.compareToIgnoreCase("google") == 0)) {
                String saleModel = configurationService.get("saleModel");

                if (saleModel == null || saleModel.compareTo("nonInApp") != 0) {
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }
    
    /**
     * Skips the full-version key and requires a TRUE flag on every other mapped product,
     * remove-ads included; an empty map gives true.
     */
    private boolean allProductsPurchased() {
        MapIterator e = mStoreToUserDataBidiMap.mapIterator();
        boolean all = true;
        while (e.hasNext()) {
            e.next();
            String key = (String)e.getValue();
            if (key.equals(IN_APP_PRODUCT_FULL_VERSION)) {
                 continue;
            }
            Boolean state = mPurchasedProducts.get(key);
            if (state == null || state == Boolean.FALSE) {
            	all = false;
                break;
            }
        }

        return all;
    }

    /**
     * If the item has a parent whose native variable is not 1, every sibling's native variable is
     * checked. When none is exactly 0 the parent is set to 1 and the same check repeats one level
     * up. Example: parent P with subs A and B both at 1 sets P to 1, then P's own parent is
     * checked. The do loop runs at most once and ends by break or return.
     */
    private void setVarForParentProducts(String item, ActionUtilsWrapperJni jniWrapper) {
        String parentItem = mParentProducts.get(item);
        if (parentItem != null) {
            float parentState = jniWrapper.getVar(parentItem);

            if (parentState != PURCHASED_ITEM_YES_FLOAT) {

                boolean allPurchased = true;

                do  {
                    Vector<String> v = mSubProducts.get(parentItem);

                    if (v != null) {
                        Iterator<String> it = v.iterator();

                        while (it.hasNext()) {
                            String key = it.next();

                            float val = jniWrapper.getVar(key);

                            if (val == PURCHASED_ITEM_NO_FLOAT) {
                                allPurchased = false;
                                break;
                            }
                        }

                        // One unpurchased sibling leaves the parent unchanged and stops the climb.
                        if (!allPurchased) {
                            break;
                        }
                    }

                    setVar(jniWrapper, parentItem, PURCHASED_ITEM_YES_FLOAT);

                    setVarForParentProducts(parentItem, jniWrapper);
                    return;
                } while(true);
            }
        }
    }

    /**
     * Depth-first, marks every sub-product and all of their descendants as purchased. The
     * recursion relies on the plist hierarchy having no cycles.
     */
    private void setVarForSubProducts(String parentItem, ActionUtilsWrapperJni jniWrapper) {
        Vector<String> v = mSubProducts.get(parentItem);
        if (v != null) {
            Iterator<String> it = v.iterator();

            while (it.hasNext()) {
                String item = it.next();
                        
                setVar(jniWrapper, item, PURCHASED_ITEM_YES_FLOAT);

                setVarForSubProducts(item, jniWrapper);
            }
        }
    }
    
    /**
     * The memory flag becomes true only for exactly 1.0f, so it always agrees with the native
     * value written just before.
     */
    private void setVar(ActionUtilsWrapperJni jniWrapper, String key, float value) {
        jniWrapper.setVar(key, value);
        mPurchasedProducts.put(key, value == 1.0f);
    }
    
	/**
	 * Checks run in this order: debug mode marks the product purchased with no store or network;
	 * no network tells native code to refund and shows a message; Amazon without billing support
	 * goes to the waiting thread; everything else goes to purchaseComplete.
	 */
	public void purchase(String productId) {
		String store = configurationService.get("store");
		if (configurationService.isInAppPurchaseDebug()) {
            markInAppAsPurchased(productId);
            return;
		}
		if (!s3Service.hasNetwork()) {
            ActionUtilsWrapperJni jni = new ActionUtilsWrapperJni();
            jni.inAppPurchaseRefund();
            mMainActivity.showMessageBox(no_internet_title, no_internet_message);
            String sku = (String)mStoreToUserDataBidiMap.getKey(productId);
            if (sku == null) {
            	sku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
            }
        } else if ((!mIsBillingSupported) && store.compareToIgnoreCase("amazon") == 0) {
            purchaseAmazon(productId);
        } else {
        	purchaseComplete(productId);
        }
	}
	
	/**
	 * A separate thread gets its own Looper so the Handler can post delayed checks without using
	 * the UI thread; purchaseComplete still runs once, after billing support appears or the
	 * retries run out.
	 */
	public void purchaseAmazon(final String productId) {
        Thread t = new Thread() {
            public void run() {
                // Waits up to about 12 seconds for billing support before completing the purchase.
                Looper.prepare();
                final Handler handler = new Handler();
                progressDialog.showProgressDialog(true);
                handler.postDelayed(new Runnable() {
                    private int count = 0;
                    public void run() {
                        // count goes 0 to 10 while passing, so at most 11 re-posts follow the
                        // first one-second delay; purchaseComplete then runs whether or not
                        // billing became supported.
                        if (!mIsBillingSupported && count++ < 11) {
                            handler.postDelayed(this, 1000);
                        } else {
                        	progressDialog.hideProgressDialog();
                            purchaseComplete(productId);
                            handler.removeCallbacks(this);
                            Looper currLooper = Looper.myLooper();
                            // Quitting the looper lets Looper.loop() return, which ends the
                            // thread.
                            currLooper.quit();
                        }
                    }
                }, 1000);
                Looper.loop();
            }
        };
        t.start();
    }
	
	/**
	 * Texts for the dialogs shown by purchase and purchaseComplete; help_url goes with the
	 * billing-unsupported message.
	 */
	String no_internet_title = "Internet Connection Not Found";
	String no_internet_message = "Please connect to the internet to complete your purchase";
	String billing_not_supported_title = "Can't make purchases";
	String billing_not_supported_message = "The billing service is not available at this time. " +
            "You can continue to use this app but you won't be able to make purchases.";
	String restoring_transactions = "Restoring Transactions";
	String help_url = "http://support.google.com/googleplay/bin/answer.py?hl=lang&answer=1050566&dl=region";
	/**
	 * When billing is unsupported, native code gets a refund and the user gets an info message.
	 * Otherwise mSku is recorded before the activity starts the purchase, so setItemsState can map
	 * a later status-word callback back to this product.
	 */
	public void purchaseComplete(String productId) {
		if (!mIsBillingSupported) {
            ActionUtilsWrapperJni jni = new ActionUtilsWrapperJni();
            jni.inAppPurchaseRefund();
            mMainActivity.showInfoMessage(billing_not_supported_title, billing_not_supported_message, help_url);
            String sku = (String)mStoreToUserDataBidiMap.getKey(productId);
            if (sku == null) {
            	sku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
            }
        } else {
            mSku = (String)mStoreToUserDataBidiMap.getKey(productId);
            if (mSku == null) {
            	mSku = (String)mConsumablesStoreToUserDataBidiMap.getKey(productId);
            }
            mMainActivity.purchase();
        }
	}
	
	public void purchaseImpl() {
	}
	
	/**
	 * Order matters here. Saved flags are loaded first, then the ads-only id is set. A
	 * connectivity receiver is registered so registerObservers runs once a connection exists. When
	 * restoring, every non-consumable is flagged in memory, user data is saved, and updateParams
	 * pushes states to native code.
	 */
	public void start(boolean restorePurhcases) {
		if (!mStarted) {
			mStarted = true;
			restoreDatabase();
			initRemoveAdsOnlyProductName();
			mMainActivity.registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			if (restorePurhcases) {
	            MapIterator e = mStoreToUserDataBidiMap.mapIterator();

	            while (e.hasNext()) {
	                e.next();
	                String key = (String)e.getValue();
	                mPurchasedProducts.put(key, true);
	            }
	            saveUserPreferences();

	            updateParams();
			}
		}
	}
	 
	public void stop() {
	}
	
	/**
	 * A purchase notifies the banner service and lets the native side hear of the outcome, since
	 * installOnly is false.
	 */
	protected void onItemPurchased(String productId) {
		setItemsState(productId, PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, true,  false, false);
	}
	
	/**
	 * A refund sets notifyJni, which blocks the banner hide at the end of setItemsState.
	 */
	protected void onItemPurchaseRefund(String productId) {
		setItemsState(productId, PURCHASED_ITEM_NO_STR, PURCHASED_ITEM_NO_FLOAT, false, true, false);
	}

    /**
     * The core state change. It finds the product, updates user data, memory flags and native
     * variables, sends native notifications unless installOnly is set, and may hide the banner.
     */
    protected void setItemsState(String inAppSku, String state, float floatState, boolean notifiBannerService, boolean notifyJni, boolean installOnly) {
        // Some callbacks pass a status word instead of a SKU; in that case the SKU saved by
        // purchaseComplete or markInAppAsPurchasedImpl is used.
        if (inAppSku.contains("purchased") || inAppSku.contains("refunded") || inAppSku.contains("canceled")) {
            inAppSku = mSku;
        }
        // Only non-consumable SKUs are mapped here, so a consumable or unknown SKU makes the whole
        // method do nothing.
        String id = (String)mStoreToUserDataBidiMap.get(inAppSku);
        if (id != null) {
            boolean isShortCircuitPurchases = isShortCircuitPurchases();
            // Short-circuit configuration forces the banner flag on and the native flag off, so
            // the hide check below can still pass.
            if (isShortCircuitPurchases) {
            	notifiBannerService = true;
            	notifyJni = false;
            }
            // Captured before any change so the banner test at the end can compare the old and new
            // remove-ads state.
            Boolean removeAdsState = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);
            ActionUtilsWrapperJni actionUtilsWrapperJni = new ActionUtilsWrapperJni();
            // Text after the first underscore, e.g. "com.example.game_level2" gives "level2"; it
            // is matched against the RemoveAds.plist list.
            String sku = inAppSku.substring(inAppSku.indexOf('_') + 1);

            // Buying a listed product grants remove-ads and sets allProductsRemoveAds to yes,
            // which HandleAllProductsRemoveAdsFlag reads.
            if (mRemoveAdsItems != null && mRemoveAdsItems.contains(sku) && state.compareTo(PURCHASED_ITEM_YES_STR) == 0) {
                setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_STR);
                mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, true);
                setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_FLOAT);
                configurationService.set("allProductsRemoveAds", "yes");
            }

            // The full version in either state, or a purchase of the ads-only product, applies the
            // state to every non-consumable. Under short-circuit configuration the memory flags
            // stay true even on refund.
            if (id.contains(IN_APP_PRODUCT_FULL_VERSION) || (id.compareTo(mInAppAdsOnlyProductId) == 0 && state.compareTo(PURCHASED_ITEM_YES_STR) == 0)) {
                MapIterator e = mStoreToUserDataBidiMap.mapIterator();

                while (e.hasNext()) {
                    e.next();

                    String key = (String)e.getValue();

                    setUserPreferences(key, state);
                    mPurchasedProducts.put(key, isShortCircuitPurchases ? true :(state.compareTo(PURCHASED_ITEM_YES_STR) == 0));
                    setVar(actionUtilsWrapperJni, key, floatState);
                }
            } else {
                // A single product changes only while the full version is not owned. After it
                // changes, the native full-version variable shows whether every other product is
                // now owned.
                Boolean fullVersionState = mPurchasedProducts.get(IN_APP_PRODUCT_FULL_VERSION);

                if(fullVersionState == null || fullVersionState == Boolean.FALSE){

                    setUserPreferences(id, state);

                    mPurchasedProducts.put(id, isShortCircuitPurchases ? true : (state.compareTo(PURCHASED_ITEM_YES_STR) == 0));

                    setVar(actionUtilsWrapperJni, id, floatState);

                    HandleAllProductsRemoveAdsFlag (id, state, floatState, removeAdsState, actionUtilsWrapperJni);

                    if (allProductsPurchased()) {
                        setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_FULL_VERSION, PURCHASED_ITEM_YES_FLOAT);
                    } else {
                        setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_FULL_VERSION, PURCHASED_ITEM_NO_FLOAT);
                    }
                }
            }

            saveUserPreferences();
            // installOnly is true when updateParams replays stored state, so those replays send no
            // purchase or refund notifications.
            if (!installOnly) {
                if (state.contains(PURCHASED_ITEM_YES_STR)) {
                    String sku1 = (String)mStoreToUserDataBidiMap.get(inAppSku);
                    // For the full version, the map value is the same String instance as the
                    // constant stored by prepareProductKeys, so this identity test matches it.
                    if(sku1 == IN_APP_PRODUCT_FULL_VERSION) {
                        MapIterator e = mStoreToUserDataBidiMap.mapIterator();

                        while (e.hasNext()) {
                            e.next();
                            String key = (String) e.getValue();
                            actionUtilsWrapperJni.notifyInAppPurchaseSuccessSpecific(key);
                        }

                        actionUtilsWrapperJni.notifyInAppPurchaseSuccessGeneral();
                    } else {
                        actionUtilsWrapperJni.inAppPurchaseComplete(sku1);
                    }
                } else {
                    actionUtilsWrapperJni.inAppPurchaseRefund();
                }
            }
            // Hides the banner only when native notification is off and either the remove-ads flag
            // is absent, or it equals notifiBannerService and was set before or just changed.
            // Example: buying a remove-ads item goes from null to true with notifiBannerService
            // true, so the banner hides.
            Boolean newRemoveAdsState = mPurchasedProducts.get(IN_APP_PRODUCT_REMOVE_ADS);

            if ((newRemoveAdsState == null || (newRemoveAdsState.booleanValue() == notifiBannerService && (removeAdsState != null || newRemoveAdsState != removeAdsState))) && !notifyJni) {
                bannerService.hide();
            }
        }
    }

    /**
     * Acts only when allProductsRemoveAds is yes and the key is not remove-ads itself. It returns
     * early when remove-ads already matches the new state. A purchase grants remove-ads. A refund
     * clears it only if no mapped product is still flagged TRUE. floatState is the product's own
     * state, so it is 1 on purchase and 0 on refund.
     */
    private void HandleAllProductsRemoveAdsFlag (String key, String state, float floatState, Boolean removeAdsState, ActionUtilsWrapperJni actionUtilsWrapperJni) {

        String allRemoveAds = configurationService.get("allProductsRemoveAds");

        if (allRemoveAds != null && allRemoveAds.equals("yes")) {
            if (!key.equals(IN_APP_PRODUCT_REMOVE_ADS)) {
                if ((state.equals(PURCHASED_ITEM_YES_STR) && removeAdsState == Boolean.TRUE) || (state.equals(PURCHASED_ITEM_NO_STR) && removeAdsState == Boolean.FALSE)) {
                    return;
                }

                if (state.equals(PURCHASED_ITEM_YES_STR)) {
                    setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_YES_STR);
                    mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, true);
                    setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, floatState);

                } else {

                    MapIterator e = mStoreToUserDataBidiMap.mapIterator();

                    while (e.hasNext()) {
                        e.next();
                        String key1 = (String) e.getValue();
                        Boolean status = mPurchasedProducts.get(key1);
                        if (status != null && status == Boolean.TRUE) {
                            return;
                        }
                    }

                    setUserPreferences(IN_APP_PRODUCT_REMOVE_ADS, PURCHASED_ITEM_NO_STR);
                    mPurchasedProducts.put(IN_APP_PRODUCT_REMOVE_ADS, false);
                    setVar(actionUtilsWrapperJni, IN_APP_PRODUCT_REMOVE_ADS, floatState);
                }
            }
        }
    }
    
    protected String getUserPreferences(String key) {
        return userDataService.get(key);
    }
    
    /**
     * Changes stay in the user data service until saveUserPreferences is called.
     */
    protected void setUserPreferences(String key, String val) {
        userDataService.put(key, val);
    }

    protected void saveUserPreferences() {
        userDataService.save();
    }

    /**
     * Runs only while the SKU map is empty. The parser returns product keys with their sub-product
     * names, plus a list of consumable ids. A missing file or failed parse leaves the maps empty,
     * so the next call tries again.
     */
    protected void prepareProductKeys() {
        if (mStoreToUserDataBidiMap.isEmpty()) {
        	Map<String, Vector<String>> allInAppsPlist = null;
        	Vector<String> allConsumablesPlist = null;
        	if (repositoryService != null) {   
                String filePath = repositoryService.resolveFilename("MKStoreKitConfigs.plist");
                if (filePath != null) {
                	Pair<Map<String, Vector<String>>, Vector<String>> allInApps = XmlService.getInAppItemsIDsUsingParser(filePath);
                    if (allInApps != null) {
                    	allInAppsPlist = allInApps.first;
                    	allConsumablesPlist = allInApps.second;
                    	
                    	String removeAdsPlist = repositoryService.resolveFilename("RemoveAds.plist");
                        if (removeAdsPlist != null) {
                            mRemoveAdsItems = XmlService.getRemoveAdsInAppItemsIDsUsingParser(removeAdsPlist);
                        }
                    }
                }
            }
        	if (allInAppsPlist == null) {
        		System.out.println("in app purchase: error parsing MKStoreKitConfigs.plist");
        		return;
        	}
        	
            // With only one product, a removeads entry is added so there is a second slot. Which
            // product lands in the full-version and remove-ads slots depends on the iteration
            // order of the map XmlService returns.
            if (1 == allInAppsPlist.size()) {
            	allInAppsPlist.put("removeads", null);
            }
            
            String pkg = applicationService.getContext().getPackageName();
            int i = 0;
            for (Iterator<Map.Entry<String, Vector<String>>> iterator = allInAppsPlist.entrySet().iterator(); iterator.hasNext();) {
                String item = null;
            	Map.Entry<String, Vector<String>> entry = iterator.next();
                String key = entry.getKey();
                // Example: package com.example.game and key Level2 give SKU
                // com.example.game_level2 with user-data key inAppProduct_Level2; the key keeps
                // its case.
                String sku = pkg + "_" + key.toLowerCase(Locale.getDefault());
                // the first product is the full version, the second one removes ads
                if (i == 0)
                    item = IN_APP_PRODUCT_FULL_VERSION;
                else if (i == 1)
                    item = IN_APP_PRODUCT_REMOVE_ADS;
                else {
                    String tmp = IN_APP_PRODUCT_PREFIX + "_" + key;
                    item = tmp;
                }
                i++;
                mStoreToUserDataBidiMap.put(sku, item);
                // Defaults go in before store data arrives, so price and currency getters have
                // something to return for every mapped SKU.
                mStorePricesMap.put(sku, "");
                mStorePriceValues.put(sku, 3.99f);
                mStoreCurrencyCodes.put(sku, "USD");

                buildSubProducts(item, entry.getValue());
            }
            
            if (allConsumablesPlist != null) {
            	for (String consumable : allConsumablesPlist) {
            		// only the last dot-separated part of the consumable id is used
            		String keys[] = consumable.split("\\.");
            		// Example: consumable id com.example.coins gives SKU <package>_coins and key
            		// inAppProduct_coins. Two ids ending in the same segment share one entry.
            		String sku = pkg + "_" + keys[keys.length - 1].toLowerCase(Locale.getDefault());
            		mConsumablesStorePricesMap.put(sku, "Buy");
            		
            		mConsumablesStoreToUserDataBidiMap.put(sku, IN_APP_PRODUCT_PREFIX + "_" + keys[keys.length - 1]);
            		mStorePriceValues.put(sku, 3.99f);
            		mStoreCurrencyCodes.put(sku, "USD");
            	}
            }
            
            // Pushes the loaded states to native code as soon as the maps exist.
            updateParams();
        }
    }
    
    /**
     * An empty list is stored as null, and the cascade methods skip null. Each name becomes
     * inAppProduct_<name> and is linked back to its parent; a name listed under two parents keeps
     * the last one.
     */
    private void buildSubProducts(String key, Vector<String> itemsNames) {
        Vector<String> items = null;

        if (!itemsNames.isEmpty()) {
            items = new Vector<String>();

            for (Iterator<String> iterator = itemsNames.iterator(); iterator.hasNext();) {

                String name = iterator.next();

                String item = IN_APP_PRODUCT_PREFIX + "_" + name;
                items.add(item);
                mParentProducts.put(item, key);
            }
        }

        mSubProducts.put(key, items);
    }

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The extra defaults to false, so a broadcast without it counts as connected.
        	boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (!noConnectivity) {
            	// Unregistering after the first connected broadcast makes registerObservers run
            	// once per start.
            	registerObservers();
            	mMainActivity.unregisterReceiver(this);
            }
        }
    };
    
    /**
     * Hook for subclasses, called once connectivity is available.
     */
    protected void registerObservers() {
	}

    /**
     * Runs only when no full-version entry is saved. Each product missing from user data gets "0";
     * saved ones load into the memory flags, and short-circuit configuration overrides them all to
     * true. When the entry exists, memory flags are not loaded here, and updateParams reads user
     * data directly.
     */
    protected void restoreDatabase() {
    	if ( getUserPreferences(IN_APP_PRODUCT_FULL_VERSION) == null) {
            MapIterator e = mStoreToUserDataBidiMap.mapIterator();

            while (e.hasNext()) {
                e.next();

                String key = (String)e.getValue();

                String state = getUserPreferences(key);

                if (state == null) {
                    setUserPreferences(key, PURCHASED_ITEM_NO_STR);
                    mPurchasedProducts.put(key, false);
                } else {
                    mPurchasedProducts.put(key, (state.compareTo(PURCHASED_ITEM_YES_STR) == 0));
                }

                if (isShortCircuitPurchases()) {
                    mPurchasedProducts.put(key, true);
                }
            }
                    
            saveUserPreferences();
    	}
    	mIsDatabaseRestored = true;
    }


    /**
     * Short-circuit configuration, or an owned ads-only product, makes every product count as
     * owned. The first loop decides each product's native value; the second cascades owned
     * products to their sub- and parent products.
     */
    public void updateParams() {
        String state = null;
        ActionUtilsWrapperJni jniWrapper = new ActionUtilsWrapperJni();

        boolean isShortCircuitSettings = isShortCircuitPurchases();
        
        if (!isShortCircuitSettings) {
            String adsOnly = getUserPreferences(mInAppAdsOnlyProductId);

            if(adsOnly != null && adsOnly.compareTo(PURCHASED_ITEM_YES_STR) == 0){
                isShortCircuitSettings = true;
            }
        }
        
        GameDataManagerWrapperJni gameDataManagerWrapperJni = new GameDataManagerWrapperJni();
        // first push the product states to the native side
        for (Iterator<Map.Entry<String, String>> iterator = mStorePricesMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> item = iterator.next();

            String key = (String)mStoreToUserDataBidiMap.get(item.getKey());
            state = getUserPreferences(key);
            // In debug mode, after restoreDatabase has run, the memory flag overrides the stored
            // string.
            if (configurationService.isInAppPurchaseDebug()) {
            	// Debug: simulate user purchased data in sandbox from users database stored locally
        		if (mIsDatabaseRestored) {
        			String sku = (String)mStoreToUserDataBidiMap.get(item.getKey());
        			Boolean savedStare = mPurchasedProducts.get(sku);
        			if (savedStare != null) {
        				state = savedStare ? PURCHASED_ITEM_YES_STR: PURCHASED_ITEM_NO_STR;
        			}
        		}
            }

            // A native score of exactly 1 under an ordinary product's key also counts as owned;
            // full version and remove-ads ignore scores.
            if (!key.equalsIgnoreCase(IN_APP_PRODUCT_FULL_VERSION) && 
            		!key.equalsIgnoreCase(IN_APP_PRODUCT_REMOVE_ADS) &&
            		gameDataManagerWrapperJni.scoreExists(key) &&
            		gameDataManagerWrapperJni.getScore(key) == 1) {
            	state = PURCHASED_ITEM_YES_STR;
            }
            
            // A null state or one containing "0" gives 0 unless the sale model or short-circuit
            // rule unlocks it. Otherwise the product gets 1 and setItemsState replays it with
            // installOnly true, which writes "1" to user data.
            if (!saleModelInAppAdsOnly(key) && !isShortCircuitSettings && (state == null || state.contains(PURCHASED_ITEM_NO_STR))) {
            	setVar(jniWrapper, key, PURCHASED_ITEM_NO_FLOAT);
            } else {
                setVar(jniWrapper, key, PURCHASED_ITEM_YES_FLOAT);
                setItemsState(item.getKey(), PURCHASED_ITEM_YES_STR, PURCHASED_ITEM_YES_FLOAT, true, false, true);
            }
        }

        // Runs after the first loop because that loop may have written "1" to user data, which
        // this loop reads to pick the owned products to cascade.
        for (Iterator<Map.Entry<String, String>> iterator = mStorePricesMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> item = iterator.next();

            String key = (String)mStoreToUserDataBidiMap.get(item.getKey());
            state = getUserPreferences(key);

            if (isShortCircuitSettings || (state != null && state.contains(PURCHASED_ITEM_YES_STR))) {
                setVarForSubProducts(key, jniWrapper);

                setVarForParentProducts(key, jniWrapper);
            }
        }
    }
    
	/**
	 * Key is the text after the first underscore of productId. The native score is created at 0 if
	 * absent, then incremented. User data stores a serialized ConsumableItem: a first purchase
	 * records quantity 1 with both dates set to now in seconds, and a later one sets the new
	 * quantity and moves the current date to the previous date.
	 */
	protected void saveConsumablePurchaseInformation(String productId) {
		long currentDateInSeconds = System.currentTimeMillis() / 1000;
		logMessage("save consumable purchase information: " + productId);
	    String consumableKey = getItemSuffix(productId);
	    GameDataManagerWrapperJni gameDataManagerWrapperJni = new GameDataManagerWrapperJni();
	    if (!gameDataManagerWrapperJni.scoreExists(consumableKey)) {
	    	gameDataManagerWrapperJni.setScore(consumableKey, 0);
	    }
	    int quantity = gameDataManagerWrapperJni.getScore(consumableKey) + 1;
	    gameDataManagerWrapperJni.setScore(consumableKey, quantity);
	    String dbData = userDataService.get(consumableKey); 
	    if(TextUtils.isEmpty(dbData)){
	        ConsumableItem consumable = new ConsumableItem(productId, productId, currentDateInSeconds, 1, currentDateInSeconds);
	        dbData = consumable.consumableItemToString(consumable);

	    }else{
	        ConsumableItem consumable = ConsumableItem.newConsumableItemFromString(dbData);
	        consumable.quantity = quantity;
	        consumable.prevPurchaseDate = consumable.currentPurchaseDate;
	        consumable.currentPurchaseDate = currentDateInSeconds;
	        dbData = consumable.consumableItemToString(consumable);

	    }
	    userDataService.put(consumableKey, dbData);
	    userDataService.save();
	}
    
    /**
     * The purchase counter is updated before updateTimeBetweenPurchases is called; that method
     * expects this order and logs a warning if it sees a count of 0. Parameter names and values go
     * into two parallel lists, so each add to one needs a matching add to the other.
     */
    protected void logAnalyticsForPurchase(String productId, String price_msg){

        String productName = productId;
        if (productName == null) {
        	productName = "";
        }
        String eventName = "inAppPurchase" + ": " + productName;
        String numOfSessions = (String)userDataService.get(NUMBER_OF_SESSIONS);
        if (numOfSessions == null){
            numOfSessions = "Not available";
        }
        else{
            // Session counts above 30 are grouped, e.g. 45 is sent as "30+".
            int nSession = Integer.parseInt(numOfSessions);
            if(nSession > 30){
                numOfSessions = "30+";
            }
        }
        String scnName = (String) userDataService.get(SCENE_NAME);
        String dialogName = (String) userDataService.get(DIALOG_NAME);
        String numberPurchases = updateUserPurchasesCounter();

        List<String> params = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        
        params.add(AnalyticsService.FLURRY_PARAM_NUM_SESSION_ACTIVATION);
        vals.add(numOfSessions);
        
        params.add(AnalyticsService.FLURRY_PARAM_SESSION_DURATION);
        vals.add(getSessionDuration());
        
        params.add(AnalyticsService.FLURRY_PARAM_GAME_DURATION);
        vals.add(getGameDuration());
        
        params.add(AnalyticsService.FLURRY_PARAM_LOCAL_TIME);
        vals.add(getLocalTime());
        
        params.add(AnalyticsService.FLURRY_EVENT_MULTIPLE_PURCHASE);
        vals.add(numberPurchases);
        
        params.add(AnalyticsService.FLURRY_EVENT_SCENE_DIALOG_PREFIX);
        vals.add(scnName + "_" + dialogName);
        
        params.add(AnalyticsService.FLURRY_EVENT_SCENE_DURATION);
        vals.add(getSceneDuration());
        
        String timeBetweenPurchases = updateTimeBetweenPurchases();
        // Only this parameter shortens "Not available" to NA.
        if (timeBetweenPurchases.equals("Not available")) {
        	timeBetweenPurchases = "NA";
        }
        
        params.add(AnalyticsService.FLURRY_PARAM_TIME_DIFF_PURCHASES);
        vals.add(timeBetweenPurchases);
        
        params.add(AnalyticsService.FLURRY_PARAM_DEVICE_MODEL);
        vals.add(android.os.Build.MODEL);
        
        params.add(AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION);
        vals.add(android.os.Build.VERSION.RELEASE);

        // The analytics service is fetched again from the root injector just before use.
        analyticsService = DI.getRootInjector().getInstance(AnalyticsService.class); 
        analyticsService.logEventWithParamsDict(eventName, params, vals, false);
    }	    
    
    /**
     * Count and time gap since the last purchase are added only when a stored ConsumableItem
     * exists under the item's suffix.
     */
    protected void logAnalyticsForPurchaseConsumableItem (String itemId) {
    	String eventName = AnalyticsService.FLURRY_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX + ": " + itemId;
    	logMessage("log analytic for consumable: " + itemId);
        List<String> params = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        
        params.add(AnalyticsService.FLURRY_PARAM_DEVICE_MODEL);
        vals.add(android.os.Build.MODEL);
        
        params.add(AnalyticsService.FLURRY_PARAM_GAME_DURATION);
        vals.add(getGameDuration());

        params.add(AnalyticsService.FLURRY_PARAM_DEVICE_SYSTEM_VERSION);
        vals.add(android.os.Build.VERSION.RELEASE);
        
        String scnName = userDataService.get(SCENE_NAME);
        String dialogName = userDataService.get(DIALOG_NAME);
        params.add(AnalyticsService.FLURRY_EVENT_SCENE_DIALOG_PREFIX);
        vals.add(scnName + "_" + dialogName);
        
        String itemSuffix = getItemSuffix(itemId);
        String dbData = userDataService.get(itemSuffix); 
        if(dbData != null && !dbData.isEmpty()){
            ConsumableItem consumable = ConsumableItem.newConsumableItemFromString(dbData);
            
            Integer quantity = consumable.quantity;
            params.add(AnalyticsService.FLURRY_PARAM_CONSUMABLE_COUNT);
            vals.add(quantity.toString());
            
            String timeDiff = consumable.getTimeDifferenceBetweenPurchases();
            params.add(AnalyticsService.FLURRY_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES);
            vals.add(timeDiff);
        }
        
        analyticsService.logEventWithParamsDict(eventName, params, vals, false);
    }

	protected void logMessage(String msg) {
		// Needs mMainActivity to be set, like most methods here.
		if (mMainActivity.isLogEnable()) {
			System.out.println(msg);
		}
	}
    
    /**
     * Seconds since the stored app start, in buckets. Example: 45 s gives " 30-60 SEC" with a
     * leading space. 150 s gives 150/60=2, so "2-3MIN" with no space. 700 s gives 11 minutes, so
     * "10+ MIN".
     */
    public String getSessionDuration() {
        long currtime = System.currentTimeMillis() / 1000;
        String appStartTime = (String)userDataService.get(APP_START_TIME);
        if (appStartTime == null){
            return "Not available";
        }
        long time = Long.valueOf(appStartTime);
        int diff =(int) currtime - (int) time;

        if(diff< 30)
            return "0-30 SEC";
        else if(diff < 60)
            return " 30-60 SEC";
        else{
            diff =diff/60;
            if (diff <10) {
                int diff2 = diff+1;
                return String.valueOf(diff) + "-" + String.valueOf(diff2) + "MIN";
            }
            else
                return "10+ MIN";
        }
    }

    /**
     * Seconds since the scene started; under five minutes it gives one-minute buckets, e.g. 130 s
     * gives 2, so "2-3 MIN". From 300 s on it gives "5+ MIN".
     */
    public String getSceneDuration() {
        long currtime = System.currentTimeMillis() / 1000;
        String scnStartTime = (String) userDataService.get(SCENE_START_TIME);
        if (scnStartTime == null){
            return "Not available";
        }
        long time = Long.valueOf(scnStartTime);
        long diff = currtime - time;
        if(diff<300)
        {
            long minutes = diff/60;
            return minutes+"-"+String.valueOf(minutes+1)+" MIN";
        }
        else
            return "5+ MIN";
    }

    /**
     * Stored earlier play time plus the current session, both in seconds. Example: 600 stored plus
     * 420 now is 1020 s, which is 17 minutes. That is rounded down to 15, giving "15-20 MIN".
     * Under 5 minutes the buckets are one minute wide.
     */
    public String getGameDuration() {
        String gameDuration = (String)userDataService.get(GAME_DURATION_TIME);
        if (gameDuration == null){
            return "Not available";
        }
        long timeFromPref = Long.valueOf(gameDuration);
        long currtime = System.currentTimeMillis() / 1000;
        String startTime =  (String)userDataService.get(APP_START_TIME);
        if (startTime == null){
            return "Not available";
        }
        long appStartTime = Long.valueOf(startTime);
        long diff = currtime - appStartTime;
        diff += timeFromPref;
        long minutes = diff / 60;
        if (minutes < 5) {
            long minutes2 = minutes + 1;
            return String.valueOf(minutes) + "-" + String.valueOf(minutes2) + " MIN";
        } else if (minutes < 40) {
            int roundMinutes = (int) minutes - (int) minutes % 5;
            return String.valueOf(roundMinutes) + "-" + String.valueOf(roundMinutes + 5) + " MIN";
        } else return "40+ MIN";

    }
    /**
     * Full weekday name in the default locale plus the hour from 0 to 23, e.g. "Monday_14".
     */
    public String getLocalTime() {

        Calendar now = Calendar.getInstance();
        now.setTimeZone( TimeZone.getDefault() );

        SimpleDateFormat f = new SimpleDateFormat("EEEE_H");
        return f.format(now.getTime());

    }

    /**
     * The TIME_DIFF_BETWEEN_PURCHASES key holds the timestamp of the last purchase in seconds.
     * Count 1 only records it. A higher count measures minutes since it, rounds down to five, and
     * stores now. Example: 23 minutes gives 23%5=3, so "20-25 MIN".
     */
    public String updateTimeBetweenPurchases(){

        String numPrchStr = (String)userDataService.get(NUM_OF_PURCHASES);
        if(numPrchStr == null){
            return "Not available";
        }

        int numPurch = Integer.valueOf(numPrchStr);
        long crTime =  System.currentTimeMillis() / 1000;

        if(numPurch == 0) {
            Log.d("InAppPurchasesServiceBase","InAppPurchasesServiceBase::updateTimeBetweenPurchases call to updateUserPurchasesCounter before updateTimeBetweenPurchases !");
            return "Not available";
        } else if(numPurch == 1){
            userDataService.put(TIME_DIFF_BETWEEN_PURCHASES,String.valueOf(crTime));
            return "Not available";
        }
        else{
            String pt = (String)userDataService.get(TIME_DIFF_BETWEEN_PURCHASES);
            if(pt == null){
                return "Not available";
            }

            long time = Long.valueOf(pt);
            int ptime = (int) crTime;
            int prvTime = (int) time;
            int rtmin = 0;
            int diffMin = (int) (ptime - prvTime)/60;

            userDataService.put(TIME_DIFF_BETWEEN_PURCHASES,String.valueOf(crTime));

            if(diffMin < 40) {
                rtmin = diffMin % 5;
                diffMin = diffMin - rtmin;
                return diffMin+"-"+String.valueOf(diffMin+5)+" MIN";
            }
            else
                return "40+ MIN";

        }
    }

    /**
     * Increments the stored count and returns the new value, without saving. If the key is absent,
     * it returns "Not available" and creates nothing.
     */
    public String updateUserPurchasesCounter() {
        String nPurchases = (String)userDataService.get(NUM_OF_PURCHASES);
        if (nPurchases == null){
            return "Not available";
        }
        int nPrch = Integer.valueOf(nPurchases);
        int newNPurchases = nPrch + 1;
        nPurchases = String.valueOf(newNPurchases);
        userDataService.put(NUM_OF_PURCHASES, nPurchases);
        return nPurchases;

    }
	
	/**
	 * Example: configured id noads gives inAppProduct_noads; with nothing configured the id is
	 * inAppProduct_adsonly.
	 */
	public void initRemoveAdsOnlyProductName() {
	    String inAppAdsOnlyPid = configurationService.get("inAppAdsOnlyProductId");
	    if (inAppAdsOnlyPid != null && !inAppAdsOnlyPid.isEmpty()) {
	        mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_" + inAppAdsOnlyPid;
	    } else {        
	        mInAppAdsOnlyProductId = IN_APP_PRODUCT_PREFIX + "_adsonly";
	    }
	 }
}
