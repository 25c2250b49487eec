package net.brineza.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Set;

import net.brineza.helper.VPlayActivity;

/*
 * Helpers for the plugins
 */
public class Utils {
    private static final String PREFERENCES_NAME = "net.brineza.plugins";

    public static Activity getQtActivity() {
        return net.brineza.helper.Utils.getQtActivity();
    }

    // The Qt activity when it is the app's VPlayActivity, else null
    public static VPlayActivity getVPlayActivity() {
        Activity activity = getQtActivity();
        return activity instanceof VPlayActivity ? (VPlayActivity) activity : null;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Joins the values with the separator; null gives ""
    public static String join(Set<String> values, String separator) {
        return values == null ? "" : TextUtils.join(separator, values);
    }
}
