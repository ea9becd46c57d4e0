/*
 * Handles client data arriving from the service and releases a waiting thread through a
 * CountDownLatch when done. While the proxy's firstClientData flag is set, the data is treated as
 * connection establishment. Unless the proxy is already marked connected, this path records the
 * connected state, starts screen capture, connects the virtual display, forwards the data, shows
 * registered dialogs again, forwards the launcher app state, marks the holder CONNECTED, updates
 * push-to-talk and OEM data capability, and finally posts a ConnectionEstablishedTask. Once
 * firstClientData is false, deliveries go straight to the manager's onMySpinClientDataChanged
 * together with their options.
 */
package com.bosch.myspin.serversdk.service.client;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;

import com.bosch.myspin.serversdk.CaptureComponents;
import com.bosch.myspin.serversdk.ComponentProvider;
import com.bosch.myspin.serversdk.CompressionTask;
import com.bosch.myspin.serversdk.ConnectionEstablishedTask;
import com.bosch.myspin.serversdk.ConnectionManager;
import com.bosch.myspin.serversdk.DialogHandler;
import com.bosch.myspin.serversdk.DialogReference;
import com.bosch.myspin.serversdk.DisplayRegistration;
import com.bosch.myspin.serversdk.EncoderFactory;
import com.bosch.myspin.serversdk.FrameEncoder;
import com.bosch.myspin.serversdk.IviOemCapability;
import com.bosch.myspin.serversdk.LauncherAppState;
import com.bosch.myspin.serversdk.LauncherAppStateFeature$State;
import com.bosch.myspin.serversdk.NullViewManager;
import com.bosch.myspin.serversdk.OemDataFeature;
import com.bosch.myspin.serversdk.OemDataSenderListener;
import com.bosch.myspin.serversdk.PushToTalkFeature;
import com.bosch.myspin.serversdk.ScreenCaptureManager;
import com.bosch.myspin.serversdk.ServiceConnectionState;
import com.bosch.myspin.serversdk.ViewCapturer;
import com.bosch.myspin.serversdk.VirtualDisplayCapturer;
import com.bosch.myspin.serversdk.VirtualDisplayFeature;
import com.bosch.myspin.serversdk.concurrent.MySpinThreadFactory;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Runnable that dispatches client data to the proxy: the first client data establishes the connection,
 * later client data is forwarded as a data change.
 */
public final class ClientDataRunnable implements Runnable {
    /**
     * Gives access to the proxy whose display listener is cast to ConnectionManager throughout
     * run().
     */
    public final ProxyHolder host;
    /**
     * Forwarded to the manager on both paths; on connection its OEM data capability flag is also
     * read.
     */
    public final Bundle clientData;
    /**
     * Used only on the data-change path, because the connection path forwards null options
     * instead.
     */
    public final Bundle options;
    /**
     * Counted down once at the end of run(), so a thread awaiting it resumes only after the
     * dispatch has finished.
     */
    public final CountDownLatch latch;

    public ClientDataRunnable(ProxyHolder host, final Bundle data, final Bundle options, final CountDownLatch latch) {
        this.host = host;
        this.clientData = data;
        this.options = options;
        this.latch = latch;
    }

