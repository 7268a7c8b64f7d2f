/*
 * Pools direct ByteBuffers by exact capacity in static maps that are shared under the class lock.
 * A request is served from a pooled buffer of the same size when one exists; otherwise a new
 * native-ordered direct buffer is allocated. When direct allocation runs out of memory, allocate
 * discards pooled buffers until the requested byte count has been let go, runs the collector and
 * retries once. release accepts a direct ByteBuffer or a view over one, resets it and files it
 * back under its capacity, while counters and per-size maps record traffic for printStatistics.
 */
package dk.quanenor.buffermanager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ByteBufferManager
{

    private static boolean enabled = false;
    private static boolean warned = false;
    private static boolean failed = false;
    // Statistics
    private static long buffersServed = 0;
    /**
     * Counts only fresh allocateDirect results, so buffersServed minus this gives the reuse figure
     * printed later.
     */
    private static long buffersCreated = 0;
    private static long totalBytesHandedOut = 0;
    /**
     * Bytes currently outside the pool: raised by allocate and lowered by release.
     */
    private static long bytesHandedOut = 0;
    /**
     * Sum of the capacities of buffers sitting in freeBuffers; allocate's out-of-memory path only
     * tries to reclaim memory when this is positive.
     */
    private static long freeBytes = 0;
    /**
     * Both count maps go from a capacity to the number of times a buffer of that size was handed
     * out or returned.
     */
    private static final Map handoutCounts = new HashMap();
    private static final Map deallocationCounts = new HashMap();
    /**
     * Maps a capacity to a list of PooledBuffer entries of exactly that capacity; a list is
     * created on first release and may become empty, but it is never removed.
     */
    private static final Map freeBuffers = new HashMap();
    private static final Set missingBuffers = new HashSet();
    private static final List pending = new ArrayList();

    public synchronized static ByteBuffer allocate(int capacity)
    {
        List buffers;
        ByteBuffer buffer = null;
        // Lookup is by exact capacity, so a 10 MB request never takes a pooled 150 MB buffer.
        if ((buffers = (List) freeBuffers.get(capacity)) != null && !buffers.isEmpty())
        {
            PooledBuffer pBuffer;
            freeBytes -= capacity;
            // Takes the oldest entry; release appends, so each size list is served first in, first
            // out.
            pBuffer = (PooledBuffer) buffers.remove(0);
            buffer = pBuffer.buffer;
        }
        if (buffer == null)
        {
            try
            {
                buffer = ByteBuffer.allocateDirect(capacity);
                // Direct buffers start big-endian; native order makes the short and float views
                // match the platform.
                buffer.order(ByteOrder.nativeOrder());
                buffersCreated++;
            }
            catch (OutOfMemoryError e)
            {
                if (freeBytes > 0)
                {
                    // Example: a 150 MB request with only 10 MB buffers pooled drops fifteen of
                    // them, possibly from several size lists visited in HashMap order.
                    int remainingBytesToFree = capacity;
                    System.out.println("Trying to free capacity: " + remainingBytesToFree);

                    // Drop pooled buffers until enough capacity has been released for the GC to reclaim
                    outer:
                    for (List l : (Collection<List>) freeBuffers.values())
                    {
                        if (l != null && !l.isEmpty())
                        {
                            Iterator iter;
                            for (iter = l.iterator(); iter.hasNext();)
                            {
                                PooledBuffer p = (PooledBuffer) iter.next();
                                remainingBytesToFree -= p.buffer.capacity();
                                freeBytes -= p.buffer.capacity();
                                // Removing the entry drops the pool's reference, leaving the
                                // buffer and its native memory for the collector to reclaim.
                                iter.remove();
                                p = null;
                                if (remainingBytesToFree <= 0)
                                {
                                    break outer;
                                }
                            }
                        }
                    }

                    try
                    {
                        // Native memory behind a direct buffer is only returned once the buffer is
                        // collected, so the collector is asked to run and the thread pauses
                        // briefly before the retry.
                        System.gc();
                        Thread.sleep(1);
                    }
                    catch (InterruptedException ie)
                    {
                        System.out.println("Error waiting for gc to do some stuff");
                    }

                    // Only one retry is made; an OutOfMemoryError thrown here reaches the caller.
                    buffer = ByteBuffer.allocateDirect(capacity);
                    buffer.order(ByteOrder.nativeOrder());
                    buffersCreated++;
                }
                else
                {
                    // Nothing pooled could be discarded, so the statistics are dumped and the
                    // original error is rethrown.
                    System.out.println("Unable to free enough memory for allocation.");
                    printStatistics();
                    throw e;
                }
            }
        }
        // Counted for reused and newly created buffers alike.
        int count = 0;
        if (handoutCounts.containsKey(capacity))
        {
            count = (Integer) handoutCounts.get(capacity);
        }
        count++;
        handoutCounts.put(capacity, count);

        bytesHandedOut += buffer.capacity();
        totalBytesHandedOut += buffer.capacity();
        buffersServed++;

        return buffer;
    }

    public static ByteBuffer copyBuffer(ByteBuffer src)
    {
        // mark and reset restore src's position after put advances it, and flip leaves the copy at
        // position 0 with limit equal to the copied length; e.g. src at position 4 with limit 10
        // yields a 6-byte copy.
        src.mark();
        ByteBuffer target = allocate(src.remaining());
        target.put(src);
        target.flip();
        src.reset();
        return target;
    }

    public static ShortBuffer allocateShortBuffer(int capacity)
    {
        // Two bytes per short, so 45M shorts request a 90 MB byte buffer, and that byte count is
        // the size it is pooled under.
        return allocate(capacity << 1).asShortBuffer();
    }

    public static FloatBuffer allocateFloatBuffer(int capacity)
    {
        // Four bytes per float, so the pool key is four times the element count.
        return allocate(capacity << 2).asFloatBuffer();
    }

    public static synchronized void release(Buffer buffer)
    {
        if (buffer == null)
            throw new IllegalArgumentException("Cannot deallocate null");

        if (!buffer.isDirect())
        {
            throw new IllegalArgumentException("Only direct buffers are supported");
        }

        ByteBuffer bbuf = null;
        if (buffer instanceof ByteBuffer)
        {
            bbuf = (ByteBuffer) buffer;
        }
        else
        {
            // Views of a direct ByteBuffer keep the backing buffer as their attachment
            try
            {
                // If the lookup or call fails, the error is logged and bbuf stays null, so the
                // buffer is not pooled.
                Class classOfBuffer = buffer.getClass();
                Method m = classOfBuffer.getMethod("attachment");
                m.setAccessible(true);
                if (m != null)
                {
                    bbuf = (ByteBuffer) m.invoke(buffer);
                }
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException ex)
            {
                Logger.getLogger(ByteBufferManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (bbuf != null)
        {

            // clear resets position and limit to the full capacity and the order is reset, so the
            // next allocate hands the buffer out as if new.
            bbuf.clear();
            bbuf.order(ByteOrder.nativeOrder());

            List buffers;
            // Filed under the backing buffer's byte capacity, not the view's element count.
            if ((buffers = (List) freeBuffers.get(bbuf.capacity())) == null)
            {
                buffers = new LinkedList();
                freeBuffers.put(bbuf.capacity(), buffers);
            }
            buffers.add(new PooledBuffer(bbuf, null));
            freeBytes += bbuf.capacity();
            // Balances the increment made in allocate, so the figure tracks bytes still outside
            // the pool.
            bytesHandedOut -= bbuf.capacity();
            int count = 0;
            if (deallocationCounts.containsKey(bbuf.capacity()))
            {
                count = (Integer) deallocationCounts.get(bbuf.capacity());
            }
            count++;
            deallocationCounts.put(bbuf.capacity(), count);
        }
    }

    public static void printStatistics()
    {
        Iterator iterator;
        StringBuilder b = new StringBuilder();
        b.append("\nByteBufferManager Statistics\n");
        // Byte counts are divided by 1024 twice to print megabytes.
        b.append("\tMemory currently avaliable in free buffers: ").append(String.format("%.2fmb", (double) freeBytes / 1024 / 1024)).append("\n");
        b.append("\tMemory currently handed out: ").append(String.format("%.2fmb", (double) bytesHandedOut / 1024 / 1024)).append("\n");
        b.append("\tTotal memory handed out: ").append(String.format("%.2fmb", (double) totalBytesHandedOut / 1024 / 1024)).append("\n");
        b.append("\n");
        b.append("\tBuffers served: ").append(buffersServed).append("\n");
        b.append("\tBuffers created: ").append(buffersCreated).append("\n");
        // Derived: every served buffer that was not freshly created came from the pool.
        b.append("\tBuffers reused: ").append(buffersServed - buffersCreated).append("\n");
        b.append("\tBuffer reuse ratio: ").append(String.format("%.2f", (((double) (buffersServed - buffersCreated) / buffersServed) * 100))).append("%\n");
        b.append("\n");
        b.append("\tCurrent free buffers:\n");
        // Keys come out in HashMap order, not by size; each line shows a size in MB and how many
        // buffers of it are pooled.
        iterator = freeBuffers.keySet().iterator();

        while (iterator.hasNext())
        {
            int size = (Integer) iterator.next();
            b.append(String.format("\t\t%.2fmb:", (double) size / 1024 / 1024)).append(" ").append(((List) freeBuffers.get(size)).size()).append("\n");
        }

        b.append("\n");
        b.append("Handout count:\n");
        iterator = handoutCounts.keySet().iterator();

        while (iterator.hasNext())
        {
            int size = (Integer) iterator.next();
            b.append("\t[").append(size).append("] - ").append(handoutCounts.get(size)).append("\n");
        }
        b.append("\n");
        b.append("Deallocation count:\n");
        iterator = deallocationCounts.keySet().iterator();

        while (iterator.hasNext())
        {
            int size = (Integer) iterator.next();
            b.append("\t[").append(size).append("] - ").append(deallocationCounts.get(size)).append("\n");
        }
        System.out.print(b.toString());
    }

    private ByteBufferManager()
    {
    }
}
