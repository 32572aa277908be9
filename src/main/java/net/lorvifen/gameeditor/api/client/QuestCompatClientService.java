package net.lorvifen.gameeditor.api.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.client.ClientFtbQuestAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client side of the FTB Quests compatibility (QuestCompatService is the server side): the quest
 * catalog of the quest file synced to this client, its search, and the quest picker. All access
 * to FTB Quests is reflective; a failure gives an empty catalog, never an exception.
 */
public final class QuestCompatClientService {
    private static final String MOD_ID = "ftbquests";
    private static final String QUEST_CLASS = "dev.ftb.mods.ftbquests.quest.Quest";

    private QuestCompatClientService() {
    }

    public enum CatalogState { READY, MOD_NOT_LOADED, SYNC_UNAVAILABLE, EMPTY }

    /** What a search compares: the quest's name or its hex id. */
    public enum SearchMode {
        NAME, ID;

        public SearchMode next() {
            return this == NAME ? ID : NAME;
        }
    }

    /**
     * A quest: its id as 16 upper-case hex digits, its title (the id when untitled) and its
     * chapter's title ("" without one).
     */
    public record QuestEntry(String id, String displayName, String contextLabel) {
    }

    public record Catalog(CatalogState state, List<QuestEntry> entries) {
    }

    public static boolean isLoaded() {
        return LorvifenPlatform.isModLoaded(MOD_ID);
    }

    /** The quests sorted by chapter, then title, then id. */
    public static Catalog catalog() {
        if (!isLoaded()) return new Catalog(CatalogState.MOD_NOT_LOADED, List.of());
        Object file = ClientFtbQuestAccess.questFile();
        if (file == null) return new Catalog(CatalogState.SYNC_UNAVAILABLE, List.of());
        Map<String, QuestEntry> entries = new LinkedHashMap<>();
        try {
            Class<?> questClass = Class.forName(QUEST_CLASS);
            Object quests = invoke(file, "collect", new Class<?>[] {Class.class}, questClass);
            if (quests == null) quests = invoke(file, "getAllObjects", new Class<?>[0]);
            if (quests instanceof Iterable<?> iterable) {
                for (Object quest : iterable) {
                    if (!questClass.isInstance(quest)) continue;
                    String id = id(quest);
                    if (id.isBlank() || entries.containsKey(id)) continue;
                    String title = title(quest);
                    entries.put(id, new QuestEntry(id, title.isBlank() ? id : title, title(invoke(quest, "getChapter", new Class<?>[0]))));
                }
            }
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return new Catalog(CatalogState.SYNC_UNAVAILABLE, List.of());
        }
        List<QuestEntry> sorted = new ArrayList<>(entries.values());
        sorted.sort(Comparator.comparing(QuestEntry::contextLabel, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(QuestEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(QuestEntry::id));
        return new Catalog(sorted.isEmpty() ? CatalogState.EMPTY : CatalogState.READY, List.copyOf(sorted));
    }

    /** The entries matching the query in the mode, in order, at most limit of them. */
    public static List<QuestEntry> filter(List<QuestEntry> entries, String query, SearchMode mode, int limit) {
        List<QuestEntry> result = new ArrayList<>();
        if (entries == null) return result;
        for (QuestEntry entry : entries) {
            if (result.size() >= Math.max(0, limit)) break;
            if (matches(entry.id(), entry.displayName() + " " + entry.contextLabel(), query, mode)) result.add(entry);
        }
        return result;
    }

    /**
     * A blank query matches everything. In ID mode the query, without a "0x" prefix, must occur
     * in the id; in NAME mode it must occur in the display text. Case is ignored.
     */
    public static boolean matches(String id, String display, String query, SearchMode mode) {
        String clean = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (clean.isEmpty()) return true;
        if (mode == SearchMode.ID) {
            if (clean.startsWith("0x")) clean = clean.substring(2);
            return (id == null ? "" : id).toLowerCase(Locale.ROOT).contains(clean);
        }
        return (display == null ? "" : display).toLowerCase(Locale.ROOT).contains(clean);
    }

    /** Opens the quest picker over parent; a picked id goes to onSelect. */
    public static void openQuestPicker(Screen parent, String current, Consumer<String> onSelect) {
        Minecraft.getInstance().setScreen(new QuestCompatPickerScreen(parent, current, onSelect));
    }

    private static String id(Object quest) {
        Object id = invoke(quest, "getId", new Class<?>[0]);
        return id instanceof Number number ? String.format(Locale.ROOT, "%016X", number.longValue()) : "";
    }

    /** The object's title as shown: a component's text or a plain string, trimmed; "" without one. */
    private static String title(Object object) {
        if (object == null) return "";
        for (String method : new String[] {"getTitle", "getRawTitle"}) {
            Object value = invoke(object, method, new Class<?>[0]);
            String text = value instanceof Component component ? component.getString() : value == null ? "" : value.toString();
            if (!text.isBlank()) return text.trim();
        }
        return "";
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... arguments) {
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod(name, types);
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
