/*
 * Models an item set as a normalized Gson JsonObject holding identity fields, an optional stat set
 * id and a list of tiers. Each tier gives a piece count, a description, flat stat bonuses and
 * attribute modifiers. The constructor deep-copies its input and runs normalize(), which clamps,
 * trims, deduplicates and sorts everything. root() and toJson() run it again, so edits made
 * through the live tiers() array are repaired before the object is exposed. Typed accessors read
 * fields back through StatSetDefinition helpers with the same defaults that normalize() writes.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.stat.StatSetDefinition;

public final class ItemSetDefinition {
  public static final String FORMAT = "lorvifen_rpg_maker.item_set_definition";
  public static final int VERSION = 1;
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  private static final Set<String> OPERATIONS = Set.of("add", "multiply_base", "multiply_total");

  private final JsonObject root;

  private ItemSetDefinition(JsonObject root) {
    this.root = root == null ? new JsonObject() : root.deepCopy();
    normalize();
  }

  /**
   * A starter set with one 2-piece tier and empty bonus lists, passed through the normal
   * constructor like parsed input.
   */
  public static ItemSetDefinition defaults() {
    JsonObject root = new JsonObject();
    root.addProperty("format", FORMAT);
    root.addProperty("version", VERSION);
    root.addProperty("id", "training_set");
    root.addProperty("displayName", "Training Set");
    root.addProperty("displayNameTranslationKey", false);
    root.addProperty("description", "");
    root.addProperty("statSet", "");
    root.addProperty("enabled", true);
    JsonArray tiers = new JsonArray();
    JsonObject tier = new JsonObject();
    tier.addProperty("pieces", 2);
    tier.addProperty("description", "2-piece bonus");
    tier.add("statBonuses", new JsonArray());
    tier.add("attributeModifiers", new JsonArray());
    tiers.add(tier);
    root.add("tiers", tiers);
    return new ItemSetDefinition(root);
  }

  public static ItemSetDefinition fromJson(String json) {
    // Null or blank text returns null without parsing; so does anything that is not a JSON object
    // or fails to parse.
    if (json == null || json.isBlank()) return null;
    try {
      JsonElement parsed = JsonParser.parseString(json);
      return parsed == null || !parsed.isJsonObject() ? null : new ItemSetDefinition(parsed.getAsJsonObject());
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  public String id() {
    return StatSetDefinition.string(root, "id", "");
  }

  public String displayName() {
    return StatSetDefinition.string(root, "displayName", id());
  }

  public boolean displayNameTranslationKey() {
    return StatSetDefinition.bool(root, "displayNameTranslationKey", false);
  }

  public String description() {
    return StatSetDefinition.string(root, "description", "");
  }

  public String statSet() {
    return StatSetDefinition.string(root, "statSet", "");
  }

  public boolean enabled() {
    return StatSetDefinition.bool(root, "enabled", true);
  }

  public JsonArray tiers() {
    // Live array inside root; changes show up in root() and toJson() after renormalization.
    return array(root, "tiers");
  }

  public JsonObject root() {
    normalize();
    return root.deepCopy();
  }

  public String toJson() {
    normalize();
    return GSON.toJson(root);
  }

  private void normalize() {
    root.addProperty("format", FORMAT);
    root.addProperty("version", VERSION);
    String id = StatSetDefinition.normalizeId(StatSetDefinition.string(root, "id", ""));
    // A blank normalized id becomes unnamed_set, and the display name below falls back to that id,
    // which is why the id is written first.
    root.addProperty("id", id.isBlank() ? "unnamed_set" : id);
    String name = clean(StatSetDefinition.string(root, "displayName", ""));
    root.addProperty("displayName", name.isBlank() ? root.get("id").getAsString() : name);
    root.addProperty("displayNameTranslationKey", StatSetDefinition.bool(root, "displayNameTranslationKey", false));
    root.addProperty("description", limit(StatSetDefinition.string(root, "description", ""), 512));
    root.addProperty("statSet", StatSetDefinition.normalizeId(StatSetDefinition.string(root, "statSet", "")));
    root.addProperty("enabled", StatSetDefinition.bool(root, "enabled", true));
    ArrayList<JsonObject> normalized = new ArrayList<>();
    Set<Integer> usedThresholds = new HashSet<>();
    for (JsonElement value : tiers()) {
      // Only JSON objects are considered, and at most 16 tiers are kept.
      if (!value.isJsonObject() || normalized.size() >= 16) continue;
      JsonObject source = value.getAsJsonObject();
      // Pieces default to 2 and are clamped to 1..6 before the duplicate check, so tiers giving 8
      // and 6 both become 6 and only the first survives.
      int pieces = clamp(StatSetDefinition.integer(source, "pieces", 2), 1, 6);
      if (!usedThresholds.add(pieces)) continue;
      JsonObject tier = new JsonObject();
      tier.addProperty("pieces", pieces);
      tier.addProperty("description", limit(StatSetDefinition.string(source, "description", ""), 512));
      tier.add("statBonuses", normalizeStatBonuses(array(source, "statBonuses")));
      tier.add("attributeModifiers", normalizeAttributes(array(source, "attributeModifiers")));
      normalized.add(tier);
    }
    // Tiers are sorted by ascending piece count after filtering, so file order only decides which
    // duplicate wins.
    normalized.sort(Comparator.comparingInt(tier -> StatSetDefinition.integer(tier, "pieces", 1)));
    JsonArray tiers = new JsonArray();
    normalized.forEach(tiers::add);
    root.add("tiers", tiers);
  }

  private static JsonArray normalizeStatBonuses(JsonArray source) {
    JsonArray result = new JsonArray();
    Set<String> used = new HashSet<>();
    for (JsonElement value : source) {
      if (!value.isJsonObject() || result.size() >= 32) continue;
      JsonObject input = value.getAsJsonObject();
      String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(input, "stat", ""));
      // Stats are compared after normalizeId; the first bonus for a stat wins, and at most 32 are
      // kept.
      if (stat.isBlank() || !used.add(stat)) continue;
      JsonObject bonus = new JsonObject();
      bonus.addProperty("stat", stat);
      bonus.addProperty("amount", StatSetDefinition.integer(input, "amount", 0));
      result.add(bonus);
    }
    return result;
  }

  private static JsonArray normalizeAttributes(JsonArray source) {
    JsonArray result = new JsonArray();
    for (JsonElement value : source) {
      if (!value.isJsonObject() || result.size() >= 32) continue;
      JsonObject input = value.getAsJsonObject();
      // Attribute names are only trimmed, not normalized, and repeats are kept, unlike stat
      // bonuses.
      String attribute = clean(StatSetDefinition.string(input, "attribute", ""));
      if (attribute.isBlank()) continue;
      JsonObject modifier = new JsonObject();
      modifier.addProperty("attribute", attribute);
      // Infinite or NaN amounts become 0 and other amounts are clamped to plus or minus one
      // million, so 2500000 is stored as 1000000.
      modifier.addProperty("amount", finite(StatSetDefinition.decimal(input, "amount", 0.0D)));
      String operation = clean(StatSetDefinition.string(input, "operation", "add")).toLowerCase(Locale.ROOT);
      // Unknown operations fall back to add.
      modifier.addProperty("operation", OPERATIONS.contains(operation) ? operation : "add");
      result.add(modifier);
    }
    return result;
  }

  private static JsonArray array(JsonObject object, String key) {
    JsonElement value = object == null ? null : object.get(key);
    if (value != null && value.isJsonArray()) return value.getAsJsonArray();
    JsonArray result = new JsonArray();
    // With a null object a detached empty array is returned; otherwise the new array is stored
    // under the key, so later edits reach the object.
    if (object != null) object.add(key, result);
    return result;
  }

  private static String limit(String value, int max) {
    String clean = value == null ? "" : value.trim();
    // Trims first and then cuts to max characters, so descriptions keep at most 512.
    return clean.length() <= max ? clean : clean.substring(0, max);
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }

  private static double finite(double value) {
    return Double.isFinite(value) ? Math.max(-1_000_000.0D, Math.min(1_000_000.0D, value)) : 0.0D;
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }
}
