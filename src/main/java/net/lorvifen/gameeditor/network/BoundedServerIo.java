/*
 * Runs server-side jobs on a fixed pool of two daemon threads fed by a 32-slot bounded queue, and
 * rejects work instead of blocking or growing. Callers submit through execute and check its
 * boolean, while queuedTasks reports the current queue depth inside the package.
 */
package net.lorvifen.gameeditor.network;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * サーバー側の処理を少数のワーカーと有限キューで実行する共有エグゼキュータ。
 * キューが満杯なら実行せずに拒否する。
 */
public final class BoundedServerIo {
    private static final int WORKERS = 2;
    private static final int MAX_QUEUED_TASKS = 32;
    private static final AtomicInteger THREAD_IDS = new AtomicInteger();
    /**
     * Core and maximum size are both WORKERS, so the pool never exceeds two threads; with both
     * busy and 32 tasks queued, AbortPolicy throws RejectedExecutionException.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            WORKERS,
            WORKERS,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MAX_QUEUED_TASKS),
            runnable -> {
                Thread thread = new Thread(runnable, "drm-server-asset-io-" + THREAD_IDS.incrementAndGet());
                // Daemon threads do not keep the JVM running at shutdown.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private BoundedServerIo() {
    }

    /**
     * Returns false for a null task or a rejected one, turning the exception into a result the
     * caller must check.
     */
    public static boolean execute(Runnable task) {
        if (task == null) return false;
        try {
            EXECUTOR.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    static int queuedTasks() {
        return EXECUTOR.getQueue().size();
    }
}
