package net.brineza.helper;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import net.brineza.plugins.IPluginActivity;

/*
 * Hands the events of the app's activity on to the plugin listeners
 */
public class VPlayHelper {
    private static final VPlayHelper s_instance = new VPlayHelper();

    private final List<IPluginActivity> m_listeners = new ArrayList<>();

    public static VPlayHelper getInstance() {
        return s_instance;
    }

    public void addPluginActivityListener(IPluginActivity listener) {
        m_listeners.add(listener);
    }

    public void removePluginActivityListener(IPluginActivity listener) {
        m_listeners.remove(listener);
    }

    // A copy is walked, so a listener may remove itself or add another while it is called
    private List<IPluginActivity> listeners() {
        return new ArrayList<>(m_listeners);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IPluginActivity listener : listeners())
            listener.onPluginActivityResult(requestCode, resultCode, data);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IPluginActivity listener : listeners())
            listener.onPluginRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void onStart() {
        for (IPluginActivity listener : listeners())
            listener.onPluginStart();
    }

    void onPause() {
        for (IPluginActivity listener : listeners())
            listener.onPluginPause();
    }
}
