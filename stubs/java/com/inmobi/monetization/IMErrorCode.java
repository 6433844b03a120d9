// Stand-in for the InMobi 4 SDK IMErrorCode: only the type is used here (the stand-in never fails a load).
package com.inmobi.monetization;

public enum IMErrorCode {
}
