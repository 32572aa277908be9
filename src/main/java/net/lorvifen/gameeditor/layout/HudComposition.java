/*
 * Models which editor HUD layers contribute to the HUD, their order, and which vanilla and mod HUD
 * elements are hidden, as an immutable record that round-trips through JSON. Parsing is lenient
 * and falls back to defaults for missing or mistyped values. The compact constructor normalizes
 * the id, the name and null overrides, and sorts the layers by order then id with at least one
 * layer present. Each with method builds a new instance through that same constructor, so every
 * instance is normalized.
 */
package net.lorvifen.gameeditor.layout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pure contributor model for actual HUD presentation.
 *
 * <p>This document holds which editor HUD layers contribute, their order, and which
 * vanilla and mod HUD elements are hidden.</p>
 */
public record HudComposition(
        String id,
        String name,
        boolean renderSurvivalHudInCreative,
        VanillaOverrides vanillaOverrides,
        ModOverrides modOverrides,
        List<HudLayer> layers) {
    /**
     * Pretty-printing Gson, used only by toJson.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String DEFAULT_ID = "hud_composition";
    public static final String DEFAULT_NAME = "HUD Composition";
    public static final String DEFAULT_CURRENCY_LAYER_ID = "currency_hud";

    /**
     * Every construction path runs through here. A blank or null name becomes DEFAULT_NAME, null
     * overrides become all-false defaults, and layers are copied, sorted and never left empty.
     */
    public HudComposition {
        id = cleanId(id, DEFAULT_ID);
        name = firstNonBlank(name, DEFAULT_NAME);
        vanillaOverrides = vanillaOverrides == null ? VanillaOverrides.defaults() : vanillaOverrides;
        modOverrides = modOverrides == null ? ModOverrides.defaults() : modOverrides;
        layers = normalizeLayers(layers);
    }

    /**
     * Convenience constructor for callers without mod settings. It supplies all-false mod
     * overrides.
     */
    public HudComposition(String id, String name, boolean renderSurvivalHudInCreative,
                          VanillaOverrides vanillaOverrides, List<HudLayer> layers) {
        this(id, name, renderSurvivalHudInCreative, vanillaOverrides, ModOverrides.defaults(), layers);
    }

    /**
     * The default composition has one enabled currency layer using layout "hud_components" at
     * order 0. Nothing is hidden, and survival HUD in creative is off.
     */
    public static HudComposition defaults() {
        return new HudComposition(DEFAULT_ID, DEFAULT_NAME, false, VanillaOverrides.defaults(),
            ModOverrides.defaults(), List.of(new HudLayer(DEFAULT_CURRENCY_LAYER_ID,
            "hud_components", LayoutDomain.CURRENCY, true, 0)));
    }

    /**
     * Null, blank or non-object JSON yields defaults. Any runtime failure while parsing or
     * building also yields defaults, so a bad document discards all of its settings at once.
     */
    public static HudComposition fromJson(String json) {
        if (json == null || json.isBlank()) return defaults();
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) return defaults();
            return fromRoot(element.getAsJsonObject());
        } catch (RuntimeException ignored) {
            return defaults();
        }
    }

    public static HudComposition fromRoot(JsonObject root) {
        if (root == null) return defaults();
        String id = string(root, "id", DEFAULT_ID);
        String name = string(root, "name", DEFAULT_NAME);
        boolean renderSurvivalHudInCreative = bool(root, "renderSurvivalHudInCreative", false);
        VanillaOverrides vanilla = VanillaOverrides.fromRoot(object(root, "vanillaOverrides"));
        ModOverrides mods = ModOverrides.fromRoot(object(root, "modOverrides"));
        List<HudLayer> parsed = new ArrayList<>();
        JsonArray array = array(root, "layers");
        // Non-object entries are skipped. A layer without "order" gets its index among accepted
        // layers, so [5, {id:a}, {id:b}] gives a order 0 and b order 1.
        for (JsonElement element : array) {
            if (element == null || !element.isJsonObject()) continue;
            parsed.add(HudLayer.fromRoot(element.getAsJsonObject(), parsed.size()));
        }
        // A missing or empty layers array restores the default currency layer.
        if (parsed.isEmpty()) parsed.addAll(defaults().layers());
        return new HudComposition(id, name, renderSurvivalHudInCreative, vanilla, mods, parsed);
    }

    public JsonObject toRoot() {
        JsonObject root = new JsonObject();
        // Fixed tag marking the document type; fromRoot does not read it.
        root.addProperty("schema", "hud_composition");
        root.addProperty("id", id);
        root.addProperty("name", name);
        root.addProperty("renderSurvivalHudInCreative", renderSurvivalHudInCreative);
        root.add("vanillaOverrides", vanillaOverrides.toRoot());
        root.add("modOverrides", modOverrides.toRoot());
        JsonArray array = new JsonArray();
        for (HudLayer layer : layers) array.add(layer.toRoot());
        root.add("layers", array);
        return root;
    }

    public String toJson() { return GSON.toJson(toRoot()); }
    public HudComposition withVanillaOverrides(VanillaOverrides next) {
        return new HudComposition(id, name, renderSurvivalHudInCreative, next, modOverrides, layers);
    }
    public HudComposition withModOverrides(ModOverrides next) {
        return new HudComposition(id, name, renderSurvivalHudInCreative, vanillaOverrides, next, layers);
    }
    public HudComposition withLayers(List<HudLayer> next) {
        return new HudComposition(id, name, renderSurvivalHudInCreative, vanillaOverrides, modOverrides, next);
    }
    public HudComposition withRenderSurvivalHudInCreative(boolean value) {
        return new HudComposition(id, name, value, vanillaOverrides, modOverrides, layers);
    }

    /**
     * Replaces every layer whose normalized id matches, or appends the layer when none matches.
     * withLayers re-sorts the result, so an appended layer lands by its order rather than at the
     * end.
     */
    public HudComposition withLayer(HudLayer next) {
        List<HudLayer> out = new ArrayList<>();
        boolean replaced = false;
        for (HudLayer layer : layers) if (layer.id().equals(next.id())) { out.add(next); replaced = true; }
        else out.add(layer);
        if (!replaced) out.add(next);
        return withLayers(out);
    }

    /**
     * Copies the list so the caller's list is not kept. Sorting by order then id makes ties
     * deterministic. A null element makes the sort throw a NullPointerException.
     */
    private static List<HudLayer> normalizeLayers(List<HudLayer> value) {
        List<HudLayer> out = new ArrayList<>(value == null ? List.of() : value);
        if (out.isEmpty()) out.add(new HudLayer(DEFAULT_CURRENCY_LAYER_ID,
            "hud_components", LayoutDomain.CURRENCY, true, 0));
        out.sort(Comparator.comparingInt(HudLayer::order)
            .thenComparing(HudLayer::id));
        return List.copyOf(out);
    }

    /**
     * One contributing layer. Its id is normalized like the composition id, falling back to
     * "currency_hud", and a blank layout becomes "hud_components".
     */
    public record HudLayer(String id, String layout, LayoutDomain domain, boolean enabled, int order) {
        public HudLayer {
            id = cleanId(id, DEFAULT_CURRENCY_LAYER_ID);
            layout = firstNonBlank(layout, "hud_components");
            // The layout name "currency_hud_layout" is mapped to "hud_components".
            if ("currency_hud_layout".equals(layout)) layout = "hud_components";
            domain = domain == null ? LayoutDomain.CURRENCY : domain;
        }

        static HudLayer fromRoot(JsonObject root, int fallbackOrder) {
            return new HudLayer(string(root, "id", DEFAULT_CURRENCY_LAYER_ID),
                string(root, "layout", "hud_components"),
                LayoutDomain.fromGuiType(string(root, "domain", string(root, "guiType", "currency_hud"))),
                bool(root, "enabled", true),
                intValue(root, "order", fallbackOrder));
        }

        JsonObject toRoot() {
            JsonObject root = new JsonObject();
            root.addProperty("id", id);
            root.addProperty("layout", layout);
            // The domain is written as its lowercased enum name under "domain".
            root.addProperty("domain", domain.name().toLowerCase(Locale.ROOT));
            root.addProperty("enabled", enabled);
            root.addProperty("order", order);
            return root;
        }

        public HudLayer withEnabled(boolean value) { return new HudLayer(id, layout, domain, value, order); }
        public HudLayer withOrder(int value) { return new HudLayer(id, layout, domain, enabled, value); }
    }

    /**
     * Each flag hides one vanilla HUD element, and all flags default to false.
     */
    public record VanillaOverrides(
            boolean hideHealth,
            boolean hideArmor,
            boolean hideFood,
            boolean hideAir,
            boolean hideExperienceBar,
            boolean hideExperienceLevel,
            boolean hideHotbar,
            boolean hideCrosshair,
            boolean hideBossBar) {
        public static VanillaOverrides defaults() {
            return new VanillaOverrides(false, false, false, false, false, false, false, false, false);
        }

        /**
         * The object helper passes an empty object when the key is absent, so every flag then
         * reads as false.
         */
        static VanillaOverrides fromRoot(JsonObject root) {
            return new VanillaOverrides(
                bool(root, "hideHealth", false),
                bool(root, "hideArmor", false),
                bool(root, "hideFood", false),
                bool(root, "hideAir", false),
                bool(root, "hideExperienceBar", false),
                bool(root, "hideExperienceLevel", false),
                bool(root, "hideHotbar", false),
                bool(root, "hideCrosshair", false),
                bool(root, "hideBossBar", false));
        }

        JsonObject toRoot() {
            JsonObject root = new JsonObject();
            root.addProperty("hideHealth", hideHealth);
            root.addProperty("hideArmor", hideArmor);
            root.addProperty("hideFood", hideFood);
            root.addProperty("hideAir", hideAir);
            root.addProperty("hideExperienceBar", hideExperienceBar);
            root.addProperty("hideExperienceLevel", hideExperienceLevel);
            root.addProperty("hideHotbar", hideHotbar);
            root.addProperty("hideCrosshair", hideCrosshair);
            root.addProperty("hideBossBar", hideBossBar);
            return root;
        }
    }

    /**
     * Two flags that hide HUD elements added by other mods. Both default to false.
     */
    public record ModOverrides(
            boolean hideIronsSpellbooksMana,
            boolean hideCombatRollHud) {
        public static ModOverrides defaults() { return new ModOverrides(false, false); }

        static ModOverrides fromRoot(JsonObject root) {
            return new ModOverrides(
                bool(root, "hideIronsSpellbooksMana", false),
                bool(root, "hideCombatRollHud", false));
        }

        JsonObject toRoot() {
            JsonObject root = new JsonObject();
            root.addProperty("hideIronsSpellbooksMana", hideIronsSpellbooksMana);
            root.addProperty("hideCombatRollHud", hideCombatRollHud);
            return root;
        }
    }

    /**
     * Returns a new empty object when the key is missing or not an object, so callers need no null
     * checks; otherwise the result is the live child of root.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Same rule as object, for arrays.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * An absent key or a JSON null gives the fallback. Values Gson cannot convert, such as an
     * object, throw and are caught, which also gives the fallback.
     */
    private static boolean bool(JsonObject root, String key, boolean fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * A non-numeric value such as "abc" throws and is caught, so a layer's order falls back to its
     * index.
     */
    private static int intValue(JsonObject root, String key, int fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * getAsString also accepts numbers and booleans, so an id of 42 becomes "42", which passes
     * cleanId.
     */
    private static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Trims and lowercases the value, then keeps it only if it matches [a-z0-9_.-]+. " Main.HUD "
     * becomes "main.hud", while "my hud" or null becomes the fallback.
     */
    private static String cleanId(String value, String fallback) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.matches("[a-z0-9_.-]+") ? clean : fallback;
    }

    /**
     * Returns the first non-blank value, trimmed, or an empty string when all are blank. Both
     * callers pass a non-blank constant last.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }
}
