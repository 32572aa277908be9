/*
 * Runs the host's Main.run on a game folder and returns everything it printed as one string. The
 * run methods swap System.out for a capture stream and restore it afterward, so text printed by
 * code inside the host ends up in the result. runSteps turns a mixed list of lines and Runnables
 * into an input stream that is read on demand, which lets test code act between two input lines.
 * saveServerJson calls into the host's class loader by reflection, so it only has an effect while
 * a run is in progress.
 */
package net.lorvifen.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/** Runs the stand-in host on a game folder with the given input lines and returns what it printed. */
final class HostSession {
    private HostSession() {}

    static String run(Path dir, String... lines) throws Exception {
        // Each argument becomes one input line, and the appended quit line ends the host's input
        // loop.
        String input = String.join("\n", lines) + "\nquit\n";
        return run(dir, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
    }

    /** Runs the host on the given standard input. */
    static String run(Path dir, InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        // The previous stream is kept so that the finally block can put it back even if Main.run
        // throws.
        PrintStream previous = System.out;
        System.setOut(capture);
        try {
            Main.run(new String[] {"--dir", dir.toString()}, in, capture);
        } finally {
            System.setOut(previous);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** As run, but a Runnable among the steps runs once the lines before it are done. */
    static String runSteps(Path dir, Object... steps) throws Exception {
        // The anonymous stream below consumes this queue, and the appended quit ends the run once
        // every step has been read.
        Deque<Object> queue = new ArrayDeque<>(List.of(steps));
        queue.add("quit");
        InputStream in = new InputStream() {
            private byte[] line = new byte[0];
            private int at;

            @Override
            public int read() {
                byte[] one = new byte[1];
                // The 0xff mask turns bytes of 0x80 and above into 128..255, so they are never
                // mistaken for the -1 end-of-stream value.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // A step is taken only when the host asks for more input, so a Runnable runs after
                // the host has read every earlier line. Any other object becomes a line through
                // toString at that moment.
                while (at == line.length) {
                    if (queue.isEmpty()) return -1;
                    Object step = queue.poll();
                    if (step instanceof Runnable runnable) {
                        runnable.run();
                        continue;
                    }
                    line = (step + "\n").getBytes(StandardCharsets.UTF_8);
                    at = 0;
                }
                // A read never crosses into the next step: with "tick 2\n" (7 bytes) pending and
                // length 8192, it returns 7.
                int count = Math.min(length, line.length - at);
                System.arraycopy(line, at, buffer, offset, count);
                at += count;
                return count;
            }
        };
        return run(dir, in);
    }

    /** The player's editor saving kind/path/json on the server JSON channel, inside the host's loader. */
    static void saveServerJson(String kind, String path, String json) {
        try {
            // Initializing the class through Main.loader() makes the call use the running host's
            // copy of the class and its static state.
            Class.forName("net.lorvifen.gameeditor.LorvifenGameEditorNetwork", true, Main.loader())
                    .getMethod("saveServerJson", String.class, String.class, String.class).invoke(null, kind, path, json);
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
