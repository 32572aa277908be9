package net.lorvifen.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Runs the stand-in host on a game folder with the given input lines and returns what it printed. */
final class HostSession {
    private HostSession() {}

    static String run(Path dir, String... lines) throws Exception {
        String input = String.join("\n", lines) + "\nquit\n";
        return run(dir, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
    }

    /** Runs the host on the given standard input. */
    static String run(Path dir, InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        PrintStream previous = System.out;
        System.setOut(capture);
        try {
            Main.run(new String[] {"--dir", dir.toString()}, in, capture);
        } finally {
            System.setOut(previous);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
