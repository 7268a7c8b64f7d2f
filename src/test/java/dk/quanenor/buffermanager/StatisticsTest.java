/*
 * Checks the counters printed by printStatistics after three allocations and two releases. The
 * captured output is split at the handout and deallocation headings, so each section's
 * per-capacity counts are checked separately.
 */
package dk.quanenor.buffermanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Needs the fresh counters of a JVM of its own.
 */
public class StatisticsTest
{

    @Test
    public void printStatisticsCountsHandoutsReuseAndFreeBuffers()
    {
        // The 1 MB buffer is created and released, then reused by the next 1 MB allocate, which is
        // kept and so counts as handed out. The 2 MB buffer is created and released, leaving it as
        // the only pooled buffer.
        ByteBufferManager.release(ByteBufferManager.allocate(1024 * 1024));
        ByteBufferManager.allocate(1024 * 1024);
        ByteBufferManager.release(ByteBufferManager.allocate(2 * 1024 * 1024));

        String printed = Captured.out(ByteBufferManager::printStatistics);
        String handouts = printed.substring(printed.indexOf("Handout count:"), printed.indexOf("Deallocation count:"));
        String deallocations = printed.substring(printed.indexOf("Deallocation count:"));
        // Served 3 = created 2 + reused 1, and the reuse ratio is 1/3 = 33.33%. Total handed out
        // sums every allocate: 1 + 1 + 2 = 4 MB. The tab lines expect 0 for 1.00mb and 1 for
        // 2.00mb, matching what was left in the pool.
        for (String line : new String[] {"free buffers: 2.00mb", "handed out: 1.00mb", "Total memory handed out: 4.00mb",
            "Buffers served: 3", "Buffers created: 2", "Buffers reused: 1", "Buffer reuse ratio: 33.33%", "\t1.00mb: 0", "\t2.00mb: 1"})
        {
            assertTrue(printed.contains(line + "\n"), line + " in " + printed);
        }
        assertTrue(handouts.contains("\t[1048576] - 2\n") && handouts.contains("\t[2097152] - 1\n"), handouts);
        assertTrue(deallocations.contains("\t[1048576] - 1\n") && deallocations.contains("\t[2097152] - 1\n"), deallocations);
    }
}
