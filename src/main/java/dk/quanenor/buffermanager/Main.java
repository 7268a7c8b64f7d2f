/*
 * Exercises ByteBufferManager by requesting up to 1000 10 MB direct buffers in each of ten rounds.
 * A round stops at OutOfMemoryError, and then everything it obtained is released back into the
 * pool. Afterwards the run reports heap figures and elapsed time, requests a 150 MB buffer that no
 * pooled size matches, returns a short view to exercise the reflective release path, and prints
 * the manager's statistics.
 */
package dk.quanenor.buffermanager;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class Main
{

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        double maxMemoryAvaliable = Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0;
        // Runtime reports heap memory, so these figures leave out the contents of direct buffers.
        double beforeUsage = Runtime.getRuntime().totalMemory() / 1024.0 / 1024.0 - Runtime.getRuntime().freeMemory() / 1024.0 / 1024.0;

        System.out.println("Allocate " + 1000 + " x 10mb buffers " + 10 + " times");

        ByteBuffer[] buffers;

        long beforeTime = System.currentTimeMillis();

        // After the first round the pool holds that round's buffers, so later rounds are served
        // mostly from it before allocating anew.
        for (int j = 0; j < 10; j++)
        {

            int maxI = 0;
            buffers = new ByteBuffer[1000];
            int i = 0;
            try
            {
                for (; i < 1000; i++)
                {
                    buffers[i] = ByteBufferManager.allocate(10 * 1024 * 1024);
                    maxI++;
                }
            }
            catch (OutOfMemoryError e)
            {
                // maxI counts only the buffers actually obtained, so maxI * 10 is the megabytes
                // reached.
                System.out.println("[" + j + "] Reached memory limit: " + (maxI * 10) + "mb");
            }

            // Slots after the failed allocation are still null, and release rejects null with
            // IllegalArgumentException, which is ignored here.
            for (ByteBuffer b : buffers) {
                try{
                ByteBufferManager.release(b);
                }
                catch(IllegalArgumentException iae)
                {

                }
            }
            buffers = null;
        }

        long executionTimeMS = System.currentTimeMillis() - beforeTime;

        double memoryAfterUsage = Runtime.getRuntime().totalMemory() / 1024.0 / 1024.0;
        double freeMemory = Runtime.getRuntime().freeMemory() / 1024.0 / 1024.0;
        double totalUsage = memoryAfterUsage - freeMemory;
        double actualUsageIncrease = totalUsage - beforeUsage;

        System.out.println(String.format("Max avaliable: %.2fmb, Free: %.2fmb/%.2fmb, Used: %.2fmb, Increase: %.2fmb", maxMemoryAvaliable, freeMemory, memoryAfterUsage, totalUsage, actualUsageIncrease));
        System.out.println("Time: " + String.format("%.2f", executionTimeMS / 1000.0));

        System.out.println("\nAllocate 150mb after all has been used up and returned to Manager");
        // If direct memory is held by pooled 10 MB buffers, this request goes through the
        // manager's reclaim path.
        ByteBuffer b = ByteBufferManager.allocate(150 * 1024 * 1024);
        System.out.println("Success: " + b);

        ShortBuffer s = ByteBufferManager.allocateShortBuffer(45 * 1024 * 1024);
        // A ShortBuffer goes through the attachment lookup, so its 90 MB backing buffer is the one
        // pooled.
        ByteBufferManager.release(s);

        ByteBufferManager.release(b);
        ByteBufferManager.printStatistics();
    }
}
