/*
 * Marker interface with no members, the declared type of VirtualDisplayCapturer's target.
 */
package com.bosch.myspin.serversdk;

public interface ScreenTarget {
}
