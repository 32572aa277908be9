/*
 * Flattens a quest's objective tree into its leaf objectives and records one objective's
 * completion in a progress JSON object. leaves and find walk the tree depth-first, skip group
 * nodes and any leaf whose id is "objectives", and return the first id match or null.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class QuestObjectiveControl {
    private QuestObjectiveControl() {}

    public static List<QuestDefinition.Objective> leaves(QuestDefinition.Objective root) {
        List<QuestDefinition.Objective> out = new ArrayList<>();
        collect(root, out);
        return List.copyOf(out);
    }

    private static void collect(QuestDefinition.Objective node, List<QuestDefinition.Objective> out) {
        if (node.group()) node.children().forEach(child -> collect(child, out));
        else if (!node.id().equals("objectives")) out.add(node);
    }

    public static QuestDefinition.Objective find(QuestDefinition.Objective root, String id) {
        return leaves(root).stream().filter(node -> node.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Completing stores required() as the count, e.g. required 5 gives "objectives":{"kill":5}.
     * Clearing stores 0 and removes the completion flag.
     */
    static void set(JsonObject progress, QuestDefinition.Objective objective, boolean complete) {
        JsonObject values = QuestJson.object(progress, "objectives");
        JsonObject completed = QuestJson.object(progress, "completedObjectives");
        values.addProperty(objective.id(), complete ? objective.required() : 0L);
        if (complete) completed.addProperty(objective.id(), true);
        else completed.remove(objective.id());
        progress.add("objectives", values);
        progress.add("completedObjectives", completed);
    }
}
