/*
 * Handles bind callbacks for the mySPIN service and updates the proxy it reaches through the
 * owner's service link. When a connection arrives, a null binder is only logged. If the proxy has
 * stopped, the connection is unbound. Otherwise the binder is wrapped as the service interface,
 * and the first binding sets up the caller and the controller, sets the state flags, hands a
 * Messenger to the service and reports availability to the listener. A lost connection is passed
 * on to the proxy.
 */
package com.bosch.myspin.serversdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import com.bosch.myspin.serversdk.service.IMySpinService;
import com.bosch.myspin.serversdk.service.client.MySpinProxy;
import com.bosch.myspin.serversdk.service.client.ProxyDisconnectRunnable;
import com.bosch.myspin.serversdk.service.client.ProxyServiceCaller;
import com.bosch.myspin.serversdk.service.client.ProxyWrapper;
import com.bosch.myspin.serversdk.utils.Logger;

/**
 * {@link ServiceConnection} implementation for a {@link ConnectionStateRegistrar},
 * to process connection-related messages from the mySPIN service.
 */
public final class MySpinServiceConnection implements ServiceConnection {
    public final ConnectionStateRegistrar owner;

    public MySpinServiceConnection(final ConnectionStateRegistrar owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        // owner.serviceLink must hold a ProxyWrapper, or this cast throws ClassCastException.
        final ProxyWrapper serviceLink = (ProxyWrapper) owner.serviceLink;
        if (service == null) {
            Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/onServiceConnected, with null binder");
        } else if (!serviceLink.proxy.isStarted) {
            Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/onServiceConnected, proxy is stopped");
            final MySpinProxy stoppedProxy = serviceLink.proxy;
            // A stopped proxy does not keep a late connection: it unbinds through its registrar's
            // own connection object and then drops its context.
            stoppedProxy.context.unbindService(stoppedProxy.connectionStateRegistrar.serviceConnection);
            serviceLink.proxy.context = null;
        } else {
            Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/onServiceConnected");
            final MySpinProxy proxy = serviceLink.proxy;
            // The binder is stored even when the proxy is already bound, so a repeated connect
            // replaces the service stub without dispatching availability again.
            proxy.mySpinService = IMySpinService.Stub.asInterface(service);
            // isBound makes the setup below and the onMySpinAvailable call run only once until the
            // flag is cleared elsewhere.
            if (proxy.isBound) {
                Logger.logDebug(MySpinProxy.logComponent,
                        "MySpinProxy/dispatchOnMySpinAvailable(), but already bound, will not dispatch the state once again");
            } else {
                proxy.serviceCaller = new ProxyServiceCaller(proxy);
                proxy.isBound = true;
                proxy.isConnected = true;
                proxy.isDisconnected = false;
                final ServiceMethodController controller = new ServiceMethodController(proxy.listener);
                proxy.serviceMethodController = controller;
                final ProxyServiceCaller serviceCaller = proxy.serviceCaller;
                if (serviceCaller != null) {
                    controller.mySpinInterface = serviceCaller;
                    // Hand the SDK messenger over to the mySPIN service
                    final Bundle bundle = new Bundle();
                    // The service receives a Messenger that targets the controller, so messages it
                    // sends back are delivered to the controller.
                    bundle.putParcelable("com.bosch.myspin.KEY_SDK_MESSENGER", new Messenger(controller));
                    ((ProxyServiceCaller) controller.mySpinInterface).sendCommand(1, bundle);
                } else {
                    Logger.logError(ServiceMethodController.logComponent,
                            "ServiceMethodController/initialize mySpinInterface must not be null!");
                }
                try {
                    // Remote call; if it throws, onMySpinAvailable is skipped and the listener
                    // never sees availability for this binding.
                    final Bundle launcherCapabilities = proxy.mySpinService.getMySpinLauncherCapabilities();
                    Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/dispatchOnMySpinAvailable()");
                    ((MySpinClientListener) proxy.listener).onMySpinAvailable(proxy.serviceCaller, launcherCapabilities);
                } catch (RemoteException e) {
                    // The disconnect is posted to the proxy's handler instead of run here, so the
                    // flags set above stay true until that runnable executes.
                    proxy.handler.post(new ProxyDisconnectRunnable(proxy));
                }
            }
        }
    }

    /**
     * Method is invoked by the system when the connection with the mySPIN service is closed
     * unexpectedly.
     */
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        final ProxyWrapper serviceLink = (ProxyWrapper) owner.serviceLink;
        Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/onServiceDisconnected");
        // All cleanup for an unexpected loss is left to the proxy.
        serviceLink.proxy.handleServiceDisconnected();
    }
}
