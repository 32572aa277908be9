package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenPlatform;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;

/**
 * Editor screen for one dialogue draft. Each rebuild fills the label and button lists for the open
 * page, then adds any open overlay: the select flyout or a close or delete confirm.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    // Labels and controls that belong to each viewport row, keyed by the row object.
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    /**
     * Page indices are fixed by this order. pageVisible, pageTitle and buildPage all test raw
     * indices: 2 is Routes, 4 is Actions and 5 is FX/GUI.
     */
    private static final String[] PAGES = {"Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"};
    private static final String GLOBAL_COMPAT_FTB = "ftb";
    private static final String GLOBAL_COMPAT_SHOP_SCRIPT = "shopScript";
    private static final String GLOBAL_COMPAT_GECKOLIB = "geckolib";

    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles
            = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<SelectEntryCard> selectEntryCards = new ArrayList<>();
    private BlueprintRect selectFlyoutRect;
    private final ApplyManager applyManager = new ApplyManager();
    private int page;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    private boolean soundNamespaceListOpen;
    private int pageScroll;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private BlueprintRect closeConfirmRect;
    private BlueprintRect closeDiscardRect;
    private BlueprintRect closeCancelRect;
    private boolean deleteConfirmOpen;
    private String deleteConfirmTarget = "";
    private BlueprintRect deleteConfirmRect;
    private BlueprintRect deleteConfirmYesRect;
    private BlueprintRect deleteConfirmCancelRect;

    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    private static final class SelectEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // A null value becomes "", and a null or blank display falls back to the value, so a
            // card always has text to draw.
            this.value = value == null ? "" : value;
            this.display = display == null || display.isBlank() ? this.value : display;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            // Edges are inclusive, so a point on the right or bottom border still hits.
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class Label {
        int x;
        int y;
        String text;
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            // Plain labels use this colour, the same one the flyout passes explicitly for its body
            // text.
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    /**
     * Does nothing while the key is blank. The key must be non-null. At most six rows are visible:
     * with 10 values, maxScroll is 4 and the page indicator reads "1/5".
     */
    private void buildSelectFlyout(Layout l) {
        if (selectFlyoutKey.isBlank()) return;
        String[] allValues = selectValues(selectFlyoutKey);
        boolean soundPicker = isSoundSelectKey(selectFlyoutKey);
        String[] values = (soundPicker && soundNamespaceListOpen)
                ? soundNamespaces(allValues).toArray(new String[0])
                : filteredSelectValues(allValues);
        boolean itemPicker = isItemSelectKey(selectFlyoutKey);
        boolean ftbPicker = isFtbQuestSelectKey(selectFlyoutKey);
        int visible = Math.min(6, values.length);
        int maxScroll = Math.max(0, values.length - visible);
        selectFlyoutScroll = clamp(selectFlyoutScroll, 0, maxScroll);
        // The width is the larger of the remembered flyout width and a share of the main area,
        // then bounded. Normal keys get a quarter, kept within 220..380. Wide keys get a third,
        // kept within 330..540.
        int width = isWideSelectKey(selectFlyoutKey)
                ? Math.min(540, Math.max(330, Math.max(selectFlyoutWidth, l.mainWidth / 3)))
                : Math.min(380, Math.max(220, Math.max(selectFlyoutWidth, l.mainWidth / 4)));
        if (soundPicker) width = Math.min(580, Math.max(460, Math.max(selectFlyoutWidth, l.mainWidth / 3)));
        if (ftbPicker) {
            // The FTB picker aims for 560..900, then is capped to the screen width minus 16. With
            // mainWidth 1000 and screen width 700 it gets 684.
            int idealWidth = Math.max(560, Math.min(900, Math.max(selectFlyoutWidth * 3 / 2, l.mainWidth * 3 / 4)));
            width = Math.min(idealWidth, Math.max(220, l.width - 16));
        }
        int rowH = selectFlyoutRowHeight(selectFlyoutKey);
        // At least one row is reserved, so an empty list still has room for its "No matches" line.
        int rowCount = Math.max(1, visible);
        // Six rows at 24 px give 248. The sound picker adds 68 for its volume and pitch row,
        // giving 316.
        int height = 104 + rowCount * rowH + (soundPicker ? 68 : 0);
        // A stored position of zero or less means "use the default". Either way the flyout is kept
        // 8 px inside the sides, and between top+50 and 34 px above the bottom.
        int x = clamp(selectFlyoutX <= 0 ? l.mainX + 12 : selectFlyoutX, l.left + 8, l.left + l.width - width - 8);
        int y = clamp(selectFlyoutY <= 0 ? l.top + 120 : selectFlyoutY, l.top + 50, l.top + l.height - height - 34);
        selectFlyoutRect = new BlueprintRect(x, y, width, height);
        overlayLabels.add(new Label(x + 10, y + 8, selectTitle(selectFlyoutKey), 11009904));
        String current = currentSelectValue(selectFlyoutKey);
        // The sound picker marks the pending choice as active. Other pickers mark the stored
        // current value.
        String pending = firstNonBlank(selectPendingValue, current);
        overlayLabels.add(new Label(x + 10, y + 22, "Current: " + displaySelectValue(selectFlyoutKey, current), 9287679));
        overlayLabels.add(new Label(x + 10, y + 43, LorvifenGameEditorText.translate("lorvifen.editor.select.search"), 14212584));
        int searchWidth = soundPicker ? Math.min(340, Math.max(180, width - 224)) : width - 84;
        addOverlayBox("selectSearch", x + 70, y + 38, searchWidth, selectFlyoutSearch, 96);
        if (soundPicker) {
            int filterX = x + 78 + searchWidth;
            int filterW = Math.max(82, width - (filterX - x) - 18);
            addOverlayButton(filterX, y + 38, filterW, soundNamespaceListOpen
                    ? tr("sound_filter.sounds", "Sounds")
                    : tr("sound_filter.mods", "Mods") + ": " + soundNamespaceFilterLabel(allValues), button -> {
                // The search text is read back before reopen rebuilds the fields. Search and
                // scroll are reset because the list switches between sound ids and namespaces.
                syncSelectSearchField();
                soundNamespaceListOpen = !soundNamespaceListOpen;
                selectFlyoutSearch = "";
                selectFlyoutScroll = 0;
                reopen(page);
            });
        }
        if (maxScroll > 0) {
            overlayLabels.add(new Label(x + width - 82, y + 22, (selectFlyoutScroll + 1) + "/" + (maxScroll + 1), 14212584));
        }
        if (soundPicker && soundNamespaceListOpen) {
            overlayLabels.add(new Label(x + 40, y + 83, tr("sound_filter.all_mods", "All sound mods"), 14212584));
            addSilentOverlayButton(x + 10, y + 78, 24, "", button -> {
                syncSelectSearchField();
                toggleAllSoundNamespaces(allValues);
                reopen(page);
            });
            // This styles the most recently added button, so it must stay directly after the add
            // call.
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, allSoundNamespacesSelected(allValues)));
        } else if (soundPicker) {
            overlayLabels.add(new Label(x + 10, y + 63, "Selected: " + pending, 14212584));
            overlayLabels.add(new Label(x + 10, y + 84, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.sound.volume"), 14212584));
            overlayLabels.add(new Label(x + 154, y + 84, LorvifenGameEditorText.translate("lorvifen.teleporter_editor.field.pitch"), 14212584));
            // A blank in-flyout volume or pitch falls back to the value stored for this key.
            addOverlayBox("selectSoundVolume", x + 78, y + 79, 54, firstNonBlank(selectSoundVolume, soundVolumeForSelect(selectFlyoutKey)), 16);
            addOverlayBox("selectSoundPitch", x + 214, y + 79, 54, firstNonBlank(selectSoundPitch, soundPitchForSelect(selectFlyoutKey)), 16);
            addSilentOverlayButton(x + 280, y + 78, 24, "▶", button -> {
                // Typed search, volume and pitch are synced first, so the preview uses what is on
                // screen.
                syncSelectSearchField();
                syncSelectSoundFields();
                playSelectSoundPreview(firstNonBlank(selectPendingValue, currentSelectValue(selectFlyoutKey)));
            });
            addSilentOverlayButton(x + 310, y + 78, 24, "■", button -> stopSoundPreview());
        }
        // Sound rows start lower to clear the volume and pitch row.
        int rowY = y + (soundPicker ? 108 : 66);
        // The key is captured so the Apply handler still has it after it clears selectFlyoutKey.
        String key = selectFlyoutKey;
        rowViewport("select", x + 16, rowY, width - 32, Math.max(24, rowCount * rowH), true);
        if (values.length == 0) {
            overlayLabels.add(new Label(x + 16, rowY + 8, allValues.length == 0 ? "No values available." : "No matches.", 11450309));
        } else {
            for (int i = 0; i < values.length; i++) {
                // Sizes are taken before this row adds anything, so only its own labels and
                // buttons are sliced out below. copyOf snapshots them, because both lists keep
                // growing.
                int completeLabelStart = overlayLabels.size();
                int completeButtonStart = styledButtons.size();
                int index = selectFlyoutScroll + i;
                String value = values[index];
                boolean active = soundPicker && soundNamespaceListOpen
                        ? selectedSoundNamespaces.contains(value)
                        : value.equals(soundPicker ? pending : current);
                String display = displaySelectValue(key, value);
                int by = rowY + i * rowH;
                selectEntryCards.add(new SelectEntryCard(x + 16, by, width - 32, rowH - 4, value, display, active));
                int labelX = x + (itemPicker ? 50 : 26);
                if (ftbPicker) {
                    int idX = x + width - 176;
                    overlayLabels.add(new Label(labelX, by + 6, (active ? "> " : "") + display,
                            active ? -5767312 : DrmUiTextColors.primary()));
                    overlayLabels.add(new Label(idX, by + 6, "ID: " + cleanFtbQuestId(value),
                            active ? -7489537 : DrmUiTextColors.secondary()));
                } else {
                    overlayLabels.add(new Label(labelX, by + (itemPicker ? 6 : 6),
                            (soundPicker && soundNamespaceListOpen ? "" : (active ? "> " : "")) + display,
                            active ? -5767312 : DrmUiTextColors.primary()));
                }
                if (itemPicker) {
                    overlayLabels.add(new Label(labelX, by + 19, LorvifenGameEditorText.translate("lorvifen.editor.ui.item_asset_8e86f1"), active ? -7489537 : DrmUiTextColors.secondary()));
                }
                // The card object itself is the identity key for its row's labels and controls.
                Object completeRow = selectEntryCards.get(selectEntryCards.size() - 1);
                declaredRowLabels.put(completeRow, List.copyOf(overlayLabels.subList(completeLabelStart, overlayLabels.size())));
                declaredRowControls.put(completeRow, List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
            }
        }
        if (soundPicker) {
            addOverlayButton(x + width - 148, y + height - 26, 64, "Apply", button -> {
                // Apply syncs the fields, stores pending (or current, if nothing is pending), then
                // the sound fields, and then clears all flyout state.
                syncSelectSearchField();
                syncSelectSoundFields();
                applyManager.applySelectValue(key, firstNonBlank(selectPendingValue, currentSelectValue(key)));
                applySelectSoundFields(key);
                selectFlyoutKey = "";
                selectFlyoutScroll = 0;
                selectPendingValue = "";
                selectFlyoutSearch = "";
                reopen(page);
            });
        }
        addOverlayButton(x + width - 76, y + height - 26, 66, soundPicker
                ? tr("cancel", LorvifenGameEditorText.translate("lorvifen.editor.labels.cancel_77dfd2"))
                : tr("close", "Close"), button -> {
            // Close or Cancel drops the pending choice without applying it.
            selectFlyoutKey = "";
            selectFlyoutScroll = 0;
            selectPendingValue = "";
            selectFlyoutSearch = "";
            reopen(page);
        });
    }

    private void buildCloseConfirmOverlay(Layout l) {
        // The rects are cleared on every build, so hit tests see no dialog once it is closed.
        closeConfirmRect = null;
        closeDiscardRect = null;
        closeCancelRect = null;
        if (!closeConfirmOpen) return;
        // The dialog is centred, and its width is half the main area kept within 320..420. Both
        // buttons are anchored to the right edge.
        int width = Math.min(420, Math.max(320, l.mainWidth / 2));
        int height = 128;
        int x = l.left + (l.width - width) / 2;
        int y = l.top + (l.height - height) / 2;
        closeConfirmRect = new BlueprintRect(x, y, width, height);
        closeDiscardRect = new BlueprintRect(x + width - 206, y + height - 34, 92, 20);
        closeCancelRect = new BlueprintRect(x + width - 106, y + height - 34, 88, 20);
        overlayLabels.add(new Label(x + 18, y + 16,
                LorvifenGameEditorText.translate("screen.lorvifen_rpg_maker.npc_basic.close.title"), -5767312));
        overlayLabels.add(new Label(x + 18, y + 44,
                LorvifenGameEditorText.translate("lorvifen.editor.ui.current_dialogue_has_unsaved_changes_ed7a71"), DrmUiTextColors.primary()));
        overlayLabels.add(new Label(x + 18, y + 62, returnToApplyUiPending
                ? "Discard changes and return to Apply UI?"
                : "Discard changes and close?", DrmUiTextColors.secondary()));
    }

    private void buildDeleteConfirmOverlay(Layout l) {
        // Cleared on every build, for the same reason as the close-confirm rects.
        deleteConfirmRect = null;
        deleteConfirmYesRect = null;
        deleteConfirmCancelRect = null;
        if (!deleteConfirmOpen) return;
        int width = Math.min(420, Math.max(320, l.mainWidth / 2));
        int height = 128;
        int x = l.left + (l.width - width) / 2;
        int y = l.top + (l.height - height) / 2;
        deleteConfirmRect = new BlueprintRect(x, y, width, height);
        deleteConfirmYesRect = new BlueprintRect(x + width - 206, y + height - 34, 92, 20);
        deleteConfirmCancelRect = new BlueprintRect(x + width - 106, y + height - 34, 88, 20);
        overlayLabels.add(new Label(x + 18, y + 16, LorvifenGameEditorText.translate("lorvifen.editor.ui.delete_json_dfc79c"), -20368));
        overlayLabels.add(new Label(x + 18, y + 44, deleteConfirmTarget, DrmUiTextColors.primary()));
        overlayLabels.add(new Label(x + 18, y + 62, LorvifenGameEditorText.translate("lorvifen.editor.ui.this_will_permanently_delete_the_selected_json_2045f4"), DrmUiTextColors.secondary()));
    }

    private void buildGlobalCompatibility(Layout l) {
        int x = l.mainX + 12;
        int y = compatibilityTop(l);
        labels.add(new Label(x, y, LorvifenGameEditorText.translate("lorvifen.editor.ui.global_compatibility_72fa09"), 16777215));
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        // Runs before the buttons are drawn, so the flags of unloaded mods show as off and are
        // stored as false.
        syncUnavailableCompatibility(globals);
        int buttonY = compatibilityButtonsTop(l);
        int buttonX = x;
        buttonX = addGlobalButton(buttonX, buttonY, globals, GLOBAL_COMPAT_FTB, "FTB");
        buttonX = addGlobalButton(buttonX, buttonY, globals, GLOBAL_COMPAT_GECKOLIB, "GeckoLib");
        addGlobalButton(buttonX, buttonY, globals, GLOBAL_COMPAT_SHOP_SCRIPT, "NPC Shop");
    }

    private int addGlobalButton(int x, int y, JsonObject globals, String key, String label) {
        boolean available = compatibilityAvailable(key);
        boolean active = available && DialogueDocument.bool(globals, key, false);
        // Width is 8 px per character plus 38, at least 74. "GeckoLib" gives 102 and "FTB" gives
        // 74.
        int width = Math.max(74, label.length() * 8 + 38);
        String marker = !available ? "[-] " : active ? "[v] " : "[ ] ";
        addButton(x, y, width, label, button -> {
            syncVisibleFields();
            // Availability is checked again on click. An unloaded mod is forced off instead of
            // toggled.
            if (!compatibilityAvailable(key)) {
                globals.addProperty(key, Boolean.valueOf(false));
                DialogueDocument.object(draft.root(), "globalCompatibility").addProperty(key, Boolean.valueOf(false));
                showStatus(label + " compatibility mod is not loaded.");
                reopen(page);
                return;
            }
            // Both "globals" and "globalCompatibility" get the same flag, so they stay in step.
            boolean next = !DialogueDocument.bool(globals, key, false);
            globals.addProperty(key, Boolean.valueOf(next));
            DialogueDocument.object(draft.root(), "globalCompatibility").addProperty(key, Boolean.valueOf(next));
            reopen(page);
        });
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, active));
        // Returns the next button's x, leaving an 8 px gap.
        return x + width + 8;
    }

    private void syncUnavailableCompatibility(JsonObject globals) {
        JsonObject compat = DialogueDocument.object(draft.root(), "globalCompatibility");
        // Only FTB and GeckoLib depend on a loaded mod. The shop script flag is never forced off.
        for (String key : new String[] {GLOBAL_COMPAT_FTB, GLOBAL_COMPAT_GECKOLIB}) {
            if (!compatibilityAvailable(key)) {
                globals.addProperty(key, Boolean.valueOf(false));
                compat.addProperty(key, Boolean.valueOf(false));
            }
        }
    }

    private boolean compatibilityAvailable(String key) {
        if (GLOBAL_COMPAT_FTB.equals(key)) return isModLoaded("ftbquests");
        if (GLOBAL_COMPAT_GECKOLIB.equals(key)) return isModLoaded("geckolib");
        return true;
    }

    private boolean ftbCompatibilityEnabled() {
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        return compatibilityAvailable(GLOBAL_COMPAT_FTB)
                && DialogueDocument.bool(globals, GLOBAL_COMPAT_FTB, false);
    }

    private boolean geckoCompatibilityEnabled() {
        JsonObject globals = DialogueDocument.object(draft.root(), "globals");
        return compatibilityAvailable(GLOBAL_COMPAT_GECKOLIB)
                && DialogueDocument.bool(globals, GLOBAL_COMPAT_GECKOLIB, false);
    }

    private boolean isAnyModLoaded(String... modIds) {
        // Returns on the first loaded id. Given no ids, the result is false.
        for (String modId : modIds) {
            if (isModLoaded(modId)) return true;
        }
        return false;
    }

    private boolean isModLoaded(String modId) {
        // Any Throwable from the platform lookup counts as "not loaded", so a failed lookup
        // disables the compatibility instead of breaking the screen.
        try {
            return LorvifenPlatform.isModLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean pageVisible(int pageIndex) {
        // Routes is shown only for start nodes, and the Actions tab is always hidden.
        if (pageIndex == 2 && !"start".equals(nodeType(currentNode()))) return false;
        if (pageIndex == 4) return false;
        return true;
    }

    private String pageTitle(int pageIndex) {
        // Page 5 has a fixed title, and out-of-range indices are clamped onto PAGES.
        if (pageIndex == 5) return "GUI";
        String pageName = PAGES[clamp(pageIndex, 0, PAGES.length - 1)];
        return tr("page." + pageName.toLowerCase(Locale.ROOT), pageName);
    }

    private void buildSectionTabs(Layout l) {
        int x = l.mainX + 12;
        int y = sectionTabsTop(l);
        int available = Math.max(260, l.mainWidth - 24);
        int tabGap = 5;
        int visibleCount = 0;
        for (int i = 0; i < PAGES.length; i++) if (pageVisible(i)) visibleCount++;
        // Tabs share the usable width, which is at least 260, with 5 px gaps and each tab kept
        // within 50..82 wide. With 600 px and 6 tabs the result is 82.
        int width = Math.max(50, Math.min(82, (available - tabGap * Math.max(0, visibleCount - 1)) / Math.max(1, visibleCount)));
        for (int i = 0; i < PAGES.length; i++) {
            if (!pageVisible(i)) continue;
            final int next = i;
            String label = pageTitle(i);
            addButton(x, y, width, label, button -> {
                // Visible fields are synced before the page switch, because init rebuilds them
                // from the draft.
                syncVisibleFields();
                pageScroll = 0;
                page = next;
                init();
            });
            // Styles the tab just added, marking it active when its index equals the current page.
            formStyles.put(styledButtons.get(styledButtons.size() - 1),
                    new EditorFormStyle.State(EditorFormStyle.Role.PAGE, i == page));
            x += width + tabGap;
        }
    }

    private void buildPage(Layout l) {
        int x = l.mainX + 12;
        int y = contentBodyTop(l) + 10;
        int width = l.mainWidth - 32;
        // Scroll is reset on every build. Any index above 5 falls through to the Blueprint page.
        pageScroll = 0;
        if (page == 0) buildInfoPage(x, y, width);
        else if (page == 1) buildTextPage(x, y, width);
        else if (page == 2) buildRoutesPage(x, y, width);
        else if (page == 3) buildChoicesPage(x, y, width);
        else if (page == 4) buildActionsPage(x, y, width);
        else if (page == 5) buildFxGuiPage(x, y, width);
        else buildBlueprintPage(x, y, width);
    }

}
