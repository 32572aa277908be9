package net.lorvifen.gameeditor.hudmaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.gameeditor.api.client.HudLabelFlow;
import net.lorvifen.gameeditor.client.DrmTextureAssetCache;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Draws HUD Maker element trees with live values, laid out as the editor preview lays them out:
 * each element is placed by its anchor and transform inside its parent's rectangle, siblings are
 * reflowed by HudLabelFlow, and children draw over their parent. Value smoothing, the loss trail
 * of bars and timed visibility keep state per element, keyed by the path of element ids, until
 * clearRuntimeStates.
 */
public final class HudElementRenderer {
    private static final long START_NANOS = System.nanoTime();
    private static final Map<String, ElementState> STATES = new HashMap<>();

    private HudElementRenderer() {
    }

    public record Rect(int x, int y, int w, int h) {
    }

    /** A null parent means the whole screen. */
    public static synchronized void renderElements(List<HudElement> elements, HudRenderContext context, Rect parent) {
        if (elements == null || elements.isEmpty() || context == null || context.graphics() == null) return;
        Rect container = parent == null ? new Rect(0, 0, context.screenWidth(), context.screenHeight()) : parent;
        renderSiblings(elements, context, container, "", ticks());
    }

    public static synchronized void clearRuntimeStates() {
        STATES.clear();
    }

