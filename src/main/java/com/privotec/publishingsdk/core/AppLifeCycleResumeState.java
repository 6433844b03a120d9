/*
 * Kinds of resume; DynamicAppExpansionImpl reloads its content on every kind except ALCRS_RESUME.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
    ALCRS_NONE,
    ALCRS_RESUME,
    ALCRS_NEW_SESSION,
    ALCRS_RESTART_APP
}
