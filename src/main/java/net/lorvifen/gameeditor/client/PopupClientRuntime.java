/*
 * Keeps the client's on-screen popups and per-channel waiting queues and draws them over the HUD.
 * show parses the sent definition and layout JSON, applies the channel's conflict mode and the
 * active and queued caps, and plays the opening sound for popups that go live. Each HUD frame
 * drops popups whose fade-in, hold and fade-out have elapsed, promotes queued ones into freed
 * slots, then lays out and draws the rest at their faded alpha. The shared lists are static and
 * guarded by the class lock. registerNeoForgeCallbacks wires the login, logout and render events,
 * and renderEditorPreview draws one definition into an editor box without using the lists.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.HudLabelFlow;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.hud.CompiledLayout;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.hud.LayoutCompiler;
import net.lorvifen.gameeditor.layout.HudOverlayLayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.LayoutCrop;
import net.lorvifen.gameeditor.layout.LayoutRenderContext;
import net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer;
import net.lorvifen.gameeditor.popup.PopupDefinition;
import net.lorvifen.gameeditor.popup.PopupLayoutContent;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class PopupClientRuntime {
    private static final LayoutRuntimeRenderer LAYOUT = HudOverlayLayoutRuntimeRenderer.INSTANCE;
    /**
     * Shared texture cache for image elements; clear() empties it together with the popup lists,
     * so textures are loaded again after a login or logout.
     */
    private static final GuiImageAssetLoader IMAGE_ASSETS = new GuiImageAssetLoader("popup_runtime");
    /**
     * Popups on screen, kept sorted by ascending priority through sortActive, so index 0 holds the
     * lowest priority: it is the first trimmed when over the cap and the first drawn, leaving
     * higher priorities painted over it.
     */
    private static final List<Instance> ACTIVE = new ArrayList<>();
    /**
     * Waiting popups keyed by channel, each kept as a FIFO; LinkedHashMap keeps channel insertion
     * order, which decides which channel gets a freed slot first in promoteAvailable.
     */
    private static final Map<String, ArrayDeque<Instance>> QUEUED = new LinkedHashMap<>();
    /**
     * Set once the listeners are added, so repeated registration calls cannot add them twice.
     */
    private static boolean neoForgeCallbacksRegistered;

    private PopupClientRuntime() {
    }

    /**
     * Null JSON strings are treated as empty objects and a non-object gui becomes an empty object,
     * so a missing payload still yields an Instance; any runtime failure while parsing or
     * compiling is logged instead of reaching the caller.
     */
    public static synchronized void show(String instanceId, long startTick, String definitionJson, String guiJson) {
        try {
            JsonElement definitionValue = JsonParser.parseString(definitionJson == null ? "{}" : definitionJson);
            JsonElement guiValue = JsonParser.parseString(guiJson == null ? "{}" : guiJson);
            PopupDefinition definition = PopupDefinition.from(definitionValue != null && definitionValue.isJsonObject()
                    ? definitionValue.getAsJsonObject() : null);
            JsonObject gui = guiValue != null && guiValue.isJsonObject() ? guiValue.getAsJsonObject() : new JsonObject();
            Instance next = new Instance(
                    instanceId, startTick, definition, gui, LayoutCompiler.compile(PopupLayoutContent.withBodyFallback(gui)));
            // Conflict handling against the channel's first active popup: "ignore" drops the new
            // one, "queue" parks it, "replace" clears the channel's active and queued popups even
            // when nothing is active, and "refresh" clears only active ones and only when one
            // exists. Any other mode, and queue or refresh on an empty channel, simply adds the
            // popup.
            String conflict = definition.conflict();
            Instance existing = firstInChannel(definition.channel());
            if ("ignore".equals(conflict) && existing != null) {
                return;
            }
            if ("queue".equals(conflict) && existing != null) {
                ArrayDeque<Instance> queue = QUEUED.computeIfAbsent(definition.channel(), ignored -> new ArrayDeque<>());
                // The cap counts popups queued across all channels, not just this one; it comes
                // from the new definition's _runtimePolicy and is clamped to 0..128, so a cap of 0
                // discards every queued popup.
                int maxQueued = runtimeLimit(definition, "maxQueued", 16, 0, 128);
                if (queuedCount() < maxQueued) {
                    queue.addLast(next);
                }
                return;
            }
            if ("replace".equals(conflict)) {
                ACTIVE.removeIf(value -> value.definition.channel().equals(definition.channel()));
                QUEUED.remove(definition.channel());
            } else if ("refresh".equals(conflict) && existing != null) {
                ACTIVE.removeIf(value -> value.definition.channel().equals(definition.channel()));
            }
            ACTIVE.add(next);
            // Sorting before trimming makes removal at index 0 drop the lowest priority, which may
            // be the new popup itself; with maxActive 2 and priorities 5 and 7 already active, a
            // new popup with priority 3 is the one removed.
            sortActive();
            int maxActive = runtimeLimit(definition, "maxActive", 4, 1, 32);
            while (ACTIVE.size() > maxActive) {
                ACTIVE.remove(0);
            }
            // The opening sound plays only if the new popup survived the trim above.
            if (ACTIVE.contains(next)) {
                playOpeningSound(next);
            }
        } catch (RuntimeException exception) {
            LorvifenGameEditorMod.log("popup client show failed: " + exception);
        }
    }

    /**
     * The key is trimmed and matched against either the instance id or the definition's
     * instanceKey, so one call stops every popup sharing that key in both lists; freed slots are
     * then refilled from the queues at the current game time.
     */
    public static synchronized void stop(String key) {
        ACTIVE.removeIf(value -> value.matches(key));
        for (ArrayDeque<Instance> queue : QUEUED.values()) {
            queue.removeIf(value -> value.matches(key));
        }
        promoteAvailable(clientTick());
    }

    /**
     * Called on login and logout, so popups and cached images do not carry over between
     * connections.
     */
    public static synchronized void clear() {
        ACTIVE.clear();
        QUEUED.clear();
        IMAGE_ASSETS.clear();
    }

    /**
     * Draws one popup definition fitted into the editor box using a throwaway Instance; the active
     * and queued lists are neither read nor changed.
     */
    static void renderEditorPreview(
            GuiGraphicsExtractor graphics, JsonObject definitionRoot, JsonObject guiRoot, int x, int y, int width, int height
    ) {
        if (graphics == null || guiRoot == null || width <= 0 || height <= 0) {
            return;
        }
        PopupDefinition definition = PopupDefinition.from(definitionRoot);
        CompiledLayout layout = LayoutCompiler.compile(PopupLayoutContent.withBodyFallback(guiRoot));
        if (!layout.hasElements()) {
            return;
        }

        // Elements are first placed at the layout's own stage size so the bounding box of the
        // enabled elements can be taken in stage units.
        LayoutRenderContext sourceContext = new LayoutRenderContext(
                0, 0, layout.stageWidth(), layout.stageHeight(), layout.stageWidth(), layout.stageHeight(),
                1.0D, -1, -1);
        List<SourceElement> sources = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (CompiledLayoutElement element : layout.elements()) {
            if (!PopupDefinition.bool(element.source(), "enabled", true)) {
                continue;
            }
            LayoutRuntimeRenderer.RuntimeRect rect = LAYOUT.rectFor(layout, element, sourceContext);
            sources.add(new SourceElement(element, rect));
            minX = Math.min(minX, rect.x());
            minY = Math.min(minY, rect.y());
            maxX = Math.max(maxX, rect.x() + rect.width());
            maxY = Math.max(maxY, rect.y() + rect.height());
        }
        // Nothing is drawn when no element is enabled or the enabled elements span zero width or
        // height.
        if (sources.isEmpty() || maxX <= minX || maxY <= minY) {
            return;
        }

        // The bounding box is fitted into the box minus 4 pixels on each side, keeping aspect
        // ratio with scale clamped to 0.05..4, then centered; bounds of 200x100 in a 108x58 box
        // give inner 100x50, scale 0.5, fitted 100x50 drawn at x+4, y+4.
        int padding = 4;
        int innerWidth = Math.max(1, width - padding * 2);
        int innerHeight = Math.max(1, height - padding * 2);
        double scale = Math.min(innerWidth / (double) (maxX - minX), innerHeight / (double) (maxY - minY));
        scale = Math.max(0.05D, Math.min(4.0D, scale));
        int fittedWidth = Math.max(1, (int) Math.round((maxX - minX) * scale));
        int fittedHeight = Math.max(1, (int) Math.round((maxY - minY) * scale));
        int originX = x + (width - fittedWidth) / 2;
        int originY = y + (height - fittedHeight) / 2;

        /*
         * The editor preview shows a frame in the middle of the hold window, where
         * the popup is fully faded in, rather than the start of the fade animation.
         */
        long previewTick = definition.fadeInTicks() + Math.max(0L, definition.holdTicks() / 2L);
        // The gui copy keeps the preview Instance from sharing the caller's editor JSON object.
        Instance instance = new Instance("popup_maker_preview", 0L, definition, guiRoot.deepCopy(), layout);
        for (SourceElement source : sources) {
            LayoutRuntimeRenderer.RuntimeRect rect = source.rect();
            // Each element keeps its offset from the bounding box corner, scaled and moved to the
            // centered origin; sizes never drop below 1 pixel.
            LayoutRuntimeRenderer.RuntimeRect fitted = new LayoutRuntimeRenderer.RuntimeRect(
                    originX + (int) Math.round((rect.x() - minX) * scale),
                    originY + (int) Math.round((rect.y() - minY) * scale),
                    Math.max(1, (int) Math.round(rect.width() * scale)),
                    Math.max(1, (int) Math.round(rect.height() * scale)));
            renderElement(graphics, instance, source.element(), fitted, previewTick, 1.0F);
        }
        // Restore an opaque white tint after the last element so drawing that follows starts from
        // the default.
        DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Skipped while no player or level exists or while the editor screen is open; timing uses the
     * level's game time, so popups advance with world ticks.
     */
    private static synchronized void renderHud(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return;
        if (minecraft.screen instanceof LorvifenEditorScreen) return;
        long now = minecraft.level.getGameTime();
        advance(now);
        if (ACTIVE.isEmpty()) return;
        int width = minecraft.getWindow().getGuiScaledWidth();
        int height = minecraft.getWindow().getGuiScaledHeight();
        Map<String, Integer> stackCounts = new LinkedHashMap<>();
        // Iterates a copy of the list; in "stack" mode the index counts earlier popups of the same
        // channel in list order, so three stacked popups get 0, 1 and 2 and are shifted 0, 8 and
        // 16 pixels down in render.
        for (Instance instance : List.copyOf(ACTIVE)) {
            int stackIndex = "stack".equals(instance.definition.conflict())
                    ? stackCounts.merge(instance.definition.channel(), 1, Integer::sum) - 1 : 0;
            render(graphics, instance, now, width, height, stackIndex);
        }
        DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Removes every popup whose full fade span has elapsed; only when at least one was removed are
     * queued popups promoted at this same tick, so a promoted popup starts its fade-in in the
     * frame its slot frees.
     */
    private static void advance(long now) {
        List<String> completedChannels = new ArrayList<>();
        Iterator<Instance> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Instance value = iterator.next();
            if (value.finished(now)) {
                completedChannels.add(value.definition.channel());
                iterator.remove();
            }
        }
        if (!completedChannels.isEmpty()) promoteAvailable(now);
    }

    /**
     * Lays out one popup: authored rects are pushed down by the stack offset, text elements are
     * measured at 10 pixels per wrapped line, and HudLabelFlow.place turns these into final boxes
     * before each element is drawn at the instance's current alpha.
     */
    private static void render(
            GuiGraphicsExtractor graphics, Instance instance, long now, int viewportWidth, int viewportHeight, int stackIndex
    ) {
        CompiledLayout layout = instance.layout;
        if (graphics == null || layout == null || !layout.hasElements()) return;
        float alpha = instance.alpha(now);
        // Fully faded popups are skipped, which includes the first tick of a fade-in, where
        // easeOut(0) is 0.
        if (alpha <= 0.001F) return;
        int stackOffset = stackIndex * 8;
        LayoutRenderContext context = new LayoutRenderContext(
                0, 0, viewportWidth, viewportHeight, viewportWidth, viewportHeight, 1.0D, -1, -1);
        List<CompiledLayoutElement> elements = new ArrayList<>();
        List<HudLabelFlow.Box> authored = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        Font font = Minecraft.getInstance().font;
        for (CompiledLayoutElement element : layout.elements()) {
            if (!PopupDefinition.bool(element.source(), "enabled", true)
                    || PopupGuiComponentRenderers.deprecatedComponent(element.type())) continue;
            LayoutRuntimeRenderer.RuntimeRect base = LAYOUT.rectFor(layout, element, context);
            elements.add(element);
            authored.add(new HudLabelFlow.Box(base.x(), base.y() + stackOffset, base.width(), base.height()));
            StyledText text = elementText(instance, element);
            // A title wrapping to 3 lines measures 30 pixels; the larger of that and the authored
            // height is kept, so boxes only grow.
            int measured = !"image".equals(element.type()) && !text.text().isBlank()
                    ? RichTextDrawSupport.wrapRanges(font, text.text(), text.styles(), Math.max(1, base.width())).size() * 10
                    : base.height();
            heights.add(Math.max(base.height(), measured));
        }
        List<HudLabelFlow.Box> placed = HudLabelFlow.place(authored, heights);
        // Panels grow to enclose children that sat inside them in the authored layout: the new
        // height reaches the child's placed bottom plus the gap the child originally left below
        // itself. A panel authored at y=10, h=50 with a child at y=20, h=20 (gap 20) whose placed
        // box ends at 60, while the panel is placed at y=10, becomes 60-10+20=70 tall. At most two
        // passes run, re-placing only after a growth.
        for (int pass = 0; pass < 2; pass++) {
            boolean changed = false;
            for (int i = 0; i < elements.size(); i++) {
                if (!"panel".equals(elements.get(i).type())) continue;
                HudLabelFlow.Box panel = authored.get(i);
                int full = heights.get(i);
                for (int j = 0; j < elements.size(); j++) {
                    if (j == i) continue;
                    HudLabelFlow.Box child = authored.get(j);
                    HudLabelFlow.Box moved = placed.get(j);
                    if (child.x() >= panel.x() && child.x() + child.width() <= panel.x() + panel.width()
                            && child.y() >= panel.y() && child.y() + child.height() <= panel.y() + panel.height()) {
                        full = Math.max(full, moved.y() + moved.height() - placed.get(i).y()
                                + Math.max(0, panel.y() + panel.height() - child.y() - child.height()));
                    }
                }
                if (full > heights.get(i)) {
                    heights.set(i, full);
                    changed = true;
                }
            }
            if (!changed) break;
            placed = HudLabelFlow.place(authored, heights);
        }
        for (int i = 0; i < elements.size(); i++) {
            HudLabelFlow.Box rect = placed.get(i);
            renderElement(graphics, instance, elements.get(i), new LayoutRuntimeRenderer.RuntimeRect(
                    rect.x(), rect.y(), rect.width(), rect.height()), now, alpha);
        }
    }

    /**
     * Draws the element inside GuiImageAssetLoader.withTilePolicy, using the policy derived from
     * the layout's sprite policy and the element's source.
     */
    private static void renderElement(
            GuiGraphicsExtractor graphics,
            Instance instance,
            CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect,
            long now,
            float alpha
    ) {
        GuiImageAssetLoader.withTilePolicy(
                GuiImageAssetLoader.componentTilePolicy(instance.layout.renderProfile().spritePolicy(), element.source()),
                () -> renderElementWithTilePolicy(graphics, instance, element, rect, now, alpha));
    }

    /**
     * Draws the element's surface first, then its content, then a plain outline only when no
     * textured surface was drawn and the border is enabled.
     */
    private static void renderElementWithTilePolicy(
            GuiGraphicsExtractor graphics,
            Instance instance,
            CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect,
            long now,
            float alpha
    ) {
        if (PopupGuiComponentRenderers.deprecatedComponent(element.type())) return;
        boolean includeFill = !element.fillNone();
        // The render profile is scaled by how far the final rect differs from the authored element
        // size, taking the smaller axis; a 100x40 element drawn at 50x30 uses min(0.5, 0.75)=0.5.
        boolean texturedSurface = GuiSpriteComponentSkin.drawComponentSurface(
                graphics, instance.layout.renderProfile().atScale(Math.min(
                        rect.width() / (double) Math.max(1, element.width()),
                        rect.height() / (double) Math.max(1, element.height()))),
                PopupGuiComponentRenderers.spriteSurfaceType(element.id(), element.type()), rect.x(), rect.y(),
                rect.width(), rect.height(), element.fillColor(), false, false, includeFill,
                !element.borderNone(), alpha);
        switch (element.type()) {
            // Titles and subtitles are centered vertically in their box, while body text starts at
            // the top.
            case "popup_title" -> renderText(graphics, instance.styledText("title"), element, rect, alpha);
            case "popup_subtitle" -> renderText(graphics, instance.styledText("subtitle"), element, rect, alpha);
            case "popup_text" -> renderWrapped(graphics, instance.styledText("text"), element, rect, alpha);
            case "image" -> renderImage(graphics, element, rect, alpha);
            // Any other element type shows its own text field, translated when flagged or when it
            // looks like a translation key, with popup variables substituted and no styles.
            default -> {
                String source = PopupDefinition.string(element.source(), "text", "");
                String text = LorvifenGameEditorText.translateIfKey(
                        source,
                        PopupDefinition.bool(element.source(), "textTranslationKey", false)
                                || LorvifenGameEditorText.looksLikeTranslationKey(source));
                if (!text.isBlank()) {
                    renderText(graphics, new StyledText(
                            instance.replace(text), List.of(), TextBoxAlignment.LEFT),
                            element, rect, alpha);
                }
            }
        }
        if (!texturedSurface && !element.borderNone()) {
            graphics.outline(
                    rect.x(), rect.y(), rect.width(), rect.height(), withAlpha(element.borderColor(), alpha));
        }
    }

    /**
     * The path comes from "image", falling back to "imagePath"; an unresolved texture draws
     * nothing. Opacity is passed as a 0..100 percentage of alpha, and the fit mode defaults to
     * stretch.
     */
    private static void renderImage(
            GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect, float alpha
    ) {
        String path = PopupDefinition.string(element.source(), "image", "");
        if (path.isBlank()) path = PopupDefinition.string(element.source(), "imagePath", "");
        Identifier texture = IMAGE_ASSETS.texture(path);
        if (texture == null) return;
        LayoutCrop crop = LayoutCrop.fromJson(DialogueDocument.object(element.source(), "imageCrop"));
        GuiImageAssetLoader.drawFittedWithEffects(
                graphics, texture, rect.x(), rect.y(), rect.width(), rect.height(), IMAGE_ASSETS.size(path),
                crop.enabled(), crop.x(), crop.y(), crop.width(), crop.height(),
                PopupDefinition.string(element.source(), "imageFit", "stretch"), Math.round(alpha * 100.0F), 0,
                Math.min(rect.width() / (double) Math.max(1, element.width()),
                        rect.height() / (double) Math.max(1, element.height())));
    }

    private static void renderText(
            GuiGraphicsExtractor graphics, StyledText value, CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect, float alpha
    ) {
        renderCompleteText(graphics, value, element, rect, alpha, true);
    }

    private static void renderWrapped(
            GuiGraphicsExtractor graphics, StyledText value, CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect, float alpha
    ) {
        renderCompleteText(graphics, value, element, rect, alpha, false);
    }

    /**
     * Returns the first active popup on the channel in list order, or null when the channel has
     * nothing on screen.
     */
    private static Instance firstInChannel(String channel) {
        for (Instance value : ACTIVE) {
            if (value.definition.channel().equals(channel)) return value;
        }
        return null;
    }

    /**
     * Fills free slots from the queues in channel insertion order, moving at most one popup per
     * channel per call because promote skips channels already showing something; the cap comes
     * from activeLimit and the list is re-sorted afterwards.
     */
    private static void promoteAvailable(long now) {
        int limit = activeLimit();
        for (String channel : List.copyOf(QUEUED.keySet())) {
            if (ACTIVE.size() >= limit) break;
            promote(channel, now);
        }
        sortActive();
    }

    /**
     * The promoted copy restarts at the given tick so its fade-in begins now rather than when it
     * was queued; empty queues are dropped from the map.
     */
    private static void promote(String channel, long now) {
        if (firstInChannel(channel) != null) return;
        ArrayDeque<Instance> queue = QUEUED.get(channel);
        if (queue == null || queue.isEmpty()) {
            QUEUED.remove(channel);
            return;
        }
        Instance next = queue.removeFirst();
        Instance promoted = new Instance(next.instanceId, now, next.definition, next.gui, next.layout);
        ACTIVE.add(promoted);
        playOpeningSound(promoted);
        if (queue.isEmpty()) QUEUED.remove(channel);
    }

    /**
     * Total across every channel; this is the number maxQueued is compared against.
     */
    private static int queuedCount() {
        int count = 0;
        for (ArrayDeque<Instance> queue : QUEUED.values()) count += queue.size();
        return count;
    }

    /**
     * The promotion cap is read from the first active popup's policy or, with none active, from
     * the head of the first non-empty queue; it is 4 when both are empty.
     */
    private static int activeLimit() {
        if (!ACTIVE.isEmpty()) return runtimeLimit(ACTIVE.get(0).definition, "maxActive", 4, 1, 32);
        for (ArrayDeque<Instance> queue : QUEUED.values()) {
            if (!queue.isEmpty()) return runtimeLimit(queue.peekFirst().definition, "maxActive", 4, 1, 32);
        }
        return 4;
    }

    /**
     * Ascending priority; List.sort is stable, so popups of equal priority keep their arrival
     * order.
     */
    private static void sortActive() {
        ACTIVE.sort((left, right) -> Integer.compare(left.definition.priority(), right.definition.priority()));
    }

    /**
     * Game time of the current level, or 0 when no level is loaded.
     */
    private static long clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null || minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    /**
     * Reads the key from the definition's _runtimePolicy object and clamps it; with bounds 1..32,
     * a maxActive of 50 becomes 32 and 0 becomes 1.
     */
    private static int runtimeLimit(PopupDefinition definition, String key, int fallback, int min, int max) {
        JsonObject root = definition == null ? null : definition.root();
        JsonObject policy = PopupDefinition.object(root, "_runtimePolicy");
        return Math.max(min, Math.min(max, PopupDefinition.integer(policy, key, fallback)));
    }

    /**
     * The sound plays unless the definition root sets _runtimePlaySound to false.
     */
    private static void playOpeningSound(Instance instance) {
        if (instance == null) return;
        JsonObject root = instance.definition.root();
        if (!PopupDefinition.bool(root, "_runtimePlaySound", true)) return;
        PopupClientSoundPlayer.play(instance.definition.sound());
    }

    /**
     * Scales only the top alpha byte and leaves RGB untouched; 0x80FF0000 at alpha 0.5 gives
     * 128*0.5=64, so 0x40FF0000.
     */
    private static int withAlpha(int color, float alpha) {
        int source = (color >>> 24) & 0xFF;
        int next = Math.max(0, Math.min(255, Math.round(source * alpha)));
        return (next << 24) | (color & 0x00FFFFFF);
    }

    /**
     * One popup on screen or waiting: the start tick anchors its fade timing, and the gui JSON and
     * compiled layout are kept so promotion can recreate it with a new start tick.
     */
    private record Instance(
            String instanceId,
            long startTick,
            PopupDefinition definition,
            JsonObject gui,
            CompiledLayout layout
    ) {
        boolean matches(String key) {
            String clean = key == null ? "" : key.trim();
            return clean.equals(instanceId) || clean.equals(definition.instanceKey());
        }

        /**
         * Clamped at 0, so a start tick later than now reads as no time elapsed.
         */
        long elapsed(long now) {
            return Math.max(0L, now - startTick);
        }

        int total() {
            return definition.fadeInTicks() + definition.holdTicks() + definition.fadeOutTicks();
        }

        /**
         * Finished once elapsed reaches the sum of fade-in, hold and fade-out; a definition with
         * all three at 0 finishes at once.
         */
        boolean finished(long now) {
            return elapsed(now) >= total();
        }

        /**
         * Fade-in follows easeOut and fade-out follows 1 - easeIn: fadeIn 10 at elapsed 5 gives
         * 1-0.5^3=0.875, and with fadeIn 10, hold 20 and fadeOut 10, elapsed 35 is 5 ticks past
         * the exit at 30, giving 1-0.5^3=0.875 as well. A phase of length 0 is skipped.
         */
        float alpha(long now) {
            long elapsed = elapsed(now);
            int fadeIn = definition.fadeInTicks();
            int hold = definition.holdTicks();
            int fadeOut = definition.fadeOutTicks();
            if (fadeIn > 0 && elapsed < fadeIn) return easeOut((float) elapsed / fadeIn);
            long exitAt = fadeIn + (long) hold;
            if (fadeOut > 0 && elapsed >= exitAt) return 1.0F - easeIn((float) (elapsed - exitAt) / fadeOut);
            return 1.0F;
        }

        /**
         * Reads title, subtitle or text from the definition content and translates it when flagged
         * or key-like; styles authored against the source text are remapped to the translated
         * length, then each {name} variable is substituted with styles adjusted per edit so ranges
         * stay on the right characters. Variables whose value cannot be read as a string are
         * skipped.
         */
        StyledText styledText(String key) {
            JsonObject content = definition.content();
            String source = PopupDefinition.string(content, key, "");
            boolean translationKey = PopupDefinition.bool(content, key + "TranslationKey", false)
                    || LorvifenGameEditorText.looksLikeTranslationKey(source);
            String value = LorvifenGameEditorText.translateIfKey(source, translationKey);
            var styles = new JsonArray();
            for (RichTextStyleSupport.Style style : RichTextStyleSupport.resolvedStyles(
                    PopupDefinition.array(content, PopupDefinition.stylesKey(key)),
                    source.length(), value.length(), !source.equals(value))) {
                styles.add(style.toJson());
            }
            JsonObject variables = PopupDefinition.object(definition.root(), "variables");
            for (Map.Entry<String, JsonElement> entry : variables.entrySet()) {
                try {
                    String next = value.replace("{" + entry.getKey() + "}", entry.getValue().getAsString());
                    styles = RichTextStyleSupport.adjustForEdit(styles, value, next);
                    value = next;
                } catch (RuntimeException ignored) {
                }
            }
            return new StyledText(
                    value,
                    RichTextStyleSupport.styles(styles, value.length()),
                    definition.alignment(key));
        }

        /**
         * Same {name} substitution without styles; null input becomes empty.
         */
        String replace(String value) {
            String out = value == null ? "" : value;
            JsonObject variables = PopupDefinition.object(definition.root(), "variables");
            for (Map.Entry<String, JsonElement> entry : variables.entrySet()) {
                try {
                    out = out.replace("{" + entry.getKey() + "}", entry.getValue().getAsString());
                } catch (RuntimeException ignored) {
                }
            }
            return out;
        }

        private static float easeOut(float value) {
            float t = Math.max(0.0F, Math.min(1.0F, value));
            return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
        }

        private static float easeIn(float value) {
            float t = Math.max(0.0F, Math.min(1.0F, value));
            return t * t * t;
        }
    }

    private record SourceElement(CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
    }

    /**
     * Normalizes nulls to empty text, no styles and left alignment; styles are copied into an
     * unmodifiable list.
     */
    private record StyledText(String text, List<RichTextStyleSupport.Style> styles, TextBoxAlignment alignment) {
        private StyledText {
            text = text == null ? "" : text;
            styles = styles == null ? List.of() : List.copyOf(styles);
            alignment = alignment == null ? TextBoxAlignment.LEFT : alignment;
        }
    }

    /**
     * Repeated calls return early, so each listener is added once; login and logout clear all
     * state, and each post-GUI render draws the HUD popups.
     */
    public static synchronized void registerNeoForgeCallbacks() {
        if (neoForgeCallbacksRegistered) return;
        neoForgeCallbacksRegistered = true;
        NeoForge.EVENT_BUS.addListener(PopupClientRuntime::onLogin);
        NeoForge.EVENT_BUS.addListener(PopupClientRuntime::onLogout);
        NeoForge.EVENT_BUS.addListener(PopupClientRuntime::onRenderGui);
    }

    /**
     * Picks the same text that renderElementWithTilePolicy will draw, so the height measured in
     * render matches what is drawn.
     */
    private static StyledText elementText(Instance instance, CompiledLayoutElement element) {
        String field = switch (element.type()) {
            case "popup_title" -> "title";
            case "popup_subtitle" -> "subtitle";
            case "popup_text" -> "text";
            default -> "";
        };
        if (!field.isEmpty()) return instance.styledText(field);
        String source = PopupDefinition.string(element.source(), "text", "");
        String text = LorvifenGameEditorText.translateIfKey(
                source,
                PopupDefinition.bool(element.source(), "textTranslationKey", false)
                        || LorvifenGameEditorText.looksLikeTranslationKey(source));
        return new StyledText(instance.replace(text), List.of(), TextBoxAlignment.LEFT);
    }

    /**
     * Wraps to the rect width and draws at 10 pixels per line, each line positioned by the
     * alignment from its own measured width. When centered, 2 lines in a 40-pixel box start 10
     * pixels down, and text taller than the box starts at the top.
     */
    private static void renderCompleteText(
            GuiGraphicsExtractor graphics, StyledText value, CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect, float alpha, boolean verticallyCentered
    ) {
        if (value == null || value.text().isBlank()) return;
        Font font = Minecraft.getInstance().font;
        List<RichTextDrawSupport.LineRange> lines = RichTextDrawSupport.wrapRanges(
                font, value.text(), value.styles(), Math.max(1, rect.width()));
        int top = rect.y() + (verticallyCentered
                ? Math.max(0, (rect.height() - lines.size() * 10) / 2) : 0);
        for (int index = 0; index < lines.size(); index++) {
            RichTextDrawSupport.LineRange line = lines.get(index);
            int width = RichTextDrawSupport.widthRange(
                    font, value.text(), value.styles(), line.start(), line.end());
            RichTextDrawSupport.drawRange(
                    graphics, font, value.text(), value.styles(), line.start(), line.end(),
                    value.alignment().x(rect.x(), rect.width(), width), top + index * 10,
                    element.textColor(), alpha);
        }
    }

    private static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        clear();
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Post fires after the vanilla GUI has drawn, so popups appear over the HUD.
     */
    private static void onRenderGui(RenderGuiEvent.Post event) {
        renderHud(event.getGuiGraphics());
    }
}
