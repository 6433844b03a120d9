/*
 * Wraps Android permission checks and requests so callers can use the same calls on every API
 * level. On M and later, checks go through Context.checkSelfPermission and requests go through
 * Activity.requestPermissions. Below M, the checks return true, and the single-permission check
 * also asks UtilsService and shows a missing-permission message on the UI thread when it reports
 * no. One shared instance is created eagerly when the class loads, and it takes its UtilsService
 * from the root injector.
 */
package com.privotec.mobile.acs.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

@Singleton
public class PermissionsManager {
    /**
     * Permission names in the form the platform's checks and requests accept; the voicemail and
     * bookmark entries use com.android prefixes instead of android.permission.
     */
    public static final String CALL_PHONE = "android.permission.CALL_PHONE";
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String READ_CALENDAR = "android.permission.READ_CALENDAR";
    public static final String WRITE_CALENDAR = "android.permission.WRITE_CALENDAR";
    public static final String CAMERA = "android.permission.CAMERA";
    public static final String READ_CONTACTS = "android.permission.READ_CONTACTS";
    public static final String WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";
    public static final String USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";
    public static final String BODY_SENSORS = "android.permission.BODY_SENSORS";
    public static final String SEND_SMS = "android.permission.SEND_SMS";
    public static final String RECEIVE_SMS = "android.permission.RECEIVE_SMS";
    public static final String READ_SMS = "android.permission.READ_SMS";
    public static final String RECEIVE_MMS = "android.permission.RECEIVE_MMS";
    public static final String RECEIVE_WAP_PUSH = "android.permission.RECEIVE_WAP_PUSH";
    public static final String READ_CELL_BROADCASTS = "android.permission.READ_CELL_BROADCASTS";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public static final String USE_SIP = "android.permission.USE_SIP";
    public static final String PROCESS_OUTGOING_CALLS = "android.permission.PROCESS_OUTGOING_CALLS";
    public static final String ADD_VOICEMAIL = "com.android.voicemail.permission.ADD_VOICEMAIL";
    public static final String READ_CALL_LOG = "android.permission.READ_CALL_LOG";
    public static final String WRITE_CALL_LOG = "android.permission.WRITE_CALL_LOG";
    public static final String READ_HISTORY_BOOKMARKS = "com.android.browser.permission.READ_HISTORY_BOOKMARKS";
    public static final String WRITE_HISTORY_BOOKMARKS = "com.android.browser.permission.WRITE_HISTORY_BOOKMARKS";


    /**
     * Built when the class initializes, and the constructor reads from the root injector, so that
     * injector has to be ready before this class is first used.
     */
    private static PermissionsManager ourInstance = new PermissionsManager();


    /**
     * Request codes callers can pass to requestAllPermissions and then match in the activity's
     * result callback; distinct values let the results be told apart.
     */
    public static final int CAMERA_REQUEST_CODE = 1;
    public static final int RECORD_REQUEST_CODE = 2;
    public static final int WRITE_EXTERNAL_STORAGE_CODE = 3;
    private static final String AMOS = "M";
    @Inject
    private UtilsService mUtilsService;

    public static PermissionsManager getInstance() {
        return ourInstance;
    }


    /**
     * The instance is built with new rather than by Guice, so the dependency is looked up from the
     * root injector here.
     */
    private PermissionsManager() {
        mUtilsService = DI.getRootInjector().getInstance(UtilsService.class);
    }

    /**
     * Called only after the M check in requestAllPermissions, because Activity.requestPermissions
     * exists only from API 23; the outcome arrives later in the activity's result callback with
     * the same requestCode.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void internalRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (activity == null) {
            throw new IllegalArgumentException("internalRequestPermissions:Given activity is null.");
        }

        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Compares the running API level against 23 (M), where runtime permission prompts begin.
     */
    private boolean isAMOSAndUp() {
        int version = Build.VERSION.SDK_INT;
        return version >= Build.VERSION_CODES.M;
    }

    /**
     * Called only after the M check; the int that checkSelfPermission returns is mapped to a
     * boolean by hasGranted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean permissionHasGranted(Context context, String permission) {
        return hasGranted(context.checkSelfPermission(permission));
    }

    /**
     * Returns false and posts the message when UtilsService reports the permission missing;
     * runOnUiThread lets this run from a background thread while the message is still shown on the
     * UI thread.
     */
    private boolean permissionHasGrantedPreAMOS(Context context, final String permission, Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("permissionHasGrantedPreAMOS:Given activity is null.");
        }

        if (!mUtilsService.hasPermission(permission)) {
            Log.e("Service: " + permission, "permission not granted");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    PermissionsManager.this.mUtilsService.showMissingPermissions("missing permission: " + permission);
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Copies the varargs into a new array of the same length in the same order, so asArray(CAMERA,
     * RECORD_AUDIO) gives a two-element array; null or no arguments throw instead of returning an
     * empty array.
     */
    public String[] asArray(String... permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("There is no given permission");
        }

        String[] strings = new String[permissions.length];
        int i = 0;
        for (String permission : permissions) {
            strings[i] = permission;
            ++i;
        }
        return strings;
    }

    public boolean hasGranted(int grantResult) {
        return grantResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only if every result equals PERMISSION_GRANTED; an empty array gives true because the
     * loop never runs.
     */
    public boolean hasGranted(int[] results) {
        for (int result : results) {
            if (!hasGranted(result)) {
                return false;
            }
        }
        return true;
    }

    /**
     * On M and later the activity is ignored; below M it must be non-null or
     * permissionHasGrantedPreAMOS throws.
     */
    public boolean hasSelfPermission(Context context, String permission, Activity activity) {
        if (isAMOSAndUp()) {
            return permissionHasGranted(context, permission);
        } else {
            // Pre-M only reports a missing permission to the user; the result is still treated as granted.
            permissionHasGrantedPreAMOS(context, permission, activity);
            return true;
        }
    }

    /**
     * Stops at the first permission that is not granted; below M nothing is checked and the result
     * is true, and an empty array also gives true.
     */
    public boolean hasSelfPermissions(Context context, String[] permissions) {
        if (isAMOSAndUp()) {
            for (String permission : permissions) {
                if (!permissionHasGranted(context, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Both null checks run before the version check, so bad arguments throw on every API level;
     * below M no request is made.
     */
    public void requestAllPermissions(Activity activity, String[] permissions, int requestCode) {
        if (activity == null
                || permissions == null) {
            throw new IllegalArgumentException("requestAllPermissions: activity or permissions is null.");
        }

        if (isAMOSAndUp()) {
            internalRequestPermissions(activity, permissions, requestCode);
        }
    }
}
