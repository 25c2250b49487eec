/*
 * Schedules local notifications with AlarmManager, delivers them through a broadcast receiver and
 * reports notification clicks to native code. scheduleNotification builds the notification, packs
 * it into a broadcast intent and sets an RTC alarm. When the alarm fires, Receiver either posts
 * the notification or, if the plugin instance is in the foreground, reports it as clicked straight
 * away. The ids of pending alarms are persisted as a joined string in shared preferences, so
 * cancelAllNotifications can rebuild each alarm's PendingIntent. A static instance, set by the
 * constructor, gives the receiver the native reference and the foreground flag kept by
 * onPluginStart and onPluginPause.
 */
package net.brineza.plugins.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.brineza.helper.VPlayActivity;
import net.brineza.plugins.AbstractPluginItem;
import net.brineza.plugins.Utils;

public class NotificationManagerItem extends AbstractPluginItem {
    /**
     * Input to scheduleNotification; id feeds the notification id and both request codes, so
     * scheduling again with the same id reuses the same PendingIntent and replaces the earlier
     * alarm.
     */
    public static class Params {
        public String message; // Notification text
        public String id; // Any ID string
        public int number = 0; // Label on notification icon
        /**
         * Passed to AlarmManager.RTC, so it is read as wall-clock time since the epoch.
         */
        public long timestamp = 0; // Milliseconds
    }

