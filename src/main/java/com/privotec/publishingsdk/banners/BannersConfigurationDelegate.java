/*
 * Called after each configuration fetch, once the house ads download has finished.
 */
package com.privotec.publishingsdk.banners;

public interface BannersConfigurationDelegate {
    public void onConfigurationUpdate(boolean determined);
}
