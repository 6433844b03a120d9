/*
 * Runs the game under Robolectric and schedules local notifications through the same
 * LocalNotificationService instance the game takes from the root injector, each with an id, a
 * delay in seconds, a text, a sound and a payload. Each test either sends the game to the
 * background with pause().stop() or keeps it in front, then calls advance to fire the due alarms.
 * It then checks what the shadow NotificationManager has posted and which engine calls the game
 * recorded. setUp starts the game before taking the service, and tearDown clears every
 * notification before stopping the game.
 */
package com.privotec.mpandroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.di.DI;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The game schedules local notifications through LocalNotificationService as its native side does;
// the alarms fire as the main looper's clock advances.
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Launch game;
    private LocalNotificationService service;
    /**
     * Milliseconds of simulated time added so far in this test; advance compares trigger times
     * with the real clock plus this total, so it only grows within a test. Example: advance(5)
     * then advance(6) gives 11000, so an alarm set 10 s ahead fires on the second call and not on
     * the first.
     */
    private long mAdvanced = 0;

    @Before
    public void setUp() {
        game = Launch.start();
        service = DI.getRootInjector().getInstance(LocalNotificationService.class);
    }

    @After
    public void tearDown() {
        service.removeAllNotification();
        game.stop();
    }

    // the clock moves on: the alarms due by then fire (the wall clock the alarms are set on stays real here)
    private void advance(long seconds) {
        mAdvanced += seconds * 1000;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Due alarms fire in trigger order, and the next one is peeked again after each firing
        // because it may be due as well.
        while (alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis() + mAdvanced) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        }
        // Runs the work the fired alarms posted to the main looper and moves the looper's clock by
        // the same number of seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Notification> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notifications posted now are listed; one removed from the manager no longer
        // appears.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void inTheBackgroundTheNotificationAppearsAndATapOpensTheGame() {
        service.scheduleNotification("daily", 10, "Come back and play", "bell.mp3", "level=3");
        // Stopping the activity puts the game in the background, so the alarm is posted as a
        // notification rather than handed to the activity.
        game.controller.pause().stop();
        advance(5);
        assertEquals("not before its time", 0, shown().size());
        // 11 s in total, which is past the 10 s delay.
        advance(6);

        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("MPAndroid", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));

        // The notification's content PendingIntent holds the intent a tap would send, and it is
        // delivered to the stopped activity as a new intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        game.controller.newIntent(tap).start().resume();
        // The trailing number depends on how the game was reached: 2 here, with the activity still
        // alive in the background; 1 for a freshly built activity; 3 when the game was in front.
        assertTrue(game.received().contains("LocalNotificationWrapperJni.notificationReceived(daily, level=3, 2)"));
    }

    // a tap carries the latest notification: it brings the game back, or starts it once the game is gone
    @Test
    public void twoPendingOnesShowAsAnInboxAndATapCarriesTheLatestOne() {
        service.scheduleNotification("harvest", 2, "The harvest is ready", "bell.mp3", "field=7");
        service.scheduleNotification("gift", 20, "A gift is waiting", "bell.mp3", "g=5");
        game.controller.pause().stop();
        // 21 s passes both the 2 s and the 20 s delays, so both alarms fire before the check.
        advance(21);

        assertEquals(1, shown().size());
        CharSequence[] lines = shown().get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The two texts are merged into one notification, as lines in the order they were
        // scheduled.
        assertEquals("[The harvest is ready, A gift is waiting]", Arrays.toString(lines));
        game.controller.newIntent(shadowOf(shown().get(0).contentIntent).getSavedIntent()).start().resume();
        // The tap carries "gift", the one scheduled last, and not "harvest".
        assertTrue(game.received().contains("LocalNotificationWrapperJni.notificationReceived(gift, g=5, 2)"));

        game.controller.pause().stop();
        service.scheduleNotification("raid", 10, "Your village is under attack", "bell.mp3", "wave=2");
        advance(11);
        assertEquals("Your village is under attack", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
        game.stop();
        // Once the game is stopped, the tap's intent builds a new MainActivity, which replaces the
        // stopped controller held by game.
        game.controller = Robolectric.buildActivity(MainActivity.class, shadowOf(shown().get(0).contentIntent).getSavedIntent()).setup();
        assertTrue(game.received().contains("LocalNotificationWrapperJni.notificationReceived(raid, wave=2, 1)"));
    }

    @Test
    public void inTheForegroundTheActivityGetsIt() {
        service.scheduleNotification("daily", 10, "Come back and play", "bell.mp3", "level=3");
        // The game stays resumed here, so the alarm goes to the running activity and nothing is
        // posted.
        advance(11);

        assertTrue(game.received().contains("LocalNotificationWrapperJni.notificationReceived(daily, level=3, 3)"));
        assertEquals(0, shown().size());
    }

    @Test
    public void aRemovedOneNeverFiresAndRemoveAllClearsEveryPendingOne() {
        service.scheduleNotification("lives", 10, "Your lives are full", "bell.mp3", "");
        service.scheduleNotification("gift", 20, "A gift is waiting", "bell.mp3", "");
        service.scheduleNotification("daily", 30, "Come back and play", "bell.mp3", "");
        // "gift" is removed before any time passes, so at 21 s only "lives" (10 s) has fired and
        // "daily" (30 s) is still pending.
        service.removeNotification("gift");
        game.controller.pause().stop();
        advance(21);
        assertEquals(1, shown().size());
        assertEquals("Your lives are full", shown().get(0).extras.getString(Notification.EXTRA_TEXT));

        // removeAllNotification clears both the posted notification and the pending alarm.
        service.removeAllNotification();
        assertEquals("the one shown is gone", 0, shown().size());
        // 31 s in total passes the 30 s delay of "daily", yet nothing appears, so its alarm was
        // cancelled.
        advance(10);
        assertEquals(0, shown().size());
    }
}
