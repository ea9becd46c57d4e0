package com.bosch.myspin.serversdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bosch.myspin.serversdk.service.client.MySpinProxy;
import com.bosch.myspin.serversdk.service.client.ProxyWrapper;
import com.bosch.myspin.serversdk.utils.Logger;

/**
 * {@link BroadcastReceiver} implementation for a {@link ConnectionStateRegistrar},
 * to process connection-related intents from the mySPIN service.
 * On the mySPIN connected action it lets the proxy bind to the mySPIN service.
 */
public final class MySpinBroadcastReceiver extends BroadcastReceiver {

    public final ConnectionStateRegistrar owner;

    public MySpinBroadcastReceiver(final ConnectionStateRegistrar owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // The cast runs before the intent check, so it applies even to a null intent.
        final ProxyWrapper serviceLink = (ProxyWrapper) owner.serviceLink;
        // A null intent is ignored.
        if (intent != null) {
            // Comparing from the constant side means a null action matches neither branch.
            if ("com.bosch.myspin.action.ACTION_ON_MYSPIN_CONNECTED".equals(intent.getAction())) {
                Logger.logDebug(MySpinProxy.logComponent,
                        "MySpinProxy/onReceive/ACTION_ON_MYSPIN_CONNECTED, will try to bind to the mySPIN service.");
                serviceLink.proxy.bindToService();
            } else if ("com.bosch.myspin.action.ACTION_ON_MYSPIN_DISCONNECTED".equals(intent.getAction())) {
                Logger.logDebug(MySpinProxy.logComponent,
                        "MySpinProxy/onReceive/ACTION_ON_MYSPIN_DISCONNECTED");
            }
        }
    }
}
