// Stand-in for Amazon In-App Purchasing v1 BasePurchasingObserver: how PurchasingManager answers the app.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
    private final Context mContext;

    public BasePurchasingObserver(Context context) {
        mContext = context;
    }

    Context getContext() {
        return mContext;
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    }

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
