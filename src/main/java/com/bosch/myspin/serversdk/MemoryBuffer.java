/*
 * Contract for a writable memory region exposing its size, native address, writes and release.
 */
package com.bosch.myspin.serversdk;

import java.io.IOException;

public interface MemoryBuffer {
    public void unmapMemoryBuffer();

    public int getSize();

    public long getAddress();

    public void write2(byte[] data) throws IOException;
}
