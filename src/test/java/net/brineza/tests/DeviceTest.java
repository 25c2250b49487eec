package net.brineza.tests;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.File;

import net.brineza.helper.NativeUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTest extends AppTest {
    @Test
    public void deviceInfoAndVibration() {
        NativeUtils.vibrate();
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(android.os.Build.MODEL, NativeUtils.deviceModel());
        assertEquals(android.os.Build.MANUFACTURER, NativeUtils.deviceManufacturer());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("at");
        assertEquals("at", NativeUtils.getPhoneCountryIso());
    }

    @Test
    public void phoneNumberAsksForThePermissionFirst() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+43123");
        assertEquals("", NativeUtils.getPhoneNumber(1));
        answerRequest(Manifest.permission.READ_PHONE_STATE, true);
        assertEquals("phoneNumberPermissionGranted(1)", lastCall());
        assertEquals("+43123", NativeUtils.getPhoneNumber(1));
    }

    @Test
    public void deniedPermissionSendsNoCallback() {
        NativeUtils.getPhoneNumber(2);
        answerRequest(Manifest.permission.READ_PHONE_STATE, false);
        assertNull(lastCall());
    }

    @Test
    public void sharingAndOpeningStartOtherApps() throws Exception {
        NativeUtils.share("Hi", "https://x.example");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Hi https://x.example", sent.getStringExtra(Intent.EXTRA_TEXT));

        File file = new File(activity.getFilesDir(), "report.pdf");
        assertTrue(file.createNewFile());
        NativeUtils.shareFile("Report", file.getPath(), "application/pdf");
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", sent.getType());
        assertEquals(Uri.parse("content://net.brineza.app.fileprovider/files/report.pdf"),
                sent.getParcelableExtra(Intent.EXTRA_STREAM));

        assertTrue(NativeUtils.openFile(file.getPath()));
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("content://net.brineza.app.fileprovider/files/report.pdf"), sent.getData());

        assertTrue(NativeUtils.openApp(activity.getPackageName()));
        assertEquals("net.brineza.helper.VPlayActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(NativeUtils.openApp("com.unknown.app"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileOutsideTheProviderPathsIsSharedWithoutUri() {
        NativeUtils.shareFile("Report", "/tmp/elsewhere.pdf", "application/pdf");
        assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