    private static void renderSiblings(List<HudElement> elements, HudRenderContext context, Rect container,
                                       String parentKey, double now) {
        Font font = context.minecraft().font;
        List<HudValue> values = new ArrayList<>();
        List<HudLabelFlow.Box> authored = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        for (HudElement element : elements) {
            HudValue value = value(element, context);
            Rect rect = place(element.transform(), container);
            values.add(value);
            authored.add(new HudLabelFlow.Box(rect.x(), rect.y(), rect.w(), rect.h()));
            // As in the preview, text takes its measured height and pushes lower siblings down.
            heights.add(isText(element) ? HudLabelFlow.measure(font, text(element, value), rect.w(), 1.0F).height() : rect.h());
        }
        List<HudLabelFlow.Box> placed = HudLabelFlow.place(authored, heights);
        for (int i = 0; i < elements.size(); i++) {
            HudElement element = elements.get(i);
            HudValue value = values.get(i);
            String key = parentKey + "/" + element.id();
            ElementState state = STATES.computeIfAbsent(key, ignored -> new ElementState());
            // A hidden element hides its children too.
            if (!visible(element.visibility(), value, state, now)) continue;
            HudLabelFlow.Box box = placed.get(i);
            Rect rect = new Rect(box.x(), box.y(), box.width(), box.height());
            GuiGraphicsExtractor graphics = context.graphics();
            float rotation = element.transform().rotation();
            // Rotation turns the element and its children about the element's centre.
            if (rotation != 0.0F) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(rect.x() + rect.w() / 2.0F, rect.y() + rect.h() / 2.0F);
                graphics.pose().rotate((float) Math.toRadians(rotation));
                graphics.pose().translate(-(rect.x() + rect.w() / 2.0F), -(rect.y() + rect.h() / 2.0F));
            }
            try {
                switch (element.type()) {
                    case BAR -> drawBar(graphics, context.textureCache(), element, value, state, rect, now);
                    case IMAGE -> drawImage(graphics, context.textureCache(), element.renderer(), rect);
                    case TEXT, NUMBER -> drawText(graphics, font, element, value, rect);
                    case GROUP -> {
                    }
                }
                if (!element.children().isEmpty()) renderSiblings(element.children(), context, rect, key, now);
            } finally {
                if (rotation != 0.0F) graphics.pose().popMatrix();
            }
        }
    }

    /**
     * Scale applies to width and height only; x and y are offsets from the anchor point, as in the
     * editor preview.
     */
    private static Rect place(HudTransform transform, Rect container) {
        int width = Math.max(1, Math.round(transform.width() * transform.scale()));
        int height = Math.max(1, Math.round(transform.height() * transform.scale()));
        int x = transform.anchor().baseX(container.x(), container.w()) + transform.x();
        int y = transform.anchor().baseY(container.y(), container.h()) + transform.y();
        return new Rect(x, y, width, height);
    }

    /** Elements without a binding, or with an unregistered provider type, read an empty value. */
    private static HudValue value(HudElement element, HudRenderContext context) {
        if (!element.binding().present()) return HudValue.empty();
        HudValueProvider provider = HudValueProviderRegistry.get(element.binding().type());
        HudValue value = provider == null ? null : provider.getValue(context.player(), element.binding(), context);
        return value == null ? HudValue.empty() : value;
    }

    private static boolean isText(HudElement element) {
        return element.type() == HudElementType.TEXT || element.type() == HudElementType.NUMBER;
    }

    /**
     * A bound value's text wins over the authored text. Any {field} left in the text is filled from
     * the value's fields.
     */
    private static String text(HudElement element, HudValue value) {
        String text = element.binding().present() && !value.text().isEmpty() ? value.text() : element.renderer().text();
        for (Map.Entry<String, String> field : value.fields().entrySet()) {
            text = text.replace("{" + field.getKey() + "}", field.getValue());
        }
        return text;
    }

    /**
     * ALWAYS shows, HIDDEN never shows, BELOW_THRESHOLD shows while the watched number is under the
     * threshold, and ON_CHANGE shows for durationTicks after the watched number changes. The
     * watched number is the named field when it parses, else the value's number. Other modes show.
     */
    private static boolean visible(HudVisibilityConfig config, HudValue value, ElementState state, double now) {
        if (config.alwaysVisible()) return true;
        float watched = parse(value.field(config.field()), value.number());
        return switch (config.mode()) {
            case "HIDDEN" -> false;
            case "BELOW_THRESHOLD" -> watched < config.threshold();
            case "ON_CHANGE" -> {
                // The first value seen is the baseline and does not count as a change.
                if (!Float.isNaN(state.watched) && watched != state.watched) state.visibleUntil = now + config.durationTicks();
                state.watched = watched;
                yield now < state.visibleUntil;
            }
            default -> true;
        };
    }

    /**
     * The ratio is the value's "ratio" field when it has one, else its number, clamped to 0..1. An
     * icon image draws a row of icons; otherwise the DRM gauge skin, then the bar images, then a
     * flat fill.
     */
    private static void drawBar(GuiGraphicsExtractor graphics, HudTextureCache textures, HudElement element,
                                HudValue value, ElementState state, Rect rect, double now) {
        HudRendererConfig renderer = element.renderer();
        float ratio = clamp(parse(value.field("ratio"), value.number()));
        ratio = smooth(element.animation(), state, ratio, now);
        float loss = lossTrail(renderer, state, ratio, now);
        int background = color(renderer.backgroundColor(), 0xCC111820);
        int fill = color(renderer.fillColor(), 0xFFFF7070);
        int frame = color(renderer.frameColor(), 0x8848515F);
        int lossColor = color(renderer.lossColor(), 0xFFFFD45C);
        Identifier icon = textures.texture(renderer.iconImage());
        if (icon != null) {
            drawIcons(graphics, icon, textures.texture(renderer.emptyIconImage()), renderer, rect, ratio);
            return;
        }
        if (DrmHudSkinRenderer.GAUGE.equals(renderer.skin()) && DrmHudSkinRenderer.drawGauge(graphics, rect.x(), rect.y(),
                rect.w(), rect.h(), ratio, loss, renderer.fillMode(), fill, background, lossColor, frame)) {
            return;
        }
        Identifier backgroundImage = textures.texture(renderer.backgroundImage());
        Identifier fillImage = textures.texture(renderer.fillImage());
        Identifier frameImage = textures.texture(renderer.frameImage());
        if (backgroundImage != null) blitPart(graphics, backgroundImage, rect, rect);
        else graphics.fill(rect.x(), rect.y(), rect.x() + rect.w(), rect.y() + rect.h(), background);
        Rect lossPart = part(rect, renderer.fillMode(), loss);
        if (loss > ratio) graphics.fill(lossPart.x(), lossPart.y(), lossPart.x() + lossPart.w(), lossPart.y() + lossPart.h(), lossColor);
        Rect fillPart = part(rect, renderer.fillMode(), ratio);
        if (fillPart.w() > 0 && fillPart.h() > 0) {
            if (fillImage != null) blitPart(graphics, fillImage, fillPart, rect);
            else graphics.fill(fillPart.x(), fillPart.y(), fillPart.x() + fillPart.w(), fillPart.y() + fillPart.h(), fill);
        }
        if (frameImage != null) blitPart(graphics, frameImage, rect, rect);
        else graphics.outline(rect.x(), rect.y(), rect.w(), rect.h(), frame);
    }

    /** The share of the rectangle a ratio fills, from the side the fill mode starts at. */
    private static Rect part(Rect rect, String fillMode, float ratio) {
        int w = Math.round(rect.w() * ratio);
        int h = Math.round(rect.h() * ratio);
        return switch (fillMode) {
            case "HORIZONTAL_RIGHT_TO_LEFT" -> new Rect(rect.x() + rect.w() - w, rect.y(), w, rect.h());
            case "VERTICAL_BOTTOM_TO_TOP" -> new Rect(rect.x(), rect.y() + rect.h() - h, rect.w(), h);
            case "VERTICAL_TOP_TO_BOTTOM" -> new Rect(rect.x(), rect.y(), rect.w(), h);
            default -> new Rect(rect.x(), rect.y(), w, rect.h());
        };
    }

    /**
     * iconCount icons of iconSize, iconGap apart, from the rectangle's top-left corner along the
     * orientation. The first round(ratio * iconCount) use the icon image, the rest the empty icon
     * image when there is one.
     */
    private static void drawIcons(GuiGraphicsExtractor graphics, Identifier icon, Identifier emptyIcon,
                                  HudRendererConfig renderer, Rect rect, float ratio) {
        int filled = Math.round(ratio * renderer.iconCount());
        int step = renderer.iconSize() + renderer.iconGap();
        boolean vertical = renderer.orientation().startsWith("VERTICAL");
        for (int i = 0; i < renderer.iconCount(); i++) {
            Identifier texture = i < filled ? icon : emptyIcon;
            if (texture == null) continue;
            Rect slot = new Rect(rect.x() + (vertical ? 0 : i * step), rect.y() + (vertical ? i * step : 0),
                    renderer.iconSize(), renderer.iconSize());
            blitPart(graphics, texture, slot, slot);
        }
    }

    /**
     * A skin frame is drawn first and the image goes into its content area. Without skin or image,
     * the element shows as a flat box, as in the preview.
     */
    private static void drawImage(GuiGraphicsExtractor graphics, HudTextureCache textures, HudRendererConfig renderer, Rect rect) {
        boolean skinned = DrmHudSkinRenderer.drawImageSkin(graphics, renderer.skin(), rect.x(), rect.y(), rect.w(), rect.h());
        Identifier texture = textures.texture(renderer.image());
        if (texture == null) {
            if (!skinned) {
                graphics.fill(rect.x(), rect.y(), rect.x() + rect.w(), rect.y() + rect.h(), color(renderer.backgroundColor(), 0x66221118));
                graphics.outline(rect.x(), rect.y(), rect.w(), rect.h(), color(renderer.frameColor(), 0x8848515F));
            }
            return;
        }
        DrmHudSkinRenderer.ContentRect content = DrmHudSkinRenderer.imageContentRect(renderer.skin(), rect.x(), rect.y(), rect.w(), rect.h());
        HudRendererConfig.ImageCrop crop = renderer.imageCrop();
        if (!crop.enabled()) {
            Rect whole = new Rect(content.x(), content.y(), content.width(), content.height());
            blitPart(graphics, texture, whole, whole);
            return;
        }
        // Crop coordinates are source pixels; without a known size the texture counts as 256x256.
        int[] size = DrmTextureAssetCache.size(renderer.image());
        int textureWidth = size == null ? 256 : size[0];
        int textureHeight = size == null ? 256 : size[1];
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, content.x(), content.y(), crop.x(), crop.y(),
                content.width(), content.height(), crop.w(), crop.h(), textureWidth, textureHeight);
    }

    /** Text is centred vertically in its box and aligned inside its width. */
    private static void drawText(GuiGraphicsExtractor graphics, Font font, HudElement element, HudValue value, Rect rect) {
        HudRendererConfig renderer = element.renderer();
        String text = text(element, value);
        int textHeight = HudLabelFlow.measure(font, text, rect.w(), 1.0F).height();
        HudLabelFlow.draw(graphics, font, text, rect.x(), rect.y() + Math.max(0, (rect.h() - textHeight) / 2), rect.w(),
                1.0F, color(renderer.color(), 0xFFFFFFFF), renderer.shadow(), renderer.align());
    }

    /**
     * Draws the part of a texture stretched over whole that falls on target, so a partly filled bar
     * shows the matching part of its fill image.
     */
    private static void blitPart(GuiGraphicsExtractor graphics, Identifier texture, Rect target, Rect whole) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, target.x(), target.y(), target.x() - whole.x(),
                target.y() - whole.y(), target.w(), target.h(), target.w(), target.h(), Math.max(1, whole.w()),
                Math.max(1, whole.h()));
    }

    /**
     * With smoothing, the shown value moves toward the target by the share of durationTicks that
     * passed since the last frame.
     */
    private static float smooth(HudAnimationConfig animation, ElementState state, float target, double now) {
        if (!animation.smoothValue() || Float.isNaN(state.shown)) {
            state.shown = target;
        } else {
            float step = (float) Math.min(1.0D, Math.max(0.0D, (now - state.shownAt) / animation.durationTicks()));
            state.shown += (target - state.shown) * step;
        }
        state.shownAt = now;
        return state.shown;
    }

    /**
     * After a drop, the trail holds at its old level for lossDelayTicks, then falls to the current
     * ratio over lossDurationTicks. A rise moves the trail up at once.
     */
    private static float lossTrail(HudRendererConfig renderer, ElementState state, float ratio, double now) {
        if (Float.isNaN(state.lastRatio) || ratio >= state.trail) {
            state.trail = ratio;
            state.lastRatio = ratio;
            return ratio;
        }
        // A new drop restarts the hold from where the trail is now.
        if (ratio < state.lastRatio) {
            state.trailFrom = state.trail;
            state.lossStart = now;
        }
        state.lastRatio = ratio;
        float progress = clamp((float) ((now - state.lossStart - renderer.lossDelayTicks()) / renderer.lossDurationTicks()));
        state.trail = state.trailFrom + (ratio - state.trailFrom) * progress;
        return state.trail;
    }

    /** Game ticks (20 a second) since this class loaded. */
    private static double ticks() {
        return (System.nanoTime() - START_NANOS) / 50_000_000.0D;
    }

    /** "#RRGGBB" is opaque, "#AARRGGBB" keeps its alpha; anything else gives the fallback. */
    private static int color(String raw, int fallback) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        try {
            if (clean.length() == 6) return 0xFF000000 | Integer.parseInt(clean, 16) & 0xFFFFFF;
            if (clean.length() == 8) return (int) Long.parseLong(clean, 16);
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    private static float parse(String raw, float fallback) {
        try {
            return raw == null || raw.isBlank() ? fallback : Float.parseFloat(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static float clamp(float value) {
        return Float.isNaN(value) ? 0.0F : Math.max(0.0F, Math.min(1.0F, value));
    }

    /** NaN marks "not seen yet". Times are in ticks. */
    private static final class ElementState {
        float shown = Float.NaN;
        double shownAt;
        float lastRatio = Float.NaN;
        float trail = Float.NaN;
        float trailFrom;
        double lossStart;
        float watched = Float.NaN;
        double visibleUntil;
    }
}
