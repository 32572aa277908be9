/*
 * Rebuilds an in-memory quest index from stored packs and publishes it as one immutable snapshot
 * that every lookup reads. reload loads each listed pack, validates it, skips disabled ones and
 * merges compiled quests by full id. Load and validation failures are recorded as issues instead
 * of aborting the reload. Readers take no lock: each query reads the volatile field once, so it
 * sees either the old snapshot or the new one, never a half-built one.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;

/** Atomically published runtime index rebuilt from validated quest packs. */
public final class QuestRegistry {
    /**
     * Starts empty, so lookups made before the first reload find nothing. reload replaces it as a
     * whole and never mutates it.
     */
    private static volatile Snapshot active = new Snapshot(Map.of(), Map.of(), List.of(), List.of(), Map.of());

    private QuestRegistry() {}

    public static synchronized ReloadResult reload() {
        QuestBootstrap.bootstrap();
        Map<String, QuestPackSnapshot> packs = new LinkedHashMap<>();
        Map<String, QuestDefinition> quests = new LinkedHashMap<>();
        List<PackIssue> issues = new ArrayList<>();
        // The outer catch covers only failures to list the packs, recorded under pack id "*".
        // Per-pack failures are caught inside the loop, so one broken pack does not stop the rest.
        try {
            for (QuestPackStorage.PackSummary summary : QuestPackStorage.list()) {
                try {
                    QuestPackSnapshot pack = QuestPackStorage.load(summary.id());
                    QuestValidationReport report = QuestValidator.validate(pack);
                    if (!report.valid()) {
                        // An invalid pack contributes only its error and warning counts, and none
                        // of its quests.
                        issues.add(new PackIssue(summary.id(), report.summary()));
                        continue;
                    }
                    JsonObject metadata = pack.pack();
                    // A disabled pack is dropped silently, with no issue recorded, and a missing
                    // "enabled" flag counts as enabled.
                    if (!QuestJson.bool(metadata, "enabled", true)) continue;
                    packs.put(pack.packId(), pack);
                    // When two packs compile a quest with the same full id, the pack listed later
                    // replaces the earlier entry.
                    for (QuestDefinition quest : pack.compiledQuests()) quests.put(quest.fullId(), quest);
                } catch (IOException | RuntimeException exception) {
                    issues.add(new PackIssue(summary.id(), String.valueOf(exception.getMessage())));
                }
            }
        } catch (IOException exception) {
            issues.add(new PackIssue("*", String.valueOf(exception.getMessage())));
        }
        // Sorting by full id gives all() and every start-policy list a stable order that does not
        // depend on the order packs are listed.
        List<QuestDefinition> orderedQuests = quests.values().stream()
                .sorted(Comparator.comparing(QuestDefinition::fullId)).toList();
        Map<String, List<QuestDefinition>> byStartPolicy = new LinkedHashMap<>();
        for (QuestDefinition quest : orderedQuests)
            byStartPolicy.computeIfAbsent(quest.startPolicy(), ignored -> new ArrayList<>()).add(quest);
        byStartPolicy.replaceAll((ignored, values) -> List.copyOf(values));
        active = new Snapshot(Map.copyOf(packs), Map.copyOf(quests), List.copyOf(issues), orderedQuests,
                Map.copyOf(byStartPolicy));
        LorvifenGameEditorMod.log("quest registry reloaded packs=" + packs.size() + " quests=" + quests.size() + " issues="
                + issues.size());
        return new ReloadResult(packs.size(), quests.size(), List.copyOf(issues));
    }

    public static Optional<QuestDefinition> find(String fullId) {
        // The input is normalised first, so " Main:Intro " and "main:intro" resolve alike, and
        // input without a colon never matches.
        return Optional.ofNullable(active.quests.get(normalizeFullId(fullId)));
    }

    /** Returns compiled quests registered for a start policy. */
    public static List<QuestDefinition> withStartPolicy(String startPolicy) {
        // The key is trimmed and lower-cased, with null treated as empty; an unknown policy yields
        // an empty list.
        String clean = startPolicy == null ? "" : startPolicy.trim().toLowerCase(Locale.ROOT);
        return active.byStartPolicy.getOrDefault(clean, List.of());
    }

    public static Collection<QuestDefinition> all() {
        return active.orderedQuests;
    }

    public static Optional<QuestPackSnapshot> pack(String id) {
        return Optional.ofNullable(active.packs.get(QuestJson.localId(id)));
    }

    public static List<PackIssue> issues() {
        return active.issues;
    }

    public static String revisionFor(QuestDefinition quest) {
        if (quest == null) return "";
        // The revision is read from the current snapshot, so a quest object kept from before a
        // reload gets empty text if its pack is no longer loaded.
        QuestPackSnapshot pack = active.packs.get(quest.packId());
        return pack == null ? "" : pack.revision();
    }

    private static String normalizeFullId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!clean.contains(":")) return "";
        // The limit of 2 splits only at the first colon: "a:b:c" gives "a" and "b:c".
        String[] parts = clean.split(":", 2);
        return QuestJson.fullQuestId(parts[0], parts[1]);
    }

    private record Snapshot(
            Map<String, QuestPackSnapshot> packs,
            Map<String, QuestDefinition> quests,
            List<PackIssue> issues,
            List<QuestDefinition> orderedQuests,
            Map<String, List<QuestDefinition>> byStartPolicy) {}

    public record ReloadResult(int packCount, int questCount, List<PackIssue> issues) {}

    public record PackIssue(String packId, String message) {}
}
