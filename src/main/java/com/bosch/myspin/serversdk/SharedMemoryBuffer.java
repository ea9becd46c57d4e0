/*
 * Maps an Android SharedMemory region read/write and exposes it as a MemoryBuffer. The constructor
 * records the mapping, its size and its native address; write2 copies bytes from the region's
 * start, and unmapMemoryBuffer releases the mapping.
 */
package com.bosch.myspin.serversdk;

import android.os.SharedMemory;
import android.system.ErrnoException;

import com.bosch.myspin.serversdk.compression.NativeCompressionHandler;
import com.bosch.myspin.serversdk.utils.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class SharedMemoryBuffer implements MemoryBuffer {
    /**
     * Stays -1 only until the constructor reads the region size; a failed mapping throws, so no
     * constructed instance keeps -1.
     */
    public int size = -1;
    public ByteBuffer buffer;
    public final long address;

    @Override
    public final int getSize() {
        return this.size;
    }

    /**
     * Clearing resets the position to 0, so each write overwrites from the start; an array larger
     * than the region throws BufferOverflowException.
     */
    @Override
    public final void write2(byte[] byArray) {
        ((Buffer)this.buffer).clear();
        this.buffer.put(byArray);
    }

    public SharedMemoryBuffer(SharedMemory sharedMemory) throws IOException {
        try {
            this.buffer = sharedMemory.mapReadWrite();
            this.size = sharedMemory.getSize();
            this.address = NativeCompressionHandler.getBufferAddressNative(this.buffer);
        }
        catch (ErrnoException errnoException) {
            // Mapping failure is logged and rethrown wrapped in an IOException.
            Logger.logError(ScreenCapturingLog.logComponent, "MemoryReaderWriterFactory, ", errnoException);
            IOException iOException = new IOException(errnoException);
            throw iOException;
        }
    }

    @Override
    public final long getAddress() {
        return this.address;
    }

    @Override
    public final void unmapMemoryBuffer() {
        ByteBuffer byteBuffer = this.buffer;
        if (byteBuffer != null) {
            SharedMemory.unmap(byteBuffer);
            this.buffer = null;
        }
    }
}
