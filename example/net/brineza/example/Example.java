// The start: Robolectric plays Android and launches the app's activity, then this class does what
// the C++ side does: it calls NativeUtils and a NotificationManagerItem, and prints what each
// returns and what reached the C++ stand-in. Run: mvn -q test -Dtest=Example
package net.brineza.example;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import net.brineza.host.NativeSide;
import net.brineza.helper.NativeUtils;
import net.brineza.helper.VPlayActivity;
import net.brineza.plugins.notification.NotificationManagerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        VPlayActivity activity = Robolectric.buildActivity(VPlayActivity.class).setup().get();

        System.out.println("deviceModel() = " + NativeUtils.deviceModel());
        System.out.println("deviceManufacturer() = " + NativeUtils.deviceManufacturer());
        System.out.println("getEdgeInsets() = " + NativeUtils.getEdgeInsets());
        System.out.println("openApp(\"" + activity.getPackageName() + "\") = " + NativeUtils.openApp(activity.getPackageName()));

        NativeUtils.displayMessageBox(1, "Hello", "A message box", 2);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManagerItem item = new NotificationManagerItem(42, null, null);
        NotificationManagerItem.Params params = new NotificationManagerItem.Params();
        params.id = "reminder";
        params.message = "Time to go";
        params.timestamp = System.currentTimeMillis() + 60000;
        item.scheduleNotification(params);
        // Android's part: the alarm goes off while the app is in the foreground
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        System.out.println("alarms scheduled: " + alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("reached the C++ side: " + NativeSide.calls);
    }
}
