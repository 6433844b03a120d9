/*
 * Reads popup switches from the "externalConfiguration" section of the given data through a
 * ConfigurationFetcherHelper built once in the constructor; each getter asks for one boolean flag
 * and passes true as its default.
 */
package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.util.Map;

public class ExternalConfiguration implements ExternalConfigurationService {

    private ConfigurationFetcherHelper mConfigurationFetcherHelper;

    public ExternalConfiguration(Map<String, Object> data) {
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(data, "externalConfiguration", null);
    }

    @Override
    public boolean isBuyMePopupEnabled() {
        return mConfigurationFetcherHelper.getBool("buyMePopupEnabled", true);
    }

    @Override
    public boolean isRateMePopupEnabled() {
        return mConfigurationFetcherHelper.getBool("rateMePopupEnabled", true);
    }
}
