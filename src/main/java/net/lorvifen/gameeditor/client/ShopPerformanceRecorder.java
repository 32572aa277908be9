/*
 * Collects per-frame wall-clock time, render-thread CPU time and per-stage durations for the shop
 * screen into fixed arrays. Periodically, it hands a snapshot to one shared background writer,
 * which formats percentile statistics and appends them to a log file. Callers must use this order:
 * beginFrame, then mark for each stage, chaining the returned timestamp, then endFrame, and finish
 * once when the screen closes. When the system property is off, every method returns at once and
 * the buffers stay null.
 */
package net.lorvifen.gameeditor.client;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorMod;

/** Render and thread CPU timing for the NPC shop screen, enabled by a system property. */
final class ShopPerformanceRecorder {
    /**
     * The ordinal of each constant indexes a row of stageNanos, so adding a constant adds a buffer
     * row and a possible report line.
     */
    enum Stage {
        CACHE_REBUILD, CACHE_COMPOSITE, PREPARE, BACKDROP, HEADER_SEARCH, NPC_RENDER,
        ITEM_ROWS, ITEM_ROW_CHROME, ITEM_ROW_PRODUCT_ICON, ITEM_ROW_TEXT_TIMER,
        ITEM_ROW_QUANTITY_PRICE, ITEM_ROW_BUTTONS, NAV_DESCRIPTION, TRANSACTION,
        INVENTORY, WIDGETS_TOOLTIP, SELL_SCREEN
    }

