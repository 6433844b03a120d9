// Stand-in for Google Play Games' players API: the signed-in player is the device's Google account.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    // null while signed out or without a Google account on the device
    public Player getCurrentPlayer(GoogleApiClient client) {
        if (!client.isConnected()) {
            return null;
        }
        Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
        if (accounts.length == 0) {
            return null;
        }
        final String name = accounts[0].name;
        return new Player() {
            public String getDisplayName() {
                return name;
            }
        };
    }
}
