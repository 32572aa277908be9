/*
 * Hub screen for one NPC. The first init asks the server for binding states, then builds one row
 * per registered apply target and a line of NPC tool buttons. While picking is set, it builds a
 * scrolling list of server JSON paths instead. Binding states come in through
 * receiveApplyBindingStates and receiveEditorActionResult, and each rebuilds the widgets. JSON
 * paths are read back from ClientServerJsonListCache, and tick retries the list request while the
 * picker is open. Bind and unbind keep the returned request id, so only the matching result sets
 * the status line. Closing the hub releases the editor on the server.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.ApplyBindingState;
import net.lorvifen.gameeditor.api.client.ApplyTargetDescriptor;
import net.lorvifen.gameeditor.api.client.ApplyTargetRegistry;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.gameeditor.api.client.NpcToolDescriptor;
import net.lorvifen.gameeditor.api.client.NpcToolRegistry;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import org.lwjgl.glfw.GLFW;

/**
 * Apply UI: the hub of one NPC. Lists every apply target with its bound state and the NPC tools,
 * opens their editors, binds a server JSON file to a target (or unbinds it) through the
 * acknowledged editor actions, and clears the NPC's dialogue or shop. While a target's JSON list
 * is open, the rows give way to that list.
 */
final class NpcApplyTargetScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
    /**
     * init places buttons with this step and render places state text with it. Both walk
     * ApplyTargetRegistry.all() in the same order, so each state label lines up with its target's
     * row.
     */
    private static final int ROW_HEIGHT = 26;
    /**
     * Used for state text that is not blank. UNBOUND_COLOR is used for "not bound" and for the
     * picker's loading and empty messages.
     */
    private static final int BOUND_COLOR = 0x7CFF8A;
    private static final int UNBOUND_COLOR = 0x9AA3B2;

    private final int npcId;
    /**
     * openEditor hands every editor its own copy() of this document rather than the field itself.
     */
    private final DialogueDocument document;
    /** The shop editor fetches the stored shop itself, so only whether one is bound is kept. */
    private final boolean shopBound;
    /**
     * Keeps per-kind timing and completion of the JSON list request. tick and render consult it,
     * and openPicker resets it for the chosen kind.
     */
    private final JsonListRequestState listRequests = new JsonListRequestState();
    /**
     * Replaced wholesale by each incoming state list and never edited in place. It starts empty,
     * so every target reads as none until the server answers.
     */
    private List<ApplyBindingState> states = List.of();
    /**
     * init runs again on every rebuildWidgets and resize, so this flag keeps the state request to
     * one send per screen.
     */
    private boolean statesRequested;
    /**
     * When not null, init builds the path list for this target and render draws the picker heading
     * and loading text.
     */
    private ApplyTargetDescriptor picking;
    /**
     * Index of the first path shown. mouseScrolled may push it out of range, and init clamps it
     * back.
     */
    private int pickScroll;
    /**
     * Set to -1 when no acknowledged action is awaited, so results of other requests update the
     * states but leave the status text alone.
     */
    private long pendingRequestId = -1L;
    /**
     * Shown at the panel's bottom left when not blank.
     */
    private String status = "";

    NpcApplyTargetScreen(int npcId, DialogueDocument document, ShopDocument shopDocument, boolean shopBound) {
        super(LorvifenGameEditorText.literal("Lorvifen RPG Maker - Apply UI"));
        this.npcId = npcId;
        // A null document becomes DialogueDocument.empty(), so document.enabled and copy() can be
        // used without null checks.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.shopBound = shopBound;
    }

    @Override
    protected void init() {
        // Registries are bootstrapped before ApplyTargetRegistry and NpcToolRegistry are read
        // below.
        LorvifenGameEditorClient.bootstrapClientRegistries();
        // Each rebuild starts from nothing, so buttons from the previous mode are not left behind.
        clearWidgets();
        // The server's binding states are asked once; action results bring fresh ones after that.
        if (!statesRequested) {
            statesRequested = true;
            LorvifenGameEditorNetwork.requestApplyBindingState(npcId);
        }
        int left = panelLeft();
        int right = left + panelWidth() - 12;
        int y = top() + 48;
        if (picking != null) {
            List<String> paths = pickPaths();
            // Rows that fit between y and the cancel strip, at least 1. Example: height 300 gives
            // panelBottom 280 and y 68, so (280 - 40 - 68) / 26 = 6 rows.
            int visible = Math.max(1, (panelBottom() - 40 - y) / ROW_HEIGHT);
            // With 10 paths and 6 visible rows, scroll can be at most 4. With fewer paths than
            // rows, the negative bound is lifted to 0.
            pickScroll = Math.max(0, Math.min(pickScroll, paths.size() - visible));
            for (int i = pickScroll; i < paths.size() && i < pickScroll + visible; i++, y += ROW_HEIGHT) {
                String path = paths.get(i);
                addButton(left + 12, y, panelWidth() - 24, path, b -> bind(path));
            }
            addButtonFromRight(right, panelBottom() - 30, tr("cancel", "Cancel"), b -> closePicker());
            // Returning here keeps the target rows, tool buttons and Close out of the picker view.
            return;
        }
        // Each title button is 150 wide, and render writes the state text at left + 172, just
        // right of it.
        for (ApplyTargetDescriptor target : ApplyTargetRegistry.all()) {
            // The target's button opens its editor; its state and actions follow on the row.
            String title = title(target);
            addButton(left + 12, y, 150, title, b -> openEditor(target.editorId()));
            // Buttons after the title are laid leftward from the panel's right edge, and x tracks
            // the next free right edge.
            int x = right;
            // Dialogue and shop rows only get Clear, and only when something is set. They never
            // get the generic bind or unbind.
            if (isDialogue(target) || isShop(target)) {
                if (isDialogue(target) ? document.enabled : shopBound) {
                    addButtonFromRight(x, y, tr("clear", "Clear") + " " + title, b -> clear(target));
                }
                y += ROW_HEIGHT;
                continue;
            }
            // Unbind is offered only for an applied state and a target with a remove action. Its
            // left edge minus 4 becomes the right edge of the bind button.
            if (state(target).applied() && target.hasGenericRemoveAction()) {
                x = addButtonFromRight(x, y, tr("unbind", "Unbind") + " " + title, b -> unbind(target)) - 4;
            }
            if (target.hasGenericApplyAction() && target.hasServerJson()) {
                // When the action name equals the button label, "Bind <title>" is built. Otherwise
                // the action name is shown, translated when it is a key.
                String action = target.actionName().equals(target.buttonLabel()) ? tr("bind", "Bind") + " " + title
                        : LorvifenGameEditorText.translateIfKey(target.actionName());
                addButtonFromRight(x, y, action, b -> openPicker(target));
            }
            y += ROW_HEIGHT;
        }
        int x = left + 12;
        y += 18;
        // Tool buttons run left to right, each sized to its label and spaced 4 px apart.
        for (NpcToolDescriptor tool : NpcToolRegistry.all()) {
            x = addButton(x, y, 0, LorvifenGameEditorText.translateIfKey(tool.buttonLabel()), b -> openEditor(tool.editorId())) + 4;
        }
        addButtonFromRight(right, panelBottom() - 30, tr("close", "Close"), b -> onClose());
    }

    void receiveApplyBindingStates(int npcId, List<ApplyBindingState> states) {
        // States for another NPC are ignored. A null list is treated as no states.
        if (npcId != this.npcId) return;
        this.states = states == null ? List.of() : List.copyOf(states);
        rebuildWidgets();
    }

    /**
     * The reply of an acknowledged editor action: (request id, NPC, editor id, action id, target id,
     * success, message, the binding states after the action).
     */
    void receiveEditorActionResult(long actionRequestId, int npcId, String editorId, String actionId,
                                   String targetId, boolean ok, String message, List<ApplyBindingState> states) {
        // Results for another NPC are dropped whole.
        if (npcId != this.npcId) return;
        // States are taken from any result for this NPC, even one not awaited, so the rows follow
        // the server's latest view.
        if (states != null) this.states = List.copyOf(states);
        if (actionRequestId == pendingRequestId) {
            pendingRequestId = -1L;
            // A removal action reports "Binding removed."; any other successful action reports
            // "Binding applied."; a failure shows the server's message.
            status = ok ? ("remove_npc_binding".equals(actionId) ? tr("unbound", "Binding removed.") : tr("bound", "Binding applied."))
                    : tr("failed", "Failed") + ": " + message;
        }
        rebuildWidgets();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> paths) {
        // Replies are dropped when the picker is closed or shows another kind. pickPaths reads the
        // paths from the cache, so this only marks the kind complete and redraws.
        if (picking == null || !picking.serverJsonKind().equals(kind)) return;
        listRequests.complete(kind);
        rebuildWidgets();
    }

    @Override
    public void tick() {
        // The list request is sent again until the reply comes, and reported after the last try.
        if (picking == null) return;
        long now = System.currentTimeMillis();
        // A send happens only when request reports one is due. Otherwise timedOut decides whether
        // the timeout text replaces the status.
        if (listRequests.request(picking.serverJsonKind(), now)) LorvifenGameEditorNetwork.requestServerJsonList(picking.serverJsonKind());
        else if (listRequests.timedOut(picking.serverJsonKind(), now)) status = tr("list_timeout", "The server sent no list.");
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = panelLeft();
        int top = top();
        // The whole screen is dimmed before the panel is drawn on top.
        graphics.fill(0, 0, width, height, 0xD0101116);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, left, top, panelWidth(), panelBottom() - top, 0xF0181D24, 0xFF6A7689);
        String heading = picking == null ? tr("title", "Apply UI") + " - NPC #" + npcId
                : tr("choose", "Choose") + " " + picking.serverJsonKind() + ": " + title(picking);
        EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(heading), left + 12, top + 14, panelWidth() - 24, 0xA7FF70, false);
        if (!status.isBlank()) {
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(status), left + 12, panelBottom() - 24, panelWidth() / 2, DrmUiTextColors.secondary(), false);
        }
        if (picking == null) {
            int y = top + 48;
            for (ApplyTargetDescriptor target : ApplyTargetRegistry.all()) {
                // stateText is blank when nothing is bound, and that case shows "not bound" in the
                // unbound colour.
                String value = stateText(target);
                EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(value.isBlank() ? tr("none", "not bound") : value),
                        left + 172, y + 6, 220, value.isBlank() ? UNBOUND_COLOR : BOUND_COLOR, false);
                y += ROW_HEIGHT;
            }
            if (!NpcToolRegistry.all().isEmpty()) {
                // After the row loop, y equals the y that init had before adding its 18 px gap, so
                // this label sits just above the tool buttons.
                EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(tr("tools", "NPC tools")), left + 12, y + 4, 200, DrmUiTextColors.secondary(), false);
            }
        } else if (pickPaths().isEmpty()) {
            // "No files" is shown only once the list reply has come. Before that, an empty list
            // means it is still loading.
            EditorLabelUi.draw(graphics, font, LorvifenGameEditorText.literal(listRequests.completed(picking.serverJsonKind()) ? tr("empty", "No files") : tr("loading", "Loading list...")), left + 12, top + 54, 300, UNBOUND_COLOR, false);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        // After the widgets are drawn, each Button child gets the client control skin and its
        // label drawn here. Hover is tested against the button's own bounds.
        for (GuiEventListener child : children()) {
            if (!(child instanceof Button button)) continue;
            boolean hovered = mouseX >= button.getX() && mouseX < button.getX() + button.getWidth()
                    && mouseY >= button.getY() && mouseY < button.getY() + button.getHeight();
            DrmUiSkinRenderer.drawClientControl(graphics, button.getX(), button.getY(), button.getWidth(), button.getHeight(), true, hovered);
            EditorLabelUi.drawControl(graphics, font, button.getMessage(), button.getX(), button.getY(), button.getWidth(), button.getHeight(), 6, true,
                    hovered ? 0xFFE8ECF5 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape leaves the JSON list first, then the hub.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (picking != null) closePicker();
            else onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling only moves the picker list. It returns false so other handlers may use the
        // wheel elsewhere.
        if (picking == null || scrollY == 0) return false;
        // One path per notch; wheel up (positive scrollY) moves toward the top. rebuildWidgets
        // lets init clamp the result.
        pickScroll -= (int) Math.signum(scrollY);
        rebuildWidgets();
        return true;
    }

    /** Leaving the hub ends the edit session; opening an editor from it does not. */
    @Override
    public void onClose() {
        // The server is told the editor is free before the screen closes.
        LorvifenGameEditorNetwork.releaseEditor(npcId);
        super.onClose();
    }

    private void openEditor(String editorId) {
        // openTarget is tried first and open second. Each gets its own copy of the document.
        if (!LorvifenClientEditorRegistry.openTarget(editorId, npcId, document.copy())
                && !LorvifenClientEditorRegistry.open(editorId, npcId, document.copy())) {
            status = "[system] no client opener registered for editor: " + editorId;
        }
    }

    private void openPicker(ApplyTargetDescriptor target) {
        picking = target;
        pickScroll = 0;
        status = "";
        // The reset and the direct tick() call send the first list request at once instead of
        // waiting for the next tick.
        listRequests.reset(target.serverJsonKind());
        tick();
        rebuildWidgets();
    }

    private void closePicker() {
        picking = null;
        rebuildWidgets();
    }

    private void bind(String path) {
        JsonObject payload = new JsonObject();
        payload.addProperty("serverJsonKind", picking.serverJsonKind());
        payload.addProperty("path", path);
        // picking is still set here, because only picker buttons call bind. The kind and path
        // travel as the action's JSON payload.
        pendingRequestId = LorvifenGameEditorNetwork.editorActionAcknowledged(picking.editorId(), npcId, picking.applyActionId(), picking.id(), payload.toString());
        status = tr("applying", "Applying...");
        // closePicker runs last because the lines above still read picking.
        closePicker();
    }

    private void unbind(ApplyTargetDescriptor target) {
        // Removal carries an empty JSON object as its payload.
        pendingRequestId = LorvifenGameEditorNetwork.editorActionAcknowledged(target.editorId(), npcId, target.removeActionId(), target.id(), "{}");
        status = tr("applying", "Applying...");
    }

    /** The server ends the edit session on a clear, so the hub is asked for afresh with the new state. */
    private void clear(ApplyTargetDescriptor target) {
        // After the clear, the dialogue is asked for again, so the hub is reopened with the new
        // state.
        if (isDialogue(target)) LorvifenGameEditorNetwork.clearDialogue(npcId);
        else LorvifenGameEditorNetwork.clearShop(npcId);
        LorvifenGameEditorNetwork.requestDialogue(npcId);
    }

    private List<String> pickPaths() {
        List<String> cached = ClientServerJsonListCache.get(picking.serverJsonKind());
        List<String> paths = new ArrayList<>();
        // A missing cache entry gives an empty list. Blank paths are dropped and the rest sorted
        // without regard to case.
        if (cached != null) cached.stream().filter(path -> !path.isBlank()).sorted(String.CASE_INSENSITIVE_ORDER).forEach(paths::add);
        return paths;
    }

    /** A server state for the target itself, else one of its binding group. */
    private ApplyBindingState state(ApplyTargetDescriptor target) {
        // An exact target id wins. Otherwise a state sharing the target's non-blank binding group
        // stands for it, and if neither exists a none state is made.
        for (ApplyBindingState state : states) if (state.targetId().equals(target.id())) return state;
        for (ApplyBindingState state : states) {
            if (!target.bindingGroup().isBlank() && target.bindingGroup().equals(state.bindingGroup())) return state;
        }
        return ApplyBindingState.none(target.id(), target.bindingGroup());
    }

    private String stateText(ApplyTargetDescriptor target) {
        // Dialogue and shop state comes from data this screen holds, not from the server's binding
        // states.
        if (isDialogue(target)) return document.enabled ? tr("bound_value", "bound") : "";
        if (isShop(target)) return shopBound ? tr("bound_value", "bound") : "";
        return state(target).displayValue();
    }

    private static boolean isDialogue(ApplyTargetDescriptor target) {
        // A dialogue target that has a generic apply action is handled like any other generic
        // target.
        return "dialogue".equals(target.editorId()) && !target.hasGenericApplyAction();
    }

    private static boolean isShop(ApplyTargetDescriptor target) {
        return "npc_shop".equals(target.editorId()) && !target.hasGenericApplyAction();
    }

    /** Adds a button of its label's width at x; returns its right edge. A width of 0 fits the label. */
    private int addButton(int x, int y, int width, String label, Button.OnPress press) {
        // A width of 0 or less sizes the button to its label plus 16 px of padding. Buttons are
        // always 20 px high.
        int w = width > 0 ? width : font.width(label) + 16;
        Button button = addRenderableWidget(new InvisibleButton(x, y, w, 20, press));
        button.setMessage(LorvifenGameEditorText.literal(label));
        return x + w;
    }

    /** Adds a button ending at right; returns its left edge. */
    private int addButtonFromRight(int right, int y, String label, Button.OnPress press) {
        int w = font.width(label) + 16;
        addButton(right - w, y, w, label, press);
        return right - w;
    }

    private int panelWidth() {
        // The panel is at most 760 wide and keeps 20 px free on each side of narrower screens.
        return Math.min(760, width - 40);
    }

    private int panelLeft() {
        return (width - panelWidth()) / 2;
    }

    private int top() {
        return 20;
    }

    private int panelBottom() {
        return height - 20;
    }

    private static String title(ApplyTargetDescriptor target) {
        return LorvifenGameEditorText.translateIfKey(target.buttonLabel());
    }

    private static String tr(String key, String fallback) {
        // Every key is looked up under the lorvifen.npc_apply. prefix, with the given English text
        // as fallback.
        return LorvifenGameEditorText.translateOrFallback("lorvifen.npc_apply." + key, fallback);
    }
}
