/*
 * Shows a full-screen camera preview with an optional overlay image, a control bar and buttons,
 * and sends a captured photo's pixels to native code through ImagePickerWrapperJni. onCreate
 * injects services, watches the auto-rotate setting, picks the starting camera and builds every
 * view into one RelativeLayout. onResume opens the camera and hands it to the preview, and onPause
 * releases it. The overlay is placed by a matrix on the first window focus. The take-picture
 * callback then reports the overlay's scale, offset and rotation to native code with the pixels.
 * Back, a gallery pick or a capture all end in closeMe, which clears the bitmap held by
 * CameraService.
 */
package com.privotec.mobile.services.imagepicker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.ConfigurationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.UtilsService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.di.DIModule;
import com.privotec.mpandroid.GalleryActivity;
import com.privotec.mpandroid.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePickerActivityBase extends Activity {

    /**
     * Intent extra keys read by this activity: opacity is an int from 0 to 255 (default 255), the
     * target sizes are ints (default 0), and the flags are booleans (gallery defaults to shown,
     * the rest to false).
     */
    public static final String EXTRA_FRONT_CAMERA = "frontCamera";
    public static final String EXTRA_SHOW_GALLERY_BUTTON = "showGalleryButton";
    public static final String EXTRA_OVERLAY_OPACITY = "overlayOpacity";
    public static final String EXTRA_TARGET_SIZE_X = "targetSizeX";
    public static final String EXTRA_TARGET_SIZE_Y = "targetSizeY";
    public static final String EXTRA_OVERLAY_FLIP_X = "overlayFlipX";
    public static final String EXTRA_OVERLAY_FLIP_Y = "overlayFlipY";

    /**
     * Initial sizes given to the bar and instructions LayoutParams; setImageViewImageAndSize
     * replaces them with the asset bitmap's size whenever that bitmap decodes.
     */
    public static final int imageBarWidthSize = 521;
    public static final int imageInstuctionsWidthSize = 345;
    public static final int imageBarHeightSize = 119;
    public static final int imageInstuctionsHeightSize = 29;

    protected CameraPreview mPreview;
    protected Camera mCamera;

    protected ImageView mOverlayImageView;
    /**
     * Per-axis multiplier from UtilsService that turns asset pixel sizes into on-screen sizes; it
     * is set in setCameraInfo, which onCreate runs before any layout helper reads it.
     */
    private PointF mCocosToAndroidFactor;
    /**
     * Set in startPreview from the opened camera's CameraInfo and passed to transformBitmapData so
     * a front-camera shot is handled as mirrored.
     */
    private boolean mIsCurrentCameraFrontFacing;
    /**
     * Degrees (0, 90, 180 or 270) from setCameraDisplayOrientation, used both for the preview and
     * to rotate the captured picture.
     */
    protected int mRotation;
    /**
     * Index into the camera ids, from 0 to Camera.getNumberOfCameras() - 1; rotateCamera wraps it.
     */
    private int mCurrentCameraId;
    /**
     * Overlay adjustments reported to native code on capture; setCameraInfo starts them at scale
     * 1, offset (0,0) and angle 0, and they are protected so subclasses can change them.
     */
    protected float mScaleFactor;
    protected PointF mTranslationOffset;
    protected float mRotationAngle;
    /**
     * Null until the first window focus finds a transferred bitmap; while null, a capture reports
     * an identity transform.
     */
    Bitmap mOverlay;

    ImageView mImgInstructionsText;

    View mRootView;
    protected Point mTargetSize;
    /**
     * The overlay's starting centered offset; a capture reports mTranslationOffset relative to
     * this point.
     */
    protected PointF mCenterPoint = null;

    /**
     * Set once the overlay is placed; the base scale turns screen offsets back into design-canvas
     * units at capture time.
     */
    protected PointF mBaseOverlayTranslation = null;
    protected PointF mBaseOverlayScale = null;

    @Inject
    protected AnalyticsService mAnalyticsService;
    @Inject
    private ApplicationService applicationService;
    @Inject
    private RepositoryService mRepositoryService;
    @Inject
    private UtilsService mUtilsService;
    @Inject
    private CameraService mCameraService;
    @Inject
    private ConfigurationService mConfigurationService;
    /*
        Creation
     */

    OrientationEventListener mOrientationListener;
    /**
     * Static root layout, replaced by each onCreate; animateTakePicture later adds its flash view
     * to it.
     */
    public static RelativeLayout relativeLayout;

    /**
     * Order matters: injection comes first because setOrientation reads mConfigurationService and
     * setCameraInfo reads mUtilsService. setCameraInfo must run before the layout helpers, since
     * they scale by mCocosToAndroidFactor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ImagePickerActivity", "onCreate start");
        super.onCreate(savedInstanceState);
        injectServices();
        registerObserver();
        setOrientation();
        setCameraInfo();
        initRelativeLayout();
        addCameraPreviewToLayout();
        addImagesToLayout();
        addButtonsToLayout();
        setContentView(relativeLayout);
        Log.d("ImagePickerActivity", "onCreate end");
    }

    private void initRelativeLayout(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(layoutParams);
    }

    /**
     * The preview is stretched to all four edges and added first; RelativeLayout draws children in
     * the order they were added, so every later view sits above it.
     */
    private void addCameraPreviewToLayout(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mPreview = new CameraPreview(this);
        relativeLayout.addView(mPreview, layoutParams);
    }

    private void addImagesToLayout(){
        addOverlayImageViewToLayout();
        addImageInstructionsToLayout();
    }

    /**
     * The overlay fills the parent and uses MATRIX scaling so onWindowFocusChanged can place the
     * bitmap with an explicit matrix.
     */
    private void addOverlayImageViewToLayout(){
        mOverlayImageView = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mOverlayImageView.setScaleType(ImageView.ScaleType.MATRIX);
        relativeLayout.addView(mOverlayImageView, layoutParams);
    }

    /**
     * The bar is added before the buttons so the buttons draw on top of it.
     */
    private void addButtonsToLayout(){
        addImageBarToLayout();
        addButtonBackToLayout();
        addGalleryButtonToLayout();
        addButtonTakeToLayout();
        addButtonRotateToLayout();
    }

    /**
     * The take button is disabled right after takePicture so a second tap cannot start another
     * capture. The callback closes the activity, so the button is not re-enabled. Taps do nothing
     * while no camera is open.
     */
    private void addButtonTakeToLayout(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.LEFT_OF);

        final Button btnTake = new Button(this);
        btnTake.setBackgroundResource(R.drawable.image_picker_take);
        setButtonImagesAndSize(btnTake, "platform/camera/take.png", "platform/camera/take_press.png");
        btnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Take", false);
                if (mCamera != null) {
                    mCamera.takePicture(null, null, mPictureCallback);
                    btnTake.setEnabled(false);
                }
            }
        });

        relativeLayout.addView(btnTake, layoutParams);
    }

    /**
     * The on-screen back button and the system back key share backPressed.
     */
    private void addButtonBackToLayout(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        Button btnBack = new Button(this);
        btnBack.setBackgroundResource(R.drawable.image_picker_back);
        setButtonImagesAndSize(btnBack, "platform/camera/back.png", "platform/camera/back_press.png");
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPressed();
            }
        });
        relativeLayout.addView(btnBack, layoutParams);
    }

    /**
     * With fewer than two cameras the button is INVISIBLE, so it keeps its layout space but has no
     * listener; otherwise each tap cycles to the next camera id.
     */
    private void addButtonRotateToLayout(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        Button btnRotate = new Button(this);

        if (Camera.getNumberOfCameras() <= 1) {
            btnRotate.setVisibility(View.INVISIBLE);
        }
        else {
            btnRotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Rotate", false);
                    Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1.0f,0,1.0f, 1);
                    rotateCamera();
                }
            });
            btnRotate.setBackgroundResource(R.drawable.image_picker_switch);
            setButtonImagesAndSize(btnRotate, "platform/camera/rotate.png", "platform/camera/rotate_press.png");
        }
        relativeLayout.addView(btnRotate, layoutParams);
    }

    /**
     * The bar sits at the bottom and is stretched across the width with FIT_XY; the repository
     * image and its scaled size then replace the resource image.
     */
    private void addImageBarToLayout(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                imageBarHeightSize,
                imageBarWidthSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView imgBar = new ImageView(this);
        imgBar.setAdjustViewBounds(false);
        imgBar.setScaleType(ImageView.ScaleType.FIT_XY);
        imgBar.setVisibility(View.VISIBLE);
        imgBar.setImageResource(R.drawable.image_picker_bar);
        relativeLayout.addView(imgBar, layoutParams);
        // This is called after addView because it edits getLayoutParams(), which is only set on a
        // new view once it has been added with params.
        setImageViewImageAndSize(imgBar, "platform/camera/bar.png");
    }

    /**
     * Shown unless the intent turns it off. A tap opens GalleryActivity with this activity's
     * target size, and onActivityResult closes this picker on a successful pick.
     */
    private void addGalleryButtonToLayout(){
        boolean showGalleryButton = getIntent().getBooleanExtra(
                ImagePickerActivityBase.EXTRA_SHOW_GALLERY_BUTTON, true);

        Button btnGallery = new Button(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (showGalleryButton) {
            btnGallery.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "PhotoAlbum", false);
                    Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1.0f,0,1.0f, 1);

                    Intent intent = getIntent();
                    int targetSizeX = intent.getIntExtra(ImagePickerActivityBase.EXTRA_TARGET_SIZE_X, 0);
                    int targetSizeY = intent.getIntExtra(ImagePickerActivityBase.EXTRA_TARGET_SIZE_Y, 0);

                    Intent galleryServiceIntent = new Intent(ImagePickerActivityBase.this, GalleryActivity.class);
                    galleryServiceIntent.putExtra("com.privotec.mpandroid.galleryActivity.isOwner", false);
                    galleryServiceIntent.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeX", targetSizeX);
                    galleryServiceIntent.putExtra("com.privotec.mpandroid.galleryActivity.targetSizeY", targetSizeY);

                    // Request code 0; onActivityResult does not check the code and closes only on
                    // RESULT_OK.
                    startActivityForResult(galleryServiceIntent, 0);
                }
            });

            btnGallery.setBackgroundResource(R.drawable.image_picker_close);
            setButtonImagesAndSize(btnGallery, "platform/camera/gallery.png", "platform/camera/gallery_press.png");
        }
        else {
            btnGallery.setVisibility(View.INVISIBLE);
        }

        relativeLayout.addView(btnGallery, layoutParams);
    }

    /**
     * The overlay is placed here, not in onCreate, because the view's width and height are still
     * zero before layout. The mOverlay null check makes the placement happen only once. If no
     * bitmap has been transferred yet, later focus events try again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus gained after setup, Load overlay image
        if (hasFocus) {
            mUtilsService.hideSystemUI(getWindow());
            if (mOverlay == null) {

                // Bitmap handed over by CameraService; closeMe clears it with
                // setBitmapToTransfer(null).
                mOverlay = mCameraService.getTransferedBitmap();

                if (mOverlay != null) {
                    mOverlayImageView.setImageBitmap(mOverlay);

                    Intent intent = getIntent();
                    int overlayOpacity =
                            intent.getIntExtra(ImagePickerActivityBase.EXTRA_OVERLAY_OPACITY, 255);
                    // Opacity runs from 0 (invisible) to 255 (opaque, the default).
                    mOverlayImageView.setAlpha(overlayOpacity);

                    Matrix imageMatrix = new Matrix();

                    boolean overlayFlipX = intent.getBooleanExtra(EXTRA_OVERLAY_FLIP_X,false);
                    boolean overlayFlipY = intent.getBooleanExtra(EXTRA_OVERLAY_FLIP_Y, false);

                    // Overlay positions are in a fixed design canvas: 1024x768 in landscape and
                    // 768x1024 in portrait.
                    float window_width;
                    float window_height;
                    if(mConfigurationService.isLandscapeOrientation()){
                        window_width = 1024.0f;
                        window_height = 768.0f;
                    } else{
                        window_width = 768.0f;
                        window_height = 1024.0f;
                    }

                    // Ratio of the actual view size to the design canvas; for example, a
                    // 2048-pixel-wide landscape view gives 2048 / 1024 = 2.0.
                    float screen_to_window_width_ratio = mOverlayImageView.getWidth() / window_width;
                    float screen_to_window_height_ratio = mOverlayImageView.getHeight() / window_height;

                    float flipX = (overlayFlipX) ? -1.0f : 1.0f;
                    float flipY = (overlayFlipY) ? -1.0f : 1.0f;

                    // A negative ratio mirrors the image about the origin on that axis.
                    float image_to_screen_width_ratio = screen_to_window_width_ratio * flipX;
                    float image_to_screen_height_ratio = screen_to_window_height_ratio * flipY;

                    // A flipped axis is first shifted by minus the bitmap size so the mirror
                    // brings it back into view. For example, a 400-wide bitmap with flipX moves
                    // from 0..400 to -400..0, and scaling by -2 then maps it to 0..800.
                    mBaseOverlayTranslation = new PointF(0.0f, 0.0f);
                    if (overlayFlipY) {
                        mBaseOverlayTranslation.y = -mOverlay.getHeight();
                    }

                    if (overlayFlipX) {
                        mBaseOverlayTranslation.x = -mOverlay.getWidth();
                    }

                    imageMatrix.postTranslate(mBaseOverlayTranslation.x,mBaseOverlayTranslation.y);

                    // The offset that centers the bitmap on the canvas, in screen pixels. For
                    // example, (1024/2 - 400/2) * 2 = (512 - 200) * 2 = 624. Half the bitmap size
                    // uses integer division, and a flipped axis makes the value negative.
                    float translationX = ((window_width / 2.0f) - (mOverlay.getWidth() / 2)) *
                            image_to_screen_width_ratio;
                    float translationY = ((window_height / 2.0f) - (mOverlay.getHeight() / 2)) *
                            image_to_screen_height_ratio;
                    // Both points start equal, so a capture reports zero translation unless
                    // mTranslationOffset is changed later.
                    mTranslationOffset = new PointF(translationX, translationY);
                    mCenterPoint = new PointF(translationX, translationY);

                    // Kept so the take-picture callback can divide screen offsets by the same
                    // scale.
                    mBaseOverlayScale = new PointF(image_to_screen_width_ratio, image_to_screen_height_ratio);
                    imageMatrix.postScale(image_to_screen_width_ratio, image_to_screen_height_ratio);

                    mOverlayImageView.setScaleType(ImageView.ScaleType.MATRIX);
                    mOverlayImageView.setImageMatrix(imageMatrix);
                }
                // The target size is read on every focus event while mOverlay is still null, even
                // when no overlay bitmap exists.
                int targetSizeX = getIntent().getIntExtra(EXTRA_TARGET_SIZE_X, 0);
                int targetSizeY = getIntent().getIntExtra(EXTRA_TARGET_SIZE_Y, 0);

                mTargetSize = new Point(targetSizeX, targetSizeY);
            }
        }
    }

    @Override
    public void onBackPressed() {
        backPressed();
    }

    private void addImageInstructionsToLayout(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                imageInstuctionsHeightSize,
                imageInstuctionsWidthSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Hidden until animateInstructionsText shows it; like the bar, it is sized only after
        // being added to the layout.
        mImgInstructionsText = new ImageView(this);
        mImgInstructionsText.setVisibility(View.INVISIBLE);
        relativeLayout.addView(mImgInstructionsText, layoutParams);
        mImgInstructionsText.setBackgroundResource(R.drawable.image_picker_instructions_text);
        setImageViewImageAndSize(mImgInstructionsText, "platform/camera/instructions_text.png");
    }

    /**
     * Protected and takes the target layout as a parameter so a subclass can place the
     * instructions button in its own layout; a tap logs an event and plays the instructions
     * animation.
     */
    protected void addButtonInstructionsToLayout(RelativeLayout aRelativeLayout){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        Button btnInstructions = new Button(this);
        btnInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Instructions", false);
                animateInstructionsText();
            }
        });

        btnInstructions.setBackgroundResource(R.drawable.image_picker_instructions);
        setButtonImagesAndSize(btnInstructions, "platform/camera/instructions.png", "platform/camera/instructions_press.png");
        btnInstructions.setVisibility(View.VISIBLE);

        aRelativeLayout.addView(btnInstructions, layoutParams);
    }

    /*
        Display Camera preview
     */

    @Override
    protected void onResume() {
        Log.d("ImagePickerActivity", "onResume start");
        super.onResume();

        // onPause releases the camera, so each resume resets the preview and opens the camera
        // again; the orientation listener only runs between resume and pause.
        mPreview.reset();
        startPreview();

        mOrientationListener.enable();
        Log.d("ImagePickerActivity", "onResume end");
    }

    @Override
    protected void onPause() {
        Log.d("ImagePickerActivity", "onPause start");
        super.onPause();
        // Releases the camera through stopPreview, and disables the listener so it stops driving
        // setCameraDisplayOrientation.
        stopPreview();

        mOrientationListener.disable();
        Log.d("ImagePickerActivity", "onPause end");
    }

    @Override
    protected void onStart() {
        Log.d("ImagePickerActivity", "onStart start");
        super.onStart();
        // Asks for the camera permission on each start while it is missing. Until it is granted,
        // Camera.open in startPreview throws, the catch block swallows the error, and no camera is
        // set.
        requestPermissions();
        mUtilsService.hideSystemUI(getWindow());
        Log.d("ImagePickerActivity", "onStart end");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the observer that registerObserver added in onCreate.
        getContentResolver().unregisterContentObserver(rotationObserver);
    }

    /*
        Handle camera
     */

    private void startPreview() {
        try {
            // If opening fails, mCamera stays null (stopPreview always nulls it) and
            // mIsCurrentCameraFrontFacing keeps its old value. setCameraDisplayOrientation then
            // returns early, and the preview receives null.
            mCamera = Camera.open(mCurrentCameraId);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCameraId, info);
            mIsCurrentCameraFrontFacing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setCameraDisplayOrientation();
        mPreview.SetCamera(mCamera);
    }

    private void stopPreview() {
        // Does nothing when no camera is open. Nulling the field afterwards makes the take button
        // and setCameraDisplayOrientation skip their work until the next startPreview.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Runs when the JPEG bytes arrive. It shows the flash and closes the activity first, then
     * turns the bytes into pixels at the target size and passes them to native code with the
     * overlay transform.
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            animateTakePicture();
            closeMe();

            ImagePickerWrapperJni jniImagePicker = new ImagePickerWrapperJni();

            int rotation = mRotation;
            // Target sizes are in landscape order, so portrait swaps them; for example, 640x480
            // becomes 480x640 before transformBitmapData.
            Point screenSize = new Point(mTargetSize.x, mTargetSize.y);
            if(!mConfigurationService.isLandscapeOrientation())
            {
                screenSize = new Point(mTargetSize.y, mTargetSize.x);
            }
            Bitmap bmp = mUtilsService.transformBitmapData(data, screenSize, mIsCurrentCameraFrontFacing, rotation);
            int[] rawData = mUtilsService.getBitmapPixels(bmp);
            // The bitmap is recycled once its pixels have been copied into rawData.
            bmp.recycle();

            if (mOverlay == null) {
                // With no overlay the pick is reported with scale 1, no translation and no
                // rotation.
                jniImagePicker.notifySuccessfulPick(rawData,
                        mTargetSize.x, mTargetSize.y, 1.0f, 0.0f, 0.0f, 0.0f,false);
            }
            else {
                // The offset from the centered start is divided by the base scale to get
                // design-canvas units. For example, an x offset 100 px right of center at scale 2
                // gives 50. The y value is negated, turning Android's downward y axis into an
                // upward one.
                float translationX = (mTranslationOffset.x - mCenterPoint.x)
                        / mBaseOverlayScale.x;
                float translationY = -1.0f * (mTranslationOffset.y - mCenterPoint.y)
                        / mBaseOverlayScale.y;

                jniImagePicker.notifySuccessfulPick(rawData,
                        mTargetSize.x, mTargetSize.y, mScaleFactor, translationX, translationY, mRotationAngle,false);
            }
        }
    };

    /**
     * Turns the display rotation into the camera's display orientation. For a back camera with
     * orientation 90 at ROTATION_0, the result is (90 - 0 + 360) % 360 = 90. For a front camera
     * with orientation 270 at ROTATION_90, (270 + 90) % 360 = 0, and the mirror step gives (360 -
     * 0) % 360 = 0.
     */
    private void setCameraDisplayOrientation() {
        if (mCamera == null) {
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mRotation = (info.orientation + degrees) % 360;
            // The front camera's preview is mirrored, so the angle is reversed.
            mRotation = (360 - mRotation) % 360; // compensate the mirror
        }
        else { // back-facing
            mRotation = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(mRotation);
    }

    /**
     * Releases the current camera before opening the next one, wrapping past the last id to 0; for
     * example, with two cameras, id 1 goes to 0.
     */
    private void rotateCamera() {
        stopPreview();
        mCurrentCameraId++;
        if (mCurrentCameraId >= Camera.getNumberOfCameras()) {
            mCurrentCameraId = 0;
        }

        startPreview();
    }

    /*
        Animations
     */

    private void animateInstructionsText() {
        // The view is made visible before animating. The set slides it in from -100 times its own
        // width while fading it in over 400 ms, and from 3400 ms slides and fades it back out over
        // 400 ms. setFillAfter(true) keeps it transparent afterwards.
        mImgInstructionsText.setVisibility(View.VISIBLE);

        AnimationSet animationSet = new AnimationSet(true);

        Animation translateFromAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -100f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        translateFromAnimation.setStartOffset(0);
        translateFromAnimation.setDuration(400);
        animationSet.addAnimation(translateFromAnimation);

        Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setStartOffset(0);
        fadeInAnimation.setDuration(400);
        animationSet.addAnimation(fadeInAnimation);

        Animation translateToAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -100f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        translateToAnimation.setStartOffset(3400);
        translateToAnimation.setDuration(400);
        animationSet.addAnimation(translateToAnimation);

        Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setStartOffset(3400);
        fadeOutAnimation.setDuration(400);
        animationSet.addAnimation(fadeOutAnimation);

        animationSet.setFillAfter(true);

        mImgInstructionsText.startAnimation(animationSet);
    }

    /**
     * Camera flash effect: plays a shutter sound and adds a full-screen view above everything. Its
     * background fades from transparent to white in 150 ms, then after 200 ms reverses over 250
     * ms.
     */
    private void animateTakePicture() {
        Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/camera.mp3"), 1.0f,0,1.0f, 1);
        ColorDrawable[] color = {new ColorDrawable(Color.TRANSPARENT),
                        new ColorDrawable(Color.WHITE)};
        final TransitionDrawable trans = new TransitionDrawable(color);

        FrameLayout view = new FrameLayout(this);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        view.setBackgroundColor(Color.parseColor("#00000000"));
        relativeLayout.addView(view, layoutParams);

        // This transition drawable replaces the transparent colour set just above as the view's
        // background.
        view.setBackgroundDrawable(trans);

        trans.startTransition(150);
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trans.reverseTransition(250);
            }
        }, 200);
    }

    /*
        Close activity
     */

    private void backPressed() {
        // Logs, plays the tap sound and closes the activity before telling native code that
        // picking was cancelled.
        mAnalyticsService.logEventWithParam("ImagePickerTake", "Action", "Back", false);
        Cocos2dxHelper.playEffectWithPitch(mRepositoryService.resolveFilename("sounds/button_tap_new.mp3"), 1.0f,0,1.0f, 1);
        closeMe();

        ImagePickerWrapperJni jniImagePicker = new ImagePickerWrapperJni();

        jniImagePicker.notifyPickingCancelled();
    }

    private void closeMe() {
        // Clears the transferred overlay so a later picker does not pick it up again, then
        // finishes with a fade transition.
        mCameraService.setBitmapToTransfer(null);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /*
        Init etc
     */

    private void injectServices() {
        // Builds a fresh injector from DIModule. On failure, the error is only printed when
        // logging is enabled, and any fields that were not injected stay null.
        Injector injector = null;
        try {
            injector = DI.createInjector(new DIModule(getApplicationContext()));
            injector.injectMembers(this);

        } catch (Exception e) {

            if (Cocos2dxActivity.LOG_ENABLE) {
                System.out.println("ImagePickerActivity - Injector failed.");
            }
        }
    }

    /**
     * The Handler is bound to the thread that constructs the activity, so onChange runs there;
     * each change to the auto-rotate setting reapplies setOrientation.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            setOrientation();
        }
    };

    private void registerObserver() {
        // Watches the auto-rotate system setting; true also reports changes to URIs below it.
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
    }

    /**
     * Locks the activity to the app's configured orientation. When auto-rotate is on (1), the
     * sensor variant lets it flip between the two landscapes or the two portraits; otherwise,
     * including when the setting is missing (default 0), it stays in the fixed orientation.
     */
    public void setOrientation() {

        int rotation = Settings.System.getInt(
                getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);

        if(mConfigurationService.isLandscapeOrientation()) {
            if (rotation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else{
            if (rotation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

    }

    private void setCameraInfo() {
        // Starts at camera 0, which stays the choice when no camera has the requested facing.
        mCurrentCameraId = 0;
        mScaleFactor = 1;
        mTranslationOffset = new PointF(0, 0);
        mRotationAngle = 0.0f;

        mCocosToAndroidFactor = mUtilsService.getFactorFromCocosToAndroid(this);

        // Recomputes the preview orientation on every sensor reading; it is enabled in onResume
        // and disabled in onPause.
        mOrientationListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                setCameraDisplayOrientation();
            }
        };

        Intent intent = getIntent();
        boolean frontCamera = intent.getBooleanExtra(ImagePickerActivityBase.EXTRA_FRONT_CAMERA, false);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Picks the first camera whose facing matches the frontCamera extra (back by default).
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if ((!frontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    || (frontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                mCurrentCameraId = i;
                break;
            }
        }
    }

    /**
     * Loads a repository image into the view and, when it decodes, sizes the view to the bitmap
     * scaled by mCocosToAndroidFactor; if decoding fails, the existing layout size is kept. The
     * view must already have layout params.
     */
    private void setImageViewImageAndSize(ImageView imageView, String pathToRepositoryImage){
        BitmapDrawable bitmapDrawableNormal = new BitmapDrawable(
                mRepositoryService.resolveFilename(pathToRepositoryImage));
        imageView.setImageDrawable(bitmapDrawableNormal);
        if(bitmapDrawableNormal.getBitmap() != null) {
            int width = bitmapDrawableNormal.getBitmap().getWidth();
            int height = bitmapDrawableNormal.getBitmap().getHeight();
            imageView.getLayoutParams().width = (int) (width * mCocosToAndroidFactor.x);
            imageView.getLayoutParams().height = (int) (height * mCocosToAndroidFactor.y);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gallery pick closes the picker; a cancelled pick leaves the camera
        // screen open.
        if ((resultCode == RESULT_OK)) {
            closeMe();
        }
    }

    /*
        Permissions
     */

    private void requestPermissions() {
        Context applicationContext = getApplicationContext();

        // Only the camera permission is requested, and only while it is missing.
        if (!PermissionsManager.getInstance().hasSelfPermission(applicationContext, Manifest.permission.CAMERA, this)) {
            PermissionsManager.getInstance().requestAllPermissions(this, PermissionsManager.getInstance().asArray(
                    Manifest.permission.CAMERA), PermissionsManager.CAMERA_REQUEST_CODE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                           String[] permissions,
                                           int[] grantResults){

        // The result is only logged; a denial leaves the camera unopened until a later start asks
        // again.
        if (permsRequestCode == PermissionsManager.CAMERA_REQUEST_CODE && PermissionsManager.getInstance().hasGranted(grantResults)) {
            Log.d("ImagePickerActivity", "we got permissions for: = " + permsRequestCode);
        } else {
            Log.d("ImagePickerActivity", "we did not get permissions for: = " + permsRequestCode);
        }
    }

    /*
        Handle imageview size and layout
     */

    private void setButtonImagesAndSize(Button button, String pathToNormalImage, String pathToPressedImage){
        // A StateListDrawable uses the first state set that matches, so the pressed image is added
        // before the empty set, which matches every state. The button is then sized from the
        // normal image scaled from cocos2d-x units; if that image fails to decode, the size is
        // left unchanged.
        BitmapDrawable bitmapDrawableNormal = new BitmapDrawable(
                mRepositoryService.resolveFilename(pathToNormalImage));
        BitmapDrawable bitmapDrawablePressed = new BitmapDrawable(
                mRepositoryService.resolveFilename(pathToPressedImage));

        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] {android.R.attr.state_pressed}, bitmapDrawablePressed);
        bg.addState(new int[] {}, bitmapDrawableNormal);
        button.setBackgroundDrawable(bg);

        //normalized from cocos2dx coordinates to native coordinates
        if(bitmapDrawableNormal.getBitmap() != null) {
            int width = bitmapDrawableNormal.getBitmap().getWidth();
            int height = bitmapDrawableNormal.getBitmap().getHeight();
            button.setWidth((int) (width * mCocosToAndroidFactor.x));
            button.setHeight((int) (height * mCocosToAndroidFactor.y));
        }
    }

}
