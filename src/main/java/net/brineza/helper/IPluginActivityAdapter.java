package net.brineza.helper;

import android.content.Intent;

import net.brineza.plugins.IPluginActivity;

/*
 * Listener with empty defaults, to override only the events needed
 */
public class IPluginActivityAdapter implements IPluginActivity {
    public void onPluginActivityResult(int requestCode, int resultCode, Intent resultData) {
    }

    public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onPluginStart() {
    }

    public void onPluginPause() {
    }

    // Stop receiving events
    public void removeSelf() {
        VPlayHelper.getInstance().removePluginActivityListener(this);
    }
}
