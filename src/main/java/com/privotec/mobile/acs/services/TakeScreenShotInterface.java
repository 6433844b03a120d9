package com.privotec.mobile.acs.services;

import android.graphics.Bitmap;

// takes a picture of the game's screen; the frame is given in percent of the display (EmailComposerService)
public interface TakeScreenShotInterface {
    Bitmap takeScreenShot(float originX, float originY, float width, float height);
}
