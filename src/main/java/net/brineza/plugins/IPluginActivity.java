package net.brineza.plugins;

import android.content.Intent;

/*
 * Listener for the events of the app's activity, handed on by VPlayHelper
 */
public interface IPluginActivity {
    void onPluginActivityResult(int requestCode, int resultCode, Intent resultData);

    void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onPluginStart();

    void onPluginPause();
}
