// Stand-in for Amazon In-App Purchasing v1 PurchasingManager (no Amazon Appstore here). It answers on the main looper,
// as the SDK does: the sandbox user's id; the item data of the SKUs asked, from the catalogue the app ships for
// Amazon's SDK tester (assets/amazon.sdktester.json); and purchases unpaid: FAILED, no receipts. Only a test's own
// call lets a purchase succeed (grantEntitlement) or takes a bought entitlement back (revokeEntitlement, reported as
// revoked by the next purchase updates). Each application (each test's install) starts with the account empty.
package com.amazon.inapp.purchasing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PurchasingManager {
    private static final String TAG = "PurchasingManager";
    private static final String CATALOGUE = "amazon.sdktester.json";
    private static final String USER_ID = "sandboxUser";

    private static BasePurchasingObserver sObserver;
    private static Context sApplication;
    private static int sRequests = 0;
    private static final Set<String> sGranted = new HashSet<String>();
    private static final Set<String> sEntitled = new HashSet<String>();
    // the account's history: "+sku" an entitlement bought, "-sku" one revoked; an Offset is a position in it
    private static final List<String> sHistory = new ArrayList<String>();

    public static synchronized void registerObserver(BasePurchasingObserver observer) {
        Context application = observer.getContext().getApplicationContext();
        if (application != sApplication) {
            sApplication = application;
            sGranted.clear();
            sEntitled.clear();
            sHistory.clear();
        }
        sObserver = observer;
        answer(Boolean.TRUE);
    }

    public static synchronized String initiateGetUserIdRequest() {
        String requestId = String.valueOf(++sRequests);
        answer(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
        return requestId;
    }

    public static synchronized String initiateItemDataRequest(Set<String> skus) {
        String requestId = String.valueOf(++sRequests);
        JSONObject catalogue = readCatalogue();
        Map<String, Item> items = new HashMap<String, Item>();
        Set<String> unavailableSkus = new HashSet<String>();
        for (String sku : skus) {
            Item item = findItem(catalogue, sku);
            if (item == null) {
                unavailableSkus.add(sku);
            } else {
                items.put(sku, item);
            }
        }
        answer(new ItemDataResponse(requestId, unavailableSkus.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailableSkus, items));
        return requestId;
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        String requestId = String.valueOf(++sRequests);
        Item item = findItem(readCatalogue(), sku);
        PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        Receipt receipt = null;
        if (item == null) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (sEntitled.contains(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else if (sGranted.remove(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            receipt = new Receipt(sku, item.getItemType());
            // Only ENTITLED items enter the account. A bought SUBSCRIPTION never shows up in
            // purchase updates, unlike the Amazon SDK, which returns subscription receipts there.
            if (item.getItemType() == Item.ItemType.ENTITLED) {
                sEntitled.add(sku);
                sHistory.add("+" + sku);
            }
        }
        answer(new PurchaseResponse(requestId, USER_ID, status, receipt));
        return requestId;
    }

    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = String.valueOf(++sRequests);
        Set<Receipt> receipts = new HashSet<Receipt>();
        Set<String> revokedSkus = new HashSet<String>();
        int from = Math.min(Integer.parseInt(offset.toString()), sHistory.size());
        for (String change : sHistory.subList(from, sHistory.size())) {
            String sku = change.substring(1);
            if (change.startsWith("-")) {
                revokedSkus.add(sku);
            } else if (sEntitled.contains(sku)) {
                receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
            }
        }
        answer(new PurchaseUpdatesResponse(requestId, USER_ID, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                receipts, revokedSkus, Offset.fromString(String.valueOf(sHistory.size()))));
        return requestId;
    }

    // for tests only: the user pays for the SKU, so that its next purchase request succeeds
    public static synchronized void grantEntitlement(String sku) {
        sGranted.add(sku);
    }

    // for tests only: the store takes a bought entitlement back
    public static synchronized void revokeEntitlement(String sku) {
        if (sEntitled.remove(sku)) {
            sHistory.add("-" + sku);
        }
    }

    private static JSONObject readCatalogue() {
        try {
            return new JSONObject(IOUtils.toString(sApplication.getAssets().open(CATALOGUE), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + CATALOGUE + " - " + e.getMessage());
            return new JSONObject();
        }
    }

    private static Item findItem(JSONObject catalogue, String sku) {
        JSONObject item = catalogue.optJSONObject(sku);
        if (item == null) {
            return null;
        }
        return new Item(sku, Item.ItemType.valueOf(item.optString("itemType")), String.format(Locale.US, "$%.2f", item.optDouble("price")),
                item.optString("title"), item.optString("description"));
    }

    private static void answer(final Object response) {
        final BasePurchasingObserver observer = sObserver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (response instanceof GetUserIdResponse) {
                    observer.onGetUserIdResponse((GetUserIdResponse) response);
                } else if (response instanceof ItemDataResponse) {
                    observer.onItemDataResponse((ItemDataResponse) response);
                } else if (response instanceof PurchaseResponse) {
                    observer.onPurchaseResponse((PurchaseResponse) response);
                } else if (response instanceof PurchaseUpdatesResponse) {
                    observer.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
                } else {
                    observer.onSdkAvailable((Boolean) response); // in sandbox mode
                }
            }
        });
    }
}
