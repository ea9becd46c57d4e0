/*
 * Holds the TouchInjection log component as a shared constant.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

public abstract class TouchInjectionLog {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.TouchInjection;
}
