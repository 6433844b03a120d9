/*
 * Long constants for a location's sound source: none, one exists, or music is playing.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgrAttributes {
    public static final long LOCATION_MGR_ATTR_NO_SOURCE = 0;
    public static final long LOCATION_MGR_ATTR_SOURCE_EXIST = 1;
    public static final long LOCATION_MGR_ATTR_PLAYING_MUSIC = 2;
}
