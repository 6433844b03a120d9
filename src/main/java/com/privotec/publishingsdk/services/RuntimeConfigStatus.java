/*
 * The stages of the runtime configuration, from not initialized through detecting, downloading and
 * installing to done, error or aborted.
 */
package com.privotec.publishingsdk.services;

public enum RuntimeConfigStatus {
    NotInitialized,
    Initialized,
    Detecting,
    Downloading,
    Installing,
    Done,
    Error,
    Aborted
}
