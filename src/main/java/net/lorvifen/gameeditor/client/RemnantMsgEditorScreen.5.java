package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.remnant.RemnantMsgDefinition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Takes the first run of 8 to 16 hex digits that stands as a whole word, so ids embedded in
     * longer text such as "Quest#1A2B3C4D" are still found.
     */
    private static final Pattern FTB_HEX_ID_PATTERN = Pattern.compile("\\b[0-9A-Fa-f]{8,16}\\b");

    private final List<FieldStyle> fieldStyles = new ArrayList<FieldStyle>();
    private final EditorLabelList completeCommand = new EditorLabelList();
    private final Map<String, EditBox> boxes = new LinkedHashMap<String, EditBox>();

    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() { return this.box; }
        int x() { return this.x; }
        int y() { return this.y; }
        int width() { return this.width; }
        int height() { return this.height; }
    }

    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private MultiLineEditBox messageBox;
    private EditBox commandInputBox;
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private int commandPreviewSelectedIndex;
    private boolean commandPreviewGuideOnly;
    private BlueprintRect commandPreviewRect;
    private FtbQuestEntry[] ftbQuestCache;
    private final List<String> commandPreviewSuggestions = new ArrayList<String>();
    private String commandPreviewQuery;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);

    private void acceptCommandCompletion(ClientCommandCompletion.Result result) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignore stale results whose query no longer matches the input box.
        if (result == null || minecraft == null || minecraft.screen != this || !this.isCommandInputFocused()
                || this.commandInputBox == null || !result.query().equals(this.commandPreviewQuery)
                || !result.query().equals(this.currentCommandQuery())) {
            return;
        }
        this.commandPreviewSuggestions.clear();
        this.commandPreviewSuggestions.addAll(result.suggestions());
        this.commandPreviewGuideOnly = false;
        // When completion returns nothing, the usage guide is shown instead if one exists.
        if (this.commandPreviewSuggestions.isEmpty()) {
            this.ensureCommandPreviewGuide();
        }
        this.updateCommandPreviewSelection();
    }

    private void updateCommandPreviewSelection() {
        // Keeps the index inside the list, or 0 when the list is empty.
        this.commandPreviewSelectedIndex = this.commandPreviewSuggestions.isEmpty() ? 0
                : clamp(this.commandPreviewSelectedIndex, 0, this.commandPreviewSuggestions.size() - 1);
    }

    private boolean isCommandInputFocused() {
        return this.commandInputBox != null && this.isFocusedWidget(this.commandInputBox);
    }

    private String currentCommandQuery() {
        String raw = this.commandInputBox == null ? "" : RemnantMsgEditorScreen.getBoxValue(this.commandInputBox);
        String query = raw == null ? "" : raw.stripLeading();
        while (query.startsWith("/")) {
            query = query.substring(1);
        }
        return query;
    }

    /**
     * Adds the guide only when nothing else is listed and the box is focused; guideOnly switches
     * the header text.
     */
    private void ensureCommandPreviewGuide() {
        if (!this.commandPreviewSuggestions.isEmpty() || !this.isCommandInputFocused()) {
            return;
        }
        this.commandPreviewSuggestions.addAll(this.commandUsageGuideSuggestions(this.currentCommandQuery()));
        if (!this.commandPreviewSuggestions.isEmpty()) {
            this.commandPreviewGuideOnly = true;
            this.commandPreviewSelectedIndex = clamp(this.commandPreviewSelectedIndex, 0, this.commandPreviewSuggestions.size() - 1);
        }
    }

    private void applyCommandPreviewSuggestion(String suggestion) {
        if (this.commandInputBox == null || suggestion == null || suggestion.isBlank()) {
            return;
        }
        // A trailing space is added so the next argument starts fresh and the refresh completes
        // the following token.
        String value = suggestion.endsWith(" ") ? suggestion : suggestion + " ";
        RemnantMsgEditorScreen.setBoxValue(this.commandInputBox, value);
        JsonObject action = this.selectedAction();
        if (action != null) {
            // The chosen text goes to both "command" and "value" so either key reads the same
            // command.
            RemnantMsgEditorScreen.put(action, "command", value);
            RemnantMsgEditorScreen.put(action, "value", value);
        }
        // The suggestion list is about to be replaced, so the old index no longer applies.
        this.commandPreviewSelectedIndex = 0;
        this.commandPreviewGuideOnly = false;
        this.refreshCommandPreviewSuggestions();
    }

    private List<String> commandUsageGuideSuggestions(String command) {
        CommandDispatcher<?> dispatcher = this.clientCommandDispatcher();
        Object source = this.clientCommandSource();
        return ClientCommandCompletion.usageGuides(command, dispatcher, source);
    }

    /**
     * Null and blank names are skipped and the rest sorted ignoring case; empty when there is no
     * dispatcher.
     */
    private List<String> rootCommandNames() {
        CommandDispatcher<?> dispatcher = this.clientCommandDispatcher();
        if (dispatcher == null) {
            return List.of();
        }
        ArrayList<String> names = new ArrayList<String>();
        for (CommandNode<?> child : dispatcher.getRoot().getChildren()) {
            if (child == null || child.getName() == null || child.getName().isBlank()) continue;
            names.add(child.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private CommandDispatcher<?> clientCommandDispatcher() {
        Object connection = RemnantMsgEditorScreen.invokeNoArgOptional(Minecraft.getInstance(), "m_91403_", "getConnection");
        if (connection == null) {
            return null;
        }
        // Uses the first public no-arg method that returns a CommandDispatcher without throwing;
        // getMethods has no fixed order, so with several such methods the choice is not
        // guaranteed.
        for (Method method : connection.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || !CommandDispatcher.class.isAssignableFrom(method.getReturnType())) continue;
            try {
                Object result = method.invoke(connection, new Object[0]);
                if (result instanceof CommandDispatcher) {
                    return (CommandDispatcher<?>)result;
                }
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Tries in order: the connection's suggestions provider, any suggestion-like object reachable
     * from the connection, the player's command source stack, a suggestion-like object from the
     * player, and finally the player itself, which may be null.
     */
    private Object clientCommandSource() {
        Object source;
        Object connection = RemnantMsgEditorScreen.invokeNoArgOptional(Minecraft.getInstance(), "m_91403_", "getConnection");
        Object provider = RemnantMsgEditorScreen.invokeNoArgOptional(connection, "m_105137_", "getSuggestionsProvider");
        if (provider != null) {
            return provider;
        }
        provider = this.findCommandSuggestionSource(connection);
        if (provider != null) {
            return provider;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Object player = minecraft == null ? null : minecraft.player;
        Object stack = RemnantMsgEditorScreen.invokeNoArgOptional(player, "m_235130_", "createCommandSourceStack");
        if (stack != null) {
            return stack;
        }
        source = this.findCommandSuggestionSource(player);
        return source != null ? source : player;
    }

    /**
     * Returns the target when its own type matches, otherwise the first non-null value from a
     * public no-arg method whose return type matches.
     */
    private Object findCommandSuggestionSource(Object target) {
        if (target == null) {
            return null;
        }
        if (this.looksLikeCommandSuggestionSource(target.getClass())) {
            return target;
        }
        for (Method method : target.getClass().getMethods()) {
            Object value;
            if (method.getParameterCount() != 0 || method.getReturnType() == Void.TYPE || !this.looksLikeCommandSuggestionSource(method.getReturnType())) continue;
            try {
                value = method.invoke(target, new Object[0]);
                if (value == null) continue;
                return value;
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Matches by class name, then walks interfaces and superclasses recursively; the walk ends
     * when getSuperclass returns null.
     */
    private boolean looksLikeCommandSuggestionSource(Class<?> type) {
        if (type == null) {
            return false;
        }
        String name = type.getName();
        if (name.contains("SuggestionProvider") || name.contains("SharedSuggestionProvider")) {
            return true;
        }
        for (Class iface : type.getInterfaces()) {
            if (!this.looksLikeCommandSuggestionSource((Class<?>)iface)) continue;
            return true;
        }
        return this.looksLikeCommandSuggestionSource(type.getSuperclass());
    }

    /**
     * The width stays between 180 and editorWidth - 32, and x keeps 8px from both edges. Height is
     * 40 to 220; if the panel still overruns the bottom it moves up, e.g. editorHeight 300 and y
     * 270 give h 40 and y 252.
     */
    private void drawCommandPreviewSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.commandInputBox == null || !this.isCommandInputFocused() || this.commandPreviewSuggestions.isEmpty()) {
            // Cleared whenever the popup is hidden so no stale bounds remain from an earlier
            // frame.
            this.commandPreviewRect = null;
            return;
        }
        FieldStyle field = this.fieldStyle(this.commandInputBox);
        int w = Math.min(this.editorWidth() - 32, Math.max(180, field == null ? 240 : field.width()));
        int x = Math.max(8, Math.min(this.editorWidth() - w - 8, field == null ? 24 : field.x()));
        int y = field == null ? 120 : field.y() + field.height() + 4;
        int h = Math.min(220, Math.max(40, this.editorHeight() - y - 8));
        if (y + h > this.editorHeight() - 8) {
            y = Math.max(8, this.editorHeight() - h - 8);
        }
        this.commandPreviewRect = new BlueprintRect(x, y, w, h);
        EditorFlyoutUi.drawPanel(graphics, x, y, w, h);
        String header = this.commandPreviewGuideOnly
                ? LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.command_guide",
                "Command guide - @s = player, @npc = current NPC context")
                : LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.command_preview",
                "Command preview - @s = current player");
        // The header gets at least 10px and at most half the panel, leaving the rest for the list.
        int titleH = Math.min(Math.max(10, h / 2), EditorLabelUi.height(this.font, LorvifenGameEditorText.literal(header), w - 16));
        GuiComponentLabelViewport.draw(graphics, this.font, "remnant.command.header", header, x + 8, y + 6, w - 16, titleH, 0xFF8DB7FF, 1.0f, false, null);
        this.completeCommand.entries(this.commandPreviewSuggestions.stream().map(v -> List.of(LorvifenGameEditorText.literal((String)v))).toList());
        this.completeCommand.bounds(this.font, x + 4, y + titleH + 10, w - 8, Math.max(10, h - titleH - 14));
        this.completeCommand.draw(graphics, this.font, this.commandPreviewSelectedIndex, mouseX, mouseY);
    }

    private FieldStyle fieldStyle(EditBox box) {
        if (box == null) {
            return null;
        }
        for (FieldStyle style : this.fieldStyles) {
            if (style.box() != box) continue;
            return style;
        }
        return null;
    }

    /**
     * The ids keep the sorted order of ftbQuestEntries, so index i refers to the same quest in
     * both.
     */
    private String[] ftbQuestIds() {
        FtbQuestEntry[] entries = this.ftbQuestEntries();
        String[] ids = new String[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            ids[i] = entries[i].id;
        }
        return ids;
    }

    /**
     * Once built, the array is returned as is, even when it is empty, so a lookup made before the
     * quest file was ready is not retried while this screen lives.
     */
    private FtbQuestEntry[] ftbQuestEntries() {
        if (this.ftbQuestCache != null) {
            return this.ftbQuestCache;
        }
        LinkedHashMap<String, FtbQuestEntry> entries = new LinkedHashMap<String, FtbQuestEntry>();
        this.collectRuntimeFtbQuestEntries(entries);
        ArrayList<FtbQuestEntry> sorted = new ArrayList<FtbQuestEntry>(entries.values());
        // Sorted by lower-cased title, using the id when the title is blank, with ties broken by
        // id so the order is stable.
        sorted.sort(Comparator.comparing((FtbQuestEntry entry) -> firstNonBlank(entry.title, entry.id).toLowerCase(Locale.ROOT)).thenComparing(entry -> entry.id));
        this.ftbQuestCache = sorted.toArray(new FtbQuestEntry[0]);
        return this.ftbQuestCache;
    }

    private void collectRuntimeFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        if (!LorvifenPlatform.isModLoaded("ftbquests")) {
            return;
        }
        // Falls back to getAllObjects when collect fails or finds nothing; both paths feed the
        // same map, so ids already added are kept.
        if (!this.tryCollectFtbQuestEntries(entries) || entries.isEmpty()) {
            this.tryCollectFtbAllObjects(entries);
        }
    }

    private boolean tryCollectFtbQuestEntries(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = this.ftbQuestFile();
            if (file == null) {
                return false;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method collectMethod = RemnantMsgEditorScreen.findMethodInHierarchy(file.getClass(), "collect", "collect", Class.class);
            Object collected = collectMethod.invoke(file, questClass);
            if (collected instanceof Iterable) {
                for (Object quest : (Iterable)collected) {
                    this.addFtbQuestObjectEntry(entries, quest);
                }
            }
            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    private void tryCollectFtbAllObjects(Map<String, FtbQuestEntry> entries) {
        try {
            Object file = this.ftbQuestFile();
            if (file == null) {
                return;
            }
            Class<?> questClass = Class.forName("dev.ftb.mods.ftbquests.quest.Quest");
            Method allObjectsMethod = RemnantMsgEditorScreen.findMethodInHierarchy(file.getClass(), "getAllObjects", "getAllObjects", (Class<?>[])new Class[0]);
            Object allObjects = allObjectsMethod.invoke(file, new Object[0]);
            if (allObjects instanceof Iterable) {
                for (Object object : (Iterable)allObjects) {
                    // getAllObjects yields more than quests, so anything not a Quest instance is
                    // skipped.
                    if (!questClass.isInstance(object)) continue;
                    this.addFtbQuestObjectEntry(entries, object);
                }
            }
        }
        catch (Throwable throwable) {
        }
    }

    private Object ftbQuestFile() {
        return ClientFtbQuestAccess.questFile();
    }

    private void addFtbQuestObjectEntry(Map<String, FtbQuestEntry> entries, Object object) {
        String id = this.ftbQuestObjectId(object);
        // Blank ids are dropped and the first entry for an id wins, so a duplicate seen later
        // never replaces its title.
        if (id.isBlank() || entries.containsKey(id)) {
            return;
        }
        entries.put(id, new FtbQuestEntry(id, this.ftbQuestObjectTitle(object)));
    }

    /**
     * Tries getId first, then an "id" field; returns "" when both fail or the value holds no hex
     * id.
     */
    private String ftbQuestObjectId(Object object) {
        if (object == null) {
            return "";
        }
        try {
            Method method = RemnantMsgEditorScreen.findMethodInHierarchy(object.getClass(), "getId", "getId", (Class<?>[])new Class[0]);
            Object id = method.invoke(object, new Object[0]);
            if (id instanceof Number) {
                Number number = (Number)id;
                // Numeric ids become 16 uppercase hex digits, zero-padded, so they match the form
                // cleanFtbQuestId produces, e.g. 255 gives 00000000000000FF; a negative long
                // prints its two's-complement bits, so -1 gives FFFFFFFFFFFFFFFF.
                return String.format(Locale.ROOT, "%016X", number.longValue());
            }
            return this.cleanFtbQuestId(String.valueOf(id));
        }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Field field = RemnantMsgEditorScreen.findFieldInHierarchy(object.getClass(), "id", "id");
                Object id = field.get(object);
                if (id instanceof Number) {
                    Number number = (Number)id;
                    return String.format(Locale.ROOT, "%016X", number.longValue());
                }
                return this.cleanFtbQuestId(String.valueOf(id));
            }
            catch (ReflectiveOperationException | RuntimeException ignored2) {
                return "";
            }
        }
    }

    private String ftbQuestObjectTitle(Object object) {
        // Candidates in priority order; the first that is non-blank after cleaning wins, so a
        // custom title beats the raw or default one.
        String[] parts = new String[]{this.invokeStringNoArg(object, "getCustomTitle"), this.invokeStringNoArg(object, "getRawCustomTitle"), this.invokeStringNoArg(object, "getRawTitle"), this.invokeStringNoArg(object, "getTitle"), this.invokeStringNoArg(object, "getName"), this.invokeStringNoArg(object, "getDisplayName"), this.readStringField(object, "customTitle"), this.readStringField(object, "rawTitle"), this.readStringField(object, "title"), this.readStringField(object, "name")};
        for (String part : parts) {
            String clean = this.cleanDisplayText(part);
            if (clean.isBlank()) continue;
            return clean;
        }
        return "";
    }

    /**
     * Gives "Title [ID]" when the quest has a title, the bare id otherwise, and the raw text
     * unchanged when it holds no hex id.
     */
    private String ftbQuestTitle(String rawId) {
        String id = this.cleanFtbQuestId(rawId);
        if (id.isBlank()) {
            return rawId == null ? "" : rawId;
        }
        for (FtbQuestEntry entry : this.ftbQuestEntries()) {
            if (!id.equals(entry.id)) continue;
            return RemnantMsgEditorScreen.firstNonBlank(entry.title, id) + (entry.title.isBlank() ? "" : " [" + id + "]");
        }
        return id;
    }

    private String cleanFtbQuestId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (id.isBlank()) {
            return "";
        }
        Matcher matcher = FTB_HEX_ID_PATTERN.matcher(id);
        if (!matcher.find()) {
            return "";
        }
        // Upper-casing here plus the zero padding below makes "abcdef12" equal to the numeric form
        // 00000000ABCDEF12, so text and numeric ids compare as the same key.
        String clean = matcher.group().toUpperCase(Locale.ROOT);
        // Left-pad shorter hex ids with zeros to 16 digits.
        return clean.length() < 16 ? String.format(Locale.ROOT, "%16s", clean).replace(' ', '0') : clean;
    }

    private String invokeStringNoArg(Object object, String methodName) {
        if (object == null) {
            return "";
        }
        try {
            Method method = RemnantMsgEditorScreen.findMethodInHierarchy(object.getClass(), methodName, methodName, (Class<?>[])new Class[0]);
            return this.stringifyDisplayValue(method.invoke(object, new Object[0]));
        }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String readStringField(Object object, String fieldName) {
        if (object == null) {
            return "";
        }
        try {
            Field field = RemnantMsgEditorScreen.findFieldInHierarchy(object.getClass(), fieldName, fieldName);
            return this.stringifyDisplayValue(field.get(object));
        }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private String stringifyDisplayValue(Object value) {
        if (value == null) {
            return "";
        }
        String component = RemnantMsgEditorScreen.componentString(value).trim();
        // Falls back to toString when the component text is blank.
        return component.isBlank() ? String.valueOf(value) : component;
    }

    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        // getString is tried first; the first name that resolves decides the result, and a null
        // return gives "".
        for (String name : new String[]{"getString", "m_7532_"}) {
            try {
                Object value = component.getClass().getMethod(name, new Class[0]).invoke(component, new Object[0]);
                return value == null ? "" : String.valueOf(value);
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return String.valueOf(component);
    }

    private String cleanDisplayText(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isBlank()) {
            return "";
        }
        // Strip section-sign formatting codes.
        value = value.replaceAll("(?i)\\x{00A7}[0-9A-FK-OR]", "").trim();
        // Removes one outer pair of braces, e.g. "{Quest}" gives "Quest".
        if (value.length() >= 2 && value.startsWith("{") && value.endsWith("}")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    /**
     * Copies box contents into draftRoot, only for boxes present on the current page. The schema
     * is upgraded first, type is forced to "remnant_msg" on every sync, and legacy keys are
     * removed last.
     */
    private void syncFields() {
        this.ensureModernSchema();
        if (this.boxes.containsKey("id")) {
            // The id falls back to the draft's current id, then to the loaded file name passed
            // through stripJson, and is always sanitized.
            this.putString("id", RemnantMsgDefinition.sanitizeId(this.rawFieldOr("id", this.string("id", RemnantMsgEditorScreen.stripJson(this.loadedFile)))));
        }
        if (this.boxes.containsKey("name")) {
            this.putString("name", this.rawFieldOr("name", this.string("name", "Remnant Message")).trim());
        }
        if (this.boxes.containsKey("gui")) {
            this.putString("gui", RemnantMsgDefinition.ensureJson(this.rawFieldOr("gui", this.string("gui", "default_remnant_msg_gui.json"))));
        }
        if (this.messageBox != null) {
            this.syncMessageBoxText();
        }
        if ("use_conditions".equals(this.page)) {
            this.writeConditionFields(this.selectedCondition(true));
        } else if ("message_conditions".equals(this.page)) {
            this.writeConditionFields(this.selectedCondition(false));
        } else if ("message_actions".equals(this.page)) {
            this.writeActionFields(this.selectedAction());
        }
        this.draftRoot.addProperty("type", "remnant_msg");
        this.removeLegacyKeys();
    }

    /**
     * The snapshot is the pretty-printed draft; defaults named after the loaded file stand in when
     * the draft is null.
     */
    private String currentUndoSnapshot() {
        return GSON.toJson(this.draftRoot == null ? RemnantMsgDefinition.defaults(RemnantMsgEditorScreen.stripJson(this.loadedFile)) : this.draftRoot);
    }

    private void undoEditorChange() {
        // Syncing first puts text typed into the boxes into the snapshot, so undo does not drop
        // edits not yet written to the draft.
        this.syncFields();
        this.restoreUndoSnapshot(this.undoHistory.undo(this.currentUndoSnapshot()));
    }

    private void redoEditorChange() {
        this.syncFields();
        this.restoreUndoSnapshot(this.undoHistory.redo(this.currentUndoSnapshot()));
    }
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    /**
     * Null id or title become "" so callers such as ftbQuestTitle can call isBlank without a null
     * check.
     */
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

}
