/*
 * Allocates 4 MB buffers until direct memory runs out and expects an OutOfMemoryError, preceded by
 * a message that not enough memory could be freed. It then releases every held buffer and asks for
 * 20 MB (20971520 bytes), expecting a trying-to-free message before a native-order buffer is
 * returned.
 */
package dk.quanenor.buffermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Fills the 256 MB direct-memory limit that Surefire sets, in a JVM of its own.
 */
public class OutOfMemoryTest
{

    @Test
    public void allocateDropsPooledBuffersWhenMemoryRunsOutAndRethrowsWithAnEmptyPool()
    {
        // Holding the buffers in a list keeps them reachable, so their memory stays in use.
        List held = new ArrayList();
        String printed = Captured.out(() -> assertThrows(OutOfMemoryError.class, () ->
        {
            while (true)
            {
                held.add(ByteBufferManager.allocate(4 * 1024 * 1024));
            }
        }));
        assertTrue(printed.startsWith("Unable to free enough memory for allocation.\n"), printed);

        for (Object buffer : held)
        {
            ByteBufferManager.release((ByteBuffer) buffer);
        }
        held.clear();
        ByteBuffer[] big = new ByteBuffer[1];
        // A one-element array lets the lambda store its result, since a lambda can only capture
        // effectively final locals.
        printed = Captured.out(() -> big[0] = ByteBufferManager.allocate(20 * 1024 * 1024));
        assertTrue(printed.contains("Trying to free capacity: 20971520"), printed);
        assertEquals(ByteOrder.nativeOrder(), big[0].order());
    }
}
