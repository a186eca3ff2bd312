/*
 * Hosts the LayerSettings fragment as the whole screen. While the screen exists, it listens for
 * the reloadBaseMap broadcast and sets a result for the caller.
 */
package hu.velnetra.avgspeed.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Shows LayerSettings; once a trip layer is switched, the result asks MapActivity to reload them.
 */
public class LayerSettingsActivity extends Activity {

    private BroadcastReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new LayerSettings()).commit();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast overwrites the earlier result and the screen stays open. The
                // result code is 1, and a missing flag makes reloadBaseMap false.
                LayerSettingsActivity.this.setResult(1, new Intent().putExtra("action", "reloadMap")
                        .putExtra("reloadBaseMap", intent.getBooleanExtra("reloadBaseMap", false)));
            }
        };
        registerReceiver(receiver, new IntentFilter("android.intent.action.reloadBaseMap"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
