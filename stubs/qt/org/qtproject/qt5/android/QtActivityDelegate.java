// Stand-in for Qt for Android's QtActivityDelegate: it keeps the window's soft input mode that Qt
// applies to its own window.
package org.qtproject.qt5.android;

public class QtActivityDelegate {
    private int m_softInputMode = 0;
}
