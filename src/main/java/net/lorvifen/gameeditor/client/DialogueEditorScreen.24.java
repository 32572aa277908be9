package net.lorvifen.gameeditor.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.EditorResizeBarUi;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueDocumentService;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

/**
 * Dialogue editor screen working on a mutable draft document. Layout, widgets and highlights are
 * rebuilt by init() whenever the sidebar width changes.
 */
final class DialogueEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * Keyed by instance identity, because highlights define no equals and can share coordinates.
     */
    private final Map<ButtonHighlight, StyledButton> completeHighlightOwners = new IdentityHashMap<>();

    private final DialogueDocument draft;
    private final List<Label> labels = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<Label> scrollableLabels = new ArrayList<>();
    private final List<StyledButton> scrollableButtons = new ArrayList<>();
    private final List<GuiEventListener> scrollableWidgets = new ArrayList<>();
    private final Map<String, EditBox> boxes = new HashMap<>();
    private BlueprintRect blueprintGraphRect;
    private String clipboardList = "";
    private String clipboardOwner = "";
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private boolean setsCollapsed;
    private double blueprintZoom = 1.0;
    private int pageScroll;
    private int sidebarWidthPreference;
    private boolean draggingSidebarResize;
    private int sidebarResizeGrabOffsetX;
    private boolean sidebarResizeHasPendingNodeName;
    private String sidebarResizePendingNodeName = "";
    private long sidebarResizeLastLayoutNanos;

    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    private static final class Label {
        int x;
        int y;
        String text;
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            this(x, y, text, 0xD8DDE8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    private void drawDottedLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length < 1.0) return;
        double step = 8.0;
        // Places a 4x4 dot every 8 px from the start point. The end point gets a dot only when the
        // length is an exact multiple of 8. Lines shorter than 1 px draw nothing.
        for (double distance = 0.0; distance <= length; distance += step) {
            double ratio = distance / length;
            int x = (int) Math.round(x1 + dx * ratio);
            int y = (int) Math.round(y1 + dy * ratio);
            graphics.fill(x - 1, y - 1, x + 3, y + 3, color);
        }
    }

    private int blueprintScreenX(int worldX) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().left + 18 : graph.x;
        // Scales around the graph origin. With origin 100, world 150 and zoom 2.0, the result is
        // 100 + 100 = 200. Before the graph rect exists, the origin falls back to the layout
        // corner.
        return origin + (int) Math.round((worldX - origin) * blueprintZoom);
    }

    private int blueprintScreenY(int worldY) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().top + 74 : graph.y;
        return origin + (int) Math.round((worldY - origin) * blueprintZoom);
    }

    private int blueprintWorldSpan(int screenSpan) {
        // The returned span is never smaller than the screen span, and zoom is floored at 0.05 so
        // the division stays finite. A span of 40 gives 80 at zoom 0.5, but stays 40 at zoom 2.0.
        return Math.max(screenSpan, (int) Math.round(screenSpan / Math.max(0.05, blueprintZoom)));
    }

    private double blueprintWorldX(double screenX) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().left + 18 : graph.x;
        // Inverse of blueprintScreenX with the same origin fallback and zoom floor. At origin 100
        // and zoom 2.0, screen 200 maps back to world 150.
        return origin + (screenX - origin) / Math.max(0.05, blueprintZoom);
    }

    private double blueprintWorldY(double screenY) {
        BlueprintRect graph = blueprintGraphRect;
        int origin = graph == null ? layout().top + 74 : graph.y;
        return origin + (screenY - origin) / Math.max(0.05, blueprintZoom);
    }

    private void drawButtonHighlights(GuiGraphics graphics) {
        for (ButtonHighlight highlight : buttonHighlights) {
            drawHighlight(graphics, highlight);
        }
    }

    private void drawButtonHighlights(GuiGraphics graphics, Layout layout, boolean contentOnly) {
        for (ButtonHighlight highlight : buttonHighlights) {
            // Each highlight is drawn in exactly one pass. A true contentOnly draws only
            // highlights tied to scrollable buttons, and false draws all the others.
            if (isScrollableHighlight(highlight) == contentOnly) {
                drawHighlight(graphics, highlight);
            }
        }
    }

    private void drawHighlight(GuiGraphics graphics, ButtonHighlight highlight) {
        // With an owning button registered, the clip is derived from the button rather than from
        // the highlight rectangle.
        StyledButton owner = completeHighlightOwners.get(highlight);
        int clip = completeClip(graphics, owner == null ? highlight : owner.button);
        try {
            graphics.renderOutline(highlight.x - 2, highlight.y - 2, highlight.width + 4, highlight.height + 4, highlight.color);
            graphics.renderOutline(highlight.x - 3, highlight.y - 3, highlight.width + 6, highlight.height + 6, 0x884E8DFF);
        } finally {
            completeUnclip(graphics, clip);
        }
    }

    private void drawFixedLabels(GuiGraphics graphics, Layout layout) {
        for (Label label : labels) {
            if (!isScrollableLabel(label, layout)) {
                drawCompleteCaption(graphics, label);
            }
        }
    }

    private void drawContentLabels(GuiGraphics graphics, Layout layout) {
        for (Label label : labels) {
            if (isScrollableLabel(label, layout)) {
                drawCompleteCaption(graphics, label);
            }
        }
    }

    /**
     * The header stacks top-down: path text, compatibility heading, buttons (26), section tabs
     * (30), then a 24 px content header. Each step depends on the wrapped text height of the
     * previous one.
     */
    private int compatibilityTop(Layout layout) {
        int pathHeight = EditorLabelUi.height(
                font, LorvifenGameEditorText.literal(defaultSetFolder()), Math.max(24, layout.mainWidth - 40));
        return layout.top + 74 + pathHeight + 6;
    }

    private int compatibilityButtonsTop(Layout layout) {
        int headingHeight = EditorLabelUi.height(
                font, LorvifenGameEditorText.translatable("lorvifen.editor.ui.global_compatibility_72fa09"),
                Math.max(24, layout.mainWidth - 32));
        return compatibilityTop(layout) + headingHeight + 6;
    }

    private int sectionTabsTop(Layout layout) {
        return compatibilityButtonsTop(layout) + 26;
    }

    private int contentOriginTop(Layout layout) {
        return sectionTabsTop(layout) + 30;
    }

    private int contentBodyTop(Layout layout) {
        return contentOriginTop(layout) + 24;
    }

    private int contentPanelBottom(Layout layout) {
        return layout.top + layout.height - 12;
    }

    private boolean insideContentBody(double mouseX, double mouseY, Layout layout) {
        return mouseX >= layout.mainX && mouseX <= layout.mainX + layout.mainWidth
                && mouseY >= contentBodyTop(layout) && mouseY <= contentPanelBottom(layout);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Right and bottom edges are exclusive here, unlike BlueprintRect.contains and
        // insideContentBody.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isScrollableLabel(Label label, Layout layout) {
        return scrollableLabels.contains(label);
    }

    private boolean isScrollableButton(StyledButton button, Layout layout) {
        return scrollableButtons.contains(button);
    }

    /**
     * Highlights hold no reference to their button, so they are matched by geometry. A highlight
     * counts as scrollable when it lies within 2 px of a scrollable button's position and within 4
     * px of its width.
     */
    private boolean isScrollableHighlight(ButtonHighlight highlight) {
        for (StyledButton button : scrollableButtons) {
            if (Math.abs(button.x - highlight.x) <= 2
                    && Math.abs(button.y - highlight.y) <= 2
                    && Math.abs(button.width - highlight.width) <= 4) {
                return true;
            }
        }
        return false;
    }

    private boolean isScrollableWidget(GuiEventListener listener, Layout layout) {
        return scrollableWidgets.contains(listener);
    }

    private boolean isScrollableRect(int x, int y, int width, int height, Layout layout) {
        // pageScroll is added back to y, so the test uses the unscrolled position against the
        // content origin.
        return x + width >= layout.mainX && x <= layout.mainX + layout.mainWidth
                && y + pageScroll + height >= contentOriginTop(layout);
    }

    private void enableEditorScissor(GuiGraphics graphics, int x1, int y1, int x2, int y2) {
        // 에디터 좌표를 렌더 배율로 변환하고, 바깥쪽으로 반올림해 경계 픽셀이 잘리지 않게 한다.
        double scale = renderScale();
        // Edges are rounded outward, so boundary pixels are not clipped after scaling.
        graphics.enableScissor(
                (int) Math.floor(x1 * scale),
                (int) Math.floor(y1 * scale),
                (int) Math.ceil(x2 * scale),
                (int) Math.ceil(y2 * scale));
    }

    private void disableEditorScissor(GuiGraphics graphics) {
        graphics.disableScissor();
    }

    private Layout layout() {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // The editor is at least 640x360. On a smaller screen, left and top go negative, for
        // example a 600 wide screen gives left = -20.
        int width = Math.max(640, screenWidth - 12);
        int height = Math.max(360, screenHeight - 12);
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        // A collapsed sidebar is a fixed 30 px strip and ignores the stored preference.
        int sidebarWidth = setsCollapsed ? 30 : clampSidebarWidth(sidebarWidthPreference, width);
        int gap = 8;
        int mainX = left + 8 + sidebarWidth + gap;
        int mainWidth = left + width - 8 - mainX;
        return new Layout(left, top, width, height, sidebarWidth, mainX, mainWidth);
    }

    private int clampSidebarWidth(int requested, int editorWidth) {
        // Sidebar width stays between 136 and 420 and leaves 520 px for the main area where
        // possible. An editor 900 wide allows up to 380, and one below 656 allows only 136.
        int maxForScreen = Math.max(136, Math.min(420, editorWidth - 520));
        return clamp(DialogueEditorUiState.clamp(requested), 136, maxForScreen);
    }

    private BlueprintRect sidebarResizeRect(Layout layout) {
        return new BlueprintRect(
                layout.left + 8 + layout.sidebarWidth + 1,
                layout.top + 54,
                6,
                Math.max(24, layout.height - 70)
        );
    }

    private BlueprintRect dialogueSetsPanelRect(Layout layout) {
        return new BlueprintRect(
                layout.left + 8,
                layout.top + 50,
                layout.sidebarWidth,
                layout.height - 62
        );
    }

    private void updateSidebarResize(double mouseX, boolean force) {
        Layout current = layout();
        // Subtracting the grab offset keeps the bar at the same spot under the cursor where the
        // drag began.
        int requested = (int) Math.round(mouseX) - (current.left + 8) - sidebarResizeGrabOffsetX;
        int next = clampSidebarWidth(requested, current.width);
        if (next == sidebarWidthPreference) {
            return;
        }
        long now = System.nanoTime();
        // Applies the new width at most about once per 16 ms (16,000,000 ns) while dragging, since
        // each change calls init() and rebuilds every widget. A forced call skips the throttle,
        // but an unchanged width still returns early.
        if (!force && now - sidebarResizeLastLayoutNanos < 16_000_000L) {
            return;
        }
        sidebarResizeLastLayoutNanos = now;
        sidebarWidthPreference = next;
        init();
        // init() recreates the edit boxes, so a node name typed but not yet committed is put back
        // into the new "nodeName" box. Otherwise the rebuild would drop it.
        if (sidebarResizeHasPendingNodeName) {
            EditBox nodeName = boxes.get("nodeName");
            if (nodeName != null) {
                setBoxValue(nodeName, sidebarResizePendingNodeName);
            }
        }
    }

    private void drawSidebarResizeBar(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        if (setsCollapsed) {
            return;
        }
        BlueprintRect rect = sidebarResizeRect(layout);
        EditorResizeBarUi.draw(graphics, rect.x, rect.y, rect.width, rect.height, false, rect.contains(mouseX, mouseY), draggingSidebarResize);
    }

    private JsonObject currentNode() {
        return DialogueDocumentService.currentNode(draft);
    }

    private JsonObject nodeByName(String name) {
        return DialogueDocumentService.nodeByName(draft, name);
    }

    private String currentName() {
        return DialogueDocumentService.currentName(draft);
    }

    private List<String> nodeNames() {
        return DialogueDocumentService.nodeNames(draft);
    }

    private List<String> nodeNamesInSet(String setName) {
        return nodeNames();
    }

    private String nodeTypeLabel(JsonObject node) {
        return LorvifenGameEditorText.translate("lorvifen.dialogue_editor.node_type." + nodeType(node));
    }

    private String nodeType(JsonObject node) {
        return DialogueDocument.string(node, "type", "general");
    }

    private String speakerMode(JsonObject node) {
        String mode = DialogueDocument.string(node, "speakerMode", "").trim().toLowerCase(Locale.ROOT);
        // Any other or missing mode falls back to "custom" when a title is set, otherwise to
        // "npc".
        if (!"npc".equals(mode) && !"custom".equals(mode)) {
            // 사용자 지정 칭호가 있으면 사용자 지정, 아니면 NPC 이름으로 동작한다.
            return DialogueDocument.string(node, "title", "").isBlank() ? "npc" : "custom";
        }
        return mode;
    }

    private String speakerModeLabel(String mode) {
        return "npc".equals(mode) ? tr("npc_name", "NPC name") : tr("custom_title", "Custom title");
    }

    private void syncSpeakerFields(JsonObject node) {
        String mode = speakerMode(node);
        DialogueDocument.putString(node, "speakerMode", mode);
        if ("custom".equals(mode)) {
            DialogueDocument.putString(node, "title", fieldOr("nodeTitle", DialogueDocument.string(node, "title", "")));
        } else if (!node.has("title")) {
            DialogueDocument.putString(node, "title", "");
        }
        // Rewrites the flag as an explicit boolean, defaulting to false.
        node.addProperty("titleTranslationKey", DialogueDocument.bool(node, "titleTranslationKey", false));
    }

    private String currentSetName() {
        String selectedRaw = DialogueDocument.string(draft.root(), "selectedSetScope", "");
        if (!selectedRaw.isBlank()) return sanitizeSetName(selectedRaw);
        // sanitizeSetName never returns blank, so the first node in key order always decides the
        // set when no scope is selected. "default_set" is returned only when there are no nodes.
        for (String name : draft.nodes().keySet()) {
            String fromNode = sanitizeSetName(setNameOf(nodeByName(name)));
            if (!fromNode.isBlank()) return fromNode;
        }
        return "default_set";
    }

    private String setNameOf(JsonObject node) {
        return DialogueDocument.string(DialogueDocument.object(node, "meta"), "setName", "default_set");
    }

    private String uniqueNodeName(String preferred) {
        String base = sanitizeName(preferred);
        if (base.isBlank()) base = "dialogue";
        JsonObject nodes = draft.nodes();
        if (!nodes.has(base)) return base;
        // The suffix search starts at the node count plus one, and never below 2. With 3 nodes and
        // "dialogue" taken, "dialogue_4" is tried first.
        int index = Math.max(2, nodes.size() + 1);
        String next;
        do {
            next = base + "_" + index++;
        } while (nodes.has(next));
        return next;
    }

    private void addNode(String type) {
        JsonObject nodes = draft.nodes();
        String setName = currentSetName();
        String existingStart = findStartNodeName(setName);
        // A set holds one start node, so asking for another selects the existing one.
        if ("start".equals(type) && existingStart != null) {
            draft.root().addProperty("current", existingStart);
            resetNestedSelection();
            return;
        }
        String base = "start".equals(type) ? "start" : "dialogue";
        String name = uniqueNodeName(base);
        nodes.add(name, DialogueDocument.defaultNode(type, setName));
        draft.root().addProperty("current", name);
        // Runs after insertion so the new node is included in the single-start pass and the
        // set-name stamping.
        enforceSingleStart();
        resetNestedSelection();
    }

    private void selectOrCreateStart() {
        String startName = findStartNodeName(currentSetName());
        if (startName != null) {
            draft.root().addProperty("current", startName);
            resetNestedSelection();
            return;
        }
        addNode("start");
    }

    private void deleteCurrentNode() {
        JsonObject nodes = draft.nodes();
        // The last remaining node is never deleted.
        if (nodes.size() <= 1) return;
        String current = currentName();
        nodes.remove(current);
        List<String> names = nodeNames();
        String next = names.isEmpty() ? "start" : names.get(0);
        draft.root().addProperty("current", next);
        resetNestedSelection();
    }

    private void renameCurrentNode(String rawName) {
        String nextName = sanitizeName(rawName);
        String oldName = currentName();
        JsonObject nodes = draft.nodes();
        // Blank names, unchanged names and names already in use are ignored without any change.
        if (nextName.isBlank() || oldName.equals(nextName) || nodes.has(nextName)) return;
        // The nodes object is rebuilt instead of being re-keyed in place, so the renamed node
        // keeps its position in the key order.
        JsonObject replacement = new JsonObject();
        for (String key : nodes.keySet()) {
            replacement.add(oldName.equals(key) ? nextName : key, nodes.get(key));
        }
        draft.root().add("nodes", replacement);
        draft.root().addProperty("current", nextName);
        // Only route "goto" fields and choice actions of type "goto" are rewritten. Other string
        // references to the old name stay unchanged.
        updateReferences(oldName, nextName);
    }

    private void toggleCurrentNodeType() {
        JsonObject node = currentNode();
        String next = "start".equals(nodeType(node)) ? "general" : "start";
        String existingStart = findStartNodeName(currentSetName());
        // Another start node in the set is demoted first, so the current node becomes the only
        // start.
        if ("start".equals(next) && existingStart != null && !existingStart.equals(currentName())) {
            nodeByName(existingStart).addProperty("type", "general");
        }
        node.addProperty("type", next);
        // A start node always gets at least one empty route.
        if ("start".equals(next) && DialogueDocument.array(node, "routes").size() == 0) {
            DialogueDocument.array(node, "routes").add(DialogueDocument.defaultRoute(""));
        }
        enforceSingleStart();
        draft.clamp();
    }

    /**
     * Keeps at most one start node. A node literally named "start" wins if its type is start,
     * otherwise the first start node in key order. Every other start node is demoted to general
     * and its routes are cleared. Every node is also stamped with the current set name.
     */
    private void enforceSingleStart() {
        JsonObject nodes = draft.nodes();
        String setName = currentSetName();
        String keep = null;
        if (nodes.has("start")) {
            JsonObject start = nodeByName("start");
            if ("start".equals(nodeType(start))) keep = "start";
        }
        for (String name : new ArrayList<>(nodes.keySet())) {
            JsonObject node = nodeByName(name);
            DialogueDocument.object(node, "meta").addProperty("setName", setName);
            if (keep == null && "start".equals(nodeType(node))) {
                keep = name;
                if (DialogueDocument.array(node, "routes").size() == 0) {
                    DialogueDocument.array(node, "routes").add(DialogueDocument.defaultRoute(""));
                }
            }
        }
        for (String name : new ArrayList<>(nodes.keySet())) {
            JsonObject node = nodeByName(name);
            if (!"start".equals(nodeType(node)) || name.equals(keep)) continue;
            node.addProperty("type", "general");
            JsonArray routes = DialogueDocument.array(node, "routes");
            while (routes.size() > 0) routes.remove(0);
        }
    }

    /**
     * Prefers the node named "start" when it is a start node in the given set. Otherwise returns
     * the first match in key order, or null when the set has none.
     */
    private String findStartNodeName(String setName) {
        JsonObject nodes = draft.nodes();
        if (nodes.has("start") && "start".equals(nodeType(nodeByName("start")))
                && setName.equals(setNameOf(nodeByName("start")))) {
            return "start";
        }
        for (String name : nodes.keySet()) {
            JsonObject node = nodeByName(name);
            if ("start".equals(nodeType(node)) && setName.equals(setNameOf(node))) return name;
        }
        return null;
    }

    private void updateReferences(String oldName, String nextName) {
        for (String nodeName : draft.nodes().keySet()) {
            JsonObject node = nodeByName(nodeName);
            for (JsonElement routeElement : DialogueDocument.array(node, "routes")) {
                if (!routeElement.isJsonObject()) continue;
                JsonObject route = routeElement.getAsJsonObject();
                if (oldName.equals(DialogueDocument.string(route, "goto", ""))) {
                    route.addProperty("goto", nextName);
                }
            }
            for (JsonElement choiceElement : DialogueDocument.array(node, "choice")) {
                if (!choiceElement.isJsonObject()) continue;
                JsonArray actions = DialogueDocument.array(choiceElement.getAsJsonObject(), "actions");
                for (JsonElement actionElement : actions) {
                    if (!actionElement.isJsonObject()) continue;
                    JsonObject action = actionElement.getAsJsonObject();
                    if ("goto".equals(DialogueDocument.string(action, "type", ""))
                            && oldName.equals(DialogueDocument.string(action, "value", ""))) {
                        action.addProperty("value", nextName);
                    }
                }
            }
        }
    }

    private JsonObject selectedChoice() {
        JsonArray choices = DialogueDocument.array(currentNode(), "choice");
        if (choices.size() == 0) return null;
        // Stores the clamped index back, so later edits use the same in-range choice.
        choiceIndex = clampIndex(choiceIndex, choices.size());
        return choiceAt(choices, choiceIndex);
    }

    private JsonObject choiceAt(JsonArray choices, int index) {
        return DialogueDocumentService.choiceAt(choices, index);
    }

    private JsonObject conditionAt(JsonArray conditions, int index) {
        return DialogueDocumentService.conditionAt(conditions, index);
    }

    private JsonObject objectAt(JsonArray array, int index, JsonObject fallback) {
        return DialogueDocumentService.objectAt(array, index, fallback);
    }

    /**
     * The set registry is replaced by a single entry, and every node's meta.setName is rewritten
     * to match.
     */
    private void ensureSet(String rawName) {
        String name = sanitizeSetName(rawName);
        draft.root().addProperty("selectedSetScope", name);
        JsonArray sets = DialogueDocument.array(draft.root(), "setRegistry");
        while (sets.size() > 0) sets.remove(0);
        sets.add(name);
        for (String nodeName : draft.nodes().keySet()) {
            DialogueDocument.object(nodeByName(nodeName), "meta").addProperty("setName", name);
        }
    }

    private void normalizeSingleSet() {
        // 문서 전체를 현재 세트 하나로 맞춘다.
        ensureSet(currentSetName());
    }

    private static String sanitizeSetName(String rawName) {
        String name = setFolderName(rawName);
        return name.isBlank() ? "default_set" : name;
    }

    private String setSummary() {
        return currentSetName();
    }

    /**
     * The clipboard is cleared along with the indexes, because both refer to entries of the
     * previously selected node.
     */
    private void resetNestedSelection() {
        clipboardList = "";
        clipboardOwner = "";
        nodeConditionIndex = 0;
        routeIndex = 0;
        routeConditionIndex = 0;
        choiceIndex = 0;
        choiceConditionIndex = 0;
        actionIndex = 0;
    }

    /**
     * Any owner other than "node" or "route" uses the choice condition index.
     */
    private int conditionIndex(String owner) {
        return switch (owner) {
            case "node" -> nodeConditionIndex;
            case "route" -> routeConditionIndex;
            default -> choiceConditionIndex;
        };
    }

}
