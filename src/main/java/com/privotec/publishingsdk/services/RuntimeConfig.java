/*
 * Gives the runtime configuration's status and turns a relative path into an absolute one.
 */
package com.privotec.publishingsdk.services;

public interface RuntimeConfig {
    public RuntimeConfigStatus getStatus();
    public String relativeToAbsolute(String relativePath);
}
