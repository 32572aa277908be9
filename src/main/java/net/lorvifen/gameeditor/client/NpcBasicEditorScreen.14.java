package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.EditorFieldSyncState;
import net.lorvifen.gameeditor.api.client.EditorControlUi;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.EditBox;
import net.lorvifen.gameeditor.layout.EditorControlStyle;
import net.lorvifen.gameeditor.layout.EditorViewport;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class NpcBasicEditorScreen extends LorvifenEditorScreen {
    private Button choiceAnchor;
    private final EditorFormStyle.Roles<Button> basicRoles = new EditorFormStyle.Roles<>();
    private static final String[] TABS = {"Display", "Faction", "Combat & AI", "Inventory", "Model"};
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    private LivingEntity lastPreviewTarget;

    private JsonObject lastPreviewDraft;
    /**
     * Keyed by object identity, so two preview objects that are equal by equals still keep
     * separate caches.
     */
    private final IdentityHashMap<Object, Map<String, Object>> appliedPreviewValues = new IdentityHashMap<>();
    private JsonElement appliedPreviewEquipment;
    private JsonElement measuredPreviewModel;
    private boolean previewEquipmentApplied;
    private final Map<EquipmentSlot, ItemStack> previewEquipmentStacks = new EnumMap<>(EquipmentSlot.class);
    private NpcModelSettings parsedPreviewModel;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final EditorFieldSyncState fieldSyncState = new EditorFieldSyncState();
    private JsonObject data;
    private int combatAiScroll;
    private boolean combatAiScrollbarDragging;
    private int combatAiScrollbarGrabOffsetY;
    private String colorPickerTarget = "";
    private String colorPickerOriginalValue = "";
    private int colorPickerR = 255;
    private int colorPickerG = 255;
    private int colorPickerB = 255;

    private Button addRoleButton(int x, int y, int width, String label, EditorFormStyle.Role role, boolean selected, Button.OnPress press) {
        // Page buttons keep the given width, checkboxes ask for 20, and switches and choices pad
        // their label width. Every request is raised to at least 24 before actionWidth is applied.
        int preferred = role == EditorFormStyle.Role.PAGE ? width
                : role == EditorFormStyle.Role.CHECKBOX ? 20
                : role == EditorFormStyle.Role.SWITCH ? font.width(label) + 48
                : role == EditorFormStyle.Role.CHOICE ? font.width(label) + 24
                : (y == 16 && width == 20) ? 20 : font.width(label) + 18;
        int safeWidth = EditorControlStyle.actionWidth(label, Math.max(24, preferred));
        // The pressed button is recorded as the choice anchor before the handler runs, so the
        // handler can position a dropdown against it.
        Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, 20, clicked -> {
            choiceAnchor = clicked;
            press.onPress(clicked);
        }));
        button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth, 20, label));
        basicRoles.put(button, new EditorFormStyle.State(role, selected));
        return button;
    }

    private Button addChoiceButton(int x, int y, int width, String label, Button.OnPress press) {
        return addRoleButton(x, y, width, label, EditorFormStyle.Role.CHOICE, false, press);
    }

    private Button addSwitchButton(int x, int y, int width, String label, String path, Button.OnPress press) {
        return addRoleButton(x, y, width, basicText(label), EditorFormStyle.Role.SWITCH, boolValue(path, false), press);
    }

    private static String basicText(String text) { return NpcBasicUi.text(text); }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        EditorTextField box = new EditorTextField(font, x, y, Math.max(24, width), 18, LorvifenGameEditorText.literal(key));
        box.limit(maxLength);
        String initialValue = value == null ? "" : value;
        box.value(initialValue);
        boxes.put(key, box);
        fieldSyncState.track(key, initialValue);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 18));
        return addRenderableWidget(box);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
    }

    private void drawModalPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFieldBackdrops(GuiGraphicsExtractor graphics) {
    }

    private void drawDisabledControls(GuiGraphicsExtractor graphics) {
        for (DisabledControl c : disabledControls) {
            // Every clip is paired with an unclip so clipping state does not leak into the next
            // control.
            boolean clip = captionFlow.clip(graphics, c);
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(c.text), c.x, c.y + 4, c.width, -6511698, false);
            captionFlow.unclip(graphics, clip);
        }
    }

    private void drawCombatAiScrollbar(GuiGraphicsExtractor graphics) {
        int maxScroll = maxCombatAiScroll();
        if (maxScroll <= 0) return;
        int trackX = editorWidth() - 42;
        int trackY = combatAiViewportTop();
        int trackH = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        // The thumb is sized in proportion to the visible share of the content, never below 24.
        // With a 200 px track and 400 px of content it is 100 px. When content is no taller than
        // the track, the thumb fills the whole track.
        int thumbH = Math.max(24, trackH * trackH / Math.max(trackH, combatAiContentHeight()));
        // Travel is at least 1 so that the drag mapping never divides by zero when the thumb fills
        // the track.
        int travel = Math.max(1, trackH - thumbH);
        // With travel 100, a scroll of 50 and maxScroll 200, the thumb sits 25 px below the track
        // top.
        int thumbY = trackY + Math.round(travel * ((float) combatAiScroll / maxScroll));
        // The skin renderer returns true when it drew the scrollbar. Otherwise a plain track and
        // thumb are filled.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 8, trackH, thumbY, thumbH, true, combatAiScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 8, trackY + trackH, -1442115302);
        graphics.fill(trackX, thumbY, trackX + 8, thumbY + thumbH, combatAiScrollbarDragging ? -5767312 : -9459457);
    }

    private boolean combatAiScrollbarContains(double mouseX, double mouseY) {
        // The hit area runs from 48 px to 28 px left of the right edge. That is 6 px wider on each
        // side than the 8 px track drawn at 42 px. It uses the raw viewport height, not the 40 px
        // minimum used for drawing.
        return maxCombatAiScroll() > 0 && inside(mouseX, mouseY, editorWidth() - 48, combatAiViewportTop(), 20, combatAiViewportBottom() - combatAiViewportTop());
    }

    private void updateCombatAiScrollbarDrag(double mouseY) {
        int maxScroll = maxCombatAiScroll();
        if (maxScroll <= 0) {
            combatAiScroll = 0;
            combatAiScrollbarDragging = false;
            return;
        }
        int trackY = combatAiViewportTop();
        int trackH = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, trackH * trackH / Math.max(trackH, combatAiContentHeight()));
        int travel = Math.max(1, trackH - thumbH);
        // Subtracting the grab offset keeps the thumb under the pointer at the point it was first
        // pressed, so it does not jump to the cursor. The result is clamped to 0..travel. For
        // example, with the track at y=100, a grab offset of 10 and the pointer at y=150, relative
        // is 40.
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(combatAiScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        // Maps the thumb position back to a scroll amount. With travel 100, maxScroll 300 and
        // relative 40, the scroll is 120. init() then rebuilds the widgets at the new scroll
        // offset.
        combatAiScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
        init();
    }

    /**
     * Returns where inside the thumb the pointer landed, clamped to 0..thumbH. It returns 0 when
     * the panel cannot scroll.
     */
    private int combatAiScrollbarGrabOffset(double mouseY) {
        int maxScroll = maxCombatAiScroll();
        if (maxScroll <= 0) return 0;
        int trackY = combatAiViewportTop();
        int trackH = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, trackH * trackH / Math.max(trackH, combatAiContentHeight()));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + Math.round(travel * ((float) combatAiScroll / maxScroll));
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int listScrollbarGrabOffset(int scroll, int trackY, int trackH, int total, int visible, double mouseY) {
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0 || trackH <= 0 || visible <= 0) return 0;
        // Thumb height is at least 18. With a 100 px track, 10 visible rows and 40 total rows, the
        // thumb is 25 px and the track travel is 75 px.
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(total, 1));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + travel * clamp(scroll, 0, maxScroll) / Math.max(1, maxScroll);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private void drawStyledButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            boolean clip = captionFlow.clip(graphics, button.button);
            boolean hover = captionFlow.allows(button.button, mouseX, mouseY)
                    && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            // Buttons registered with a role use the form style. Any others fall back to the
            // simple toolbar look.
            var state = basicRoles.get(button.button);
            if (state != null) EditorFormStyle.draw(graphics, font, button.x, button.y, button.width, button.height,
                    button.label, state.role(), state.selected(), button.button.active, hover);
            else drawSimpleButton(graphics, button.label, button.x, button.y, button.width, button.height, hover);
            captionFlow.unclip(graphics, clip);
        }
    }

    private void drawSimpleButton(GuiGraphicsExtractor graphics, String label, int x, int y, int width, int height, boolean active) {
        // A null or blank label draws nothing, not even the button frame.
        if (label == null || label.isBlank()) return;
        if (DrmUiSkinRenderer.drawClientToolbarButton(graphics, font, x, y, width, height, label, true, active)) return;
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, true, active);
        // The full label is drawn only when its wrapped height plus 4 px of padding fits the
        // button height.
        if (EditorLabelUi.height(font, LorvifenGameEditorText.literal(label), Math.max(1, width - 8)) + 4 <= height) {
            EditorLabelUi.drawControl(graphics, font, LorvifenGameEditorText.literal(label), x, y, width, height, 4, true, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        } else {
            // Label does not fit: draw only its first wrapped line, vertically centred.
            EditorLabelUi.drawFlow(graphics, font, (FormattedCharSequence) EditorLabelUi.lines(font, LorvifenGameEditorText.literal(label), Integer.MAX_VALUE).get(0), x + 4, y + (height - 9) / 2, Math.max(1, width - 8), true, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private boolean isTabLabel(String label) {
        for (String tabName : TABS) if (tabName.equals(label)) return true;
        return false;
    }

    private void clearEditorWidgets() {
        // Iterates over a copy because removeWidget changes the live children list.
        for (var child : List.copyOf(super.children())) removeWidget(child);
    }

    private int editorWidth() { return EditorViewport.width(width, renderScale(), 1280); }
    private int editorHeight() { return EditorViewport.height(height, renderScale(), 680); }
    /**
     * The scale never exceeds the window's ratio to the 1280x680 design size. A 640x680 window
     * gives at most 0.5.
     */
    private double renderScale() { return Math.min(EditorScale.renderScale(width, height, 1280, 680), Math.min(width / 1280.0, height / 680.0)); }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return focusedWidget() == listener;
    }

    private GuiEventListener focusedWidget() { return getFocused(); }

    private JsonObject stackJson(ItemStack stack) {
        JsonObject object = new JsonObject();
        // Null or empty stacks serialise through emptyStack(), and the object built above is
        // discarded.
        if (stack == null || stack.isEmpty()) return emptyStack();
        Identifier id = LorvifenRegistryUtil.itemId(stack.getItem());
        // An item with no registry id is written as an empty item string. stackFromJson reads that
        // back as ItemStack.EMPTY.
        object.addProperty("item", id == null ? "" : id.toString());
        object.addProperty("count", stack.getCount());
        object.addProperty("nbt", LorvifenItemStackCompat.legacyTagString(stack));
        return object;
    }
    private ItemStack stackFromJson(JsonObject object) {
        String itemId = text(object, "item", "");
        if (itemId.isBlank()) return ItemStack.EMPTY;
        Item item = LorvifenRegistryUtil.item(Identifier.tryParse(itemId));
        if (item == null) return ItemStack.EMPTY;
        // Count is at least 1. An unknown or unparsable item id yields ItemStack.EMPTY instead.
        ItemStack stack = new ItemStack(item, Math.max(1, intFrom(object, "count", 1)));
        String nbt = text(object, "nbt", "");
        if (!nbt.isBlank()) LorvifenItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    /**
     * A leading "#" and then "0x" or "0X" are stripped. Exactly six remaining characters are read
     * as hex, and anything else is read as decimal. "#FF8800" gives 0xFF8800 and "16777215" gives
     * 0xFFFFFF. "123456" is read as hex, not decimal. Null, blank or unparsable input returns the
     * fallback.
     */
    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        if (clean.startsWith("0x") || clean.startsWith("0X")) clean = clean.substring(2);
        try {
            if (clean.length() == 6) return Integer.parseInt(clean, 16);
            return Integer.parseInt(clean);
        } catch (RuntimeException ignored) {
            return fallback;
        }

    }
    /**
     * Alpha is masked off, so -1 formats as "#FFFFFF".
     */
    private static String hexColor(int color) { return String.format("#%06X", color & 0xffffff); }

    private void openColorPicker(String target, String initialColor) {
        // Field edits are synced first so that the re-init after picking does not drop typed text.
        // Only the RGB part of the chosen colour is stored. An unparsable choice falls back to -1,
        // which is stored as 0xFFFFFF.
        syncFields();
        EditorColorPickerScreen.open(this, LorvifenGameEditorText.literal(basicText("Tint")), initialColor, chosen -> {
            setInt(target, EditorControlUi.parseColor(chosen, -1) & 0xffffff);
            init();
        });
    }

    /**
     * Alpha is always forced to opaque, and each channel is clamped to 0..255.
     */
    private int colorPickerArgb() { return 0xff000000 | (clamp(colorPickerR, 0, 255) << 16) | (clamp(colorPickerG, 0, 255) << 8) | clamp(colorPickerB, 0, 255); }
    private String colorPickerHex() { return String.format(Locale.ROOT, "#%02X%02X%02X", clamp(colorPickerR, 0, 255), clamp(colorPickerG, 0, 255), clamp(colorPickerB, 0, 255)); }

    private int colorPickerReadableTextColor() {
        int r = clamp(colorPickerR, 0, 255);
        int g = clamp(colorPickerG, 0, 255);
        int b = clamp(colorPickerB, 0, 255);
        // These are weighted luminance coefficients. Yellow (255,255,0) scores 225 and gets the
        // dark text colour. Blue (0,0,255) scores 29 and gets -1, which is opaque white.
        int luminance = (r * 299 + g * 587 + b * 114) / 1000;
        return luminance > 150 ? -15656928 : -1;
    }

    private String colorPickerLabel() {
        if ("display.tint".equals(colorPickerTarget)) return "NPC display tint";
        return "color";
    }

    private void applyColorPickerValue() {
        // Only the display.tint target is ever written. Any other target leaves the data
        // unchanged.
        if ("display.tint".equals(colorPickerTarget)) setInt(colorPickerTarget, colorPickerArgb() & 0xffffff);
    }

    private void clearColorPickerValue() {
        if ("display.tint".equals(colorPickerTarget)) setInt(colorPickerTarget, 0xffffff);
    }

    private void restoreColorPickerValue() {
        // Restores only when an original value was captured. An unparsable original falls back to
        // the tint currently stored.
        if ("display.tint".equals(colorPickerTarget) && !colorPickerOriginalValue.isBlank()) {
            setInt(colorPickerTarget, parseColor(colorPickerOriginalValue, intValue(colorPickerTarget, 0xffffff)));
        }
    }

    private int colorFromPalette(int x, int y, int width, int height) {
        // x selects hue across the full width, and dividing by width-1 lets the last column reach
        // 1.0. Moving down the palette lowers saturation from 1.0 to 0.38 and value from 1.0 to
        // 0.72.
        float hue = clampFloat((float) x / Math.max(1, width - 1), 0.0f, 1.0f);
        float vertical = clampFloat((float) y / Math.max(1, height - 1), 0.0f, 1.0f);
        float saturation = 1.0f - (vertical * 0.62f);
        float value = 1.0f - (vertical * 0.28f);
        return hsvToRgb(hue, saturation, value);
    }

    private int hsvToRgb(float hue, float saturation, float value) {
        // A hue of 1.0 wraps to 0, so the last palette column is red again. The default branch
        // covers sector 5.
        float h = (hue % 1.0f) * 6.0f;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;
        float p = value * (1.0f - saturation);
        float q = value * (1.0f - (fraction * saturation));
        float t = value * (1.0f - ((1.0f - fraction) * saturation));
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        // Returns packed RGB with no alpha byte.
        return (clamp(Math.round(r * 255.0f), 0, 255) << 16)
                | (clamp(Math.round(g * 255.0f), 0, 255) << 8)
                | clamp(Math.round(b * 255.0f), 0, 255);
    }

    private float clampFloat(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }
    private static float clampPreviewAngle(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
    private static float wrapPreviewYaw(float value) {
        // Folds any angle into -180..180. 270 becomes -90 and -270 becomes 90. Exactly ±180 is
        // kept as is.
        float wrapped = value % 360.0f;
        if (wrapped < -180.0f) return wrapped + 360.0f;
        if (wrapped > 180.0f) return wrapped - 360.0f;
        return wrapped;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Both edges are inclusive, so the hit area is one pixel wider and taller than width and
        // height.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Holds the layout rectangle and raw label used for custom drawing, separate from the widget's
     * own message.
     */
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

    /**
     * A greyed-out label drawn in place of a control that cannot be edited.
     */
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

    private record Choice(int value, String label, String detail) {}
    private record PendingModelApply(NpcModelSettings settings, boolean previewAnimation, String behaviorId) {}
    private record FlyoutRow(String label, String detail, Runnable action, String filePath, boolean directory) {
        FlyoutRow(String label, String detail, Runnable action) {
            this(label, detail, action, "", false);
        }
    }
    private record Flyout(String title, List<FlyoutRow> rows, boolean searchable) {}
    private record TourStep(int x, int y, int width, int height, String title, String text) {}
    private static final class HitboxCanvas {
        final int clipX;
        final int clipY;
        final int clipW;
        final int clipH;
        final int centerX;
        final int baseY;
        final int planeY;
        final float pixelsPerBlock;
        HitboxCanvas(int clipX, int clipY, int clipW, int clipH, int centerX, int baseY, int planeY, float pixelsPerBlock) {
            this.clipX = clipX; this.clipY = clipY; this.clipW = clipW; this.clipH = clipH;
            this.centerX = centerX; this.baseY = baseY; this.planeY = planeY; this.pixelsPerBlock = pixelsPerBlock;
        }
    }

    @Override
    public void removed() {
        // Any open dropdown owned by this screen is closed before the screen is torn down.
        EditorDropdownLayer.close(this);
        super.removed();
    }

    private void preparePreviewUpdates(LivingEntity target) {
        // The preview caches are keyed on reference identity of both the target and the draft
        // object. Swapping in a different data object or entity clears every cached preview value.
        // Mutating the same draft in place does not clear them.
        if (lastPreviewTarget == target && lastPreviewDraft == data) return;
        lastPreviewTarget = target;
        lastPreviewDraft = data;
        appliedPreviewValues.clear();
        appliedPreviewEquipment = null;
        previewEquipmentApplied = false;
        previewEquipmentStacks.clear();
        measuredPreviewModel = null;
        parsedPreviewModel = null;
    }

    private NpcModelSettings previewModelSettings() {
        JsonElement model = element("display.modelRenderer");
        // The model JSON is reparsed only when it differs by equals from the stored copy. deepCopy
        // is needed so that later in-place edits to the draft still compare as changed.
        if (parsedPreviewModel == null || !Objects.equals(measuredPreviewModel, model)) {
            parsedPreviewModel = model != null && model.isJsonObject()
                    ? NpcModelSettings.fromJson(model.getAsJsonObject())
                    : NpcModelSettings.defaults();
            measuredPreviewModel = model == null ? null : model.deepCopy();
        }
        return parsedPreviewModel;
    }

    private boolean previewEquipmentMatches(LivingEntity living) {
        // Cached equipment is trusted only when all six slot entries were recorded. Any slot whose
        // live stack differs forces a reapply.
        if (previewEquipmentStacks.size() != 6) return false;
        for (var entry : previewEquipmentStacks.entrySet()) {
            if (!ItemStack.matches(living.getItemBySlot(entry.getKey()), entry.getValue())) return false;
        }
        return true;
    }

    // Skips the setter call when the cached value is unchanged and the live getter still reports it.
    private void applyPreviewValue(Object target, String setter, Object value) {
        Map<String, Object> values = appliedPreviewValues.computeIfAbsent(target, ignored -> new HashMap<>());
        if (values.containsKey(setter) && Objects.equals(values.get(setter), value)) {
            // The getter name is made by replacing the first three characters of the setter with
            // "get", so "setScale" is checked as "getScale". If no such getter exists, or calling
            // it fails, the cached value is trusted and the setter is skipped.
            Method getter = findCompatibleMethod(target.getClass(), "get" + setter.substring(3), new Object[0]);
            if (getter == null) return;
            try {
                if (Objects.equals(getter.invoke(target), value)) return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return;
            }
        }
        setPreviewMethod(target, setter, value);
        // The value is cached only after the setter call returns, so a throwing setter leaves no
        // cache entry.
        values.put(setter, value);
    }

    private void applyPreviewField(Object target, String name, Object value) {
        Map<String, Object> values = appliedPreviewValues.computeIfAbsent(target, ignored -> new HashMap<>());
        // The "field:" prefix keeps field entries from colliding with setter names stored in the
        // same per-target map.
        String key = "field:" + name;
        if (values.containsKey(key) && Objects.equals(values.get(key), value)
                && Objects.equals(previewField(target, name), value)) return;
        setPreviewAny(target, name, value);
        values.put(key, value);
    }

}
