package net.lorvifen.gameeditor.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.item.ItemStack;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private static final String[] TABS = { "Display", "Faction", "Combat & AI", "Inventory", "Model" };

    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final Map<String, BasicCaption> captionGeometry = new LinkedHashMap<>();
    private final Map<String, EditorOwnerFormFlow.Rect> swatchGeometry = new LinkedHashMap<>();
    private boolean collectingCaptions;
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final int entityId;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    private JsonObject data;
    private JsonObject carriedStack;
    private Flyout flyout;
    private final List<TourStep> helpSteps = new ArrayList<>();
    private int activeHelpStep = -1;
    private int helpNextX; private int helpNextY; private int helpNextW;
    private int helpSkipX; private int helpSkipY; private int helpSkipW;
    private int tab; private int globalFactionIndex;
    private int factionSubTab; private boolean deathRulesOpen; private boolean dropTableOpen; private boolean colorPickerOpen;
    private boolean closeConfirmOpen; private boolean deleteConfirmOpen; private String status = "Loading NPC basic data...";

    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;

        StyledButton(Button button, int x, int y, int width, int height, String label) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }
    }

    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
        final boolean overridden;

        DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.overridden = overridden;
        }
    }

    private record TourStep(int x, int y, int width, int height, String title, String text) {
    }

    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        // Mouse coordinates arrive in window pixels; dividing by the render scale maps them into
        // the unscaled editor space every draw call below uses, e.g. mouseX 300 at scale 1.5
        // becomes 200.
        int editorMouseX = (int) Math.round(mouseX / scale);
        int editorMouseY = (int) Math.round(mouseY / scale);
        // Everything up to the matching popMatrix is drawn in editor units; the push and pop must
        // stay paired or later screens inherit the scale.
        graphics.pose().pushMatrix();
        graphics.pose().scale((float) scale, (float) scale);
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // Label state is reset at the start of each layer (base, modal, tour) so each layer gets
        // its own labels.
        completeLabels.beginFrame();
        graphics.fill(0, 0, screenWidth, screenHeight, -267250405);
        drawPanel(graphics, 12, 10, screenWidth - 24, 52);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        drawPanel(graphics, 12, 70, 196, screenHeight - 92);
        drawPanel(graphics, 224, 70, screenWidth - 248, screenHeight - 92);
        drawWorkAreaDividers(graphics, screenWidth, screenHeight);
        int titleX = entityId >= 0 ? 470 : 320;
        graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.display_faction_combat_ai_inventory_model_role_is_excluded_43dfbb"), titleX, 36, DrmTextColor.legacy(DrmUiTextColors.secondary()), DrmUiTextColors.shadowEnabled());
        // The tab index is clamped into TABS, so an out-of-range tab shows the first or last name
        // instead of throwing.
        graphics.text(font, basicText("Current") + ": " + basicText(TABS[Math.max(0, Math.min(TABS.length - 1, tab))]),
                236, 82, DrmTextColor.legacy(0x8DBBFF), false);
        drawLabels(graphics, editorMouseX, editorMouseY, partialTick);
        if (tab == 1 && factionSubTab == 1) {
            completeGlobalRows.draw(graphics, font, globalFactionIndex, editorMouseX, editorMouseY);
        }
        drawFieldBackdrops(graphics);
        drawDisabledControls(graphics);
        // Iterates over a copy so that changes to children() during widget rendering cannot break
        // the loop.
        for (GuiEventListener child : List.copyOf(children())) {
            if (child instanceof AbstractWidget widget) {
                boolean clip = captionFlow.clip(graphics, child);
                widget.extractRenderState(graphics, editorMouseX, editorMouseY, partialTick);
                captionFlow.unclip(graphics, clip);
            }
        }
        captionFlow.draw(graphics);
        drawStyledButtons(graphics, editorMouseX, editorMouseY);
        if (tab == 2) drawCombatAiScrollbar(graphics);
        completeLabels.draw(graphics, font, "status", status, 236, screenHeight - 46, screenWidth - 284, 26, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled(), false, null);
        // Modal parts draw in this order, so later ones cover earlier ones; the carried stack
        // comes last so it stays above every open modal.
        if (modalOpen()) {
            completeLabels.beginFrame();
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                if (dropTableOpen) renderDropTable(graphics, editorMouseX, editorMouseY);
                if (deathRulesOpen) renderDeathRules(graphics, editorMouseX, editorMouseY);
                if (flyout != null) renderFlyout(graphics, editorMouseX, editorMouseY);
                if (colorPickerOpen) renderColorPicker(graphics, editorMouseX, editorMouseY);
                if (deleteConfirmOpen) renderDeleteConfirm(graphics, editorMouseX, editorMouseY);
                if (closeConfirmOpen) renderCloseConfirm(graphics, editorMouseX, editorMouseY);
                renderCarriedStack(graphics, editorMouseX, editorMouseY);
            } finally {
                // Always closes the flyout layer, even if a modal renderer throws.
                EditorFlyoutUi.end(graphics);
            }
        } else if (tab == 3 && activeHelpStep < 0) {
            renderCarriedStack(graphics, editorMouseX, editorMouseY);
        }
        // The tour draws after the modals so it covers them.
        if (activeHelpStep >= 0) {
            completeLabels.beginFrame();
            EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
            try {
                renderHelpTour(graphics, editorMouseX, editorMouseY);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
        // Dropdowns draw last, above the tour and every modal.
        EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
        graphics.pose().popMatrix();
    }

    private static final class BasicCaption {
        final String text;
        final int color;
        final boolean section;
        EditorOwnerFormFlow.Rect bounds;
        BasicCaption(String text, int color, boolean section, int x, int y, int width) {
            this.text = text; this.color = color; this.section = section;
            this.bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10);
        }
    }

    /**
     * Position and text together form the key, so the same text at two spots stays separate, e.g.
     * ("Name", 236, 97) gives "236:97:Name"; a repeat at the same spot replaces the earlier entry.
     */
    private String captionKey(String text, int x, int y) { return x + ":" + y + ":" + text; }

    /**
     * In the layout pass g is null and nothing is drawn. In the draw pass, a caption the last
     * layout pass did not register is drawn at its raw position.
     */
    private void basicCaption(GuiGraphicsExtractor g, String text, int x, int y, int color, boolean section) {
        String key = captionKey(text, x, y);
        if (collectingCaptions) {
            // Layout pass: register the caption so the flow can reposition it.
            BasicCaption caption = new BasicCaption(text, color, section, x, y, Math.max(12, editorWidth() - x - 48));
            captionGeometry.put(key, caption);
            captionFlow.add(caption, x, y, caption.bounds.width(), section ? 16 : 10, 10, text, true, rect -> caption.bounds = rect);
            return;
        }
        BasicCaption caption = captionGeometry.get(key);
        if (caption == null) {
            EditorLabelUi.draw(g, font, LorvifenGameEditorText.literal(text), x, y, Math.max(1, editorWidth() - x - 48), color, false);
            return;
        }
        boolean clip = captionFlow.clip(g, caption);
        EditorOwnerFormFlow.Rect r = caption.bounds;
        EditorLabelUi.draw(g, font, LorvifenGameEditorText.literal(text), r.x(), r.y(), r.width(), color, false);
        // The section divider sits on the bottom pixel row of the flowed bounds.
        if (section) DrmUiSkinRenderer.drawClientDivider(g, r.x(), r.y() + r.height() - 1, r.width(), 1429880650);
        captionFlow.unclip(g, clip);
    }

    private void buildCaptionFlow() {
        // The flow key includes tab and faction sub-tab, so each view keeps its own layout.
        captionFlow.begin("npc-basic:" + tab + ":" + factionSubTab);
        captionGeometry.clear(); swatchGeometry.clear();
        // The working region depends on the view: the combat tab spans the full width, the global
        // faction list sits in the right column from y 146, inventory is limited to 104 px of
        // height, and the rest stop short of the preview column.
        int height = editorHeight() - 150, right = editorWidth() - 348;
        if (tab == 2) captionFlow.region(236, 92, editorWidth() - 284, height);
        else if (tab == 1 && factionSubTab != 0) captionFlow.region(542, 146, editorWidth() - 590, Math.max(1, editorHeight() - 208));
        else if (tab == 3) captionFlow.region(236, 92, Math.max(1, right - 236), 104);
        else captionFlow.region(236, 92, Math.max(1, right - 236), height);
        // Identity set: widgets already added with their styled geometry must not be added again
        // by the generic children loop, whatever their equals does.
        Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
        for (StyledButton style : styledButtons) {
            Button b = style.button; registered.add(b);
            int measured = 20;
            // The callback writes the flowed rect back into the style record, so later draws of
            // the button skin follow the moved widget.
            captionFlow.add(b, style.x, style.y, style.width, style.height, measured, style.label, false, r -> {
                style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height(); EditorOwnerFormFlow.widget(b, r);
            });
        }
        for (FieldStyle f : fieldStyles) {
            registered.add(f.box);
            captionFlow.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.x = r.x(); f.y = r.y(); f.width = r.width(); f.height = r.height(); EditorOwnerFormFlow.widget(f.box, new EditorOwnerFormFlow.Rect(r.x(), r.y(), r.width(), r.height())); });
        }
        for (DisabledControl c : disabledControls) {
            // A disabled control is given at least the height its wrapped text needs at its width.
            captionFlow.add(c, c.x, c.y, c.width, c.height, Math.max(c.height, EditorLabelUi.height(font, LorvifenGameEditorText.literal(c.text), c.width)), c.text, false, r -> { c.x = r.x(); c.y = r.y(); c.width = r.width(); c.height = r.height(); });
        }
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && !registered.contains(child)) {
                captionFlow.add(widget, widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(), widget.getHeight(), "", false, r -> EditorOwnerFormFlow.widget(widget, r));
            }
        }
        // Run the label pass without drawing to collect caption geometry.
        collectingCaptions = true;
        try { drawLabels(null, 0, 0, 0f); } finally { collectingCaptions = false; }
        // finish runs only after buttons, fields, disabled controls, other widgets and captions
        // are all registered.
        captionFlow.finish(font);
    }

    private void drawWorkAreaDividers(GuiGraphicsExtractor graphics, int width, int height) {
        // Divider heights are clamped at 0 so a very short window draws nothing rather than a
        // negative length.
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 216, 70, Math.max(0, height - 92), -10919569);
        // Until server data arrives only the sidebar divider is shown.
        if (data == null) return;
        if (tab == 1 && factionSubTab == 1) {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 528, 138, Math.max(0, height - 196), -10919569);
        }
        if (tab == 0 || tab == 3 || tab == 4) {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, width - 338, 80, Math.max(0, height - 150), -10919569);
        }
    }

    private void renderCarriedStack(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // A carried object with a missing or blank item counts as nothing carried.
        if (carriedStack == null || text(carriedStack, "item", "").isBlank()) return;
        ItemStack stack = stackFromJson(carriedStack);
        // The -8 offset centres the 16 px item on the cursor.
        if (!stack.isEmpty()) ItemRenderUtil.renderWithCount(graphics, font, stack, mouseX - 8, mouseY - 8);
    }

    private boolean modalOpen() { return dropTableOpen || deathRulesOpen || flyout != null || colorPickerOpen || deleteConfirmOpen || closeConfirmOpen; }

    private void addHelpStep(int x, int y, int width, int height, String title, String text) {
        // Highlight rectangles are at least 12×12, so a zero-size target still shows an outline.
        helpSteps.add(new TourStep(x, y, Math.max(12, width), Math.max(12, height), title, text));
    }

    private void addTabHelpSteps(int screenWidth) {
        // Step width tracks the screen but never drops below 260, e.g. screenWidth 1000 gives 440.
        int editorW = Math.max(260, screenWidth - 560);
        if (tab == 0) {
            addHelpStep(236, 102, editorW, 128, "Display Fields", "Render visibility is local-player visual state only. It does not despawn the NPC or disable interaction, targeting, dialogue, shops, or battles.");
            addHelpStep(Math.max(236, screenWidth - 336), 112, 300, 250, "NPC Preview", "Preview renders the target NPC with the edited display values. Preview scale is local until Save applies the full NPC data.");
            addHelpStep(236, 520, editorW, 92, "Asset Selectors", "Texture, cape, overlay, and RGB palette buttons open flyouts. Search and scroll there; selected values update this draft before Save.");
        } else if (tab == 1) {
            addHelpStep(236, 104, editorW, 80, "Faction", "Choose the CustomNPCs faction for this NPC. The selected faction controls normal faction relations and can be changed through the faction flyout.");
            addHelpStep(236, 190, editorW, 88, "Faction Behavior", "Attack hostile factions makes this NPC attack hostile faction members. Defend faction members makes it help allies.");
            addHelpStep(236, 300, editorW, 96, "On Death", "Add faction point rules applied to the player who killed this NPC.");
        } else if (tab == 2) {
            addHelpStep(236, 104, editorW, 116, "Core Combat", "Set max health, aggro range, idle/combat regen, respawn time, and creature type. Creature type opens a clear choice flyout.");
            addHelpStep(236, 240, editorW, 98, "Damage Rules", "Toggle fire immunity, drowning, fall damage, sun burning, potion immunity, and cobweb handling.");
            addHelpStep(236, 380, editorW, 172, "Melee / Ranged", "Set melee strength, delay, range, knockback, plus ranged strength, speed, range, accuracy, delay, burst, shots, and aim animation.");
        } else {
            addHelpStep(236, 104, editorW, 92, "EXP / Loot Mode", "Set min/max experience and choose the CustomNPCs loot mode. Drop table opens the list drop editor.");
            addHelpStep(236, 220, editorW, 110, "Equipment", "Use Right Hand, Left Hand, Projectile, Head, Chest, Legs, and Boots slots. Drag from player inventory and place/clear slots.");
            addHelpStep(236, 430, editorW, 110, "Player Inventory", "Inventory slots render counts and support carrying an item at the cursor while assigning NPC equipment or drops.");
        }
    }

    private void startHelpTour() {
        if (helpSteps.isEmpty()) { status = "No help steps available."; return; }
        activeHelpStep = 0;
    }

    /**
     * Always returns true, so while the tour is active no click reaches the screen below, and
     * non-left buttons are swallowed. The hit rectangles are those stored by the last
     * renderHelpTour call.
     */
    private boolean handleHelpTourClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        if (inside(mouseX, mouseY, helpSkipX, helpSkipY, helpSkipW, 24)) { activeHelpStep = -1; return true; }
        if (inside(mouseX, mouseY, helpNextX, helpNextY, helpNextW, 24)) {
            activeHelpStep++;
            // Stepping past the last step ends the tour.
            if (activeHelpStep >= helpSteps.size()) activeHelpStep = -1;
            return true;
        }
        return true;
    }

    private void renderHelpTour(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (helpSteps.isEmpty()) { activeHelpStep = -1; return; }
        // The clamp keeps a stale index valid if helpSteps shrank since the last frame.
        activeHelpStep = clamp(activeHelpStep, 0, helpSteps.size() - 1);
        TourStep step = helpSteps.get(activeHelpStep);
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        graphics.outline(step.x - 4, step.y - 4, step.width + 8, step.height + 8, -5767312);
        // The panel is 126 px tall and at most 360 wide, keeping 30 px clear on each side of
        // narrow editors.
        int w = Math.min(360, editorWidth() - 60), h = 126;
        // The panel goes 18 px right of the highlight and is clamped to a 24 px margin inside the
        // editor.
        int x = clamp(step.x + step.width + 18, 24, editorWidth() - w - 24);
        int y = clamp(step.y, 24, editorHeight() - h - 24);
        // Move the panel to the left side if it would cover the highlighted step.
        if (inside(step.x, step.y, x, y, w, h) || inside(step.x + step.width, step.y + step.height, x, y, w, h)) x = clamp(step.x - w - 18, 24, editorWidth() - w - 24);
        drawModalPanel(graphics, x, y, w, h);
        graphics.text(font, (activeHelpStep + 1) + " / " + helpSteps.size(), x + w - 62, y + 18, DrmTextColor.legacy(-7488513), false);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(step.title), x + 18, y + 14, w - 104, -5767312, false);
        completeLabels.draw(graphics, font, "tour-body", step.text, x + 18, y + 42, w - 36, Math.max(12, h - 84), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false, null);
        // Close and Next are both 80 wide with an 8 px gap, the pair ending 10 px from the panel's
        // right edge; these fields are what handleHelpTourClick tests.
        helpSkipW = 80; helpSkipX = x + w - 178; helpSkipY = y + h - 34;
        helpNextW = 80; helpNextX = x + w - 90; helpNextY = y + h - 34;
        drawSimpleButton(graphics, "Close", helpSkipX, helpSkipY, helpSkipW, 24, inside(mouseX, mouseY, helpSkipX, helpSkipY, helpSkipW, 24));
        drawSimpleButton(graphics, activeHelpStep == helpSteps.size() - 1 ? "Done" : "Next", helpNextX, helpNextY, helpNextW, 24, inside(mouseX, mouseY, helpNextX, helpNextY, helpNextW, 24));
    }

    private void drawLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = 236, y = 92;
        if (data == null) {
            // During the layout pass there is nothing to register and graphics is null, so it
            // returns before drawing the waiting text.
            if (collectingCaptions) return;
            graphics.text(font, LorvifenGameEditorText.translate("lorvifen.editor.ui.waiting_for_server_data_430446"), x, y, DrmTextColor.legacy(0xAEB7C5), false); return;
        }
        // A locked NPC shows only the lock notice; no tab labels are registered or drawn.
        if (editorCustomizationLocked()) { drawManagedNpcLock(graphics, x, y); return; }
        if (tab == 0) {
            // Display rows are 38 px apart, so labels line up with their fields.
            label(graphics, "Name", x, y + 5); label(graphics, "Title", x, y + 43);
            label(graphics, "Texture type", x, y + 81); label(graphics, textureModeFieldLabel(), x, y + 119);
            label(graphics, "Cape", x, y + 157); label(graphics, "Overlay", x, y + 195);
            label(graphics, "Size", x, y + 233); label(graphics, "Tint", x, y + 271);
            label(graphics, "Hitbox / W H D", x, y + 375); label(graphics, modelText("hitbox.eye_height", "Eye height"), x, y + 403); renderNpcPreview(graphics, mouseX, mouseY, partialTick);
        } else if (tab == 1) {
            if (factionSubTab == 0) {
                label(graphics, "Faction", x, y + 83);
                label(graphics, "On death", x, y + 195);
            } else {
                label(graphics, "Global list", x + 28, y + 80);
                JsonObject selected = selectedGlobalFaction();
                // Detail labels appear only when a global faction is selected.
                if (selected != null) {
                    int detailX = x + 306;
                    label(graphics, "Name", detailX, y + 95);
                    label(graphics, "Color", detailX, y + 133);
                label(graphics, "Default pts", detailX, y + 171);
                label(graphics, "Neutral pts", detailX, y + 209);
                label(graphics, "Friendly pts", detailX, y + 247);
                label(graphics, "Hostile IDs", detailX, y + 331);
            }
        }
        } else if (tab == 2) {
            drawCombatAiLabels(graphics);
        } else if (tab == 3) {
            drawInventoryTab(graphics, mouseX, mouseY, partialTick);
        } else {
            drawModelLabels(graphics);
            renderNpcPreview(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawModelLabels(GuiGraphicsExtractor graphics) {
        int x = 236, y = 104;
        label(graphics, modelText("model.provider", "Renderer"), x, y + 5);
        NpcModelSettings settings = modelSettings();
        // The customnpcs renderer shows only the renderer row.
        if ("customnpcs".equals(settings.provider)) return;
        // The second row names the geometry file for geckolib and the entity type for every other
        // provider.
        label(graphics, "geckolib".equals(settings.provider) ? modelText("model.geometry", "Geometry JSON") : "Entity type", x, y + 39);
        if ("geckolib".equals(settings.provider)) {
            label(graphics, modelText("model.animation", "Animation JSON"), x, y + 73);
            label(graphics, modelText("model.clip", "Animation clip"), x, y + 151);
            label(graphics, modelText("model.speed", "Speed / Scale"), x, y + 185);
        }
    }

}
