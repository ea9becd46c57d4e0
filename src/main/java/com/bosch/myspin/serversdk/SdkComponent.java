package com.bosch.myspin.serversdk;

/**
 * Marks an SDK component that a {@link SdkComponentHolder} keeps.
 */
public interface SdkComponent {
}
