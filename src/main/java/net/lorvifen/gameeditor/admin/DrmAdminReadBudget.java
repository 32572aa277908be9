/*
 * Bounds the work of building administrator JSON snapshots on each thread. begin() binds a budget,
 * and the static check, collectionSize and add calls throw Limit once 250 ms have passed since
 * begin or the row or character totals exceed their caps. When no budget is bound, only
 * collectionSize's size test applies. Call begin() with try-with-resources so that close() clears
 * the thread's slot.
 */
package net.lorvifen.gameeditor.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/** Fail-fast watchdog for administrator read snapshots. */
final class DrmAdminReadBudget implements AutoCloseable {
    private static final ThreadLocal<DrmAdminReadBudget> ACTIVE = new ThreadLocal<>();
    private static final int MAX_ROWS = 20_000;
    private static final int MAX_CHARACTERS = 3 * 1024 * 1024;
    private final long started = System.nanoTime();
    private int rows;
    private int characters;

    private DrmAdminReadBudget() {
        // Binds itself to the calling thread and replaces any outer budget; close() then removes
        // the slot instead of restoring that outer one.
        ACTIVE.set(this);
    }

    static DrmAdminReadBudget begin() {
        return new DrmAdminReadBudget();
    }

    static void check() {
        DrmAdminReadBudget budget = ACTIVE.get();
        if (budget == null) return;
        if (System.nanoTime() - budget.started > 250_000_000L) {
            throw new Limit("Admin snapshot exceeded 250 ms; disable unused integration sections");
        }
    }

    static void collectionSize(int size) {
        check();
        if (size > MAX_ROWS) throw new Limit("Admin collection exceeds 20000 entries");
    }

    static void add(JsonArray array, JsonElement value) {
        check();
        DrmAdminReadBudget budget = ACTIVE.get();
        if (budget != null) {
            budget.rows++;
            if (budget.rows > MAX_ROWS) throw new Limit("Admin snapshot row limit");
            // Counts the length of the serialized JSON, so a string element ab adds 4 because of
            // its quotes.
            budget.characters += value.toString().length();
            if (budget.characters > MAX_CHARACTERS) throw new Limit("Admin snapshot size limit");
        }
        array.add(value);
    }

    @Override
    public void close() {
        ACTIVE.remove();
    }

    static final class Limit extends RuntimeException {
        Limit(String message) {
            super(message);
        }
    }
}