    /**
     * Read once at class load, so setting the property later has no effect; Boolean.getBoolean is
     * true only for the text "true", ignoring case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("lorvifen_rpg_maker.shopPerformanceDiagnostics");
    /**
     * Maximum frames held per report window; reaching it forces a report whatever the elapsed
     * time.
     */
    private static final int CAPACITY = 8_192;
    private static final long FIRST_REPORT_NANOS = 1_000_000_000L;
    private static final long NEXT_REPORT_NANOS = 15_000_000_000L;
    private static final ThreadMXBean THREADS = ENABLED ? ManagementFactory.getThreadMXBean() : null;
    /**
     * One daemon thread at minimum priority with room for 8 queued reports; when the queue is
     * full, the oldest queued report is dropped, so the render thread never blocks on disk writes.
     */
    private static final ThreadPoolExecutor WRITER = ENABLED
            ? new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8), runnable -> {
        Thread thread = new Thread(runnable, "lorvifen-shop-performance-log");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }, new ThreadPoolExecutor.DiscardOldestPolicy())
            : null;

    /**
     * Indexed as [stage ordinal][frame slot]; each slot holds nanoseconds summed over all marks of
     * that stage within one frame.
     */
    private final long[][] stageNanos = ENABLED ? new long[Stage.values().length][CAPACITY] : null;
    private final long[] frameNanos = ENABLED ? new long[CAPACITY] : null;
    private final long[] cpuNanos = ENABLED ? new long[CAPACITY] : null;
    private final long openedNanos = ENABLED ? System.nanoTime() : 0L;
    private long reportStartedNanos = openedNanos;
    private long nextReportNanos = openedNanos + FIRST_REPORT_NANOS;
    private long frameStartedNanos;
    private long frameStartedCpuNanos;
    private int sampleCount;
    private String mode = "buy";
    private boolean finished;

    long beginFrame(String currentMode) {
        if (!ENABLED) return 0L;
        frameStartedNanos = System.nanoTime();
        // Stays -1 when the JVM cannot measure thread CPU time; endFrame then stores -1 for the
        // frame.
        frameStartedCpuNanos = currentThreadCpuTime();
        mode = currentMode == null || currentMode.isBlank() ? "buy" : currentMode;
        return frameStartedNanos;
    }

    /**
     * Adds the time since stageStartedNanos to the current frame slot and returns now, so stages
     * chain as t = mark(A, t); t = mark(B, t). Because it adds, a stage marked per item row sums
     * over all rows. The slot is sampleCount, which only endFrame advances. A null stage just
     * advances the timestamp, and negative spans count as 0.
     */
    long mark(Stage stage, long stageStartedNanos) {
        if (!ENABLED) return stageStartedNanos;
        long now = System.nanoTime();
        if (sampleCount < CAPACITY && stage != null) {
            stageNanos[stage.ordinal()][sampleCount] += Math.max(0L, now - stageStartedNanos);
        }
        return now;
    }

    void endFrame(int buyItems, int sellItems, boolean customGui, boolean npcRendered) {
        if (!ENABLED) return;
        long now = System.nanoTime();
        if (sampleCount < CAPACITY) {
            frameNanos[sampleCount] = Math.max(0L, now - frameStartedNanos);
            long cpuNow = currentThreadCpuTime();
            // Either CPU reading being -1 makes the frame's value -1, and stats later filters
            // negatives out.
            cpuNanos[sampleCount] = cpuNow >= 0L && frameStartedCpuNanos >= 0L
                    ? Math.max(0L, cpuNow - frameStartedCpuNanos)
                    : -1L;
            sampleCount++;
        }
        // Reports once the window time has passed or the buffer is full, but never with fewer than
        // 30 frames; for example, 20 frames at the one-second mark wait until the 30th frame.
        if ((now < nextReportNanos && sampleCount < CAPACITY) || sampleCount < 30) return;
        submitReport(now, "buy_items=" + buyItems + " sell_items=" + sellItems
                + " custom_gui=" + customGui + " npc_rendered=" + npcRendered);
    }

    /**
     * The finished flag makes this run once; leftover samples are reported even when fewer than
     * 30.
     */
    void finish(int buyItems, int sellItems, boolean customGui, boolean npcRendered) {
        if (!ENABLED || finished) return;
        finished = true;
        long now = System.nanoTime();
        if (sampleCount > 0) {
            submitReport(now, "closed=true buy_items=" + buyItems + " sell_items=" + sellItems
                    + " custom_gui=" + customGui + " npc_rendered=" + npcRendered);
        }
    }

    /**
     * Copies the first count entries and then zeroes the live buffers, so the writer thread
     * formats private arrays while the render thread refills the originals. Elapsed is at least 1
     * ns so the fps division cannot divide by zero.
     */
    private void submitReport(long now, String metadata) {
        int count = sampleCount;
        long elapsed = Math.max(1L, now - reportStartedNanos);
        long[] frames = Arrays.copyOf(frameNanos, count);
        long[] cpus = Arrays.copyOf(cpuNanos, count);
        long[][] stages = new long[stageNanos.length][];
        for (int i = 0; i < stageNanos.length; i++) {
            stages[i] = Arrays.copyOf(stageNanos[i], count);
            Arrays.fill(stageNanos[i], 0L);
        }
        Arrays.fill(frameNanos, 0L);
        Arrays.fill(cpuNanos, 0L);
        sampleCount = 0;
        reportStartedNanos = now;
        nextReportNanos = now + NEXT_REPORT_NANOS;
        String reportMode = mode;
        long age = now - openedNanos;
        WRITER.execute(() -> appendReport(buildReport(reportMode, metadata, age, elapsed,
                frames, cpus, stages)));
    }

    private static String buildReport(String mode, String metadata, long ageNanos,
                                      long elapsedNanos, long[] frames, long[] cpus,
                                      long[][] stages) {
        StringBuilder out = new StringBuilder(1_400);
        out.append("\n=== NPC SHOP PERFORMANCE ").append(Instant.now()).append(" ===\n");
        out.append("mode=").append(mode)
                .append(" screen_age_s=").append(decimal(ageNanos / 1_000_000_000.0))
                .append(" sample_s=").append(decimal(elapsedNanos / 1_000_000_000.0))
                .append(" frames=").append(frames.length)
                .append(" observed_fps=").append(decimal(frames.length * 1_000_000_000.0 / elapsedNanos))
                .append(' ').append(metadata).append('\n');
        out.append("frame ").append(stats(frames)).append('\n');
        // Only the first CPU sample is checked, which stands for the whole window.
        if (cpus.length > 0 && cpus[0] >= 0L) {
            out.append("render_thread_cpu ").append(stats(cpus)).append('\n');
        }
        Stage[] values = Stage.values();
        for (int i = 0; i < values.length; i++) {
            // Stages never marked during the window are omitted from the report.
            if (hasPositive(stages[i])) {
                out.append("stage.").append(values[i].name().toLowerCase(Locale.ROOT))
                        .append(' ').append(stats(stages[i])).append('\n');
            }
        }
        // Heap and GC figures are JVM-wide values read when the report is written, not totals for
        // this window.
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        out.append("heap_used_mib=").append(decimal(heap.getUsed() / 1_048_576.0))
                .append(" heap_committed_mib=").append(decimal(heap.getCommitted() / 1_048_576.0));
        long gcCount = 0L;
        long gcMillis = 0L;
        List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean collector : collectors) {
            // Collectors may return -1 for an undefined count or time; clamping keeps that from
            // lowering the totals.
            gcCount += Math.max(0L, collector.getCollectionCount());
            gcMillis += Math.max(0L, collector.getCollectionTime());
        }
        out.append(" gc_total_count=").append(gcCount)
                .append(" gc_total_ms=").append(gcMillis).append('\n');
        return out.toString();
    }

    private static String stats(long[] values) {
        // Negative entries, meaning CPU time that could not be measured, are dropped; an
        // all-negative or empty array yields "n/a".
        long[] sorted = Arrays.stream(values).filter(value -> value >= 0L).sorted().toArray();
        if (sorted.length == 0) return "n/a";
        double sum = 0.0;
        for (long value : sorted) sum += value;
        return "avg_ms=" + decimal(sum / sorted.length / 1_000_000.0)
                + " p50_ms=" + decimal(percentile(sorted, 0.50) / 1_000_000.0)
                + " p95_ms=" + decimal(percentile(sorted, 0.95) / 1_000_000.0)
                + " p99_ms=" + decimal(percentile(sorted, 0.99) / 1_000_000.0)
                + " max_ms=" + decimal(sorted[sorted.length - 1] / 1_000_000.0);
    }

    private static long percentile(long[] sorted, double percentile) {
        // Nearest-rank percentile: with 40 values, p=0.95 gives ceil(38)-1 = 37, the 38th
        // smallest, and p=0.50 gives 19. A single value always gives index 0.
        int index = (int) Math.ceil(sorted.length * percentile) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
    }

    private static boolean hasPositive(long[] values) {
        for (long value : values) if (value > 0L) return true;
        return false;
    }

    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static long currentThreadCpuTime() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : -1L;
    }

    private static void appendReport(String report) {
        try {
            Path file = LorvifenEditorPaths.editorRoot().resolve("debug").resolve("shop_performance.log");
            Files.createDirectories(file.getParent());
            Files.writeString(file, report, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException exception) {
            LorvifenGameEditorMod.log("[DRM_SHOP_PERF] writer.failed type="
                    + exception.getClass().getSimpleName()
                    + " message=" + exception.getMessage());
        }
    }
}
