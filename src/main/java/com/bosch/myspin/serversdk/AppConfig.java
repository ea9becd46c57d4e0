package com.bosch.myspin.serversdk;

/**
 * Marks an app task the SDK keeps track of; AppTaskWrapper is the one in use.
 */
public interface AppConfig {
}
