/*
 * Holds the admin trainer list's filter checkboxes and sort order and applies them to JSON rows.
 * The "wins" and "names" groups toggle members of one shared Choice set, and "sort" picks an
 * Order. Option ids are lowercased enum names, with "all" first in each filter group. apply keeps
 * a row only if both its win class and its name class are selected, then sorts the kept rows.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/** Locale-independent trainer filter and sort rules. */
final class DrmAdminTrainerFilters {
	enum Choice {
		ZERO, POSITIVE, KNOWN, UNKNOWN
	}

	enum Order {
		NAME, WINS_DESC, WINS_ASC
	}

	/**
	 * Everything starts selected, so every row passes until the user unchecks something.
	 */
	private final EnumSet<Choice> selected = EnumSet.allOf(Choice.class);
	private Order order = Order.NAME;

	static List<String> options(String group) {
		return switch (group) {
		case "wins" -> List.of("all", "zero", "positive");
		case "names" -> List.of("all", "known", "unknown");
		// Any other group name, including "sort", gets the sort options.
		default -> List.of("name", "wins_desc", "wins_asc");
		};
	}

	boolean checked(String group, String id) {
		if ("sort".equals(group)) {
			return order.name().equalsIgnoreCase(id);
		}
		if ("all".equals(id)) {
			// "all" has no state of its own: it counts as checked only when both other options of
			// the group are.
			return options(group).stream().skip(1).allMatch(value -> checked(group, value));
		}
		return selected.contains(choice(id));
	}

	void choose(String group, String id) {
		// Ids not listed for the group are ignored, so the valueOf calls below see only known
		// names.
		if (!options(group).contains(id)) {
			return;
		}
		if ("sort".equals(group)) {
			order = Order.valueOf(id.toUpperCase(Locale.ROOT));
		} else if ("all".equals(id)) {
			// If both options were checked both are cleared, otherwise both are set.
			boolean clear = checked(group, id);
			for (String value : options(group).subList(1, 3)) {
				if (clear) {
					selected.remove(choice(value));
				} else {
					selected.add(choice(value));
				}
			}
		} else {
			Choice value = choice(id);
			if (!selected.remove(value)) {
				selected.add(value);
			}
		}
	}

	String summary(String group) {
		if ("sort".equals(group)) {
			return order.name().toLowerCase(Locale.ROOT);
		}
		if (checked(group, "all")) {
			return "all";
		}
		// With exactly one option checked its id is shown; with none, "none".
		return options(group).stream().skip(1).filter(id -> checked(group, id)).findFirst().orElse("none");
	}

	List<JsonObject> apply(List<JsonObject> source) {
		List<JsonObject> result = new ArrayList<>();
		for (JsonObject row : source) {
			// A missing, non-numeric or zero value counts as ZERO, and a blank or bare-UUID name
			// counts as UNKNOWN.
			if (selected.contains(wins(row) == 0 ? Choice.ZERO : Choice.POSITIVE)
					&& selected.contains(name(row).isBlank() ? Choice.UNKNOWN : Choice.KNOWN)) {
				result.add(row);
			}
		}
		// Named rows sort before unnamed ones (false before true), then by name ignoring case,
		// with id as the last tiebreak.
		Comparator<JsonObject> names = Comparator.comparing((JsonObject row) -> name(row).isBlank())
				.thenComparing(DrmAdminTrainerFilters::name, String.CASE_INSENSITIVE_ORDER)
				.thenComparing(row -> text(row, "id"));
		Comparator<JsonObject> counts = Comparator.comparingInt(DrmAdminTrainerFilters::wins);
		result.sort(switch (order) {
		case NAME -> names;
		case WINS_DESC -> counts.reversed().thenComparing(names);
		case WINS_ASC -> counts.thenComparing(names);
		});
		return List.copyOf(result);
	}

	static String name(JsonObject row) {
		String name = text(row, "name").strip();
		if (name.isBlank()) {
			name = text(row, "title").strip();
		}
		// A name that is only a UUID is treated as no name.
		return name.matches("(?i)[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}") ? "" : name;
	}

	private static Choice choice(String id) {
		return Choice.valueOf(id.toUpperCase(Locale.ROOT));
	}

	private static int wins(JsonObject row) {
		try {
			// Negative counts clamp to 0, and a missing or non-numeric value also gives 0.
			return Math.max(0, row.get("value").getAsInt());
		} catch (RuntimeException invalid) {
			return 0;
		}
	}

	private static String text(JsonObject row, String key) {
		try {
			return row.get(key).getAsString();
		} catch (RuntimeException invalid) {
			return "";
		}
	}
}
