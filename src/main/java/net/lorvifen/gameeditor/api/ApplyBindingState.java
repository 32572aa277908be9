/*
 * Immutable state of one Apply binding target, with its inputs normalized on construction so
 * states can be matched by target id. The id, group and source kind are lower-cased, the id also
 * has any character outside a-z, 0-9, underscore, dot, colon and hyphen replaced by an underscore,
 * and null text becomes empty. displayValue turns an applied state into a short label.
 */
package net.lorvifen.gameeditor.api;

import java.util.Locale;

/**
 * Runtime state of an Apply binding: whether a target is applied and, if so, where it came from.
 */
public record ApplyBindingState(
        String targetId,
        String bindingGroup,
        boolean applied,
        String sourceKind,
        String sourcePath,
        String displayName) {

    /**
     * Target id normalization throws for null or blank input; for example " My NPC#1 " becomes
     * "my_npc_1".
     */
    public ApplyBindingState {
        targetId = normalizeId(targetId);
        bindingGroup = normalizeOptional(bindingGroup);
        sourceKind = normalizeOptional(sourceKind);
        sourcePath = clean(sourcePath);
        displayName = clean(displayName);
    }

    /**
     * Unapplied state with empty source fields; its displayValue is the empty string.
     */
    public static ApplyBindingState none(String targetId, String bindingGroup) {
        return new ApplyBindingState(targetId, bindingGroup, false, "", "", "");
    }

    /**
     * Label for an applied binding: the display name, else the source file name without ".json",
     * else a generic marker.
     */
    public String displayValue() {
        if (!applied) {
            return "";
        }
        if (!displayName.isBlank()) {
            return displayName;
        }
        if (!sourcePath.isBlank()) {
            String normalized = sourcePath.replace('\\', '/');
            int slash = normalized.lastIndexOf('/');
            String leaf = slash >= 0 ? normalized.substring(slash + 1) : normalized;
            // The suffix test ignores case, but the cut keeps the leaf's own case:
            // "packs\Guard.JSON" gives "Guard".
            return leaf.toLowerCase(Locale.ROOT).endsWith(".json")
                    ? leaf.substring(0, leaf.length() - 5)
                    : leaf;
        }
        return "(applied)";
    }

    private static String normalizeId(String value) {
        String clean = normalizeOptional(value).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("apply binding target id is blank");
        }
        return clean;
    }

    private static String normalizeOptional(String value) {
        return clean(value).toLowerCase(Locale.ROOT);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
