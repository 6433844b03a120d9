/*
 * Defines the SDK's numbered error codes, each paired with a description. All codes except the
 * no-error entry sit at or above a core base of 1 << 24 (16,777,216), and each feature area takes
 * its own offset from it: runtime config at +256, appshelf at +0x120 (288), dynamic app expansion
 * at +0x140 (320) and promotion page at +0x160 (352). Entries within an area count up by one from
 * that area's base.
 */
package com.privotec.publishingsdk.core;

public enum PublishingSDKErrors {
    /**
     * Zero is kept for success and lies below every other code.
     */
    PSDK_NO_ERROR(0, "publishing sdk core, no error"),

    /**
     * Every area base reads this code through getCode(); constants are created in declaration
     * order, so a base must stay above the entries that read it.
     */
    PSDK_CORE_BASE_ERROR(1 << 24, "publishing sdk core, base error"),

    /**
     * Resolves to 16,777,472; its entries run from +0 to +10, up to 16,777,482, below the appshelf
     * base at 16,777,504.
     */
    PSDK_RUNTIME_CONFIG_BASE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 256, "publishing sdk runtime config, base error"),
    /**
     * Shares its code with the base entry, so the code alone cannot tell the two apart; the
     * appshelf and dynamic app expansion unknown entries do the same.
     */
    PSDK_RUNTIME_CONFIG_UKNOWN_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode(), "unknown exception caught"),
    PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 1, "RuntimeConfig class wasn't initialize"),
    PSDK_RUNTIME_CONFIG_DETECTING_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 2, "RuntimeConfig call to runConfig() not allowed whilst in 'detecting' state"),
    PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 3, "RuntimeConfig call to runConfig() not allowed whilst in 'downloading' state"),
    PSDK_RUNTIME_CONFIG_INSTALLING_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 4, "RuntimeConfig call to runConfig() not allowed whilst in 'installing' state"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 5, "RuntimeConfig failed to read the current installed gld version"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_GLD_CONFIG_FILE_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 6, "RuntimeConfig failed to download the configuration file gld.json"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_PARSE_GLD_CONFIG_FILE_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 7, "RuntimeConfig failed to parse the configuration file gld.json"),
    PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 8, "RuntimeConfig the configuration file gld.json is missing key"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 9, "RuntimeConfig failed to download bundle zip file"),
    PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode() + 10, "RuntimeConfig failed to unzip bundle zip file"),

    /**
     * 0x120 is 288, so appshelf codes run from 16,777,504 to 16,777,520 (+16), below the dynamic
     * app expansion base at +0x140.
     */
    PSDK_APPSHELF_BASE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x120, "publishing sdk appshelf, base error"),
    PSDK_APPSHELF_UKNOWN_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode(), "unknown exception caught"),
    PSDK_APPSHELF_PROCESSING_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 1, "AppShelf still processing previous request"),
    PSDK_APPSHELF_FAILED_TO_GET_CONFIGURATION_URLS_FROM_SERVER_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 2, "AppShelf failed to get configuration urls from the server"),
    PSDK_APPSHELF_FAILED_TO_GET_CONFIG_FOR_CONFIGURATION_URLS_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 3, "AppShelf failed to get configuration for given configuration urls from the server"),
    PSDK_APPSHELF_FAILED_PARSE_CONFIGURATION_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 4, "AppShelf failed parse json configuration for given configuration urls from the server"),
    PSDK_APPSHELF_FAILED_PARSE_LOCAL_CONFIGURATION_FILE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 5, "AppShelf failed parse local json configuration file (content.json)"),
    PSDK_APPSHELF_MANDATORY_CONFIGURATION_MISSING_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 6, "AppShelf failed, mandatory paramters in missing fron configuration for given configuration urls"),
    PSDK_APPSHELF_FAILED_TO_DOWNLOAD_SKIN_URL_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 7, "AppShelf failed to download the layout files for given configuration urls"),
    PSDK_APPSHELF_FAILED_TO_UNZIP_LAYOUT_FILE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 8, "AppShelf failed to unzip layout file"),
    PSDK_APPSHELF_CONFIGURATION_NUM_OF_APPS_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 9, "AppShelf failed, less application resources available then the value of numOfApps"),
    PSDK_APPSHELF_FAILED_TO_DOWNLOAD_THUMBNAIL(PSDK_APPSHELF_BASE_ERROR.getCode() + 10, "AppShelf failed to download thumbnail file"),
    PSDK_APPSHELF_THUMBNAIL_CRC_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 11, "AppShelf crc check for thumbnail was failed"),
    PSDK_APPSHELF_FAILED_TO_SAVE_CONFIG_FILE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 12, "AppShelf failed to save configuration file"),
    PSDK_APPSHELF_LOCATION_IS_NOT_READ_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 13, "AppShelf can't be display for the requested location, since it is not ready yet."),
    PSDK_APPSHELF_FAILED_TO_READ_LOCAL_CONFIG_FILE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 14, "AppShelf failed to read current content.json file"),
    PSDK_APPSHELF_FAILED_TO_DOWNLOAD_ADDITIONAL_RESOURCES_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 15, "AppShelf failed to download additional resources"),
    PSDK_APPSHELF_SERVICE_IS_DISABLE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 16, "AppShelf service is disabled"),

    /**
     * 0x140 is 320, giving codes 16,777,536 to 16,777,538.
     */
    PSDK_DYNAPPEX_BASE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x140, "publishing sdk dynamic app expansion, base error"),
    PSDK_ADYNAPPEX_UKNOWN_ERROR(PSDK_DYNAPPEX_BASE_ERROR.getCode(), "unknown exception caught"),
    PSDK_DYNAPPEX_FAILED_TO_DOWNLOAD_ERROR(PSDK_DYNAPPEX_BASE_ERROR.getCode() + 1, "DynamicAppExpansion failed to download"),
    PSDK_DYNAPPEX_FAILED_TO_PARSE_MAIN_JSON_ERROR(PSDK_DYNAPPEX_BASE_ERROR.getCode() + 2, "DynamicAppExpansion failed to parse expansion.json"),

    /**
     * 0x160 is 352; this area has no unknown entry at +0, so the codes after the base run from +1
     * to +5, that is 16,777,569 to 16,777,573.
     */
    PSDK_PROMOTION_PAGE_BASE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x160, "publishing sdk promotion page, base error"),
    PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 1, "publishing promotion page failed to download minimum AdUnits for type"),
    PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_CREATIVESET_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 2, "publishing promotion page failed to download creative set"),
    PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 3, "publishing promotion page failed to download json"),
    PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 4, "publishing promotion page invalid json"),
    PSDK_PROMOTION_PAGE_SERICE_DISABLED_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 5, "publishing promotion service disabled")

    ;

    /**
     * Value returned by getCode; it is not unique, since the unknown entries repeat their base's
     * value.
     */
    private int code;
    /**
     * Fixed text returned by getDescription.
     */
    private String description;

    private PublishingSDKErrors(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }
}
