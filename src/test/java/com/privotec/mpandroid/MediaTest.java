/*
 * Starts the game and takes its platform services from the root injector: the audio mute check and
 * alert, audio recording behind a runtime permission, email composing with file or screenshot
 * attachments, the web view page and the video player. The tests check the effects through
 * Robolectric shadows, such as the latest dialog, the started intents, the recorder's settings and
 * the views of built activities. Calls that the engine makes from its own thread go through
 * fromTheEngine. Work posted back to the main looper is reached with game.run or game.runUntil,
 * and activities started by the services are built by hand from the intents they sent.
 */
package com.privotec.mpandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.VideoPlayerService;
import com.privotec.mobile.acs.services.WebViewService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.AudioManagerService;
import com.privotec.mobile.services.AudioRecorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The engine call the recorder makes when a recording reaches its time limit.
     */
    private static final String STOP_RECORD = "AudioRecorder.notifyStopRecord()";

    private Launch game;

    @After
    public void tearDown() {
        if (game != null) {
            game.stop();
        }
    }

    private MainActivity startGame() {
        game = Launch.start();
        // Keeps the launch in game so that tearDown can stop it, and returns the activity its
        // controller holds.
        return game.controller.get();
    }

    // the engine asks from its own thread
    private void fromTheEngine(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        // join makes sure the call has returned before the test goes on; anything it posted to the
        // main looper still waits for game.run.
        engine.join();
    }

    private Intent nextStarted(MainActivity activity, String action) {
        Intent intent;
        // Takes started intents off the shadow's queue until one has the action; the ones before
        // it are discarded, and it returns null when none matches.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && !action.equals(intent.getAction())) {
        }
        return intent;
    }

    @Test
    public void withTheMusicVolumeAtZeroTheMuteTestIsTrueAndTheAlertShowsItsTexts() throws Exception {
        startGame();
        final AudioManagerService audio = DI.getRootInjector().getInstance(AudioManagerService.class);
        Context context = DI.getRootInjector().getInstance(ApplicationService.class).getContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // With the music stream at 5 the test is false, and at 0 it is true, so the result follows
        // the volume at the time of the call.
        assertFalse(audio.initMuteTest());
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertTrue(audio.initMuteTest());

        fromTheEngine(() -> audio.displayMuteAlert("Sound is off", "Turn the volume up to hear the game", "OK", "Later", null));
        // The alert is built on the main looper, so the looper must run before the latest dialog
        // is looked up.
        game.run(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sound is off", shadowOf(dialog).getTitle());
        assertEquals("Turn the volume up to hear the game", shadowOf(dialog).getMessage());
        // The third argument becomes the positive button and the fourth the negative one.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    // a denied permission records nothing; once granted, the recording starts and the engine hears its time limit
    @Test
    public void aRecordingStartsOnceThePermissionIsGrantedAndTheEngineHearsItsTimeLimit() throws Exception {
        MainActivity activity = startGame();
        AudioRecorder recorder = DI.getRootInjector().getInstance(AudioRecorder.class);
        // Without the permission, start asks for RECORD_AUDIO under
        // PermissionsManager.RECORD_REQUEST_CODE instead of recording.
        recorder.start("voice/take", 3);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionsManager.RECORD_REQUEST_CODE, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(recorder.isRecording());

        // A second start after the denial asks again.
        recorder.start("voice/take", 3);
        request = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted on the application before the granted result is delivered, so
        // the application's permission state agrees with the result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(recorder.isRecording());
        // The MediaRecorder is read from the private field "recorder" by reflection, so renaming
        // that field breaks this test.
        Field field = AudioRecorder.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder mediaRecorder = (MediaRecorder) field.get(recorder);
        ShadowMediaRecorder shadowRecorder = shadowOf(mediaRecorder);
        // The name gets ".3gp" appended under the external files directory, and the limit of 3
        // becomes 3000 because MediaRecorder takes its maximum duration in milliseconds.
        assertEquals(new File(activity.getExternalFilesDir(null), "voice/take.3gp").getPath(), shadowRecorder.getOutputPath());
        assertEquals(3000, shadowRecorder.getMaxDuration());

        // The log's length before the event marks where to search, so only calls made after the
        // time limit count.
        int before = game.received().length();
        shadowRecorder.getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertTrue(game.received().indexOf(STOP_RECORD, before) >= 0);
        // Stopping after the limit was reached leaves the recorder not recording.
        recorder.stop();
        assertFalse(recorder.isRecording());
    }

    @Test
    public void sendMailStartsASendChooserWithTheSubjectTheWholeBodyAndTheAttachment() throws Exception {
        MainActivity activity = startGame();
        EmailComposerService email = DI.getRootInjector().getInstance(EmailComposerService.class);
        File bodyFile = new File(activity.getExternalFilesDir(null), "mail.html");
        // The body is about 2000 characters of repeated text ending in "the end", so a body that
        // is cut short would fail the later check.
        String body = "<p>" + StringUtils.repeat("Look at my drawing! ", 100) + "the end</p>";
        FileUtils.writeStringToFile(bodyFile, body, "UTF-8");
        String html = email.ReadTextFile(new FileInputStream(bodyFile));
        // ReadTextFile returns the file's text unchanged.
        assertEquals(body, html);

        File picture = new File(activity.getExternalFilesDir(null), "drawing.png");
        // An 8x8 PNG is written to disk to serve as an image attachment.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        // With false, the given file is attached; the four numbers are the frame, and they are not
        // used for a file attachment.
        email.sendMail("friend@example.com", "My drawing", html, picture.getPath(), 0, 0, 100, 100, false);
        // The chooser is started later on the main looper, so the test waits until some activity
        // has been started.
        assertTrue(game.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent chooser = nextStarted(activity, Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("My drawing", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text extra is made from the HTML, so only its tail is checked; it shows the whole
        // body came through.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim().endsWith("the end"));
        assertEquals(Uri.fromFile(picture), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anAttachmentThatIsNoImageIsSentAsItIs() throws Exception {
        MainActivity activity = startGame();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a file that is no image decodes to null
        File notes = new File(activity.getExternalFilesDir(null), "notes.txt");
        FileUtils.writeStringToFile(notes, "my best levels", "UTF-8");
        DI.getRootInjector().getInstance(EmailComposerService.class).sendMail("friend@example.com", "My notes", "<p>Notes</p>", notes.getPath(), 0, 0, 100, 100, false);
        assertTrue(game.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent mail = nextStarted(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(notes), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("my best levels", FileUtils.readFileToString(notes, "UTF-8"));
    }

    // the screenshot is the activity's screen cut to the frame (in percent of the screen)
    @Test
    public void aScreenshotOfTheFrameIsAttachedAndSavedToTheGallery() throws Exception {
        MainActivity activity = startGame();
        // External storage must read as mounted for the screenshot and the gallery copy to be
        // written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EmailComposerService email = DI.getRootInjector().getInstance(EmailComposerService.class);
        // An empty path and true attach a screenshot of the frame 0, 0, 50, 25 in percent: half
        // the width and a quarter of the height.
        email.sendMail("friend@example.com", "My game", "<p>Look!</p>", "", 0, 0, 50, 25, true);
        assertTrue(game.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        Intent mail = nextStarted(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        Bitmap screenShot = BitmapFactory.decodeFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        View screen = activity.getWindow().getDecorView();
        // (w + 1) / 2 and (h + 3) / 4 round up, so a screen 481 pixels wide gives a screenshot 241
        // pixels wide.
        assertEquals((screen.getWidth() + 1) / 2, screenShot.getWidth());
        assertEquals((screen.getHeight() + 3) / 4, screenShot.getHeight());

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The gallery's file count before saving; the save is asynchronous, so the test waits for
        // the count to grow.
        int saved = pictures.list().length;
        email.saveToPhotoGallery(0, 0, 100, 100);
        assertTrue(game.runUntil(() -> pictures.list().length > saved, 5000));
    }

    @Test
    public void theWebViewOpensAtItsFrameAndClosesOnTheServiceAndOnItsButton() {
        MainActivity activity = startGame();
        WebViewService webViewService = DI.getRootInjector().getInstance(WebViewService.class);
        String url = "http://localhost:18530/help.html";
        // The first four numbers are the page's frame (left, top, width and height); 280 and 20
        // are not checked here.
        webViewService.openWebViewWithUrl(url, 10, 20, 300, 200, 280, 20, null, null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not launch started activities, so the page's activity is built from the
        // intent the service sent.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
        // The content root's first child is a RelativeLayout holding the web view at index 0 and a
        // close button at index 1.
        RelativeLayout layout = (RelativeLayout) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(10, frame.leftMargin);
        assertEquals(20, frame.topMargin);
        assertEquals(300, frame.width);
        assertEquals(200, frame.height);

        webViewService.closeWebView();
        // closeWebView closes the page by starting an intent, which is delivered to the page as a
        // new intent and makes it finish.
        page.newIntent(shadowOf(activity).getNextStartedActivity());
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        shadowOf(activity).clearNextStartedActivities();
        // Once the page is destroyed and the queue cleared, closing again starts nothing.
        webViewService.closeWebView();
        assertNull(shadowOf(activity).getNextStartedActivity());

        webViewService.openWebViewWithUrl(url, 10, 20, 300, 200, 280, 20, null, null);
        page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        layout = (RelativeLayout) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the page's own close button finishes the page as well.
        assertTrue(layout.getChildAt(1).performClick());
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void aVideoPlaysInThePlayerActivityAndItFinishesAtTheEnd() {
        MainActivity activity = startGame();
        String path = new File(activity.getExternalFilesDir(null), "intro.mp4").getPath();
        DI.getRootInjector().getInstance(VideoPlayerService.class).initAndPlay(path);
        // initAndPlay starts VideoPlayerActivity, which is built here from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoView videoView = (VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadowVideo = shadowOf(videoView);
        assertEquals(path, shadowVideo.getVideoPath());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        // The completion listener is called by hand with null, and the player activity then
        // finishes.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertTrue(player.get().isFinishing());
    }
}
