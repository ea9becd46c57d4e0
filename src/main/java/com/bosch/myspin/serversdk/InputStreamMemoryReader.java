package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.service.sharedmemory.MemoryReader;

import java.io.IOException;

/**
 * Reads from the input stream of a {@link MemoryPipe} through the {@link MemoryReader} interface.
 */
public final class InputStreamMemoryReader implements MemoryReader {
    public final MemoryPipe source;

    /**
     * Standard constructor.
     * 
     * @param source
     *            the {@link MemoryPipe} providing the input stream
     */
    public InputStreamMemoryReader(MemoryPipe source) {
        this.source = source;
    }

    /**
     * The data comes from a stream, so there is no mapping to release.
     */
    @Override
    public final void unmapMemoryBuffer() {
        // nothing to do
    }

    @Override
    public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // The stream is fetched on every call. The result follows InputStream.read: it may be
        // fewer than byteCount, and -1 at end of stream.
        return source.getInputStream().read(buffer, byteOffset, byteCount);
    }
}
