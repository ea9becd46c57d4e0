/*
 * Adapts a MemoryPipe to MemoryBuffer: writes go to the pipe's output stream, while size and
 * address come from the pipe.
 */
package com.bosch.myspin.serversdk;

import java.io.IOException;

public final class StreamMemoryBuffer implements MemoryBuffer {
    public final MemoryPipe memoryPipe;

    @Override
    public final int getSize() {
        return this.memoryPipe.size;
    }

    @Override
    public final void write2(byte[] byArray) throws IOException {
        this.memoryPipe.getOutputStream().write(byArray);
    }

    public StreamMemoryBuffer(MemoryPipe memoryPipe) {
        this.memoryPipe = memoryPipe;
    }

    @Override
    public final long getAddress() {
        return this.memoryPipe.address;
    }

    /**
     * Nothing is mapped by this class, so there is nothing to release.
     */
    @Override
    public final void unmapMemoryBuffer() {
    }
}
