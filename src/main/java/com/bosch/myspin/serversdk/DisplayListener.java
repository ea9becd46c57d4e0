/*
 * Declares an empty interface with no methods to implement.
 */
package com.bosch.myspin.serversdk;

public interface DisplayListener {
}
