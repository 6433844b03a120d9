package com.privotec.publishingsdk.services;

public enum LoadingStatus {
}
