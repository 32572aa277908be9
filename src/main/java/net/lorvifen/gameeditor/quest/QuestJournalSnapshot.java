/*
 * Builds the JSON string the quest journal shows for one player. It loads the journal GUI layout,
 * walks every registered quest, drops quests the visibility rules hide, and writes each remaining
 * quest with its pack and chapter placement, state, objective rows and rewards, redacting details
 * where visibility asks for it. Saved progress whose quest id is no longer registered becomes a
 * placeholder entry marked sourceMissing. Finally, trackedQuest is cleared unless it matches an
 * emitted entry.
 */
package net.lorvifen.gameeditor.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.lorvifen.gameeditor.EditorDefaultSettings;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.layout.LayoutModeProfiles;
import net.lorvifen.gameeditor.layout.LayoutPresetFactory;
import net.minecraft.server.level.ServerPlayer;

/**
 * Versioned player-specific journal payload built from the registered quests and the player's
 * saved progress.
 */
public final class QuestJournalSnapshot {
  /**
   * HTML escaping is off so characters such as <, > and & stay literal in the journal text.
   */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private QuestJournalSnapshot() {}

  public static String create(ServerPlayer player) {
    JsonObject root = new JsonObject();
    root.addProperty("schemaVersion", 1);
    root.addProperty("trackedQuest", QuestProgressService.trackedQuest(player));
    root.add("gui", loadRuntimeGui());
    JsonObject progressRoot = QuestProgressService.playerSnapshot(player);
    JsonObject progress = QuestJson.object(progressRoot, "quests");
    JsonArray quests = new JsonArray();
    Set<String> seen = new HashSet<>();
    for (QuestDefinition quest : QuestRegistry.all()) {
      // The id is recorded before the visibility check, so an invisible quest is not later
      // re-emitted as orphaned progress.
      seen.add(quest.fullId());
      Placement placement = placement(quest);
      QuestState state = QuestProgressService.state(player, quest);
      JsonObject questSource = quest.source();
      JsonObject visibility = QuestJson.object(questSource, "visibility");
      if (!QuestJournalVisibility.visible(visibility, state)) continue;
      // Hidden quests keep their entry but show "???", an empty description, left alignment, and
      // no objectives or rewards before being redacted.
      boolean hidden = QuestJournalVisibility.hideDetails(visibility, state);
      JsonObject entry = new JsonObject();
      entry.addProperty("id", quest.fullId());
      entry.addProperty("packId", quest.packId());
      entry.addProperty("questId", quest.id());
      entry.addProperty("packTitle", placement.packTitle());
      entry.addProperty("chapterId", placement.chapterId());
      entry.addProperty("chapterTitle", placement.chapterTitle());
      entry.addProperty("packOrder", placement.packOrder());
      entry.addProperty("chapterOrder", placement.chapterOrder());
      entry.addProperty("questOrder", placement.questOrder());
      entry.addProperty("title", hidden ? "???" : quest.title());
      entry.addProperty("description", hidden ? "" : quest.description());
      entry.add("descriptionStyles", hidden
          ? new JsonArray()
          : net.lorvifen.gameeditor.text.RichTextStyleSupport.normalize(
              QuestJson.array(questSource, "descriptionStyles"),
              quest.description().length()));
      entry.addProperty(net.lorvifen.gameeditor.text.TextBoxAlignment.key("description"),
          hidden
              ? net.lorvifen.gameeditor.text.TextBoxAlignment.LEFT.serializedName()
              : net.lorvifen.gameeditor.text.TextBoxAlignment.from(
                      questSource,
                      net.lorvifen.gameeditor.text.TextBoxAlignment.key("description"),
                      net.lorvifen.gameeditor.text.TextBoxAlignment.LEFT)
                  .serializedName());
      entry.addProperty("state", state.serialized());
      entry.addProperty("startPolicy", quest.startPolicy());
      // Journal acceptance needs both the AVAILABLE state and a quest that accepts journal starts.
      entry.addProperty("canAcceptFromJournal", state == QuestState.AVAILABLE && quest.acceptsJournal());
      entry.addProperty("completionMode", quest.completionMode());
      entry.addProperty("tracked", quest.fullId().equals(QuestProgressService.trackedQuest(player)));
      entry.addProperty("sourceMissing", false);
      // A missing or non-object progress value is treated as empty, so every objective reads as
      // zero progress.
      JsonObject questProgress = progress.has(quest.fullId()) && progress.get(quest.fullId()).isJsonObject()
          ? progress.getAsJsonObject(quest.fullId())
          : new JsonObject();
      JsonObject objectives = QuestJson.object(questProgress, "objectives");
      JsonArray objectiveRows = new JsonArray();
      if (!hidden) {
        addObjectives(quest.objectives(), objectives, objectiveRows, 0, false, hidden);
      }
      entry.add("objectives", objectiveRows);
      entry.add("rewards", rewards(quest, hidden));
      if (hidden) QuestJournalVisibility.redact(entry);
      quests.add(entry);
    }
    // Any saved progress key not seen among registered quests gets a placeholder whose orders are
    // Integer.MAX_VALUE and whose state is copied from the save, or "unknown" if it is absent.
    for (String id : progress.keySet()) {
      if (seen.contains(id)) continue;
      JsonObject saved = progress.get(id).isJsonObject()
          ? progress.getAsJsonObject(id)
          : new JsonObject();
      JsonObject entry = new JsonObject();
      entry.addProperty("id", id);
      entry.addProperty("packId", "");
      entry.addProperty("questId", id);
      entry.addProperty("packTitle", "");
      entry.addProperty("chapterId", "");
      entry.addProperty("chapterTitle", "");
      entry.addProperty("packOrder", Integer.MAX_VALUE);
      entry.addProperty("chapterOrder", Integer.MAX_VALUE);
      entry.addProperty("questOrder", Integer.MAX_VALUE);
      entry.addProperty("title", id);
      entry.addProperty("description", "");
      entry.add("descriptionStyles", new JsonArray());
      entry.addProperty(
          net.lorvifen.gameeditor.text.TextBoxAlignment.key("description"),
          net.lorvifen.gameeditor.text.TextBoxAlignment.LEFT.serializedName());
      entry.addProperty("state", QuestJson.string(saved, "state", "unknown"));
      entry.addProperty("startPolicy", "dialogue");
      entry.addProperty("canAcceptFromJournal", false);
      entry.addProperty("completionMode", "turn_in");
      entry.addProperty("tracked", id.equals(QuestProgressService.trackedQuest(player)));
      entry.addProperty("sourceMissing", true);
      entry.add("objectives", new JsonArray());
      entry.add("rewards", new JsonArray());
      quests.add(entry);
    }
    // The tracked quest is kept only if an emitted entry has that id and tracked true, so a
    // tracked quest hidden by visibility, or one with no entry, yields an empty trackedQuest.
    String tracked = QuestJson.string(root, "trackedQuest", "");
    boolean trackedVisible = false;
    for (JsonElement rawEntry : quests) {
      JsonObject entry = rawEntry.getAsJsonObject();
      if (tracked.equals(QuestJson.string(entry, "id", "")) && QuestJson.bool(entry, "tracked", false)) {
        trackedVisible = true;
      }
    }
    if (!trackedVisible) root.addProperty("trackedQuest", "");
    root.add("quests", quests);
    return GSON.toJson(root);
  }

