/*
 * Shows a stat-allocation screen built from a compiled GUI layout and a JSON snapshot of stats,
 * and lets the player pick a stat and invest in it. The constructor parses both JSON strings and
 * falls back to the registry's default stat_allocation layout when the given one has another GUI
 * type. It also settles on a valid selection. Each frame fits the layout's stage into the window,
 * draws its background, then draws every element, passing stat-specific content to
 * StatGuiContentRenderer and recording where the increase and close buttons landed. Mouse events
 * go first to the label viewport group and the stat row list, then to the recorded button
 * rectangles and row selection.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.GuiTypeRegistry;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.hud.CompiledLayout;
import net.lorvifen.gameeditor.hud.CompiledLayoutElement;
import net.lorvifen.gameeditor.hud.LayoutCompiler;
import net.lorvifen.gameeditor.layout.LayoutCrop;
import net.lorvifen.gameeditor.layout.LayoutRenderContext;
import net.lorvifen.gameeditor.layout.LayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.ScreenLayoutRuntimeRenderer;
import net.lorvifen.gameeditor.layout.UiRenderProfile;
import net.lorvifen.gameeditor.stat.StatNetwork;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class StatRuntimeScreen extends DrmCustomBackgroundScreen {
    /**
     * One shared renderer for all instances; rectFor maps each compiled element onto the current
     * stage context.
     */
    private static final LayoutRuntimeRenderer RENDERER = ScreenLayoutRuntimeRenderer.INSTANCE;
    /**
     * Textures loaded under this loader are released in onClose, so the loader lives exactly as
     * long as the screen.
     */
    private final GuiImageAssetLoader imageAssets = new GuiImageAssetLoader("stat_runtime");
    private final JsonObject snapshot;
    private final CompiledLayout layout;
    private String selectedId;
    private final String result;
    /**
     * Ratio of drawn stage width to the layout's design width, recomputed every frame; e.g. a
     * 400-wide layout drawn 300 wide gives 0.75, which scales the render profile and image
     * effects.
     */
    private double coordinateScale = 1.0;
    private EditorLabelList statRows;
    private final StatGuiContentRenderer content = new StatGuiContentRenderer();
    private final LabelViewportGroup runtimeLabels = content.runtimeLabels;
    private int rowHeight = 42;
    private int rowGap = 3;
    private LayoutRuntimeRenderer.RuntimeRect listRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect listRowsRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    /**
     * Hit areas for the click handler; they stay empty until an element of the matching type has
     * been drawn, and empty rectangles never register a hit.
     */
    private LayoutRuntimeRenderer.RuntimeRect increaseRect = LayoutRuntimeRenderer.RuntimeRect.empty();
    private LayoutRuntimeRenderer.RuntimeRect closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();

    /**
     * Null arguments become empty strings so later equals checks on selectedId cannot throw;
     * selection is validated only after the snapshot is parsed.
     */
    StatRuntimeScreen(String snapshotJson, String guiJson, String selectedId, String result) {
        super(LorvifenGameEditorText.translatable("screen.lorvifen.stat_runtime.title"));
        this.snapshot = parseObject(snapshotJson);
        this.layout = compile(guiJson);
        this.selectedId = selectedId == null ? "" : selectedId;
        this.result = result == null ? "" : result;
        // Same list instance the content renderer draws, so clicks, drags and wheel events reach
        // the rows that are actually on screen.
        this.statRows = content.statRows;
        ensureSelection();
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Order matters: labels start a fresh frame before anything draws, the scale is set before the
     * stage uses runtimeRenderProfile, and super.render runs last so widgets sit above the layout.
     */
    private void renderScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        runtimeLabels.beginFrame();
        if (!layout.screenBackdropColorNone()) {
            graphics.fill(0, 0, width, height, layout.screenBackdropColor());
        }
        LayoutRenderContext context = context(mouseX, mouseY);
        coordinateScale = context.stageWidth() / (double) layout.stageWidth();
        renderStage(graphics, context);
        // Hit rectangles are cleared after the stage is drawn and refilled while elements render,
        // so a layout without a close or increase element leaves them empty this frame.
        listRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        listRowsRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        increaseRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        closeRect = LayoutRuntimeRenderer.RuntimeRect.empty();
        for (CompiledLayoutElement element : layout.elements()) {
            LayoutRuntimeRenderer.RuntimeRect rect = RENDERER.rectFor(layout, element, context);
            renderElement(graphics, element, rect, mouseX, mouseY);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private UiRenderProfile runtimeRenderProfile() {
        return layout.renderProfile().atScale(coordinateScale);
    }

    private void renderStage(GuiGraphicsExtractor graphics, LayoutRenderContext context) {
        int x = context.stageX();
        int y = context.stageY();
        int width = context.stageWidth();
        int height = context.stageHeight();
        if (!layout.backgroundColorNone()) {
            // The sprite skin is tried only when no material is set; if it draws, the plain fill
            // and the material path are both skipped.
            boolean spriteCenter = "none".equals(layout.backgroundMaterial()) && GuiSpriteComponentSkin.drawMainSurfaceCenter(
                    graphics,
                    runtimeRenderProfile(),
                    x,
                    y,
                    width,
                    height,
                    layout.backgroundColor());
            if (!spriteCenter) {
                if ("none".equals(layout.backgroundMaterial())) {
                    graphics.fill(x, y, x + width, y + height, layout.backgroundColor());
                } else {
                    GuiBackgroundRenderer.drawMaterial(graphics, x, y, width, height, layout.backgroundColor(), layout.backgroundMaterial());
                }
            }
        }
        // A blank path or a texture the loader cannot supply simply leaves the background image
        // out; crop values pass through only when the crop is enabled.
        if (!layout.backgroundImage().isBlank()) {
            Identifier texture = imageAssets.texture(layout.backgroundImage());
            if (texture != null) {
                LayoutCrop crop = layout.backgroundImageCrop();
                GuiImageAssetLoader.drawFittedWithEffects(
                        graphics,
                        texture,
                        x,
                        y,
                        width,
                        height,
                        imageAssets.size(layout.backgroundImage()),
                        crop.enabled(),
                        crop.x(),
                        crop.y(),
                        crop.width(),
                        crop.height(),
                        layout.backgroundImageFit(),
                        layout.backgroundImageOpacity(),
                        layout.backgroundBlur(),
                        coordinateScale);
            }
        }
        if (!layout.backgroundOverlayColorNone()) {
            graphics.fill(x, y, x + width, y + height, layout.backgroundOverlayColor());
        }
        // The sprite frame is preferred; a fixed grey outline is drawn only when the skin reports
        // it drew nothing.
        if (!layout.backgroundFrameNone()
                && !GuiSpriteComponentSkin.drawMainSurfaceFrame(graphics, runtimeRenderProfile(), x, y, width, height)) {
            graphics.outline(x, y, width, height, 0xFF4B5362);
        }
    }

    private void renderElement(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect,
            int mouseX, int mouseY) {
        // Any type ending in "_button" counts as a button; a textured surface also suppresses the
        // plain border drawn after the content.
        boolean hovered = inside(mouseX, mouseY, rect);
        boolean button = element.type().endsWith("_button");
        boolean textured = false;
        if (!element.fillNone()) {
            textured = GuiSpriteComponentSkin.drawComponentSurface(
                    graphics,
                    runtimeRenderProfile(),
                    element.type(),
                    rect.x(),
                    rect.y(),
                    rect.width(),
                    rect.height(),
                    element.fillColor(),
                    button,
                    button && hovered);
            if (!textured) {
                // Hover colour comes from the element's raw source key and falls back to the
                // normal fill when absent or not valid hex.
                int fill = button && hovered ? color(element.source(), "hoverFillColor", element.fillColor())
                        : element.fillColor();
                graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), fill);
            }
        }
        // All stat_* cases hand the same arguments to the content renderer; only stat_list
        // receives the real mouse position for hover, the others get 0,0.
        switch (element.type()) {
            case "stat_header" -> renderHeader(graphics, element, rect);
            case "stat_list" -> renderStats(graphics, element, rect, mouseX, mouseY);
            case "stat_points" -> renderPoints(graphics, element, rect);
            case "stat_description" -> renderDescription(graphics, element, rect);
            case "stat_increase_button" -> renderIncrease(graphics, element, rect);
            case "stat_close_button" -> renderClose(graphics, element, rect);
            case "image" -> renderImage(graphics, element, rect);
            default -> renderGeneric(graphics, element, rect);
        }
        // Border is drawn after the content so it stays on top of whatever the element rendered.
        if (!element.borderNone() && !textured) {
            int border = button && hovered ? color(element.source(), "hoverBorderColor", element.borderColor())
                    : element.borderColor();
            graphics.outline(rect.x(), rect.y(), rect.width(), rect.height(), border);
        }
    }

    private void renderHeader(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        content.render(graphics, font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderStats(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect,
            int mouseX, int mouseY) {
        content.render(graphics, font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), mouseX, mouseY);
    }

    private void renderPoints(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        content.render(graphics, font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderDescription(GuiGraphicsExtractor graphics, CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect) {
        content.render(graphics, font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderIncrease(GuiGraphicsExtractor graphics, CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect) {
        // Remembers where the increase button was drawn this frame so handleClick can test against
        // it.
        increaseRect = rect;
        content.render(graphics, font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderClose(GuiGraphicsExtractor graphics, CompiledLayoutElement element,
            LayoutRuntimeRenderer.RuntimeRect rect) {
        closeRect = rect;
        content.render(graphics, font, element, rect, snapshot, selectedId, result, runtimeRenderProfile(), 0, 0);
    }

    private void renderImage(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        // Reads "image" first and uses "imagePath" only when that is blank; no crop is applied,
        // and fit defaults to stretch.
        String path = firstNonBlank(string(element.source(), "image", ""), string(element.source(), "imagePath", ""));
        Identifier texture = imageAssets.texture(path);
        if (texture != null) {
            GuiImageAssetLoader.drawFitted(graphics, texture, rect.x(), rect.y(), rect.width(), rect.height(), imageAssets.size(path),
                    false, 0, 0, 0, 0, string(element.source(), "imageFit", "stretch"), coordinateScale);
        }
    }

    private void renderGeneric(GuiGraphicsExtractor graphics, CompiledLayoutElement element, LayoutRuntimeRenderer.RuntimeRect rect) {
        String text = string(element.source(), "text", "");
        // Text is translated only when the flag is true and there is text; it is inset 4 pixels
        // horizontally and 2 vertically, never shrinking below 1.
        if (bool(element.source(), "textTranslationKey", false) && !text.isBlank()) {
            text = I18n.get(text);
        }
        if (!text.isBlank()) {
            runtimeLabels.draw(graphics, font, element.id(), text, rect.x() + 4, rect.y() + 2, Math.max(1, rect.width() - 8),
                    Math.max(1, rect.height() - 4), element.textColor(), false, false, runtimeRenderProfile());
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleClick(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        // Release loaded textures before the base class closes the screen.
        imageAssets.clear();
        super.onClose();
    }

    /**
     * Priority order: label and row widgets consume the click first, then a left click on close,
     * then invest, then row selection; only left clicks reach the last three.
     */
    private boolean handleClick(double mouseX, double mouseY, int button) {
        if (runtimeLabels.clicked(mouseX, mouseY, button) || statRows.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, closeRect)) {
            onClose();
            return true;
        }
        JsonObject stat = selected();
        // Investing needs the selected stat to report canInvest as true; the request sends only
        // the id, and the local snapshot is not changed.
        if (button == 0 && stat != null && bool(stat, "canInvest", false) && inside(mouseX, mouseY, increaseRect)) {
            StatNetwork.invest(selectedId);
            return true;
        }
        if (button == 0) {
            // A negative index means no row was hit; a row without an id keeps the current
            // selection but still consumes the click.
            int index = statRows.at(mouseX, mouseY);
            List<JsonObject> stats = stats();
            if (index >= 0 && index < stats.size()) {
                selectedId = string(stats.get(index), "id", selectedId);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return handleDrag(mouseY, button);
    }

    private boolean handleDrag(double y, int button) {
        // Horizontal position is replaced with 0.0, so only the vertical coordinate reaches the
        // label group and the row list.
        return runtimeLabels.dragged(0.0, y, button) || statRows.mouseDragged(0.0, y, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return handleRelease(button);
    }

    private boolean handleRelease(int button) {
        // Non-short-circuit OR makes both release handlers run, so neither keeps a drag state when
        // the other consumed the release.
        return runtimeLabels.released(button) |
                statRows.mouseReleased(button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // Labels with overflow take the wheel first; the row list scrolls only when they did not.
        return runtimeLabels.wheelOverflow(x, y, dy) || statRows.wheel(x, y, dy);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Fits the stage inside a 10-pixel margin and clamps the scale to 0.2..1.0, so it never grows
     * past design size. A 400x300 stage in a 320x240 window: min(300/400, 220/300) ≈ 0.733, giving
     * 293x220 at (13, 10).
     */
    private LayoutRenderContext context(int mouseX, int mouseY) {
        int margin = 10;
        double scale = Math.min((double) (width - margin * 2) / layout.stageWidth(),
                (double) (height - margin * 2) / layout.stageHeight());
        scale = Math.max(0.2, Math.min(1.0, scale));
        int width = Math.max(1, (int) Math.round(layout.stageWidth() * scale));
        int height = Math.max(1, (int) Math.round(layout.stageHeight() * scale));
        return new LayoutRenderContext((this.width - width) / 2, (this.height - height) / 2, width, height,
                this.width, this.height, 1.0, mouseX, mouseY);
    }

    /**
     * Rebuilt from the snapshot on each call; a missing "stats" array yields an empty list and
     * non-object entries are skipped.
     */
    private List<JsonObject> stats() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : array(snapshot, "stats")) {
            if (element != null && element.isJsonObject()) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    /**
     * Linear scan by id; returns null when no stat matches, including when selectedId is empty and
     * no stat has an empty id.
     */
    private JsonObject selected() {
        for (JsonObject stat : stats()) {
            if (selectedId.equals(string(stat, "id", ""))) return stat;
        }
        return null;
    }

    /**
     * Keeps a matching selection, otherwise picks the first stat's id, or the empty string when
     * there are no stats.
     */
    private void ensureSelection() {
        if (selected() != null) return;
        List<JsonObject> stats = stats();
        selectedId = stats.isEmpty() ? "" : string(stats.get(0), "id", "");
    }

    private String costText(JsonObject stat) {
        if (integer(stat, "allocated", 0) >= integer(stat, "max", 99)) {
            return I18n.get("lorvifen.stat_runtime.maximum");
        }
        String provider = string(stat, "costProvider", "experience");
        String resource = switch (provider) {
            case "item" -> string(stat, "costItemId", "");
            case "currency" -> string(stat, "currencyId", "");
            default -> I18n.get("lorvifen.stat_builder.cost_provider.experience");
        };
        return I18n.get("lorvifen.stat_runtime.cost") + " " + longValue(stat, "nextCost", 0L)
                + "  |  " + I18n.get("lorvifen.stat_runtime.balance") + " " + longValue(stat, "balance", 0L)
                + (resource.isBlank() ? "" : "  " + resource);
    }

    private String translated(JsonObject object, String key, String flag) {
        String value = string(object, key, "");
        return LorvifenGameEditorText.translateIfKey(value,
                bool(object, flag, false) || LorvifenGameEditorText.looksLikeTranslationKey(value));
    }

    private boolean renderItem(GuiGraphicsExtractor graphics, String itemId, int x, int y, int size) {
        try {
            Identifier id = Identifier.tryParse(itemId);
            Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (item == null) return false;
            ItemRenderUtil.renderScaled(graphics, new ItemStack(item), x, y, size);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void centered(GuiGraphicsExtractor graphics, String value, LayoutRuntimeRenderer.RuntimeRect rect, int color) {
        int textHeight = EditorLabelUi.wrappedHeight(font, LorvifenGameEditorText.literal(value), Math.max(1, rect.width() - 18));
        int y = rect.y() + Math.max(2, (rect.height() - textHeight) / 2);
        runtimeLabels.draw(graphics, font, "button:" + rect.x() + ":" + rect.y(), value, rect.x() + 4, y,
                Math.max(1, rect.width() - 8), Math.max(1, rect.y() + rect.height() - y - 2), color, false, true,
                runtimeRenderProfile());
    }

    /**
     * A layout of any other GUI type is replaced by the registered default stat_allocation layout,
     * or by an empty object when none is registered.
     */
    private static CompiledLayout compile(String guiJson) {
        CompiledLayout result = LayoutCompiler.compile(parseObject(guiJson));
        if ("stat_allocation".equals(result.guiType())) {
            return result;
        }
        JsonObject fallback = GuiTypeRegistry.get("stat_allocation")
                .map(descriptor -> descriptor.defaultLayout())
                .orElse(new JsonObject());
        return LayoutCompiler.compile(fallback);
    }

    /**
     * Null input parses as an empty object; malformed JSON or a non-object root also yields an
     * empty object instead of throwing.
     */
    private static JsonObject parseObject(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "{}" : json);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /**
     * A missing key or JSON null gives the fallback, and so does any value Gson refuses to read as
     * a string.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Non-numeric values make getAsInt throw, which is caught and answered with the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts an optional '#'. Up to six hex digits get full alpha, so "#3A7BFF" becomes
     * 0xFF3A7BFF; longer values are taken as ARGB, so "803A7BFF" stays 0x803A7BFF. Values that do
     * not parse as hex return the fallback.
     */
    private static int color(JsonObject object, String key, int fallback) {
        String value = string(object, key, "");
        if (value.startsWith("#")) value = value.substring(1);
        try {
            long parsed = Long.parseLong(value, 16);
            return value.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static boolean inside(double x, double y, LayoutRuntimeRenderer.RuntimeRect rect) {
        return inside(x, y, rect.x(), rect.y(), rect.width(), rect.height());
    }

    /**
     * Half-open test on both axes; a rectangle with zero width or height never contains a point,
     * which is what keeps cleared hit areas inert.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        return width > 0 && height > 0 && x >= left && x < left + width && y >= top && y < top + height;
    }


    /**
     * Returns the first string unless it is null or blank, then the second, turning a null second
     * into an empty string.
     */
    private static String firstNonBlank(String first, String second) {
        return first == null || first.isBlank() ? second == null ? "" : second : first;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
