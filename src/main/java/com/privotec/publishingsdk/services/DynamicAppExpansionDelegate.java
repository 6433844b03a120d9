/*
 * Callbacks on a list of content names: loaded, failed with a LoadingStatus, or progressing with a
 * loaded count.
 */
package com.privotec.publishingsdk.services;

import java.util.List;

public interface DynamicAppExpansionDelegate {
    public void contentDidLoad(List<String> names);
    public void contentFailedToLoad(List<String> names, LoadingStatus loadingErrorCode);
    public void contentLoadProgressUpdate(List<String> names, int loaded);
}
