/*
 * Edits the popup policy as a JSON draft inside the shared database JSON editor. Widgets are
 * filled from the draft; syncDraft writes the text boxes back with clamped ranges, along with the
 * two override switches. pull normalises the draft through PopupPolicy and refreshes the switch
 * fields from it. Loading, resetting and exporting all pass through PopupPolicy, so both the draft
 * and the exported JSON keep its normalised shape.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.popup.PopupDefinition;
import net.lorvifen.gameeditor.popup.PopupPolicy;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

final class PopupPolicyScreen extends DatabaseJsonEditorScreen {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private final Screen returnScreen;
	/**
	 * The draft is the single source for widget values; text boxes hold edits until syncDraft
	 * copies them in.
	 */
	private JsonObject draft = PopupPolicy.defaults();
	/**
	 * These mirror the draft's override flags so the switches can render and toggle them.
	 */
	private boolean textOverride = true;
	private boolean timingOverride = true;

	PopupPolicyScreen(int entityId, DialogueDocument document, Screen returnScreen) {
		super(entityId, document, "lorvifen.popup_policy.title");
		this.returnScreen = returnScreen;
	}

	@Override protected String jsonKind() { return "popup_policy"; }
	@Override protected String titleText() { return tr("lorvifen.popup_policy.title"); }
	@Override protected String subtitleText() { return tr("lorvifen.popup_policy.subtitle"); }
	@Override protected boolean supportsSaveShortcut() { return true; }
	@Override protected void resetDraft() { draft = PopupPolicy.defaults(); pull(); }
	/**
	 * Export re-normalises the draft rather than writing it as it stands.
	 */
	@Override protected String currentJson() { return GSON.toJson(PopupPolicy.from(draft).root()); }
	@Override protected String suggestedFileName() { return "default_policy.json"; }

	/**
	 * Out-of-range input is clamped, not rejected: a maxActive of 100 stores 32, a permission of 9
	 * stores 4, and a maxText of 10 stores 64. The second argument to integer is the value used
	 * when a box cannot be read, such as 2 for permission.
	 */
	@Override protected void syncDraft() {
		draft.addProperty("commandPermissionLevel", clamp(integer(field("permission", "2"), 2), 0, 4));
		draft.addProperty("allowTextOverride", textOverride);
		draft.addProperty("allowTimingOverride", timingOverride);
		draft.addProperty("maxActivePerPlayer", clamp(integer(field("maxActive", "4"), 4), 1, 32));
		draft.addProperty("maxQueuedPerPlayer", clamp(integer(field("maxQueued", "16"), 16), 0, 128));
		draft.addProperty("maxTextLength", clamp(integer(field("maxText", "2048"), 2048), 64, 8192));
		draft.addProperty("maxDurationTicks", clamp(integer(field("maxDuration", "72000"), 72000), 20, 72000));
	}

	@Override protected void applyLoadedJson(String path, String json) {
		try {
			JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
			// Valid JSON that is not an object, such as an array, is handled like a parse error.
			if (parsed == null || !parsed.isJsonObject()) throw new IllegalArgumentException();
			draft = PopupPolicy.from(parsed.getAsJsonObject()).root();
			pull();
		} catch (RuntimeException exception) {
			// On any failure the draft is left unchanged and only the status message changes.
			status = tr("lorvifen.database_editor.status.invalid_json");
		}
	}

	@Override protected void addTopbarActions(int startX) {
		addButton(startX, 16, 96, tr("lorvifen.popup_policy.definitions"), b -> closeToParent());
	}

	@Override protected void buildContentWidgets() {
		// Normalising first keeps the switch fields and box contents consistent with the draft
		// before the widgets are built from it.
		pull();
		addBox("permission", 58, 154, 80, Integer.toString(PopupDefinition.integer(draft,
				"commandPermissionLevel", 2)), 2);
		addSwitch(58, 190, 220, tr("lorvifen.popup_policy.text_override"), textOverride,
				b -> { syncDraft(); textOverride = !textOverride;
					draft.addProperty("allowTextOverride", textOverride); init(); });
		addSwitch(58, 224, 220, tr("lorvifen.popup_policy.timing_override"), timingOverride,
				b -> { syncDraft(); timingOverride = !timingOverride;
					draft.addProperty("allowTimingOverride", timingOverride); init(); });
		addBox("maxActive", 368, 154, 100, Integer.toString(PopupDefinition.integer(draft,
				"maxActivePerPlayer", 4)), 4);
		addBox("maxQueued", 368, 202, 100, Integer.toString(PopupDefinition.integer(draft,
				"maxQueuedPerPlayer", 16)), 4);
		addBox("maxText", 660, 154, 120, Integer.toString(PopupDefinition.integer(draft,
				"maxTextLength", 2048)), 8);
		addBox("maxDuration", 660, 202, 120, Integer.toString(PopupDefinition.integer(draft,
				"maxDurationTicks", 72000)), 8);
	}

	@Override protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Panels start at y 112 and run editorHeight minus 156 pixels tall, with a minimum of 1.
		int h = Math.max(1, editorHeight() - 156);
		drawPanel(graphics, 36, 112, 270, h);
		drawPanel(graphics, 336, 112, 270, h);
		// The third panel takes the remaining width: it starts at 636 and leaves a 36-pixel margin
		// on the right.
		drawPanel(graphics, 636, 112, Math.max(1, editorWidth() - 672), h);
		drawTextWithinWidth(graphics, tr("lorvifen.popup_policy.section.command"), 58,
				122, completeTextWidth(58), -7489537, false);
		drawTextWithinWidth(graphics, tr("lorvifen.popup_policy.section.queue"), 358,
				122, completeTextWidth(358), -7489537, false);
		drawTextWithinWidth(graphics, tr("lorvifen.popup_policy.section.limits"), 658,
				122, completeTextWidth(658), -7489537, false);
		label(graphics, "lorvifen.popup_policy.field.permission", 58, 142);
		label(graphics, "lorvifen.popup_policy.field.max_active", 368, 142);
		label(graphics, "lorvifen.popup_policy.field.max_queued", 368, 190);
		label(graphics, "lorvifen.popup_policy.field.max_text", 660, 142);
		label(graphics, "lorvifen.popup_policy.field.max_duration", 660, 190);
	}
	private void label(GuiGraphicsExtractor graphics, String key, int x, int y) {
		drawTextWithinWidth(graphics, tr(key), x, y, completeTextWidth(x),
				DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
	}
	/**
	 * Replaces draft with the normalised root, so a reference to the old object no longer tracks
	 * the screen's state.
	 */
	private void pull() {
		PopupPolicy policy = PopupPolicy.from(draft);
		draft = policy.root(); textOverride = policy.allowTextOverride();
		timingOverride = policy.allowTimingOverride();
	}
	/**
	 * Copies box edits into the draft before leaving; onClose switches screens without this sync.
	 */
	private void closeToParent() { syncDraft();
		if (minecraft != null && returnScreen != null) minecraft.gui.setScreen(returnScreen); }
	@Override public void onClose() {
		// Without a return screen, the editor's own close behaviour applies.
		if (returnScreen != null && minecraft != null) minecraft.gui.setScreen(returnScreen);
		else super.onClose();
	}
}
