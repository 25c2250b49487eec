// Stand-in for Qt for Android's QtNative: only the members that this project uses. It holds the
// Qt activity and the content URIs that Qt may open.
package org.qtproject.qt5.android;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class QtNative {
    private static Activity m_activity = null;
    private static final Map<String, Uri> m_cachedUris = new HashMap<>();

    public static Activity activity() {
        return m_activity;
    }

    public static void setActivity(Activity activity) {
        m_activity = activity;
    }
}
