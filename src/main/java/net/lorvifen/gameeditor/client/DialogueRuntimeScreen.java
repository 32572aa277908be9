/*
 * Shows one dialogue node on the client as a full screen: a speaker title, typed body text,
 * clickable choices and optional media. The screen is drawn either from a JSON element layout (the
 * custom GUI) or from a built-in centered panel when neither a configured nor a bundled layout
 * loads. The constructor fixes the node, the sound cue queue and the layout once; init hides the
 * vanilla HUD, builds the choice widgets and starts sounds; tick advances sounds and rebuilds
 * widgets when a typing reveal finishes. Each render pass draws the layout, records the pager and
 * hover state that later clicks read, then paints button records on top. Clicks are offered in a
 * fixed order (label scrolling, typing reveal, pager, scrollbar, choice widgets), and a chosen
 * index is sent with the node name through LorvifenGameEditorNetwork instead of being applied
 * here.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.client.compat.DrmInput;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.LorvifenSafePaths;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorHoverTextUi;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.client.npcmodel.NpcModelClientState;
import net.lorvifen.gameeditor.dialogue.DialogueChoicePulse;
import net.lorvifen.gameeditor.dialogue.DialogueChoiceTextSize;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialoguePageWindow;
import net.lorvifen.gameeditor.faction.FactionDialogueHoverInfo;
import net.lorvifen.gameeditor.layout.LayoutImageFit;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.layout.UiRenderStyle;
import net.lorvifen.gameeditor.layout.UiTextureOpacity;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.lorvifen.gameeditor.client.compat.DrmEntityPreview;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Created with an entity id and a dialogue document. The id identifies the dialogue partner for
 * network messages, name lookups and the faction hover, and it is final for the life of the
 * screen.
 */
final class DialogueRuntimeScreen extends DrmCustomBackgroundScreen {
    /**
     * One shared Gson parser, used both for GUI JSON read from disk and for the bundled default
     * layout.
     */
    private static final Gson GSON = new Gson();
    private static final int CHOICE_LABEL_HORIZONTAL_INSET = 16;
    private static final int CHOICE_LABEL_VERTICAL_INSET = 8;
    /**
     * Line height passed to label wrapping when buttons are sized. It is also the text size of
     * buttons drawn without a clip rectangle: the Close, bank and pager buttons.
     */
    private static final int CHOICE_LABEL_LINE_HEIGHT = 9;
    private static final int CHOICE_LABEL_LINE_GAP = 1;
    private static final int CHOICE_LABEL_MAX_LINES = 12;
    private static final int CHOICE_DYNAMIC_MAX_SCREEN_HEIGHT = 144;
    private static final float CHOICE_LABEL_MIN_SCALE = 0.65f;

    private final int entityId;
    /**
     * Holds the result of copy() on the given document, or on the defaults when null is passed.
     * Every node and layout lookup reads this field.
     */
    private final DialogueDocument document;
    /**
     * Built once from the starting node in the constructor. init starts it and tick advances it,
     * and both hand each cue to playRuntimeSound.
     */
    private final DialogueRuntimeSoundQueue runtimeSoundQueue;
    /**
     * Chosen once in the constructor by loadRuntimeGui. Its custom flag decides between the
     * element layout and the built-in panel, for both widgets and drawing.
     */
    private final RuntimeGui runtimeGui;
    private final FactionDialogueHoverInfo factionHover;
    /**
     * Drawing records for the click widgets. addRuntimeButton appends them in the same order as
     * the widgets, rebuildRuntimeWidgets clears both together, and drawRuntimeButtons paints from
     * this list.
     */
    private final List<RuntimeButton> runtimeButtons = new ArrayList<>();
    /**
     * Keyed by identity because RuntimeButton is a record with value equality, so two buttons with
     * equal geometry and label would share one HashMap entry. Identity keeps each pulse tied to
     * the exact record that was added for its choice.
     */
    private final Map<RuntimeButton, ChoicePulseTarget> choiceButtonPulses = new IdentityHashMap<>();
    private final DialogueChoicePulsePlayback choicePulsePlayback = new DialogueChoicePulsePlayback();
    /**
     * Texture ids and pixel sizes keyed by image path. Both maps are passed to imageAssetLoader
     * below, and the screen reads textures and sizes back through that loader.
     */
    private final Map<String, Identifier> imageTextures = new HashMap<>();
    private final Map<String, int[]> imageSizes = new HashMap<>();
    private final GuiImageAssetLoader imageAssetLoader =
            new GuiImageAssetLoader("runtime_gui", imageTextures, imageSizes);
    /**
     * Preview entities for entity elements that name an entity type instead of the dialogue
     * partner. They are keyed by the trimmed lower-case id, so each type is created once per
     * screen, and the map is cleared in removed().
     */
    private final Map<String, LivingEntity> previewEntities = new HashMap<>();
    /**
     * Start of the typing clock. typedText and isTypingIncomplete measure elapsed time from
     * construction, not from init, so a resize that runs init again does not restart typing.
     */
    private final long openedAtMs = System.currentTimeMillis();

    private String currentNodeName;
    /**
     * Null while this screen has not hidden the HUD. Otherwise it holds the hideGui value seen
     * before hiding, which restoreVanillaHud puts back.
     */
    private Boolean previousHideGui;
    /**
     * Pixel offset of the choice list. It is kept within 0..maxScroll of the current layout
     * whenever the widgets are rebuilt.
     */
    private int choiceScroll;
    /**
     * Layout from the last widget rebuild. It stays null while choices are hidden for typing.
     * Scrolling, the scrollbar and the drawn area of the choice element all read it.
     */
    private ChoiceLayout activeChoiceLayout;
    private final LabelViewportGroup labelViewports = new LabelViewportGroup();
    /**
     * True from a left click on the scrollbar track until the next left release; while it is set,
     * mouseDragged moves the list.
     */
    private boolean draggingChoiceScrollbar;
    /**
     * Distance from the thumb top to the cursor at grab time, so dragging keeps the cursor on the
     * same spot of the thumb.
     */
    private double choiceScrollbarGrabOffset;
    /**
     * Requested page of body text. drawStyledDialogueText writes back the page index that the page
     * window resolved, so a change made by a click takes effect on the next frame.
     */
    private int dialoguePage;
    /**
     * Reset to none at the start of each frame and filled while the first dialog text is drawn.
     * Clicks read the value left by the last frame.
     */
    private DialoguePagerState dialoguePagerState = DialoguePagerState.none();
    /**
     * Set by a reveal click or a pager click, and not cleared afterwards. While it is set,
     * typedText returns the whole text and choices are no longer held back.
     */
    private boolean revealAllText;
    /**
     * Hide decision made at the last rebuild. refreshChoiceVisibility compares a fresh decision
     * with it to know when to rebuild.
     */
    private boolean choicesHiddenForTyping;
    /**
     * Set while elements are drawn, when the cursor is over an entity element showing the dialogue
     * partner. It is read at the end of the same frame to draw the faction tooltip.
     */
    private RuntimeRect hoveredFactionNpcRect;

    /**
     * Rebuilds every click widget and its drawing record from the current node and scroll. The
     * hide flag is computed before any button is added, because the layout code reads it through
     * shouldRenderRuntimeElement. In the custom layout, bank buttons are added even while choices
     * are hidden. In the built-in panel nothing is added while choices are hidden, including the
     * Close button that addFallbackButtons would place.
     */
    private void rebuildRuntimeWidgets() {
        clearRuntimeWidgets();
        runtimeButtons.clear();
        choiceButtonPulses.clear();
        activeChoiceLayout = null;
        choicesHiddenForTyping = shouldHideChoicesUntilTypingComplete();
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        if (runtimeGui.custom) {
            if (!choicesHiddenForTyping) {
                addCustomChoiceButtons(choices);
            }
            addCustomBankButtons();
        } else if (!choicesHiddenForTyping) {
            addFallbackButtons(choices);
        }
    }

    /**
     * Runs every tick and after a reveal click. It rebuilds only when the hide decision differs
     * from the last rebuild, so widgets are not recreated on every tick.
     */
    private void refreshChoiceVisibility() {
        boolean hide = shouldHideChoicesUntilTypingComplete();
        if (hide != choicesHiddenForTyping) {
            rebuildRuntimeWidgets();
        }
    }

