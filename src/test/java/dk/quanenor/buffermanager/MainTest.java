package dk.quanenor.buffermanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/**
 * Runs the program under the 256 MB direct-memory limit that Surefire sets.
 */
public class MainTest
{

    @Test
    public void runsTenRoundsToTheLimitThenTheLargeBuffersAndStatistics()
    {
        String printed = Captured.out(() -> Main.main(new String[0]));

        assertTrue(printed.startsWith("Allocate 1000 x 10mb buffers 10 times\n"), printed);
        for (int j = 0; j < 10; j++)
        {
            assertTrue(Pattern.compile("\\[" + j + "\\] Reached memory limit: [1-9][0-9]*0mb\n").matcher(printed).find(), "round " + j);
        }
        assertTrue(printed.contains("Time: "));
        assertTrue(printed.contains("Success: java.nio.DirectByteBuffer[pos=0 lim=157286400 cap=157286400]"));
        // The ShortBuffer of 45 Mi shorts and the 150 MB buffer both went back to the pool.
        String deallocations = printed.substring(printed.lastIndexOf("Deallocation count:"));
        assertTrue(deallocations.contains("\t[94371840] - 1\n"), deallocations);
        assertTrue(deallocations.contains("\t[157286400] - 1\n"), deallocations);
    }
}
