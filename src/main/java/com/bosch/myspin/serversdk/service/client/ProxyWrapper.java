package com.bosch.myspin.serversdk.service.client;

import com.bosch.myspin.serversdk.ServiceLink;

/**
 * Wraps a {@link MySpinProxy} as a {@link ServiceLink}.
 */
public final class ProxyWrapper implements ServiceLink {

    public final MySpinProxy proxy;

    /**
     * @param proxy the proxy instance to wrap
     */
    public ProxyWrapper(MySpinProxy proxy) {
        // Stored as given; a null proxy is not rejected here.
        this.proxy = proxy;
    }
}
