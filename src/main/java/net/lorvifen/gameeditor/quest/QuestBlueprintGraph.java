/*
 * Lays out a chapter's quests as fixed-size cards on a board and collects the prerequisite edges
 * between them. build first works out a grid from the available width and height. It then places
 * each quest either at a position saved under the pack's questIndex or at its grid slot, and
 * counts its objectives, rewards and listed prerequisites. A second pass turns prerequisites into
 * links, keeping only those whose source quest is also on the board, and Model then looks up nodes
 * by quest id.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure layout model for the quest-chapter blueprint board. */
public final class QuestBlueprintGraph {
    public static final int CARD_WIDTH = 188;
    public static final int CARD_HEIGHT = 72;
    private static final int COLUMN_GAP = 28;
    private static final int ROW_GAP = 26;

    private QuestBlueprintGraph() {
    }

    public static Model build(QuestEditorDocument document, String requestedCategory, int availableWidth, int availableHeight) {
        String category = QuestJson.localId(requestedCategory);
        List<String> questIds = document.questIdsForChapter(category);
        Map<String, Node> byId = new LinkedHashMap<>();
        JsonObject questIndex = QuestJson.object(document.pack(), "questIndex");
        // Columns fit the width minus a 32-pixel margin, so a width of 500 gives 468 / 216 = 2
        // columns; a width too small for one card still yields one column.
        int columnCount = Math.max(1, Math.max(CARD_WIDTH, availableWidth - 32) / (CARD_WIDTH + COLUMN_GAP));
        // This is ceiling division of quest count by columns, so 5 quests in 2 columns give 3
        // rows; an empty chapter still counts as one row.
        int rowCount = Math.max(1, (questIds.size() + columnCount - 1) / columnCount);
        // With several rows the gap shrinks so the rows fit the height, kept between 8 and 26; a
        // height of 300 with 3 rows gives (264 - 216) / 2 = 24.
        int rowGap = rowCount <= 1
                ? ROW_GAP
                : Math.max(8, Math.min(ROW_GAP, (Math.max(CARD_HEIGHT, availableHeight - 36) - rowCount * CARD_HEIGHT) / (rowCount - 1)));
        for (int index = 0; index < questIds.size(); index++) {
            String questId = questIds.get(index);
            JsonObject quest = document.quest(questId);
            JsonObject persisted = QuestJson.object(questIndex, questId);
            int fallbackX = 18 + (index % columnCount) * (CARD_WIDTH + COLUMN_GAP);
            int fallbackY = 18 + (index / columnCount) * (CARD_HEIGHT + rowGap);
            // A saved coordinate overrides the grid slot, and negative values are pulled back to
            // 0.
            int x = Math.max(0, QuestJson.integer(persisted, "x", fallbackX));
            int y = Math.max(0, QuestJson.integer(persisted, "y", fallbackY));
            String title = QuestJson.plainText(quest == null ? null : quest.get("title"), questId);
            // A quest id with no quest object still gets a card, titled with its id and with every
            // count at zero.
            int objectives = quest == null ? 0 : document.objectives(questId).size();
            int rewards = quest == null ? 0 : document.rewards(questId).size();
            int dependencies = quest == null ? 0 : QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests").size();
            byId.put(questId, new Node(questId, title, x, y, CARD_WIDTH, CARD_HEIGHT, objectives, rewards, dependencies));
        }
        List<Link> links = new ArrayList<>();
        // Links are built only after every node exists, so a prerequisite that comes later in the
        // list is still found.
        for (Node destination : byId.values()) {
            JsonObject quest = document.quest(destination.questId());
            for (JsonElement element : QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests")) {
                try {
                    String dependency = QuestJson.localQuestId(element.getAsString());
                    // The node's dependency count includes entries dropped here, so it can exceed
                    // the number of drawn links.
                    if (byId.containsKey(dependency)) {
                        links.add(new Link(dependency, destination.questId()));
                    }
                } catch (RuntimeException ignored) {
                    // Malformed dependency entries are skipped.
                }
            }
        }
        return new Model(category, List.copyOf(byId.values()), List.copyOf(links));
    }

    public record Model(String categoryId, List<Node> nodes, List<Link> links) {
        /**
         * This is a linear scan after normalizing the id, and it returns null when the quest is
         * not on the board.
         */
        public Node node(String questId) {
            String clean = QuestJson.localId(questId);
            for (Node value : nodes) {
                if (value.questId().equals(clean)) {
                    return value;
                }
            }
            return null;
        }
    }

    public record Node(String questId, String title, int x, int y, int width, int height,
                       int objectiveCount, int rewardCount, int dependencyCount) {
    }

    public record Link(String sourceQuestId, String destinationQuestId) {
    }
}
