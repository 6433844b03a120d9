/*
 * Hands out the one credentials object given at construction for the provider's lifetime; refresh
 * does nothing, so the credentials never change.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

public class TTAWSCredentialsProvider implements AWSCredentialsProvider {
    private AWSCredentials mCredentials;

    public TTAWSCredentialsProvider(AWSCredentials credentials) {
        mCredentials = credentials;
    }
    @Override
    public AWSCredentials getCredentials() {
        return mCredentials;
    }

    @Override
    public void refresh() {

    }
}
