package com.bosch.myspin.serversdk;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface ViewCallback {
}
