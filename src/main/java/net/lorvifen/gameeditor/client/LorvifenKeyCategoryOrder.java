package net.lorvifen.gameeditor.client;

public final class LorvifenKeyCategoryOrder {
	private LorvifenKeyCategoryOrder() {
	}

	/**
	 * Returns null when no order is imposed: equal strings, or neither side is a Lorvifen category.
	 * Otherwise non-Lorvifen sorts first, and Lorvifen categories sort by rank, then id, then full
	 * string. Example: "key.categories.lorvifen_npc" (rank 1) against "lorvifen_rpg_maker:x" (rank 0)
	 * gives 1.
	 */
	public static Integer compare(String first, String second) {
		if (first.equals(second)) {
			return null;
		}
		String firstId = identifier(first);
		String secondId = identifier(second);
		boolean firstLorvifen = isLorvifen(firstId);
		boolean secondLorvifen = isLorvifen(secondId);
		if (!firstLorvifen && !secondLorvifen) {
			return null;
		}
		if (!firstLorvifen) {
			return -1;
		}
		if (!secondLorvifen) {
			return 1;
		}
		int order = Integer.compare(rank(firstId), rank(secondId));
		if (order != 0) {
			return order;
		}
		order = firstId.compareTo(secondId);
		// Ids can match when only one side had the "key.categories." prefix; the full strings
		// break that tie.
		return order != 0 ? order : first.compareTo(second);
	}

	private static String identifier(String category) {
		return category.startsWith("key.categories.") ? category.substring("key.categories.".length()) : category;
	}

	private static String namespace(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? id : id.substring(0, colon);
	}

	private static boolean isLorvifen(String id) {
		String namespace = namespace(id);
		return namespace.startsWith("lorvifen_") || namespace.equals("drm_spawn_control");
	}

	private static int rank(String id) {
		return switch (namespace(id)) {
			case "lorvifen_rpg_maker" -> 0;
			case "lorvifen_npc" -> 1;
			case "lorvifen_battleworks" -> 2;
			case "lorvifen_warfare", "lorvifen_warfare_vehicle" -> 3;
			case "drm_spawn_control" -> 4;
			case "lorvifen_minigames" -> 5;
			default -> 6;
		};
	}
}
