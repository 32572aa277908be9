/*
 * Shows a live entity preview for the trainer selected in the admin screen. select resets the
 * state and schedules a detail request 0.3 s later, so quick row changes only fetch the last one.
 * requestIfDue, when polled, sends the request once and gives up after ten seconds. receive merges
 * the detail fields into a copy of the row. draw builds the entity once from its "preview" SNBT
 * and renders it with GeckoLib when the model settings ask for it, otherwise with the standard
 * entity renderer. A missing reply, bad data or a render failure all end in a text label.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenRegistryUtil;
import net.lorvifen.gameeditor.admin.DrmAdminNetwork;
import net.lorvifen.gameeditor.api.client.EditorLabelUi;
import net.lorvifen.gameeditor.client.compat.DrmEntityPreview;
import net.lorvifen.gameeditor.client.npcmodel.GeckoLibCompat;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

final class DrmAdminTrainerPreview {
	private UUID target;
	private String trainer = "";
	private JsonObject data = new JsonObject();
	private boolean requested;
	/**
	 * True once the request has finished in any way, including timeout or a bad payload; only then
	 * does draw try to build the entity.
	 */
	private boolean received;
	/**
	 * Keeps draw from rebuilding the entity every frame, even when creation returned null.
	 */
	private boolean parsed;
	private long due;
	private long sentAt;
	private LivingEntity entity;
	/**
	 * Level the entity was built in; a level change discards the entity.
	 */
	private ClientLevel level;

	void select(UUID target, JsonObject row) {
		String id = text(row, "id");
		// Reselecting the same trainer keeps its state, so a repeated click does not refetch.
		if (Objects.equals(this.target, target) && trainer.equals(id)) {
			return;
		}
		this.target = target;
		trainer = id;
		data = row.deepCopy();
		parsed = false;
		received = false;
		requested = false;
		entity = null;
		// 0.3 s debounce in nanoseconds before the request may be sent.
		due = System.nanoTime() + 300_000_000L;
	}

	void requestIfDue() {
		long now = System.nanoTime();
		// After ten seconds without a reply the request counts as finished, so draw shows "no
		// preview" instead of loading forever.
		if (requested && !received && now - sentAt > 10_000_000_000L) {
			received = true;
			return;
		}
		if (target != null && !trainer.isBlank() && !requested && now >= due) {
			requested = true;
			sentAt = now;
			DrmAdminNetwork.requestTrainerDetail(target, trainer);
		}
	}

	void receive(boolean success, String payload) {
		try {
			// Null or oversized payloads return without setting received, so the timeout still
			// applies.
			if (payload == null || payload.length() > 70_000) {
				return;
			}
			JsonObject root = JsonParser.parseString(payload).getAsJsonObject();
			// Replies for another target or trainer are stale and ignored.
			if (target == null || !target.toString().equals(text(root, "target"))
					|| !trainer.equals(text(root, "trainer"))) {
				return;
			}
			received = true;
			parsed = false;
			entity = null;
			// On failure the row data stays as it was, and the preview is built from whatever
			// "preview" field it already had.
			if (success && root.has("detail") && root.get("detail").isJsonObject()) {
				JsonObject detail = root.getAsJsonObject("detail");
				for (Map.Entry<String, JsonElement> field : detail.entrySet()) {
					// Detail fields overwrite row fields of the same name.
					data.add(field.getKey(), field.getValue().deepCopy());
				}
			}
		} catch (RuntimeException invalid) {
			received = true;
		}
	}

	JsonObject metadata() {
		return data;
	}

	void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height, double renderScale) {
		ClientLevel current = Minecraft.getInstance().level;
		// An entity belongs to its level, so a world change forces a rebuild.
		if (level != current) {
			level = current;
			entity = null;
			parsed = false;
		}
		if (!parsed && received) {
			parsed = true;
			entity = create(text(data, "preview"));
		}
		if (entity != null) {
			GuiPoseScissor.push(graphics, x, y, width, height);
			try {
				NpcModelSettings model = data.has("modelSettings")
						? NpcModelSettings.fromJson(data.getAsJsonObject("modelSettings"))
						: NpcModelSettings.defaults();
				// Returning inside try still runs finally, so the scissor is also removed on the
				// GeckoLib path.
				if (model.usesGeckoLib() && GeckoLibCompat.renderPreview(graphics, model, entity, "", x, y, width, height,
						"", 180.0f)) {
					return;
				}
				QuestObjectiveTargetRenderer.renderEntity(graphics, x, y, width, height, entity);
			} catch (RuntimeException | LinkageError failed) {
				// parsed stays true, so later frames show the label instead of retrying the
				// failing entity.
				entity = null;
			} finally {
				graphics.nextStratum();
				graphics.disableScissor();
			}
			if (entity != null) {
				return;
			}
		}
		// "loading" is shown before a reply and "no preview" after it.
		MutableComponent label = LorvifenGameEditorText.translatable(!received ? "screen.lorvifen.admin.trainer.loading"
				: "screen.lorvifen.admin.trainer.no_preview");
		EditorLabelUi.draw(graphics, font, label, x + 10,
				y + Math.max(0, (height - EditorLabelUi.height(font, label, width - 20)) / 2),
				Math.max(1, width - 20), DrmUiTextColors.secondary(), false);
	}

	private LivingEntity create(String snbt) {
		// No level, blank SNBT or SNBT over 32768 UTF-8 bytes yields no entity.
		if (level == null || snbt.isBlank() || snbt.getBytes(StandardCharsets.UTF_8).length > 32768) {
			return null;
		}
		try {
			CompoundTag tag = TagParser.parseCompoundFully(snbt);
			Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
			if (id == null) {
				return null;
			}
			EntityType<?> type = LorvifenRegistryUtil.entityType(id);
			if (type == null) {
				return null;
			}
			Entity created = DrmEntityPreview.create(type, level, EntitySpawnReason.COMMAND);
			if (!(created instanceof LivingEntity living)) {
				return null;
			}
			// Applies the rest of the parsed tag to the new entity.
			DrmNbt.load(living, tag);
			return living;
		} catch (Exception | LinkageError invalid) {
			return null;
		}
	}

	private static String text(JsonObject object, String key) {
		try {
			return object.has(key) ? object.get(key).getAsString() : "";
		} catch (RuntimeException invalid) {
			return "";
		}
	}
}
