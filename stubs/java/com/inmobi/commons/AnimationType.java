// Stand-in for the InMobi 4 SDK AnimationType: banner refresh animations (only "off" is used).
package com.inmobi.commons;

public enum AnimationType {
    ANIMATION_OFF
}
