package com.bosch.myspin.serversdk.service.client;

/**
 * Runnable that disconnects the proxy, used after a failed service call.
 */
public final class ProxyDisconnectRunnable implements Runnable {
    public final MySpinProxy proxy;

    /**
     * Posted to proxy.handler by ProxyServiceCaller when a service call fails.
     */
    public ProxyDisconnectRunnable(MySpinProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void run() {
        proxy.disconnect();
    }
}
