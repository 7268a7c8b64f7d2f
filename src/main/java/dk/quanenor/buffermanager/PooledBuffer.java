package dk.quanenor.buffermanager;

import java.nio.ByteBuffer;

/**
 * Holds a pooled buffer together with an optional stack trace.
 */
final class PooledBuffer {
    
    ByteBuffer buffer;

    /**
     * Release always passes null here; nothing reads it.
     */
    private StackTraceElement[] stackTrace;

    
    public PooledBuffer(ByteBuffer buffer, StackTraceElement[] st) {
        this.buffer = buffer;
        this.stackTrace = st;
    }
}
