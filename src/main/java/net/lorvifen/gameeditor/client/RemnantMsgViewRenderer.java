/*
 * Renders a message panel either as a default centred frame with a heading and the message text,
 * or as a custom stage built from layout JSON whose elements are scaled to the screen and drawn in
 * z order. The constructor translates the message, resolves its styles and alignment, parses the
 * layout and preloads every referenced image. Each frame, render resets the label group and takes
 * the custom or fallback path, and both paths and runtimeCloseButton derive their geometry from
 * runtimeFrame. Mouse input goes to the same label group, the element pass records the frame scale
 * for text and image helpers, and close releases the loaded images.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.GuiComponentClientRegistry;
import net.lorvifen.gameeditor.api.client.GuiComponentRenderContext;
import net.lorvifen.gameeditor.client.RemnantMsgRenderHelper.RuntimeElement;
import net.lorvifen.gameeditor.client.RemnantMsgRenderHelper.RuntimeFrame;
import net.lorvifen.gameeditor.client.RemnantMsgRenderHelper.RuntimeGui;
import net.lorvifen.gameeditor.client.RemnantMsgRenderHelper.RuntimeRect;
import net.lorvifen.gameeditor.client.compat.DrmGuiTint;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.text.RichTextStyleSupport;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public final class RemnantMsgViewRenderer {
    private static final String CLOSE_TRANSLATION_KEY = "lorvifen_rpg_maker.runtime.remnant_msg.close";
    private static final String TITLE_TRANSLATION_KEY = "lorvifen.gui_maker.type.remnant_msg.title";
    private static final String GUI_LABEL_TRANSLATION_KEY = "lorvifen_rpg_maker.runtime.remnant_msg.gui_label";

    /**
     * Holds per-frame label state for every text block and button caption; render calls beginFrame
     * on it before drawing, and the mouse methods forward to it.
     */
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    private final String message;
    /**
     * Style ranges indexed against the displayed (possibly translated) message, not the raw source
     * text.
     */
    private final List<RichTextStyleSupport.Style> messageStyles;
    private final TextBoxAlignment messageAlignment;
    private final String gui;
    private final RuntimeGui runtimeGui;
    /**
     * These two maps are handed to the image loader below, so the loader fills and reads the same
     * instances this renderer owns.
     */
    private final Map<String, Identifier> imageTextures = new HashMap<>();
    private final Map<String, int[]> imageSizes = new HashMap<>();
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("remnant_msg", imageTextures, imageSizes);

    public RemnantMsgViewRenderer(String message, String gui, String guiJson) {
        // Defaults to no styles ("[]") and left alignment.
        this(message, "[]", "left", gui, guiJson);
    }

    public RemnantMsgViewRenderer(String message, String messageStylesJson, String gui, String guiJson) {
        this(message, messageStylesJson, "left", gui, guiJson);
    }

    public RemnantMsgViewRenderer(String message, String messageStylesJson, String messageAlignment, String gui, String guiJson) {
        String sourceMessage = message == null ? "" : message;
        // The raw text is translated only when it looks like a translation key; a null message
        // becomes an empty string first.
        this.message = LorvifenGameEditorText.translateIfKey(
                sourceMessage,
                LorvifenGameEditorText.looksLikeTranslationKey(sourceMessage)
        );
        // Styles are resolved using both the raw and displayed lengths and a flag saying whether
        // translation changed the text, so ranges written for the source can be matched to what is
        // actually shown.
        this.messageStyles = RichTextStyleSupport.resolvedStyles(
                parseStyles(messageStylesJson),
                sourceMessage.length(),
                this.message.length(),
                !sourceMessage.equals(this.message)
        );
        this.messageAlignment = TextBoxAlignment.from(messageAlignment, TextBoxAlignment.LEFT);
        this.gui = gui == null ? "" : gui;
        this.runtimeGui = RuntimeGui.fromJson(guiJson);
        // Runs last because it needs runtimeGui to be parsed.
        preloadImages();
    }

    /**
     * Computes the on-screen frame shared by rendering and close-button placement; its scale
     * converts layout units to screen pixels.
     */
    public RuntimeFrame runtimeFrame(int screenWidth, int screenHeight) {
        if (!this.runtimeGui.custom) {
            // Fallback panel keeps a 14 px margin per side and stays within 120..420 wide and
            // 90..190 high. For a 400x300 screen: width = min(420, max(120, 372)) = 372, height =
            // min(190, 272) = 190, placed at (14, 55) with scale 1.
            final int panelW = Math.min(420, Math.max(120, screenWidth - 28));
            final int panelH = Math.min(190, Math.max(90, screenHeight - 28));
            return new RuntimeFrame((screenWidth - panelW) / 2, (screenHeight - panelH) / 2, panelW, panelH, 1.0D);
        }
        // Custom layouts fit the authored stage size into the screen, turning the layout's runtime
        // scale percent into a factor (100 becomes 1.0).
        GuiStageViewportPolicy.Fit fit = GuiStageViewportPolicy.fitInside(
                0,
                0,
                screenWidth,
                screenHeight,
                this.runtimeGui.stageWidth,
                this.runtimeGui.stageHeight,
                this.runtimeGui.backgroundFrameNone,
                this.runtimeGui.runtimeScalePercent / 100.0D,
                6.0D
        );
        return new RuntimeFrame(fit.x(), fit.y(), fit.width(), fit.height(), fit.scale());
    }

    /**
     * Returns the close button for the current screen size: the first enabled close element in
     * layout order, otherwise a default button, or null when none should exist.
     */
    public RuntimeCloseButton runtimeCloseButton(int screenWidth, int screenHeight) {
        RuntimeFrame frame = this.runtimeFrame(screenWidth, screenHeight);
        for (RuntimeElement element : this.runtimeGui.elements) {
            if (isCloseButton(element) && element.enabled) {
                return new RuntimeCloseButton(
                        screenRect(frame, element),
                        RemnantMsgRenderHelper.firstNonBlank(displayText(element), LorvifenGameEditorText.translateOrFallback(CLOSE_TRANSLATION_KEY, "Close")),
                        element.vanillaButton
                );
            }
        }
        // Custom layouts with version 1 or higher that define no enabled close element get no
        // close button at all, so callers must handle null.
        if (this.runtimeGui.custom && this.runtimeGui.layoutVersion >= 1) {
            return null;
        }
        // Default button sits in the frame's bottom-right corner: 64x20, 18 px from the right edge
        // and 10 px from the bottom.
        return new RuntimeCloseButton(
                new RuntimeRect(frame.x() + frame.w() - 82, frame.y() + frame.h() - 30, 64, 20),
                LorvifenGameEditorText.translateOrFallback(CLOSE_TRANSLATION_KEY, "Close"),
                true
        );
    }

    public void render(GuiGraphicsExtractor graphics, Font font, int screenWidth, int screenHeight) {
        // Starts a new label frame before either path draws, so label state is rebuilt each frame.
        this.runtimeLabels.beginFrame();
        if (this.runtimeGui.custom) {
            this.renderCustomGui(graphics, font, screenWidth, screenHeight);
            return;
        }
        this.renderFallback(graphics, font, screenWidth, screenHeight);
    }

    private void renderFallback(GuiGraphicsExtractor graphics, Font font, int screenWidth, int screenHeight) {
        RuntimeFrame frame = this.runtimeFrame(screenWidth, screenHeight);
        DrmUiSkinRenderer.drawClientMainFrame(graphics, frame.x(), frame.y(), frame.w(), frame.h(), 0xFF8DB7FF);
        // Header height is a third of the frame clamped to 20..40; a 190 px frame gives 63,
        // clamped to 40.
        int headerHeight = Math.min(Math.max(20, frame.h() / 3), 40);
        List<Component> heading = new ArrayList<>();
        heading.add(LorvifenGameEditorText.color(LorvifenGameEditorText.literal(
                LorvifenGameEditorText.translateOrFallback(TITLE_TRANSLATION_KEY, "Remnant Message")
        ), 0xFFA7FF70));
        // The GUI-name line is added only when a GUI name was supplied.
        if (!this.gui.isBlank()) {
            heading.add(LorvifenGameEditorText.color(LorvifenGameEditorText.literal(
                    LorvifenGameEditorText.translateOrFallback(GUI_LABEL_TRANSLATION_KEY, "GUI: %s").formatted(this.gui)
            ), 0xFF8DB7FF));
        }
        this.runtimeLabels.drawParagraphs(graphics, font, "fallback-header", heading, frame.x() + 14, frame.y() + 12, Math.max(1, frame.w() - 28), headerHeight, 0xFFE8ECF5, false, false, this.runtimeGui.renderProfile, 1.0F);
        // The message area starts 20 px below the header and ends 40 px above the frame bottom,
        // which keeps it clear of the default close button. With frame y 55, height 190 and header
        // 40, top is 115 and height is 90.
        int top = frame.y() + 20 + headerHeight;
        this.drawTextBlock(
                graphics,
                font,
                new ResolvedText(this.message, this.messageStyles),
                new RuntimeRect(frame.x() + 16, top, Math.max(1, frame.w() - 32), Math.max(1, frame.y() + frame.h() - 40 - top)),
                "#E8ECF5",
                this.messageAlignment.serializedName(),
                true
        );
    }

    /**
     * Scale of the frame currently being drawn, read by drawTextBlock, drawButtonLabel and
     * drawImageWithCrop. Only the custom path updates it, so the fallback path sees the last value
     * set (initially 1.0).
     */
    private double currentSpriteScale = 1.0D;

    private void renderCustomGui(GuiGraphicsExtractor graphics, Font font, int screenWidth, int screenHeight) {
        this.renderCustomGuiWithTilePolicy(graphics, font, screenWidth, screenHeight);
    }

    private void renderCustomGuiWithTilePolicy(GuiGraphicsExtractor graphics, Font font, int screenWidth, int screenHeight) {
        RuntimeFrame frame = this.runtimeFrame(screenWidth, screenHeight);
        // Must be set before any element is drawn, because the text and image helpers read it.
        this.currentSpriteScale = frame.scale();
        this.renderStage(graphics, frame);
        // Sorts a copy so the parsed layout order is kept. The sort is ascending and stable, so
        // higher z draws on top and equal z keeps layout order.
        List<RuntimeElement> ordered = new ArrayList<>(this.runtimeGui.elements);
        ordered.sort(Comparator.comparingInt(element -> element.z));
        for (RuntimeElement element : ordered) {
            this.renderElement(graphics, font, frame, element);
        }
    }

    /**
     * Layers run background colour, background image, overlay colour, then frame, so the overlay
     * tints the image and the frame sits above all of them.
     */
    private void renderStage(GuiGraphicsExtractor graphics, RuntimeFrame frame) {
        if (!this.runtimeGui.backgroundColorNone && this.runtimeGui.backgroundColorOpacity > 0) {
            graphics.fill(frame.x(), frame.y(), frame.x() + frame.w(), frame.y() + frame.h(), RemnantMsgRenderHelper.argbColor(this.runtimeGui.backgroundColor, this.runtimeGui.backgroundColorOpacity, 0x111820));
        }
        this.drawImage(graphics, this.runtimeGui.backgroundImage, this.runtimeGui.backgroundCrop, frame.x(), frame.y(), frame.w(), frame.h(), this.runtimeGui.backgroundImageFit, this.runtimeGui.backgroundImageOpacity);
        if (!this.runtimeGui.backgroundOverlayColorNone && this.runtimeGui.backgroundOverlayOpacity > 0) {
            graphics.fill(frame.x(), frame.y(), frame.x() + frame.w(), frame.y() + frame.h(), RemnantMsgRenderHelper.argbColor(this.runtimeGui.backgroundOverlayColor, this.runtimeGui.backgroundOverlayOpacity, 0x111820));
        }
        // When the skin cannot draw a main surface frame (returns false), a plain outline is drawn
        // instead, unless the frame is turned off.
        if (!this.runtimeGui.backgroundFrameNone && !GuiSpriteComponentSkin.drawMainSurfaceFrame(graphics, this.runtimeGui.renderProfile.atScale(frame.scale()), frame.x(), frame.y(), frame.w(), frame.h())) {
            graphics.outline(frame.x(), frame.y(), frame.w(), frame.h(), 0xFF8DB7FF);
        }
    }

    private void renderElement(GuiGraphicsExtractor graphics, Font font, RuntimeFrame frame, RuntimeElement element) {
        // The element is drawn inside a tile policy chosen from the profile's sprite policy and
        // the element's source.
        GuiImageAssetLoader.withTilePolicy(GuiImageAssetLoader.componentTilePolicy(this.runtimeGui.renderProfile.spritePolicy(), element.source), () -> {
            this.renderElementForComponentTile(graphics, font, frame, element);
        });
    }

    private void renderElementForComponentTile(GuiGraphicsExtractor graphics, Font font, RuntimeFrame frame, RuntimeElement element) {
        if (element == null || !element.enabled) {
            return;
        }

        // Vanilla-style close buttons are not drawn here; their caption is drawn by
        // renderVanillaCloseCaption.
        if (isCloseButton(element) && element.vanillaButton) {
            return;
        }
        RuntimeRect rect = screenRect(frame, element);
        // A registered component renderer gets first chance; if it reports it handled the element,
        // the built-in drawing below is skipped.
        if (GuiComponentClientRegistry.renderRuntimeLazy(element.type, "remnant_msg", () -> new GuiComponentRenderContext(
                graphics,
                element.source,
                rect.x(),
                rect.y(),
                rect.w(),
                rect.h(),
                this.runtimeGui.renderProfile.atScale(frame.scale())
        ))) {
            return;
        }

        boolean texturedSurface = false;
        // Close buttons always get a surface; other elements only when fill is enabled with
        // positive opacity. A textured surface result suppresses the glow and outline below, which
        // would otherwise double the border.
        if (isCloseButton(element) || !element.style.fillNone && element.style.fillOpacity > 0) {
            int color = RemnantMsgRenderHelper.argbColor(element.style.fillColor, element.style.fillOpacity, 0x181D24);
            texturedSurface = GuiSpriteComponentSkin.drawComponentSurface(graphics, this.runtimeGui.renderProfile.atScale(frame.scale()), element.type, rect.x(), rect.y(), rect.w(), rect.h(), color, isCloseButton(element), false);
        }
        if (element.style.glow > 0 && !texturedSurface) {
            drawGlow(graphics, rect, element.style.borderColor, element.style.glow);
        }
        // The element image is drawn over the surface at full opacity, clipped to the element
        // rect.
        drawImage(graphics, element.primaryImage(), element.primaryImageCrop(), rect.x(), rect.y(), rect.w(), rect.h(), element.imageFit, 100);

        if ("dialog".equals(element.type)) {
            renderDialogText(graphics, font, frame, rect, element);
        } else if (isCloseButton(element)) {
            // Button and plain-element text pass through resolveMessage, so a {message}
            // placeholder in them expands to the message.
            ResolvedText text = resolveMessage(displayText(element));
            if (!text.text.isBlank()) {
                drawButtonLabel(graphics, font, text, rect, element.style.textColor);
            }
        } else {
            ResolvedText text = resolveMessage(displayText(element));
            if (!text.text.isBlank()) {
                this.drawTextBlock(graphics, font, text, rect, element.style.textColor, "center", false);
            }
        }

        // Only a one-pixel outline is drawn for any positive border width; the colour is forced to
        // full opacity.
        if (!texturedSurface && !element.style.borderNone && element.style.borderWidth > 0) {
            graphics.outline(
                    rect.x(),
                    rect.y(),
                    rect.w(),
                    rect.h(),
                    RemnantMsgRenderHelper.argbColor(element.style.borderColor, 100, 0x8DB7FF)
            );
        }
    }

    private void renderDialogText(GuiGraphicsExtractor graphics, Font font, RuntimeFrame frame, RuntimeRect rect, RuntimeElement element) {
        // Padding is authored in layout units and scaled by the frame, then rounded; negative
        // results clamp to 0.
        int inset = Math.max(0, (int) Math.round(element.padding * frame.scale()));
        RuntimeRect textRect = RemnantMsgRenderHelper.dialogTextRect(rect.x(), rect.y(), rect.w(), rect.h(), inset);
        // A dialog with blank text shows just the message. When the template contains {message},
        // the message's own alignment wins over the element's textAlign.
        String template = element.text.isBlank() ? "{message}" : displayText(element);
        ResolvedText text = this.resolveMessage(template);
        String alignment = template.contains("{message}") ? this.messageAlignment.serializedName() : element.textAlign;
        this.drawTextBlock(graphics, font, text, textRect, element.style.textColor, alignment, true);
    }

    private static boolean isCloseButton(RuntimeElement element) {
        // An element counts as a close button by either its type or its id.
        return element != null && ("remnant_close_button".equals(element.type) || "close_button".equals(element.id));
    }

    /**
     * Translates when the element is flagged as a translation key or its text looks like one; a
     * null element yields an empty string.
     */
    private static String displayText(RuntimeElement element) {
        return element == null
                ? ""
                : LorvifenGameEditorText.translateIfKey(
                        element.text,
                        element.textTranslationKey || LorvifenGameEditorText.looksLikeTranslationKey(element.text)
                );
    }

    /**
     * Only "center" and "right" change alignment; any other value, including "left", draws
     * left-aligned. The label key is built from the rect's position and size.
     */
    private void drawTextBlock(GuiGraphicsExtractor graphics, Font font, ResolvedText text, RuntimeRect rect, String color, String align, boolean oldStopAtBottom) {
        int argb = RemnantMsgRenderHelper.argbColor(color, 100, 0xE8ECF5);
        this.runtimeLabels.drawAligned(graphics, font, "text:" + rect.x() + ":" + rect.y() + ":" + rect.w() + ":" + rect.h(),
                List.of(RichTextDrawSupport.component(text.text, text.styles, argb)), rect.x(), rect.y(), Math.max(1, rect.w()), Math.max(1, rect.h()), argb, "center".equals(align), "right".equals(align), this.runtimeGui.renderProfile.atScale(this.currentSpriteScale), 1.0F);
    }

    private void drawButtonLabel(GuiGraphicsExtractor graphics, Font font, ResolvedText text, RuntimeRect rect, String color) {
        int argb = RemnantMsgRenderHelper.argbColor(color, 100, 0xE8ECF5);
        MutableComponent component = RichTextDrawSupport.component(text.text, text.styles, argb);
        // Height is measured at 18 px less than the rect width, then the text is placed so it is
        // vertically centred with at least 2 px top padding. For a 20 px rect and 9 px text, top =
        // y + max(2, 5) = y + 5.
        int textHeight = EditorLabelUi.wrappedHeight(font, component, Math.max(1, rect.w() - 18));
        int top = rect.y() + Math.max(2, (rect.h() - textHeight) / 2);
        this.runtimeLabels.drawParagraphs(graphics, font, "button:" + rect.x() + ":" + rect.y(), List.of(component), rect.x() + 4, top, Math.max(1, rect.w() - 8), Math.max(1, rect.y() + rect.h() - top - 2), argb, false, true, this.runtimeGui.renderProfile.atScale(this.currentSpriteScale), 1.0F);
    }

    /**
     * Converts layout coordinates to screen pixels by scale and rounding; width and height are at
     * least 1. At scale 1.5, an element at x 10 lands 15 px right of the frame's left edge.
     */
    private RuntimeRect screenRect(RuntimeFrame frame, RuntimeElement element) {
        return new RuntimeRect(
                frame.x() + (int) Math.round(element.x * frame.scale()),
                frame.y() + (int) Math.round(element.y * frame.scale()),
                Math.max(1, (int) Math.round(element.w * frame.scale())),
                Math.max(1, (int) Math.round(element.h * frame.scale()))
        );
    }

    public record RuntimeCloseButton(RuntimeRect rect, String label, boolean vanilla) {
    }

    /**
     * Only custom layouts load images, covering the background and each element's primary image,
     * so the first drawn frame does not trigger loading.
     */
    private void preloadImages() {
        if (!this.runtimeGui.custom) {
            return;
        }
        this.textureForImage(this.runtimeGui.backgroundImage);
        for (RuntimeElement element : this.runtimeGui.elements) {
            this.textureForImage(element.primaryImage());
        }
    }

    private void drawImage(GuiGraphicsExtractor graphics, String imagePath, RemnantMsgRenderHelper.RuntimeImageCrop crop, int x, int y, int width, int height, String fit, int opacity) {
        Identifier texture = this.textureForImage(imagePath);
        // Missing or unloadable images are silently skipped.
        if (texture == null) {
            return;
        }
        int[] size = this.imageAssetLoader.size(imagePath);
        drawImageWithCrop(graphics, texture, crop, x, y, width, height, size, fit, opacity);
    }

    private void drawImageWithCrop(GuiGraphicsExtractor graphics, Identifier texture, RemnantMsgRenderHelper.RuntimeImageCrop crop, int x, int y, int width, int height, int[] size, String imageFit, int opacity) {
        // Without a known texture size, 256x256 is assumed as the source size.
        int sourceW = Math.max(1, size != null && size.length >= 2 ? size[0] : 256);
        int sourceH = Math.max(1, size != null && size.length >= 2 ? size[1] : 256);
        int sx = 0;
        int sy = 0;
        int sw = sourceW;
        int sh = sourceH;
        if (crop != null && crop.enabled && crop.w > 0 && crop.h > 0) {
            // A real texture size takes precedence over the crop's recorded source size, which is
            // used only when the size is unknown. The crop is then clamped so it stays inside the
            // source and is at least 1x1.
            int cropSourceW = Math.max(1, size != null && size.length >= 2 ? sourceW : (crop.sourceW > 0 ? crop.sourceW : sourceW));
            int cropSourceH = Math.max(1, size != null && size.length >= 2 ? sourceH : (crop.sourceH > 0 ? crop.sourceH : sourceH));
            sourceW = cropSourceW;
            sourceH = cropSourceH;
            sx = RemnantMsgRenderHelper.clamp(crop.x, 0, Math.max(0, cropSourceW - 1));
            sy = RemnantMsgRenderHelper.clamp(crop.y, 0, Math.max(0, cropSourceH - 1));
            sw = RemnantMsgRenderHelper.clamp(crop.w, 1, Math.max(1, cropSourceW - sx));
            sh = RemnantMsgRenderHelper.clamp(crop.h, 1, Math.max(1, cropSourceH - sy));
        }
        int dx = x;
        int dy = y;
        int dw = Math.max(1, width);
        int dh = Math.max(1, height);
        String cleanFit = RemnantMsgRenderHelper.normalizeImageFit(imageFit);
        // "contain" scales to fit inside the rect and "cover" scales to fill it; both centre the
        // result. For a 100x50 rect and a 200x200 source, cover gives scale 0.5 and a 100x100
        // image at dy -25, while contain gives 0.25 and a 50x50 image at dx +25.
        if ("contain".equals(cleanFit) || "cover".equals(cleanFit)) {
            double scale = "cover".equals(cleanFit)
                    ? Math.max((double) dw / Math.max(1, sw), (double) dh / Math.max(1, sh))
                    : Math.min((double) dw / Math.max(1, sw), (double) dh / Math.max(1, sh));
            int fittedW = Math.max(1, (int) Math.round(sw * scale));
            int fittedH = Math.max(1, (int) Math.round(sh * scale));
            dx += (dw - fittedW) / 2;
            dy += (dh - fittedH) / 2;
            dw = fittedW;
            dh = fittedH;
        }
        // Strata bracket the image so it layers apart from surrounding draws. The scissor clips
        // cover overflow to the original rect.
        graphics.nextStratum();
        GuiPoseScissor.push(graphics, x, y, width, height);
        try {
            DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, RemnantMsgRenderHelper.clamp(opacity, 0, 100) / 100.0F);
            // Tiling ignores the fitted rect and repeats the cropped region across the whole
            // target at the current sprite scale.
            if ("tile".equals(cleanFit)) {
                GuiImageAssetLoader.drawTiled(graphics, texture, x, y, width, height, sx, sy, sw, sh, sourceW, sourceH, this.currentSpriteScale);
            } else {
                graphics.blit(RenderPipelines.GUI_TEXTURED, texture, dx, dy, sx, sy, dw, dh, sw, sh, sourceW, sourceH);
            }
        } finally {
            // The finally block restores full tint and removes the scissor even if drawing throws,
            // so later draws are not clipped or faded.
            graphics.nextStratum();
            DrmGuiTint.set(graphics, 1.0F, 1.0F, 1.0F, 1.0F);
            graphics.disableScissor();
        }
    }

    private Identifier textureForImage(String imagePath) {
        return this.imageAssetLoader.texture(imagePath);
    }

    /**
     * Clears the image loader; call this when the view is discarded.
     */
    public void close() {
        this.imageAssetLoader.clear();
    }

    // Replaces every {message} placeholder with the message, shifting its styles to the inserted offset.
    private ResolvedText resolveMessage(String template) {
        // With no placeholder, the template is returned with no styles, so message styles apply
        // only where the message is inserted.
        String source = template == null ? "" : template;
        String marker = "{message}";
        int markerIndex = source.indexOf(marker);
        if (markerIndex < 0) {
            return new ResolvedText(source, List.of());
        }
        StringBuilder resolved = new StringBuilder();
        List<RichTextStyleSupport.Style> styles = new ArrayList<>();
        int sourceIndex = 0;
        while (markerIndex >= 0) {
            resolved.append(source, sourceIndex, markerIndex);
            // Each copy of the message shifts its styles by its insertion offset. For template
            // "A{message}B{message}" and message "hi" styled over [0,2), the result is "AhiBhi"
            // with styles [1,3) and [4,6).
            int offset = resolved.length();
            resolved.append(this.message);
            for (RichTextStyleSupport.Style style : this.messageStyles) {
                styles.add(new RichTextStyleSupport.Style(
                        offset + style.start(),
                        offset + style.end(),
                        style.color(),
                        style.bold(),
                        style.italic(),
                        style.underline(),
                        style.strikethrough()
                ));
            }
            sourceIndex = markerIndex + marker.length();
            markerIndex = source.indexOf(marker, sourceIndex);
        }
        resolved.append(source, sourceIndex, source.length());
        return new ResolvedText(resolved.toString(), List.copyOf(styles));
    }

    private void drawGlow(GuiGraphicsExtractor graphics, RuntimeRect rect, String color, int strength) {
        // Draws up to five expanding outlines, outermost first, with alpha rising toward the rect.
        // Strength 30 gives 5 steps, alpha from 18 at distance 5 up to 90 at distance 1. Alpha is
        // converted from 0..255 to the 0..100 percent scale that argbColor takes (90 becomes 35).
        int steps = Math.min(5, Math.max(1, strength / 6));
        for (int i = steps; i >= 1; i--) {
            int alpha = Math.max(18, Math.min(90, strength * 3 / i));
            graphics.outline(
                    rect.x() - i,
                    rect.y() - i,
                    rect.w() + i * 2,
                    rect.h() + i * 2,
                    RemnantMsgRenderHelper.argbColor(color, alpha * 100 / 255, 0x8DB7FF)
            );
        }
    }

    /**
     * Splits text into line ranges no wider than maxWidth (at least 12 px), breaking at the last
     * whitespace when possible. Each line takes at least one character, and hard newlines always
     * end a line.
     */
    private List<StyledLine> wrapStyledPixels(Font font, ResolvedText resolved, int width) {
        List<StyledLine> lines = new ArrayList<>();
        String text = resolved.text;
        int maxWidth = Math.max(12, width);
        int start = 0;
        while (start <= text.length()) {
            if (start == text.length()) {
                // Text that is empty or ends in a newline gets a final empty line, so "" yields
                // one line (0,0).
                if (lines.isEmpty() || text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
                    lines.add(new StyledLine(start, start));
                }
                break;
            }
            int index = start;
            int lastSpace = -1;
            int end = start;
            while (index < text.length() && text.charAt(index) != '\n') {
                int next = index + Character.charCount(text.codePointAt(index));
                // A two-character formatting code is measured and stepped over as one unit, so a
                // wrap never splits it.
                if (isFormattingMarker(text, index)) {
                    next = Math.min(text.length(), index + 2);
                }
                // The width check runs on the whole candidate line, restyled, so earlier
                // formatting codes affect the measurement.
                if (styledRangeWidth(font, resolved, start, next) > maxWidth && index > start) {
                    end = lastSpace > start ? lastSpace : index;
                    break;
                }
                if (Character.isWhitespace(text.charAt(index))) {
                    lastSpace = index;
                }
                index = next;
                end = index;
            }
            lines.add(new StyledLine(start, Math.max(start, end)));
            // A newline reached without a width break is consumed and starts the next line.
            if (index < text.length() && text.charAt(index) == '\n' && end == index) {
                start = index + 1;
                continue;
            }
            // After a soft wrap the next line begins past the break, skipping leading spaces;
            // start + 1 guarantees progress.
            start = Math.max(end, start + 1);
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        return lines;
    }

    /**
     * Sums widths over runs of identical style, rendering each run with its formatting prefix so
     * bold and other codes are measured as drawn.
     */
    private int styledRangeWidth(Font font, ResolvedText resolved, int start, int end) {
        if (start >= end) {
            return 0;
        }
        int width = 0;
        int segmentStart = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(resolved.styles, start);
        for (int offset = start + 1; offset < end; offset++) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(resolved.styles, offset);
            if (!Objects.equals(active, next)) {
                width += font.width(renderSegment(resolved.text, segmentStart, offset, active));
                segmentStart = offset;
                active = next;
            }
        }
        return width + font.width(renderSegment(resolved.text, segmentStart, end, active));
    }

    private void drawStyledRange(GuiGraphicsExtractor graphics, Font font, ResolvedText resolved, int start, int end, int x, int y, int fallbackColor) {
        int cursorX = x;
        int segmentStart = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(resolved.styles, start);
        // The loop runs to end inclusive with a null sentinel, so the final run is flushed and
        // drawn like any style change.
        for (int offset = start + 1; offset <= end; offset++) {
            RichTextStyleSupport.Style next = offset < end ? RichTextStyleSupport.styleAt(resolved.styles, offset) : null;
            if (offset == end || !Objects.equals(active, next)) {
                String render = renderSegment(resolved.text, segmentStart, offset, active);
                int color = RichTextStyleSupport.color(active, fallbackColor);
                graphics.text(font, render, cursorX, y, DrmTextColor.legacy(color), false);
                cursorX += font.width(render);
                segmentStart = offset;
                active = next;
            }
        }
    }

    private String renderSegment(String text, int start, int end, RichTextStyleSupport.Style style) {
        // The prefix replays formatting codes that appear before start, then adds the style's
        // decorations, so a segment drawn alone looks as it would mid-string.
        StringBuilder prefix = new StringBuilder(legacyPrefixAt(text, start));
        if (style != null) {
            if (style.bold()) prefix.append('\u00a7').append('l');
            if (style.italic()) prefix.append('\u00a7').append('o');
            if (style.underline()) prefix.append('\u00a7').append('n');
            if (style.strikethrough()) prefix.append('\u00a7').append('m');
        }
        return prefix + LegacyTextFormatting.render(text.substring(start, end));
    }

    private static String legacyPrefixAt(String text, int end) {
        char color = 0;
        boolean bold = false;
        boolean italic = false;
        boolean underline = false;
        boolean strike = false;
        boolean obfuscated = false;
        // Scans only codes before end; i is advanced past each code character. A colour code
        // clears all decorations, and "r" clears colour as well.
        for (int i = 0; i + 1 < Math.min(end, text.length()); i++) {
            if (!isFormattingMarker(text, i)) {
                continue;
            }
            i++;
            char code = Character.toLowerCase(text.charAt(i));
            if ("0123456789abcdef".indexOf(code) >= 0) {
                color = code;
                obfuscated = strike = underline = italic = bold = false;
            } else if (code == 'r') {
                color = 0;
                obfuscated = strike = underline = italic = bold = false;
            } else if (code == 'l') bold = true;
            else if (code == 'o') italic = true;
            else if (code == 'n') underline = true;
            else if (code == 'm') strike = true;
            else if (code == 'k') obfuscated = true;
        }
        StringBuilder out = new StringBuilder();
        if (color != 0) out.append('\u00a7').append(color);
        if (obfuscated) out.append('\u00a7').append('k');
        if (bold) out.append('\u00a7').append('l');
        if (strike) out.append('\u00a7').append('m');
        if (underline) out.append('\u00a7').append('n');
        if (italic) out.append('\u00a7').append('o');
        return out.toString();
    }

    private static boolean isFormattingMarker(String text, int index) {
        // Accepts "&" as well as the section sign, followed by a colour code (0-9, a-f) or k, l,
        // m, n, o, r in either case; a marker in the last position never counts.
        if (text == null || index < 0 || index + 1 >= text.length()) {
            return false;
        }
        char marker = text.charAt(index);
        char code = Character.toLowerCase(text.charAt(index + 1));
        return (marker == '&' || marker == '\u00a7')
                && "0123456789abcdefklmnor".indexOf(code) >= 0;
    }

    private static JsonArray parseStyles(String json) {
        try {
            // Null or blank JSON parses as an empty array; non-array JSON and parse errors also
            // yield an empty array.
            JsonElement parsed = JsonParser.parseString(json == null || json.isBlank() ? "[]" : json);
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException ignored) {
            return new JsonArray();
        }
    }

    private record ResolvedText(String text, List<RichTextStyleSupport.Style> styles) {
        private ResolvedText {
            // Carriage returns become newlines, so "\r\n" produces two line breaks. The style list
            // is copied to an immutable list.
            text = text == null ? "" : text.replace('\r', '\n');
            styles = styles == null ? List.of() : List.copyOf(styles);
        }
    }

    private record StyledLine(int start, int end) {
    }

    /**
     * Draws the caption for a vanilla close button in white, with {message} in the label expanded;
     * does nothing when no button exists or it is not vanilla.
     */
    public void renderVanillaCloseCaption(GuiGraphicsExtractor graphics, Font font, int width, int height) {
        RuntimeCloseButton close = runtimeCloseButton(width, height);
        if (close != null && close.vanilla()) {
            drawButtonLabel(graphics, font, resolveMessage(close.label()), close.rect(), "#FFFFFF");
        }
    }

    /**
     * Input handlers forward to the label group and return whether it consumed the event.
     */
    public boolean mouseClicked(double x, double y, int button) {
        return runtimeLabels.clicked(x, y, button);
    }

    public boolean mouseScrolled(double x, double y, double delta) {
        return runtimeLabels.wheelOverflow(x, y, delta);
    }

    public boolean mouseDragged(double x, double y, int button) {
        return runtimeLabels.dragged(x, y, button);
    }

    public boolean mouseReleased(int button) {
        return runtimeLabels.released(button);
    }

}
