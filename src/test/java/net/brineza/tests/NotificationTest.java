/*
 * Tests NotificationManagerItem's scheduling, alarm delivery and cancellation against
 * Robolectric's shadow alarm and notification managers. Each test starts with an item for
 * reference 9. schedule() fills Params with id, message, number 3 and timestamp, and recordedIds()
 * reads the id list that the item keeps in shared preferences under "alarm_ids". When the activity
 * is in the foreground, a fired alarm goes straight to the native callback. When it is paused, the
 * alarm is posted as a notification, and tapping it launches the app and then reports the id.
 */
package net.brineza.tests;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import net.brineza.helper.VPlayActivity;
import net.brineza.plugins.Utils;
import net.brineza.plugins.notification.NotificationManagerItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {
    private NotificationManagerItem item;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void createItem() {
        // The channel id is null and the name empty. The background test expects the posted
        // notification to use channel "net.brineza.app.notifications" named "Notifications".
        item = new NotificationManagerItem(9, null, "");
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void schedule(String id, long timestamp) {
        NotificationManagerItem.Params params = new NotificationManagerItem.Params();
        params.id = id;
        params.message = "Message " + id;
        params.number = 3;
        params.timestamp = timestamp;
        item.scheduleNotification(params);
    }

    private void fireNextAlarm() {
        // Fires the earliest pending alarm, so with several scheduled ids the lowest timestamp
        // goes first.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(0);
    }

    private String recordedIds() {
        // The null default tells a key that was never written apart from the empty string left
        // once every id is removed.
        return Utils.getSharedPreferences(activity).getString("alarm_ids", null);
    }

    @Test
    public void launchFromATapReportsItsId() {
        // The activity is launched as a notification tap would launch it, with extra "a". A new
        // item with reference 10 is expected to report that id from the launching intent.
        Intent tap = new Intent(activity, VPlayActivity.class).putExtra("notification_id", "a");
        Robolectric.buildActivity(VPlayActivity.class, tap).setup();
        new NotificationManagerItem(10, "channel", "Channel");
        assertEquals("onNotificationClicked(10, a)", lastCall());
    }

    @Test
    public void scheduleSetsTheAlarmAndRecordsTheId() {
        schedule("a", 123456789L);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is RTC at exactly the given timestamp, and the id list then holds just "a".
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(123456789L, alarm.triggerAtTime);
        assertEquals("a", recordedIds());
    }

    @Test
    public void alarmInTheForegroundIsReportedDirectly() {
        schedule("a", 1000);
        fireNextAlarm();
        assertEquals("onNotificationClicked(9, a)", lastCall());
        // In the foreground no notification is posted and no activity is started; only the
        // callback happens.
        assertEquals(0, notifications.size());
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void alarmInTheBackgroundPostsTheNotificationAndTapLaunchesTheApp() throws Exception {
        controller.pause();
        schedule("b", 1000);
        fireNextAlarm();
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Message b", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, posted.number);
        assertEquals(activity.getApplicationInfo().icon, posted.getSmallIcon().getResId());
        assertEquals("net.brineza.app.notifications", posted.getChannelId());
        assertEquals("Notifications", notifications.getNotificationChannels().get(0).getName());
        // Firing removes the id from the list, leaving "" rather than null, and no callback
        // happens until the tap.
        assertEquals("", recordedIds());
        assertNull(lastCall());

        // With the activity stopped, sending the tap intent starts an activity carrying id "b" and
        // then reports onNotificationClicked(9, b).
        controller.stop();
        posted.contentIntent.send();
        idle(0);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("b", launch.getStringExtra("notification_id"));
        assertEquals("onNotificationClicked(9, b)", lastCall());
    }

    @Test
    public void cancelRemovesNotificationAlarmAndRecord() {
        controller.pause();
        // Id "c" is both posted, after its first alarm fires, and pending again at 2000.
        // Cancelling "c" must remove both, leaving only d's alarm at 3000 and the list "d".
        schedule("c", 1000);
        fireNextAlarm();
        schedule("c", 2000);
        schedule("d", 3000);
        item.cancelNotification("c");
        assertEquals(0, notifications.size());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3000, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("d", recordedIds());

        schedule("e", 4000);
        fireNextAlarm();
        // cancelAll removes the posted "e", d's pending alarm and every recorded id.
        item.cancelAllNotifications();
        assertEquals(0, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("", recordedIds());
    }
}
