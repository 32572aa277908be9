/*
 * Loads the server's admin feature flags, lets an editor toggle them as switches, and sends them
 * back on Apply. request tags each round trip with a random id in inFlight. receive accepts only
 * the reply carrying that id, and render expires the id after ten seconds. While an id is pending,
 * the switches, Apply and Refresh do nothing. Toggles change only the local values copy until
 * apply, and each save carries the revision from the last accepted settings.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.admin.DrmAdminNetwork;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTab;
import net.lorvifen.gameeditor.api.client.LorvifenConfigTabContext;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.layout.ConfigFormLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

final class DrmAdminConfigTab implements LorvifenConfigTab {
	/**
	 * Display order of the switches; each key is also read from the settings JSON and used as a
	 * translation suffix.
	 */
	private static final String[] FLAGS = {"enabled", "ftbQuests", "storedData", "advancements", "factions",
			"cacheOfflineSnapshots"};

	private LorvifenConfigTabContext context;
	private JsonObject values;
	private boolean canEdit;
	/**
	 * Only the first init sends a load request; later layout passes reuse the loaded values.
	 */
	private boolean requested;
	private String inFlight = "";
	private long sentAt;
	private long revision;
	private String status = "";
	private int modeOffset;
	private int statusOffset;

	@Override
	public boolean hasApplyButton() {
		return true;
	}

	@Override
	public void init(LorvifenConfigTabContext context) {
		this.context = context;
		if (!requested) {
			requested = true;
			request(false);
		}
		int x = context.contentX(), y = context.contentY();
		// Two columns from a content width of 548 up; for example, width 600 gives (600 - 28) / 2
		// = 286, capped to 250.
		int columns = context.contentWidth() >= 548 ? 2 : 1, columnWidth = Math.min(250, (context.contentWidth() - 28 * (columns - 1)) / columns);
		// Ceiling division: six flags in two columns gives 3 rows, and flag i goes into column i /
		// rows.
		int rows = (FLAGS.length + columns - 1) / columns;
		int top = y + ConfigFormLayout.wrap(text("description"), context.contentWidth(), context.font()::width).size() * 10 + 16;
		int[] bottoms = new int[columns];
		Arrays.fill(bottoms, top);
		for (int i = 0; i < FLAGS.length; i++) {
			String key = FLAGS[i];
			int column = i / rows, bx = x + column * (columnWidth + 28), by = bottoms[column];
			// Every flag except "enabled" is shown off and locked while the master "enabled" flag
			// is off or nothing is loaded.
			boolean master = values != null && values.get("enabled").getAsBoolean();
			boolean available = key.equals("enabled") || master;
			boolean value = values != null && available && values.get(key).getAsBoolean();
			Button button = context.addSwitch(bx, by, columnWidth, text(key), value, press -> {
				// The button's guard is checked again at press time, since a request may have
				// started after the layout was built.
				if (values != null && canEdit && inFlight.isEmpty() && available) {
					values.addProperty(key, !values.get(key).getAsBoolean());
					context.rebuild();
				}
			});
			button.active = values != null && canEdit && inFlight.isEmpty() && available;
			int rowHeight = button.getHeight();
			bottoms[column] = by + rowHeight + 12;
			context.addHelpRegion(bx, by, columnWidth, rowHeight, text(key),
					text(key.equals("enabled") ? "keybind_help" : key.equals("cacheOfflineSnapshots") ? "cache_help" : "permission_help"));
		}
		// The mode line sits 12 below the taller column; Refresh is 32 below it and the status
		// text 66 below it.
		modeOffset = Arrays.stream(bottoms).max().orElse(top) - y + 12;
		context.addButton(x, y + modeOffset + 32, Math.max(48, context.font().width(text("refresh")) + 20), text("refresh"),
				press -> { if (inFlight.isEmpty()) { request(false); } });
		statusOffset = modeOffset + 66;
		context.setContentHeight(statusOffset + ConfigFormLayout.wrap(status, context.contentWidth(), context.font()::width).size() * 10 + 16);
	}

	@Override
	public void apply(LorvifenConfigTabContext context) {
		if (values != null && canEdit && inFlight.isEmpty()) {
			request(true);
		}
	}

	private void request(boolean save) {
		if (Minecraft.getInstance().getConnection() == null) {
			status = text("connect");
			return;
		}
		// A fresh id per request lets receive drop replies to earlier or abandoned requests.
		inFlight = UUID.randomUUID().toString();
		sentAt = System.nanoTime();
		status = text("waiting");
		// A load sends an empty body; only a save sends the edited values together with the
		// revision they were based on.
		DrmAdminNetwork.policy(inFlight, save, revision, save ? values.toString() : "");
	}

	void receive(boolean success, String code, String payload) {
		if (inFlight.isEmpty()) {
			return;
		}
		try {
			JsonObject response = JsonParser.parseString(payload).getAsJsonObject();
			if (!inFlight.equals(response.get("requestId").getAsString())) {
				return;
			}
			inFlight = "";
			if (response.has("settings")) {
				// A failed reply keeps the local edits unless nothing was loaded yet, but canEdit
				// is still refreshed from it.
				if (success || values == null) {
					values = response.getAsJsonObject("settings").deepCopy();
					revision = response.get("revision").getAsLong();
				}
				canEdit = response.get("canEdit").getAsBoolean();
			}
			// "ok" becomes ready or readonly; any other code is used directly as a translation
			// suffix.
			status = text(code.equals("ok") ? canEdit ? "ready" : "readonly" : code);
			context.rebuild();
		} catch (RuntimeException error) {
			// A malformed payload or missing field ends the pending request with invalid_response
			// and no rebuild.
			inFlight = "";
			status = text("invalid_response");
		}
	}

	@Override
	public void render(LorvifenConfigTabContext ctx, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Ten seconds in nanoseconds; the timeout is checked only while the tab renders.
		if (!inFlight.isEmpty() && System.nanoTime() - sentAt > 10_000_000_000L) {
			inFlight = "";
			status = text("timeout");
			ctx.rebuild();
		}
		line(ctx, graphics, text("description"), 0);
		if (values != null) {
			line(ctx, graphics, text(values.get("enabled").getAsBoolean() ? "master_on" : "master_off"), modeOffset);
		}
		line(ctx, graphics, status, statusOffset);
	}

	private static void line(LorvifenConfigTabContext ctx, GuiGraphicsExtractor graphics, String text, int dy) {
		for (String line : ConfigFormLayout.wrap(text, ctx.contentWidth(), ctx.font()::width)) {
			graphics.text(ctx.font(), line, ctx.contentX(), ctx.contentY() + dy, DrmTextColor.legacy(-2564632), false);
			dy += 10;
		}
	}

	private static String text(String key) {
		return LorvifenGameEditorText.translateOrFallback("lorvifen.config.admin." + key, key);
	}

	@Override
	public void discard() {
		inFlight = "";
		context = null;
	}
}
