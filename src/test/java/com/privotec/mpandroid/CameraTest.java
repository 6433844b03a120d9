/*
 * Drives CameraService as the game reaches it: a capture through CameraActivity, a gallery pick
 * through GalleryActivity, and the image pickers with an overlay. Each test follows the intent the
 * main activity started, builds that activity, then feeds it a result, a click or touches. It
 * checks the camera.jpg written to external files and the calls the game received since setUp,
 * such as notifyCameraTookPicture, notifySuccessfulPick and notifyPickingCancelled. MediaScanner,
 * registered under the media authority, keeps the path it was last asked to scan.
 */
package com.privotec.mpandroid;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.imagepicker.ImagePickerActivity;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityBase;
import com.privotec.mobile.services.imagepicker.ImagePickerActivityWithOverlayManip;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * setUp starts a new game for every test and records how much it had received, so heard gives only
 * this test's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private static final String TOOK_PICTURE = "ActionUtilsWrapperJni.notifyCameraTookPicture()";
    private static final String CANCELLED = "ImagePickerWrapperJni.notifyPickingCancelled()";

    private Launch game;
    private MainActivity main;
    private CameraService camera;
    /**
     * Length of the received text at setUp; heard cuts it off there.
     */
    private int before;

    /** The device's media scanner: for a target below 30, Android has it scan the camera's output file before the capture starts. */
    public static class MediaScanner extends ContentProvider {
        /**
         * The arg of the last call, which the capture test compares with raw.jpg's path; it is
         * static and is not reset between tests.
         */
        static String scanned;
        @Override public boolean onCreate() { return true; }
        /**
         * Only call does anything, and it answers with an empty Bundle; the other methods give
         * null or 0.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { scanned = arg; return new Bundle(); }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Registered before the game starts, so the media authority resolves when the capture
        // begins.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        game = Launch.start();
        main = game.controller.get();
        camera = DI.getRootInjector().getInstance(CameraService.class);
        // Taken after the start, so the start's own calls are left out of heard.
        before = game.received().length();
    }

    @After
    public void tearDown() {
        // Always stops, since setUp always starts a game.
        game.stop();
    }

    private String heard() {
        return game.received().substring(before);
    }

    /**
     * Takes the next activity the main activity started, checks its class by name, and builds it
     * from that intent through setup with window focus gained.
     */
    private <T extends Activity> T started(Class<T> activityClass) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().windowFocusChanged(true).get();
    }

    /**
     * Writes a blank ARGB bitmap of the given size as a JPEG at quality 90; only its size matters
     * to the tests.
     */
    private static File writeJpeg(File file, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * inJustDecodeBounds fills only outWidth and outHeight, without decoding the pixels.
     */
    private static BitmapFactory.Options sizeOf(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /**
     * A 1536x2048 portrait capture ends up as a 682x512 camera.jpg: 2048 and 1536 divided by 3
     * give 682 and 512, with the sides swapped by the turn.
     */
    @Test
    public void takePictureWritesTheDownscaledPortraitPhotoTurnedAndTellsTheEngine() throws Exception {
        // Marks the device as having a camera before asking.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertTrue(camera.isCameraSupported());
        camera.takePicture();
        CameraActivity activity = started(CameraActivity.class);
        // The capture intent the camera activity started for a result.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        File raw = new File(activity.getExternalFilesDir(null), "raw.jpg");
        // The scan of raw.jpg has already happened when the capture starts, before any picture
        // exists.
        assertEquals(raw.getPath(), MediaScanner.scanned);
        // The test writes the capture's output itself before delivering RESULT_OK with no data, so
        // the result is read from raw.jpg.
        writeJpeg(raw, 1536, 2048);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        assertTrue(heard().contains(TOOK_PICTURE));
        BitmapFactory.Options size = sizeOf(new File(activity.getExternalFilesDir(null), "camera.jpg"));
        assertEquals(682, size.outWidth);
        assertEquals(512, size.outHeight);
        // The camera activity finishes once it has handled the result.
        assertTrue(activity.isFinishing());
    }

    /**
     * Asks for a 3:2 target, targetSize*3/2 wide by targetSize high: 300x200 for 200 and 0x0 for
     * 0.
     */
    private GalleryActivity pickFromGallery(int targetSize, int resultCode, Uri picked) throws Exception {
        camera.pickFromGallery(targetSize * 3 / 2, targetSize);
        GalleryActivity activity = started(GalleryActivity.class);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery activity starts an ACTION_PICK for a result.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked Uri goes in the result's data; null stands for no pick.
        shadowOf(activity).receiveResult(pick.intent, resultCode, new Intent().setData(picked));
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void aPickFromTheGalleryIsWrittenAtTheTargetSizeAndSentToTheEngine() throws Exception {
        // An 800x600 picture in the internal cache, picked by its file Uri.
        File image = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg"), 800, 600);
        GalleryActivity activity = pickFromGallery(200, Activity.RESULT_OK, Uri.fromFile(image));

        BitmapFactory.Options size = sizeOf(new File(activity.getExternalFilesDir(null), "camera.jpg"));
        // Written at exactly the 300x200 target, though the picture is 4:3.
        assertEquals(300, size.outWidth);
        assertEquals(200, size.outHeight);
        // 60000 is 300 times 200, followed by the target width and height; the took-picture call
        // comes right before the pick.
        assertTrue(heard(), heard().contains(TOOK_PICTURE + "\nImagePickerWrapperJni.notifySuccessfulPick(60000 pixels, 300, 200, 1, 0, 0, 0, false)"));

        // a target size of 0x0 keeps the picture's size (decoded at a quarter)
        pickFromGallery(0, Activity.RESULT_OK, Uri.fromFile(image));
        // Decoded at a quarter, 800x600 becomes 200x150, so the pixel count is 30000 and the
        // target stays 0, 0.
        size = sizeOf(new File(activity.getExternalFilesDir(null), "camera.jpg"));
        assertEquals(200, size.outWidth);
        assertEquals(150, size.outHeight);
        // endsWith makes sure this pick's two calls are the last received.
        assertTrue(heard(), heard().endsWith(TOOK_PICTURE + "\nImagePickerWrapperJni.notifySuccessfulPick(30000 pixels, 0, 0, 1, 0, 0, 0, false)\n"));
    }

    @Test
    public void aCancelledGalleryOrAPickThatCannotBeTransformedTellsTheEngineThePickingWasCancelled() throws Exception {
        pickFromGallery(200, Activity.RESULT_CANCELED, null);
        // A cancelled result with null data sends only the cancel.
        assertEquals(CANCELLED + "\n", heard());

        // a file that is no picture cannot be transformed (as on a device, it decodes to null)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        FileUtils.writeStringToFile(notes, "no picture", "UTF-8");
        pickFromGallery(200, Activity.RESULT_OK, Uri.fromFile(notes));
        // The second cancel follows the first with nothing in between, so no pick was sent for the
        // text file.
        assertEquals(CANCELLED + "\n" + CANCELLED + "\n", heard());
    }

    @Test
    public void aCaptureOrAPickStartsOnceThoughItsActivityIsRecreated() throws Exception {
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        camera.takePicture();
        // Built with setup alone; that is already enough for the capture to start.
        ActivityController<CameraActivity> capture = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(startedForResult(capture.get(), MediaStore.ACTION_IMAGE_CAPTURE));
        // recreate builds a new activity from saved state; its shadow must show no second capture.
        capture.recreate();
        assertFalse(startedForResult(capture.get(), MediaStore.ACTION_IMAGE_CAPTURE));

        camera.pickFromGallery(300, 200);
        ActivityController<GalleryActivity> pick = Robolectric.buildActivity(GalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(startedForResult(pick.get(), Intent.ACTION_PICK));
        pick.recreate();
        assertFalse(startedForResult(pick.get(), Intent.ACTION_PICK));
    }

    /**
     * Drains the activity's started-for-result intents and tells whether one had the action; the
     * intents read are used up.
     */
    private static boolean startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a picker for the overlay with a 300x200 target; the class expected depends on
     * overlayManip, and the other flags and 255 are passed as they are.
     */
    private ImagePickerActivityBase pickImage(Bitmap overlay, boolean overlayManip) {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // one camera, facing back
        camera.pickImage(overlay, overlayManip, false, false, 255, false, true, 300, 200);
        Class<? extends ImagePickerActivityBase> picker = overlayManip ? ImagePickerActivityWithOverlayManip.class : ImagePickerActivity.class;
        return started(picker);
    }

    /**
     * relativeLayout is static on ImagePickerActivityBase, so child reads the layout of the picker
     * created last, by child index.
     */
    private static View child(int index) {
        return ImagePickerActivityBase.relativeLayout.getChildAt(index);
    }

    @Test
    public void thePickerShowsTheOverlayAndItsButtonsTakeSendsThePickAndBackCancels() {
        // Grants the camera permission before the picker opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Bitmap overlay = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        ImagePickerActivityBase picker = pickImage(overlay, false);
        // Child 1 is the ImageView showing the very overlay bitmap passed in.
        assertEquals(overlay, ((BitmapDrawable) ((ImageView) child(1)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, child(5).getVisibility()); // the gallery button
        assertEquals(View.INVISIBLE, child(7).getVisibility()); // one camera: no rotate button
        // Child 6 is the take button: one click sends the pick and finishes the picker.
        child(6).performClick();
        // 60000 is 300 times 200; the -0 is part of the expected text as the pick formats it.
        assertTrue(heard(), heard().contains("ImagePickerWrapperJni.notifySuccessfulPick(60000 pixels, 300, 200, 1, 0, -0, 0, false)"));
        assertTrue(picker.isFinishing());

        // A second picker, closed with child 4, the back button, which sends only a cancel.
        picker = pickImage(overlay, false);
        child(4).performClick();
        assertTrue(heard().endsWith(CANCELLED + "\n"));
        assertTrue(picker.isFinishing());
    }

    /**
     * Builds a MotionEvent with one pointer per x,y pair, ids counting from 0, and dispatches it
     * to child 0, the view that takes the gestures.
     */
    private static void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Precision 1 in x and y; meta state, buttons, device, edge flags, source and flags are
        // all 0.
        child(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void theOverlayPickerMovesScalesAndTurnsTheOverlayByGesturesAndSendsThem() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pickImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), true);
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        // The second finger goes down at (600,300); ACTION_POINTER_DOWN carries its index, 1,
        // shifted into the action's pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 600, 300);
        // This move spreads the fingers 540 apart; the final move doubles that span to 1080 and
        // turns it upright.
        touch(MotionEvent.ACTION_MOVE, 100, 300, 640, 300);
        // the fingers twice as far apart, turned a quarter clockwise, their mid-point moved 250 left and 540 down
        // (the overlay's 1024x768 design space shown on 320x470 pixels)
        touch(MotionEvent.ACTION_MOVE, 100, 300, 100, 1380);
        child(6).performClick();
        // The 2 and 90 in the pick match the doubled span and the quarter turn of the gesture.
        assertTrue(heard(), heard().endsWith("notifySuccessfulPick(60000 pixels, 300, 200, 2, -800, -882.383, 90, false)\n"));
    }

    @Test
    public void withTheCameraDeniedTheOverlayPickerWithoutAnOverlayAsksForItAndBackStillCancels() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ImagePickerActivityBase picker = pickImage(null, true);
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // Delivers the denial by hand, as the system would after its dialog.
        picker.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        child(4).performClick();
        // Only the cancel was received, with no pick before it.
        assertEquals(CANCELLED + "\n", heard());
    }
}
