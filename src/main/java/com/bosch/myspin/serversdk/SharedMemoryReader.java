/*
 * Maps a SharedMemory region and reads bytes out of it through a read-only view, releasing the
 * mapping on unmapMemoryBuffer.
 */
package com.bosch.myspin.serversdk;

import android.os.SharedMemory;
import android.system.ErrnoException;

import com.bosch.myspin.serversdk.service.sharedmemory.MemoryReader;
import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class SharedMemoryReader
implements MemoryReader {
    public ByteBuffer buffer;

    public SharedMemoryReader(SharedMemory sharedMemory) throws IOException {
        try {
            this.buffer = sharedMemory.mapReadWrite();
        }
        catch (ErrnoException errnoException) {
            Logger.logError(ScreenCapturingLog.logComponent, "MemoryReaderWriterFactory, ", errnoException);
            IOException iOException = new IOException(errnoException);
            throw iOException;
        }
    }

    @Override
    public final int read(byte[] byArray, int n, int n2) {
        // Each call creates a fresh view at the mapped buffer's position, which is never advanced
        // here, so every read copies from the region's start into byArray at offset n.
        ByteBuffer byteBuffer = this.buffer.asReadOnlyBuffer();
        byteBuffer.get(byArray, n, n2);
        // Returns the requested count; asking for more than the region holds throws
        // BufferUnderflowException rather than returning fewer.
        return n2;
    }

    @Override
    public final void unmapMemoryBuffer() {
        ByteBuffer byteBuffer = this.buffer;
        // The null check makes a repeated unmap harmless.
        if (byteBuffer != null) {
            SharedMemory.unmap(byteBuffer);
            this.buffer = null;
        }
    }
}
