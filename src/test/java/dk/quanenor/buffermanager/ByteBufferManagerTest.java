/*
 * Exercises the static buffer pool by allocating, releasing and allocating again, so that identity
 * checks (assertSame, assertNotSame) show whether the pool handed back the same object. The
 * typed-view tests tie short and float counts to byte sizes. copyBuffer is checked on a heap
 * buffer whose position has been moved.
 */
package dk.quanenor.buffermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import org.junit.jupiter.api.Test;

/**
 * Each test uses capacities of its own, as the pool is shared by the whole class.
 */
public class ByteBufferManagerTest
{

    @Test
    public void allocateHandsOutNativeDirectBuffersReusedOnlyForAnExactCapacity()
    {
        ByteBuffer buffer = ByteBufferManager.allocate(1000);
        assertTrue(buffer.isDirect());
        assertEquals(ByteOrder.nativeOrder(), buffer.order());

        ByteBufferManager.release(buffer);
        // A released 1000-byte buffer must not serve a request for 999 bytes, so reuse needs an
        // exact capacity match, not just enough room.
        assertNotSame(buffer, ByteBufferManager.allocate(999));
        assertSame(buffer, ByteBufferManager.allocate(1000));
    }

    @Test
    public void copyBufferHoldsTheRemainingBytesAndLeavesTheSourcePosition()
    {
        ByteBuffer src = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5});
        // With position 2, the remaining bytes are {3, 4, 5}, so the copy should be 3 bytes long.
        src.position(2);

        ByteBuffer copy = ByteBufferManager.copyBuffer(src);
        // The copy reads the source without consuming it, so the caller's position stays at 2.
        assertEquals(2, src.position());
        assertEquals(3, copy.capacity());
        assertEquals(0, copy.position());
        // ByteBuffer.equals compares only the elements from position to limit, so this checks the
        // copy's whole content starting at 0.
        assertEquals(ByteBuffer.wrap(new byte[] {3, 4, 5}), copy);
    }

    @Test
    public void typedBuffersCountShortsAndFloatsInNativeOrder()
    {
        ShortBuffer shorts = ByteBufferManager.allocateShortBuffer(100);
        FloatBuffer floats = ByteBufferManager.allocateFloatBuffer(100);
        // Capacity counts elements, not bytes: 100 shorts take 200 bytes and 100 floats take 400.
        assertEquals(100, shorts.capacity());
        assertEquals(100, floats.capacity());
        assertEquals(ByteOrder.nativeOrder(), shorts.order());
        assertEquals(ByteOrder.nativeOrder(), floats.order());
    }

    @Test
    public void releasedViewsGoBackToThePoolUnderTheirByteSize()
    {
        ShortBuffer shorts = ByteBufferManager.allocateShortBuffer(300);
        FloatBuffer floats = ByteBufferManager.allocateFloatBuffer(300);
        shorts.put(0, (short) 7);
        floats.put(0, 2.5f);
        // Only the views are released, and the expected pool keys are their byte sizes: 300 shorts
        // × 2 = 600 and 300 floats × 4 = 1200.
        ByteBufferManager.release(shorts);
        ByteBufferManager.release(floats);

        // A new direct buffer is zeroed; the pooled ones still hold what the views wrote.
        assertEquals(7, ByteBufferManager.allocate(600).getShort(0));
        assertEquals(2.5f, ByteBufferManager.allocate(1200).getFloat(0));
    }

    @Test
    public void releasedBuffersComeBackClearedAndInNativeOrder()
    {
        ByteBuffer buffer = ByteBufferManager.allocate(2000);
        // The opposite of native order is set, so the test can tell whether release resets the
        // order.
        buffer.order(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // A moved position and a shortened limit make it visible whether the pooled buffer is
        // cleared on release.
        buffer.position(5).limit(10);
        ByteBufferManager.release(buffer);

        ByteBuffer again = ByteBufferManager.allocate(2000);
        assertSame(buffer, again);
        assertEquals(0, again.position());
        assertEquals(2000, again.limit());
        assertEquals(ByteOrder.nativeOrder(), again.order());
    }

    @Test
    public void releaseRefusesNullAndHeapBuffers()
    {
        assertThrows(IllegalArgumentException.class, () -> ByteBufferManager.release(null));
        // ByteBuffer.allocate gives a heap buffer, which is not direct, so release must reject it
        // just as it rejects null.
        assertThrows(IllegalArgumentException.class, () -> ByteBufferManager.release(ByteBuffer.allocate(16)));
    }
}
