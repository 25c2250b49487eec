// Stand-in for Qt for Android's QtActivity: once created, it is Qt's activity and its delegate is
// QtApplication's delegate object.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
        QtApplication.m_delegateObject = new QtActivityDelegate();
    }
}
