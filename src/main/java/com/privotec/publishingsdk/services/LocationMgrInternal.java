/*
 * Receives the notices that the PSDK became ready and that it is not ready.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgrInternal {
    public void onPsdkReady();
    public void onPsdkNotReady();
}
