/*
 * Wraps a source reference with a selection weight and an optional display name for weighted
 * random choice by a spawner. The constructor rejects a null source, clamps the weight to 1
 * through 10,000 and trims the name to 160 characters. fromListTag reads up to 64 entries with
 * distinct source ids, skipping malformed ones, and toListTag writes up to 64. choose and
 * totalWeight both work on the clamped weights.
 */
package net.lorvifen.gameeditor.spawner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;

/** Weighted source selectable by a spawner. */
public record NpcSpawnerSourceEntry(NpcSpawnerSourceRef source, int weight, String displayName) {
    /**
     * Used by fromTag when the tag carries no numeric Weight.
     */
    public static final int DEFAULT_WEIGHT = 100;
    public static final int MIN_WEIGHT = 1;
    public static final int MAX_WEIGHT = 10_000;
    /**
     * Caps the lists built by toListTag, fromListTag and choose; totalWeight applies no cap.
     */
    public static final int MAX_SOURCES = 64;

    /**
     * A null source throws NullPointerException here, which fromListTag catches as a malformed
     * entry.
     */
    public NpcSpawnerSourceEntry {
        source = Objects.requireNonNull(source, "source");
        weight = clampWeight(weight);
        displayName = clean(displayName, 160);
    }

    /**
     * The new weight is clamped by the constructor: 0 becomes 1 and 50,000 becomes 10,000.
     */
    public NpcSpawnerSourceEntry withWeight(int value) {
        return new NpcSpawnerSourceEntry(source, value, displayName);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.put("Source", source.toTag());
        tag.putInt("Weight", weight);
        // A blank name is left out of the tag; fromTag reads the missing key back as an empty
        // string.
        if (!displayName.isBlank()) {
            tag.putString("DisplayName", displayName);
        }
        return tag;
    }

    public static NpcSpawnerSourceEntry fromTag(CompoundTag tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Missing spawner source entry");
        }
        // Without a Source compound the whole tag is read as the reference, so a flat tag holding
        // SourceId at top level also loads.
        CompoundTag sourceTag = DrmNbt.contains(tag, "Source", Tag.TAG_COMPOUND)
                ? tag.getCompoundOrEmpty("Source") : tag;
        // Falls back to DEFAULT_WEIGHT unless the DrmNbt.contains check for a numeric Weight
        // passes.
        int weight = DrmNbt.contains(tag, "Weight", Tag.TAG_ANY_NUMERIC)
                ? tag.getIntOr("Weight", 0) : DEFAULT_WEIGHT;
        return new NpcSpawnerSourceEntry(NpcSpawnerSourceRef.fromTag(sourceTag), weight,
                tag.getStringOr("DisplayName", ""));
    }

    public static ListTag toListTag(List<NpcSpawnerSourceEntry> entries) {
        ListTag result = new ListTag();
        if (entries == null) {
            return result;
        }
        for (NpcSpawnerSourceEntry entry : entries) {
            // A null entry ends the list at that point, so entries after it are not written.
            if (entry == null || result.size() >= MAX_SOURCES) {
                break;
            }
            result.add(entry.toTag());
        }
        return result;
    }

    public static List<NpcSpawnerSourceEntry> fromListTag(ListTag tags) {
        if (tags == null || tags.isEmpty()) {
            return List.of();
        }
        Map<String, NpcSpawnerSourceEntry> unique = new LinkedHashMap<>();
        // Stops once 64 unique sources are collected; later tags are not read.
        for (int index = 0; index < tags.size() && unique.size() < MAX_SOURCES; index++) {
            try {
                // Any runtime failure, such as a blank or over-long source id rejected by
                // NpcSpawnerSourceRef, drops just that element.
                NpcSpawnerSourceEntry entry = fromTag(tags.getCompoundOrEmpty(index));
                // Keyed only by sourceId, so a later entry with the same id is ignored even when
                // its origin differs; the result is an immutable list in first-seen order.
                unique.putIfAbsent(entry.source().sourceId(), entry);
            } catch (RuntimeException ignored) {
                // Malformed entries are skipped.
            }
        }
        return List.copyOf(unique.values());
    }

    /** Picks an entry at random by weight; null when there is nothing to pick from. */
    public static NpcSpawnerSourceEntry choose(List<NpcSpawnerSourceEntry> entries, RandomSource random) {
        if (entries == null || entries.isEmpty() || random == null) {
            return null;
        }
        // Null entries are skipped, and after 64 valid entries the rest are ignored; the total is
        // at most 64 times 10,000, which fits in an int.
        List<NpcSpawnerSourceEntry> valid = new ArrayList<>(Math.min(entries.size(), MAX_SOURCES));
        int total = 0;
        for (NpcSpawnerSourceEntry entry : entries) {
            if (entry == null || valid.size() >= MAX_SOURCES) {
                continue;
            }
            valid.add(entry);
            total += clampWeight(entry.weight());
        }
        if (valid.isEmpty() || total <= 0) {
            return null;
        }
        // Example: weights 100 and 300 give a total of 400; rolls 0 to 99 pick the first entry and
        // 100 to 399 the second.
        int roll = random.nextInt(total);
        for (NpcSpawnerSourceEntry entry : valid) {
            roll -= clampWeight(entry.weight());
            if (roll < 0) {
                return entry;
            }
        }
        return valid.getLast();
    }

    /**
     * Sums clamped weights of every non-null entry with no 64-entry cap, so for longer lists it
     * can exceed the total choose draws from.
     */
    public static int totalWeight(List<NpcSpawnerSourceEntry> entries) {
        if (entries == null) {
            return 0;
        }
        int total = 0;
        for (NpcSpawnerSourceEntry entry : entries) {
            if (entry != null) {
                total += clampWeight(entry.weight());
            }
        }
        return total;
    }

    /**
     * Tells whether a value would pass through the constructor unchanged rather than being
     * clamped.
     */
    public static boolean validWeight(int value) {
        return value >= MIN_WEIGHT && value <= MAX_WEIGHT;
    }

    private static int clampWeight(int value) {
        return Math.max(MIN_WEIGHT, Math.min(MAX_WEIGHT, value));
    }

    /**
     * Strips surrounding whitespace, then keeps at most max characters.
     */
    private static String clean(String value, int max) {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }
}