    /**
     * Alarms and content clicks use the same action and component and differ only by the
     * request-code extra; a missing extra reads as 0, which is REQUEST_CODE_ALARM.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra(EXTRA_REQUEST_CODE, 0)) {
                case REQUEST_CODE_ALARM:
                    // s_instance stays null until a NotificationManagerItem is constructed in this
                    // process, so an alarm firing without one is always posted.
                    if (s_instance != null && s_instance.inForeground) {
                        // Application is in foreground: report the notification directly
                        // instead of posting it.
                        onNotificationClicked(context, intent);
                    } else {
                        postNotification(context, intent);
                    }
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    onNotificationClicked(context, intent);
                    break;
            }
        }
    }

    /**
     * When the app is not visible, it is launched with the id attached; the constructor later
     * reads that extra from the activity intent and reports it.
     */
    private static void onNotificationClicked(Context context, Intent intent) {
        String id = intent.getStringExtra(EXTRA_ID);
        if (Utils.getQtActivity() instanceof VPlayActivity) {
            if (Utils.getVPlayActivity() == null || !Utils.getVPlayActivity().isVisible()) {
                // If the activity is not visible, launch the application.
                context.startActivity(
                        context.getPackageManager()
                                .getLaunchIntentForPackage(context.getPackageName())
                                .putExtra(EXTRA_ID, id)
                );
            }
            // With a live activity and instance the id goes to native code at once; otherwise it
            // reaches native code only through the launch intent in the constructor.
            if (Utils.getVPlayActivity() != null && s_instance != null) {
                onNotificationClicked(s_instance.m_nativeRef, id);
            }
        } else {
            // Start application for non VPlay project.
            context.startActivity(
                    context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName())
                            .putExtra(EXTRA_ID, id)
            );
        }
    }

    /**
     * The id is dropped from the persisted set first because the alarm has now fired and will not
     * fire again.
     */
    private static void postNotification(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        String id = intent.getStringExtra(EXTRA_ID);
        removeAlarmId(context, id);
        if (notification != null) {
            NotificationManager manager = getNotificationManager(context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel name travels in the intent because the static channel fields are
                // unset if the receiver runs in a fresh process.
                manager.createNotificationChannel(new NotificationChannel(
                        notification.getChannelId(),
                        intent.getStringExtra(EXTRA_CHANNEL_NAME),
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Uses the same id hash that cancelNotification passes to cancel, so a posted
            // notification can be removed by its string id.
            manager.notify(notificationId(id), notification);
        }
    }

    private static final String EXTRA_ID = "notification_id";
    private static final String EXTRA_NOTIFICATION = "params";
    private static final String EXTRA_REQUEST_CODE = "request_code";
    private static final String EXTRA_CHANNEL_NAME = "channel_name";
    /**
     * The low bit of every request code holds one of these two values, so one id gets two distinct
     * PendingIntents.
     */
    private static final int REQUEST_CODE_ALARM = 0;
    private static final int REQUEST_CODE_NOTIFICATION = 1;
    private static final String PREF_ALARM_IDS = "alarm_ids";
    private static final String PREF_ALARM_IDS_SEPARATOR = ";";
    private static NotificationManagerItem s_instance = null;
    /**
     * Appended to the package name to form the action in getBroadcastIntent.
     */
    public static final String BROADCAST_ACTION = ".notification.BROADCAST";

    private static int notificationId(String id) {
        return id.hashCode();
    }

    /**
     * Example: a hash of 5 gives alarm code 10 and notification code 11; the shift discards the
     * hash's top bit.
     */
    private static int requestCodeAlarm(int notificationId) {
        return (notificationId << 1) | REQUEST_CODE_ALARM;
    }

    private static int requestCodeNotification(String id) {
        return (notificationId(id) << 1) | REQUEST_CODE_NOTIFICATION;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String s_channelId;
    private static String s_channelName;

    private AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The explicit component limits delivery to Receiver. Every call yields the same action and
     * component, so PendingIntent matching depends only on the request code, since extras are not
     * compared.
     */
    private Intent getBroadcastIntent() {
        Context context = Utils.getVPlayActivity().getApplicationContext();
        return new Intent(context.getPackageName() + BROADCAST_ACTION)
                .setComponent(new ComponentName(context, Receiver.class));
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with those of
     * the new intent.
     */
    private PendingIntent getPendingIntent(Context context, Intent intent, int requestCode) {
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Read-modify-write of the persisted set; an id added twice is stored once.
     */
    private static void addAlarmId(Context context, String id) {
        Set<String> ids = getAlarmIds(context);
        ids.add(id);
        setAlarmIds(context, ids);
    }

    private static void removeAlarmId(Context context, String id) {
        Set<String> ids = getAlarmIds(context);
        ids.remove(id);
        setAlarmIds(context, ids);
    }

    /**
     * commit writes synchronously, so the next getAlarmIds sees the change.
     */
    private static void setAlarmIds(Context context, Set<String> ids) {
        Utils.getSharedPreferences(context)
                .edit()
                .putString(PREF_ALARM_IDS, Utils.join(ids, PREF_ALARM_IDS_SEPARATOR))
                .commit();
    }

    private static Set<String> getAlarmIds(Context context) {
        final String ids = Utils.getSharedPreferences(context).getString(PREF_ALARM_IDS, "");
        // An empty string is handled separately because splitting it would yield a set holding one
        // empty id.
        if (ids == null || ids.length() == 0) {
            return new HashSet<>();
        } else {
            // Copied into a HashSet because the list from Arrays.asList has a fixed size and
            // callers add and remove entries.
            return new HashSet<>(Arrays.asList(ids.split(PREF_ALARM_IDS_SEPARATOR)));
        }
    }

    private static native void onNotificationClicked(long nativeRef, String id);

    public NotificationManagerItem(long nativeRef, String channelId, String channelName) {
        super(nativeRef);
        Context context = Utils.getVPlayActivity().getApplicationContext();
        // Example: an empty or null channelId becomes the package name plus ".notifications".
        s_channelId = channelId != null && !channelId.equals("") ? channelId : context.getPackageName() + ".notifications";
        s_channelName = channelName != null && !channelName.equals("") ? channelName : context.getString(R.string.notification_channel_name);
        s_instance = this;
        inForeground = true;
        Intent activityIntent = Utils.getVPlayActivity() == null ? null : Utils.getVPlayActivity().getIntent();
        // This extra is present when the activity was launched by onNotificationClicked, so the
        // click is reported once native code has a reference.
        if (activityIntent != null && activityIntent.hasExtra(EXTRA_ID)) {
            log("has extra = " + activityIntent.hasExtra(EXTRA_ID));
            onNotificationClicked(
                    m_nativeRef,
                    activityIntent.getStringExtra(EXTRA_ID)
            );
        }
    }

    /**
     * Builds two PendingIntents: the content intent routes a tap through Receiver so
     * onNotificationClicked decides what to do, and the alarm intent carries the built
     * notification and channel name for postNotification.
     */
    public void scheduleNotification(Params params) {
        Context context = Utils.getVPlayActivity();
        AlarmManager alarmManager = getAlarmManager(context);

        // Build intent to open the application
        PendingIntent contentIntent = getPendingIntent(
                context,
                getBroadcastIntent()
                        .putExtra(EXTRA_ID, params.id)
                        .putExtra(EXTRA_REQUEST_CODE, REQUEST_CODE_NOTIFICATION),
                requestCodeNotification(params.id)
        );
        // Build notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentText(params.message)
                .setContentTitle(
                        context.getApplicationInfo().loadLabel(context.getPackageManager())
                )
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent)
                .setNumber(params.number)
                .setChannelId(s_channelId);

        // Build intent for alarm manager
        PendingIntent alarmIntent = getPendingIntent(
                context,
                getBroadcastIntent()
                        .putExtra(EXTRA_ID, params.id)
                        .putExtra(EXTRA_NOTIFICATION, notificationBuilder.build())
                        .putExtra(EXTRA_CHANNEL_NAME, s_channelName)
                        .putExtra(EXTRA_REQUEST_CODE, REQUEST_CODE_ALARM),
                requestCodeAlarm(notificationId(params.id))
        );
        // Schedule notification on alarm manager
        alarmManager.set(AlarmManager.RTC, params.timestamp, alarmIntent);
        // Recorded so cancelAllNotifications can later rebuild this alarm's PendingIntent.
        addAlarmId(context, params.id);
    }

    /**
     * The rebuilt broadcast intent has no extras but still matches the scheduled one, so both the
     * posted notification and the pending alarm are cancelled.
     */
    public void cancelNotification(String id) {
        Context context = Utils.getVPlayActivity();
        int notificationId = notificationId(id);
        getNotificationManager(context).cancel(notificationId);
        getAlarmManager(context).cancel(getPendingIntent(context, getBroadcastIntent(), requestCodeAlarm(notificationId)));
        removeAlarmId(context, id);
    }

    /**
     * cancelAll clears posted notifications, but pending alarms are found only through the
     * persisted ids.
     */
    public void cancelAllNotifications() {
        Context context = Utils.getVPlayActivity();
        getNotificationManager(Utils.getVPlayActivity()).cancelAll();
        for (String id : getAlarmIds(context)) {
            getAlarmManager(context).cancel(
                    getPendingIntent(context, getBroadcastIntent(), requestCodeAlarm(notificationId(id)))
            );
        }
        setAlarmIds(context, null);
    }

    /**
     * Written by the constructor and lifecycle hooks, read by Receiver through s_instance.
     */
    private boolean inForeground;

    @Override
    public void onPluginStart() {
        inForeground = true;
    }

    @Override
    public void onPluginPause() {
        inForeground = false;
    }
}