  /**
   * A missing pack yields unknown placement. The chapter id is read from questIndex.<quest
   * id>.chapter and matched against the chapter ids. chapterOrder defaults to the chapter's array
   * index, and questOrder is the index of the first list entry whose local id equals the quest id.
   * For example, a match at index 1 gives questOrder 1. Non-string entries are skipped through the
   * caught exception, and no matching chapter gives empty chapter fields with Integer.MAX_VALUE
   * orders.
   */
  private static Placement placement(QuestDefinition quest) {
    QuestPackSnapshot pack = QuestRegistry.pack(quest.packId()).orElse(null);
    if (pack == null) return Placement.unknown();
    JsonObject source = pack.pack();
    String packTitle = QuestJson.plainText(source.get("title"), "");
    int packOrder = QuestJson.integer(source, "order", 0);
    String chapterId = QuestJson.string(
        QuestJson.object(QuestJson.object(source, "questIndex"), quest.id()),
        "chapter",
        "");
    JsonArray chapters = QuestJson.array(source, "chapters");
    for (int c = 0; c < chapters.size(); c++) {
      if (!chapters.get(c).isJsonObject()) continue;
      JsonObject chapter = chapters.get(c).getAsJsonObject();
      if (!chapterId.equals(QuestJson.string(chapter, "id", ""))) continue;
      int questOrder = Integer.MAX_VALUE;
      JsonArray questIds = QuestJson.array(chapter, "quests");
      for (int q = 0; q < questIds.size(); q++) {
        try {
          if (quest.id().equals(QuestJson.localId(questIds.get(q).getAsString()))) {
            questOrder = q;
            break;
          }
        } catch (RuntimeException ignored) {
        }
      }
      return new Placement(
          packTitle,
          chapterId,
          QuestJson.plainText(chapter.get("title"), ""),
          packOrder,
          QuestJson.integer(chapter, "order", c),
          questOrder);
    }
    return new Placement(packTitle, "", "", packOrder, Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * Tries the configured GUI path first, then the default file when the configured path differs
   * from it (ignoring case), and finally a generated quest_journal preset.
   */
  private static JsonObject loadRuntimeGui() {
    JsonObject editorSettings = EditorDefaultSettings.loadOrDefaults();
    JsonObject questGui = EditorDefaultSettings.defaultQuestGui(editorSettings);
    String preferredPath = QuestJson.string(questGui, "guiJsonPath", "default_quest_journal_gui.json");
    JsonObject preferred = loadQuestGui(preferredPath);
    if (preferred != null) return preferred;
    if (!"default_quest_journal_gui.json".equalsIgnoreCase(preferredPath)) {
      JsonObject fallback = loadQuestGui("default_quest_journal_gui.json");
      if (fallback != null) return fallback;
    }
    return LayoutPresetFactory.preset(LayoutModeProfiles.forGuiType("quest_journal"));
  }

  /**
   * Returns a deep copy only for a JSON object whose guiType is quest_journal. Any read or parse
   * error returns null so the caller falls back.
   */
  private static JsonObject loadQuestGui(String relativePath) {
    try {
      JsonElement element = JsonParser.parseString(ServerJsonStorage.load("gui", relativePath));
      if (!element.isJsonObject()) return null;
      JsonObject root = element.getAsJsonObject();
      return "quest_journal".equals(QuestJson.string(root, "guiType", "")) ? root.deepCopy() : null;
    } catch (IOException | RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Flattens the objective tree into rows in pre-order, with depth recording nesting, and with
   * availability inherited from the parent and narrowed by sequence groups.
   */
  private static void addObjectives(
      QuestDefinition.Objective objective,
      JsonObject progress,
      JsonArray out,
      int depth,
      boolean blockedBySequence,
      boolean hideTargets) {
    // A group's progress counts its completed non-optional children. Its required value is 1 for
    // any, requiredCount for required_count, and otherwise the count of non-optional children,
    // written as at least 1. For example, three children with one optional and one finished give
    // progress 1 and required 2. Complete comes from the service, not from comparing these
    // numbers.
    if (objective.group()) {
      int completeChildren = 0;
      int countedChildren = 0;
      for (QuestDefinition.Objective child : objective.children()) {
        if (child.optional()) continue;
        countedChildren++;
        if (QuestProgressService.objectivesComplete(child, progress)) completeChildren++;
      }
      int required = switch (objective.mode()) {
        case "any" -> 1;
        case "required_count" -> objective.requiredCount();
        default -> countedChildren;
      };
      JsonObject group = new JsonObject();
      group.addProperty("id", objective.id());
      group.addProperty("kind", "group");
      group.addProperty("type", "");
      group.addProperty("mode", objective.mode());
      group.addProperty("title", QuestJson.plainText(objective.source().get("title"), ""));
      group.addProperty("progress", completeChildren);
      group.addProperty("required", Math.max(1, required));
      group.addProperty("complete", QuestProgressService.objectivesComplete(objective, progress));
      group.addProperty("depth", depth);
      group.addProperty("available", !blockedBySequence);
      group.addProperty("optional", objective.optional());
      out.add(group);
      // In a sequence group, the first incomplete non-optional child blocks every later sibling.
      // With children A done, B open and C, both A and B are available but C is not. Incomplete
      // optional children never block.
      boolean sequenceBlocked = false;
      for (QuestDefinition.Objective child : objective.children()) {
        boolean childComplete = QuestProgressService.objectivesComplete(child, progress);
        boolean childBlocked = blockedBySequence
            || ("sequence".equals(objective.mode()) && sequenceBlocked);
        addObjectives(child, progress, out, depth + 1, childBlocked, hideTargets);
        if ("sequence".equals(objective.mode()) && !child.optional() && !childComplete) {
          sequenceBlocked = true;
        }
      }
      return;
    }
    JsonObject row = new JsonObject();
    // Leaf progress is read from the progress object under the objective id, defaulting to 0, and
    // the leaf counts as complete once amount reaches required.
    long amount = QuestJson.longValue(progress, objective.id(), 0L);
    row.addProperty("id", objective.id());
    row.addProperty("kind", "leaf");
    row.addProperty("type", objective.type());
    row.addProperty("mode", "leaf");
    row.addProperty("title", QuestJson.plainText(objective.source().get("title"), objective.id()));
    row.addProperty("progress", amount);
    row.addProperty("required", objective.required());
    row.addProperty("complete", amount >= objective.required());
    row.addProperty("depth", depth);
    row.addProperty("available", !blockedBySequence);
    row.addProperty("optional", objective.optional());
    // A target visual is added only for visible quests and only when the objective has one.
    if (!hideTargets) {
      QuestObjectiveVisual visual = QuestObjectiveVisual.from(objective);
      if (visual.present()) row.add("targetVisual", visual.toJson());
    }
    out.add(row);
  }

  /**
   * The value is taken from the reward's item or currency field according to its type, and is ""
   * for any other type.
   */
  private static JsonArray rewards(QuestDefinition quest, boolean hideTargets) {
    JsonArray values = new JsonArray();
    if (hideTargets) return values;
    for (QuestDefinition.Reward reward : quest.rewards()) {
      JsonObject row = new JsonObject();
      row.addProperty("id", reward.id());
      row.addProperty("type", reward.type());
      row.addProperty("amount", reward.amount());
      switch (reward.type()) {
        case "lorvifen_rpg_maker:item" -> row.addProperty(
            "value", QuestJson.string(reward.source(), "item", ""));
        case "lorvifen_rpg_maker:currency" -> row.addProperty(
            "value", QuestJson.string(reward.source(), "currency", ""));
        default -> row.addProperty("value", "");
      }
      values.add(row);
    }
    return values;
  }

  /**
   * Unknown positions use Integer.MAX_VALUE, so they compare after any real pack, chapter or quest
   * order.
   */
  private record Placement(
      String packTitle,
      String chapterId,
      String chapterTitle,
      int packOrder,
      int chapterOrder,
      int questOrder
  ) {
    private static Placement unknown() {
      return new Placement("", "", "", Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
  }
}
