/*
 * Holds the addon panels for the NPC editor, keyed by a namespaced id. forNpc returns the entries
 * whose supports predicate accepts a given entity, sorted by order and then by id. A predicate
 * that throws is logged and skipped, so one faulty addon does not hide the others. Each entry's
 * factory builds a Panel for a given NPC id and parent screen.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Client-only addon panels for the NPC editor, filtered per NPC. */
public final class NpcEditorAddonRegistry {
	public static final int API_VERSION = 1;

	@FunctionalInterface
	public interface Factory {
		Panel create(int npcId, Screen parent);
	}

	public record Entry(String id, Component title, int order, Predicate<LivingEntity> supports, Factory factory) {
		public Entry(String id, Component title, int order, Predicate<LivingEntity> supports, Factory factory) {
			// Ids must be namespace:path in lowercase letters, digits, '_', '.' or '-', and the
			// path may also contain '/'. Any other id, including null, is rejected.
			if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
				throw new IllegalArgumentException("Namespaced addon id required");
			this.id = id; this.title = Objects.requireNonNull(title); this.order = order;
			this.supports = Objects.requireNonNull(supports); this.factory = Objects.requireNonNull(factory);
		}
	}

	/**
	 * The editor calls these hooks to drive a panel. The input defaults do nothing and return
	 * false; tick and modal also have defaults, and every other method must be implemented.
	 */
	public interface Panel {
		void resize(int x, int y, double scale, int availableHeight);
		void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
		default void tick() {}
		boolean changed(); boolean canSave(); boolean save(); boolean busy(); void reset();
		default boolean modal() { return false; }
		default boolean click(double x, double y, int button) { return false; }
		default boolean drag(double x, double y, int button, double dx, double dy) { return false; }
		default boolean release(double x, double y, int button) { return false; }
		default boolean scroll(double x, double y, double h, double v) { return false; }
		default boolean key(int code, int scan, int mods) { return false; }
		default boolean character(char value, int mods) { return false; }
	}

	/**
	 * A LinkedHashMap keeps registration order, but forNpc sorts its result, so that order does
	 * not affect the output.
	 */
	private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();
	private NpcEditorAddonRegistry() {}

	public static synchronized void register(Entry entry) {
		Objects.requireNonNull(entry);
		// A second entry with the same id throws, and the first entry is kept.
		if (ENTRIES.putIfAbsent(entry.id(), entry) != null) throw new IllegalArgumentException("Duplicate NPC addon: " + entry.id());
	}

	public static synchronized List<Entry> forNpc(LivingEntity npc) {
		if (npc == null) return List.of(); List<Entry> out = new ArrayList<>();
		for (Entry entry : ENTRIES.values()) {
			// A predicate that throws a runtime exception or a LinkageError is logged by id and
			// left out of the result.
			try { if (entry.supports().test(npc)) out.add(entry); }
			catch (RuntimeException | LinkageError failure) { Logger.getLogger("DRM.NpcAddons").warning(entry.id() + ": " + failure); }
		}
		// Entries with equal order values are sorted by id, so the result does not depend on
		// registration order; the returned list is unmodifiable.
		out.sort(Comparator.comparingInt(Entry::order).thenComparing(Entry::id)); return List.copyOf(out);
	}
}
