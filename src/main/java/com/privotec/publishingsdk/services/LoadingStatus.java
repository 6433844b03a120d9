/*
 * Names the two failure kinds of a loading step: download or parse.
 */
package com.privotec.publishingsdk.services;

public enum LoadingStatus {
    FailedToDownload, FailedToParse
}
