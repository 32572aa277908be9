package net.lorvifen.gameeditor.client;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.DrmCustomBackgroundScreen;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorHoverTextController;
import net.lorvifen.gameeditor.api.client.EditorJsonViewer;
import net.lorvifen.gameeditor.api.client.EditorLabelList;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.layout.LabelFlowLayout;
import net.lorvifen.gameeditor.text.TextBoxAlignment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final java.util.List<String> files = new ArrayList<>();
    private final java.util.List<String> guiFiles = new ArrayList<>();
    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final EditorHoverTextController hoverText = new EditorHoverTextController();
    private final java.util.List<StyledButton> styledButtons = new ArrayList<>();
    private final java.util.List<FieldStyle> fieldStyles = new ArrayList<>();
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private EditorOwnerTextFlow activeLabels = baseLabels;
    private final Map<String, EditorLabelList> completeEditPages = new LinkedHashMap<>();
    private EditorLabelList completeEdit = new EditorLabelList();
    /**
     * Keys are compared by identity, so alignmentKey, a plain Object, matches only itself.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Object alignmentKey = new Object();
    private int completeCaptionSequence;
    private EditorOwnerFormFlow.Rect messageRect;
    private MultiLineEditBox messageBox;
    private String loadedFile = "sample_message.json";
    private String page = "message";
    private String selectFlyoutKey = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private int loadScroll;
    private int loadScrollbarGrabOffsetY;
    private boolean guiFindOpen;
    private String guiFindSearch = "";
    private int guiFindScroll;
    private int guiFindScrollbarGrabOffsetY;
    private int selectedGuiFile;
    private boolean saveAsOpen;
    private int selectedFile;
    private BlueprintRect selectFlyoutRect;
    private BlueprintRect textStyleBoldRect;
    private BlueprintRect textStyleItalicRect;
    private BlueprintRect textStyleUnderlineRect;
    private BlueprintRect textStyleStrikeRect;
    private BlueprintRect textStyleApplyRect;
    private BlueprintRect textStyleClearRect;
    private BlueprintRect textStyleCloseRect;
    private int textStyleR = 255;
    private int textStyleG = 255;
    private int textStyleB = 255;
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
                                 int rightW) {}

    /**
     * The fields stay mutable because layout callbacks move the box and store its new position
     * here.
     */
    private static final class FieldStyle {
        EditBox box; int x; int y; int width; int height;
        private FieldStyle(EditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        EditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }

    private record BlueprintRect(int x, int y, int width, int height) { boolean contains(double mx, double my) { return inside(mx, my, x, y, width, height); } }


    private void renderTextStyleButtonTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Regions are rebuilt on every render so tooltips follow the current button rectangles.
        hoverText.clearRegions();
        addTextStyleHover(textStyleBoldRect, "lorvifen.editor.hover.text_style.bold");
        addTextStyleHover(textStyleItalicRect, "lorvifen.editor.hover.text_style.italic");
        addTextStyleHover(textStyleUnderlineRect, "lorvifen.editor.hover.text_style.underline");
        addTextStyleHover(textStyleStrikeRect, "lorvifen.editor.hover.text_style.strikethrough");
        addTextStyleHover(textStyleApplyRect, "lorvifen.editor.hover.text_style.apply");
        addTextStyleHover(textStyleClearRect, "lorvifen.editor.hover.text_style.clear");
        addTextStyleHover(textStyleCloseRect, "lorvifen.editor.hover.text_style.close");
        hoverText.render(graphics, font, mouseX, mouseY, editorWidth(), editorHeight(), false);
    }

    private void addTextStyleHover(BlueprintRect rect, String key) {
        // Rectangles not laid out yet are skipped, so hover regions exist only for buttons that
        // were placed.
        if (rect == null) return;
        hoverText.addRegion(rect.x(), rect.y(), rect.width(), rect.height(),
                () -> LorvifenGameEditorText.translateIfKey(key, true));
    }

    /**
     * Clamping keeps each channel to two hex digits even when a stored value is out of range.
     */
    private String textStyleHexColor() {
        return String.format(java.util.Locale.ROOT, "#%02X%02X%02X",
                clamp(textStyleR, 0, 255), clamp(textStyleG, 0, 255), clamp(textStyleB, 0, 255));
    }

    private int textStyleReadableTextColor() {
        int r = clamp(textStyleR, 0, 255);
        int g = clamp(textStyleG, 0, 255);
        int b = clamp(textStyleB, 0, 255);
        // Perceived brightness decides between dark and white text.
        int luminance = (int) ((0.299F * r) + (0.587F * g) + (0.114F * b));
        // A luminance above 150 gives dark text, otherwise white. For example, pure yellow (255,
        // 255, 0) gives 225, so the text is dark.
        return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
    }

    private int textStyleColorFromPalette(int x, int y, int width, int height) {
        // Math.max(1, width - 1) prevents division by zero when width is 1, and the last column
        // maps to hue 1.0.
        float hue = clampFloat((float) x / (float) Math.max(1, width - 1), 0.0F, 1.0F);
        float vertical = clampFloat((float) y / (float) Math.max(1, height - 1), 0.0F, 1.0F);
        // At the bottom row, saturation falls to 0.38 and value to 0.72, so lower rows give paler,
        // darker colours.
        float saturation = 1.0F - vertical * 0.62F;
        float value = 1.0F - vertical * 0.28F;
        return textStyleHsvToRgb(hue, saturation, value);
    }

    private int textStyleHsvToRgb(float hue, float saturation, float value) {
        // Taking hue % 1 wraps hue 1.0 back to 0, so the sector stays in 0..5 for hue in [0, 1],
        // and the default case covers sector 5.
        float h = (hue % 1.0F) * 6.0F;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - fraction * saturation);
        float t = value * (1.0F - (1.0F - fraction) * saturation);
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
        // The result is packed as 0xRRGGBB with no alpha byte.
        return (clamp(Math.round(r * 255.0F), 0, 255) << 16)
                | (clamp(Math.round(g * 255.0F), 0, 255) << 8)
                | clamp(Math.round(b * 255.0F), 0, 255);
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Only exactly six hex digits, with an optional leading #, are accepted. Null, "#FFF" or
     * non-hex text return the fallback.
     */
    private static int parseEditorHexColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        if (clean.length() != 6) return fallback;
        try {
            return Integer.parseInt(clean, 16) & 0x00FFFFFF;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private void drawLoadOverlay(GuiGraphics graphics) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.drawShell(graphics, layout);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.load_remnant_msg_json_f3d37f"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.choose_a_message_json_7e6aac"), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // The search text is reread from the field on every draw, so filtering follows typing
        // without a separate change event.
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        drawCompleteFiles(graphics, false);
    }

    private void drawGuiFindOverlay(GuiGraphics graphics) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        EditorJsonViewer.drawShell(graphics, layout);
        remnantCaption(graphics, translated("screen.lorvifen_rpg_maker.remnant.picker.gui", "Select Remnant Message GUI JSON"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
        remnantCaption(graphics, translated("screen.lorvifen_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder."), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
        drawCompleteFiles(graphics, true);
    }

    private EditorJsonViewer.View<String> loadView() {
        return EditorJsonViewer.view(files, rawFieldOr("loadSearch", loadSearch), value -> value, selectedFile, loadScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
    }

    private void updateLoadScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        // Subtracting the grab offset keeps the thumb from jumping so that its top lands under the
        // cursor.
        loadScroll = EditorJsonViewer.scrollFromMouse(layout, loadView().total(), mouseY, loadScrollbarGrabOffsetY);
    }

    private EditorJsonViewer.View<String> guiFindView() {
        return EditorJsonViewer.view(guiFiles, rawFieldOr("guiFindSearch", guiFindSearch), value -> value, selectedGuiFile, guiFindScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
    }

    private void updateGuiFindScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        guiFindScroll = EditorJsonViewer.scrollFromMouse(layout, guiFindView().total(), mouseY, guiFindScrollbarGrabOffsetY);
    }

    private void drawSaveAsOverlay(GuiGraphics graphics) {
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        drawModal(graphics, saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.save_remnant_msg_as_2ddac6"), saveAs.titleX(), saveAs.titleY(), completeCaptionWidth(saveAs.titleX()), 0xFFA7FF70, false);
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.editor.ui.file_name_09979a"), saveAs.nameLabelX(), saveAs.nameLabelY(), completeCaptionWidth(saveAs.nameLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        remnantCaption(graphics, LorvifenGameEditorText.translate("lorvifen.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(), completeCaptionWidth(saveAs.pathLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // The preview shows the typed name, defaulting to the loaded file without its extension,
        // with .json added back.
        String path = "remnant_msg/messages/" + ensureJson(rawFieldOr("saveAs", stripJson(loadedFile)));
        // The path width is rounded down to a multiple of 6, with a minimum of 12. For example, a
        // width of 100 gives 16 * 6 = 96.
        remnantCaption(graphics, path, saveAs.pathX(), saveAs.pathY(), Math.max(12, Math.max(12, saveAs.pathWidth() / 6) * 6), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Controls registered as popup keys in the last prepare pass belong to the popup flow, and
     * everything else belongs to the base flow.
     */
    private EditorOwnerTextFlow nativeLabels(Object key) { return popupNativeKeys.contains(key) ? popupLabels : baseLabels; }

    private void prepareCompleteRemnant() {
        // Each page keeps its own label list, so switching pages and back reuses the same list.
        completeEdit = completeEditPages.computeIfAbsent(page, key -> new EditorLabelList());
        popupNativeKeys.clear();
        // While any overlay is open, the base flow is left as it was, and every field and button
        // is routed to the popup flow instead.
        boolean blocking = guiFindOpen || loadOpen || saveAsOpen;
        RemnantLayout l = remnantLayout();
        if (!blocking) {
            baseLabels.reset("remnant:" + page);
            baseLabels.region(l.leftX() + 8, l.top() + 8, l.leftW() - 16, l.bottom() - l.top() - 16);
            if (hasEditableListPage()) {
                baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom() - l.top() - 16);
                baseLabels.region(l.mainX() + 8, l.top() + 70, 180, l.bottom() - l.top() - 78);
                baseLabels.region(l.mainX() + 196, l.top() + 70, l.mainW() - 204, l.bottom() - l.top() - 78);
            } else baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom() - l.top() - 16);
        }
        // The key changes whenever any overlay opens or closes or the flyout key changes, so the
        // popup flow restarts its layout on each of those switches.
        popupLabels.reset("remnant.popup:" + loadOpen + ":" + guiFindOpen + ":" + saveAsOpen + ":" + selectFlyoutKey);
        if (selectFlyoutRect != null) { BlueprintRect r = selectFlyoutRect; popupLabels.region(r.x()+8,r.y()+8,r.width()-16,r.height()-16); }
        for (FieldStyle f : fieldStyles) {
            // A field counts as part of the flyout when its top-left corner lies inside the flyout
            // rectangle. Its size is not checked.
            boolean popup = blocking || (selectFlyoutRect != null && selectFlyoutRect.contains(f.x, f.y));
            EditorOwnerTextFlow flow = popup ? popupLabels : baseLabels;
            if (popup) popupNativeKeys.add(f.box);
            // The callback writes the placed position back into the FieldStyle, so the next pass
            // starts from where the flow put the box.
            flow.nativeControl(f.box,f.x,f.y,f.width,f.height,f.height,"", r1 -> { f.x=r1.x(); f.y=r1.y(); f.height=r1.height(); EditorOwnerFormFlow.widget(f.box,r1); });
        }
        for (StyledButton button : styledButtons) {
            boolean popup = blocking || (selectFlyoutRect != null && selectFlyoutRect.contains(button.x, button.y));
            if (popup) popupNativeKeys.add(button.button);
            // The popup key is recorded before this check, so buttons above y 50 still count as
            // popup controls for routing even though they are never placed in a flow.
            if (button.y < 50) continue;
            EditorFormStyle.State style = formStyles.get(button);
            EditorFormStyle.Role role = button.switchStyle ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role();
            int h = EditorFormStyle.height(font, button.label, button.width, role);
            (popup?popupLabels:baseLabels).nativeControl(button.button,button.x,button.y,button.width,20,h,button.label,r1 -> { button.x=r1.x(); button.y=r1.y(); button.height=r1.height(); EditorOwnerFormFlow.widget(button.button,r1); });
        }
        if (!blocking && messageBox != null) {
            // The lambda captures this local, not the field, so the callback moves the box that
            // was registered even if messageBox is replaced later.
            GuiEventListener retainedMessageBox = messageBox;
            int x = widgetX(messageBox,0), y = widgetY(messageBox,0), w = widgetWidth(messageBox,120), h = widgetHeight(messageBox,48);
            messageRect = new EditorOwnerFormFlow.Rect(x,y,w,h);
            baseLabels.nativeControl(messageBox,x,y,w,h,h,"", r1 -> { messageRect=r1; EditorOwnerFormFlow.widget(retainedMessageBox,r1); });
            // This places the alignment button above the message box, with its right edge 6 px
            // past the box's right edge. For example, with x 40, w 200 and a 20x14 button, it sits
            // at (226, y - 20).
            baseLabels.nativeControl(alignmentKey,x+w+6-EditorTextAlignmentControl.buttonWidth(),y-6-EditorTextAlignmentControl.buttonHeight(),EditorTextAlignmentControl.buttonWidth(),EditorTextAlignmentControl.buttonHeight(),EditorTextAlignmentControl.buttonHeight(),"", r1 -> textAlignmentControl.move(TextBoxAlignment.key("message"), r1.x(), r1.y()));
        }
    }

    /**
     * This returns the width from x to the right edge of the region x falls in, never below 12.
     * For example, with mainX 100, mainW 300 and x 120, it gives 100 + 300 - 16 - 120 = 264.
     */
    private int completeCaptionWidth(int x) {
        if (activeLabels == popupLabels) {
            if (selectFlyoutRect != null) return Math.max(12, selectFlyoutRect.x() + selectFlyoutRect.width() - 12 - x);
            EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
            return Math.max(12, l.x() + l.width() - 16 - x);
        }
        RemnantLayout l = remnantLayout();
        if (x < l.mainX()) return Math.max(12, l.leftX() + l.leftW() - 12 - x);
        // On editable list pages, the main area splits at mainX + 196, and captions in the left
        // column stop at mainX + 190.
        if (hasEditableListPage() && x < l.mainX() + 196) return Math.max(12, l.mainX() + 190 - x);
        return Math.max(12, l.mainX() + l.mainW() - 16 - x);
    }

    private void remnantCaption(GuiGraphics graphics, Object value, int x, int y, int width, int color, boolean shadow) {
        String text = value instanceof Component component ? component.getString() : String.valueOf(value);
        // The counter makes every caption key unique, so a key depends on how many captions were
        // drawn before it.
        String key = "remnant.caption:" + completeCaptionSequence++;
        // Captions above the content top, in the bottom 28 px, or on an open overlay bypass the
        // flow and are drawn directly.
        if (y < remnantLayout().top() || y >= editorHeight() - 28 || (activeLabels == popupLabels && (loadOpen || guiFindOpen || saveAsOpen))) {
            GuiComponentLabelViewport.draw(graphics,font,key,text,x,y,Math.max(12,width),18,color,1.0F,false,null);
        } else activeLabels.text(key,font,text,x,y,Math.max(12,width),color,shadow,false);
    }

    private void completeRowHits(java.util.List<HitRow> out, EditorLabelList list, EditorOwnerFormFlow.Rect rect, java.util.List<Integer> sources) {
        out.clear();
        // The sources list maps a visible row index back to the original entry. Null means the row
        // index already is the entry index. Each hit carries the rect's top and bottom for
        // clipping.
        for (LabelFlowLayout.Cell row : list.visibleRows()) out.add(new HitRow(row.x(),row.y(),row.width(),row.height(), sources == null ? row.index() : sources.get(row.index()), rect.y(), rect.y()+rect.height()));
    }

}
