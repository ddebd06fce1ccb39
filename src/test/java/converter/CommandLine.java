/*
 * Runs Main.main with System.out swapped for an in-memory UTF-8 stream, restores the console, then
 * echoes the captured text to the console and returns it.
 */
package converter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Starts the command line as a user does and returns what it printed.
 */
final class CommandLine {
    private CommandLine() {
    }

    static String run(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        } finally {
            // Restored in finally, so a main that throws does not leave later output captured.
            System.setOut(console);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        console.print(text);
        return text;
    }
}
