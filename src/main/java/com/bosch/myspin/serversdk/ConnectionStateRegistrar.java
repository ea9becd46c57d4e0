/*
 * Holds a service link, a service connection and a broadcast receiver, and registers that receiver
 * for the myspin connected and disconnected actions. The connection and receiver are built with
 * this registrar during field initialization, which runs before the constructor assigns
 * serviceLink, so their constructors see it as null.
 */
package com.bosch.myspin.serversdk;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.bosch.myspin.serversdk.service.client.ProxyWrapper;

public final class ConnectionStateRegistrar {
    public final ServiceLink serviceLink;
    public final MySpinServiceConnection connectionListener = new MySpinServiceConnection(this);
    public final MySpinBroadcastReceiver receiver = new MySpinBroadcastReceiver(this);

    public ConnectionStateRegistrar(final ProxyWrapper serviceLink) {
        this.serviceLink = serviceLink;
    }

    public final void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bosch.myspin.action.ACTION_ON_MYSPIN_CONNECTED");
        filter.addAction("com.bosch.myspin.action.ACTION_ON_MYSPIN_DISCONNECTED");

        // From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps away from this receiver; older releases take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
