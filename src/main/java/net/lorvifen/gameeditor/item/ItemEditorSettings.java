/*
 * Holds the item editor's settings (categories, rarities and tooltip layout) as a private Gson
 * JsonObject. That object is deep-copied on construction and put back into a fixed shape by
 * normalize() whenever it is built, read as a whole or serialized. Categories and rarities are
 * rebuilt through the public category() and rarity() factories, so ids, carriers and colours are
 * normalized in one place. Tooltip section order and format strings are repaired against the
 * built-in defaults. Lookups such as rarityFor() and carrierFor() scan the arrays and fall back to
 * defaults when nothing matches.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.stat.StatSetDefinition;

public final class ItemEditorSettings {
  public static final String FORMAT = "lorvifen_rpg_maker.item_editor_settings";
  public static final int VERSION = 1;
  public static final String FILE_NAME = "editor_settings.json";
  public static final List<String> TOOLTIP_SECTIONS = List.of("requirements", "bonuses", "scaling", "attributes", "lore");
  private static final Set<String> CARRIERS = Set.of("generic", "weapon", "helmet", "chestplate", "leggings", "boots", "consumable");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  private final JsonObject root;

  private ItemEditorSettings(JsonObject root) {
    this.root = root == null ? new JsonObject() : root.deepCopy();
    normalize();
  }

  public static ItemEditorSettings defaults() {
    JsonObject root = new JsonObject();
    root.addProperty("format", FORMAT);
    root.addProperty("version", VERSION);
    JsonArray categories = new JsonArray();
    categories.add(category("generic", "Generic", "generic"));
    categories.add(category("weapon", "Weapon", "weapon"));
    categories.add(category("helmet", "Helmet", "helmet"));
    categories.add(category("chestplate", "Chestplate", "chestplate"));
    categories.add(category("leggings", "Leggings", "leggings"));
    categories.add(category("boots", "Boots", "boots"));
    categories.add(category("consumable", "Consumable", "consumable"));
    root.add("categories", categories);
    JsonArray rarities = new JsonArray();
    rarities.add(rarity("common", "Common", "#D8DDE8"));
    rarities.add(rarity("uncommon", "Uncommon", "#7FE36A"));
    rarities.add(rarity("rare", "Rare", "#6FA8FF"));
    rarities.add(rarity("epic", "Epic", "#C879FF"));
    root.add("rarities", rarities);
    JsonObject tooltip = new JsonObject();
    tooltip.addProperty("showStats", true);
    tooltip.add("sectionOrder", stringArray(TOOLTIP_SECTIONS));
    tooltip.addProperty("requirementFormat", "{stat}: {required}");
    tooltip.addProperty("bonusFormat", "{stat}: +{amount}");
    tooltip.addProperty("scalingFormat", "{stat}: +{per_point} {attribute}/point");
    tooltip.addProperty("attributeFormat", "{attribute}: {amount}");
    root.add("tooltip", tooltip);
    return new ItemEditorSettings(root);
  }

  public static ItemEditorSettings fromJson(String json) {
    try {
      JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
      // Input that is not a JSON object, or that fails to parse, yields null instead of defaults,
      // so callers can tell a bad file from a good one.
      return parsed != null && parsed.isJsonObject() ? new ItemEditorSettings(parsed.getAsJsonObject()) : null;
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Returns the live array held in root, so edits through it change these settings; root() and
   * toJson() renormalize before exposing them.
   */
  public JsonArray categories() {
    return array(root, "categories");
  }

  public JsonArray rarities() {
    return array(root, "rarities");
  }

  public JsonObject tooltip() {
    return StatSetDefinition.object(root, "tooltip");
  }

  /**
   * The requested id goes through normalizeId before the comparison; a match is returned as a
   * copy, and no match gives an empty object rather than null.
   */
  public JsonObject rarityFor(String rarityId) {
    String clean = StatSetDefinition.normalizeId(rarityId);
    for (JsonElement value : rarities()) {
      if (value.isJsonObject() && clean.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", ""))) {
        return value.getAsJsonObject().deepCopy();
      }
    }
    return new JsonObject();
  }

  /**
   * An unknown category falls back to the given carrier, and either way the result passes through
   * normalizeCarrier, so a carrier outside the allowed set becomes generic.
   */
  public String carrierFor(String categoryId, String fallback) {
    String clean = StatSetDefinition.normalizeId(categoryId);
    for (JsonElement value : categories()) {
      if (value.isJsonObject() && clean.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", ""))) {
        return normalizeCarrier(StatSetDefinition.string(value.getAsJsonObject(), "carrier", fallback));
      }
    }
    return normalizeCarrier(fallback);
  }

  public JsonObject root() {
    normalize();
    return root.deepCopy();
  }

  public String toJson() {
    normalize();
    return GSON.toJson(root);
  }

  public static JsonObject category(String id, String name, String carrier) {
    JsonObject value = new JsonObject();
    value.addProperty("id", normalizedId(id, "category"));
    // A blank name falls back to the id argument as passed, not the normalized id.
    value.addProperty("name", clean(name).isBlank() ? id : clean(name));
    value.addProperty("carrier", normalizeCarrier(carrier));
    return value;
  }

  public static JsonObject rarity(String id, String name, String color) {
    JsonObject value = new JsonObject();
    value.addProperty("id", normalizedId(id, "rarity"));
    value.addProperty("name", clean(name).isBlank() ? id : clean(name));
    value.addProperty("color", normalizeColor(color));
    return value;
  }

  private void normalize() {
    root.addProperty("format", FORMAT);
    root.addProperty("version", VERSION);
    // Format and version are overwritten every time, and categories and rarities are rebuilt
    // rather than edited in place.
    root.add("categories", normalizeEntries(categories(), true));
    root.add("rarities", normalizeEntries(rarities(), false));
    // A list that is empty after rebuilding gets one default entry, so a normalized settings
    // object has at least one category and one rarity.
    if (categories().size() == 0) categories().add(category("generic", "Generic", "generic"));
    if (rarities().size() == 0) rarities().add(rarity("common", "Common", "#D8DDE8"));
    JsonObject tooltip = tooltip();
    tooltip.addProperty("showStats", StatSetDefinition.bool(tooltip, "showStats", true));
    JsonArray order = new JsonArray();
    Set<String> used = new HashSet<>();
    JsonElement orderValue = tooltip.get("sectionOrder");
    // Known sections keep the user's order, and unknown names and repeats are dropped; the loop
    // below then appends any missing sections in default order. For example, [lore, bonus, lore]
    // becomes [lore, requirements, bonuses, scaling, attributes].
    if (orderValue != null && orderValue.isJsonArray()) {
      for (JsonElement value : orderValue.getAsJsonArray()) {
        String section = value.isJsonPrimitive() ? clean(value.getAsString()).toLowerCase(Locale.ROOT) : "";
        if (TOOLTIP_SECTIONS.contains(section) && used.add(section)) order.add(section);
      }
    }
    for (String section : TOOLTIP_SECTIONS) {
      if (used.add(section)) order.add(section);
    }
    tooltip.add("sectionOrder", order);
    tooltip.addProperty("requirementFormat", format(tooltip, "requirementFormat", "{stat}: {required}"));
    tooltip.addProperty("bonusFormat", format(tooltip, "bonusFormat", "{stat}: +{amount}"));
    String scalingFormat = format(tooltip, "scalingFormat", "{stat}: +{per_point} {attribute}/point");
    // This exact scaling pattern is replaced by the default pattern; any other text is kept.
    if ("{stat} -> {attribute}: {per_point}/point".equals(scalingFormat)) scalingFormat = "{stat}: +{per_point} {attribute}/point";
    tooltip.addProperty("scalingFormat", scalingFormat);
    tooltip.addProperty("attributeFormat", format(tooltip, "attributeFormat", "{attribute}: {amount}"));
    root.add("tooltip", tooltip);
  }

  private static JsonArray normalizeEntries(JsonArray source, boolean category) {
    JsonArray result = new JsonArray();
    Set<String> used = new HashSet<>();
    int count = 0;
    for (JsonElement value : source) {
      // At most 64 entries are kept; count only rises for accepted entries, so skipped non-objects
      // and duplicates do not use up the limit.
      if (!value.isJsonObject() || count >= 64) continue;
      JsonObject entry = value.getAsJsonObject();
      String id = StatSetDefinition.normalizeId(StatSetDefinition.string(entry, "id", ""));
      // Ids are compared after normalizeId, so the first entry with a given normalized id wins.
      if (id.isBlank() || !used.add(id)) continue;
      String name = clean(StatSetDefinition.string(entry, "name", id));
      result.add(category ? category(id, name, StatSetDefinition.string(entry, "carrier", "generic"))
          : rarity(id, name, StatSetDefinition.string(entry, "color", "#D8DDE8")));
      count++;
    }
    return result;
  }

  private static String format(JsonObject root, String key, String fallback) {
    String value = StatSetDefinition.string(root, key, fallback);
    // Format strings longer than 256 characters are cut to their first 256.
    return value.length() <= 256 ? value : value.substring(0, 256);
  }
  private static JsonArray array(JsonObject root, String key) {
    JsonElement value = root.get(key);
    // A missing or non-array value is replaced in root by a new empty array, so callers always get
    // an array attached to root.
    if (value != null && value.isJsonArray()) return value.getAsJsonArray();
    JsonArray result = new JsonArray();
    root.add(key, result);
    return result;
  }

  private static JsonArray stringArray(List<String> values) {
    JsonArray result = new JsonArray();
    values.forEach(result::add);
    return result;
  }

  private static String normalizedId(String value, String fallback) {
    String id = StatSetDefinition.normalizeId(value);
    // A blank normalized id becomes the fallback word, so category("", ...) yields the id
    // category.
    return id.isBlank() ? fallback : id;
  }

  private static String normalizeCarrier(String value) {
    String clean = clean(value).toLowerCase(Locale.ROOT);
    return CARRIERS.contains(clean) ? clean : "generic";
  }

  private static String normalizeColor(String value) {
    String clean = clean(value).toUpperCase(Locale.ROOT);
    // Accepts #RRGGBB or #RRGGBBAA hex after uppercasing, so #7fe36a becomes #7FE36A while red
    // falls back to #D8DDE8.
    return clean.matches("#[0-9A-F]{6}([0-9A-F]{2})?") ? clean : "#D8DDE8";
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }
}