    @Override
    public final void run() {
        Logger.logDebug(MySpinProxy.logComponent,
                "MySpinProxy/onMySpinClientDataChanged" +
                        " isFirstClientData=" + host.proxy.firstClientData );
        // The flag picks the path. It is cleared at the end of this branch even when the setup was
        // skipped, so the next delivery takes the data-change path.
        if (host.proxy.firstClientData) {
            Logger.logDebug(MySpinProxy.logComponent,
                    "MySpinProxy/onMySpinClientDataChanged dispatch as connection established" );
            MySpinProxy proxy = host.proxy;
            // Prevents the whole connection setup from running a second time while the proxy is
            // still marked connected.
            if (proxy.connectionEstablished) {
                Logger.logDebug(MySpinProxy.logComponent,
                        "MySpinProxy/dispatchOnConnectionEstablished() but, already connected state, will not dispatch the state once again");
            } else {
                Logger.logDebug(MySpinProxy.logComponent,
                        "MySpinProxy/dispatchOnConnectionEstablished() called with: clientData = [" + clientData + "]");
                // Marked before the setup steps run, so the flag is already true if one of them
                // throws.
                proxy.connectionEstablished = true;
                ConnectionManager manager = (ConnectionManager) proxy.displayListener;
                Logger.logDebug(ConnectionManager.logComponent,
                        "MySpinServiceClient/onConnectionEstablished() called with: clientData = [" + clientData + "] ");
                // Records the connected state on the manager and tells the keyboard handler about
                // the connection before capture starts.
                manager.serviceConnectionState.set(ServiceConnectionState.MYSPIN_CONNECTED);
                manager.componentProvider.getKeyboardHandler().onConnected();

                // start screen capturing
                ScreenCaptureManager screenCaptureManager = manager.screenCaptureManager;
                Logger.logDebug(ScreenCaptureManager.logComponent, "ScreenCaptureManager/onConnected");
                // Screen capture must have been initialized beforehand; otherwise this throws, the
                // rest of the setup is skipped and the latch at the end is not counted down.
                if (!screenCaptureManager.initialized) {
                    throw new IllegalStateException("ScreenCaptureManager/onConnected: not initialized");
                }
                // The compression worker is created, raised to maximum priority and started before
                // either capturer is constructed.
                screenCaptureManager.compressionThread = MySpinThreadFactory.createWorkerThread("CompressionBGThread",
                        new CompressionTask(screenCaptureManager));
                screenCaptureManager.compressionThread.setPriority(Thread.MAX_PRIORITY);
                screenCaptureManager.compressionThread.start();
                CaptureComponents components = (CaptureComponents) screenCaptureManager.captureComponents;
                // The view capturer encodes with the frame encoder held in the capture components'
                // encoder reference and uses their capture settings.
                screenCaptureManager.viewCapturer = new ViewCapturer(screenCaptureManager,
                        (FrameEncoder) components.encoderReference.get(), components.captureSettings);
                CaptureComponents displayComponents = (CaptureComponents) screenCaptureManager.captureComponents;
                // The virtual display capturer gets a NullViewManager and an encoder factory built
                // over the same capture components.
                screenCaptureManager.virtualDisplayCapturer = new VirtualDisplayCapturer(screenCaptureManager,
                        new NullViewManager(), new EncoderFactory(displayComponents));
                // Set only after the worker thread and both capturers exist.
                screenCaptureManager.connected = true;

                // connect the virtual display
                VirtualDisplayFeature virtualDisplayFeature = manager.componentProvider.getWindowTracker();
                DisplayRegistration displayRegistration = manager.componentProvider.getDisplayRegistration();
                Handler handler = manager.handler;
                Logger.logDebug(VirtualDisplayFeature.logComponent, "VirtualDisplayFeature/onConnected");
                // The virtual display feature receives the connected flag, the display
                // registration and the manager's handler together.
                virtualDisplayFeature.connected = true;
                virtualDisplayFeature.displayRegistration = displayRegistration;
                virtualDisplayFeature.handler = handler;

                // Forwards the first client data with null options, after capture and the virtual
                // display are connected and before dialogs are shown.
                manager.onMySpinClientDataChanged(clientData, null);

                // show registered dialogs, drop the ones that are gone
                DialogHandler dialogHandler = manager.componentProvider.getTouchHandler();
                // The dialog handler comes from getTouchHandler and must be initialized, or this
                // throws.
                if (!dialogHandler.initialized) {
                    throw new IllegalStateException("Dialog Handler is not initialized");
                }
                Logger.logDebug(DialogHandler.logComponent,
                        "DialogHandler/handleDialogsOnConnection: registered dialogs = " + dialogHandler.registeredDialogs.size());
                // Dialogs are held through references whose target may be gone. Cleared references
                // are collected here and removed after the loop, because removing from the
                // ArrayList while iterating it would throw ConcurrentModificationException.
                ArrayList<DialogReference> staleReferences = new ArrayList<>();
                for (DialogReference reference : (ArrayList<DialogReference>) dialogHandler.registeredDialogs) {
                    // A null referent means the dialog no longer exists; a live dialog is shown
                    // again.
                    Dialog dialog = (Dialog) reference.dialog.get();
                    if (dialog != null) {
                        dialogHandler.showDialog(dialog);
                        continue;
                    }
                    staleReferences.add(reference);
                }
                dialogHandler.registeredDialogs.removeAll(staleReferences);

                // Hands the application context, not the manager's own context, to the context
                // handler.
                manager.componentProvider.getContextHandler().onConnected(manager.context.getApplicationContext());

                // forward a known launcher app state
                ComponentProvider provider = manager.componentProvider;
                // The launcher app state object is created lazily on the first connection and
                // reused afterwards.
                if (provider.launcherAppState == null) {
                    provider.launcherAppState = new LauncherAppState();
                }
                LauncherAppState launcherAppState = provider.launcherAppState;
                Logger.logDebug(LauncherAppState.logComponent, "LauncherAppStateFeature/onConnected() called");
                LauncherAppStateFeature$State currentState = LauncherAppState.currentState;
                LauncherAppStateFeature$State unknownState = LauncherAppStateFeature$State.UNKNOWN;
                // currentState is static on LauncherAppState; a known state is forwarded, while
                // UNKNOWN is skipped.
                if (currentState != unknownState) {
                    Logger.logDebug(LauncherAppState.logComponent, "LauncherAppStateFeature/forwardLauncherAppState() called");
                    if (LauncherAppState.currentState == unknownState) {
                        throw new IllegalStateException("forwardLauncherAppState for state UNKNOWN is not possible.");
                    }
                    // Forwarding needs the feature's service client; without it this throws.
                    if (launcherAppState.serviceClient == null) {
                        throw new IllegalStateException("forwardLauncherAppState not possible, as LauncherAppStateFeature is not initialized.");
                    }
                    Bundle bundle = new Bundle();
                    // The state is sent as its enum ordinal, so the receiving side must use the
                    // same constant order; the first declared constant would be sent as 0.
                    bundle.putInt("com.bosch.myspin.KEY_LAUNCHER_APP_STATE", LauncherAppState.currentState.ordinal());
                    ((ProxyServiceCaller) launcherAppState.serviceClient).callMethod(21, bundle);
                }

                // The holder notifies every registered connection state listener, unless it
                // already held CONNECTED, in which case nothing is sent.
                manager.componentProvider.getConnectionStateHolder().setConnectionState(ConnectionState.CONNECTED);

                PushToTalkFeature pushToTalkFeature = manager.componentProvider.getPushToTalkFeature();
                // Locks the feature so that setting connected and checking appCapability happen
                // atomically with respect to other code synchronized on it; the capability is sent
                // only if appCapability is already true.
                synchronized (pushToTalkFeature) {
                    Logger.logDebug(PushToTalkFeature.logComponent, "PushToTalkFeature/onConnectionEstablished()");
                    pushToTalkFeature.connected = true;
                    if (pushToTalkFeature.appCapability) {
                        Logger.logDebug(PushToTalkFeature.logComponent,
                                "PushToTalkFeature/onConnectionEstablished sending app capability to service. ");
                        pushToTalkFeature.sendAppCapability(true);
                    }
                }

                OemDataFeature oemDataFeature = manager.componentProvider.getOemDataFeature();
                // Bundle.getBoolean yields false when the key is absent, so missing data counts as
                // a non-OEM IVI.
                boolean oemDataCapable = clientData.getBoolean("com.bosch.myspin.clientdata.KEY_HAS_OEM_DATA_CAPABILITY");
                OemDataFeature.log("onConnectionEstablished(iviOemDataCapability=" + oemDataCapable + ")");
                // iviCapability is updated in both cases before any listener is involved.
                oemDataFeature.iviCapability.set(oemDataCapable ? IviOemCapability.OEM_CAPABLE_IVI : IviOemCapability.NON_OEM_IVI);
                if (oemDataCapable) {
                    // The sender becomes available only when both a data listener and a data
                    // handler are registered; otherwise nothing happens here.
                    if (oemDataFeature.dataListener.get() != null && oemDataFeature.dataHandler.get() != null) {
                        oemDataFeature.setSenderAvailable(true);
                    }
                } else {
                    // For a non-capable IVI, a registered sender listener is told that the sender
                    // is unavailable; with no listener, nothing is done.
                    OemDataSenderListener listener = (OemDataSenderListener) oemDataFeature.senderListener.get();
                    if (listener != null) {
                        OemDataFeature.log("onConnectionEstablished, ivi is not oem Data capable, notify: onOemDataSenderUnavailable()");
                        listener.onOemDataSenderUnavailable();
                    }
                }

                // Posted rather than run directly, so ConnectionEstablishedTask runs later on the
                // manager's handler thread, after all of the setup above.
                manager.handler.post(new ConnectionEstablishedTask(manager));
            }
            // Cleared on both inner paths, so only this delivery is treated as connection
            // establishment while the flag stays false.
            host.proxy.firstClientData = false;
        } else {
            Logger.logDebug(MySpinProxy.logComponent,
                    "MySpinProxy/onMySpinClientDataChanged dispatch as client data changed" );
            MySpinProxy proxy = host.proxy;
            // Later data is passed on together with its options.
            Logger.logDebug(MySpinProxy.logComponent,
                    "MySpinProxy/dispatchOnMySpinClientDataChanged() called with: clientData = [" + clientData
                    + "], options = [" + options + "]");
            ((ConnectionManager) proxy.displayListener).onMySpinClientDataChanged(clientData, options);
        }
        // Reached from both branches, unless a step above threw.
        latch.countDown();
    }
}
