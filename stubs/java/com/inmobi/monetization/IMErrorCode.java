// Stand-in for the InMobi 4 SDK IMErrorCode: why a load failed (the stand-in fails a load only without a network).
package com.inmobi.monetization;

public enum IMErrorCode {
    NETWORK_ERROR
}
