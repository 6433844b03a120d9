/*
 * Records microphone audio to a 3GPP file under the app's external files directory, capped at a
 * given duration. start saves the path and duration, then either records at once or, when
 * RECORD_AUDIO is missing, only asks for it. startAfterPermissions does the setup from the saved
 * values. One MediaRecorder is reused, so stop and any failed start reset it to idle, and the
 * started flag blocks double starts and stops.
 */
package com.privotec.mobile.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.UtilsService;

import java.io.File;
import java.io.IOException;

@Singleton
public class AudioRecorder
{
    private boolean started = false;
    final MediaRecorder recorder = new MediaRecorder();

    private Activity mMainActivity = null;
    @Inject
    private UtilsService mUtilsService;

    @Inject
    ApplicationService applicationService;

    private String givenPath;
    private int givenDuration;

    public void setMainActivity(Activity aMainActivity) { this.mMainActivity = aMainActivity; }

    public native void notifyStopRecord();

    public void start(String aPath, int aDuration) throws IOException
    {
        // A second start while recording is ignored, along with its new path and duration.
        if (!started)
        {
            givenPath = aPath;
            givenDuration = aDuration;

            final Context context = this.mMainActivity.getApplicationContext();

            //get permission
            PermissionsManager pm = PermissionsManager.getInstance();
            boolean permissionIsGranted = pm.hasSelfPermission(context, Manifest.permission.RECORD_AUDIO, mMainActivity);
            //if permission is denied, open permission dialog
            if (!permissionIsGranted)
            {
                // Nothing is recorded here and started stays false; startAfterPermissions has to
                // be called later for the saved path and duration to be used.
                pm.requestAllPermissions(mMainActivity, pm.asArray(Manifest.permission.RECORD_AUDIO), PermissionsManager.RECORD_REQUEST_CODE);
            }
            //otherwise start recording
            else
            {
                startAfterPermissions();
            }

        }
    }

    public synchronized void startAfterPermissions() throws IOException
    {
        String path = sanitizePath(givenPath);

        File file = new File(path);

        File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs())
        {
            throw new IOException("Path to file could not be created.");
        }

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        // Duration is given in seconds and converted to milliseconds, e.g. 30 becomes 30000.
        recorder.setMaxDuration(givenDuration * 1000);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra)
            {
                switch (what)
                {
                    // The native side is told when the limit is hit, but started stays true until
                    // stop is called.
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        notifyStopRecord();
                        break;
                }
            }
        });
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            // Resetting after a failed prepare or start returns the recorder to idle so the next
            // attempt can configure it again; the exception still reaches the caller.
            recorder.reset();
            throw e;
        }
        started = true;
    }

    public synchronized void stop()
    {
        if (started)
        {
            try {
                recorder.stop();
            } finally {
                // Runs even when stop throws, so the recorder and the flag are ready for a new
                // recording.
                recorder.reset();
                started = false;
            }
        }
    }

    public synchronized boolean isRecording()
    {
        return started;
    }

    private String sanitizePath(String path)
    {
        // Example: "notes/voice" has no dot, so it becomes "notes/voice.3gp" and resolves beneath
        // the external files directory; a name that already contains a dot is kept as is.
        if (!path.contains("."))
        {
            path += ".3gp";
        }
        return new File(applicationService.getExternalFilesDir(), path).getAbsolutePath();
    }
};
