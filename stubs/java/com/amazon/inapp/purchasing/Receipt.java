// Stand-in for Amazon In-App Purchasing v1 Receipt.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;
    private final Item.ItemType mItemType;

    Receipt(String sku, Item.ItemType itemType) {
        mSku = sku;
        mItemType = itemType;
    }

    public String getSku() {
        return mSku;
    }

    public Item.ItemType getItemType() {
        return mItemType;
    }

    // the store sells no subscriptions here
    public Object getSubscriptionPeriod() {
        return null;
    }
}
