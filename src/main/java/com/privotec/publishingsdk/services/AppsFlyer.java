/*
 * Reports a purchase by its price and currency, both given as strings.
 */
package com.privotec.publishingsdk.services;

public interface AppsFlyer {
    public void reportPurchase(String price, String currency);
}
