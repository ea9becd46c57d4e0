/*
 * Implements ServiceClient on top of the proxy's bound service. Each method first checks
 * proxy.bound and only logs a warning when it is not bound. Before a remote call, outgoing bundles
 * are stamped with the caller's package name and process id. A failure does not disconnect inline:
 * a ProxyDisconnectRunnable is posted to the proxy's handler, so the disconnect runs later on that
 * handler's thread.
 */
package com.bosch.myspin.serversdk.service.client;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.bosch.myspin.serversdk.MemoryBuffer;
import com.bosch.myspin.serversdk.ServiceClient;
import com.bosch.myspin.serversdk.service.IMySpinService;
import com.bosch.myspin.serversdk.service.sharedmemory.SharedMemoryManager;
import com.bosch.myspin.serversdk.service.sharedmemory.SharedMemoryManagerLegacy;
import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;

/**
 * Forwards SDK calls to the bound {@link IMySpinService}; a failed call disconnects the proxy.
 */
public final class ProxyServiceCaller implements ServiceClient {
    public final MySpinProxy proxy;

    public ProxyServiceCaller(MySpinProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void activitySelected(int hashCode, String className, Bundle configuration) {
        Logger.logDebug(MySpinProxy.logComponent,
                "MySpinProxy/ activitySelected() called with: activityHash = [" + hashCode + "], packageName = [" + proxy.packageName + "], " +
                        "className = [" + className + "], " +
                        "sdkVersion = [" + proxy.sdkVersion + "]");
        // The pid is written into the caller's own configuration bundle, which is then sent along
        // with the proxy's client id, package name and SDK version.
        if (proxy.bound) {
            configuration.putInt("com.bosch.myspin.KEY_PID", android.os.Process.myPid());
            try {
                proxy.service.appSelected(proxy.clientId, hashCode, proxy.packageName, className, proxy.sdkVersion, configuration);
            } catch (RemoteException e) {
                // The disconnect is posted, not called, so it happens on the proxy's handler
                // thread after this method returns.
                proxy.handler.post(new ProxyDisconnectRunnable(proxy));
            }
        } else {
            Logger.logWarning(MySpinProxy.logComponent, "MySpinProxy/activitySelected failed, not bound");
        }
    }

    @Override
    public final void callMethod(int methodId, Bundle data) {
        Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/callMethod called with: method = [" + methodId + "]");
        if (proxy.bound) {
            try {
                // Writes package name and pid into the caller's bundle, replacing any values
                // already stored under those keys.
                data.putString("com.bosch.myspin.KEY_PACKAGE_NAME", proxy.packageName);
                data.putInt("com.bosch.myspin.KEY_PID", android.os.Process.myPid());
                proxy.service.callMethod(methodId, data);
            } catch (RemoteException e) {
                proxy.handler.post(new ProxyDisconnectRunnable(proxy));
            }
        } else {
            Logger.logWarning(MySpinProxy.logComponent, "MySpinProxy/callMethod failed, not bound ");
        }
    }

    @Override
    public final Bundle callMethodForResult(int methodId, Bundle data) {
        Logger.logDebug(MySpinProxy.logComponent, "MySpinProxy/callMethod called with: method = [" + methodId + "], data = [" + data + "]");
        if (proxy.bound) {
            try {
                data.putString("com.bosch.myspin.KEY_PACKAGE_NAME", proxy.packageName);
                data.putInt("com.bosch.myspin.KEY_PID", android.os.Process.myPid());
                return proxy.service.callReturnMethod(methodId, data);
            } catch (RemoteException e) {
                proxy.handler.post(new ProxyDisconnectRunnable(proxy));
            }
        } else {
            Logger.logWarning(MySpinProxy.logComponent, "MySpinProxy/callMethod failed, not bound ");
        }
        // Reached when the proxy is unbound or after a RemoteException, so callers must handle
        // null.
        return null;
    }

    @Override
    public final MemoryBuffer getSharedMemoryWriter() {
        if (proxy.bound) {
            try {
                // Versions up to and including O (API 26) use the legacy shared memory manager and
                // later versions use SharedMemoryManager; both create the writer over the
                // service's binder.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    return SharedMemoryManagerLegacy.createWriter(proxy.service.asBinder());
                } else {
                    return SharedMemoryManager.createWriter(proxy.service.asBinder());
                }
            } catch (IOException e) {
                proxy.handler.post(new ProxyDisconnectRunnable(proxy));
                return null;
            }
        }
        // An unbound proxy also yields null.
        Logger.logWarning(MySpinProxy.logComponent, "MySpinProxy/getSharedMemoryWriter failed, not bound");
        return null;
    }
}
