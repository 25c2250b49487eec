// Stand-in for Qt for Android's QtApplication: the delegate object of the running Qt activity.
package org.qtproject.qt5.android.bindings;

public class QtApplication {
    public static Object m_delegateObject = null;
}