    /**
     * Decides whether choices wait for the typing effect. A choiceHideUntilTypingComplete key on
     * the node wins over the first choice element's flag, so a node value of false shows choices
     * even if the element asks to hide them. Text with no visible characters never hides choices.
     * The built-in panel checks at 40 characters per second. The custom layout hides choices while
     * any shown dialog element with typing animation is unfinished: for example, 80 visible
     * characters at speed 40 stay hidden for the first 2000 ms.
     */
    private boolean shouldHideChoicesUntilTypingComplete() {
        if (revealAllText) {
            return false;
        }
        JsonObject node = currentNode();
        RuntimeElement choiceElement = runtimeGui.firstElement("choice");
        boolean configured = node.has("choiceHideUntilTypingComplete")
                ? DialogueDocument.bool(node, "choiceHideUntilTypingComplete", false)
                : choiceElement != null && choiceElement.choiceHideUntilTypingComplete;
        if (!configured) {
            return false;
        }
        String text = nodeText(node);
        if (visibleCharCount(text) <= 0) {
            return false;
        }
        if (!runtimeGui.custom) {
            return isTypingIncomplete(text, 40);
        }
        for (RuntimeElement element : runtimeGui.elements) {
            if (!"dialog".equals(element.type)
                    || !"typing".equals(element.dialogTextAnim)
                    || !shouldRenderRuntimeElement(element)) {
                continue;
            }
            if (isTypingIncomplete(text, element.dialogTypingSpeed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as the three-argument form, with the faction tooltip turned off.
     */
    DialogueRuntimeScreen(int entityId, DialogueDocument document) {
        this(entityId, document, FactionDialogueHoverInfo.disabled());
    }

    /**
     * The node name is resolved before the sound queue and the layout because currentNode() reads
     * it, so the sound queue is built from the starting node only.
     */
    DialogueRuntimeScreen(int entityId, DialogueDocument document, FactionDialogueHoverInfo factionHover) {
        super(LorvifenGameEditorText.literal(dialogueRuntimeText("title", "Dialogue")));
        this.entityId = entityId;
        this.document = (document == null ? DialogueDocument.defaults() : document).copy();
        this.factionHover = factionHover == null ? FactionDialogueHoverInfo.disabled() : factionHover;
        this.currentNodeName = resolveStartTarget();
        this.runtimeSoundQueue = DialogueRuntimeSoundQueue.fromNode(currentNode());
        this.runtimeGui = loadRuntimeGui();
    }

    @Override
    protected void init() {
        hideVanillaHud();
        rebuildRuntimeWidgets();
        runtimeSoundQueue.start(this::playRuntimeSound);
    }

    @Override
    public void tick() {
        super.tick();
        runtimeSoundQueue.tick(this::playRuntimeSound);
        refreshChoiceVisibility();
    }

    /**
     * Plays a cue as a non-looping, non-attenuated sound on the master channel, placed relative to
     * the listener at offset zero, so it sounds the same wherever the player stands. Ids that fail
     * to parse, ids the sound manager does not know, and a missing client are all skipped
     * silently.
     */
    private void playRuntimeSound(DialogueRuntimeSoundQueue.Cue cue) {
        Minecraft client = minecraft;
        if (client == null) {
            return;
        }
        Identifier soundId = Identifier.tryParse(cue.id());
        if (soundId == null) {
            return;
        }
        try {
            SoundManager soundManager = client.getSoundManager();
            if (soundManager.getSoundEvent(soundId) == null) {
                return;
            }
            soundManager.play(new SimpleSoundInstance(
                    soundId,
                    SoundSource.MASTER,
                    cue.volume(),
                    cue.pitch(),
                    RandomSource.create(),
                    false,
                    0,
                    SoundInstance.Attenuation.NONE,
                    0.0,
                    0.0,
                    0.0,
                    true));
        } catch (RuntimeException | LinkageError ignored) {
            // Dialogue playback should continue even if a sound event is unavailable client-side.
        }
    }

    /**
     * Iterates a copy because removeWidget changes the children list being walked.
     */
    private void clearRuntimeWidgets() {
        for (GuiEventListener child : new ArrayList<>(children())) {
            removeWidget(child);
        }
    }

    /**
     * Builds the choice widgets of the custom layout around its first choice element. When the
     * layout has no choice element, it hands over to the built-in panel buttons. With an empty
     * choice array, a single Close button goes in the first laid-out slot.
     */
    private void addCustomChoiceButtons(JsonArray choices) {
        RuntimeElement choiceElement = runtimeGui.firstElement("choice");
        if (choiceElement == null) {
            addFallbackButtons(choices);
            return;
        }
        RuntimeFrame frame = runtimeFrame();
        String closeLabel = dialogueRuntimeText("close", "Close");
        List<String> labels = choices.size() == 0 ? List.of(closeLabel) : choiceLabels(choices);
        ChoiceLayout layout = choiceLayout(choiceElement, frame, labels, choiceScroll);
        // If the stored scroll is beyond the new limit, for example 50 after a shorter list lowers
        // maxScroll to 20, the scroll is clamped and the layout recomputed so button positions
        // match the clamped value.
        int boundedScroll = clamp(choiceScroll, 0, layout.maxScroll);
        if (boundedScroll != choiceScroll) {
            choiceScroll = boundedScroll;
            layout = choiceLayout(choiceElement, frame, labels, choiceScroll);
        }
        List<RuntimeRect> rects = layout.rects;
        activeChoiceLayout = layout;
        RuntimeRect clip = layout.clip;
        if (choices.size() == 0) {
            // Falls back to the element's own rectangle when the flow produced no slot.
            RuntimeRect rect = rects.isEmpty() ? screenRect(choiceElement, frame) : rects.get(0);
            addRuntimeButton(rect.x, rect.y, rect.w, rect.h, closeLabel, choiceElement.choiceButtonStyle(), choiceElement.vanillaButton, clip, button -> closeDialogue());
            return;
        }
        // Non-object entries keep their slot and index, so index i here is the position the
        // network message reports. Buttons scrolled fully outside the clip are not added.
        for (int i = 0; i < choices.size() && i < rects.size(); i++) {
            JsonElement element = choices.get(i);
            if (!element.isJsonObject()) {
                continue;
            }
            String label = labels.get(i);
            int selectedIndex = i;
            RuntimeRect rect = rects.get(i);
            if (intersects(rect, clip)) {
                addChoiceRuntimeButton(rect, label, choiceElement.choiceButtonStyle(), choiceElement.vanillaButton, clip, selectedIndex, element.getAsJsonObject());
            }
        }
    }

    /**
     * Builds the built-in panel's choice buttons and Close button with the same panel geometry
     * that renderFallbackGui draws, so clicks line up with the drawn panel. The Close button has a
     * fixed 86 by 20 size, sits 28 pixels above the panel bottom and has no clip.
     */
    private void addFallbackButtons(JsonArray choices) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = (width - panelWidth) / 2;
        int top = Math.max(24, (height - panelHeight) / 2);
        int x = left + 18;
        int buttonWidth = panelWidth - 36;
        List<String> labels = choices.size() == 0 ? List.of() : choiceLabels(choices);
        RuntimeRect clip = fallbackChoiceClip(left, top, panelWidth, panelHeight, labels);
        ChoiceLayout layout = fallbackChoiceLayout(labels, clip, buttonWidth, choiceScroll);
        // Same clamp-and-recompute step as the custom path, applied to this panel's one-column
        // flow.
        int boundedScroll = clamp(choiceScroll, 0, layout.maxScroll);
        if (boundedScroll != choiceScroll) {
            choiceScroll = boundedScroll;
            layout = fallbackChoiceLayout(labels, clip, buttonWidth, choiceScroll);
        }
        activeChoiceLayout = layout;
        clip = layout.clip;
        RuntimeStyle style = RuntimeStyle.choiceDefault();
        for (int i = 0; i < choices.size() && i < layout.rects.size(); i++) {
            JsonElement element = choices.get(i);
            if (!element.isJsonObject()) {
                continue;
            }
            String label = labels.get(i);
            int selectedIndex = i;
            RuntimeRect rect = layout.rects.get(i);
            if (intersects(rect, clip)) {
                addChoiceRuntimeButton(rect, label, style, false, clip, selectedIndex, element.getAsJsonObject());
            }
        }
        addRuntimeButton(x, top + panelHeight - 28, 86, 20, dialogueRuntimeText("close", "Close"), style, false, button -> closeDialogue());
    }

    /**
     * Lays the labels out in one column with a 4 pixel row gap at the clip width. When the content
     * is taller than the clip, a 10 pixel gutter is reserved for the scrollbar and the flow is
     * redone, since a narrower width can wrap labels into more lines. Button rects are shifted up
     * by the bounded scroll. The returned viewport is the full clip, and the returned clip
     * excludes the gutter, which is where choiceScrollbarTrack places the bar.
     */
    private ChoiceLayout fallbackChoiceLayout(List<String> labels, RuntimeRect clip, int buttonWidth, int scroll) {
        if (labels == null || labels.isEmpty()) {
            return new ChoiceLayout(List.of(), 0, clip, clip);
        }
        DialogueChoiceFlowLayout.Layout flow = DialogueChoiceFlowLayout.layout(
                labels,
                clip.w,
                0,
                0,
                0,
                0,
                0,
                4,
                buttonWidth,
                0,
                1,
                1,
                false,
                true,
                choiceTextSize(),
                font::width);
        int gutter = flow.contentHeight() > clip.h ? 10 : 0;
        if (gutter > 0) {
            flow = DialogueChoiceFlowLayout.layout(
                    labels,
                    clip.w - gutter,
                    0,
                    0,
                    0,
                    0,
                    0,
                    4,
                    buttonWidth,
                    0,
                    1,
                    1,
                    false,
                    true,
                    choiceTextSize(),
                    font::width);
        }
        // Example: content 160 high in a clip 100 high gives maxScroll 60, and a requested scroll
        // of 80 is bounded to 60.
        int maxScroll = Math.max(0, flow.contentHeight() - clip.h);
        int bounded = clamp(scroll, 0, maxScroll);
        List<RuntimeRect> rects = new ArrayList<>();
        for (DialogueChoiceFlowLayout.Rect rect : flow.buttons()) {
            rects.add(new RuntimeRect(clip.x + rect.x(), clip.y + rect.y() - bounded, rect.w(), rect.h()));
        }
        return new ChoiceLayout(rects, maxScroll,
                clip,
                new RuntimeRect(clip.x, clip.y, clip.w - gutter, clip.h));
    }

    /**
     * Places the choice area at the panel's bottom, ending 36 pixels above the panel edge so the
     * Close row fits below it. It grows upward to the content height, at least 20 pixels, and
     * stops growing at top plus the larger of 92 and half the panel height. Example: top 40 and
     * height 300 give a bottom of 304, an earliest top of 190 and a limit of 114 pixels; content
     * 48 high yields an area 48 high at y 256. With no labels the area has zero height at the
     * bottom line.
     */
    private RuntimeRect fallbackChoiceClip(int left, int top, int panelWidth, int panelHeight, List<String> labels) {
        int x = left + 18;
        int width = panelWidth - 36;
        int choiceBottom = top + panelHeight - 36;
        if (labels == null || labels.isEmpty()) {
            return new RuntimeRect(x, choiceBottom, width, 0);
        }
        int earliestChoiceTop = top + Math.max(92, panelHeight / 2);
        int maxViewportHeight = Math.max(20, choiceBottom - earliestChoiceTop);
        int desiredHeight = DialogueChoiceFlowLayout.layout(
                labels,
                width,
                0,
                0,
                0,
                0,
                0,
                4,
                width,
                0,
                1,
                1,
                false,
                true,
                choiceTextSize(),
                font::width).contentHeight();
        int viewportHeight = Math.min(maxViewportHeight, Math.max(20, desiredHeight));
        return new RuntimeRect(x, choiceBottom - viewportHeight, width, viewportHeight);
    }

    /**
     * Clip-free form used for the Close and bank buttons. Their labels use the fixed line height
     * rather than the choice text size.
     */
    private Button addRuntimeButton(int x, int y, int width, int height, String label, RuntimeStyle style, boolean vanilla, Button.OnPress press) {
        return addRuntimeButton(x, y, width, height, label, style, vanilla, null, press);
    }

    /**
     * Adds one choice widget that reports its index, and registers a pulse effect when the choice
     * enables one. The pulse is keyed to the last record in runtimeButtons, which is the one just
     * added, because addRuntimeButton appends a record only when it returns a widget.
     */
    private void addChoiceRuntimeButton(RuntimeRect rect,
                                        String label,
                                        RuntimeStyle style,
                                        boolean vanilla,
                                        RuntimeRect clip,
                                        int index,
                                        JsonObject choice) {
        Button added = addRuntimeButton(rect.x, rect.y, rect.w, rect.h, label, style, vanilla, clip,
                button -> selectChoice(index));
        DialogueChoicePulse pulse = DialogueChoicePulse.read(choice);
        if (added != null && pulse.enabled()) {
            choiceButtonPulses.put(runtimeButtons.get(runtimeButtons.size() - 1), new ChoicePulseTarget(index, pulse));
        }
    }

    /**
     * Choice index plus pulse settings. The index is passed to the pulse playback with each
     * strength query.
     */
    private record ChoicePulseTarget(int index, DialogueChoicePulse pulse) {}

    /**
     * Creates the click widget and its drawing record. The button is at least 18 wide, at least 16
     * high, and tall enough for its label wrapped at that width plus 10 pixels. The widget covers
     * only the part of the button inside the clip, so a half-scrolled button cannot be clicked
     * outside the list; the record keeps the full rectangle and the clip so drawing can scissor
     * instead. When nothing lies inside the clip, no widget or record is added and null is
     * returned.
     */
    private Button addRuntimeButton(int x, int y, int width, int height, String label, RuntimeStyle style, boolean vanilla, RuntimeRect clip, Button.OnPress press) {
        int safeWidth = Math.max(18, width);
        int safeHeight = Math.max(Math.max(16, height),
                DialogueChoiceFlowLayout.label(label, safeWidth, height, CHOICE_LABEL_LINE_HEIGHT, font::width).height() + 10);
        RuntimeRect buttonRect = new RuntimeRect(x, y, safeWidth, safeHeight);
        RuntimeRect hitRect = clip == null ? buttonRect : intersection(buttonRect, clip);
        if (hitRect == null) {
            return null;
        }
        Button button = (Button) addRenderableWidget(new InvisibleButton(
                hitRect.x,
                hitRect.y,
                hitRect.w,
                hitRect.h,
                press));
        // The record is what drawRuntimeButtons paints; render does not draw the registered
        // widgets.
        runtimeButtons.add(new RuntimeButton(x, y, safeWidth, safeHeight, label == null ? "" : label, style, vanilla, clip,
                clip == null ? CHOICE_LABEL_LINE_HEIGHT : choiceTextSize()));
        return button;
    }

    /**
     * Adds a widget for each bank deposit or withdraw element at its stage rectangle. Each click
     * sends the action, a currency id taken from the element text or the first known balance, and
     * an amount of 1.
     */
    private void addCustomBankButtons() {
        RuntimeFrame frame = runtimeFrame();
        for (RuntimeElement element : runtimeGui.elements) {
            if (!"bank_deposit_button".equals(element.type) && !"bank_withdraw_button".equals(element.type)) {
                continue;
            }
            RuntimeRect rect = screenRect(element, frame);
            String action = "bank_deposit_button".equals(element.type) ? "deposit" : "withdraw";
            String label = "deposit".equals(action) ? "Deposit" : "Withdraw";
            String currencyId = currencyIdForElement(element);
            addRuntimeButton(rect.x, rect.y, rect.w, rect.h, label, element.choiceButtonStyle(), false,
                    button -> LorvifenGameEditorNetwork.bankAction(entityId, action, currencyId, 1L));
        }
    }

    /**
     * Sends the current node name and the chosen index. The screen keeps its node, since
     * currentNodeName is assigned only in the constructor.
     */
    private void selectChoice(int choiceIndex) {
        LorvifenGameEditorNetwork.selectRuntimeChoice(entityId, currentNodeName, choiceIndex);
    }

    /**
     * Reports index -1 for the current node, then closes the screen.
     */
    private void closeDialogue() {
        LorvifenGameEditorNetwork.selectRuntimeChoice(entityId, currentNodeName, -1);
        onClose();
    }

    @Override
    public void onClose() {
        releaseVanillaHud();
        imageAssetLoader.clear();
        super.onClose();
    }

    @Override
    public void removed() {
        releaseVanillaHud();
        imageAssetLoader.clear();
        previewEntities.clear();
        super.removed();
    }

    /**
     * Package-visible way to put the HUD option back without closing the screen.
     */
    void releaseVanillaHud() {
        restoreVanillaHud();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * Clicks are offered in a fixed order, and the first handler that takes one stops the chain.
     * While text is still typing, a left click anywhere, even on a visible choice, reveals the
     * whole text and refreshes choice visibility instead of selecting. Pager buttons read the
     * state left by the last frame. Only after that do the scrollbar and the choice widgets see
     * the click.
     */
    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (labelViewports.clicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && revealTypingTextIfNeeded()) {
            refreshChoiceVisibility();
            return true;
        }
        if (button == 0 && clickDialoguePager(mouseX, mouseY)) {
            return true;
        }
        if (clickChoiceScrollbar(mouseX, mouseY, button)) {
            return true;
        }
        return clickRuntimeChildren(mouseX, mouseY, button);
    }

    /**
     * Offers the click to each child in list order through the DrmInput adapter and stops at the
     * first one that accepts it.
     */
    private boolean clickRuntimeChildren(double mouseX, double mouseY, int button) {
        for (GuiEventListener listener : super.children()) {
            if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    private boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && DrmInput.mouseClicked(listener, mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    /**
     * Label viewports under the cursor take the wheel first. The choice list scrolls 18 pixels per
     * notch, moving further down the list for a negative delta. It scrolls only when choices are
     * shown, the layout can scroll and the cursor is inside its viewport; otherwise the event is
     * left unconsumed.
     */
    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        if (labelViewports.wheel(mouseX, mouseY, delta)) {
            return true;
        }
        ChoiceLayout layout = activeChoiceLayout;
        if (choicesHiddenForTyping || layout == null || layout.maxScroll <= 0 || delta == 0.0) {
            return false;
        }
        if (!inside(mouseX, mouseY, layout.viewport.x, layout.viewport.y, layout.viewport.w, layout.viewport.h)) {
            return false;
        }
        setChoiceScroll(choiceScroll + (delta < 0.0 ? 18 : -18));
        return true;
    }

    /**
     * Rebuilds the widgets only on a real change, because button positions and hit areas are fixed
     * at build time from choiceScroll.
     */
    private void setChoiceScroll(int next) {
        if (activeChoiceLayout == null) {
            return;
        }
        int bounded = clamp(next, 0, activeChoiceLayout.maxScroll);
        if (choiceScroll != bounded) {
            choiceScroll = bounded;
            rebuildRuntimeWidgets();
        }
    }

    /**
     * An 8 pixel wide strip that starts 2 pixels right of the clip and is as tall as the clip. It
     * is null when there is nothing to scroll, so clicks and drawing skip it.
     */
    private RuntimeRect choiceScrollbarTrack() {
        ChoiceLayout layout = activeChoiceLayout;
        if (layout == null || layout.maxScroll <= 0 || layout.clip.h <= 0) {
            return null;
        }
        return new RuntimeRect(layout.clip.x + layout.clip.w + 2, layout.clip.y, 8, layout.clip.h);
    }

    /**
     * A left click on the track starts a drag. Clicking on the thumb keeps the grab point;
     * clicking elsewhere grabs the thumb at its middle and jumps there at once. Example: a track
     * at y 100 with height 100, a thumb of 40, maxScroll 60 and scroll 30 put the thumb top at 100
     * + round(60 * 30 / 60) = 130, so a click at 140 stores an offset of 10.
     */
    private boolean clickChoiceScrollbar(double mouseX, double mouseY, int button) {
        RuntimeRect track = choiceScrollbarTrack();
        if (button != 0 || track == null || !inside(mouseX, mouseY, track.x, track.y, track.w, track.h)) {
            return false;
        }
        int thumbHeight = DialogueChoiceFlowLayout.thumbHeight(track.h, activeChoiceLayout.maxScroll);
        int thumbTop = track.y + (int) Math.round((track.h - thumbHeight) * (double) choiceScroll / activeChoiceLayout.maxScroll);
        choiceScrollbarGrabOffset = mouseY >= thumbTop && mouseY < thumbTop + thumbHeight
                ? mouseY - thumbTop
                : thumbHeight / 2.0;
        draggingChoiceScrollbar = true;
        dragChoiceScrollbar(mouseY);
        return true;
    }

    /**
     * Turns the cursor position minus the grab offset into a thumb top and asks
     * DialogueChoiceFlowLayout for the matching scroll. Returns false when no drag is active or
     * the list no longer scrolls.
     */
    private boolean dragChoiceScrollbar(double mouseY) {
        RuntimeRect track = choiceScrollbarTrack();
        if (!draggingChoiceScrollbar || track == null) {
            return false;
        }
        int thumbHeight = DialogueChoiceFlowLayout.thumbHeight(track.h, activeChoiceLayout.maxScroll);
        setChoiceScroll(DialogueChoiceFlowLayout.scrollFromThumb(
                mouseY - choiceScrollbarGrabOffset,
                track.y,
                track.h,
                thumbHeight,
                activeChoiceLayout.maxScroll));
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return labelViewports.dragged(x, y, button)
                || button == 0 && dragChoiceScrollbar(y);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean consumed = labelViewports.released(button) | (button == 0 && draggingChoiceScrollbar);
        if (button == 0) {
            draggingChoiceScrollbar = false;
        }
        return consumed;
    }

    /**
     * Uses the skin scrollbar when the render profile provides one, otherwise plain fills with a
     * different thumb color while hovered or dragged. nextStratum afterwards moves later drawing
     * to a new layer.
     */
    private void drawChoiceScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        RuntimeRect track = choiceScrollbarTrack();
        if (track == null || choicesHiddenForTyping) {
            return;
        }
        int thumbHeight = DialogueChoiceFlowLayout.thumbHeight(track.h, activeChoiceLayout.maxScroll);
        int thumbTop = track.y + (int) Math.round((track.h - thumbHeight) * (double) choiceScroll / activeChoiceLayout.maxScroll);
        boolean hovered = inside(mouseX, mouseY, track.x, track.y, track.w, track.h);
        if (!DrmUiSkinRenderer.drawScrollbar(graphics, runtimeRenderProfile(), track.x + 4, track.y, 4, track.h, thumbTop, thumbHeight, hovered, draggingChoiceScrollbar)) {
            graphics.fill(track.x, track.y, track.x + track.w, track.y + track.h, 0x99303A46);
            graphics.fill(track.x + 1, thumbTop, track.x + track.w - 1, thumbTop + thumbHeight, hovered || draggingChoiceScrollbar ? 0xFFA7FF70 : 0xFF8DB7FF);
        }
        graphics.nextStratum();
    }

    /**
     * Per-frame state is reset before drawing because drawing itself refills it: the dialog text
     * sets the pager state and entity elements set the hovered faction rectangle. Buttons,
     * scrollbar, pager and tooltip are drawn after the layout so they sit on top. The pager must
     * follow the text pass that decides whether it shows.
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        labelViewports.beginFrame();
        dialoguePagerState = DialoguePagerState.none();
        hoveredFactionNpcRect = null;
        if (runtimeGui.custom) {
            renderCustomGui(graphics, mouseX, mouseY);
        } else {
            renderFallbackGui(graphics, mouseX, mouseY);
        }
        drawRuntimeButtons(graphics, mouseX, mouseY);
        drawChoiceScrollbar(graphics, mouseX, mouseY);
        drawDialoguePager(graphics, mouseX, mouseY);
        renderFactionNpcHover(graphics, mouseX, mouseY);
    }

    /**
     * Draws the built-in panel with the same geometry as addFallbackButtons. The speaker line gets
     * ten pixels per wrapped line, capped at a fifth of the panel height; for example, a two-line
     * title in a panel 300 high gets 20 pixels. The body ends 8 pixels above the choice area, or
     * 42 above the panel bottom when there are no choices, and types at a fixed 40 characters per
     * second.
     */
    private void renderFallbackGui(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = (width - panelWidth) / 2;
        int top = Math.max(24, (height - panelHeight) / 2);
        graphics.fill(0, 0, width, height, 0x66000000);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF0181D24);
        graphics.outline(left, top, panelWidth, panelHeight, 0xFF6A7689);
        graphics.text(font, dialogueRuntimeText("title", "Dialogue"), left + 18, top + 14, DrmTextColor.legacy(0xA7FF70), false);
        String title = firstNonBlank(nodeTitle(currentNode()), currentNodeName);
        int titleHeight = Math.min(Math.max(CHOICE_LABEL_LINE_HEIGHT + 1, panelHeight / 5),
                DialogueChoiceFlowLayout.wrap(title, Math.max(1, panelWidth - 46), font::width).size() * 10);
        drawLabelViewport(graphics, "fallback/speaker", title, left + 18, top + 28, panelWidth - 36, titleHeight, 0xAEB7C5, false);
        int y = top + 32 + titleHeight;
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        List<String> labels = choices.size() == 0 ? List.of() : choiceLabels(choices);
        RuntimeRect choiceClip = fallbackChoiceClip(left, top, panelWidth, panelHeight, labels);
        int bodyBottom = labels.isEmpty() ? top + panelHeight - 42 : choiceClip.y - 8;
        DialoguePagerGeometry pager = fallbackPagerGeometry(left, bodyBottom, panelWidth);
        drawStyledDialogueText(graphics, currentNode(), typedText(nodeText(currentNode()), 40), left + 18, y, panelWidth - 36, Math.max(y + 10, bodyBottom), 0xFFF1F5F9, pager);
    }

    private void renderCustomGui(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        renderCustomGuiWithTilePolicy(graphics, mouseX, mouseY);
    }

    /**
     * Draws the stage, then the elements from lowest to highest z. List.sort is stable, so equal z
     * values keep file order, and z defaults to each element's position in the file.
     */
    private void renderCustomGuiWithTilePolicy(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        RuntimeFrame frame = runtimeFrame();
        renderStageBackground(graphics, frame);
        List<RuntimeElement> ordered = new ArrayList<>(runtimeGui.elements);
        ordered.sort(Comparator.comparingInt(element -> element.z));
        for (RuntimeElement element : ordered) {
            renderRuntimeElement(graphics, element, frame, mouseX, mouseY);
        }
    }

    /**
     * Layers the stage in order: base color, background image, overlay color, then the skin frame.
     * A color with opacity 0 or marked none is skipped.
     */
    private void renderStageBackground(GuiGraphicsExtractor graphics, RuntimeFrame frame) {
        if (!runtimeGui.backgroundColorNone && runtimeGui.backgroundColorOpacity > 0) {
            graphics.fill(frame.x, frame.y, frame.x + frame.w, frame.y + frame.h, argbColor(runtimeGui.backgroundColor, runtimeGui.backgroundColorOpacity, 0x111820));
        }
        if (!runtimeGui.backgroundImage.isBlank()) {
            Identifier texture = textureForImage(runtimeGui.backgroundImage);
            int[] size = imageAssetLoader.size(runtimeGui.backgroundImage);
            if (texture != null) {
                drawImageWithCrop(graphics, texture, runtimeGui.backgroundCrop, frame.x, frame.y, frame.w, frame.h, size, runtimeGui.backgroundImageFit);
            }
        }
        if (!runtimeGui.backgroundOverlayColorNone && runtimeGui.backgroundOverlayOpacity > 0) {
            graphics.fill(frame.x, frame.y, frame.x + frame.w, frame.y + frame.h, argbColor(runtimeGui.backgroundOverlayColor, runtimeGui.backgroundOverlayOpacity, 0x111820));
        }
        if (!runtimeGui.backgroundFrameNone) {
            GuiSpriteComponentSkin.drawMainSurfaceFrame(graphics, runtimeRenderProfile(), frame.x, frame.y, frame.w, frame.h);
        }
    }

    /**
     * Picks the texture tiling policy for this element's component and draws the element inside
     * it.
     */
    private void renderRuntimeElement(GuiGraphicsExtractor graphics, RuntimeElement element, RuntimeFrame frame, int mouseX, int mouseY) {
        GuiImageAssetLoader.withTilePolicy(
                GuiImageAssetLoader.componentTilePolicy(runtimeGui.renderProfile.spritePolicy(), element.source),
                () -> renderRuntimeElementForComponentTile(graphics, element, frame, mouseX, mouseY));
    }

    /**
     * Pager elements are skipped here because drawDialoguePager draws their buttons. The first
     * choice element is drawn over the viewport computed for the choice list rather than over its
     * authored rectangle, so its frame follows the list's real size. When a registered component
     * renderer handles the type, it replaces all built-in drawing. Glow and outline are drawn only
     * when no skin texture covered the surface.
     */
    private void renderRuntimeElementForComponentTile(GuiGraphicsExtractor graphics, RuntimeElement element, RuntimeFrame frame, int mouseX, int mouseY) {
        if (!shouldRenderRuntimeElement(element)) {
            return;
        }
        if ("pager".equals(element.type)) {
            return;
        }
        RuntimeRect rect = "choice".equals(element.type) && activeChoiceLayout != null && element == runtimeGui.firstElement("choice")
                ? activeChoiceLayout.viewport
                : screenRect(element, frame);
        if (GuiComponentClientRegistry.renderRuntimeLazy(element.type, "dialogue", () -> new GuiComponentRenderContext(
                graphics,
                element.source,
                rect.x,
                rect.y,
                rect.w,
                rect.h,
                runtimeRenderProfile()))) {
            return;
        }
        boolean texturedSurface = GuiSpriteComponentSkin.drawComponentSurface(
                graphics,
                runtimeRenderProfile(),
                "choice".equals(element.type) ? "panel" : element.type,
                rect.x,
                rect.y,
                rect.w,
                rect.h,
                element.style.fillArgb(),
                element.type.endsWith("_button"),
                false,
                !element.style.fillNone,
                !element.style.borderNone);
        if (!texturedSurface) {
            drawGlow(graphics, rect, element.style);
        }
        renderElementMedia(graphics, element, rect, mouseX, mouseY);
        if (isBankElement(element.type)) {
            renderBankElement(graphics, element, rect);
        } else if ("dialog".equals(element.type)) {
            renderDialogueText(graphics, rect, element, frame);
        } else if (!"choice".equals(element.type) && !isMediaElement(element) && !element.text.isBlank()) {
            drawLabelViewport(graphics, element.id + "/label", element.text, rect.x + element.scaledPadding(frame), rect.y + element.scaledPadding(frame),
                    rect.w - element.scaledPadding(frame) * 2, rect.h - element.scaledPadding(frame) * 2, 0xFFD8DDE8, false);
        }
        if (!texturedSurface) {
            graphics.outline(rect.x, rect.y, rect.w, rect.h, element.style.borderArgb());
        }
    }

    /**
     * Draws an element's image, entity preview or item. An image is drawn only when the style
     * policy allows container art for this type. It is inset by a pad of min(w, h) / 16 kept
     * between 2 and 8 (for example 3 for a 100 by 60 rect) and then covered by a fixed fill color.
     * An fx override replaces the element's own crop with none.
     */
    private void renderElementMedia(GuiGraphicsExtractor graphics, RuntimeElement element, RuntimeRect rect, int mouseX, int mouseY) {
        JsonObject override = mediaOverride(element);
        String image = DialogueChoiceLayoutPolicy.shouldRenderContainerAsset(runtimeGui.renderStyle.texture(), element.type)
                ? effectiveImage(element, override)
                : "";
        if (!image.isBlank()) {
            Identifier texture = textureForImage(image);
            int[] size = imageAssetLoader.size(image);
            if (texture != null) {
                int pad = Math.min(8, Math.max(2, Math.min(rect.w, rect.h) / 16));
                drawImageWithCrop(graphics, texture, override == null ? element.primaryImageCrop() : RuntimeImageCrop.none(), rect.x + pad, rect.y + pad, Math.max(1, rect.w - pad * 2), Math.max(1, rect.h - pad * 2), size,
                        effectiveImageFit(element, override));
                graphics.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0x3320252D);
            }
        }
        // Entity previews are scaled to half the shorter side, at least 18. The faction tooltip is
        // armed only when the preview shows the dialogue partner itself and the cursor is over it.
        if ("entity".equals(element.type)) {
            LivingEntity entity = runtimeEntity(element, override);
            if (entity != null) {
                int scale = Math.max(18, Math.min(rect.w, rect.h) / 2);
                renderEntityPreview(graphics, rect, scale, entity, element.entityFollowCursor, element.geckoAnimation, mouseX, mouseY);
                if (factionHover.enabled()
                        && entity.getId() == entityId
                        && inside(mouseX, mouseY, rect.x, rect.y, rect.w, rect.h)) {
                    hoveredFactionNpcRect = rect;
                }
            }
        }
        // The slot is the item size plus 10, at least 20, but no larger than the rect's shorter
        // side. Example: an 80 by 60 rect with item size 48 gives a 58 slot; a skinned slot draws
        // the item at 16, and a plain slot at min(48, 50) = 48.
        if ("item".equals(element.type)) {
            String itemId = effectiveItemId(element, override);
            Item item = itemFromId(itemId);
            if (item != null) {
                int desiredSize = effectiveItemSize(element, override);
                int available = Math.max(1, Math.min(rect.w, rect.h));
                int slotSize = Math.min(available, Math.max(20, desiredSize + 10));
                int slotX = rect.x + Math.max(0, (rect.w - slotSize) / 2);
                int slotY = rect.y + Math.max(0, (rect.h - slotSize) / 2);
                boolean texturedSlot = GuiSpriteComponentSkin.drawItemSlot(graphics, runtimeRenderProfile(), slotX, slotY, slotSize, slotSize);
                if (!texturedSlot) {
                    graphics.fill(slotX, slotY, slotX + slotSize, slotY + slotSize, 0xAA142033);
                    graphics.outline(slotX, slotY, slotSize, slotSize, 0xFF8DB7FF);
                }
                int drawSize = texturedSlot
                        ? Math.min(16, Math.max(8, slotSize - 2))
                        : Math.min(Math.max(8, desiredSize), Math.max(8, slotSize - 8));
                int count = Math.max(1, effectiveItemCount(element, override));
                drawScaledItem(graphics, new ItemStack(item, count), count, slotX + slotSize / 2, slotY + slotSize / 2, drawSize);
            }
        }
    }

    /**
     * Draws the faction name and relation lines as a hover box at the cursor, only in frames where
     * an entity element marked the partner as hovered.
     */
    private void renderFactionNpcHover(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!factionHover.enabled() || hoveredFactionNpcRect == null) {
            return;
        }
        String factionLine = I18n.get("lorvifen_rpg_maker.runtime.dialogue.faction_hover.faction", factionHover.factionName());
        String relationLine = I18n.get("lorvifen_rpg_maker.runtime.dialogue.faction_hover.relation", factionHover.relationName(), factionHover.points());
        EditorHoverTextUi.draw(graphics, font, factionLine, relationLine, mouseX, mouseY, width, height);
    }

    /**
     * Draws a texture region into a rectangle using stretch, contain or tile fitting. The source
     * size is the loaded image size, or 256 when unknown. A crop uses the loaded size when it is
     * known and its own recorded source size otherwise, and it is clamped inside the source.
     * Example: a 128 by 64 image with crop x 120 and width 20 keeps x 120 and width 8.
     */
    private void drawImageWithCrop(GuiGraphicsExtractor graphics, Identifier texture, RuntimeImageCrop crop, int x, int y, int width, int height, int[] size, String imageFit) {
        int sourceW = Math.max(1, size != null && size.length >= 2 ? size[0] : 256);
        int sourceH = Math.max(1, size != null && size.length >= 2 ? size[1] : 256);
        int sx = 0;
        int sy = 0;
        int sw = sourceW;
        int sh = sourceH;
        if (crop != null && crop.enabled && crop.w > 0 && crop.h > 0) {
            int cropSourceW = Math.max(1, size != null && size.length >= 2 ? sourceW : crop.sourceW > 0 ? crop.sourceW : sourceW);
            int cropSourceH = Math.max(1, size != null && size.length >= 2 ? sourceH : crop.sourceH > 0 ? crop.sourceH : sourceH);
            sourceW = cropSourceW;
            sourceH = cropSourceH;
            sx = clamp(crop.x, 0, Math.max(0, cropSourceW - 1));
            sy = clamp(crop.y, 0, Math.max(0, cropSourceH - 1));
            sw = clamp(crop.w, 1, Math.max(1, cropSourceW - sx));
            sh = clamp(crop.h, 1, Math.max(1, cropSourceH - sy));
        }
        // Tiling draws at the frame scale and skips the contain math below.
        if ("tile".equals(normalizeImageFit(imageFit))) {
            GuiImageAssetLoader.drawTiled(graphics, texture, x, y, width, height, sx, sy, sw, sh, sourceW, sourceH, runtimeFrame().scale);
            return;
        }
        int dx = x;
        int dy = y;
        int dw = Math.max(1, width);
        int dh = Math.max(1, height);
        // Contain scales the region to fit both sides and centers it. Example: a 50 by 50 region
        // in a 200 by 100 rect scales by 2 to 100 by 100 and moves 50 pixels right. Any other fit
        // stretches the region over the whole rect.
        if ("contain".equals(normalizeImageFit(imageFit))) {
            double scale = Math.min((double) dw / Math.max(1, sw), (double) dh / Math.max(1, sh));
            int fittedW = Math.max(1, (int) Math.round(sw * scale));
            int fittedH = Math.max(1, (int) Math.round(sh * scale));
            dx += Math.max(0, (dw - fittedW) / 2);
            dy += Math.max(0, (dh - fittedH) / 2);
            dw = Math.min(dw, fittedW);
            dh = Math.min(dh, fittedH);
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, dx, dy, sx, sy, dw, dh, sw, sh, sourceW, sourceH);
    }

    /**
     * Choice elements and choice-scoped elements are hidden while choices wait for typing. Media
     * elements scoped to choices appear only when some fx entry overrides them; other media
     * elements pass this check.
     */
    private boolean shouldRenderRuntimeElement(RuntimeElement element) {
        if (element != null
                && choicesHiddenForTyping
                && ("choice".equals(element.type) || "choice".equals(element.renderScope))) {
            return false;
        }
        if (element != null && isMediaElement(element)) {
            return mediaOverride(element) != null || !"choice".equals(element.renderScope);
        }
        return true;
    }

    private boolean isMediaElement(RuntimeElement element) {
        if (element == null) {
            return false;
        }
        return "image".equals(element.type)
                || "entity".equals(element.type)
                || "item".equals(element.type);
    }

    private boolean isBankElement(String type) {
        return "bank_deposit_button".equals(type) || "bank_withdraw_button".equals(type);
    }

    /**
     * Uses the element text, or the default Deposit or Withdraw word when it is blank. The label
     * is inset by half the padding (at least 4) at the top and left, and shrunk by the padding (at
     * least 8) overall.
     */
    private void renderBankElement(GuiGraphicsExtractor graphics, RuntimeElement element, RuntimeRect rect) {
        String text = switch (element.type) {
            case "bank_deposit_button" -> element.text.isBlank() ? "Deposit" : element.text;
            case "bank_withdraw_button" -> element.text.isBlank() ? "Withdraw" : element.text;
            default -> "";
        };
        drawLabelViewport(graphics, element.id + "/label", text, rect.x + Math.max(4, element.padding / 2),
                rect.y + Math.max(4, element.padding / 2),
                Math.max(8, rect.w - Math.max(8, element.padding)),
                Math.max(1, rect.h - Math.max(8, element.padding)), 0xFFA7FF70, false);
    }

    /**
     * First key in the snapshot's iteration order, or empty when there are no balances.
     */
    private String firstCurrencyId(Map<String, Long> balances) {
        for (String id : balances.keySet()) {
            return id;
        }
        return "";
    }

    /**
     * An element text other than blank, Deposit or Withdraw is taken as the currency id. Those
     * default words fall back to the first known balance.
     */
    private String currencyIdForElement(RuntimeElement element) {
        String text = element == null || element.text == null ? "" : element.text.trim();
        if (text.isBlank() || "Deposit".equalsIgnoreCase(text) || "Withdraw".equalsIgnoreCase(text)) {
            return firstCurrencyId(CurrencyHudOverlay.snapshot());
        }
        return text;
    }

    /**
     * Finds the fx entry that replaces an image, entity or item element's content. Precedence: a
     * choice fx that targets this element, then the node's text fx, then, for choice-scoped
     * elements only, any choice fx of the right type. Non-media element types get null.
     */
    private JsonObject mediaOverride(RuntimeElement element) {
        if (element == null) {
            return null;
        }
        String type = normalizeFxType(element.type);
        if (type.isBlank()) {
            return null;
        }
        JsonObject targetedChoice = firstChoiceMediaFx(type, element, true);
        if (targetedChoice != null) {
            return targetedChoice;
        }
        JsonObject textFx = firstTextMediaFx(type, element);
        if (textFx != null) {
            return textFx;
        }
        return "choice".equals(element.renderScope) ? firstChoiceMediaFx(type, element, false) : null;
    }

    /**
     * With an image override, the path is the first non-blank of assetFilePath, url, image,
     * imagePath and path, then asset.path, and it may be blank. Without an override, choice-scoped
     * elements show nothing and other elements use their primary image.
     */
    private String effectiveImage(RuntimeElement element, JsonObject override) {
        if (override != null && "image".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            String direct = firstNonBlank(
                    DialogueDocument.string(override, "assetFilePath", ""),
                    DialogueDocument.string(override, "url", ""),
                    DialogueDocument.string(override, "image", ""),
                    DialogueDocument.string(override, "imagePath", ""),
                    DialogueDocument.string(override, "path", ""));
            JsonElement assetElement = override.get("asset");
            if (direct.isBlank() && assetElement != null && assetElement.isJsonObject()) {
                direct = DialogueDocument.string(assetElement.getAsJsonObject(), "path", "");
            }
            return direct;
        }
        return "choice".equals(element.renderScope) ? "" : element.primaryImage();
    }

    /**
     * An override's imageFit wins, falling back to the element's fit.
     */
    private String effectiveImageFit(RuntimeElement element, JsonObject override) {
        return override == null ? normalizeImageFit(element.imageFit)
                : normalizeImageFit(DialogueDocument.string(override, "imageFit", element.imageFit));
    }

    /**
     * Override item from itemId, then item. Choice-scoped elements without an override show no
     * item.
     */
    private String effectiveItemId(RuntimeElement element, JsonObject override) {
        if (override != null && "item".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            return firstNonBlank(
                    DialogueDocument.string(override, "itemId", ""),
                    DialogueDocument.string(override, "item", ""));
        }
        return "choice".equals(element.renderScope) ? "" : element.itemId;
    }

    /**
     * Override count from itemCount, then count, then the element's count; the result is at least
     * 1.
     */
    private int effectiveItemCount(RuntimeElement element, JsonObject override) {
        if (override != null && "item".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            return Math.max(1, DialogueDocument.intValue(override, "itemCount", DialogueDocument.intValue(override, "count", element.itemCount)));
        }
        return Math.max(1, element.itemCount);
    }

    /**
     * Size from the override's itemSize, then itemRenderSize, then the element, clamped to 8..256.
     * A null element falls back to 48.
     */
    private int effectiveItemSize(RuntimeElement element, JsonObject override) {
        int fallback = element == null ? 48 : element.itemSize;
        if (override != null && "item".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            return clamp(DialogueDocument.intValue(override, "itemSize", DialogueDocument.intValue(override, "itemRenderSize", fallback)),
                    8,
                    256);
        }
        return clamp(fallback, 8, 256);
    }

    /**
     * Looks in the node's textFx object. Entries that target this element are searched first in
     * the array named by the type, then in npc for entities, then in items. Untargeted entries are
     * used only when the layout has exactly one element of this type, so with two image elements
     * an untargeted image entry applies to neither. Item elements never take text fx.
     */
    private JsonObject firstTextMediaFx(String type, RuntimeElement element) {
        if ("item".equals(type)) {
            return null;
        }
        JsonElement textFxElement = currentNode().get("textFx");
        if (textFxElement == null || !textFxElement.isJsonObject()) {
            return null;
        }
        JsonObject textFx = textFxElement.getAsJsonObject();
        JsonArray primary = optionalArray(textFx, mediaArrayKey(type));
        JsonObject direct = firstMediaFxFromArray(primary, type, element, true);
        if (direct != null) {
            return direct;
        }
        JsonArray entityAlias = null;
        if ("entity".equals(type)) {
            entityAlias = optionalArray(textFx, "npc");
            direct = firstMediaFxFromArray(entityAlias, type, element, true);
            if (direct != null) {
                return direct;
            }
        }
        JsonArray itemAlias = optionalArray(textFx, "items");
        direct = firstMediaFxFromArray(itemAlias, type, element, true);
        if (direct != null) {
            return direct;
        }
        if (runtimeMediaElementCount(type) != 1) {
            return null;
        }
        direct = firstUntargetedMediaFxFromArray(primary, type);
        if (direct != null) {
            return direct;
        }
        if (entityAlias != null) {
            direct = firstUntargetedMediaFxFromArray(entityAlias, type);
            if (direct != null) {
                return direct;
            }
        }
        return firstUntargetedMediaFxFromArray(itemAlias, type);
    }

    /**
     * Walks the node's choices in order. For each, a matching entry in fx.items is tried before
     * the fx object itself, and requireTarget decides whether the entry must name this element.
     */
    private JsonObject firstChoiceMediaFx(String type, RuntimeElement element, boolean requireTarget) {
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        for (JsonElement choiceElement : choices) {
            if (choiceElement == null || !choiceElement.isJsonObject()) {
                continue;
            }
            JsonElement fxElement = choiceElement.getAsJsonObject().get("fx");
            if (fxElement == null || !fxElement.isJsonObject()) {
                continue;
            }
            JsonObject fx = fxElement.getAsJsonObject();
            JsonObject direct = firstMediaFxFromArray(optionalArray(fx, "items"), type, element, requireTarget);
            if (direct != null) {
                return direct;
            }
            if (fxMatchesType(fx, type) && (!requireTarget || fxTargetsElement(fx, element))) {
                return fx;
            }
        }
        return null;
    }

    /**
     * First object entry of the given type that, when requireTarget is set, is also aimed at the
     * element.
     */
    private JsonObject firstMediaFxFromArray(JsonArray array, String type, RuntimeElement element, boolean requireTarget) {
        if (array == null) {
            return null;
        }
        for (JsonElement entry : array) {
            if (entry == null || !entry.isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            if (!fxMatchesType(object, type) || (requireTarget && !fxTargetsElement(object, element))) {
                continue;
            }
            return object;
        }
        return null;
    }

    /**
     * First object entry of the given type whose target is blank.
     */
    private JsonObject firstUntargetedMediaFxFromArray(JsonArray array, String type) {
        if (array == null) {
            return null;
        }
        for (JsonElement entry : array) {
            if (entry == null || !entry.isJsonObject()) {
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            if (!fxMatchesType(object, type) || !DialogueDocument.string(object, "target", "").isBlank()) {
                continue;
            }
            return object;
        }
        return null;
    }

    /**
     * Counts the elements whose type normalizes to the given media type.
     */
    private int runtimeMediaElementCount(String type) {
        if (type == null || type.isBlank()) {
            return 0;
        }
        int count = 0;
        for (RuntimeElement element : runtimeGui.elements) {
            if (type.equals(normalizeFxType(element.type))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The entry's type is the first non-blank of fxType, type, editorType and renderType,
     * normalized through the same aliases as element types.
     */
    private boolean fxMatchesType(JsonObject object, String type) {
        if (object == null || type == null || type.isBlank()) {
            return false;
        }
        String fxType = normalizeFxType(firstNonBlank(
                DialogueDocument.string(object, "fxType", ""),
                DialogueDocument.string(object, "type", ""),
                DialogueDocument.string(object, "editorType", ""),
                DialogueDocument.string(object, "renderType", "")));
        return type.equals(fxType);
    }

    /**
     * Matches an exact id or a dotted child of it: for an element with id portrait, target
     * portrait.left matches while portraitX does not.
     */
    private boolean fxTargetsElement(JsonObject object, RuntimeElement element) {
        if (object == null || element == null) {
            return false;
        }
        String target = DialogueDocument.string(object, "target", "");
        return target.equals(element.id) || target.startsWith(element.id + ".");
    }

    /**
     * Null unless the key holds a JSON array; callers treat null as absent.
     */
    private JsonArray optionalArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private String mediaArrayKey(String type) {
        return "entity".equals(type) ? "entity" : type;
    }

    /**
     * Maps the known image, entity and item aliases, in any case, to one name. Anything else
     * becomes blank, which callers treat as not media.
     */
    private String normalizeFxType(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "image", "image_render", "imagerender" -> "image";
            case "entity", "npc", "entity_render", "entityrender" -> "entity";
            case "item", "item_render", "itemrender" -> "item";
            default -> "";
        };
    }

    /**
     * Draws the speaker title and body inside a dialog element. Padding is the element padding
     * capped at a sixth of the width and at least 6; for example 18 in a rect 300 wide. The title
     * is capped at a third of the inner height, at least 10, and pushes the body down by its
     * height plus 4. Only the first dialog element gets pager geometry, so only it can page.
     */
    private void renderDialogueText(GuiGraphicsExtractor graphics, RuntimeRect rect, RuntimeElement element, RuntimeFrame frame) {
        int padding = Math.max(6, Math.min(rect.w / 6, element.padding));
        int x = rect.x + padding;
        int y = rect.y + padding;
        int width = Math.max(20, rect.w - padding * 2);
        String title = nodeTitle(currentNode());
        if (!title.isBlank()) {
            int titleHeight = Math.min(Math.max(10, (rect.h - padding * 2) / 3),
                    DialogueChoiceFlowLayout.wrap(title, Math.max(1, width - 10), font::width).size() * 10);
            drawLabelViewport(graphics, element.id + "/speaker", title, x, y, width, titleHeight, 0xFFA7FF70, false);
            y += titleHeight + 4;
        }
        String text = nodeText(currentNode());
        if ("typing".equals(element.dialogTextAnim)) {
            text = typedText(text, element.dialogTypingSpeed);
        }
        DialoguePagerGeometry pager = element == runtimeGui.firstElement("dialog")
                ? dialoguePagerGeometry(element, frame, rect)
                : null;
        drawStyledDialogueText(graphics, currentNode(), text, x, y, width, rect.y + rect.h - padding, 0xFFF1F5F9, pager);
    }

    /**
     * Draws wrapped, styled body text one page at a time, 12 pixels per line, and blank text
     * becomes a placeholder. Style spans are requested for the length of what is drawn, which is
     * shorter than the full text while typing.
     */
    private void drawStyledDialogueText(GuiGraphicsExtractor graphics,
                                        JsonObject node,
                                        String text,
                                        int x,
                                        int y,
                                        int width,
                                        int bottomY,
                                        int defaultColor,
                                        DialoguePagerGeometry pager) {
        String value = text == null || text.isBlank() ? "(empty dialogue)" : text;
        List<TextStyleSpan> spans = textStyleSpans(node, value.length());
        TextBoxAlignment alignment = TextBoxAlignment.from(node, TextBoxAlignment.key("text"), TextBoxAlignment.LEFT);
        int linesPerPage = dialogueLinesPerPage(y, bottomY);
        List<TextLineRange> lines = wrapTextRanges(value, width);
        // When paging is needed and the pager buttons sit beside the text rows, the text is
        // rewrapped to end 6 pixels left of them. This happens only if that width is at least 20
        // pixels and narrower than before.
        if (pager != null && lines.size() > linesPerPage && pager.overlapsTextRows(y, bottomY)) {
            int reservedWidth = pager.left() - x - 6;
            if (reservedWidth >= 20 && reservedWidth < width) {
                lines = wrapTextRanges(value, reservedWidth);
            }
        }
        DialoguePageWindow window = DialoguePageWindow.resolve(lines.size(), linesPerPage, dialoguePage);
        // Stores the page index the window resolved to, so later pager clicks start from the page
        // actually shown.
        dialoguePage = window.pageIndex();
        // The pager is published only for multi-page text; a single page leaves the state empty,
        // and no page buttons are drawn.
        if (pager != null && window.pageCount() > 1) {
            dialoguePagerState = new DialoguePagerState(window, pager);
        }
        for (int index = window.fromIndex(); index < window.toIndex(); index++) {
            TextLineRange line = lines.get(index);
            int lineWidth = styledTextWidth(value, line.start, line.end, spans);
            int lineX = alignment.x(x, width, lineWidth);
            drawStyledTextRange(graphics, value, line.start, line.end, spans, lineX, y, defaultColor);
            y += 12;
        }
    }

    /**
     * Measures one line as the sum of its style runs, each measured with its format prefix so bold
     * glyph widths count. Alignment can then place lines that mix styles.
     */
    private int styledTextWidth(String text, int start, int end, List<TextStyleSpan> spans) {
        int width = 0;
        int segmentStart = start;
        TextStyleSpan active = styleAt(spans, start);
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            TextStyleSpan nextStyle = styleAt(spans, offset);
            if (!sameTextStyle(active, nextStyle)) {
                width += font.width(stylePrefix(active) + text.substring(segmentStart, offset));
                segmentStart = offset;
                active = nextStyle;
            }
        }
        if (segmentStart < end) {
            width += font.width(stylePrefix(active) + text.substring(segmentStart, end));
        }
        return width;
    }

    private int dialogueLinesPerPage(int y, int bottomY) {
        int available = Math.max(10, bottomY - y);
        return Math.max(1, 1 + Math.max(0, available - 10) / 12);
    }

    /**
     * Splits text into index ranges of the original string, not copies, so style span offsets
     * still apply to each line. CR, LF and CRLF each end a line. An overlong line breaks at the
     * last whitespace after the line start and drops that space, or before the current character
     * when there is none. The final range is always added, so empty text yields one empty line and
     * a trailing newline yields an empty last line.
     */
    private List<TextLineRange> wrapTextRanges(String text, int width) {
        List<TextLineRange> ranges = new ArrayList<>();
        String value = text == null ? "" : text;
        int maxWidth = Math.max(24, width);
        int lineStart = 0;
        int lastSpace = -1;
        int offset = 0;
        while (offset < value.length()) {
            int codePoint = value.codePointAt(offset);
            int next = offset + Character.charCount(codePoint);
            if (codePoint == '\n' || codePoint == '\r') {
                ranges.add(new TextLineRange(lineStart, offset));
                if (codePoint == '\r' && next < value.length() && value.charAt(next) == '\n') {
                    next++;
                }
                lineStart = next;
                lastSpace = -1;
                offset = next;
                continue;
            }
            if (Character.isWhitespace(codePoint)) {
                lastSpace = offset;
            }
            String line = value.substring(lineStart, next);
            // The lineStart < offset check keeps at least one character per line, so a character
            // wider than maxWidth still advances instead of looping. The offset is not advanced
            // after a break, so the current character is measured again on the new line.
            if (font.width(line) > maxWidth && lineStart < offset) {
                int end = lastSpace > lineStart ? lastSpace : offset;
                ranges.add(new TextLineRange(lineStart, end));
                lineStart = lastSpace > lineStart ? lastSpace + 1 : offset;
                lastSpace = -1;
                continue;
            }
            offset = next;
        }
        if (lineStart <= value.length()) {
            ranges.add(new TextLineRange(lineStart, value.length()));
        }
        return ranges;
    }

    /**
     * Draws one line range split into runs of equal style, moving the cursor by each run's drawn
     * width.
     */
    private void drawStyledTextRange(GuiGraphicsExtractor graphics,
                                     String text,
                                     int start,
                                     int end,
                                     List<TextStyleSpan> spans,
                                     int x,
                                     int y,
                                     int defaultColor) {
        int segmentStart = start;
        TextStyleSpan active = styleAt(spans, start);
        int cursorX = x;
        int codePoint = 0;
        for (int offset = start; offset < end; offset += Character.charCount(codePoint)) {
            TextStyleSpan nextStyle = styleAt(spans, offset);
            if (!sameTextStyle(active, nextStyle)) {
                cursorX += drawStyledSegment(graphics, text.substring(segmentStart, offset), active, cursorX, y, defaultColor);
                segmentStart = offset;
                active = nextStyle;
            }
            codePoint = text.codePointAt(offset);
        }
        if (segmentStart < end) {
            drawStyledSegment(graphics, text.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
    }

    /**
     * Draws one run and returns its width. Styled runs use the span color made fully opaque.
     * Underline and strikethrough are also drawn as 1 pixel fills in that color at y + 10 and y +
     * 5.
     */
    private int drawStyledSegment(GuiGraphicsExtractor graphics,
                                  String segment,
                                  TextStyleSpan style,
                                  int x,
                                  int y,
                                  int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        String render = stylePrefix(style) + segment;
        int color = style == null ? defaultColor : 0xFF000000 | (style.color & 0x00FFFFFF);
        graphics.text(font, render, x, y, DrmTextColor.legacy(color), false);
        int width = font.width(render);
        if (style != null && style.underline) {
            graphics.fill(x, y + 10, x + width, y + 11, color);
        }
        if (style != null && style.strikethrough) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    /**
     * Builds the section-sign codes for bold, italic, underline and strikethrough that the font
     * reads at the start of a run.
     */
    private static String stylePrefix(TextStyleSpan style) {
        if (style == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (style.bold) {
            out.append('\u00A7').append('l');
        }
        if (style.italic) {
            out.append('\u00A7').append('o');
        }
        if (style.underline) {
            out.append('\u00A7').append('n');
        }
        if (style.strikethrough) {
            out.append('\u00A7').append('m');
        }
        return out.toString();
    }

    private List<TextStyleSpan> textStyleSpans(JsonObject node, int textLength) {
        List<TextStyleSpan> spans = new ArrayList<>();
        if (node == null) {
            return spans;
        }
        String authored = DialogueDocument.string(node, "text", "");
        String resolved = nodeText(node);
        boolean translated = DialogueDocument.bool(node, "textTranslationKey", false)
                || looksLikeTranslationKey(authored);
        boolean indexSpaceChanged = translated || authored.length() != resolved.length();
        List<RichTextStyleSupport.Style> resolvedStyles = RichTextStyleSupport.resolvedStyles(
                DialogueDocument.array(node, "textStyles"),
                authored.length(),
                resolved.length(),
                indexSpaceChanged);
        resolvedStyles = RichTextStyleSupport.resolvedStyles(resolvedStyles, resolved.length(), textLength, false);
        for (RichTextStyleSupport.Style style : resolvedStyles) {
            spans.add(new TextStyleSpan(style.start(),
                    style.end(),
                    parseHexColor(style.color(), 0xF1F5F9),
                    style.bold(),
                    style.italic(),
                    style.underline(),
                    style.strikethrough()));
        }
        return spans;
    }

    /**
     * Returns the last span covering the index, so later spans win over earlier overlapping ones.
     * End offsets are exclusive.
     */
    private static TextStyleSpan styleAt(List<TextStyleSpan> spans, int index) {
        TextStyleSpan found = null;
        if (spans == null) {
            return null;
        }
        for (TextStyleSpan span : spans) {
            if (span.start <= index && index < span.end) {
                found = span;
            }
        }
        return found;
    }

    /**
     * Compares look only, not ranges, so adjacent spans with the same look render as one run.
     */
    private static boolean sameTextStyle(TextStyleSpan left, TextStyleSpan right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.color == right.color
                && left.bold == right.bold
                && left.italic == right.italic
                && left.underline == right.underline
                && left.strikethrough == right.strikethrough;
    }

    /**
     * Draws a living entity into a rect with its name tag hidden, restoring the earlier name-tag
     * visibility in finally. Models that use GeckoLib try that renderer first, with the element's
     * animation name or else the model's idle clip, and a live GeckoLib signal replaces either. If
     * that renderer declines, the standard preview is used. It centers the model vertically: a box
     * 1.8 high at scale 40 is 72 pixels, so in a rect at y 0 with height 200 its base sits at 136.
     */
    private void renderEntityPreview(GuiGraphicsExtractor graphics, RuntimeRect rect, int scale, LivingEntity entity,
                                     boolean followCursor, String geckoAnimation, int mouseX, int mouseY) {
        Boolean previous = customNameVisible(entity);
        boolean changed = setCustomNameVisible(entity, false);
        try {
            float followX = followCursor ? rect.x + rect.w / 2.0f - mouseX : 0.0f;
            float followY = followCursor ? rect.y + rect.h / 2.0f - mouseY : 0.0f;
            NpcModelSettings settings = NpcModelClientState.settings(entity);
            if (settings != null && settings.usesGeckoLib()) {
                String clip = firstNonBlank(geckoAnimation, settings.clip("idle"));
                NpcModelClientState.AnimationSignal signal = NpcModelClientState.animation(entity.getId(), entity.tickCount);
                if (signal != null && "geckolib".equals(signal.provider())) {
                    clip = signal.clip();
                }
                float yaw = (float) Math.toDegrees(Math.atan(followX / 40.0f));
                if (GeckoLibCompat.renderPreview(graphics, settings, entity, "", rect.x, rect.y, rect.w, rect.h, clip, yaw)) {
                    return;
                }
            }
            int entityPixelHeight = Math.max(1, Math.round(entityBbHeight(entity) * Math.max(1, scale)));
            int baseY = rect.y + rect.h / 2 + entityPixelHeight / 2;
            renderEntityInInventory(graphics, rect.x + rect.w / 2, baseY, scale, followX, followY, entity);
        } finally {
            if (changed && previous != null) {
                setCustomNameVisible(entity, previous);
            }
        }
    }

    /**
     * Poses the entity toward the cursor for one draw and restores all five rotation fields in
     * finally. Each offset is atan(distance / 40). The body yaw turns by 20 times the yaw offset,
     * the entity and head yaw by 40 times it, and pitch by 20 times the pitch offset. The
     * distances are center minus cursor, so the sign is opposite to the cursor's offset from the
     * center.
     */
    private static void renderEntityInInventory(GuiGraphicsExtractor graphics, int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {
        float oldBodyYaw = entity.yBodyRot;
        float oldYaw = entity.getYRot();
        float oldPitch = entity.getXRot();
        float oldHeadYaw = entity.yHeadRot;
        float oldHeadYawO = entity.yHeadRotO;
        float yawOffset = (float) Math.atan(mouseX / 40.0f);
        float pitchOffset = (float) Math.atan(mouseY / 40.0f);
        try {
            entity.yBodyRot = 180.0f + yawOffset * 20.0f;
            entity.setYRot(180.0f + yawOffset * 40.0f);
            entity.setXRot(-pitchOffset * 20.0f);
            entity.yHeadRot = entity.getYRot();
            entity.yHeadRotO = entity.yHeadRot;
            Quaternionf bodyRotation = new Quaternionf().rotationZ((float) Math.PI);
            Quaternionf cameraRotation = new Quaternionf().rotationX(pitchOffset * 20.0f * ((float) Math.PI / 180.0f));
            bodyRotation.mul(cameraRotation);
            Vector3f translation = new Vector3f(0.0f, entity.getBbHeight() / 2.0f, 0.0f);
            DrmEntityPreview.draw(graphics, entity, x, y, scale, translation, bodyRotation, cameraRotation);
        } finally {
            entity.yBodyRot = oldBodyYaw;
            entity.setYRot(oldYaw);
            entity.setXRot(oldPitch);
            entity.yHeadRot = oldHeadYaw;
            entity.yHeadRotO = oldHeadYawO;
        }
    }

    /**
     * Box height with a floor of 0.5, or 2.0 for a null entity, so very small entities still get a
     * visible vertical offset.
     */
    private static float entityBbHeight(LivingEntity entity) {
        return entity == null ? 2.0f : Math.max(0.5f, entity.getBbHeight());
    }

    private void drawRuntimeButtons(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (RuntimeButton button : runtimeButtons) {
            drawRuntimeButton(graphics, button, mouseX, mouseY);
        }
    }

    /**
     * Scissors to the button's clip when it has one and releases it in finally, including when the
     * vanilla path returns early. Clipped choice buttons use the choice skin and other buttons the
     * button skin, both tinted by the fill alpha. Without a skin, the button is built from glow,
     * fill, a 5 pixel top strip and an outline that turns white on hover. A none fill skips the
     * skin and fills with zero.
     */
    private void drawRuntimeButton(GuiGraphicsExtractor graphics, RuntimeButton button, int mouseX, int mouseY) {
        if (button.clip != null) {
            GuiPoseScissor.push(graphics, button.clip.x, button.clip.y, button.clip.w, button.clip.h);
        }
        try {
            if (button.vanilla) {
                drawVanillaRuntimeButton(graphics, button, mouseX, mouseY);
                return;
            }
            boolean hovered = runtimeButtonHovered(button, mouseX, mouseY);
            RuntimeStyle style = button.style == null ? RuntimeStyle.choiceDefault() : button.style;
            int fill = hovered ? style.hoverFillArgb() : style.fillArgb();
            boolean textured = !style.fillNone && (button.clip != null
                    ? DrmUiSkinRenderer.drawChoiceButton(graphics, runtimeRenderProfile(), button.x, button.y, button.w, button.h, true, hovered, UiTextureOpacity.colorAlpha(fill))
                    : DrmUiSkinRenderer.drawButton(graphics, runtimeRenderProfile(), button.x, button.y, button.w, button.h, true, hovered, UiTextureOpacity.colorAlpha(fill)));
            if (!textured) {
                int border = hovered ? 0xFFFFFFFF : style.borderArgb();
                drawGlow(graphics, new RuntimeRect(button.x, button.y, button.w, button.h), style);
                graphics.fill(button.x, button.y, button.x + button.w, button.y + button.h, fill);
                graphics.fill(button.x + 1, button.y + 1, button.x + button.w - 1, button.y + Math.min(button.h - 1, 5), hovered ? 0x334E8DFF : 0x221F5C9A);
                graphics.outline(button.x, button.y, button.w, button.h, border);
            }
            drawChoicePulse(graphics, button);
            drawRuntimeButtonLabel(graphics, button, style, hovered ? 0xFFFFFFFF : 0xFFD8DDE8);
        } finally {
            if (button.clip != null) {
                graphics.nextStratum();
                graphics.disableScissor();
            }
        }
    }

    /**
     * Asks the playback for the current strength of this choice's pulse from the nanosecond clock
     * and draws it over the button. Buttons without a pulse are skipped.
     */
    private void drawChoicePulse(GuiGraphicsExtractor graphics, RuntimeButton button) {
        ChoicePulseTarget target = choiceButtonPulses.get(button);
        if (target == null) {
            return;
        }
        double strength = choicePulsePlayback.strength(target.index, target.pulse, System.nanoTime());
        DialogueChoicePulseRenderer.draw(graphics, button.x, button.y, button.w, button.h,
                target.pulse.rgb(), strength, target.pulse.intensity());
    }

    /**
     * Draws both page buttons with the page label, such as < 2/3 and 2/3 >, but only when the last
     * text pass published a multi-page window.
     */
    private void drawDialoguePager(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        DialoguePagerState state = dialoguePagerState;
        if (!state.visible()) {
            return;
        }
        String pageLabel = (state.window.pageIndex() + 1) + "/" + state.window.pageCount();
        drawDialoguePageButton(graphics, state.geometry.previous, "< " + pageLabel, state.geometry,
                state.window.hasPrevious(), mouseX, mouseY);
        drawDialoguePageButton(graphics, state.geometry.next, pageLabel + " >", state.geometry,
                state.window.hasNext(), mouseX, mouseY);
    }

    /**
     * Enabled buttons draw like any runtime button. Disabled ones draw as an inactive control with
     * a fixed label color; the vanilla control is used when the geometry asks for it or when the
     * skin has no choice button.
     */
    private void drawDialoguePageButton(GuiGraphicsExtractor graphics,
                                        RuntimeRect rect,
                                        String label,
                                        DialoguePagerGeometry geometry,
                                        boolean enabled,
                                        int mouseX,
                                        int mouseY) {
        RuntimeButton button = new RuntimeButton(rect.x, rect.y, rect.w, rect.h, label, geometry.style,
                geometry.vanilla && enabled, null);
        if (enabled) {
            drawRuntimeButton(graphics, button, mouseX, mouseY);
            return;
        }
        RuntimeStyle style = geometry.style == null ? RuntimeStyle.choiceDefault() : geometry.style;
        if (geometry.vanilla || !DrmUiSkinRenderer.drawChoiceButton(graphics, runtimeRenderProfile(), rect.x, rect.y, rect.w, rect.h, false, false, 1.0f)) {
            DrmUiSkinRenderer.drawVanillaControl(graphics, rect.x, rect.y, rect.w, rect.h, false, false);
        }
        drawRuntimeButtonLabel(graphics, button, style, 0xFF6F7A89);
    }

    /**
     * Moves one page when the click is inside an enabled button; the new index takes effect when
     * the next frame draws the text. Paging also sets revealAllText, so every page shows the full
     * text from then on.
     */
    private boolean clickDialoguePager(double mouseX, double mouseY) {
        DialoguePagerState state = dialoguePagerState;
        if (!state.visible()) {
            return false;
        }
        if (state.window.hasPrevious() && inside(mouseX, mouseY,
                state.geometry.previous.x, state.geometry.previous.y,
                state.geometry.previous.w, state.geometry.previous.h)) {
            dialoguePage = state.window.pageIndex() - 1;
            revealAllText = true;
            return true;
        }
        if (state.window.hasNext() && inside(mouseX, mouseY,
                state.geometry.next.x, state.geometry.next.y,
                state.geometry.next.w, state.geometry.next.h)) {
            dialoguePage = state.window.pageIndex() + 1;
            revealAllText = true;
            return true;
        }
        return false;
    }

    /**
     * Draws through a throwaway vanilla button. When the button is not hovered, the mouse is moved
     * far off-screen so the vanilla hover look agrees with the clip-aware check.
     */
    private void drawVanillaRuntimeButton(GuiGraphicsExtractor graphics, RuntimeButton button, int mouseX, int mouseY) {
        RuntimeVanillaButton vanilla = new RuntimeVanillaButton(button.x, button.y, button.w, button.h, "", ignored -> {
        });
        boolean hovered = runtimeButtonHovered(button, mouseX, mouseY);
        vanilla.extractRenderState(graphics, hovered ? mouseX : -100000, hovered ? mouseY : -100000, 0.0f);
        drawChoicePulse(graphics, button);
        drawRuntimeButtonLabel(graphics, button, RuntimeStyle.choiceDefault(), 0xFFFFFFFF);
    }

    /**
     * Clips the label to the button's own rect so long labels do not spill out.
     */
    private void drawRuntimeButtonLabel(GuiGraphicsExtractor graphics, RuntimeButton button, RuntimeStyle style, int color) {
        GuiPoseScissor.push(graphics, button.x, button.y, button.w, button.h);
        try {
            drawRuntimeButtonLabelContent(graphics, button, style, color);
        } finally {
            graphics.nextStratum();
            graphics.disableScissor();
        }
    }

    private void drawRuntimeButtonLabelContent(GuiGraphicsExtractor graphics, RuntimeButton button, RuntimeStyle style, int color) {
        DialogueChoiceTextRenderer.draw(
                graphics,
                font,
                button.label,
                button.x,
                button.y,
                button.w,
                button.h,
                button.textSize,
                style.align,
                color);
    }

    /**
     * A button counts as hovered only when the cursor is inside both the button and its clip,
     * matching the clipped hit area of the widget.
     */
    private boolean runtimeButtonHovered(RuntimeButton button, int mouseX, int mouseY) {
        if (!inside(mouseX, mouseY, button.x, button.y, button.w, button.h)) {
            return false;
        }
        return button.clip == null || inside(mouseX, mouseY, button.clip.x, button.clip.y, button.clip.w, button.clip.h);
    }

    private int labelHeight(int lines, int lineHeight, int lineGap) {
        return Math.max(1, lines) * lineHeight + Math.max(0, lines - 1) * lineGap;
    }

    /**
     * Draws an item scaled from its 16 pixel base and centered on the point; for example, size 32
     * means scale 2. If the scaled draw throws, the pose is popped and the item is drawn once more
     * at 16 pixels, and a failure there is swallowed. Counts above 1 are drawn at the bottom-right
     * corner.
     */
    private void drawScaledItem(GuiGraphicsExtractor graphics, ItemStack stack, int count, int centerX, int centerY, int size) {
        int safeSize = clamp(size, 8, 256);
        float scale = safeSize / 16.0f;
        boolean pushed = false;
        try {
            graphics.pose().pushMatrix();
            pushed = true;
            graphics.pose().translate(centerX - safeSize / 2.0f, centerY - safeSize / 2.0f);
            graphics.pose().scale(scale, scale);
            graphics.item(stack, 0, 0);
        } catch (RuntimeException ignored) {
            if (pushed) {
                try {
                    graphics.pose().popMatrix();
                } catch (RuntimeException ignoredPop) {
                }
                pushed = false;
            }
            try {
                graphics.item(stack, centerX - 8, centerY - 8);
            } catch (RuntimeException ignoredFallback) {
                // DRM must not let item rendering quirks take down the runtime GUI.
            }
        } finally {
            if (pushed) {
                graphics.pose().popMatrix();
            }
        }
        if (count > 1) {
            String text = String.valueOf(count);
            int tx = centerX + safeSize / 2 - font.width(text);
            int ty = centerY + safeSize / 2 - 9;
            graphics.text(font, text, tx, ty, 0xFFFFFFFF, true);
        }
    }

    private String choiceLabel(JsonObject choice, int index) {
        String label = DialogueDocument.string(choice, "label", "");
        if (DialogueDocument.bool(choice, "labelTranslationKey", false) || looksLikeTranslationKey(label)) {
            label = translateKey(label);
        }
        label = applyDynamicText(label);
        return label.isBlank() ? dialogueRuntimeText("choice", "Choice") + " " + (index + 1) : label;
    }

    /**
     * Returns one label per array entry so indices match the choice array. Non-object entries get
     * the numbered fallback, and an empty or null array yields the single Close label.
     */
    private List<String> choiceLabels(JsonArray choices) {
        if (choices == null || choices.size() == 0) {
            return List.of(dialogueRuntimeText("close", "Close"));
        }
        List<String> labels = new ArrayList<>(choices.size());
        for (int i = 0; i < choices.size(); i++) {
            JsonElement element = choices.get(i);
            labels.add(element != null && element.isJsonObject()
                    ? choiceLabel(element.getAsJsonObject(), i)
                    : dialogueRuntimeText("choice", "Choice") + " " + (i + 1));
        }
        return labels;
    }

    private String nodeText(JsonObject node) {
        String text = DialogueDocument.string(node, "text", "");
        if (DialogueDocument.bool(node, "textTranslationKey", false) || looksLikeTranslationKey(text)) {
            text = translateKey(text);
        }
        return applyDynamicText(text);
    }

    /**
     * With speaker mode npc, the partner's name is used when known. Otherwise the title field goes
     * through the same translation and name replacement as the body.
     */
    private String nodeTitle(JsonObject node) {
        if ("npc".equalsIgnoreCase(DialogueDocument.string(node, "speakerMode", ""))) {
            String npcName = currentNpcName();
            if (!npcName.isBlank()) {
                return applyDynamicText(npcName);
            }
        }
        String title = DialogueDocument.string(node, "title", "");
        if (DialogueDocument.bool(node, "titleTranslationKey", false) || looksLikeTranslationKey(title)) {
            title = translateKey(title);
        }
        return applyDynamicText(title);
    }

    /**
     * Partner name from its display name, then its scoreboard name, then its custom name text.
     * Empty when the entity is not loaded.
     */
    private String currentNpcName() {
        LivingEntity entity = runtimeEntity("npc", "");
        if (entity == null) {
            return "";
        }
        String displayName = entity.getName().getString();
        if (!displayName.isBlank()) {
            return displayName;
        }
        String scoreboardName = entity.getScoreboardName();
        if (!scoreboardName.isBlank()) {
            return scoreboardName;
        }
        return componentString(entity.getCustomName());
    }

    private String applyDynamicText(String text) {
        String value = text == null ? "" : text;
        if (value.indexOf("@playername") < 0) {
            return value;
        }
        String playerName = currentPlayerName();
        return playerName.isBlank() ? value : value.replace("@playername", playerName);
    }

    /**
     * Tries the profile name, the scoreboard name, the session user name, then the display name.
     * Empty when no player is loaded.
     */
    private String currentPlayerName() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return "";
        }
        LocalPlayer player = minecraft.player;
        String profileName = player.getGameProfile().name();
        if (!profileName.isBlank()) {
            return profileName;
        }
        String scoreboardName = player.getScoreboardName();
        if (!scoreboardName.isBlank()) {
            return scoreboardName;
        }
        String userName = minecraft.getUser().getName();
        if (!userName.isBlank()) {
            return userName;
        }
        return player.getName().getString();
    }

    /**
     * Treats text as a key when it has a dot, no spaces, is not made only of digits and
     * punctuation, and uses only lower-case letters, digits and _ . : -. Examples: npc.greeting
     * passes; 1.5 and Hello.World do not.
     */
    private static boolean looksLikeTranslationKey(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank() || clean.indexOf('.') < 0 || clean.indexOf(' ') >= 0) {
            return false;
        }
        if (clean.matches("[0-9._-]+")) {
            return false;
        }
        return clean.matches("[a-z0-9_.:-]+");
    }

    /**
     * A missing translation makes getString return the key itself, and a blank result also falls
     * back to the key.
     */
    private static String translateKey(String key) {
        String clean = key == null ? "" : key.trim();
        if (clean.isBlank()) {
            return "";
        }
        String translated = Component.translatable(clean).getString();
        return translated == null || translated.isBlank() ? clean : translated;
    }

    /**
     * Reads a UI string under the runtime dialogue prefix, using the given fallback when no
     * translation exists.
     */
    private static String dialogueRuntimeText(String key, String fallback) {
        return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.runtime.dialogue." + key, fallback);
    }

    /**
     * Text of a Component, String.valueOf for anything else, and empty for null.
     */
    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        if (component instanceof Component value) {
            return value.getString();
        }
        return String.valueOf(component);
    }

    /**
     * Draws up to five fading rings outside the rect in the border color. The number of rings is
     * glow divided by 20, rounded up, and the outer rings are fainter. Example: glow 40 gives 2
     * rings, with alpha 17 outside and 20 inside. Styles with no border or zero glow, and rects
     * under 8 pixels, get none.
     */
    private void drawGlow(GuiGraphicsExtractor graphics, RuntimeRect rect, RuntimeStyle style) {
        if (style == null || style.borderNone || style.glow <= 0 || rect.w < 8 || rect.h < 8) {
            return;
        }
        int rgb = parseHexColor(style.borderColor, 0x9DC5FF);
        int steps = clamp((style.glow + 19) / 20, 1, 5);
        for (int i = steps; i >= 1; i--) {
            int alpha = clamp(10 + style.glow / 3 - i * 3, 8, 70);
            graphics.outline(rect.x - i, rect.y - i, rect.w + i * 2, rect.h + i * 2, (alpha << 24) | rgb);
        }
    }

    /**
     * Each caller passes its own key per label, such as the element id plus /label, together with
     * the label's area and color.
     */
    private void drawLabelViewport(GuiGraphicsExtractor graphics, Object key, String text, int x, int y, int width, int height, int color, boolean shadow) {
        labelViewports.draw(graphics, font, key, text, x, y, width, height, color, shadow, false, runtimeRenderProfile());
    }

    /**
     * The layout's render profile at the current frame scale.
     */
    private UiRenderProfile runtimeRenderProfile() {
        return runtimeGui.renderProfile.atScale(runtimeFrame().scale);
    }

    /**
     * Recomputed on every call from the current screen size, so a resize moves elements on the
     * next frame without rebuilding the layout.
     */
    private RuntimeFrame runtimeFrame() {
        GuiStageViewportPolicy.Fit fit = GuiStageViewportPolicy.fitInside(
                0,
                0,
                width,
                height,
                runtimeGui.stageWidth,
                runtimeGui.stageHeight,
                runtimeGui.backgroundFrameNone,
                1.0,
                6.0);
        return new RuntimeFrame(fit.x(), fit.y(), fit.width(), fit.height(), fit.scale());
    }

    /**
     * Two 42 by 20 buttons with a 6 pixel gap, right-aligned 18 pixels inside the panel, with
     * their bottoms on the body bottom.
     */
    private DialoguePagerGeometry fallbackPagerGeometry(int panelLeft, int bodyBottom, int panelWidth) {
        int buttonWidth = 42;
        int buttonHeight = 20;
        int gap = 6;
        int x = panelLeft + panelWidth - 18 - buttonWidth * 2 - gap;
        int y = bodyBottom - buttonHeight;
        return new DialoguePagerGeometry(
                new RuntimeRect(x, y, buttonWidth, buttonHeight),
                new RuntimeRect(x + buttonWidth + gap, y, buttonWidth, buttonHeight),
                RuntimeStyle.choiceDefault(),
                false);
    }

    /**
     * A pager element, when present, wins: its rect is split into two halves with a scaled gap,
     * each at least 18 by 16. Otherwise the dialog element's own settings are scaled, and a
     * negative nav X or Y means automatic placement at the right inside the padding, centered
     * vertically. The result is clamped on screen. Example: at scale 1, buttons 44 wide with gap 8
     * and padding 18 on a dialog at x 100 with width 400 put the first button at 100 + 400 - 18 -
     * 96 = 386.
     */
    private DialoguePagerGeometry dialoguePagerGeometry(RuntimeElement dialog, RuntimeFrame frame, RuntimeRect dialogRect) {
        RuntimeElement pager = runtimeGui.firstElement("pager");
        if (pager != null) {
            RuntimeRect pagerRect = screenRect(pager, frame);
            int gap = Math.max(2, (int) Math.round(pager.dialogPageButtonGap * frame.scale));
            int buttonWidth = Math.max(18, (pagerRect.w - gap) / 2);
            int buttonHeight = Math.max(16, pagerRect.h);
            return new DialoguePagerGeometry(
                    new RuntimeRect(pagerRect.x, pagerRect.y, buttonWidth, buttonHeight),
                    new RuntimeRect(pagerRect.x + buttonWidth + gap, pagerRect.y, buttonWidth, buttonHeight),
                    pager.choiceButtonStyle(),
                    pager.vanillaButton);
        }
        int buttonWidth = Math.max(18, (int) Math.round(dialog.dialogPageButtonWidth * frame.scale));
        int buttonHeight = Math.max(16, (int) Math.round(dialog.dialogPageButtonHeight * frame.scale));
        int gap = Math.max(2, (int) Math.round(dialog.dialogPageButtonGap * frame.scale));
        int totalWidth = buttonWidth * 2 + gap;
        int autoPadding = Math.max(6, dialog.scaledPadding(frame));
        int x = dialog.dialogPageNavX >= 0
                ? frame.x + (int) Math.round(dialog.dialogPageNavX * frame.scale)
                : dialogRect.x + dialogRect.w - autoPadding - totalWidth;
        int y = dialog.dialogPageNavY >= 0
                ? frame.y + (int) Math.round(dialog.dialogPageNavY * frame.scale)
                : dialogRect.y + Math.max(0, (dialogRect.h - buttonHeight) / 2);
        x = clamp(x, 0, Math.max(0, width - totalWidth));
        y = clamp(y, 0, Math.max(0, height - buttonHeight));
        return new DialoguePagerGeometry(
                new RuntimeRect(x, y, buttonWidth, buttonHeight),
                new RuntimeRect(x + buttonWidth + gap, y, buttonWidth, buttonHeight),
                dialog.choiceButtonStyle(),
                dialog.vanillaButton);
    }

    /**
     * Converts stage coordinates to screen pixels by scaling them and adding the frame origin.
     * Width and height are at least 1.
     */
    private RuntimeRect screenRect(RuntimeElement element, RuntimeFrame frame) {
        return new RuntimeRect(
                frame.x + (int) Math.round(element.x * frame.scale),
                frame.y + (int) Math.round(element.y * frame.scale),
                Math.max(1, (int) Math.round(element.w * frame.scale)),
                Math.max(1, (int) Math.round(element.h * frame.scale)));
    }

    /**
     * Text size from the node, falling back to the first choice element's source settings.
     */
    private int choiceTextSize() {
        RuntimeElement element = runtimeGui.firstElement("choice");
        return DialogueChoiceTextSize.resolve(currentNode(), element == null ? null : element.source);
    }

    /**
     * Computes the choice list area for a custom layout. The authored rect is kept on screen and
     * at least 42 wide. Left and right margins are clamped to leave at least 28 pixels of content;
     * for example, a left margin of 300 in an area 200 wide becomes 86. Other shown elements that
     * share columns with the area bound it: those above set topLimit and those below set
     * bottomLimit, each with 2 pixels of space.
     */
    private ChoiceLayout choiceLayout(RuntimeElement element, RuntimeFrame frame, List<String> labels, int scroll) {
        if (labels == null || labels.isEmpty()) {
            labels = List.of("");
        }
        RuntimeRect authored = screenRect(element, frame);
        int x = clamp(authored.x, 0, Math.max(0, this.width - 42));
        int width = Math.max(42, Math.min(authored.w, this.width - x));
        int left = clamp((int) Math.round(element.choiceMarginLeft * frame.scale), 2, Math.max(2, (width - 28) / 2));
        int right = clamp((int) Math.round(element.choiceMarginRight * frame.scale), 2, Math.max(2, width - left - 28));
        int top = Math.max(2, (int) Math.round(element.choiceMarginTop * frame.scale));
        int bottom = Math.max(2, (int) Math.round(element.choiceMarginBottom * frame.scale));
        int topLimit = 0;
        int bottomLimit = height;
        for (RuntimeElement other : runtimeGui.elements) {
            if (other == element || "pager".equals(other.type) || !shouldRenderRuntimeElement(other)) {
                continue;
            }
            RuntimeRect occupied = screenRect(other, frame);
            if (occupied.x >= x + width || occupied.x + occupied.w <= x) {
                continue;
            }
            if (occupied.y + occupied.h <= authored.y) {
                topLimit = Math.max(topLimit, occupied.y + occupied.h + 2);
            }
            if (occupied.y >= authored.y + authored.h) {
                bottomLimit = Math.min(bottomLimit, occupied.y - 2);
            }
        }
        // topLimit may not pass the authored top, and bottomLimit stays at least one pixel below
        // topLimit.
        topLimit = Math.min(topLimit, Math.max(0, authored.y));
        bottomLimit = Math.max(topLimit + 1, bottomLimit);
        DialogueChoiceFlowLayout.Layout flow = null;
        DialogueChoiceFlowLayout.Viewport viewport = null;
        int gutter = 0;
        // At most two passes; the second reserves a 10 pixel scrollbar gutter when the content
        // does not fit the viewport.
        for (int pass = 0; pass < 2; pass++) {
            flow = DialogueChoiceFlowLayout.layout(
                    labels,
                    width - gutter,
                    top,
                    right,
                    bottom,
                    left,
                    Math.max(0, (int) Math.round(element.choiceGapX * frame.scale)),
                    Math.max(0, (int) Math.round(element.choiceGapY * frame.scale)),
                    Math.max(25, (int) Math.round(element.choiceWidth * frame.scale)),
                    Math.max(0, (int) Math.round(element.choiceHeight * frame.scale)),
                    element.choiceColumns,
                    element.choiceRows,
                    element.choiceHorizontal(),
                    element.choiceAutoWidth(),
                    choiceTextSize(),
                    font::width);
            viewport = DialogueChoiceFlowLayout.viewport(authored.y, authored.h, flow.contentHeight(), topLimit, bottomLimit);
            if (flow.contentHeight() <= viewport.height()) {
                break;
            }
            gutter = 10;
        }
        RuntimeRect outer = new RuntimeRect(x, viewport.y(), width, viewport.height());
        // Margins shrink inside very short viewports so the clip keeps at least 1 pixel of height.
        int clipTop = Math.min(top, Math.max(0, (outer.h - 1) / 2));
        int clipBottom = Math.min(bottom, Math.max(0, outer.h - clipTop - 1));
        RuntimeRect clip = new RuntimeRect(x + left, outer.y + clipTop, Math.max(1, width - left - right - gutter), Math.max(1, outer.h - clipTop - clipBottom));
        // The flow height includes the top and bottom margins, so both are subtracted before
        // comparing with the clip.
        int maxScroll = Math.max(0, flow.contentHeight() - top - bottom - clip.h);
        int boundedScroll = clamp(scroll, 0, maxScroll);
        List<RuntimeRect> rects = new ArrayList<>();
        for (DialogueChoiceFlowLayout.Rect rect : flow.buttons()) {
            // Flow coordinates include the top margin, so it is removed when buttons are placed
            // under the clip top and shifted by the scroll.
            rects.add(new RuntimeRect(x + rect.x(), clip.y + rect.y() - top - boundedScroll, rect.w(), rect.h()));
        }
        return new ChoiceLayout(rects, maxScroll, outer, clip);
    }

    /**
     * Strict overlap test: rects that only touch at an edge do not intersect.
     */
    private static boolean intersects(RuntimeRect left, RuntimeRect right) {
        return left != null && right != null
                && left.x < right.x + right.w && left.x + left.w > right.x
                && left.y < right.y + right.h && left.y + left.h > right.y;
    }

    /**
     * Overlap area of two rects, or null when they do not overlap.
     */
    private static RuntimeRect intersection(RuntimeRect left, RuntimeRect right) {
        if (!intersects(left, right)) {
            return null;
        }
        int x = Math.max(left.x, right.x);
        int y = Math.max(left.y, right.y);
        int rightEdge = Math.min(left.x + left.w, right.x + right.w);
        int bottomEdge = Math.min(left.y + left.h, right.y + right.h);
        return new RuntimeRect(x, y, Math.max(1, rightEdge - x), Math.max(1, bottomEdge - y));
    }

    /**
     * Unknown names and non-object entries fall back to a default general node instead of null.
     */
    private JsonObject currentNode() {
        JsonObject nodes = document.nodes();
        JsonElement element = nodes.get(currentNodeName);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : DialogueDocument.defaultNode("general", "default_set");
    }

    /**
     * Picks the starting node. First comes the root's current node, unless it is a start node, in
     * which case its first goto route is used. Next is the first route of any start node, then the
     * first general node, then current, or start when current is blank. A returned name may not
     * exist; currentNode handles that case.
     */
    private String resolveStartTarget() {
        String current = DialogueDocument.string(document.root(), "current", "");
        if (!current.isBlank() && document.nodes().has(current)) {
            JsonObject node = document.nodes().get(current).getAsJsonObject();
            if (!"start".equals(DialogueDocument.string(node, "type", ""))) {
                return current;
            }
            String routed = firstRouteTarget(node);
            if (!routed.isBlank() && document.nodes().has(routed)) {
                return routed;
            }
        }
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if ("start".equals(DialogueDocument.string(node, "type", ""))) {
                String routed = firstRouteTarget(node);
                if (!routed.isBlank() && document.nodes().has(routed)) {
                    return routed;
                }
            }
        }
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if ("general".equals(DialogueDocument.string(node, "type", ""))) {
                return name;
            }
        }
        return current.isBlank() ? "start" : current;
    }

    /**
     * First route whose action is blank or goto and that names a target through goto, value or
     * target, in that order. Empty when no route does.
     */
    private String firstRouteTarget(JsonObject node) {
        JsonArray routes = DialogueDocument.array(node, "routes");
        for (JsonElement element : routes) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject route = element.getAsJsonObject();
            String actionType = firstNonBlank(DialogueDocument.string(route, "actionType", ""), DialogueDocument.string(route, "type", ""));
            if (!actionType.isBlank() && !"goto".equals(actionType)) {
                continue;
            }
            String target = firstNonBlank(
                    DialogueDocument.string(route, "goto", ""),
                    DialogueDocument.string(route, "value", ""),
                    DialogueDocument.string(route, "target", ""));
            if (!target.isBlank()) {
                return target;
            }
        }
        return "";
    }

    /**
     * Prefers an inline dialogueDefaultGui that has elements, then guiMakerDraft, then a JSON file
     * named by the gui settings. A layout is kept only if it has both a dialog and a choice
     * element. Otherwise the bundled default is used, and when that fails too, the non-custom
     * built-in panel.
     */
    private RuntimeGui loadRuntimeGui() {
        JsonObject root = document.root();
        JsonObject gui = DialogueDocument.object(root, "dialogueDefaultGui");
        JsonObject direct = gui.has("elements") ? gui : null;
        if (direct == null && root.has("guiMakerDraft") && root.get("guiMakerDraft").isJsonObject()) {
            direct = root.get("guiMakerDraft").getAsJsonObject();
        }
        JsonObject source = direct != null ? direct : loadGuiJsonFile(gui);
        RuntimeGui parsed = RuntimeGui.fromJson(source);
        if (parsed != null && parsed.hasDialogueSlots()) {
            return parsed;
        }
        RuntimeGui bundled = RuntimeGui.fromJson(loadBundledDialogueGui());
        return bundled != null ? bundled : RuntimeGui.fallback();
    }

    /**
     * Builds a path from guiJsonPath, guiOffset, the subpath plus file name, or the file name
     * alone. Returns the first candidate file that parses to an object with elements; unreadable
     * or invalid files are skipped.
     */
    private JsonObject loadGuiJsonFile(JsonObject gui) {
        if (gui == null) {
            return null;
        }
        String raw = firstNonBlank(
                DialogueDocument.string(gui, "guiJsonPath", ""),
                DialogueDocument.string(gui, "guiOffset", ""),
                joinPath(DialogueDocument.string(gui, "guiJsonSubPath", ""), DialogueDocument.string(gui, "guiJsonFileName", "")),
                DialogueDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return null;
        }
        for (Path candidate : guiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (parsed != null && parsed.has("elements")) {
                    return parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                // Try the next candidate; dialogue runtime should still fall back to bundled defaults.
            }
        }
        return null;
    }

    /**
     * Lists candidate files in search order: the path as given when LorvifenSafePaths.absolute
     * accepts it, the path under the editor gui folder, the default dialogue file for the sample
     * names, the path with known prefixes removed, and the path under a fixed data folder in the
     * game directory. A .json suffix is added when missing, so sample_gui becomes sample_gui.json
     * and also adds default_dialogue_gui.json.
     */
    private List<Path> guiFileCandidates(String raw) {
        List<Path> candidates = new ArrayList<>();
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return candidates;
        }
        Path direct = LorvifenSafePaths.absolute(clean);
        if (direct != null) {
            candidates.add(direct);
        }
        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), clean);
        if ("sample_gui.json".equalsIgnoreCase(stripped) || "default_sample_gui.json".equalsIgnoreCase(stripped)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), "default_dialogue_gui.json");
        }
        if (!stripped.equals(clean)) {
            LorvifenSafePaths.addResolved(candidates, LorvifenEditorPaths.gui(root), stripped);
        }
        LorvifenSafePaths.addResolved(candidates, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return candidates;
    }

    /**
     * Reads the first bundled default that exists and returns it only when it has elements. The
     * try block closes the stream, and read or parse failures give null.
     */
    private JsonObject loadBundledDialogueGui() {
        try (InputStream stream = bundledGuiStream("default_dialogue_gui.json", "default_sample_gui.json", "sample_gui.json")) {
            if (stream == null) {
                return null;
            }
            String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject parsed = GSON.fromJson(json, JsonObject.class);
            return parsed != null && parsed.has("elements") ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the first bundled resource found under the defaults gui folder, checking names in
     * the given order; the caller closes it.
     */
    private static InputStream bundledGuiStream(String... fileNames) {
        ClassLoader loader = DialogueRuntimeScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("lorvifen_rpg_maker_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    /**
     * With an entity override, the target type defaults to npc and the id comes from
     * entityTargetId, entityId or id. Without an override, choice-scoped elements show nothing and
     * other elements use their own target.
     */
    private LivingEntity runtimeEntity(RuntimeElement element, JsonObject override) {
        if (override != null && "entity".equals(normalizeFxType(firstNonBlank(
                DialogueDocument.string(override, "fxType", ""),
                DialogueDocument.string(override, "type", ""),
                DialogueDocument.string(override, "editorType", ""))))) {
            String targetType = firstNonBlank(DialogueDocument.string(override, "entityTargetType", ""), "npc");
            String targetId = firstNonBlank(
                    DialogueDocument.string(override, "entityTargetId", ""),
                    DialogueDocument.string(override, "entityId", ""),
                    DialogueDocument.string(override, "id", ""));
            return runtimeEntity(targetType, targetId);
        }
        if ("choice".equals(element.renderScope)) {
            return null;
        }
        return runtimeEntity(firstNonBlank(element.entityTargetType, "npc"), element.entityTargetId);
    }

    /**
     * Type npc or a blank id resolves to the dialogue partner in the current level. Any other id
     * is looked up as an entity type, and a preview instance is created once and cached. Unknown
     * types, non-living results and runtime errors give null.
     */
    private LivingEntity runtimeEntity(String targetType, String targetId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        if ("npc".equals(targetType) || targetId == null || targetId.isBlank()) {
            Entity entity = minecraft.level.getEntity(entityId);
            return entity instanceof LivingEntity living ? living : null;
        }
        try {
            EntityType<?> type = LorvifenRegistryUtil.entityType(Identifier.tryParse(targetId));
            if (type == null) {
                return null;
            }
            String cacheKey = targetId.trim().toLowerCase(java.util.Locale.ROOT);
            LivingEntity cached = previewEntities.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            Entity entity = DrmEntityPreview.create(type, minecraft.level, EntitySpawnReason.LOAD);
            if (!(entity instanceof LivingEntity living)) {
                return null;
            }
            previewEntities.put(cacheKey, living);
            return living;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Blank ids give null, and registry lookup errors are swallowed.
     */
    private Item itemFromId(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        try {
            return LorvifenRegistryUtil.item(Identifier.tryParse(id));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private Identifier textureForImage(String imagePath) {
        return imageAssetLoader.texture(imagePath);
    }

    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        String value = text == null || text.isBlank() ? "(empty dialogue)" : text;
        int maxWidth = Math.max(24, width);
        String activeFormat = "";
        for (String rawLine : value.split("\\R", -1)) {
            String line = rawLine == null ? "" : rawLine;
            if (line.isBlank()) {
                lines.add("");
                activeFormat = legacyFormattingAfter(line, activeFormat);
                continue;
            }
            StringBuilder current = new StringBuilder(activeFormat);
            for (String word : line.split(" ")) {
                boolean hasText = hasVisibleText(current);
                String next = hasText ? current + " " + word : activeFormat + word;
                if (font.width(next) > maxWidth && hasText) {
                    lines.add(current.toString());
                    activeFormat = legacyFormattingAfter(current.toString(), activeFormat);
                    current = new StringBuilder(activeFormat).append(word);
                } else {
                    current = new StringBuilder(next);
                }
            }
            if (hasVisibleText(current)) {
                lines.add(current.toString());
                activeFormat = legacyFormattingAfter(current.toString(), activeFormat);
            }
        }
        return lines;
    }

    private List<String> wrapButtonLabel(String text, int width) {
        return DialogueChoiceFlowLayout.wrap(text, Math.max(1, width), font::width);
    }

    private static boolean hasVisibleText(CharSequence text) {
        if (text == null) {
            return false;
        }
        String value = text.toString();
        int offset = 0;
        while (offset < value.length()) {
            if (isLegacyFormatCodeAt(value, offset)) {
                offset += 2;
                continue;
            }
            int codePoint = Character.codePointAt(value, offset);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
            offset += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Counts code points that are not part of a section-sign format code. Example: a color code
     * followed by Hi counts 2.
     */
    private static int visibleCharCount(String text) {
        String value = text == null ? "" : text;
        int count = 0;
        int offset = 0;
        while (offset < value.length()) {
            if (isLegacyFormatCodeAt(value, offset)) {
                offset += 2;
                continue;
            }
            int codePoint = Character.codePointAt(value, offset);
            offset += Character.charCount(codePoint);
            count++;
        }
        return count;
    }

    /**
     * Copies text up to the given number of visible code points, keeping the format codes met on
     * the way. Codes after the last counted character are left out, and a count of zero or less
     * gives empty text.
     */
    private static String substringByVisibleChars(String text, int visibleChars) {
        String value = text == null ? "" : text;
        if (visibleChars <= 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int count = 0;
        int offset = 0;
        while (offset < value.length() && count < visibleChars) {
            if (isLegacyFormatCodeAt(value, offset)) {
                out.append(value, offset, offset + 2);
                offset += 2;
                continue;
            }
            int codePoint = Character.codePointAt(value, offset);
            out.appendCodePoint(codePoint);
            offset += Character.charCount(codePoint);
            count++;
        }
        return out.toString();
    }

    /**
     * True when a section sign at the offset is followed by a valid code; a trailing section sign
     * with nothing after it does not count.
     */
    private static boolean isLegacyFormatCodeAt(String text, int offset) {
        return text != null
                && offset >= 0
                && offset + 1 < text.length()
                && text.charAt(offset) == '\u00A7'
                && isLegacyFormatCode(text.charAt(offset + 1));
    }

    /**
     * Accepts the color digits 0-9 and a-f plus the style codes k, l, m, n, o and r, in either
     * case.
     */
    private static boolean isLegacyFormatCode(char code) {
        char clean = Character.toLowerCase(code);
        return (clean >= '0' && clean <= '9')
                || (clean >= 'a' && clean <= 'f')
                || clean == 'k'
                || clean == 'l'
                || clean == 'm'
                || clean == 'n'
                || clean == 'o'
                || clean == 'r';
    }

    private static String legacyFormattingAfter(String text, String initialFormatting) {
        LegacyFormatState state = new LegacyFormatState();
        state.apply(initialFormatting);
        state.apply(text);
        return state.prefix();
    }

    private static final class LegacyFormatState {
        private char color;
        private boolean obfuscated;
        private boolean bold;
        private boolean strikethrough;
        private boolean underline;
        private boolean italic;

        void apply(String text) {
            String value = text == null ? "" : text;
            for (int i = 0; i + 1 < value.length(); i++) {
                if (value.charAt(i) != '\u00A7') {
                    continue;
                }
                char code = Character.toLowerCase(value.charAt(i + 1));
                if (!isLegacyFormatCode(code)) {
                    continue;
                }
                apply(code);
                i++;
            }
        }

        private void apply(char code) {
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                reset();
                color = code;
                return;
            }
            switch (code) {
                case 'k' -> obfuscated = true;
                case 'l' -> bold = true;
                case 'm' -> strikethrough = true;
                case 'n' -> underline = true;
                case 'o' -> italic = true;
                case 'r' -> reset();
                default -> {
                }
            }
        }

        private void reset() {
            color = 0;
            obfuscated = false;
            bold = false;
            strikethrough = false;
            underline = false;
            italic = false;
        }

        String prefix() {
            StringBuilder out = new StringBuilder();
            if (color != 0) {
                out.append('\u00A7').append(color);
            }
            if (obfuscated) {
                out.append('\u00A7').append('k');
            }
            if (bold) {
                out.append('\u00A7').append('l');
            }
            if (strikethrough) {
                out.append('\u00A7').append('m');
            }
            if (underline) {
                out.append('\u00A7').append('n');
            }
            if (italic) {
                out.append('\u00A7').append('o');
            }
            return out.toString();
        }
    }

    /**
     * Screen width minus 50, kept within 360..620; for example, a width of 500 gives 450.
     */
    private int panelWidth() {
        return Math.min(620, Math.max(360, width - 50));
    }

    /**
     * Screen height minus 80, kept within 220..300.
     */
    private int panelHeight() {
        return Math.min(300, Math.max(220, height - 80));
    }

    /**
     * Game folder of the running client, or the working directory when no client instance is
     * available.
     */
    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? java.nio.file.Path.of(".") : minecraft.gameDirectory.toPath();
    }

    /**
     * Records the original hideGui only on the first call, so a second init does not overwrite the
     * original with the already-hidden value.
     */
    private void hideVanillaHud() {
        if (previousHideGui != null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        previousHideGui = minecraft.options.hideGui;
        minecraft.options.hideGui = true;
    }

    /**
     * Restores once and forgets the saved value, so repeated calls do nothing.
     */
    private void restoreVanillaHud() {
        if (previousHideGui == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.options.hideGui = previousHideGui;
        }
        previousHideGui = null;
    }

    private Boolean customNameVisible(LivingEntity entity) {
        return entity == null ? null : entity.isCustomNameVisible();
    }

    /**
     * Returns whether the visibility was set, which tells the caller that it must restore it.
     */
    private boolean setCustomNameVisible(LivingEntity entity, boolean visible) {
        if (entity == null) {
            return false;
        }
        entity.setCustomNameVisible(visible);
        return true;
    }

    /**
     * Returns the visible prefix for the elapsed time at the given speed, showing at least 1
     * character from the first frame. Example: 40 characters per second after 250 ms shows 10.
     * Speeds below 1 count as 1. With revealAllText set the whole text is returned, and empty text
     * is returned as is.
     */
    private String typedText(String text, int charsPerSecond) {
        String value = text == null ? "" : text;
        if (value.isEmpty() || revealAllText) {
            return value;
        }
        long elapsed = Math.max(0L, System.currentTimeMillis() - openedAtMs);
        int visibleLength = visibleCharCount(value);
        if (visibleLength <= 0) {
            return value;
        }
        int shown = clamp((int) (elapsed * Math.max(1, charsPerSecond) / 1000L), 0, visibleLength);
        return substringByVisibleChars(value, Math.max(1, shown));
    }

    /**
     * A reveal happens only while some shown typing dialog is unfinished. The built-in panel uses a
     * fixed 40 chars per second check instead. With no typing dialog it returns false, so the
     * click passes on to the other handlers.
     */
    private boolean revealTypingTextIfNeeded() {
        if (revealAllText) {
            return false;
        }
        String text = nodeText(currentNode());
        if (visibleCharCount(text) <= 0) {
            return false;
        }
        if (!runtimeGui.custom) {
            return revealTypingTextIfIncomplete(text, 40);
        }
        for (RuntimeElement element : runtimeGui.elements) {
            if (!"dialog".equals(element.type)
                    || !"typing".equals(element.dialogTextAnim)
                    || !shouldRenderRuntimeElement(element)) {
                continue;
            }
            if (isTypingIncomplete(text, element.dialogTypingSpeed)) {
                revealAllText = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Marks all text revealed only when typing at this speed is still unfinished, and reports
     * whether it did.
     */
    private boolean revealTypingTextIfIncomplete(String text, int charsPerSecond) {
        if (!isTypingIncomplete(text, charsPerSecond)) {
            return false;
        }
        revealAllText = true;
        return true;
    }

    /**
     * Same timing as typedText but without its one-character minimum; true while fewer characters
     * than the visible length have elapsed.
     */
    private boolean isTypingIncomplete(String text, int charsPerSecond) {
        int visibleLength = visibleCharCount(text);
        long elapsed = Math.max(0L, System.currentTimeMillis() - openedAtMs);
        int shown = clamp((int) (elapsed * Math.max(1, charsPerSecond) / 1000L), 0, visibleLength);
        return shown < visibleLength;
    }

    /**
     * Accepts six hex digits, or eight with the first two dropped, with an optional leading #, and
     * returns RGB without alpha. Example: #80FF0000 reads as FF0000. Other lengths and bad digits
     * give the fallback.
     */
    private static int parseHexColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        if (clean.length() == 8) {
            clean = clean.substring(2);
        }
        if (clean.length() != 6) {
            return fallback & 0xFFFFFF;
        }
        try {
            return Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback & 0xFFFFFF;
        }
    }

    /**
     * Percent opacity becomes alpha as opacity * 255 / 100; for example, 50 gives 127.
     */
    private static int argbColor(String value, int opacity, int fallbackRgb) {
        int alpha = clamp(opacity, 0, 100) * 255 / 100;
        return (alpha << 24) | parseHexColor(value, fallbackRgb);
    }

    /**
     * When min exceeds max the result is min; for example, clamp(5, 10, 3) gives 10.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Inclusive on all edges, so a point on the right or bottom edge counts as inside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private record RuntimeFrame(int x, int y, int w, int h, double scale) {
    }

    private record RuntimeRect(int x, int y, int w, int h) {
    }

    /**
     * viewport is the whole list area, used for wheel checks and for drawing the choice element.
     * clip is the inner area that buttons are scissored and hit-tested to.
     */
    private record ChoiceLayout(List<RuntimeRect> rects, int maxScroll, RuntimeRect viewport, RuntimeRect clip) {
    }

    /**
     * Drawing record for one click widget. The eight-argument form uses the fixed line height as
     * the text size.
     */
    private record RuntimeButton(int x, int y, int w, int h, String label, RuntimeStyle style, boolean vanilla, RuntimeRect clip, int textSize) {
        RuntimeButton(int x, int y, int w, int h, String label, RuntimeStyle style, boolean vanilla, RuntimeRect clip) {
            this(x, y, w, h, label, style, vanilla, clip, CHOICE_LABEL_LINE_HEIGHT);
        }
    }

    /**
     * Rects of the previous and next page buttons, plus their style and vanilla flag.
     */
    private record DialoguePagerGeometry(RuntimeRect previous,
                                         RuntimeRect next,
                                         RuntimeStyle style,
                                         boolean vanilla) {
        int left() {
            return Math.min(previous.x, next.x);
        }

        /**
         * Half-open test of whether the buttons' vertical span meets the text rows between top and
         * bottom.
         */
        boolean overlapsTextRows(int top, int bottom) {
            int controlTop = Math.min(previous.y, next.y);
            int controlBottom = Math.max(previous.y + previous.h, next.y + next.h);
            return controlBottom > top && controlTop < bottom;
        }
    }

    /**
     * Pager published by the last text pass. It is visible only when both parts are present and
     * there is more than one page.
     */
    private record DialoguePagerState(DialoguePageWindow window, DialoguePagerGeometry geometry) {
        static DialoguePagerState none() {
            return new DialoguePagerState(null, null);
        }

        boolean visible() {
            return window != null && geometry != null && window.pageCount() > 1;
        }
    }

    /**
     * Start offset (inclusive) and end offset (exclusive) into the drawn string.
     */
    private static final class TextLineRange {
        final int start;
        final int end;

        TextLineRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Resolved style range over the drawn text; the color is RGB without alpha.
     */
    private static final class TextStyleSpan {
        final int start;
        final int end;
        final int color;
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean strikethrough;

        TextStyleSpan(int start,
                      int end,
                      int color,
                      boolean bold,
                      boolean italic,
                      boolean underline,
                      boolean strikethrough) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
        }
    }

    /**
     * Parsed layout. custom is false only for the built-in panel from fallback(), which has no
     * elements.
     */
    private static final class RuntimeGui {
        final boolean custom;
        final UiRenderProfile renderProfile;
        final UiRenderStyle renderStyle;
        final int stageWidth;
        final int stageHeight;
        final String backgroundColor;
        final boolean backgroundColorNone;
        final boolean backgroundFrameNone;
        final int backgroundColorOpacity;
        final String backgroundOverlayColor;
        final boolean backgroundOverlayColorNone;
        final int backgroundOverlayOpacity;
        final String backgroundImage;
        final String backgroundImageFit;
        final RuntimeImageCrop backgroundCrop;
        final List<RuntimeElement> elements;

        RuntimeGui(boolean custom, UiRenderProfile renderProfile, int stageWidth, int stageHeight, String backgroundColor, boolean backgroundColorNone, boolean backgroundFrameNone,
                   int backgroundColorOpacity, String backgroundOverlayColor, boolean backgroundOverlayColorNone,
                   int backgroundOverlayOpacity, String backgroundImage, String backgroundImageFit, RuntimeImageCrop backgroundCrop, List<RuntimeElement> elements) {
            this.custom = custom;
            // A missing profile falls back to the drawing profile, and the style is taken from
            // whichever profile is kept.
            this.renderProfile = renderProfile == null ? UiRenderProfile.drawing() : renderProfile;
            this.renderStyle = this.renderProfile.style();
            this.stageWidth = stageWidth;
            this.stageHeight = stageHeight;
            this.backgroundColor = backgroundColor;
            this.backgroundColorNone = backgroundColorNone;
            this.backgroundFrameNone = backgroundFrameNone;
            this.backgroundColorOpacity = backgroundColorOpacity;
            this.backgroundOverlayColor = backgroundOverlayColor;
            this.backgroundOverlayColorNone = backgroundOverlayColorNone;
            this.backgroundOverlayOpacity = backgroundOverlayOpacity;
            this.backgroundImage = backgroundImage;
            this.backgroundImageFit = normalizeImageFit(backgroundImageFit);
            this.backgroundCrop = backgroundCrop == null ? RuntimeImageCrop.none() : backgroundCrop;
            this.elements = elements == null ? List.of() : elements;
        }

        /**
         * First match in file order, not z order.
         */
        RuntimeElement firstElement(String type) {
            for (RuntimeElement element : elements) {
                if (type.equals(element.type)) {
                    return element;
                }
            }
            return null;
        }

        /**
         * A layout without both a dialog and a choice element is replaced by a default in
         * loadRuntimeGui.
         */
        boolean hasDialogueSlots() {
            return firstElement("dialog") != null && firstElement("choice") != null;
        }

        static RuntimeGui fallback() {
            return new RuntimeGui(false, UiRenderProfile.drawing(), 800, 450, "#111820", true, false, 100, "#111820", true, 0, "", "stretch", RuntimeImageCrop.none(), List.of());
        }

        /**
         * Parses a layout object, returning null when there is no elements array or no entry
         * parses. Stage width is clamped to 320..1600 and height to 240..1200. A blank color
         * counts as none unless the none flag says otherwise. The skin frame defaults to off, and
         * overlay opacity defaults to 0.
         */
        static RuntimeGui fromJson(JsonObject root) {
            if (root == null || !root.has("elements") || !root.get("elements").isJsonArray()) {
                return null;
            }
            Set<String> vanillaButtons = buttonPolicyKeys(root);
            JsonObject stage = DialogueDocument.object(root, "stage");
            int stageWidth = clamp(DialogueDocument.intValue(stage, "width", 800), 320, 1600);
            int stageHeight = clamp(DialogueDocument.intValue(stage, "height", 450), 240, 1200);
            String bg = DialogueDocument.string(stage, "backgroundColor", "#111820");
            boolean bgNone = DialogueDocument.bool(stage, "backgroundColorNone", bg.isBlank());
            boolean bgFrameNone = DialogueDocument.bool(stage, "backgroundFrameNone", true);
            int bgOpacity = clamp(DialogueDocument.intValue(stage, "backgroundColorOpacity", 100), 0, 100);
            String overlay = DialogueDocument.string(stage, "backgroundOverlayColor", "#111820");
            boolean overlayNone = DialogueDocument.bool(stage, "backgroundOverlayColorNone", overlay.isBlank());
            int overlayOpacity = clamp(DialogueDocument.intValue(stage, "backgroundOverlayOpacity", 0), 0, 100);
            String image = firstNonBlank(DialogueDocument.string(stage, "backgroundImage", ""), DialogueDocument.string(stage, "backgroundImagePath", ""));
            String imageFit = normalizeImageFit(DialogueDocument.string(stage, "backgroundImageFit", "stretch"));
            RuntimeImageCrop backgroundCrop = RuntimeImageCrop.from(DialogueDocument.object(stage, "backgroundImageCrop"));
            RuntimeStyle defaultStyle = RuntimeStyle.fromDefault(DialogueDocument.object(root, "defaultUiStyle"));
            List<RuntimeElement> elements = new ArrayList<>();
            int index = 0;
            JsonArray array = DialogueDocument.array(root, "elements");
            for (JsonElement item : array) {
                if (item == null || !item.isJsonObject()) {
                    continue;
                }
                // index counts only object entries, giving default ids and z values of 1, 2, 3 in
                // file order.
                RuntimeElement element = RuntimeElement.fromJson(item.getAsJsonObject(), defaultStyle, vanillaButtons, ++index);
                if (element != null) {
                    elements.add(element);
                }
            }
            return elements.isEmpty()
                    ? null
                    : new RuntimeGui(true, UiRenderProfile.from(root), stageWidth, stageHeight, bg, bgNone, bgFrameNone, bgOpacity, overlay, overlayNone, overlayOpacity, image, imageFit, backgroundCrop, elements);
        }
    }

    /**
     * Parsed element holding every setting used at runtime, plus a deep copy of its JSON for
     * registry renderers and per-element lookups.
     */
    private static final class RuntimeElement {
        final String id;
        final String type;
        final int x;
        final int y;
        final int w;
        final int h;
        final int z;
        final int padding;
        final String text;
        final String image;
        final String imageFit;
        final String dialogImage;
        final String choiceBtnImage;
        final RuntimeImageCrop imageCrop;
        final RuntimeImageCrop choiceBtnImageCrop;
        final RuntimeStyle style;
        final RuntimeStyle choiceStyle;
        final int choiceStartX;
        final int choiceStartY;
        final int choiceGapX;
        final int choiceGapY;
        final int choiceMarginTop;
        final int choiceMarginRight;
        final int choiceMarginBottom;
        final int choiceMarginLeft;
        final int choiceWidth;
        final int choiceHeight;
        final int choiceColumns;
        final int choiceRows;
        final String choiceFlow;
        final boolean choiceHideUntilTypingComplete;
        final String entityTargetType;
        final String entityTargetId;
        final String geckoAnimation;
        final boolean entityFollowCursor;
        final String renderScope;
        final String itemId;
        final int itemCount;
        final int itemSize;
        final String dialogTextAnim;
        final int dialogTypingSpeed;
        final int dialogPageNavX;
        final int dialogPageNavY;
        final int dialogPageButtonWidth;
        final int dialogPageButtonHeight;
        final int dialogPageButtonGap;
        final boolean vanillaButton;
        final JsonObject source;

        RuntimeElement(String id, String type, int x, int y, int w, int h, int z, int padding, String text,
                       String image, String imageFit, String dialogImage, String choiceBtnImage, RuntimeImageCrop imageCrop, RuntimeImageCrop choiceBtnImageCrop, RuntimeStyle style, RuntimeStyle choiceStyle, int choiceStartX, int choiceStartY, int choiceGapX, int choiceGapY,
                       int choiceMarginTop, int choiceMarginRight, int choiceMarginBottom, int choiceMarginLeft,
                       int choiceWidth, int choiceHeight, int choiceColumns, int choiceRows, String choiceFlow, boolean choiceHideUntilTypingComplete,
                       String entityTargetType, String entityTargetId, String geckoAnimation, boolean entityFollowCursor,
                       String renderScope, String itemId, int itemCount, int itemSize, String dialogTextAnim, int dialogTypingSpeed,
                       int dialogPageNavX, int dialogPageNavY, int dialogPageButtonWidth, int dialogPageButtonHeight, int dialogPageButtonGap,
                       boolean vanillaButton, JsonObject source) {
            this.id = id;
            this.type = type;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.z = z;
            this.padding = padding;
            this.text = text;
            this.image = image;
            this.imageFit = normalizeImageFit(imageFit);
            this.dialogImage = dialogImage;
            this.choiceBtnImage = choiceBtnImage;
            this.imageCrop = imageCrop == null ? RuntimeImageCrop.none() : imageCrop;
            this.choiceBtnImageCrop = choiceBtnImageCrop == null ? RuntimeImageCrop.none() : choiceBtnImageCrop;
            this.style = style;
            this.choiceStyle = choiceStyle;
            this.choiceStartX = choiceStartX;
            this.choiceStartY = choiceStartY;
            this.choiceGapX = choiceGapX;
            this.choiceGapY = choiceGapY;
            this.choiceMarginTop = choiceMarginTop;
            this.choiceMarginRight = choiceMarginRight;
            this.choiceMarginBottom = choiceMarginBottom;
            this.choiceMarginLeft = choiceMarginLeft;
            this.choiceWidth = choiceWidth;
            this.choiceHeight = choiceHeight;
            this.choiceColumns = choiceColumns;
            this.choiceRows = choiceRows;
            this.choiceFlow = normalizeChoiceFlow(choiceFlow);
            this.choiceHideUntilTypingComplete = choiceHideUntilTypingComplete;
            this.entityTargetType = entityTargetType;
            this.entityTargetId = entityTargetId;
            this.geckoAnimation = firstNonBlank(geckoAnimation, "idle");
            this.entityFollowCursor = entityFollowCursor;
            this.renderScope = normalizeRenderScope(renderScope);
            this.itemId = itemId;
            this.itemCount = itemCount;
            this.itemSize = itemSize;
            this.dialogTextAnim = dialogTextAnim;
            this.dialogTypingSpeed = dialogTypingSpeed;
            this.dialogPageNavX = dialogPageNavX;
            this.dialogPageNavY = dialogPageNavY;
            this.dialogPageButtonWidth = dialogPageButtonWidth;
            this.dialogPageButtonHeight = dialogPageButtonHeight;
            this.dialogPageButtonGap = dialogPageButtonGap;
            this.vanillaButton = vanillaButton;
            this.source = source == null ? new JsonObject() : source.deepCopy();
        }

        /**
         * Padding scaled to the frame, at least 3 pixels.
         */
        int scaledPadding(RuntimeFrame frame) {
            return Math.max(3, (int) Math.round(padding * frame.scale));
        }

        /**
         * Dialog elements prefer dialogImage, and choice and pager elements prefer choiceBtnImage,
         * each falling back to image.
         */
        String primaryImage() {
            return switch (type) {
                case "dialog" -> firstNonBlank(dialogImage, image);
                case "choice", "pager" -> firstNonBlank(choiceBtnImage, image);
                default -> image;
            };
        }

        /**
         * Choice and pager elements use the button crop when it is enabled.
         */
        RuntimeImageCrop primaryImageCrop() {
            return switch (type) {
                case "choice", "pager" -> choiceBtnImageCrop.enabled ? choiceBtnImageCrop : imageCrop;
                default -> imageCrop;
            };
        }

        /**
         * Choice buttons use the choice style when one was parsed, else the element style.
         */
        RuntimeStyle choiceButtonStyle() {
            return choiceStyle == null ? style : choiceStyle;
        }

        boolean choiceHorizontal() {
            return "horizontal".equals(choiceFlow);
        }

        /**
         * Read from the JSON on each call, with true as the default.
         */
        boolean choiceAutoWidth() {
            return DialogueDocument.bool(source, "choiceAutoWidth", true);
        }

        int choiceScrollStep() {
            return Math.max(8, (choiceHorizontal() ? choiceWidth + choiceGapX : choiceHeight + choiceGapY) / 2);
        }

        /**
         * Element types outside the built-in list and without a registered runtime renderer are
         * treated as dialog. Margins fall back to choiceStartX and choiceStartY for left and top,
         * and to the padding for right and bottom. The default id is the type, an underscore and
         * the index, such as dialog_3. Typing animation applies only to dialog elements, and the
         * vanilla look is looked up by that id.
         */
        static RuntimeElement fromJson(JsonObject object, RuntimeStyle defaultStyle, Set<String> vanillaButtons, int index) {
            String type = DialogueDocument.string(object, "type", "dialog").trim().toLowerCase(java.util.Locale.ROOT);
            type = normalizeRuntimeElementType(type);
            boolean builtIn = List.of("dialog", "choice", "entity", "image", "panel", "item", "item_slot", "pager",
                    "bank_deposit_button", "bank_withdraw_button").contains(type);
            if (!builtIn && GuiComponentClientRegistry.runtime(type, "dialogue").isEmpty()) {
                type = "dialog";
            }
            RuntimeStyle style = RuntimeStyle.fromElement(object, defaultStyle, type);
            RuntimeStyle choiceStyle = RuntimeStyle.fromChoice(object, style);
            int padding = clamp(DialogueDocument.intValue(object, "padding", "dialog".equals(type) ? 18 : 12), 0, 64);
            int legacyStartX = Math.max(0, DialogueDocument.intValue(object, "choiceStartX", 12));
            int legacyStartY = Math.max(0, DialogueDocument.intValue(object, "choiceStartY", 12));
            return new RuntimeElement(DialogueDocument.string(object, "id", type + "_" + index), type,
                    DialogueDocument.intValue(object, "x", 0),
                    DialogueDocument.intValue(object, "y", 0),
                    Math.max(1, DialogueDocument.intValue(object, "w", 120)),
                    Math.max(1, DialogueDocument.intValue(object, "h", 60)),
                    DialogueDocument.intValue(object, "z", index),
                    padding,
                    DialogueDocument.string(object, "text", ""),
                    firstNonBlank(DialogueDocument.string(object, "image", ""), DialogueDocument.string(object, "imagePath", "")),
                    normalizeImageFit(DialogueDocument.string(object, "imageFit", "stretch")),
                    firstNonBlank(DialogueDocument.string(object, "dialogImage", ""), DialogueDocument.string(object, "dialogImagePath", "")),
                    firstNonBlank(DialogueDocument.string(object, "choiceBtnImage", ""), DialogueDocument.string(object, "choiceBtnImagePath", "")),
                    RuntimeImageCrop.from(DialogueDocument.object(object, "imageCrop")),
                    RuntimeImageCrop.from(DialogueDocument.object(object, "choiceBtnImageCrop")),
                    style,
                    choiceStyle,
                    legacyStartX,
                    legacyStartY,
                    DialogueDocument.intValue(object, "choiceGapX", 0),
                    DialogueDocument.intValue(object, "choiceGapY", 8),
                    clamp(DialogueDocument.intValue(object, "choiceMarginTop", legacyStartY), 0, 1600),
                    clamp(DialogueDocument.intValue(object, "choiceMarginRight", padding), 0, 1600),
                    clamp(DialogueDocument.intValue(object, "choiceMarginBottom", padding), 0, 1200),
                    clamp(DialogueDocument.intValue(object, "choiceMarginLeft", legacyStartX), 0, 1600),
                    Math.max(18, DialogueDocument.intValue(object, "choiceWidth", 180)),
                    Math.max("choice".equals(type) ? 0 : 16, DialogueDocument.intValue(object, "choiceHeight", "choice".equals(type) ? 0 : 24)),
                    clamp(DialogueDocument.intValue(object, "choiceColumns", 1), 1, 8),
                    clamp(DialogueDocument.intValue(object, "choiceRows", 1), 1, 8),
                    DialogueDocument.string(object, "choiceFlow", "vertical"),
                    "choice".equals(type) && DialogueDocument.bool(object, "choiceHideUntilTypingComplete", false),
                    firstNonBlank(DialogueDocument.string(object, "entityTargetType", "npc"), "npc"),
                    DialogueDocument.string(object, "entityTargetId", ""),
                    firstNonBlank(DialogueDocument.string(object, "geckoAnimation", ""), "idle"),
                    DialogueDocument.bool(object, "entityFollowCursor", true),
                    firstNonBlank(DialogueDocument.string(object, "renderScope", ""),
                            DialogueDocument.string(object, "mediaScope", "")),
                    firstNonBlank(DialogueDocument.string(object, "itemId", ""), DialogueDocument.string(object, "item", "")),
                    Math.max(1, DialogueDocument.intValue(object, "itemCount", DialogueDocument.intValue(object, "count", 1))),
                    clamp(DialogueDocument.intValue(object, "itemSize", DialogueDocument.intValue(object, "itemRenderSize", 48)), 8, 256),
                    "dialog".equals(type) ? normalizeRuntimeAnim(DialogueDocument.string(object, "dialogTextAnim", "typing")) : "none",
                    clamp(DialogueDocument.intValue(object, "dialogTypingSpeed", 40), 1, 999),
                    DialogueDocument.intValue(object, "dialogPageNavX", -1),
                    DialogueDocument.intValue(object, "dialogPageNavY", -1),
                    clamp(DialogueDocument.intValue(object, "dialogPageBtnW", 44), 18, 240),
                    clamp(DialogueDocument.intValue(object, "dialogPageBtnH", 34), 16, 120),
                    clamp(DialogueDocument.intValue(object, "dialogPageBtnGap", 8), 0, 80),
                    buttonPolicyEnabled(vanillaButtons, DialogueDocument.string(object, "id", type + "_" + index), type),
                    object);
        }
    }

    /**
     * Reads the ids of buttons that use the vanilla look from buttonConfig, which may be an object
     * with a vanillaButtons array or a bare array. Non-primitive entries and ids containing bank
     * in any case are dropped.
     */
    private static Set<String> buttonPolicyKeys(JsonObject root) {
        Set<String> keys = new LinkedHashSet<>();
        JsonElement configElement = root == null ? null : root.get("buttonConfig");
        JsonArray array;
        if (configElement != null && configElement.isJsonObject()) {
            JsonElement keysElement = configElement.getAsJsonObject().get("vanillaButtons");
            array = keysElement != null && keysElement.isJsonArray() ? keysElement.getAsJsonArray() : null;
        } else if (configElement != null && configElement.isJsonArray()) {
            array = configElement.getAsJsonArray();
        } else {
            array = null;
        }
        if (array == null) {
            return keys;
        }
        for (JsonElement element : array) {
            if (element == null || !element.isJsonPrimitive()) {
                continue;
            }
            String key = element.getAsString();
            if (key != null && !key.isBlank() && !key.toLowerCase(java.util.Locale.ROOT).contains("bank")) {
                keys.add(key.trim());
            }
        }
        return keys;
    }

    /**
     * Bank types never use the vanilla look; other elements do when their trimmed id is listed.
     */
    private static boolean buttonPolicyEnabled(Set<String> keys, String id, String type) {
        if (keys == null || id == null || id.isBlank() || type == null || type.contains("bank")) {
            return false;
        }
        return keys.contains(id.trim());
    }

    /**
     * Fill, border, glow and label alignment for a surface or button, with colors as hex strings
     * and opacity as a percent.
     */
    private static final class RuntimeStyle {
        final String fillColor;
        final int fillOpacity;
        final boolean fillNone;
        final String borderColor;
        final boolean borderNone;
        final int glow;
        final String align;

        RuntimeStyle(String fillColor, int fillOpacity, String borderColor, int glow, String align) {
            this(fillColor, fillOpacity, false, borderColor, false, glow, align);
        }

        /**
         * Blank colors get defaults, opacity and glow are clamped to 0..100, and a blank align
         * becomes center.
         */
        RuntimeStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, boolean borderNone, int glow, String align) {
            this.fillColor = firstNonBlank(fillColor, "#243D63");
            this.fillOpacity = clamp(fillOpacity, 0, 100);
            this.fillNone = fillNone;
            this.borderColor = firstNonBlank(borderColor, "#9DC5FF");
            this.borderNone = borderNone;
            this.glow = clamp(glow, 0, 100);
            this.align = align == null || align.isBlank() ? "center" : align;
        }

        /**
         * Zero, fully transparent, when the fill is none.
         */
        int fillArgb() {
            if (fillNone) {
                return 0;
            }
            return argbColor(fillColor, fillOpacity, 0x243D63);
        }

        /**
         * The hover fill raises each channel by 20, capped at 255, and the opacity by 8 points.
         * Example: #243D63 at 78 becomes 0x385177 at alpha 219.
         */
        int hoverFillArgb() {
            if (fillNone) {
                return 0;
            }
            int rgb = parseHexColor(fillColor, 0x243D63);
            int r = Math.min(255, ((rgb >> 16) & 0xFF) + 20);
            int g = Math.min(255, ((rgb >> 8) & 0xFF) + 20);
            int b = Math.min(255, (rgb & 0xFF) + 20);
            return (clamp(fillOpacity + 8, 0, 100) * 255 / 100 << 24) | (r << 16) | (g << 8) | b;
        }

        /**
         * The border uses a fixed alpha and is zero when none.
         */
        int borderArgb() {
            if (borderNone) {
                return 0;
            }
            return 0xE6000000 | parseHexColor(borderColor, 0x9DC5FF);
        }

        static RuntimeStyle choiceDefault() {
            return new RuntimeStyle("#243D63", 78, "#9DC5FF", 12, "center");
        }

        /**
         * Defaults from defaultUiStyle, with fill opacity 74 and glow 20 when unset.
         */
        static RuntimeStyle fromDefault(JsonObject object) {
            return new RuntimeStyle(
                    DialogueDocument.string(object, "fillColor", "#243D63"),
                    DialogueDocument.intValue(object, "fillOpacity", 74),
                    DialogueDocument.bool(object, "fillNone", false),
                    DialogueDocument.string(object, "borderColor", "#9DC5FF"),
                    DialogueDocument.bool(object, "borderNone", false),
                    DialogueDocument.intValue(object, "outlineGlow", 20),
                    "center");
        }

        /**
         * Element keys override the default style: fill then fillColor, fillOpacity then opacity,
         * border then borderColor, outlineGlow then borderGlow. The word none in a color turns
         * that part off. Dialog and choice text is left-aligned; other types are centered.
         */
        static RuntimeStyle fromElement(JsonObject object, RuntimeStyle fallback, String type) {
            RuntimeStyle base = fallback == null ? choiceDefault() : fallback;
            String fill = firstNonBlank(DialogueDocument.string(object, "fill", ""), DialogueDocument.string(object, "fillColor", ""), base.fillColor);
            int opacity = DialogueDocument.intValue(object, "fillOpacity", DialogueDocument.intValue(object, "opacity", base.fillOpacity));
            String border = firstNonBlank(DialogueDocument.string(object, "border", ""), DialogueDocument.string(object, "borderColor", ""), base.borderColor);
            int glow = DialogueDocument.intValue(object, "outlineGlow", DialogueDocument.intValue(object, "borderGlow", base.glow));
            String align = "dialog".equals(type) || "choice".equals(type) ? "left" : "center";
            boolean fillNone = DialogueDocument.bool(object, "fillNone", base.fillNone)
                    || fill.equalsIgnoreCase("none");
            boolean borderNone = DialogueDocument.bool(object, "borderNone", base.borderNone)
                    || border.equalsIgnoreCase("none");
            return new RuntimeStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, glow, align);
        }

        /**
         * Choice button keys override the element style; text is centered unless
         * choiceBtnTextAlign says otherwise, and glow is always inherited. When the raw fill is
         * #111827 and the raw border is #61dafb together, the fill, opacity, border and none flags
         * all come from the element style instead.
         */
        static RuntimeStyle fromChoice(JsonObject object, RuntimeStyle fallback) {
            RuntimeStyle base = fallback == null ? choiceDefault() : fallback;
            String rawFill = firstNonBlank(DialogueDocument.string(object, "choiceBtnFill", ""), DialogueDocument.string(object, "choiceBtnFillColor", ""));
            String rawBorder = firstNonBlank(DialogueDocument.string(object, "choiceBtnBorder", ""), DialogueDocument.string(object, "choiceBtnBorderColor", ""));
            boolean legacyTemplateButton = "#111827".equalsIgnoreCase(rawFill)
                    && "#61dafb".equalsIgnoreCase(rawBorder);
            String fill = legacyTemplateButton ? base.fillColor : firstNonBlank(rawFill, base.fillColor);
            int opacity = legacyTemplateButton ? base.fillOpacity : DialogueDocument.intValue(object, "choiceBtnOpacity", base.fillOpacity);
            String border = legacyTemplateButton ? base.borderColor : firstNonBlank(rawBorder, base.borderColor);
            String align = firstNonBlank(DialogueDocument.string(object, "choiceBtnTextAlign", ""), "center");
            boolean fillNone = legacyTemplateButton ? base.fillNone
                    : DialogueDocument.bool(object, "choiceBtnFillNone", base.fillNone) || fill.equalsIgnoreCase("none");
            boolean borderNone = legacyTemplateButton ? base.borderNone
                    : DialogueDocument.bool(object, "choiceBtnBorderNone", base.borderNone) || border.equalsIgnoreCase("none");
            return new RuntimeStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, base.glow, align);
        }
    }

    /**
     * Crop in source pixels. sourceW and sourceH matter only when the image's real size is
     * unknown.
     */
    private static final class RuntimeImageCrop {
        final boolean enabled;
        final int x;
        final int y;
        final int w;
        final int h;
        final int sourceW;
        final int sourceH;

        RuntimeImageCrop(boolean enabled, int x, int y, int w, int h, int sourceW, int sourceH) {
            this.enabled = enabled;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.sourceW = sourceW;
            this.sourceH = sourceH;
        }

        /**
         * Disabled crop with a 256 square source.
         */
        static RuntimeImageCrop none() {
            return new RuntimeImageCrop(false, 0, 0, 0, 0, 256, 256);
        }

        /**
         * Negative values become 0, and a missing object gives none().
         */
        static RuntimeImageCrop from(JsonObject object) {
            if (object == null) {
                return none();
            }
            return new RuntimeImageCrop(
                    DialogueDocument.bool(object, "enabled", false),
                    Math.max(0, DialogueDocument.intValue(object, "x", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "y", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "w", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "h", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "sourceW", 0)),
                    Math.max(0, DialogueDocument.intValue(object, "sourceH", 0)));
        }
    }

    /**
     * Maps the compact bank names to their underscored forms; other types pass through
     * lower-cased.
     */
    private static String normalizeRuntimeElementType(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (clean) {
            case "bankdepositbutton" -> "bank_deposit_button";
            case "bankwithdrawbutton" -> "bank_withdraw_button";
            default -> clean;
        };
    }

    /**
     * Returns the first non-blank value unchanged and untrimmed, or empty.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Joins folder and file with one slash after turning backslashes into slashes; either part may
     * be blank.
     */
    private static String joinPath(String folder, String file) {
        String left = folder == null ? "" : folder.trim().replace('\\', '/');
        String right = file == null ? "" : file.trim().replace('\\', '/');
        if (left.isBlank()) {
            return right;
        }
        if (right.isBlank()) {
            return left;
        }
        return left + "/" + right;
    }

    /**
     * Appends .json unless the value is blank or already ends with .json in any case.
     */
    private static String ensureJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.isBlank() || clean.toLowerCase(java.util.Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * Strips, once each and in this order: leading "./", "config/lorvifen_rpg_maker/",
     * "lorvifen_rpg_maker/", "gui/". Example: "./config/lorvifen_rpg_maker/gui/a.json" becomes "a.json".
     */
    private static String stripGuiPrefix(String value) {
        String clean = (value == null ? "" : value.trim().replace('\\', '/'));
        while (clean.startsWith("./")) {
            clean = clean.substring(2);
        }
        String displayPrefix = "config/lorvifen_rpg_maker/";
        if (clean.startsWith(displayPrefix)) {
            clean = clean.substring(displayPrefix.length());
        }
        String legacyPrefix = "lorvifen_rpg_maker/";
        if (clean.startsWith(legacyPrefix)) {
            clean = clean.substring(legacyPrefix.length());
        }
        if (clean.startsWith("gui/")) {
            clean = clean.substring("gui/".length());
        }
        return clean;
    }

    /**
     * Anything other than typing, in any case, means no animation.
     */
    private static String normalizeRuntimeAnim(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return "typing".equals(clean) ? "typing" : "none";
    }

    /**
     * Choice aliases map to choice; everything else, including blank, is dialogue scope.
     */
    private static String normalizeRenderScope(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (clean) {
            case "choice", "choices", "choice_only", "choice-only" -> "choice";
            default -> "dialogue";
        };
    }

    /**
     * Only horizontal is kept; every other value flows vertically.
     */
    private static String normalizeChoiceFlow(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        return "horizontal".equals(clean) ? "horizontal" : "vertical";
    }

    private static String normalizeImageFit(String value) {
        return LayoutImageFit.normalize(value);
    }
}
