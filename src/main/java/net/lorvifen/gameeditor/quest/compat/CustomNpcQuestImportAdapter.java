/*
 * Reads CustomNPCs quests through reflection and turns them into a disabled draft quest pack built
 * as JSON. entries lists quests for a selection screen, while preview builds the pack: each
 * category becomes a chapter, each chosen quest passes through convertQuest and its objective,
 * reward and repeat converters, and next-quest links become prerequisites in a second pass.
 * Conversion steps append Issue records with status EXACT, PARTIAL or UNRESOLVED to one shared
 * list, which convertQuest then scans to set each quest's importStatus. The invoke, field and
 * coercion helpers turn a missing method, field or odd value into null, empty or a fallback, so
 * gaps in the source yield defaults and placeholders.
 */
package net.lorvifen.gameeditor.quest.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.api.QuestImportAdapter;
import net.lorvifen.gameeditor.api.QuestImportEntry;
import net.lorvifen.gameeditor.quest.QuestImportPreview;
import net.lorvifen.gameeditor.quest.QuestPackSnapshot;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class CustomNpcQuestImportAdapter implements QuestImportAdapter {
    /**
     * Used both as the pack id and as the namespace prefix of prerequisite references, as in
     * "customnpcs_import:quest_5".
     */
    private static final String PACK_ID = "customnpcs_import";

    @Override public String id() { return "customnpcs"; }
    @Override public String label() { return "CustomNPCs"; }
    @Override public boolean available() { return LorvifenPlatform.isModLoaded("customnpcs"); }

    @Override
    public List<QuestImportEntry> entries() throws Exception {
        if (!available()) throw new IllegalStateException("CustomNPCs is not installed on the server.");
        // CustomNPCs is an optional dependency, so its API is reached only through reflection.
        Object api = Class.forName("noppes.npcs.api.NpcAPI").getMethod("Instance").invoke(null);
        Object handler = invoke(api, "getQuests");
        List<?> categories = list(invoke(handler, "categories"));
        List<QuestImportEntry> entries = new ArrayList<>();
        for (Object category : categories) {
            String categoryName = string(invoke(category, "getName"));
            for (Object sourceQuest : list(invoke(category, "quests"))) {
                int externalId = integer(invoke(sourceQuest, "getId"), -1);
                if (externalId >= 0) entries.add(new QuestImportEntry(Integer.toString(externalId), categoryName, string(invoke(sourceQuest, "getName")), string(invoke(sourceQuest, "getLogText"))));
            }
        }
        entries.sort(Comparator.comparing(QuestImportEntry::category, String.CASE_INSENSITIVE_ORDER).thenComparing(QuestImportEntry::title, String.CASE_INSENSITIVE_ORDER).thenComparing(QuestImportEntry::id));
        return List.copyOf(entries);
    }

    @Override
    public QuestImportPreview preview() throws Exception {
        // An empty selection means every quest is imported, as the filter in the overload below
        // shows.
        return preview(Set.of());
    }

    @Override
    public QuestImportPreview preview(Set<String> sourceIds) throws Exception {
        if (!available()) throw new IllegalStateException("CustomNPCs is not installed on the server.");
        // Normalises the selection: null entries and blank strings are dropped and the rest
        // trimmed, so {" 7 ", ""} becomes {"7"}. IDs are compared as the decimal string of the
        // CustomNPCs ID.
        Set<String> selected = sourceIds == null ? Set.of() : sourceIds.stream().filter(value -> value != null && !value.isBlank()).map(String::trim).collect(Collectors.toUnmodifiableSet());
        Object api = Class.forName("noppes.npcs.api.NpcAPI").getMethod("Instance").invoke(null);
        Object handler = invoke(api, "getQuests");
        List<?> categories = list(invoke(handler, "categories"));
        JsonObject pack = basePack();
        JsonArray chapters = pack.getAsJsonArray("chapters");
        JsonObject index = pack.getAsJsonObject("questIndex");
        Map<String, JsonObject> quests = new LinkedHashMap<>();
        // Maps a CustomNPCs numeric ID to its generated quest id; only quests that were actually
        // imported are present, which the link pass relies on.
        Map<Integer, String> ids = new LinkedHashMap<>();
        // Source quest ID to its next-quest ID, collected during the first pass and resolved only
        // after every quest exists.
        Map<Integer, Integer> nextLinks = new LinkedHashMap<>();
        List<QuestImportPreview.Issue> issues = new ArrayList<>();
        // Chapter order steps by 100 for every category, including ones later dropped as empty, so
        // the second category gets 200 even when the first was empty.
        int chapterOrder = 100;
        int chapterSuffix = 1;
        for (Object category : categories) {
            String categoryName = string(invoke(category, "getName"));
            // The shared suffix counter grows once per category; a second category that sanitises
            // to "main" is checked as "main_2", and higher numbers are tried until the id is free
            // among already added chapters.
            String chapterId = uniqueId(sanitize(categoryName, "category"), chapters, chapterSuffix++);
            JsonObject chapter = new JsonObject();
            chapter.addProperty("id", chapterId);
            chapter.addProperty("title", categoryName.isBlank() ? chapterId : categoryName);
            chapter.addProperty("order", chapterOrder);
            chapterOrder += 100;
            JsonArray chapterQuests = new JsonArray();
            chapter.add("quests", chapterQuests);
            for (Object sourceQuest : list(invoke(category, "quests"))) {
                int externalId = integer(invoke(sourceQuest, "getId"), -1);
                // The missing-ID issue is recorded before the selection filter, so it appears even
                // when a selection is given.
                if (externalId < 0) {
                    issues.add(issue("UNRESOLVED", "unknown", chapterId, "Quest has no stable numeric ID."));
                    continue;
                }
                if (!selected.isEmpty() && !selected.contains(Integer.toString(externalId))) continue;
                String questId = "quest_" + externalId;
                ids.put(externalId, questId);
                JsonObject quest = convertQuest(sourceQuest, questId, issues);
                quests.put(questId, quest);
                chapterQuests.add(questId);
                JsonObject indexEntry = new JsonObject();
                indexEntry.addProperty("file", "quests/" + questId + ".json");
                indexEntry.addProperty("chapter", chapterId);
                // Grid layout: x is the quest's position within its chapter times 120 (third quest
                // gets 240), y is the count of chapters already added times 90, since this chapter
                // is appended only after its loop.
                indexEntry.addProperty("x", (chapterQuests.size() - 1) * 120);
                indexEntry.addProperty("y", chapters.size() * 90);
                indexEntry.add("dependencies", new JsonArray());
                index.add(questId, indexEntry);
                Object next = invoke(sourceQuest, "getNextQuest");
                // When there is no next quest, invoke returns null, integer sees "" and falls back
                // to -1, so no link is recorded.
                int nextId = integer(invoke(next, "getId"), -1);
                if (nextId >= 0) nextLinks.put(externalId, nextId);
            }
            // Categories with no imported quest, for example because all were filtered out, get no
            // chapter.
            if (!chapterQuests.isEmpty()) chapters.add(chapter);
        }
        // Turn CustomNPCs "next quest" links into prerequisites of the following quest.
        for (Map.Entry<Integer, Integer> link : nextLinks.entrySet()) {
            String previous = ids.get(link.getKey());
            String next = ids.get(link.getValue());
            JsonObject nextQuest = next == null ? null : quests.get(next);
            // A link whose source or target wasn't imported (outside the selection or missing an
            // ID) is kept only as a PARTIAL issue.
            if (previous == null || nextQuest == null) {
                issues.add(issue("PARTIAL", Integer.toString(link.getKey()), "nextQuest", "Next quest points outside the imported selection."));
                continue;
            }
            // The earlier quest becomes a prerequisite of the quest it pointed to, written both
            // into the quest JSON and into the pack index so the two stay in step.
            JsonArray dependencies = nextQuest.getAsJsonObject("prerequisites").getAsJsonArray("quests");
            dependencies.add(PACK_ID + ":" + previous);
            index.getAsJsonObject(next).getAsJsonArray("dependencies").add(PACK_ID + ":" + previous);
        }
        pack.addProperty("description", "Disabled draft imported from CustomNPCs. Review every PARTIAL/UNRESOLVED entry before enabling.");
        // Checked after the loop, so this issue appears whenever the selection matched nothing,
        // including when the selection is empty and the source has no quests.
        if (quests.isEmpty()) issues.add(issue("UNRESOLVED", "selection", "quests", "No CustomNPCs quests were selected."));
        return new QuestImportPreview(new QuestPackSnapshot(PACK_ID, "", pack, quests), issues);
    }

    /**
     * Builds one quest JSON in a fixed order; the sourceHash near the end is taken over everything
     * written before the source block, so it changes with any converted field.
     */
    private static JsonObject convertQuest(Object source, String questId, List<QuestImportPreview.Issue> issues) {
        // The ID is read again from the source; preview only calls this for IDs of zero or more,
        // so sourceId is never "-1" here.
        int externalId = integer(invoke(source, "getId"), -1);
        String sourceId = Integer.toString(externalId);
        String title = string(invoke(source, "getName"));
        JsonObject quest = new JsonObject();
        quest.addProperty("schemaVersion", 1);
        quest.addProperty("id", questId);
        quest.addProperty("title", title.isBlank() ? questId : title);
        quest.addProperty("description", string(invoke(source, "getLogText")));
        quest.addProperty("startPolicy", "dialogue");
        String completionName = string(field(source, "completion"));
        // Only a completion value equal to "instant", ignoring case, maps to automatic; every
        // other value, including a missing field, becomes turn_in.
        quest.addProperty("completionMode", "instant".equalsIgnoreCase(completionName) ? "automatic" : "turn_in");
        JsonObject visibility = new JsonObject();
        visibility.addProperty("mode", "after_dependencies");
        visibility.addProperty("hideDetailsUntilActive", false);
        quest.add("visibility", visibility);
        JsonObject prerequisites = new JsonObject();
        prerequisites.addProperty("mode", "all");
        prerequisites.addProperty("requiredState", "completed");
        prerequisites.addProperty("conditionsEnabled", true);
        prerequisites.addProperty("conditionMode", "and");
        prerequisites.add("quests", new JsonArray());
        prerequisites.add("conditions", new JsonArray());
        quest.add("prerequisites", prerequisites);
        JsonObject objectiveRoot = new JsonObject();
        objectiveRoot.addProperty("mode", "all");
        JsonArray objectives = new JsonArray();
        objectiveRoot.add("children", objectives);
        quest.add("objectives", objectiveRoot);
        // Objectives go into the fresh children array, which is why converters can test
        // out.isEmpty() to see whether they produced anything.
        convertObjectives(source, sourceId, objectives, issues);
        if (objectives.isEmpty()) {
            objectives.add(unresolvedObjective("manual_review", "No convertible CustomNPCs objective was found."));
            issues.add(issue("UNRESOLVED", sourceId, "objectives", "No convertible objective was found."));
        }
        JsonArray rewards = new JsonArray();
        convertItemRewards(source, sourceId, rewards, issues);
        // XP is added only when the field reads as a positive integer; a missing field falls back
        // to 0 and adds nothing.
        int rewardExp = integer(field(source, "rewardExp"), 0);
        if (rewardExp > 0) {
            JsonObject reward = new JsonObject();
            reward.addProperty("id", "xp");
            reward.addProperty("type", "lorvifen_rpg_maker:xp");
            reward.addProperty("mode", "points");
            reward.addProperty("amount", rewardExp);
            rewards.add(reward);
        }
        String command = string(field(source, "command"));
        if (!command.isBlank()) {
            JsonObject reward = new JsonObject();
            reward.addProperty("id", "command");
            reward.addProperty("type", "lorvifen_rpg_maker:command");
            reward.addProperty("command", command);
            reward.addProperty("amount", 1);
            rewards.add(reward);
            issues.add(issue("PARTIAL", sourceId, "rewards.command", "Imported server command reward requires operator review."));
        }
        quest.add("rewards", rewards);
        JsonObject actions = new JsonObject();
        actions.add("onStart", new JsonArray());
        actions.add("onObjectivesComplete", new JsonArray());
        actions.add("onTurnIn", new JsonArray());
        actions.add("onFail", new JsonArray());
        actions.add("onAbandon", new JsonArray());
        quest.add("actions", actions);
        JsonObject repeat = new JsonObject();
        // The repeat field is upper-cased before matching: exactly REPEATABLE maps to always,
        // anything containing DAILY to daily (flagged when it starts with RL), anything containing
        // WEEKLY to a cooldown, and everything else, including missing, to never.
        String repeatName = string(field(source, "repeat")).toUpperCase(Locale.ROOT);
        if ("REPEATABLE".equals(repeatName)) repeat.addProperty("mode", "always");
        else if (repeatName.contains("DAILY")) {
            repeat.addProperty("mode", "daily");
            if (repeatName.startsWith("RL")) issues.add(issue("PARTIAL", sourceId, "repeat", "Real-time daily repeat was mapped to a Minecraft day."));
        } else if (repeatName.contains("WEEKLY")) {
            repeat.addProperty("mode", "cooldown");
            // Seven Minecraft days of 24000 ticks each.
            repeat.addProperty("cooldownTicks", 168_000);
            issues.add(issue("PARTIAL", sourceId, "repeat", "Weekly repeat was mapped to a seven Minecraft-day cooldown."));
        } else repeat.addProperty("mode", "never");
        quest.add("repeat", repeat);
        JsonObject sourceInfo = new JsonObject();
        sourceInfo.addProperty("type", "customnpcs");
        sourceInfo.addProperty("externalId", externalId);
        sourceInfo.addProperty("externalCategory", string(invoke(invoke(source, "getCategory"), "getName")));
        sourceInfo.addProperty("completerNpc", string(invoke(source, "getNpcName")));
        // Hashes the compact JSON text of the quest as built so far; the source block itself is
        // not part of the hash.
        sourceInfo.addProperty("sourceHash", sha256(quest.toString()));
        // Looks through every issue collected so far for this quest's ID, so any UNRESOLVED from
        // the objective or reward converters marks the whole quest UNRESOLVED.
        sourceInfo.addProperty("importStatus", hasUnresolved(sourceId, issues) ? "UNRESOLVED" : "REVIEW_REQUIRED");
        quest.add("source", sourceInfo);
        return quest;
    }

    private static void convertObjectives(Object source, String sourceId, JsonArray out, List<QuestImportPreview.Issue> issues) {
        // Type codes route to converters: 0 items, 1 dialogs, 2 and 4 kills (4 with the area
        // flag), 3 locations, 5 a manual placeholder; an unreadable type becomes -1 and lands in
        // the default branch.
        int type = integer(invoke(source, "getType"), -1);
        Object implementation = field(source, "questInterface");
        switch (type) {
            case 0 -> convertItemObjectives(implementation, sourceId, out, issues);
            case 1 -> convertDialogObjectives(implementation, sourceId, out, issues);
            case 2, 4 -> convertKillObjectives(implementation, sourceId, out, issues, type == 4);
            case 3 -> convertLocationObjectives(implementation, sourceId, out, issues);
            case 5 -> {
                out.add(unresolvedObjective("manual", "CustomNPCs manual completion requires a manual DRM mapping."));
                issues.add(issue("UNRESOLVED", sourceId, "objectives.manual", "Manual completion cannot be observed safely by DRM."));
            }
            default -> {
                out.add(unresolvedObjective("unknown", "Unknown CustomNPCs quest type " + type + "."));
                issues.add(issue("UNRESOLVED", sourceId, "objectives", "Unknown CustomNPCs quest type: " + type));
            }
        }
    }

    /**
     * Each non-empty stack in the items container becomes one item objective, with the required
     * count clamped to at least 1.
     */
    private static void convertItemObjectives(Object implementation, String sourceId, JsonArray out, List<QuestImportPreview.Issue> issues) {
        Object inventory = field(implementation, "items");
        boolean leaveItems = bool(field(implementation, "leaveItems"), false);
        List<ItemStack> stacks = containerStacks(inventory);
        int index = 0;
        for (ItemStack stack : stacks) {
            Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Skipped stacks don't consume an index, so objective ids stay consecutive: item_0,
            // item_1, and so on.
            if (itemId == null || stack.isEmpty()) continue;
            JsonObject objective = objective("item_" + index++, "lorvifen_rpg_maker:item", Math.max(1, stack.getCount()));
            objective.addProperty("item", itemId.toString());
            // leaveItems true means the player only has to hold the items; otherwise they are
            // handed in.
            objective.addProperty("itemMode", leaveItems ? "possession" : "delivery");
            out.add(objective);
        }
        if (out.isEmpty()) issues.add(issue("UNRESOLVED", sourceId, "objectives.item", "Item quest has no readable item stacks."));
        else issues.add(issue("PARTIAL", sourceId, "objectives.item", "Damage/NBT matching flags require manual verification."));
    }

    /**
     * One kill objective per entry of the targets map, with the map value as the required count
     * (unreadable or below 1 becomes 1).
     */
    private static void convertKillObjectives(Object implementation, String sourceId, JsonArray out, List<QuestImportPreview.Issue> issues, boolean areaKill) {
        Map<?, ?> targets = map(field(implementation, "targets"));
        int index = 0;
        for (Map.Entry<?, ?> entry : targets.entrySet()) {
            String target = string(entry.getKey());
            JsonObject objective = objective("kill_" + index++, "lorvifen_rpg_maker:kill", Math.max(1, integer(entry.getValue(), 1)));
            // A target containing a colon is taken as a namespaced entity id and lower-cased; any
            // other text is kept as a display name.
            if (target.contains(":")) objective.addProperty("entity", target.toLowerCase(Locale.ROOT));
            else objective.addProperty("entityName", target);
            out.add(objective);
        }
        if (targets.isEmpty()) issues.add(issue("UNRESOLVED", sourceId, "objectives.kill", "Kill quest has no readable targets."));
        else if (areaKill) issues.add(issue("PARTIAL", sourceId, "objectives.area_kill", "CustomNPCs area constraints are not public and require manual area configuration."));
        else issues.add(issue("PARTIAL", sourceId, "objectives.kill", "Name-based kill targets should be rebound to entity IDs, entity type tags, or DRM custom tags."));
    }

    private static void convertDialogObjectives(Object implementation, String sourceId, JsonArray out, List<QuestImportPreview.Issue> issues) {
        Map<?, ?> dialogs = map(field(implementation, "dialogs"));
        int index = 0;
        // Only the dialog map's keys are used; a key that can't be read as a non-negative integer
        // is skipped without an index.
        for (Object key : dialogs.keySet()) {
            int dialogId = integer(key, -1);
            if (dialogId < 0) continue;
            JsonObject objective = objective("dialog_" + index++, "lorvifen_rpg_maker:dialogue_signal", 1);
            objective.addProperty("signal", "customnpcs:dialog:" + dialogId);
            out.add(objective);
        }
        // The status test looks at the source map, not at out, so a map whose keys are all
        // non-numeric still records EXACT while out stays empty, and convertQuest then adds its
        // manual_review placeholder.
        if (dialogs.isEmpty()) issues.add(issue("UNRESOLVED", sourceId, "objectives.dialog", "Dialogue quest has no readable dialog IDs."));
        else issues.add(issue("EXACT", sourceId, "objectives.dialog", "CustomNPCs dialogue IDs were mapped to server signals."));
    }

    private static void convertLocationObjectives(Object implementation, String sourceId, JsonArray out, List<QuestImportPreview.Issue> issues) {
        int index = 0;
        // Up to three named locations, read from these fields in order, each become an unresolved
        // placeholder carrying the name.
        for (String field : List.of("location", "location2", "location3")) {
            String location = string(field(implementation, field));
            if (location.isBlank()) continue;
            JsonObject objective = unresolvedObjective("location_" + index++, "CustomNPCs named location: " + location);
            objective.addProperty("externalLocation", location);
            out.add(objective);
        }
        // Recorded unconditionally, so a location quest is always UNRESOLVED, even with no names
        // found.
        issues.add(issue("UNRESOLVED", sourceId, "objectives.location", "CustomNPCs exposes named locations without coordinates; bind them manually in the Quest Editor."));
    }

    private static void convertItemRewards(Object source, String sourceId, JsonArray out, List<QuestImportPreview.Issue> issues) {
        Object rewards = invoke(source, "getRewards");
        Object items = invoke(rewards, "getItems");
        // Anything other than an array, including null from a failed call, gives length 0 and no
        // item rewards.
        int length = items != null && items.getClass().isArray() ? Array.getLength(items) : 0;
        int rewardIndex = 0;
        for (int i = 0; i < length; i++) {
            Object apiStack = Array.get(items, i);
            Object mcStack = invoke(apiStack, "getMCItemStack");
            // Entries whose conversion doesn't yield a non-empty ItemStack are skipped with no
            // issue.
            if (!(mcStack instanceof ItemStack stack) || stack.isEmpty()) continue;
            Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (itemId == null) {
                issues.add(issue("UNRESOLVED", sourceId, "rewards.item", "Reward item has no registry ID."));
                continue;
            }
            JsonObject reward = new JsonObject();
            reward.addProperty("id", "item_" + rewardIndex++);
            reward.addProperty("type", "lorvifen_rpg_maker:item");
            reward.addProperty("item", itemId.toString());
            reward.addProperty("amount", Math.max(1, stack.getCount()));
            out.add(reward);
            // The reward keeps only item id and count, so a stack with any data components gets a
            // PARTIAL issue, one per such stack.
            if (!stack.getComponentsPatch().isEmpty()) {
                issues.add(issue("PARTIAL", sourceId, "rewards.item", "Reward item NBT was not copied and requires manual verification."));
            }
        }
    }

    /**
     * Returns only non-empty stacks from a Container in slot order; any other value, including
     * null, gives an empty list.
     */
    private static List<ItemStack> containerStacks(Object value) {
        List<ItemStack> out = new ArrayList<>();
        if (value instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack != null && !stack.isEmpty()) out.add(stack);
            }
        }
        return out;
    }

    private static JsonObject objective(String id, String type, int required) {
        JsonObject objective = new JsonObject();
        objective.addProperty("id", id);
        objective.addProperty("type", type);
        objective.addProperty("title", id);
        // Required counts are clamped, so 0 or a negative value becomes 1.
        objective.addProperty("required", Math.max(1, required));
        return objective;
    }

    private static JsonObject unresolvedObjective(String id, String message) {
        JsonObject objective = objective(id, "lorvifen_rpg_maker:external_unresolved", 1);
        // The title set by objective() is replaced with the message so the reason shows in the
        // editor.
        objective.addProperty("title", message);
        objective.addProperty("unresolved", true);
        return objective;
    }

    /**
     * The pack starts with enabled false, empty chapters and questIndex that preview fills in, and
     * a source block marking it as a one-way copy.
     */
    private static JsonObject basePack() {
        JsonObject pack = new JsonObject();
        pack.addProperty("schemaVersion", 1);
        pack.addProperty("id", PACK_ID);
        pack.addProperty("enabled", false);
        pack.addProperty("title", "CustomNPCs Import Draft");
        pack.add("chapters", new JsonArray());
        pack.add("questIndex", new JsonObject());
        JsonObject source = new JsonObject();
        source.addProperty("type", "customnpcs");
        source.addProperty("mode", "one_way_copy");
        pack.add("source", source);
        return pack;
    }

    /**
     * Tries the base first, then base plus an increasing suffix: with "main" and "main_3" both
     * taken and suffix 3, the result is "main_4".
     */
    private static String uniqueId(String base, JsonArray chapters, int suffix) {
        String id = base;
        while (containsChapter(chapters, id)) id = base + "_" + suffix++;
        return id;
    }

    private static boolean containsChapter(JsonArray chapters, String id) {
        for (JsonElement element : chapters) {
            // Expects every chapter object to have an id; preview always sets one before adding
            // the chapter.
            if (element.isJsonObject() && id.equals(element.getAsJsonObject().get("id").getAsString())) return true;
        }
        return false;
    }

    private static String sanitize(String value, String fallback) {
        // Lower-cases, replaces each run of characters outside a-z, 0-9, underscore, dot and dash
        // with one underscore, then trims underscores at the ends: "Main Story!" becomes
        // "main_story_" and then "main_story". Null or blank input gives the fallback.
        String clean = string(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_");
        clean = clean.replaceAll("^_+|_+$", "");
        return clean.isBlank() ? fallback : clean;
    }

    private static QuestImportPreview.Issue issue(String status, String sourceId, String path, String message) {
        return new QuestImportPreview.Issue(status, sourceId, path, message);
    }

    private static boolean hasUnresolved(String sourceId, List<QuestImportPreview.Issue> issues) {
        // Scans the whole shared issue list, so its cost grows with the number of quests already
        // converted.
        return issues.stream().anyMatch(issue -> sourceId.equals(issue.sourceId()) && "UNRESOLVED".equals(issue.status()));
    }

    /**
     * Returns "sha256:" followed by 64 lowercase hex digits, or an empty string if the digest
     * can't be computed.
     */
    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("sha256:");
            // Masking turns a signed byte into 0 to 255 before formatting, so -1 prints as "ff".
            for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Looks up only public no-argument methods, including inherited ones, via getMethod. Any
     * failure returns null, and a null target returns null, which lets calls chain with null
     * falling through to the coercion helpers.
     */
    private static Object invoke(Object target, String method) {
        if (target == null || method == null) return null;
        try {
            Method found = target.getClass().getMethod(method);
            found.setAccessible(true);
            return found.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reads a declared field of any visibility, starting at the runtime class and moving to each
     * superclass until the name is found; access failures return null, as does not finding it
     * anywhere.
     */
    private static Object field(Object target, String name) {
        if (target == null || name == null) return null;
        // Walk up the class hierarchy until the declared field is found.
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    private static List<?> list(Object value) {
        // A List is returned as is, any other Collection is copied into a new list, and any other
        // value gives an empty list.
        if (value instanceof List<?> list) return list;
        if (value instanceof Collection<?> collection) return new ArrayList<>(collection);
        return List.of();
    }

    private static Map<?, ?> map(Object value) {
        // Non-map values, including null, become an empty immutable map.
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    private static int integer(Object value, int fallback) {
        // Numbers are narrowed with intValue, so 3.9 becomes 3. Anything else is parsed from its
        // trimmed text: " 12 " gives 12, while null gives "" and a parse failure returns the
        // fallback.
        if (value instanceof Number number) return number.intValue();
        try { return Integer.parseInt(string(value)); } catch (RuntimeException ignored) { return fallback; }
    }

    private static boolean bool(Object value, boolean fallback) {
        // Only a real Boolean counts; the string "true" or null returns the fallback.
        return value instanceof Boolean bool ? bool : fallback;
    }

    private static String string(Object value) {
        // Null becomes "", any other value its trimmed String.valueOf text.
        return value == null ? "" : String.valueOf(value).trim();
    }
}
