/*
 * Replaces an item's vanilla tooltip with a layout read from a JSON tooltip template, when a
 * global template is enabled and marked to replace vanilla. renderItemTooltip resolves the
 * template and turns each layout element into a LayoutNode; text and pair elements are pre-styled
 * into lines. It then folds the vanilla tooltip lines into free space through withNativeContent
 * and hands the result to TooltipRuntimeScroller for display. Drawing goes in this order:
 * background, each clipped and animated node, the native body, then the frame. Static fields hold
 * the single entrance animation in progress, keyed by template, item and its components.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import net.lorvifen.gameeditor.item.TooltipEntranceAnimation;
import net.lorvifen.gameeditor.item.TooltipJson;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinition;
import net.lorvifen.gameeditor.item.TooltipTextScale;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class DrmTooltipClientEvents {
    /**
     * Guards register so the scroller is registered at most once; the method is synchronized, so
     * concurrent calls cannot both pass the check.
     */
    private static boolean registered;
    /**
     * One loader for the "item_tooltip" asset group, shared by every image this class draws.
     */
    private static final GuiImageAssetLoader TOOLTIP_IMAGE_LOADER = new GuiImageAssetLoader("item_tooltip");
    /**
     * Animation state shared by all tooltips and read and written only by tooltipAnimationElapsed,
     * so only one entrance animation runs at a time.
     */
    private static String animatedTooltipKey = "";
    private static long animatedTooltipStartedAt;
    private static long animatedTooltipLastFrameAt;

    private DrmTooltipClientEvents() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        TooltipRuntimeScroller.register();
    }

    /**
     * For a null or empty stack this passes an empty line list, but the other overload returns
     * false for such a stack anyway, because resolveTooltip gives null.
     */
    public static boolean renderItemTooltip(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int mouseX, int mouseY) {
        return renderItemTooltip(graphics, font, stack, mouseX, mouseY,
                stack == null || stack.isEmpty() ? List.of() : Screen.getTooltipFromItem(Minecraft.getInstance(), stack));
    }

    /**
     * Returns true only when a custom tooltip was handed to the scroller. False means the caller
     * should draw the vanilla tooltip: no enabled template, a layout that does not fully replace
     * vanilla, or no usable elements.
     */
    public static boolean renderItemTooltip(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int mouseX, int mouseY,
            List<Component> nativeLines) {
        JsonObject root = resolveTooltip(stack);
        if (root == null) return false;
        JsonObject layout = objectOrNull(root, "layout");
        if (!fullyCustomLayout(layout)) return false;
        List<Either<FormattedText, TooltipComponent>> original = new ArrayList<>();
        for (Component line : nativeLines) original.add(Either.left(line));
        // The item's tooltip image goes right after the title line, as in vanilla tooltips.
        stack.getTooltipImage().ifPresent(image -> original.add(Math.min(1, original.size()), Either.right(image)));
        LayoutTooltipComponent component = buildLayoutComponent(layout, stack, original);
        if (component == null) return false;
        // Native content is merged before showing, so the scroller receives the final content
        // height rather than the template height.
        TooltipRuntimeScroller.show(component.withNativeContent(font), font, graphics, graphics.guiWidth(), graphics.guiHeight(), mouseX, mouseY);
        return true;
    }

    /**
     * A layout replaces vanilla only when it has at least one entry in "elements" and
     * "replaceVanilla" is not false; a missing flag counts as true.
     */
    private static boolean fullyCustomLayout(JsonObject layout) {
        return layout != null && arrayOr(layout, "elements", new JsonArray()).size() > 0 && TooltipJson.bool(layout, "replaceVanilla", true);
    }

    /**
     * Width defaults to 240 and is clamped to 32..512, so 600 becomes 512 and 10 becomes 32.
     * Height defaults to 160 and is clamped to 1..512. Elements other than text and pair still
     * become nodes, with no lines, and are drawn later by type. Returns null when no node was
     * made.
     */
    private static LayoutTooltipComponent buildLayoutComponent(JsonObject layout, ItemStack stack,
            List<Either<FormattedText, TooltipComponent>> original) {
        int width = clamp(TooltipJson.integer(layout, "width", 240), 32, 512);
        int height = clamp(TooltipJson.integer(layout, "height", 160), 1, 512);
        List<LayoutNode> nodes = new ArrayList<>();
        for (JsonElement value : arrayOr(layout, "elements", new JsonArray())) {
            // Non-object entries are skipped without counting. Once 64 nodes exist, every later
            // element is skipped.
            if (!value.isJsonObject() || nodes.size() >= 64) continue;
            // The deep copy keeps later edits to the live template from changing this node.
            JsonObject element = value.getAsJsonObject().deepCopy();
            String type = TooltipJson.string(element, "type", "");
            List<LayoutLine> lines = new ArrayList<>();
            if ("tooltip_text".equals(type)) {
                String text = TooltipItemContent.expand(TooltipJson.string(element, "text", ""), stack);
                // If the expanded text is blank, the node keeps no lines but is still drawn, so
                // its image or other content still shows.
                if (!text.isBlank()) {
                    lines.add(new LayoutLine(styled(text, TooltipJson.bool(element, "textTranslationKey", false),
                            TooltipJson.string(element, "textColor", "#D8DDE8"), TooltipJson.string(element, "font", "")), null));
                }
            } else if ("tooltip_pair".equals(type)) {
                String font = TooltipJson.string(element, "font", "");
                // A pair line shares one font for both sides; the right side defaults to a green
                // text color, the left to the body color.
                lines.add(new LayoutLine(
                        styled(TooltipItemContent.expand(TooltipJson.string(element, "left", ""), stack),
                                TooltipJson.bool(element, "leftTranslationKey", false),
                                TooltipJson.string(element, "leftColor", "#D8DDE8"), font),
                        styled(TooltipItemContent.expand(TooltipJson.string(element, "right", ""), stack),
                                TooltipJson.bool(element, "rightTranslationKey", false),
                                TooltipJson.string(element, "rightColor", "#A7FF70"), font)));
            }
            nodes.add(new LayoutNode(element, List.copyOf(lines)));
        }
        // nativeBody starts as null; withNativeContent fills it in later, using the original lines
        // passed here.
        return nodes.isEmpty() ? null : new LayoutTooltipComponent(layout.deepCopy(), List.copyOf(nodes), width, height,
                stack == null ? ItemStack.EMPTY : stack.copy(), TooltipJson.string(layout, "id", ""), original, null);
    }

    private static Component withFont(Component component, String fontId) {
        if (component == null || fontId == null || fontId.isBlank()) return component;
        return LorvifenGameEditorText.font(component.copy(), fontId);
    }

    /**
     * The flag chooses between a translation key and literal text. An unparsable color falls back
     * to the default body color 0xD8DDE8.
     */
    private static MutableComponent styled(String text, boolean translation, String color, String fontId) {
        MutableComponent component = translation ? LorvifenGameEditorText.translatable(text) : LorvifenGameEditorText.literal(text);
        int rgb = rgb(color, 0xD8DDE8);
        return LorvifenGameEditorText.font(LorvifenGameEditorText.color(component, rgb), fontId);
    }

    /**
     * If the hover name throws, the registry id is used instead, so callers always get a string.
     */
    private static String stackDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        try {
            return stack.getHoverName().getString();
        } catch (RuntimeException ignored) {
            return stackItemId(stack);
        }
    }

    private static String stackItemId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        try {
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return id == null ? "" : id.toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
    /**
     * Returns null for an empty stack, when global tooltips are off, or when the selected template
     * is missing or disabled. The template is looked up relative to the game directory.
     */
    private static JsonObject resolveTooltip(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (!ClientUiStyleSettings.globalTooltipEnabled()) return null;
        TooltipTemplateDefinition template = TooltipGlobalLayout.current(Minecraft.getInstance().gameDirectory.toPath(),
                ClientUiStyleSettings.globalTooltipTemplateId());
        return template == null || !template.enabled() ? null : template.root();
    }

    private static JsonObject objectOr(JsonObject root, String key, JsonObject fallback) {
        JsonObject value = objectOrNull(root, key);
        return value == null ? fallback.deepCopy() : value;
    }

    /**
     * Returns the live child object, not a copy, or null when the key is absent or not an object.
     */
    private static JsonObject objectOrNull(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * A present array is returned live; otherwise a copy of the fallback is returned, so the
     * caller's fallback instance is never shared.
     */
    private static JsonArray arrayOr(JsonObject root, String key, JsonArray fallback) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : fallback.deepCopy();
    }

    private static Identifier resource(String value) {
        try { return value == null || value.isBlank() ? null : Identifier.parse(value.trim()); } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Strips "#" and accepts 6 or 8 hex digits; with 8, the leading alpha pair is dropped, so
     * "#80556172" gives 0x556172. Any other length or a non-hex string yields the fallback.
     */
    private static int rgb(String value, int fallback) {
        String clean = value == null ? "" : value.trim().replace("#", "");
        if (clean.length() == 8) clean = clean.substring(2);
        try { return clean.length() == 6 ? Integer.parseInt(clean, 16) : fallback; } catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Six digits get an opaque "FF" alpha, so "#8DB7FF" gives 0xFF8DB7FF. The value is parsed as a
     * long and then cast, so alphas of 0x80 and above keep their bits in a negative int.
     */
    private static int argb(String value, int fallback) {
        String clean = value == null ? "" : value.trim().replace("#", "");
        if (clean.length() == 6) clean = "FF" + clean;
        try { return clean.length() == 8 ? (int) Long.parseLong(clean, 16) : fallback; } catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Expects min <= max; the lower bound wins otherwise.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private record LayoutLine(Component left, Component right) { }
    /**
     * Copies the element and lines so a node cannot be changed through references kept by the
     * caller.
     */
    private record LayoutNode(JsonObject element, List<LayoutLine> lines) {
        private LayoutNode {
            element = element == null ? new JsonObject() : element.deepCopy();
            lines = lines == null ? List.of() : List.copyOf(lines);
        }
    }

    /**
     * Immutable tooltip content that serves as a vanilla tooltip component and as scroller
     * content. Its height is the template height until withNativeContent replaces it with the
     * measured content height.
     */
    private record LayoutTooltipComponent(JsonObject layout, List<LayoutNode> nodes, int width, int height,
            ItemStack stack, String definitionId, List<Either<FormattedText, TooltipComponent>> original,
            TooltipNativeContent.Body nativeBody)
            implements TooltipComponent, ClientTooltipComponent, TooltipRuntimeScroller.Content {
        /**
         * Height has only a lower bound here, so the content height set by withNativeContent may
         * exceed the 512 cap the builder applies.
         */
        public LayoutTooltipComponent {
            layout = layout == null ? new JsonObject() : layout.deepCopy();
            nodes = nodes == null ? List.of() : List.copyOf(nodes);
            width = clamp(width, 32, 512);
            height = Math.max(1, height);
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
            definitionId = definitionId == null ? "" : definitionId;
            original = original == null ? List.of() : List.copyOf(original);
        }

        /**
         * Calling this again does nothing: once the native body is built, the returned copy has an
         * empty original list and a non-null body, so it is returned as is. Each node becomes a
         * box marking space the layout already uses, with empty sections and panels flagged, so
         * TooltipNativeContent can place the vanilla lines around them.
         */
        private LayoutTooltipComponent withNativeContent(Font font) {
            if (original.isEmpty() || nativeBody != null) return this;
            List<TooltipNativeLayoutPolicy.Box> boxes = new ArrayList<>();
            for (LayoutNode node : nodes) {
                JsonObject element = node.element();
                String type = TooltipJson.string(element, "type", "");
                // An empty section is a "tooltip_section" element with no text lines and no image.
                boolean emptySection = type.equals("tooltip_section") && node.lines().isEmpty()
                        && TooltipJson.string(element, "image", "").isBlank();
                boxes.add(new TooltipNativeLayoutPolicy.Box(TooltipJson.integer(element, "x", 0),
                        TooltipJson.integer(element, "y", 0), TooltipJson.integer(element, "w", 1),
                        TooltipJson.integer(element, "h", 1), emptySection,
                        type.equals("panel")));
            }
            // If the layout has no title element, the stack's display name is passed so the native
            // body can supply one.
            TooltipNativeContent.Body body = TooltipNativeContent.build(original, font,
                    stackDisplayName(stack), TooltipNativeLayoutPolicy.hasTitle(nodes.stream().map(LayoutNode::element).toList()),
                    boxes, width, height);
            // When the native content cannot be placed, the component keeps its template height
            // and unmerged lines.
            if (body == null) return this;
            return new LayoutTooltipComponent(layout, nodes, width,
                    body.placement().contentHeight(), stack, definitionId, List.of(), body);
        }

        @Override
        public int getHeight(Font font) {
            return height;
        }

        @Override
        public int getWidth(Font font) {
            return width;
        }

        @Override
        public void extractImage(Font font, int x, int y, int imageWidth, int imageHeight, GuiGraphicsExtractor graphics) {
            // Merges native content lazily on each call in case the component arrived without it,
            // then draws its full height unscrolled.
            LayoutTooltipComponent resolved = withNativeContent(font);
            resolved.renderViewportAt(font, x, y, graphics, resolved.height, 0);
        }

        @Override
        public String scrollKey() {
            // Identifies the tooltip by template id, item id, layout hash and component hash, so a
            // different item or an edited template gets its own scroll state.
            return definitionId + "|" + stackItemId(stack) + "|" + layout.hashCode() + "|" + stack.getComponents().hashCode();
        }

        @Override
        public UiRenderProfile profile() {
            return UiRenderProfile.from(layout);
        }

        @Override
        public void renderViewport(Font font, GuiGraphicsExtractor graphics, int height, int scroll) {
            // The scroller supplies the visible height and scroll offset, and the content is drawn
            // at the local origin.
            renderViewportAt(font, 0, 0, graphics, height, scroll);
        }

        /**
         * Layers are drawn background, nodes, native body, frame; each animated layer gets its own
         * stratum, so later layers draw over earlier ones and the frame stays on top.
         */
        private void renderViewportAt(Font font, int originX, int originY, GuiGraphicsExtractor graphics,
                int height, int scroll) {
            // Background, frame and panels are drawn only when the layout's render profile uses
            // sprites or the user setting overrides it.
            boolean appearanceAllowed = UiRenderProfile.from(layout).sprite() || ClientUiStyleSettings.tooltipAppearanceOverride();
            UiRenderProfile profile = UiRenderProfile.from(layout);
            TooltipEntranceAnimation.Profile motion = TooltipEntranceAnimation.fromLayout(layout);
            long now = System.currentTimeMillis();
            // One elapsed time is computed per frame and shared by every layer, so all stages
            // advance together.
            long elapsed = tooltipAnimationElapsed(motion, definitionId, stack, now);
            if (appearanceAllowed) {
                TooltipEntranceAnimation.Transform frameTransform = motion.transform("surface", elapsed);
                drawAnimatedLayer(graphics, originX, originY, width, height, frameTransform,
                        () -> drawLayoutBackground(graphics, originX, originY, width, height, layout,
                                elapsed, frameTransform.alpha()));
            }
            for (LayoutNode node : nodes) {
                String type = TooltipJson.string(node.element(), "type", "");
                // Item nodes default to the "item" stage and others to "content". The stage "none"
                // disables motion, and item nodes in the "item" stage use the item-specific mode,
                // which defaults to "grow".
                String fallbackStage = "tooltip_item".equals(type) ? "item" : "content";
                String stage = TooltipJson.string(node.element(), "entranceStage", fallbackStage);
                TooltipEntranceAnimation.Transform transform = "none".equalsIgnoreCase(stage)
                        ? TooltipEntranceAnimation.Transform.IDENTITY
                        : "tooltip_item".equals(type) && "item".equalsIgnoreCase(stage)
                        ? motion.itemTransform(TooltipJson.string(node.element(), "itemEntranceMode", "grow"), elapsed)
                        : motion.transform(stage, elapsed);
                // Negative positions are clamped to 0, so nodes never sit left of or above the
                // origin; y also moves up by the scroll offset.
                int nodeX = originX + Math.max(0, TooltipJson.integer(node.element(), "x", 0));
                int nodeY = originY - scroll + Math.max(0, TooltipJson.integer(node.element(), "y", 0));
                int nodeWidth = Math.max(1, TooltipJson.integer(node.element(), "w", 1));
                int nodeHeight = Math.max(1, TooltipJson.integer(node.element(), "h", 1));
                // Skip nodes scrolled fully outside the visible viewport.
                if (nodeY + nodeHeight <= originY || nodeY >= originY + height) continue;
                // Clips drawing to the node's box; the finally block ends the stratum and scissor
                // even when drawing throws.
                GuiPoseScissor.push(graphics, nodeX, nodeY, nodeWidth, nodeHeight);
                try {
                    // drawLayoutNode gets the scrolled origin and works out the node position
                    // itself. The current clock time drives item animation, while elapsed drives
                    // image animation.
                    drawAnimatedLayer(graphics, nodeX, nodeY, nodeWidth, nodeHeight, transform, () -> drawLayoutNode(
                            graphics, font,
                            originX, originY - scroll, node, appearanceAllowed, profile, stack, now, elapsed, transform.alpha()));
                } finally {
                    graphics.nextStratum();
                    graphics.disableScissor();
                }
            }
            if (nativeBody != null) {
                // The native body sits at its placement offset from the origin, scrolls with the
                // nodes and animates in the "content" stage.
                TooltipNativeLayoutPolicy.Placement p = nativeBody.placement();
                int x = originX + p.x();
                int y = originY - scroll + p.y();
                GuiPoseScissor.push(graphics, x, y, p.width(), p.height());
                try {
                    drawAnimatedLayer(graphics, x, y, p.width(), p.height(), motion.transform("content", elapsed),
                            () -> nativeBody.draw(font, graphics, x, y));
                } finally { graphics.nextStratum(); graphics.disableScissor(); }
            }
            if (appearanceAllowed) {
                drawAnimatedLayer(graphics, originX, originY, width, height, motion.transform("frame", elapsed),
                        () -> drawLayoutFrame(graphics, originX, originY, width, height, layout));
            }
        }
    }


    /**
     * No fill is drawn unless "colorNone" is explicitly false. The sprite center is tried first
     * and a plain fill is the fallback when it reports false. The background image is drawn over
     * the fill using "imageOpacity".
     */
    private static void drawLayoutBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height, JsonObject layout,
            long elapsedMs, float alphaMultiplier) {
        JsonObject background = objectOrNull(layout, "background");
        if (background == null) return;
        UiRenderProfile profile = UiRenderProfile.from(layout);
        if (!TooltipJson.bool(background, "colorNone", true)) {
            // For example, "#17202A" at opacity 50 gives alpha round(127.5) = 128, so the fill is
            // 0x8017202A.
            int fill = colorWithOpacity(TooltipJson.string(background, "color", "#17202A"),
                    TooltipJson.integer(background, "opacity", 100), 0xF017202A);
            if (!GuiSpriteComponentSkin.drawMainSurfaceCenter(graphics, profile, x, y, width, height, fill)) {
                graphics.fill(x, y, x + width, y + height, fill);
            }
        }
        drawLayoutImage(graphics, background, x, y, width, height,
                TooltipJson.integer(background, "imageOpacity", 100), elapsedMs, alphaMultiplier);
    }

    private static void drawLayoutFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height, JsonObject layout) {
        JsonObject background = objectOrNull(layout, "background");
        // No frame is drawn unless "frameNone" is explicitly false; the plain outline is drawn
        // only when the sprite frame reports false.
        if (background == null || TooltipJson.bool(background, "frameNone", true)) return;
        UiRenderProfile profile = UiRenderProfile.from(layout);
        if (!GuiSpriteComponentSkin.drawMainSurfaceFrame(graphics, profile, x, y, width, height)) {
            graphics.outline(x, y, width, height, 0xFF8DB7FF);
        }
    }

    /**
     * Panels, images and item nodes return early. Every other type draws the element's image
     * first, then its divider, split line or text lines on top.
     */
    private static void drawLayoutNode(GuiGraphicsExtractor graphics, Font font, int originX, int originY,
            LayoutNode node, boolean appearanceAllowed, UiRenderProfile profile, ItemStack stack, long itemAnimationMs,
            long nodeAnimationMs, float alphaMultiplier) {
        JsonObject element = node.element();
        String type = TooltipJson.string(element, "type", "");
        int x = originX + Math.max(0, TooltipJson.integer(element, "x", 0));
        int y = originY + Math.max(0, TooltipJson.integer(element, "y", 0));
        int width = Math.max(1, TooltipJson.integer(element, "w", 1));
        int height = Math.max(1, TooltipJson.integer(element, "h", 1));
        if ("panel".equals(type)) {
            if (appearanceAllowed) drawLayoutPanel(graphics, element, x, y, width, height, profile,
                    nodeAnimationMs, alphaMultiplier);
            return;
        }
        if ("image".equals(type)) { drawLayoutImage(graphics, element, x, y, width, height, 100, nodeAnimationMs, alphaMultiplier); return; }
        if ("tooltip_item".equals(type)) {
            ItemRenderUtil.renderTooltipItem(graphics, font, stack, profile, element, x, y, width, height, itemAnimationMs,
                    () -> drawLayoutImage(graphics, element, x, y, width, height, 100, nodeAnimationMs, alphaMultiplier));
            return;
        }
        drawLayoutImage(graphics, element, x, y, width, height, 100, nodeAnimationMs, alphaMultiplier);
        if ("tooltip_divider".equals(type)) {
            int thickness = clamp(TooltipJson.integer(element, "thickness", 1), 1, 4);
            // Centers the line stack in the node: height 10 and thickness 2 put the first row at y
            // + 4.
            int dividerY = y + Math.max(0, (height - thickness) / 2);
            int color = argb(TooltipJson.string(element, "lineColor", "#80556172"), 0x80556172);
            for (int i = 0; i < thickness; i++) DrmUiSkinRenderer.drawDivider(graphics, profile, x, dividerY + i, width, color);
            return;
        }
        if ("tooltip_split".equals(type)) {
            int thickness = clamp(TooltipJson.integer(element, "thickness", 1), 1, 4);
            int percent = clamp(TooltipJson.integer(element, "splitPercent", 50), 10, 90);
            int gap = clamp(TooltipJson.integer(element, "splitGap", 8), 0, 64);
            int color = argb(TooltipJson.string(element, "lineColor", "#80556172"), 0x80556172);
            if ("horizontal".equals(TooltipJson.string(element, "splitDirection", "vertical"))) {
                // For a horizontal split, height 40 and percent 25 give splitY = y + 10; thickness
                // 3 starts at y + 9, and gap 8 insets the line by 4 on each side.
                int splitY = y + Math.round(height * percent / 100.0F);
                int splitTop = splitY - Math.max(0, thickness / 2);
                for (int i = 0; i < thickness; i++) DrmUiSkinRenderer.drawDivider(graphics, profile,
                        x + gap / 2, splitTop + i, Math.max(1, width - gap), color);
            } else {
                // For a vertical split, the same arithmetic applies on the x axis, and the gap
                // shortens the line vertically.
                int splitX = x + Math.round(width * percent / 100.0F);
                int splitLeft = splitX - Math.max(0, thickness / 2);
                for (int i = 0; i < thickness; i++) DrmUiSkinRenderer.drawVerticalDivider(graphics, profile,
                        splitLeft + i, y + gap / 2, Math.max(1, height - gap), color);
            }
            return;
        }
        // Line height is clamped to 10..32, and each line advances the cursor by the scaled
        // extent. Lines stop once the cursor reaches the node height, and each line may use only
        // the height left.
        int lineHeight = clamp(TooltipJson.integer(element, "lineHeight", 10), 10, 32);
        int textPercent = TooltipTextScale.percent(element);
        int advance = TooltipTextScale.renderedExtent(lineHeight, textPercent);
        int cursorY = 0;
        for (LayoutLine line : node.lines()) {
            int remainingHeight = height - cursorY;
            if (remainingHeight <= 0) break;
            if (line.right() != null) {
                TooltipTextRenderer.pair(graphics, font, line.left(), line.right(), x, y + cursorY,
                        width, remainingHeight, textPercent, TooltipJson.integer(element, "gap", 12));
            } else if (line.left() != null) {
                TooltipTextRenderer.draw(graphics, font, line.left(), x, y + cursorY, width, remainingHeight,
                        textPercent, lineHeight, "tooltip_text".equals(type) && TooltipJson.bool(element, "wrap", true));
            }
            cursorY += advance;
        }
    }

    /**
     * Fill and border are both drawn unless "fillNone" or "borderNone" is set. The two surface
     * calls differ only in their last two flags. The image lies between them, above the fill and
     * below the border, and a plain outline replaces the border when the second call reports
     * false.
     */
    private static void drawLayoutPanel(GuiGraphicsExtractor graphics, JsonObject element, int x, int y, int width, int height,
            UiRenderProfile profile, long elapsedMs, float alphaMultiplier) {
        boolean drawFill = !TooltipJson.bool(element, "fillNone", false);
        boolean drawFrame = !TooltipJson.bool(element, "borderNone", false);
        int fill = colorWithOpacity(TooltipJson.string(element, "fillColor", "#17202A"),
                TooltipJson.integer(element, "fillOpacity", 100), 0xF017202A);

        if (drawFill) {
            GuiSpriteComponentSkin.drawComponentSurface(graphics, profile, "panel",
                    x, y, width, height, fill, false, false, true, false);
        }
        drawLayoutImage(graphics, element, x, y, width, height, 100, elapsedMs, alphaMultiplier);
        if (!drawFrame) return;
        if (!GuiSpriteComponentSkin.drawComponentSurface(graphics, profile, "panel",
                x, y, width, height, fill, false, false, false, true)) {
            graphics.outline(x, y, width, height, argb(TooltipJson.string(element, "borderColor", "#8DB7FF"), 0xFF8DB7FF));
        }
    }

    private static void drawLayoutImage(GuiGraphicsExtractor graphics, JsonObject element, int x, int y, int width, int height,
            int defaultOpacity, long elapsedMs, float alphaMultiplier) {
        // Every image draw goes through the shared loader with the caller's default opacity and
        // animation state.
        TooltipImageRenderer.draw(TOOLTIP_IMAGE_LOADER, graphics, element, x, y, width, height,
                defaultOpacity, elapsedMs, alphaMultiplier);
    }
    private static int colorWithOpacity(String value, int opacityPercent, int fallback) {
        // Only the fallback's RGB bits are used, and its alpha is replaced, so 0xF017202A at
        // opacity 100 becomes 0xFF17202A.
        int rgb = rgb(value, fallback & 0xFFFFFF);
        int alpha = Math.round(clamp(opacityPercent, 0, 100) * 255.0F / 100.0F);
        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    // Restarts the entrance animation when a different tooltip is shown or after a pause in rendering.
    private static long tooltipAnimationElapsed(TooltipEntranceAnimation.Profile motion, String definitionId,
            ItemStack stack, long nowMs) {
        String itemId = "";
        if (stack != null && !stack.isEmpty()) {
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            itemId = id == null ? "" : id.toString();
        }
        int componentHash = stack == null ? 0 : stack.getComponents().hashCode();
        String key = definitionId + "|" + itemId + "|" + componentHash;
        // With no profile, a pause longer than 180 ms restarts the animation. For example, frames
        // at 1000 and 1016 with the same key give elapsed 16, but a next frame at 1300 restarts
        // elapsed at 0.
        int restartGapMs = motion == null ? 180 : motion.restartGapMs();
        if (!key.equals(animatedTooltipKey) || nowMs - animatedTooltipLastFrameAt > restartGapMs) {
            animatedTooltipKey = key;
            animatedTooltipStartedAt = nowMs;
        }
        animatedTooltipLastFrameAt = nowMs;
        // Clamped so a clock that steps backwards never yields a negative elapsed time.
        return Math.max(0L, nowMs - animatedTooltipStartedAt);
    }

    /**
     * Skips drawing when the layer is almost transparent. Otherwise it offsets, rotates (given in
     * degrees) and scales about the box center, so the pivot is the center and not the corner. The
     * tint's alpha fades the layer, and the finally block restores the tint and the pose even if
     * drawing throws.
     */
    private static void drawAnimatedLayer(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            TooltipEntranceAnimation.Transform transform, Runnable draw) {
        if (graphics == null || draw == null || transform == null || transform.alpha() <= 0.001F) return;
        graphics.nextStratum();
        graphics.pose().pushMatrix();
        try {
            float centerX = x + width / 2.0F;
            float centerY = y + height / 2.0F;
            graphics.pose().translate(centerX + transform.offsetX(), centerY + transform.offsetY());
            if (Math.abs(transform.rotation()) > 0.001F)
                graphics.pose().rotate((float) Math.toRadians(transform.rotation()));
            graphics.pose().scale(transform.scale(), transform.scale());
            graphics.pose().translate(-centerX, -centerY);
            DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, transform.alpha());
            draw.run();
            graphics.nextStratum();
        } finally {
            DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, 1.0F);
            graphics.pose().popMatrix();
        }
    }
}
