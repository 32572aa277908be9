/*
 * Reads and drives a player's quest progress in the optional ftbquests mod by reflection only, so
 * this code links and runs whether or not that mod is present. The public entry points resolve a
 * quest from a textual id, and for task calls a task by list position or id. They then either
 * query the state through objectState, or force progress on the player's team data, flush it and
 * re-read the state. Most reflective failures are caught and become false or null, so callers see
 * "not satisfied" rather than an exception.
 */
package net.lorvifen.gameeditor.api.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenPlatform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class QuestCompatService {
    /**
     * Checked through isLoaded by teamData and quest before any reflective lookup, so an absent
     * mod short-circuits to null or false.
     */
    private static final String MOD_ID = "ftbquests";

    private QuestCompatService() {
    }

    public static boolean isLoaded() {
        return LorvifenPlatform.isModLoaded(MOD_ID);
    }

    /**
     * Returns false when the id does not resolve to a quest; otherwise the op is read by
     * objectState, where an unknown op means "completed".
     */
    public static boolean questState(ServerPlayer player, String questId, String op) {
        Object quest = quest(questId);
        return quest != null && objectState(player, quest, op);
    }

    /**
     * taskIndex is tried as a position in the quest's task list first and as a task id second (see
     * task); an unresolved quest makes task return null.
     */
    public static boolean taskState(ServerPlayer player, String questId, int taskIndex, String op) {
        Object task = task(quest(questId), taskIndex);
        return task != null && objectState(player, task, op);
    }

    /**
     * Returns true at once if the task already reads as completed, so repeat calls write nothing.
     * Otherwise it forces progress, saves, and reports the re-read state, which stays false when
     * the team may not start this quest's tasks.
     */
    public static boolean completeTask(ServerPlayer player, String questId, int taskIndex) {
        Object quest = quest(questId);
        Object task = task(quest, taskIndex);
        Object team = teamData(player);
        if (quest == null || task == null || team == null) return false;
        try {
            if (objectState(player, task, "completed")) return true;
            completeTaskObject(team, quest, task);
            flush(team);
            return objectState(player, task, "completed");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Forces progress on the whole quest through a ProgressChange built for this player, then asks
     * the team data to check auto-completion for the quest before saving and re-reading the
     * completed state.
     */
    public static boolean completeQuest(ServerPlayer player, String questId) {
        Object quest = quest(questId);
        Object team = teamData(player);
        if (quest == null || team == null) return false;
        try {
            if (objectState(player, quest, "completed")) return true;
            // getMethod matches exact declared parameter types, so these Class objects must be the
            // mod's own types, looked up by name because they are not compile-time dependencies.
            Class<?> teamClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");
            Class<?> progressChangeClass = Class.forName("dev.ftb.mods.ftbquests.util.ProgressChange");
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            quest.getClass().getMethod("forceProgress", teamClass, progressChangeClass).invoke(quest, team, progressChange(player, quest));
            team.getClass().getMethod("checkAutoCompletion", questClass).invoke(team, quest);
            flush(team);
            return objectState(player, quest, "completed");
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Sets the task's progress to its maximum and marks it completed explicitly only under the
     * guard below, then runs the team's auto-completion check for the quest.
     */
    private static void completeTaskObject(Object team, Object quest, Object task) throws ReflectiveOperationException {
        Class<?> taskClass = Class.forName("dev.ftb.mods.ftbquests.quest.task.Task");
        Class<?> questObjectClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObject");
        Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
        boolean canStartTasks = (boolean) team.getClass().getMethod("canStartTasks", questClass).invoke(team, quest);
        // When the team may not start this quest's tasks nothing is written, and completeTask's
        // final re-read reports false.
        if (!canStartTasks) return;

        long maxProgress = ((Number) task.getClass().getMethod("getMaxProgress").invoke(task)).longValue();
        team.getClass().getMethod("setProgress", taskClass, long.class).invoke(team, task, maxProgress);
        boolean dependenciesComplete = (boolean) team.getClass().getMethod("areDependenciesComplete", questClass).invoke(team, quest);
        boolean completed = (boolean) team.getClass().getMethod("isCompleted", questObjectClass).invoke(team, task);
        // Example: a task with getMaxProgress 0 gets progress 0 and is not marked here; only
        // checkAutoCompletion and later reads can make it completed.
        if (maxProgress > 0L && dependenciesComplete && !completed) {
            team.getClass().getMethod("markTaskCompleted", taskClass).invoke(team, task);
        }
        team.getClass().getMethod("checkAutoCompletion", questClass).invoke(team, quest);
    }

    /**
     * Combines the team's isCompleted and isStarted flags and, for tasks only, also derives both
     * from raw progress. Returns false when the team is missing or reflection fails, for every op
     * including "not_started".
     */
    private static boolean objectState(ServerPlayer player, Object object, String op) {
        Object team = teamData(player);
        if (team == null || object == null) return false;
        try {
            Class<?> questObject = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObject");
            boolean completed = (boolean) team.getClass().getMethod("isCompleted", questObject).invoke(team, object);
            boolean started = (boolean) team.getClass().getMethod("isStarted", questObject).invoke(team, object);
            long progress = -1L;
            long maxProgress = -1L;
            boolean dependenciesComplete = true;
            // Tasks are recognised by the runtime class's package prefix because the Task type is
            // not linked at compile time; quests and other objects keep the plain flags.
            if (object.getClass().getName().startsWith("dev.ftb.mods.ftbquests.quest.task.")) {
                Class<?> taskClass = Class.forName("dev.ftb.mods.ftbquests.quest.task.Task");
                Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
                Object quest = object.getClass().getMethod("getQuest").invoke(object);
                progress = ((Number) team.getClass().getMethod("getProgress", taskClass).invoke(team, object)).longValue();
                maxProgress = ((Number) object.getClass().getMethod("getMaxProgress").invoke(object)).longValue();
                dependenciesComplete = (boolean) team.getClass().getMethod("areDependenciesComplete", questClass).invoke(team, quest);
                // A read can write here: a task whose progress reached its maximum while
                // dependencies are complete, but is not yet marked, gets marked and saved.
                if (!completed && dependenciesComplete && maxProgress > 0L && progress >= maxProgress) {
                    team.getClass().getMethod("markTaskCompleted", taskClass).invoke(team, object);
                    flush(team);
                    completed = (boolean) team.getClass().getMethod("isCompleted", questObject).invoke(team, object);
                }
                // Example: progress 5 of max 5 with dependencies complete reads as completed even
                // if marking did not stick; progress 3 of 10 reads as started through progress >
                // 0.
                completed = completed || (dependenciesComplete && maxProgress > 0L && progress >= maxProgress);
                started = started || progress > 0L;
            }
            return switch (normalizeOp(op)) {
                case "started" -> started;
                case "not_started" -> !started;
                case "not_completed" -> !completed;
                default -> completed;
            };
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * setReset and withNotifications are applied to the value each call returns, so the chained
     * result, not the constructed instance, is what forceProgress receives.
     */
    private static Object progressChange(ServerPlayer player, Object object) throws ReflectiveOperationException {
        Object file = questFile();
        Class<?> progressChangeClass = Class.forName("dev.ftb.mods.ftbquests.util.ProgressChange");
        Constructor<?> constructor = progressChangeClass.getConstructor(
                Class.forName("dev.ftb.mods.ftbquests.quest.BaseQuestFile"),
                Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase"),
                UUID.class);
        Object change = constructor.newInstance(file, object, player.getUUID());
        change = progressChangeClass.getMethod("setReset", boolean.class).invoke(change, false);
        return progressChangeClass.getMethod("withNotifications").invoke(change);
    }

    private static Object teamData(ServerPlayer player) {
        if (!isLoaded() || player == null) return null;
        try {
            Class<?> teamDataClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");
            // The static TeamData.get is looked up with the Player parameter type because
            // getMethod needs the declared type, not ServerPlayer.
            return teamDataClass.getMethod("get", Player.class).invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object quest(String questId) {
        if (!isLoaded()) return null;
        long id = parseQuestId(questId);
        // Long.MIN_VALUE is the sentinel parseQuestId returns for anything it cannot read.
        if (id == Long.MIN_VALUE) return null;
        try {
            Object file = questFile();
            return file == null ? null : file.getClass().getMethod("getQuest", long.class).invoke(file, id);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Example for a quest with 3 tasks: taskIndex 2 returns the third task. taskIndex 7 or -1 is
     * looked up as a task id instead and kept only if that task's quest is this same quest object,
     * compared by identity.
     */
    private static Object task(Object quest, int taskIndex) {
        if (quest == null) return null;
        List<?> tasks = taskList(quest);
        if (taskIndex >= 0 && taskIndex < tasks.size()) return tasks.get(taskIndex);
        Object byId = taskById(taskIndex);
        return byId != null && taskQuest(byId) == quest ? byId : null;
    }

    private static List<?> taskList(Object quest) {
        if (quest == null) return List.of();
        try {
            Object value = quest.getClass().getMethod("getTasksAsList").invoke(quest);
            // Any non-List result counts as no tasks, which sends task() straight to the id
            // lookup.
            return value instanceof List<?> tasks ? tasks : List.of();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Reads the public static INSTANCE field of the server quest file; null if the class or field
     * is absent or unset.
     */
    private static Object questFile() {
        try {
            Class<?> fileClass = Class.forName("dev.ftb.mods.ftbquests.quest.ServerQuestFile");
            Field field = fileClass.getField("INSTANCE");
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object taskById(long taskId) {
        try {
            Object file = questFile();
            return file == null ? null : file.getClass().getMethod("getTask", long.class).invoke(file, taskId);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Object taskQuest(Object task) {
        try {
            return task == null ? null : task.getClass().getMethod("getQuest").invoke(task);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Runs after each write; because its failures are swallowed, the completion methods re-read
     * state afterwards instead of trusting this call.
     */
    private static void flush(Object team) {
        try {
            team.getClass().getMethod("markDirty").invoke(team);
            team.getClass().getMethod("saveIfChanged").invoke(team);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Saving is best effort.
        }
    }

    /**
     * Accepts "0x"-prefixed hex, bare hex of 8 to 16 digits, or decimal, in that order. Example:
     * "12345678" matches the hex pattern and is parsed as hex, "1234" has only 4 digits and is
     * parsed as decimal 1234, and "xyz" fails parseLong and yields Long.MIN_VALUE.
     */
    private static long parseQuestId(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isBlank()) return Long.MIN_VALUE;
        try {
            if (clean.startsWith("0x") || clean.startsWith("0X")) return parseFtbHexId(clean.substring(2));
            if (clean.matches("[0-9A-Fa-f]{8,16}")) return parseFtbHexId(clean);
            return Long.parseLong(clean);
        } catch (NumberFormatException | ReflectiveOperationException ignored) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Delegates to the mod's static parseHexId and accepts only a present Optional holding a
     * Number; anything else yields the Long.MIN_VALUE sentinel.
     */
    private static long parseFtbHexId(String clean) throws ReflectiveOperationException {
        Class<?> questObjectBase = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase");
        Object result = questObjectBase.getMethod("parseHexId", String.class).invoke(null, clean);
        if (result instanceof Optional<?> optional && optional.isPresent()) {
            Object value = optional.get();
            return value instanceof Number number ? number.longValue() : Long.MIN_VALUE;
        }
        return Long.MIN_VALUE;
    }

    /**
     * Example: " Not_Started " becomes "not_started", while null, blank or unknown text becomes
     * "completed".
     */
    private static String normalizeOp(String op) {
        String clean = op == null ? "" : op.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "started", "not_started", "not_completed" -> clean;
            default -> "completed";
        };
    }
}
