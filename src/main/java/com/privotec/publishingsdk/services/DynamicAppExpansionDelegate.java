package com.privotec.publishingsdk.services;

import java.util.List;

public interface DynamicAppExpansionDelegate {
    public void contentDidLoad(List<String> sizeInBytes);
    public void contentFailedToLoad(List<String> sizeInBytes, LoadingStatus loadingErrorCode);
    public void contentLoadProgressUpdate(List<String> sizeInBytes, int loaded);
}
