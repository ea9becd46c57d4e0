/*
 * Marker interface with no members, the declared type of VirtualDisplayCapturer's sink.
 */
package com.bosch.myspin.serversdk;

public interface FrameSink {
}
