/*
 * Produces a readable name for an item stack by trying sources in a fixed order. A custom name
 * component wins first, then a legacy display.Name string in the stack's custom data, which may be
 * JSON text. After that, the stack's hover name competes with an id read from gun, ammo or
 * magazine keys in the custom data, and the fallback is used last. Registry-style ids are turned
 * into title-cased words by humanizeId, and each lookup swallows runtime exceptions so a bad stack
 * still gets a name.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class ItemDisplayNameResolver {
    private ItemDisplayNameResolver() {
    }

    static String displayName(ItemStack stack, String fallback) {
        String cleanFallback = fallback == null ? "" : fallback.trim();
        // An empty or null stack skips all lookups, and a blank fallback then yields "Item".
        if (stack == null || stack.isEmpty()) return fallbackName(cleanFallback);
        CompoundTag tag = customData(stack);
        String customName = componentDisplayName(stack);
        if (customName.isBlank()) customName = customDisplayName(tag);
        if (!customName.isBlank()) return customName;
        String hoverName = "";
        try {
            hoverName = stack.getHoverName().getString();
        } catch (RuntimeException ignored) {
        }
        String dataName = dataDrivenName(tag);
        // The data-driven name beats the hover name only when the hover name is poor, for example
        // a bare registry id or just the fallback reworded.
        if (!dataName.isBlank() && poorHoverName(hoverName, cleanFallback)) return dataName;
        if (hoverName != null && !hoverName.isBlank()) return hoverName;
        if (!dataName.isBlank()) return dataName;
        return fallbackName(cleanFallback);
    }

    private static CompoundTag customData(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Missing or empty custom data returns null, which customDisplayName and firstString treat
        // as having nothing.
        return data == null || data.isEmpty() ? null : data.copyTag();
    }

    private static String componentDisplayName(ItemStack stack) {
        try {
            Component customName = stack.get(DataComponents.CUSTOM_NAME);
            return customName == null ? "" : customName.getString().trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String customDisplayName(CompoundTag tag) {
        if (tag == null || !DrmNbt.contains(tag, "display", Tag.TAG_COMPOUND)) return "";
        CompoundTag display = tag.getCompoundOrEmpty("display");
        if (display == null || !DrmNbt.contains(display, "Name", Tag.TAG_STRING)) return "";
        return readableText(display.getStringOr("Name", ""));
    }

    /**
     * Keys are tried in the listed order, so a gun id beats an ammo id. The id found is then
     * humanized, so "pack:ak47_mag" gives "AK47 MAG".
     */
    private static String dataDrivenName(CompoundTag tag) {
        String id = firstString(tag,
                "GunId", "gunId", "gun_id",
                "AmmoId", "ammoId", "ammo_id",
                "MagazineId", "magazineId", "magazine_id");
        return humanizeId(id);
    }

    private static String firstString(CompoundTag tag, String... keys) {
        if (tag == null || keys == null) return "";
        for (String key : keys) {
            if (key == null || !DrmNbt.contains(tag, key, Tag.TAG_STRING)) continue;
            String value = tag.getStringOr(key, "").trim();
            if (!value.isBlank()) return value;
        }
        return "";
    }

    /**
     * A hover name is poor when it is blank, shaped like namespace:path, or equal ignoring case to
     * the fallback, the fallback's path, or either of those humanized. With fallback
     * "pack:ak47_mag", the hover names "ak47_mag" and "AK47 MAG" both count as poor. A blank
     * fallback leaves only the first two tests.
     */
    private static boolean poorHoverName(String hoverName, String fallback) {
        String cleanHover = hoverName == null ? "" : hoverName.trim();
        if (cleanHover.isBlank()) return true;
        if (looksLikeRegistryId(cleanHover)) return true;
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanFallback.isBlank()) return false;
        String fallbackPath = stripNamespace(cleanFallback);
        return cleanHover.equalsIgnoreCase(cleanFallback)
                || cleanHover.equalsIgnoreCase(fallbackPath)
                || cleanHover.equalsIgnoreCase(humanizeId(cleanFallback))
                || cleanHover.equalsIgnoreCase(humanizeId(fallbackPath));
    }

    private static boolean looksLikeRegistryId(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) return false;
        // Only lowercase ids with exactly one colon between namespace and path match, so
        // "minecraft:stone" does but "Stone" or "Pack:Rifle" does not.
        return clean.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    private static String fallbackName(String fallback) {
        String clean = fallback == null ? "" : fallback.trim();
        if (clean.isBlank()) return "Item";
        return looksLikeRegistryId(clean) ? humanizeId(clean) : clean;
    }

    /**
     * Strips the namespace, turns backslashes into slashes, and collapses runs of underscores,
     * dots, slashes and hyphens into single spaces. Each word is then humanized, so
     * "pack:assault_rifle" gives "Assault Rifle".
     */
    private static String humanizeId(String value) {
        String clean = stripNamespace(value);
        clean = clean.replace('\\', '/').replaceAll("[_./-]+", " ").trim();
        if (clean.isBlank()) return "";
        String[] words = clean.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(humanizeWord(word));
        }
        return out.toString();
    }

    private static String humanizeWord(String word) {
        String clean = word == null ? "" : word.trim();
        if (clean.isBlank()) return "";
        // Two kinds of word are treated as acronyms and fully uppercased: words of up to four
        // characters that hold a digit, and all-lowercase letter words of up to three characters.
        // Any other word has only its first character uppercased, with the rest kept as written.
        if (clean.length() <= 4 && clean.matches(".*\\d.*")) return clean.toUpperCase(Locale.ROOT);
        if (clean.length() <= 3 && clean.matches("[a-z]+")) return clean.toUpperCase(Locale.ROOT);
        return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    private static String stripNamespace(String value) {
        String clean = value == null ? "" : value.trim();
        int colon = clean.indexOf(':');
        // Only the first colon splits the value. A value ending in its colon, such as "pack:", is
        // returned whole.
        return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean;
    }

    private static String readableText(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (clean.isBlank()) return "";
        try {
            // Stored names may be JSON text components. A parse failure, an empty parsed result,
            // or any runtime exception thrown while walking the parsed tree falls through to the
            // plain-string handling below.
            JsonElement element = JsonParser.parseString(clean);
            String parsed = readableJsonText(element).trim();
            if (!parsed.isBlank()) return parsed;
        } catch (RuntimeException ignored) {
        }
        // Because && binds tighter than ||, this strips one matching pair of either double or
        // single quotes.
        if (clean.startsWith("\"") && clean.endsWith("\"") || clean.startsWith("'") && clean.endsWith("'")) {
            return clean.substring(1, clean.length() - 1).trim();
        }
        return clean;
    }

    private static String readableJsonText(JsonElement element) {
        if (element == null || element.isJsonNull()) return "";
        // Numbers and booleans also come back in their string form.
        if (element.isJsonPrimitive()) return element.getAsString();
        if (element.isJsonArray()) {
            StringBuilder out = new StringBuilder();
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                // Array parts are joined with no separator.
                out.append(readableJsonText(child));
            }
            return out.toString();
        }
        if (!element.isJsonObject()) return "";
        JsonObject object = element.getAsJsonObject();
        StringBuilder out = new StringBuilder();
        // A text value takes precedence over translate. A translate key is humanized, so
        // "item.pack.rifle" becomes "Item Pack Rifle", and any extra children are appended after
        // it.
        if (object.has("text")) {
            out.append(object.get("text").getAsString());
        } else if (object.has("translate")) {
            out.append(humanizeId(object.get("translate").getAsString()));
        }
        if (object.has("extra") && object.get("extra").isJsonArray()) {
            for (JsonElement child : object.getAsJsonArray("extra")) {
                out.append(readableJsonText(child));
            }
        }
        return out.toString();
    }
}
