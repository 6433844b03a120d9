/*
 * Draws a solid strip behind a banner ad and sizes it to the banner slot. configureView reads the
 * banner configuration to decide whether the strip is shown, its margin and its color, and
 * detaches the view when it is not shown. getLayoutParams then builds parameters that match the
 * slot for the parent layout type. The scaleScene flag forces the strip on, black and full width,
 * and color changes always go through the activity's UI thread.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.utils.Utils;

public class BlockingView extends View {

    private boolean mScaleScene;
    private boolean mShowBlockingAdsView;
    private boolean mShowAtTop;
    private String mOrientation;
    /**
     * Extra height in dp added when the ad view is visible; configureView keeps it between 0 and
     * 25, and sets it to 0 in scale-scene mode.
     */
    private int mMargin;
    private ViewGroup mLayout;
    private Activity mActivity;

    public BlockingView(Activity activity, ViewGroup layout, String orientation) {
        super(activity);
        mActivity = activity;
        mLayout = layout;
        mOrientation = orientation;
    }

    public void configureView(BannersConfiguration bannersConfig) {
        mScaleScene = bannersConfig.getBool("scaleScene", false);
        // scaleScene implies the strip is shown even when showBlockingAdsView is false.
        mShowBlockingAdsView = bannersConfig.getBool("showBlockingAdsView", false) || mScaleScene;
        mShowAtTop = bannersConfig.getBool("showAdsAtTop", false);

        if (mShowBlockingAdsView == false) {
            // Only detaches when attached; the early return leaves margin and color at their
            // previous values.
            if (getParent() != null && mLayout != null) {
                mLayout.removeView(this);
            }
            return;
        }

        if (mScaleScene == true) {
            mMargin = 0;
            setBackgroundColor(Color.BLACK);
        } else {
            mMargin = bannersConfig.getInt("blockingAdsViewMargin", 2);
            // Clamped to 0..25, so a configured 30 becomes 25 and -3 becomes 0.
            mMargin = (mMargin > 25) ? 25 : mMargin;
            mMargin = (mMargin < 0) ? 0 : mMargin;

            String colorStr = bannersConfig.getString("blockingAdsViewColor");

            String subColor = "b2000000";
            // A 10-character value such as 0x80FF0000 loses its first two characters, and the
            // remaining eight are parsed as #80FF0000. Any other length, or non-hex digits, falls
            // back to the default string.
            if (colorStr != null && colorStr.length() == 10) {
                subColor = colorStr.substring(2);
                if (subColor.matches("[0-9a-fA-F]+") == false) {
                    subColor = "b2000000";
                }
            }

            setBackgroundColor(Color.parseColor("#" + subColor));
        }
    }

    public ViewGroup.MarginLayoutParams getLayoutParams(Activity activity, boolean isAdViewVisible) {
        if (mLayout == null)
            return null;

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics, available from API 17, measures the full display including system
        // decorations; older devices use getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        ViewGroup.MarginLayoutParams params = null;
        // Vertical placement depends on the parent type. RelativeLayout gets a parent-edge rule
        // and FrameLayout a gravity, while any other ViewGroup gets plain margin params with no
        // top or bottom placement.
        if (mLayout instanceof RelativeLayout) {
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            params = relParams;

            if (mShowAtTop) {
                relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }

        if (mLayout instanceof FrameLayout) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
            params = frameParams;

            if (mShowAtTop) {
                frameParams.gravity = Gravity.TOP;
            } else {
                frameParams.gravity = Gravity.BOTTOM;
            }
        }

        if (params == null) {
            params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        }

        // The slot size in dp is scaled by density and centred through leftMargin. At density 2 on
        // a 1080-pixel-wide display, the default 320x50 slot becomes 640x100 pixels with
        // leftMargin (1080 - 640) / 2 = 220.
        switch (Utils.calculateBannerSize(activity, mOrientation)) {
            case BannerSizeLarge:
                params.width = (int) (728 * metrics.density);
                params.height = (int) (90 * metrics.density);
                params.leftMargin = (metrics.widthPixels - (int) (728 * metrics.density)) / 2;
                break;
            case BannerSizeMedium:
                params.width = (int) (468 * metrics.density);
                params.height = (int) (60 * metrics.density);
                params.leftMargin = (metrics.widthPixels - (int) (468 * metrics.density)) / 2;
                break;
            default:
                params.width = (int) (320 * metrics.density);
                params.height = (int) (50 * metrics.density);
                params.leftMargin = (metrics.widthPixels - (int) (320 * metrics.density)) / 2;
                break;
        }

        if (mScaleScene) {
            params.width = metrics.widthPixels;
            params.leftMargin = 0;
        }

        // With the ad visible, the strip spans the full width and gains mMargin dp of height: with
        // margin 2 at density 2, 100 pixels become 104. In landscape the larger display dimension
        // is used as the width.
        if (isAdViewVisible) {
            if (mOrientation.equals("landscape")) {
                params.width = (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
            } else {
                params.width = metrics.widthPixels;
            }
            params.leftMargin = 0;

            params.height = (int) (params.height + mMargin * metrics.density);
        }
        return params;
    }

    @Override
    public void setBackgroundColor(final int color) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BlockingView.super.setBackgroundColor(color);
            }
        });
    }

    public boolean showBlockingAdsView() {
        return mShowBlockingAdsView;
    }
}
