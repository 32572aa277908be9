/*
 * Draws a scene's active overlay clips (fades, letterboxes, images and subtitles) into a rectangle
 * of the GUI, with fades always drawn after the other overlays. render compiles the scene's
 * optional "_gui" layout once per scene instance and keeps it in static state that subtitle reads.
 * When that layout exists, subtitle takes its position and style from the first enabled
 * scene_subtitle element; otherwise it uses the clip's own fractional placement. subtitle grows
 * the box to fit via captionHeight and clamps it on screen, then caption draws speaker lines,
 * wrapped rich text and a typewriter reveal under a scaled pose. clear drops cached images and the
 * layout, and register adds an editor preview that draws sample speaker and text.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.regex.Pattern;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.hud.CompiledLayout;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.hud.LayoutCompiler;
import net.lorvifen.gameeditor.layout.ConfigFormLayout;
import net.lorvifen.gameeditor.layout.HudOverlayLayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.LayoutRenderContext;
import net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer;
import net.lorvifen.gameeditor.scene.SceneDocument;
import net.lorvifen.gameeditor.scene.SceneTimeline;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;

final class SceneOverlayRenderer {
    /**
     * Shared image cache for the "scene" asset group; it lives across scenes until clear runs.
     */
    private static final GuiImageAssetLoader IMAGES = new GuiImageAssetLoader("scene");
    /**
     * Scene whose "_gui" produced layout, compared by reference, so a different SceneDocument
     * instance forces a recompile even if its JSON is equal.
     */
    private static SceneDocument layoutOwner;
    private static CompiledLayout layout;
    /**
     * \X matches one extended grapheme cluster, so the typewriter never splits a surrogate pair or
     * a combining sequence.
     */
    private static final Pattern GRAPHEMES = Pattern.compile("\\X");

    private SceneOverlayRenderer() {}

    static void clear() { IMAGES.clear(); layout = null; layoutOwner = null; }

    static void register() {
        // The preview builds a throwaway data object and runs style on it, so its colour and scale
        // follow the element's textColor and textScale just as live subtitles do.
        GuiComponentClientRegistry.registerPreview("scene_subtitle", "scene", context -> {
            JsonObject d = new JsonObject();
            d.addProperty("text", I18n.get("lorvifen.scene.sample_text"));
            d.addProperty("speaker", I18n.get("lorvifen.scene.sample_speaker"));
            style(d, context.element());
            // The parsed colour is 24-bit, so OR-ing 0xFF000000 makes the preview text fully
            // opaque; scale is clamped to 0.25..8.
            GuiComponentLabelViewport.drawParagraphs(context.graphics(), net.minecraft.client.Minecraft.getInstance().font, "scene-subtitle-preview",
                    java.util.List.of(LorvifenGameEditorText.literal(I18n.get("lorvifen.scene.sample_speaker")), LorvifenGameEditorText.literal(I18n.get("lorvifen.scene.sample_text"))),
                    context.x(), context.y(), context.width(), context.height(), 0xFF000000 | color(d, "color", 0xFFFFFF),
                    (float)SceneDocument.number(d, "scale", 1, .25, 8), true, context.renderProfile());
        });
    }

    static void render(GuiGraphicsExtractor g, SceneDocument scene, double time, int x, int y, int w, int h) {
        // An empty or negative area returns before the layout cache is touched.
        if (w <= 0 || h <= 0) return;
        if (layoutOwner != scene) {
            layoutOwner = scene;
            JsonObject root = scene.json();
            // Without "_gui" the layout stays null and subtitles fall back to the clip's x, y,
            // width and height fractions.
            layout = root.has("_gui") ? LayoutCompiler.compile(root.getAsJsonObject("_gui")) : null;
        }
        // x and y are applied as a pose translation, so every clip draws in local coordinates from
        // 0,0 to w,h.
        g.pose().pushMatrix();
        try {
            g.pose().translate(x, y);
            for (SceneDocument.Clip clip : scene.overlays())
                if (clip.active(time) && !clip.type().equals("fade")) draw(g, clip, time, w, h);
            // Fades are drawn last so they cover every other overlay.
            for (SceneDocument.Clip clip : scene.overlays())
                if (clip.active(time) && clip.type().equals("fade")) draw(g, clip, time, w, h);
        } finally {
            // The pop and the tint reset run in finally, so a failing clip never leaves the pose
            // pushed or the tint changed for later GUI drawing.
            g.pose().popMatrix();
            DrmGuiTint.set(g, 1, 1, 1, 1);
        }
    }

    private static void draw(GuiGraphicsExtractor g, SceneDocument.Clip clip, double time, int w, int h) {
        JsonObject d = clip.data();
        float alpha = (float)SceneTimeline.alpha(clip, time);
        // Below 0.003 the alpha byte would be 0 anyway (0.003 * 255 truncates to 0), so the clip
        // is skipped.
        if (alpha <= .003) return;
        // The default colour is white for subtitles and black for fades, letterboxes and images.
        int color = color(d, "color", clip.type().equals("subtitle") ? 0xFFFFFF : 0);
        switch (clip.type()) {
            case "fade" -> g.fill(0, 0, w, h, withAlpha(color, alpha));
            case "letterbox" -> {
                // letterboxHeight is the combined fraction of both bars; for example h=540 with
                // 0.2 gives two bars of 54 pixels each.
                int bar = (int)(h * SceneTimeline.letterboxHeight(clip, time) / 2);
                g.fill(0, 0, w, bar, withAlpha(color, alpha));
                g.fill(0, h - bar, w, h, withAlpha(color, alpha));
            }
            case "image" -> {
                String path = SceneDocument.string(d, "resource", "", 256);
                Identifier texture = IMAGES.texture(path);
                if (texture != null) {
                    // Sizes and centre points are fractions clamped to 0..1; for example w=800
                    // with width .8 and x .5 gives iw=640 and ix=400-320=80.
                    int iw = (int)(w * number(d, "width", .8)), ih = (int)(h * number(d, "height", .2));
                    int ix = (int)(w * number(d, "x", .5)) - iw / 2, iy = (int)(h * number(d, "y", .5)) - ih / 2;
                    // Clip alpha is passed as a 0..100 percentage and the image is fitted with
                    // "contain".
                    GuiImageAssetLoader.drawFittedWithEffects(g, texture, ix, iy, iw, ih, IMAGES.size(path), false, 0, 0, 0, 0, "contain", Math.round(alpha * 100), 0);
                }
            }
            case "subtitle" -> subtitle(g, clip, time, w, h, color, alpha);
        }
    }

    private static void subtitle(GuiGraphicsExtractor g, SceneDocument.Clip clip, double time, int w, int h, int color, float alpha) {
        JsonObject d = clip.data();
        int width = (int)(w * number(d, "width", .8)), height = (int)(h * number(d, "height", .2));
        int x = (int)(w * number(d, "x", .5)) - width / 2, y = (int)(h * number(d, "y", .85)) - height / 2;
        // With a layout, the element's runtime rect replaces the fractional placement and style
        // writes the element's colours, alignment and scale into the clip's own data object.
        if (layout != null) {
            Optional<CompiledLayoutElement> selected = layout.elements().stream().filter(element -> element.type().equals("scene_subtitle") && SceneDocument.bool(element.source(), "enabled", true)).findFirst();
            // If the layout has no enabled scene_subtitle element, the subtitle is not drawn at
            // all.
            if (selected.isEmpty()) return;
            CompiledLayoutElement element = selected.get();
            // The context maps the layout's stage size onto the w by h overlay area.
            LayoutRenderContext context = new LayoutRenderContext(0, 0, layout.stageWidth(), layout.stageHeight(), w, h, 1, -1, -1);
            LayoutRuntimeRenderer.RuntimeRect rect = HudOverlayLayoutRuntimeRenderer.INSTANCE.rectFor(layout, element, context);
            x = rect.x();
            y = rect.y();
            width = rect.width();
            height = rect.height();
            style(d, element.source());
        }
        width = Math.min(w - 8, Math.max(8, width));
        // Text scale grows with area height relative to 540, floored at 0.1; for example h=1080
        // with scale 1 gives 2.
        double captionScale = SceneDocument.number(d, "scale", 1.0, .25, 8.0) * Math.max(.1, h / 540.0);
        int fullHeight = captionHeight(d, width, captionScale);
        int originalHeight = height;
        // The box grows to the full caption height but never beyond h-8, and y moves up by half
        // the growth to keep it centred; for example height 100 growing to 140 gives y -= 20.
        height = Math.min(h - 8, Math.max(Math.max(8, height), fullHeight));
        y -= (height - originalHeight) / 2;
        // A 4-pixel margin is kept on every side after sizing.
        x = Math.max(4, Math.min(w - width - 4, x));
        y = Math.max(4, Math.min(h - height - 4, y));
        // The scale argument repeats the captionScale formula, so captionHeight and caption wrap
        // at the same width.
        caption(g, new SceneDocument.Clip(clip.id(), clip.type(), clip.start(), clip.end(), d), time, x, y, width, height, SceneDocument.number(d, "scale", 1, .25, 8) * Math.max(.1, h / 540.0), alpha);
    }
    private static void style(JsonObject d, JsonObject e) {
        d.addProperty("color", SceneDocument.string(e, "textColor", "#FFFFFF", 16));
        d.addProperty("backgroundColor", SceneDocument.string(e, "backgroundColor", "#000000", 16));
        d.addProperty("background", SceneDocument.bool(e, "background", true));
        d.addProperty("align", SceneDocument.string(e, "align", "center", 16));
        // textScale is a percentage clamped to 25..800 and stored as a factor of 0.25..8.
        d.addProperty("scale", SceneDocument.number(e, "textScale", 100, 25, 800) / 100.0);
    }

    /**
     * Everything inside caption is measured in unscaled units: w and h are divided by scale and
     * the pose scale restores the on-screen size.
     */
    private static void caption(GuiGraphicsExtractor g, SceneDocument.Clip clip, double time, int x, int y, int w, int h, double scale, float alpha) {
        JsonObject d = clip.data();
        Font font = Minecraft.getInstance().font;
        int color = color(d, "color", 0xFFFFFF);
        String text = SceneDocument.string(d, "text", "", 8192);
        String key = SceneDocument.string(d, "translate", "", 256);
        // A translation key replaces the literal text only when the current language defines it.
        if (!key.isBlank() && Language.getInstance().has(key)) text = I18n.get(key);
        String speaker = SceneDocument.string(d, "speaker", "", 256);
        // Wrap width is the scaled box width minus 12 pixels of padding, never less than 8.
        int maxWidth = Math.max(8, (int)(w / scale) - 12);
        // Style ranges are fitted to the text length; a missing or non-array "styles" value yields
        // an empty array.
        var styles = RichTextStyleSupport.styles(d.has("styles") && d.get("styles").isJsonArray() ? d.getAsJsonArray("styles") : new JsonArray(), text.length());
        var lines = RichTextDrawSupport.wrapRanges(font, text, styles, maxWidth);
        var speakerLines = speaker.isBlank() ? java.util.List.<String>of() : ConfigFormLayout.wrap(speaker, maxWidth, font::width);
        int boxHeight = lines.size() * 12 + speakerLines.size() * 14 + 12, bx = 6, by = Math.max(4, ((int)(h / scale) - boxHeight) / 2);
        // sampleStart offsets the elapsed time, so playback can start partway into the typewriter.
        double speed = SceneDocument.number(d, "charsPerSecond", 0, 0, 1000), elapsed = time - clip.start() + SceneDocument.number(d, "sampleStart", 0, 0, 72000.0);
        int reveal = text.length();
        // Typewriter effect: reveal whole grapheme clusters as ticks pass.
        if (speed > 0) { java.util.regex.Matcher m = GRAPHEMES.matcher(text); int count = (int)Math.max(0, Math.floor(elapsed / 20 * speed)); reveal = 0; while (count-- > 0 && m.find()) reveal = m.end(); }
        String align = SceneDocument.string(d, "align", "center", 16);
        g.pose().pushMatrix();
        try {
            g.pose().translate(x, y);
            g.pose().scale((float)scale, (float)scale);
            // The background is drawn at 65% of the clip's alpha.
            if (SceneDocument.bool(d, "background", true)) g.fill(bx - 6, by - 4, bx + maxWidth + 6, by + boxHeight, withAlpha(color(d, "backgroundColor", 0), alpha * .65f));
            int yy = by + 3;
            for (String speakerLine : speakerLines) { g.text(font, speakerLine, bx, yy, DrmTextColor.legacy(withAlpha(color, alpha)), true); yy += 14; }
            for (int i = 0; i < lines.size(); i++) {
                RichTextDrawSupport.LineRange line = lines.get(i);
                // Any align value other than left or right centres the line within maxWidth.
                int fullWidth = RichTextDrawSupport.widthRange(font, text, styles, line.start(), line.end()), alignOffset = switch (align) {
                    case "left" -> 0; case "right" -> maxWidth - fullWidth; default -> (maxWidth - fullWidth) / 2;
                };
                int xx = bx + alignOffset;
                // Lines starting at or after reveal draw nothing, and the line holding reveal is
                // cut at that index.
                int end = Math.min(line.end(), reveal);
                if (end > line.start()) RichTextDrawSupport.drawRange(g, font, text, styles, line.start(), end, xx, yy + i * 12, color, alpha);
            }
        } finally { g.pose().popMatrix(); }
    }
    private static double number(JsonObject d, String key, double fallback) { return SceneDocument.number(d, key, fallback, 0, 1); }
    private static int color(JsonObject d, String key, int fallback) {
        // Parsing as a long and masking to 24 bits keeps only RGB, so an 8-digit value loses its
        // alpha; invalid hex or an empty value returns the fallback.
        try { String s = SceneDocument.string(d, key, "", 16).replace("#", ""); return s.isBlank() ? fallback : (int)Long.parseLong(s, 16) & 0xFFFFFF; }
        catch (RuntimeException e) { return fallback; }
    }
    private static int withAlpha(int rgb, float alpha) {
        // Alpha is clamped and truncated to a byte; for example 0.5 gives 127 in the top byte.
        return (int)(SceneTimeline.clamp(alpha, 0, 1) * 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Repeats caption's text, translation and wrapping so the box can be sized before drawing,
     * using 20 units of padding and scaling back to screen pixels with ceil.
     */
    private static int captionHeight(JsonObject d, int width, double scale) {
        Font font = Minecraft.getInstance().font;
        String text = SceneDocument.string(d, "text", "", 8192);
        String key = SceneDocument.string(d, "translate", "", 256);
        if (!key.isBlank() && Language.getInstance().has(key)) text = I18n.get(key);
        String speaker = SceneDocument.string(d, "speaker", "", 256);
        int available = Math.max(8, (int)(width / scale) - 12);
        var styles = RichTextStyleSupport.styles(d.has("styles") && d.get("styles").isJsonArray() ? d.getAsJsonArray("styles") : new JsonArray(), text.length());
        int speakers = speaker.isBlank() ? 0 : ConfigFormLayout.wrap(speaker, available, font::width).size();
        return (int)Math.ceil((RichTextDrawSupport.wrapRanges(font, text, styles, available).size() * 12 + speakers * 14 + 20) * scale);
    }
}
