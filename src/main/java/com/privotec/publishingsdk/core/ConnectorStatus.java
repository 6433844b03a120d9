/*
 * Three states of a connector: not initialized, ready or failed.
 */
package com.privotec.publishingsdk.core;

public enum ConnectorStatus {
    NotInitialized,
    Ready,
    Failed
}
