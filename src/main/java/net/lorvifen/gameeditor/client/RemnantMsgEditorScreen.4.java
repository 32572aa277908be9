package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.QuestCompatClientService;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueConditionPanel;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.remnant.RemnantMsgActionPanel;
import net.lorvifen.gameeditor.remnant.RemnantMsgConditionPanel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

/**
 * Editor screen for remnant messages. Among other things it provides the select
 * flyout (value lists, search, titles and row layout) and the command preview
 * popup that suggests and applies command completions while typing.
 */
public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();

    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();

    /**
     * Points at popupLabels only while the select flyout is being drawn.
     */
    private EditorOwnerTextFlow activeLabels = baseLabels;

    private final EditorLabelList completeSelect = new EditorLabelList();

    private final EditorLabelList completeCommand = new EditorLabelList();

    private final List<SelectRow> selectRows = new ArrayList<>();

    private final Map<String, EditBox> boxes = new LinkedHashMap<>();

    private EditBox selectSearchBox;

    private EditBox commandInputBox;

    private final ClientCommandCompletion commandCompletion = new ClientCommandCompletion();

    private String page = "message";

    private String selectFlyoutKey = "";

    private String selectFlyoutSearch = "";

    private QuestCompatClientService.SearchMode ftbQuestSearchMode = QuestCompatClientService.SearchMode.NAME;

    private int selectFlyoutY;

    private int selectFlyoutScroll;

    private int commandPreviewSelectedIndex;

    /**
     * In guide-only mode suggestions are shown and can be selected, but never inserted into the
     * input.
     */
    private boolean commandPreviewGuideOnly;

    private BlueprintRect selectFlyoutRect;

    private BlueprintRect commandPreviewRect;

    private final List<String> commandPreviewSuggestions = new ArrayList<>();

    /**
     * The query the current suggestions were built for. Null means they must be rebuilt on the
     * next refresh.
     */
    private String commandPreviewQuery;

    private void refreshSelectSearch() {
        if (selectSearchBox == null || selectFlyoutKey.isBlank()) {
            return;
        }
        // Quest keys skip live filtering while typing; their search only changes through
        // commitSelectSearch, because quest matching goes through QuestCompatClientService and its
        // lists can be large.
        if (isFtbQuestSelectKey(
                selectFlyoutKey
        )) {
            return;
        }
        final String next = getBoxValue(
                selectSearchBox
        );
        // Returning when the text is unchanged keeps every call from rebuilding the screen and
        // resetting the scroll position.
        if (Objects.equals(
                next,
                selectFlyoutSearch
        )) {
            return;
        }
        selectFlyoutSearch = next == null ? "" : next;
        selectFlyoutScroll = 0;
        // init() rebuilds the widgets, so the old search box is replaced. Focus has to be put back
        // on the new box taken from the map, or typing would stop after the first changed
        // character.
        init(
        );
        final EditBox nextBox = boxes.get(
                "selectSearch"
        );
        if (nextBox != null) {
            invokeFocus(
                    nextBox
            );
            setWidgetFocused(
                    nextBox,
                    true
            );
        }
    }

    private String currentSelectValue(String key) {
        // The "use_conditions" page edits a separate condition list, which is chosen by the
        // boolean passed here.
        final JsonObject condition = selectedCondition(
                "use_conditions".equals(
                        page
                )
        );
        final JsonObject action = selectedAction(
        );
        return switch (key) {
            case "condition.type" -> condition == null ? "tag" : conditionType(condition);
            case "condition.op" -> condition == null ? "has" : conditionOp(condition);
            case "condition.scope" ->
                    condition == null ? "player" : DialogueConditionPanel.normalizeScope(string(
                            condition,
                            "scope",
                            "player"
                    ));
            case "condition.valueType" ->
                    condition == null ? "auto" : DialogueConditionPanel.normalizeValueType(string(
                            condition,
                            "valueType",
                            "auto"
                    ));
            case "condition.key" -> condition == null ? "" : string(
                    condition,
                    "key",
                    ""
            );
            // Faction and advancement prefer their dedicated field and fall back to "key". This
            // matches how applySelectValue writes both fields.
            case "condition.faction" ->
                    condition == null ? "" : firstNonBlank(string(
                            condition,
                            "faction",
                            ""
                    ), string(
                            condition,
                            "key",
                            ""
                    ));
            case "condition.advancement" -> condition == null ? "" : firstNonBlank(string(
                    condition,
                    "advancement",
                    ""
            ), string(
                    condition,
                    "key",
                    ""
            ));
            case "condition.quest" -> condition == null ? "" : string(
                    condition,
                    "quest",
                    ""
            );
            case "action.type" -> action == null ? "command" : actionType(action);
            case "action.op" -> action == null ? "run" : actionOp(action);
            case "action.itemId" -> action == null ? "" : string(
                    action,
                    "itemId",
                    ""
            );
            case "action.faction" -> action == null ? "" : string(
                    action,
                    "faction",
                    ""
            );
            case "action.advancement" -> action == null ? "" : string(
                    action,
                    "advancement",
                    ""
            );
            case "action.quest" -> action == null ? "" : string(
                    action,
                    "quest",
                    ""
            );
            default -> "";
        };
    }

    private String[] selectValues(String key) {
        final JsonObject condition = selectedCondition(
                "use_conditions".equals(
                        page
                )
        );
        final JsonObject action = selectedAction(
        );
        return switch (key) {
            case "condition.type" ->
                    withCurrent(currentSelectValue(key), RemnantMsgConditionPanel.typeValues(true));
            case "condition.op" -> withCurrent(currentSelectValue(key), conditionOps(condition == null ? "tag" : conditionType(condition)));
            case "condition.scope" ->
                    withCurrent(currentSelectValue(key), DialogueConditionPanel.scopeValues("cnpc_stored_data"));
            case "condition.valueType" ->
                    withCurrent(currentSelectValue(key), DialogueConditionPanel.valueTypeValues("cnpc_stored_data"));
            case "action.type" ->
                    withCurrent(currentSelectValue(key), RemnantMsgActionPanel.typeValues(true));
            case "action.op" -> withCurrent(currentSelectValue(key), actionOps(action == null ? "command" : actionType(action)));
            case "condition.key", "action.itemId" -> withCurrent(currentSelectValue(key), itemSelectValues());
            case "condition.faction", "action.faction" ->
                    withCurrent(currentSelectValue(key), factionSelectValues());
            case "condition.advancement", "action.advancement" ->
                    withCurrent(currentSelectValue(key), EditorValueProvider.advancementIds());
            case "condition.quest", "action.quest" -> withCurrent(currentSelectValue(key), ftbQuestIds());
            default -> withCurrent(currentSelectValue(key), new String[0]);
        };
    }

    private String[] filteredSelectValues(String[] values) {
        final String query = selectFlyoutSearch == null ? "" : selectFlyoutSearch.trim().toLowerCase(
                Locale.ROOT
        );
        if (query.isBlank()) {
            // With a blank query the given array itself is returned, not a copy, and null becomes
            // an empty array.
            return values == null ? new String[0] : values;
        }
        final List<String> out = new ArrayList<>(
        );
        if (values != null) {
            for (final String value : values) {
                final String clean = value == null ? "" : value;
                final String display = displaySelectValue(
                        selectFlyoutKey,
                        clean
                );
                // Quest values are matched by the helper according to the ID or Name search mode.
                // Other values match when the query is a case-insensitive substring of either the
                // raw id or its display text.
                final boolean matches = isFtbQuestSelectKey(
                        selectFlyoutKey
                ) ? QuestCompatClientService.matches(
                        clean,
                        display,
                        query,
                        ftbQuestSearchMode
                ) : clean.toLowerCase(
                        Locale.ROOT
                ).contains(
                        query
                ) || display.toLowerCase(
                        Locale.ROOT
                ).contains(
                        query
                );
                if (matches) {
                    out.add(
                            clean
                    );
                    // Only quest lists stop at 160 matches. Other lists return every match.
                    if (selectFlyoutKey.contains(
                            "quest"
                    ) && out.size(
                    ) >= 160) {
                        break;
                    }
                }
            }
        }
        return out.toArray(
                new String[0]
        );
    }

    private String displaySelectValue(String key, String value) {
        final String clean = value == null ? "" : value.trim(
        );
        if (clean.isBlank()) {
            return "";
        }
        if (key.contains(
                "item"
        )) {
            return itemDisplay(
                    clean
            );
        }
        if (key.contains(
                "faction"
        )) {
            return factionDisplay(
                    clean
            );
        }
        if (key.contains(
                "quest"
        )) {
            return ftbQuestTitle(
                    clean
            );
        }
        return clean;
    }

    private void applySelectValue(String key, String value) {
        final String clean = value == null ? "" : value.trim(
        );
        // Keys starting with "condition." edit the selected condition. Every other key is treated
        // as an action key. With no selection the value is dropped silently.
        if (key.startsWith(
                "condition."
        )) {
            final JsonObject condition = selectedCondition(
                    "use_conditions".equals(
                            page
                    )
            );
            if (condition == null) {
                return;
            }
            switch (key) {
                // Changing the condition type resets the type-specific fields, so the type must be
                // written before applyConditionDefaults reads it.
                case "condition.type" -> {
                    put(
                            condition,
                            "type",
                            clean
                    );
                    applyConditionDefaults(
                            condition
                    );
                }
                case "condition.op" -> put(
                        condition,
                        "op",
                        clean
                );
                case "condition.scope" -> put(
                        condition,
                        "scope",
                        DialogueConditionPanel.normalizeScope(
                                clean
                        )
                );
                case "condition.valueType" -> put(
                        condition,
                        "valueType",
                        DialogueConditionPanel.normalizeValueType(
                                clean
                        )
                );
                case "condition.key" -> put(
                        condition,
                        "key",
                        clean
                );
                // Faction and advancement values are also mirrored into "key". The reader in
                // currentSelectValue falls back to "key" when the dedicated field is blank, so
                // both stay consistent.
                case "condition.faction" -> {
                    put(
                            condition,
                            "faction",
                            clean
                    );
                    put(
                            condition,
                            "key",
                            clean
                    );
                }
                case "condition.advancement" -> {
                    put(
                            condition,
                            "advancement",
                            clean
                    );
                    put(
                            condition,
                            "key",
                            clean
                    );
                }
                case "condition.quest" -> put(
                        condition,
                        "quest",
                        clean
                );
                default -> {
                }
            }
            return;
        }
        final JsonObject action = selectedAction(
        );
        if (action == null) {
            return;
        }
        switch (key) {
            // The type is written before applyActionDefaults so that the defaults match the new
            // type.
            case "action.type" -> {
                put(
                        action,
                        "type",
                        clean
                );
                applyActionDefaults(
                        action
                );
            }
            // The field that holds the op depends on the action type, so the type must already be
            // set before an op is applied.
            case "action.op" -> put(
                    action,
                    actionOpKey(
                            actionType(
                                    action
                            )
                    ),
                    clean
            );
            case "action.itemId" -> put(
                    action,
                    "itemId",
                    clean
            );
            case "action.faction" -> put(
                    action,
                    "faction",
                    clean
            );
            case "action.advancement" -> put(
                    action,
                    "advancement",
                    clean
            );
            case "action.quest" -> put(
                    action,
                    "quest",
                    clean
            );
            default -> {
            }
        }
    }

    private String[] itemSelectValues() {
        // Inventory currency items come first, then all other item ids. The set removes repeats
        // and drops blank ids.
        final Set<String> ids = new LinkedHashSet<>(
        );
        for (final EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems(
        )) {
            if (entry != null && entry.itemId(
            ) != null && !entry.itemId(
            ).isBlank()) {
                ids.add(
                        entry.itemId(
                        )
                );
            }
        }
        for (final String id : EditorValueProvider.itemIds(
        )) {
            if (id != null && !id.isBlank()) {
                ids.add(
                        id
                );
            }
        }
        return ids.toArray(
                new String[0]
        );
    }

    private String itemDisplay(String itemId) {
        final String clean = itemId == null ? "" : itemId.trim(
        );
        for (final EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems(
        )) {
            if (entry != null && clean.equals(
                    entry.itemId(
                    )
            )) {
                final String name = firstNonBlank(
                        entry.displayName(
                        ),
                        clean
                );
                // Shows "name [id]" when the inventory entry has a distinct display name.
                // Otherwise only the trimmed id is shown, as it is for ids not found among the
                // inventory items.
                return name.equals(
                        clean
                ) ? clean : name + " [" + clean + "]";
            }
        }
        return clean;
    }

    private String[] factionSelectValues() {
        final List<FactionSelectEntry> entries = factionSelectEntries(
        );
        // Ids are kept as decimal strings, because the select values and stored fields are
        // strings.
        final String[] ids = new String[entries.size(
        )];
        for (int i = 0; i < entries.size(
        ); i++) {
            ids[i] = String.valueOf(
                    entries.get(
                            i
                    ).id(
                    )
            );
        }
        return ids;
    }

    private String factionDisplay(String value) {
        final String clean = value == null ? "" : value.trim(
        );
        for (final FactionSelectEntry entry : factionSelectEntries(
        )) {
            // A faction matches by its numeric id as text or by its name, ignoring case. A blank
            // name displays as the id alone. Unknown values are returned trimmed.
            if (clean.equals(
                    String.valueOf(
                            entry.id(
                            )
                    )
            ) || clean.equalsIgnoreCase(
                    entry.name(
                    )
            )) {
                return entry.name(
                ).isBlank() ? String.valueOf(
                        entry.id(
                        )
                ) : entry.name(
                ) + " [" + entry.id(
                ) + "]";
            }
        }
        return clean;
    }

    private List<FactionSelectEntry> factionSelectEntries() {
        final List<FactionSelectEntry> entries = new ArrayList<>(
        );
        for (final CustomNpcFactionCatalog.Entry faction : CustomNpcFactionCatalog.entries(
        )) {
            entries.add(
                    new FactionSelectEntry(
                            faction.id(
                            ),
                            faction.name(
                            )
                    )
            );
        }
        // Factions are ordered by numeric id, then by name ignoring case, so ids and the display
        // lookup see the same order.
        entries.sort(
                Comparator.comparingInt(FactionSelectEntry::id
                ).thenComparing(
                        FactionSelectEntry::name,
                        String.CASE_INSENSITIVE_ORDER
                )
        );
        return entries;
    }

    /**
     * Wide keys use 30-pixel rows to fit two text lines. The others use 24.
     */
    private int selectRowHeight(String key) {
        return wideSelectKey(
                key
        ) ? 30 : 24;
    }

    private boolean wideSelectKey(String key) {
        final String clean = key == null ? "" : key;
        return clean.contains(
                "item"
        ) || clean.contains(
                "faction"
        ) || clean.contains(
                "advancement"
        ) || clean.contains(
                "quest"
        );
    }

    /**
     * Without a flyout rectangle, 6 rows are assumed. Otherwise 90 pixels are reserved for the
     * title and search area, and the rest is divided by the row height. For example, a height of
     * 270 gives 180 / 30 = 6 wide rows or 180 / 24 = 7 normal rows, never fewer than 1. The result
     * is also capped by count, and negative counts become 0.
     */
    private int selectVisibleRows(int count) {
        int max = 6;
        if (selectFlyoutRect != null) {
            max = Math.max(
                    1,
                    (selectFlyoutRect.height(
                    ) - 90) / selectRowHeight(
                            selectFlyoutKey
                    )
            );
        }
        return Math.min(
                max,
                Math.max(
                        0,
                        count
                )
        );
    }

    /**
     * Any key containing "quest" counts as an FTB quest key, including both condition.quest and
     * action.quest.
     */
    private boolean isFtbQuestSelectKey(String key) {
        return key != null && key.contains(
                "quest"
        );
    }

    private String ftbQuestSearchModeLabel() {
        // The label falls back to the plain text "ID" or "Name" when no translation exists.
        return ftbQuestSearchMode == QuestCompatClientService.SearchMode.ID
                ? LorvifenGameEditorText.translateOrFallback(
                "lorvifen.editor.quest_search.mode.id",
                "ID"
        ) : LorvifenGameEditorText.translateOrFallback(
                "lorvifen.editor.quest_search.mode.name",
                "Name"
        );
    }

    /**
     * Unlike the live refresh, this always rebuilds and resets the scroll, even if the text is
     * unchanged. The search box is refocused afterwards because init() replaces it.
     */
    private void commitSelectSearch() {
        selectFlyoutSearch = getBoxValue(
                selectSearchBox
        );
        selectFlyoutScroll = 0;
        init(
        );
        focusSelectSearchBox(
        );
    }

    private void focusSelectSearchBox() {
        final EditBox nextBox = boxes.get(
                "selectSearch"
        );
        if (nextBox != null) {
            invokeFocus(
                    nextBox
            );
            setWidgetFocused(
                    nextBox,
                    true
            );
        }
    }

    /**
     * The list starts 66 pixels below the flyout top. Before the rectangle exists, the stored
     * flyout y is used instead.
     */
    private int selectRowY() {
        return selectFlyoutRect == null ? selectFlyoutY + 66 : selectFlyoutRect.y(
        ) + 66;
    }

    /**
     * Builds the option list with the current value first, then the provided values. Entries are
     * trimmed, blanks are dropped and duplicates keep their first position. For example, current
     * "has" with values {"is", "has", " "} gives {"has", "is"}. This keeps a stored value
     * selectable even when it is not among the known options.
     */
    private String[] withCurrent(String current, String[] values) {
        final Set<String> out = new LinkedHashSet<>(
        );
        if (current != null && !current.isBlank()) {
            out.add(
                    current.trim(
                    )
            );
        }
        if (values != null) {
            for (final String value : values) {
                if (value != null && !value.isBlank()) {
                    out.add(
                            value.trim(
                            )
                    );
                }
            }
        }
        return out.toArray(
                new String[0]
        );
    }

    private void drawSelectFlyout(GuiGraphics graphics, int mouseX, int mouseY) {
        if (selectFlyoutRect == null) {
            return;
        }
        final BlueprintRect rect = selectFlyoutRect;
        EditorFlyoutUi.drawPanel(
                graphics,
                rect.x(
                ),
                rect.y(
                ),
                rect.width(
                ),
                rect.height(
                )
        );
        // Labels registered while the flyout draws go to popupLabels. activeLabels is restored to
        // baseLabels at the end, so the swap must stay paired.
        activeLabels = popupLabels;
        popupLabels.text("select.title",
                font,
                selectFlyoutTitle(
                        selectFlyoutKey
                ),
                rect.x(
                ) + 10,
                rect.y(
                ) + 10,
                rect.width(
                ) - 20,
                -5767312,
                false,
                false
        );
        popupLabels.text("select.search",
                font,
                LorvifenGameEditorText.translate(
                        "lorvifen.editor.select.search"
                ),
                rect.x(
                ) + 10,
                rect.y(
                ) + 44,
                48,
                DrmUiTextColors.secondary(
                ),
                false,
                false
        );
        final String[] values = filteredSelectValues(
                selectValues(
                        selectFlyoutKey
                )
        );
        final String current = currentSelectValue(
                selectFlyoutKey
        );
        popupLabels.content("select-list",
                rect.x(
                ) + 8,
                selectRowY(
                ),
                rect.width(
                ) - 16,
                Math.max(
                        16,
                        rect.y(
                        ) + rect.height(
                        ) - 8 - selectRowY(
                        )
                ),
                r -> {
                    completeSelect.entries(
                            Arrays.stream(
                                    values
                            ).map(v -> {
                                final String display = displaySelectValue(
                                        selectFlyoutKey,
                                        v
                                );
                                // Wide keys show two lines, the display text and the raw id, but
                                // only when they differ. This is why their rows are taller.
                                return wideSelectKey(
                                        selectFlyoutKey
                                ) && !display.equals(
                                        v
                                ) ? List.of(
                                        LorvifenGameEditorText.literal(
                                                display
                                        ),
                                        LorvifenGameEditorText.literal(
                                                v
                                        )
                                ) : List.of(
                                        LorvifenGameEditorText.literal(
                                                display
                                        )
                                );
                            }).toList(
                            )
                    );
                    completeSelect.bounds(
                            font,
                            r.x(
                            ),
                            r.y(
                            ),
                            r.width(
                            ),
                            r.height(
                            )
                    );
                    // The highlight is the position of the current value in the filtered list, or
                    // -1 when filtering removed it.
                    completeSelect.draw(
                            graphics,
                            font,
                            Arrays.asList(
                                    values
                            ).indexOf(
                                    current
                            ),
                            mouseX,
                            mouseY
                    );
                    // Row hit areas are rebuilt from the rows actually visible in each frame. Each
                    // row carries the list's top and bottom edges so clicks on rows clipped by
                    // scrolling can be rejected.
                    selectRows.clear(
                    );
                    for (final LabelFlowLayout.Cell row : completeSelect.visibleRows(
                    )) {
                        selectRows.add(
                                new SelectRow(
                                        row.x(
                                        ),
                                        row.y(
                                        ),
                                        row.width(
                                        ),
                                        row.height(
                                        ),
                                        values[row.index(
                                        )],
                                        r.y(
                                        ),
                                        r.y(
                                        ) + r.height(
                                        )
                                )
                        );
                    }
                }
        );
        popupLabels.draw(
                graphics,
                font
        );
        drawFieldBackdrops(
                graphics
        );
        // Widgets and buttons are drawn after the labels so that the search box and buttons stay
        // on top of the panel text.
        renderRegisteredWidgets(
                graphics,
                mouseX,
                mouseY,
                0.0F
        );
        drawStyledButtons(
                graphics,
                mouseX,
                mouseY
        );
        activeLabels = baseLabels;
    }

    private String selectFlyoutTitle(String key) {
        return switch (key) {
            case "condition.type" -> "Select Condition Type";
            case "condition.op" -> "Select Condition Op";
            case "condition.key" -> "Select Item";
            case "condition.faction" -> "Select Faction";
            case "condition.advancement" -> "Select Advancement";
            case "condition.quest" -> "Select FTB Quest";
            case "action.type" -> "Select Action Type";
            case "action.op" -> "Select Action Op";
            case "action.itemId" -> "Select Item";
            case "action.faction" -> "Select Faction";
            case "action.advancement" -> "Select Advancement";
            case "action.quest" -> "Select FTB Quest";
            default -> "Select Value";
        };
    }

    private boolean handleCommandPreviewKey(int keyCode) {
        if (!isCommandInputFocused()) {
            return false;
        }
        refreshCommandPreviewSuggestions(
        );
        // The list is refreshed first so that arrow keys and Enter act on suggestions for the text
        // currently in the box. Arrow keys wrap around: with 5 suggestions, Up from index 0 gives
        // (0 - 1 + 5) % 5 = 4. Arrow keys are consumed even when the list is empty.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_UP) {
            ensureCommandPreviewGuide(
            );
            if (!commandPreviewSuggestions.isEmpty()) {
                commandPreviewSelectedIndex = keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN
                        ? (commandPreviewSelectedIndex + 1) % commandPreviewSuggestions.size(
                ) : (commandPreviewSelectedIndex - 1 + commandPreviewSuggestions.size(
                )) % commandPreviewSuggestions.size(
                );
            }
            completeCommand.reveal(
                    commandPreviewSelectedIndex
            );
            return true;
        }
        // Enter and Tab are consumed while suggestions exist, even in guide-only mode, where
        // nothing is inserted. This stops the key from reaching the input box.
        if (!commandPreviewSuggestions.isEmpty() && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_TAB)) {
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(
                        commandPreviewSuggestions.get(
                                commandPreviewSelectedIndex
                        )
                );
            }
            return true;
        }
        return false;
    }

    private boolean handleCommandPreviewClick(double x, double y, int button) {
        if (button != org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT || commandPreviewRect == null || !commandPreviewRect.contains(
                x,
                y
        )) {
            return false;
        }
        // The list gets the click first, for its own controls. Only after that is the click mapped
        // to a suggestion row.
        if (completeCommand.mouseClicked(
                x,
                y,
                button
        )) {
            return true;
        }
        final int i = completeCommand.at(
                x,
                y
        );
        if (i >= 0 && i < commandPreviewSuggestions.size()) {
            commandPreviewSelectedIndex = i;
            if (!commandPreviewGuideOnly) {
                applyCommandPreviewSuggestion(
                        commandPreviewSuggestions.get(
                                i
                        )
                );
            }
        }
        // Any left click inside the preview is consumed, even when it hits no row, so it never
        // falls through to widgets underneath.
        return true;
    }

    private void refreshCommandPreviewSuggestions() {
        // When the input is unfocused or missing, any pending async completion is cancelled and
        // all preview state is cleared. commandPreviewQuery becomes null, so the next focused
        // refresh always recomputes.
        if (!isCommandInputFocused() || commandInputBox == null) {
            commandCompletion.cancel(
            );
            commandPreviewSuggestions.clear(
            );
            commandPreviewQuery = null;
            commandPreviewRect = null;
            commandPreviewGuideOnly = false;
            return;
        }
        final String query = currentCommandQuery(
        );
        // An unchanged query returns early, so repeated key or tick calls do not restart the
        // completion request.
        if (query.equals(
                commandPreviewQuery
        )) {
            return;
        }
        commandPreviewQuery = query;
        // A previous request is cancelled before a new one starts, so a late result for old text
        // cannot fill the list.
        commandCompletion.cancel(
        );
        commandPreviewSuggestions.clear(
        );
        commandPreviewRect = null;
        commandPreviewGuideOnly = false;
        // Without a space only root command names are suggested; otherwise ask the dispatcher.
        if (!query.contains(
                " "
        )) {
            final String lowerQuery = query.toLowerCase(
                    Locale.ROOT
            );
            for (final String name : rootCommandNames(
            )) {
                // A blank query lists the first root commands. Otherwise names must start with the
                // query, ignoring case. At most 8 are shown, each prefixed with "/".
                if (!lowerQuery.isBlank() && !name.toLowerCase(
                        Locale.ROOT
                ).startsWith(
                        lowerQuery
                )) {
                    continue;
                }
                commandPreviewSuggestions.add(
                        "/" + name
                );
                if (commandPreviewSuggestions.size(
                ) >= 8) {
                    break;
                }
            }
            updateCommandPreviewSelection(
            );
            return;
        }
        final CommandDispatcher<?> dispatcher = clientCommandDispatcher(
        );
        final Object source = clientCommandSource(
        );
        // Dispatcher results arrive asynchronously through acceptCommandCompletion, so the guide
        // is set up before the request is sent.
        ensureCommandPreviewGuide(
        );
        commandCompletion.request(
                query,
                dispatcher,
                source,
                this::acceptCommandCompletion
        );
    }

    /**
     * Plain screen rectangle. contains() reuses the shared inside() test, so hit testing matches
     * the rest of the screen.
     */
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(
                double mouseX,
                double mouseY) {
            return inside(
                    mouseX,
                    mouseY,
                    x,
                    y,
                    width,
                    height
            );
        }
    }

    private record FactionSelectEntry(int id, String name) {
    }
}
