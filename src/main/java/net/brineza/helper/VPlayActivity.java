package net.brineza.helper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.qtproject.qt5.android.bindings.QtActivity;

/*
 * The app's activity: hands its results and lifecycle on to VPlayHelper's listeners
 */
public class VPlayActivity extends QtActivity {
    private int m_defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean m_visible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The orientation that the manifest declares for this activity
            m_defaultOrientation = getPackageManager().getActivityInfo(getComponentName(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            m_defaultOrientation = getRequestedOrientation();
        }
    }

    public int getDefaultOrientation() {
        return m_defaultOrientation;
    }

    public boolean isVisible() {
        return m_visible;
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_visible = true;
        VPlayHelper.getInstance().onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VPlayHelper.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        m_visible = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VPlayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        VPlayHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
