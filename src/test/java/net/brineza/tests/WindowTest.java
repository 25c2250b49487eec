/*
 * Checks that NativeUtils' window calls change the activity's window: keep-screen-on, soft input
 * mode, status bar colour, style and insets, and requested orientation. The soft input mode is
 * also read back by reflection from the delegate object that QtActivity sets in QtApplication.
 * Most calls are followed by idle(0) before asserting. The style test advances idle time in steps
 * to pin down when the insets callback fires.
 */
package net.brineza.tests;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

import net.brineza.helper.NativeUtils;

import org.junit.Test;
import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.bindings.QtApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WindowTest extends AppTest {
    @Test
    public void windowFollowsTheCalls() throws Exception {
        Window window = activity.getWindow();
        NativeUtils.setDisplaySleepEnabled(false);
        idle(0);
        assertTrue(window.getDecorView().getKeepScreenOn());

        NativeUtils.setSoftInputMode(1);
        idle(0);
        // Mode 1 is expected to mean adjust-resize with the input state left unchanged.
        int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        assertEquals(mode, window.getAttributes().softInputMode);
        Field delegateMode = QtActivityDelegate.class.getDeclaredField("m_softInputMode");
        delegateMode.setAccessible(true);
        assertEquals(mode, delegateMode.get(QtApplication.m_delegateObject));

        // The opacity becomes the alpha of a black status bar. 1.5 is capped at 255, and 0.5 gives
        // 127, that is 0.5 times 255 = 127.5 truncated.
        NativeUtils.setStatusBarOpacity(1.5f);
        idle(0);
        assertEquals(Color.argb(255, 0, 0, 0), window.getStatusBarColor());
        NativeUtils.setStatusBarOpacity(0.5f);
        idle(0);
        assertEquals(Color.argb(127, 0, 0, 0), window.getStatusBarColor());

        assertTrue(NativeUtils.getStatusBarHeight() > 0);
    }

    @Test
    public void statusBarStyleSetsFlagsThenReportsInsets() {
        NativeUtils.setStatusBarStyle(7, 0);
        // Style 0 sets FLAG_FULLSCREEN at once, but edgeInsetsChanged(7) is only reported once
        // idle time reaches 500 in total, not at 499.
        idle(499);
        assertNull(lastCall());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        idle(1);
        assertEquals("edgeInsetsChanged(7)", lastCall());

        // Style 3 clears the fullscreen flag, and after the 500 step the insets read as all zero.
        NativeUtils.setStatusBarStyle(8, 3);
        idle(500);
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(new Rect(0, 0, 0, 0), NativeUtils.getEdgeInsets());
    }

    @Test
    public void orientationDefaultsToTheDeclaredOne() {
        // 3 gives sensor landscape, 0 gives portrait and -1 gives unspecified.
        NativeUtils.setPreferredScreenOrientation(3);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        NativeUtils.setPreferredScreenOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        NativeUtils.setPreferredScreenOrientation(-1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
