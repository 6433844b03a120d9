/*
 * Sends a picked image's pixels, size and transform to native code, or reports a cancelled pick.
 */
package com.privotec.mobile.services.imagepicker;

public class ImagePickerWrapperJni {
    public native void notifySuccessfulPick(int[] pixels, int width, int height, float scale, float translationX, float translationY, float rotation, boolean flag);
    public native void notifyPickingCancelled();
}
