package net.brineza.tests;

import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.brineza.helper.VPlayActivity;
import net.brineza.helper.VPlayHelper;
import net.brineza.host.NativeSide;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;

import static org.robolectric.Shadows.shadowOf;

/*
 * Launches the app's activity as Android does, with no listeners and no native calls left over
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<VPlayActivity> controller;
    protected VPlayActivity activity;

    @Before
    public void launch() throws Exception {
        Field listeners = VPlayHelper.class.getDeclaredField("m_listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(VPlayHelper.getInstance())).clear();
        // Each test has new app folders, and FileProvider keeps the folders it saw first
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        NativeSide.calls.clear();
        controller = Robolectric.buildActivity(VPlayActivity.class).setup();
        activity = controller.get();
    }

    // Runs what is posted on the UI thread within the given time
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Answers the permission request that the code sent, as the user and Android do
    protected void answerRequest(String permission, boolean grant) {
        idle(100);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        if (grant)
            shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    protected static String lastCall() {
        return NativeSide.calls.isEmpty() ? null : NativeSide.calls.get(NativeSide.calls.size() - 1);
    }
}
