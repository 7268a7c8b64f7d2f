package dk.quanenor.buffermanager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs a piece of code and returns what it printed to System.out.
 */
final class Captured
{

    static String out(Runnable run)
    {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try
        {
            run.run();
        }
        finally
        {
            System.setOut(original);
        }
        return bytes.toString();
    }
}
