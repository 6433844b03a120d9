package com.privotec.mobile.acs.services;

import com.google.gson.Gson;

// a consumable the user has bought, as kept in the user data: how many, and when the last two purchases were (seconds)
public class ConsumableItem {
    public String productId;
    public String name;
    public long prevPurchaseDate;
    public int quantity;
    public long currentPurchaseDate;

    public ConsumableItem(String productId, String name, long prevPurchaseDate, int quantity, long currentPurchaseDate) {
        this.productId = productId;
        this.name = name;
        this.prevPurchaseDate = prevPurchaseDate;
        this.quantity = quantity;
        this.currentPurchaseDate = currentPurchaseDate;
    }

    public String consumableItemToString(ConsumableItem item) {
        return new Gson().toJson(item);
    }

    public static ConsumableItem newConsumableItemFromString(String data) {
        return new Gson().fromJson(data, ConsumableItem.class);
    }

    // the time between the last two purchases, in the five-minute steps of the purchase analytics
    public String getTimeDifferenceBetweenPurchases() {
        if (quantity < 2) {
            return "Not available";
        }
        long diffMin = (currentPurchaseDate - prevPurchaseDate) / 60;
        if (diffMin < 40) {
            diffMin -= diffMin % 5;
            return diffMin + "-" + (diffMin + 5) + " MIN";
        }
        return "40+ MIN";
    }
}
