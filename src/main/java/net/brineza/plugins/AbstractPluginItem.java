package net.brineza.plugins;

import android.util.Log;

import net.brineza.helper.IPluginActivityAdapter;
import net.brineza.helper.VPlayHelper;

/*
 * Base of the plugin items that the C++ side creates: the item receives the activity's events
 */
public abstract class AbstractPluginItem extends IPluginActivityAdapter {
    protected final long m_nativeRef;

    public AbstractPluginItem(long nativeRef) {
        m_nativeRef = nativeRef;
        VPlayHelper.getInstance().addPluginActivityListener(this);
    }

    protected void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }
}
