/*
 * Declares no methods; implementing it only gives a class this type.
 */
package com.privotec.publishingsdk.services;

public interface AnalyticsDelegate {
}
