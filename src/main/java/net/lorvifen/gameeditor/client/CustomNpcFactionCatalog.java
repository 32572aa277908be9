/*
 * Lists factions from an optional mod through reflection, so the editor works with or without that
 * mod on the classpath. entries reads the controller's static instance and its factions map. It
 * turns each value into an Entry using a no-argument getter or, failing that, a field for the same
 * value, and returns the entries sorted by id and then by name. Any reflective or runtime failure
 * ends the scan but keeps the entries already read, which gives an empty list when the mod is
 * absent.
 */
package net.lorvifen.gameeditor.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

final class CustomNpcFactionCatalog {
	private CustomNpcFactionCatalog() {
	}

	static List<Entry> entries() {
		List<Entry> entries = new ArrayList<>();
		try {
			Class<?> controllerClass = Class.forName("noppes.npcs.controllers.FactionController");
			Object controller = readField(null, controllerClass, "instance");
			// A null controller passes a null type, so readField throws NoSuchFieldException and
			// the catch below leaves the list empty.
			Object factions = readField(controller, controller == null ? null : controller.getClass(), "factions");
			if (factions instanceof Map<?, ?> map) {
				for (Object faction : map.values()) {
					int id = intValue(faction, "getId", "id", 0);
					String name = stringValue(faction, "getName", "name");
					// A faction without a usable name gets a placeholder; e.g. id 4 becomes
					// "Faction 4".
					entries.add(new Entry(id, name.isBlank() ? "Faction " + id : name));
				}
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// CustomNPCs is optional; without it no factions are listed.
		}
		entries.sort(Comparator.comparingInt(Entry::id)
				.thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
		return List.copyOf(entries);
	}

	private static int intValue(Object target, String methodName, String fieldName, int fallback) {
		// The getter is tried first, and the field only when the getter is missing or returns
		// null; other values are parsed from their string form, and anything unparseable gives the
		// fallback.
		Object value = invoke(target, methodName);
		if (value == null && target != null) {
			try {
				value = readField(target, target.getClass(), fieldName);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				return fallback;
			}
		}
		if (value instanceof Number number) {
			return number.intValue();
		}
		try {
			return value == null ? fallback : Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static String stringValue(Object target, String methodName, String fieldName) {
		Object value = invoke(target, methodName);
		if (value == null && target != null) {
			try {
				value = readField(target, target.getClass(), fieldName);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				return "";
			}
		}
		// Chat components are read through getString, so the name is plain text.
		if (value instanceof Component component) {
			return component.getString().trim();
		}
		return value == null ? "" : String.valueOf(value).trim();
	}

	private static Object invoke(Object target, String methodName) {
		if (target == null) {
			return null;
		}
		Class<?> current = target.getClass();
		// Walks the superclass chain because getDeclaredMethod sees only one class; any failure
		// other than a missing method, including an exception thrown by the getter, returns null.
		while (current != null) {
			try {
				Method method = current.getDeclaredMethod(methodName);
				method.setAccessible(true);
				return method.invoke(target);
			} catch (NoSuchMethodException ignored) {
				current = current.getSuperclass();
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				return null;
			}
		}
		return null;
	}

	private static Object readField(Object target, Class<?> type, String fieldName)
			throws ReflectiveOperationException {
		Class<?> current = type;
		// Same superclass walk as invoke; a null target reads a static field.
		while (current != null) {
			try {
				Field field = current.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException ignored) {
				current = current.getSuperclass();
			}
		}
		throw new NoSuchFieldException(fieldName);
	}

	record Entry(int id, String name) {
		/**
		 * Null names become empty, and all names are trimmed.
		 */
		Entry {
			name = name == null ? "" : name.trim();
		}
	}
}
