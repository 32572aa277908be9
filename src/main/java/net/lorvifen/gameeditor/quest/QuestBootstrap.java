/*
 * Fills the global objective, reward and import-adapter registries with fixed entries. Two small
 * helpers wrap each id, display text and order value in the matching type.
 */
package net.lorvifen.gameeditor.quest;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lorvifen.gameeditor.api.QuestImportAdapterRegistry;
import net.lorvifen.gameeditor.api.QuestObjectiveType;
import net.lorvifen.gameeditor.api.QuestObjectiveTypeRegistry;
import net.lorvifen.gameeditor.api.QuestRewardType;
import net.lorvifen.gameeditor.api.QuestRewardTypeRegistry;
import net.lorvifen.gameeditor.quest.compat.CustomNpcQuestImportAdapter;

/** Registers the built-in quest objective types, reward types and import adapter exactly once. */
public final class QuestBootstrap {
    private static final AtomicBoolean BOOTSTRAPPED = new AtomicBoolean();

    private QuestBootstrap() {
    }

    public static void bootstrap() {
        // compareAndSet lets one caller through even under concurrent calls. The flag is set
        // before any registration runs, so later callers return at once rather than waiting for
        // the first to finish.
        if (!BOOTSTRAPPED.compareAndSet(false, true)) {
            return;
        }
        // Order values rise in steps of ten in declaration order, with the unresolved placeholder
        // set apart at 990.
        objective("location", "Location", "Reach a configured position or area.", 100);
        objective("item", "Item", "Possess, acquire, or deliver an item.", 110);
        objective("kill", "Kill", "Defeat an entity type or tagged target.", 120);
        // This entry passes translation keys as its name and description, where the others pass
        // literal text.
        objective("dialogue_signal", "lorvifen.quest.objective.dialogue",
                "lorvifen.dialogue.quest.direct_objective_help", 130);
        objective("faction_score", "Faction Score",
                "Reach a CustomNPCs faction score.", 140);
        objective("external_unresolved", "Unresolved External Objective", "Disabled import placeholder that requires manual mapping.", 990);

        reward("item", "Item", "Give an item stack.", 100);
        reward("xp", "Experience", "Give experience points or levels.", 110);
        reward("currency", "DRM Currency", "Add a DRM wallet balance.", 120);
        reward("command", "Command", "Run a server command as the player context.", 130);

        QuestImportAdapterRegistry.register(new CustomNpcQuestImportAdapter());
    }

    private static void objective(String id, String name, String description, int order) {
        QuestObjectiveTypeRegistry.register(new QuestObjectiveType(id, name, description, order));
    }

    private static void reward(String id, String name, String description, int order) {
        QuestRewardTypeRegistry.register(new QuestRewardType(id, name, description, order));
    }
}
