package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.lorvifen.gameeditor.api.client.EditorFlyoutUi;
import net.lorvifen.gameeditor.api.client.EditorMultilineScrollbar;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class TeleporterEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    private enum FlyoutMode { NONE, LOAD, IMPORT }
    private enum PickerMode {
        NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING,
        SOUND, IMPORT_COORDINATE
    }
    private enum ConditionScope { INTERACTION, DESTINATION }
    private enum ScrollTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITIONS, DESTINATION_CONDITIONS, COMMANDS, FILE, PICKER }
    private enum DragTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITION, DESTINATION_CONDITION }
    private static final class StyledButton {
        int x, y, width, height;
        String label;
        boolean active;
        private StyledButton(int x, int y, int width, int height, String label) {
            this(x, y, width, height, label, false);
        }
        private StyledButton(int x, int y, int width, int height, String label, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
        }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
        String label() { return label; }
        boolean active() { return active; }
    }
    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x, y, width, height;
        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
        MultiLineEditBox box() { return box; }
        int x() { return x; }
        int y() { return y; }
        int width() { return width; }
        int height() { return height; }
    }
    private record PickerEntry(String value, String label) {}
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final java.util.Map<StyledButton, Button> nativeFormButtons = new java.util.IdentityHashMap<>();
    private final List<HitRow> categoryRows = new ArrayList<>();
    /**
     * Category and destination checks are keyed by id string, so a check follows the id rather
     * than the object.
     */
    private final Set<String> checkedDestinations = new HashSet<>();
    private final Set<String> checkedCategories = new HashSet<>();
    /**
     * JsonElement equality compares content, so in a plain set two commands with the same text
     * would share one check mark. Here each check follows one element instance, and an element
     * replaced by a new instance is no longer checked.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> destinationRows = new ArrayList<>();
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();
    private String selectedCategory = "";
    private String selectedDestination = "";
    private int categoryScroll;
    private int destinationScroll;
    private int commandScroll;
    /**
     * -1 means no command is selected.
     */
    private int selectedCommandIndex = -1;
    private int fileScroll;
    private int pickerScroll;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    private int destinationConditionIndex;
    private boolean closeConfirmOpen;
    private boolean saveAsOpen;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private String selectedFile = "";
    /**
     * Set by clicks to "category", "destination", "command", "interaction" or "condition".
     */
    private String clipboardList = "category";
    private PickerMode pickerMode = PickerMode.NONE;
    /**
     * This uses the same identity rule as checkedCommands, so equal conditions in either scope are
     * checked separately.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private String pickerSelection = "";
    private ListViewport fileViewport;
    private ListViewport pickerViewport;
    private ListViewport categoryViewport;
    private ListViewport destinationViewport;
    private ListViewport interactionConditionViewport;
    private ListViewport destinationConditionViewport;
    private ListViewport commandViewport;
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    private int scrollbarGrabOffsetY;
    private DragTarget dragTarget = DragTarget.NONE;
    private double dragStartX;
    private double dragStartY;
    private boolean dragMoved;
    private boolean draggingDescriptionSelection;
    private ModalRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            // Each button is clipped by both form flows. The finally unclips them in reverse
            // order, so clip state stays nested even if drawing throws.
            boolean formClip = fullForms.clip(graphics, nativeFormButtons.get(button));
            boolean pickerClip = pickerForms.clip(graphics, nativeFormButtons.get(button));
            try {
                boolean hovered = inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
                // A button without a registered style draws with the ACTION role and its own
                // active flag. A button without a native counterpart counts as enabled.
                EditorFormStyle.State style = formStyles.get(button);
                EditorFormStyle.draw(
                        graphics,
                        font,
                        button.x,
                        button.y,
                        button.width,
                        button.height,
                        button.label,
                        style == null ? EditorFormStyle.Role.ACTION : style.role(),
                        style == null ? button.active : style.selected(),
                        nativeFormButtons.get(button) == null || nativeFormButtons.get(button).active,
                        hovered
                );
            } finally {
                pickerForms.unclip(graphics, pickerClip);
                fullForms.unclip(graphics, formClip);
            }
        }
    }
    /**
     * These return the fallback when the widget is null.
     */
    private static int widgetX(MultiLineEditBox widget, int fallback) { return widget == null ? fallback : widget.getX(); }
    private static int widgetY(MultiLineEditBox widget, int fallback) { return widget == null ? fallback : widget.getY(); }
    private static int widgetWidth(MultiLineEditBox widget, int fallback) { return widget == null ? fallback : widget.getWidth(); }
    private static int widgetHeight(MultiLineEditBox widget, int fallback) { return widget == null ? fallback : widget.getHeight(); }
    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }
    /**
     * A missing text field reads as empty text, with no lines and no selection.
     */
    private static String multilineTextValue(MultilineTextField field) { return field == null ? "" : field.value(); }
    private static Iterable<?> multilineTextLines(MultilineTextField field) { return field == null ? null : field.iterateLines(); }
    private static boolean multilineTextHasSelection(MultilineTextField field) { return field != null && field.hasSelection(); }
    private static Object multilineTextSelection(MultilineTextField field) { return field == null ? null : field.getSelected(); }
    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }
    private static int stringViewEnd(Object view) { return MultilineEditBoxAccess.endIndex(view); }
    private static double multilineScrollAmount(MultiLineEditBox box) { return MultilineEditBoxAccess.scrollAmount(box); }
    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }
    /**
     * Open dropdowns get the click before anything else on the screen.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        return EditorDropdownLayer.click(this, mx, my, button) || handleMouseClicked(mx, my, button);
    }
    /**
     * GuiComponentLabelViewport receives raw screen coordinates; everything after it works in
     * editor coordinates.
     */
    private boolean handleMouseClicked(double mx, double my, int button) {if(GuiComponentLabelViewport.clicked(this,mx,my,button))return true;mx=toEditorMouse(mx);my=toEditorMouse(my);
        if (pickerMode != PickerMode.NONE && pickerForms.click(mx, my, button)) return true;
        // While the alignment flyout is open it takes every click, hit or miss.
        if (textAlignment.isOpen()) return textAlignment.clickFlyout(mx, my, button);
        if (fullForms.allows(multilineFields.get("destination.description"), mx, my)
                && textAlignment.clickButton(mx, my, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        // An open text style menu likewise takes every click.
        if (textStyleRect != null) return handleTextStyleMenuClick(mx, my, button);
        if (button == 1 && openDescriptionTextStyleMenu(mx, my)) return true;
        if (button == 0 && beginDescriptionSelectionDrag(mx, my)) return true;
        // Order matters here. Description selection drag is tried before scrollbar drag, and
        // fullForms only gets the click when no flyout, picker, save-as or close confirmation is
        // open. While a picker is open every click is consumed; a left click on a row picks that
        // entry, and init rebuilds the screen.
        if (button == 0 && beginScrollbarDrag(mx, my)) return true;if(flyoutMode==FlyoutMode.NONE&&pickerMode==PickerMode.NONE&&!saveAsOpen&&!closeConfirmOpen&&fullForms.click(mx,my,button))return true;if(dispatchChildren(mx,my,button))return true;if(pickerMode!=PickerMode.NONE){if(button==0){List<PickerEntry>entries=pickerEntries();for(HitRow row:pickerRows)if(pickerForms.allows("picker-list",mx,my)&&row.contains(mx,my)&&row.index()>=0&&row.index()<entries.size()){pickerSelection=entries.get(row.index()).value();init();return true;}}return true;}
        // The load/import flyout also consumes every click, and a row click only sets selectedFile
        // without rebuilding.
        if (flyoutMode != FlyoutMode.NONE) { if (button == 0) { List<String> filtered = filteredFiles(); for (HitRow row : fileRows) if (row.contains(mx,my) && row.index()>=0 && row.index()<filtered.size()) { selectedFile = filtered.get(row.index()); return true; } } return true; }
        // The leftmost 28 pixels of a row toggle its check mark instead of selecting it.
        if(saveAsOpen||closeConfirmOpen)return true;if(button==0){List<JsonObject>categories=filteredCategories();for(HitRow row:categoryRows)if(fullForms.allows("category",mx,my)&&row.contains(mx,my)&&row.index()>=0&&row.index()<categories.size()){syncFields();clipboardList="category";String clickedCategory=TeleporterDocument.string(categories.get(row.index()),"id","");if(mx<row.x()+28){if(!checkedCategories.add(clickedCategory))checkedCategories.remove(clickedCategory);init();return true;}selectedCategory=clickedCategory;beginListDrag(DragTarget.CATEGORY,selectedCategory,-1,mx,my,row.index());init();return true;}
        // syncFields runs before the selection or check state changes, then init rebuilds the
        // screen from the new state. Selecting a destination resets the condition index to 0,
        // clears the command selection to -1 and scrolls commands to the top. clipboardList
        // records which list a click last targeted.
        List<JsonObject>destinations=filteredDestinations();for(HitRow row:destinationRows)if(fullForms.allows("destination",mx,my)&&row.contains(mx,my)&&row.index()>=0&&row.index()<destinations.size()){syncFields();clipboardList="destination";String clickedId=TeleporterDocument.string(destinations.get(row.index()),"id","");if(mx<row.x()+28){if(!checkedDestinations.add(clickedId))checkedDestinations.remove(clickedId);init();return true;}selectedDestination=clickedId;destinationConditionIndex=0;selectedCommandIndex=-1;commandScroll=0;beginListDrag(DragTarget.DESTINATION,selectedDestination,-1,mx,my,row.index());init();return true;}
        // The command check toggles by element identity; the element fetched again from
        // selectedDestination() is the same instance as in commands. The row index is bounded by
        // the current command array.
        JsonObject destination=selectedDestination();JsonArray commands=destination==null?null:TeleporterDocument.commands(destination);for(HitRow row:commandRows)if(fullForms.allows("command",mx,my)&&commands!=null&&row.contains(mx,my)&&row.index()>=0&&row.index()<commands.size()){syncFields();clipboardList="command";if(mx<row.x()+28){JsonElement target=TeleporterDocument.commands(selectedDestination()).get(row.index());if(!checkedCommands.add(target))checkedCommands.remove(target);init();return true;}selectedCommandIndex=row.index();init();return true;}
        // Condition rows get no index bounds check here, so conditionRows must match the current
        // condition arrays. Both toggling and selecting set clipboardList from the row's scope. A
        // condition drag is keyed by index with an empty id.
        for (ConditionHitRow row : conditionRows) if (fullForms.allows(row.scope() == ConditionScope.INTERACTION ? "interaction" : "conditions",mx,my)&&row.contains(mx,my)){syncFields();if(mx<row.x()+28){clipboardList=row.scope()==ConditionScope.INTERACTION?"interaction":"condition";JsonElement value=conditionValues(row.scope()).get(row.index());if(!checkedConditions.add(value))checkedConditions.remove(value);init();return true;}clipboardList=row.scope()==ConditionScope.INTERACTION?"interaction":"condition";selectCondition(row.scope(), row.index()); beginListDrag(row.scope()==ConditionScope.INTERACTION?DragTarget.INTERACTION_CONDITION:DragTarget.DESTINATION_CONDITION,"",row.index(),mx,my,row.index()); return true; }} return false; }
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (styleLabels.drag(toEditorMouse(mx), toEditorMouse(my), button)) return true;
        for (MultilineFieldStyle field : multilineFieldStyles) if (EditorMultilineScrollbar.dragged(field.box, toEditorMouse(mx), toEditorMouse(my), button)) return true;
        if (textAlignment.dragFlyout(toEditorMouse(mx), toEditorMouse(my), button)) return true;
        if (EditorDropdownLayer.drag(this, my)) return true;
        return handleMouseDragged(mx, my, button, dx, dy);
    }
    /**
     * Deltas are divided by renderScale because the position was converted to editor coordinates;
     * at scale 2, a 10-pixel move becomes 5. GuiComponentLabelViewport gets raw coordinates before
     * that conversion, and only the left button continues past it. A list drag does nothing until
     * EditorListDragUi.activated reports enough movement, so a short press stays a plain
     * selection.
     */
    private boolean handleMouseDragged(double mx, double my, int button, double dx, double dy) {if(GuiComponentLabelViewport.dragged(this,mx,my,button))return true;if(button!=0)return false;mx=toEditorMouse(mx);my=toEditorMouse(my);if(pickerForms.drag(mx,my,button))return true;if(fullForms.drag(mx,my,button))return true;if(textStyleRect!=null){updateTextStylePalette(mx,my);return true;}if(scrollbarDragging!=ScrollTarget.NONE){updateScrollbarFromMouse(my);return true;}if(dragTarget!=DragTarget.NONE){if(!dragMoved&&EditorListDragUi.activated(dragStartX,dragStartY,mx,my))dragMoved=true;if(dragMoved)updateListDrag(mx,my);return true;}if (draggingDescriptionSelection) { MultiLineEditBox box=multilineFields.get("destination.description"); return box!=null&&invokeMouseDragged(box,mx,my,button,dx/renderScale(),dy/renderScale()); } GuiEventListener focused=focusedWidget();return focused!=null&&invokeMouseDragged(focused,mx,my,button,dx/renderScale(),dy/renderScale());}
    /**
     * The |= keeps the loop from stopping at the first field, so every multiline scrollbar sees
     * the release and none stays in a drag state.
     */
    @Override public boolean mouseReleased(double mx, double my, int button) { if (styleLabels.release(button)) return true; boolean multilineUsed = false; for (MultilineFieldStyle field : multilineFieldStyles) multilineUsed |= EditorMultilineScrollbar.released(field.box, button); if (multilineUsed) return true; if (textAlignment.releaseFlyout(button)) return true; if (EditorDropdownLayer.release(this)) return true; return handleMouseReleased(mx, my, button); }
    private boolean handleMouseReleased(double mx, double my, int button) {
        if (pickerForms.release(button)) return true;
        // A list drag that moved applies its last position before finishing. Ending a scrollbar
        // drag also clears the grab offset.
        if(GuiComponentLabelViewport.released(this,button))return true;if(button!=0)return false;mx=toEditorMouse(mx);my=toEditorMouse(my);if(fullForms.release(button))return true;if(dragTarget!=DragTarget.NONE){if(dragMoved)updateListDrag(mx,my);finishListDrag();return true;}if(scrollbarDragging!=ScrollTarget.NONE){scrollbarDragging=ScrollTarget.NONE;scrollbarGrabOffsetY=0;return true;}if (draggingDescriptionSelection) { draggingDescriptionSelection=false;MultiLineEditBox box=multilineFields.get("destination.description");return box!=null&&invokeMouseReleased(box,mx,my,button); } GuiEventListener focused=focusedWidget();return focused!=null&&invokeMouseReleased(focused,mx,my,button);}
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (textStyleRect != null) { styleLabels.wheel(toEditorMouse(mx), toEditorMouse(my), sy); return true; }
        if (textAlignment.wheelFlyout(toEditorMouse(mx), toEditorMouse(my), sy)) return true;
        if (GuiComponentLabelViewport.wheel(this,mx,my,sy)) return true;
        if (EditorDropdownLayer.wheel(this, sy)) return true;
        // sy>0 maps to direction -1, so wheel-up moves toward the top. Each notch moves 30 pixels,
        // clamped to 0..maxScroll, and a null file viewport caps it at 0. For example, scroll 20
        // plus one notch up gives clamp(-10,0,max)=0. While the flyout is open, wheel outside its
        // list is swallowed. While a picker is open, wheel outside its list goes to pickerForms
        // and is still consumed. Otherwise the first viewport under the pointer wins, in the order
        // category, destination, interaction conditions, destination conditions, commands, and
        // fullForms comes last. After a change, populateCompleteRows rebuilds the hit rows for the
        // new offset.
        mx=toEditorMouse(mx);my=toEditorMouse(my);int direction=sy>0?-1:sy<0?1:0;if(direction==0)return false;if(textStyleRect!=null)return true;if(flyoutMode!=FlyoutMode.NONE){EditorFlyoutUi.LoadLayout layout=EditorFlyoutUi.jsonLoadLayout(editorWidth(),editorHeight());if(inside(mx,my,layout.listX(),layout.listY(),layout.listWidth(),layout.listHeight()))fileScroll=clamp(fileScroll+direction*30,0,fileViewport==null?0:fileViewport.maxScroll());else return true;populateCompleteRows();return true;}if(pickerMode!=PickerMode.NONE){if(pickerViewport!=null&&pickerForms.allows("picker-list",mx,my)&&pickerViewport.contains(mx,my))pickerScroll=clamp(pickerScroll+direction*30,0,pickerViewport.maxScroll());else{pickerForms.wheel(mx,my,sy);return true;}populateCompleteRows();return true;}if(categoryViewport!=null&&categoryViewport.contains(mx,my))categoryScroll=clamp(categoryScroll+direction*30,0,categoryViewport.maxScroll());else if(destinationViewport!=null&&destinationViewport.contains(mx,my))destinationScroll=clamp(destinationScroll+direction*30,0,destinationViewport.maxScroll());
else if(interactionConditionViewport!=null&&interactionConditionViewport.contains(mx,my))interactionConditionScroll=clamp(interactionConditionScroll+direction*30,0,interactionConditionViewport.maxScroll());
else if(destinationConditionViewport!=null&&destinationConditionViewport.contains(mx,my))destinationConditionScroll=clamp(destinationConditionScroll+direction*30,0,destinationConditionViewport.maxScroll());
else if(commandViewport!=null&&commandViewport.contains(mx,my))commandScroll=clamp(commandScroll+direction*30,0,commandViewport.maxScroll());else return fullForms.wheel(mx,my,sy);populateCompleteRows();return true;}
    /**
     * The dropdown layer sees keys first, matching the mouse handlers.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return EditorDropdownLayer.key(this, keyCode) || handleKeyPressed(keyCode, scanCode, modifiers); }
}
