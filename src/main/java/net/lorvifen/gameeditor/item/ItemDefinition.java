/*
 * Holds one game item definition as a JSON tree and keeps that tree in a normalized shape.
 * Instances come from create, defaults or fromJson; the constructor deep-copies the input and runs
 * clamp, which rewrites every known field by fixing format and version, normalizing ids, limiting
 * carrier, slot and operation to fixed sets, clamping numbers, and filtering and deduplicating
 * list entries. Scalar getters read the stored tree, while the list getters hand out the live
 * arrays for editing. root() and toJson() run clamp again before exposing a copy or pretty-printed
 * text, so edits made through those arrays are normalized on the way out.
 */
package net.lorvifen.gameeditor.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.gameeditor.stat.StatSetDefinition;

public final class ItemDefinition {
   /**
    * Marker stored under the "format" key, and VERSION under "version"; clamp writes both on every
    * run, so input values for these keys never survive.
    */
   public static final String FORMAT = "lorvifen_rpg_maker.item_definition";
   public static final int VERSION = 1;
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   /**
    * Any carrier outside this set becomes "generic". Of these, only generic and consumable may
    * keep a stack size above one.
    */
   private static final Set<String> CARRIERS = Set.of("generic", "weapon", "helmet", "chestplate", "leggings", "boots", "consumable");
   /**
    * Unknown or blank slots become "any".
    */
   private static final Set<String> SLOTS = Set.of("any", "mainhand", "offhand", "head", "chest", "legs", "feet");
   /**
    * Unknown or blank operations become "add".
    */
   private static final Set<String> OPERATIONS = Set.of("add", "multiply_base", "multiply_total");
   /**
    * The only state of an instance; getters read it and clamp rewrites it in place.
    */
   private final JsonObject root;

   /**
    * The deep copy keeps clamp from changing the caller's object. A null root starts as an empty
    * object that clamp fills with defaults.
    */
   private ItemDefinition(JsonObject root) {
      this.root = root == null ? new JsonObject() : root.deepCopy();
      this.clamp();
   }

   /**
    * Category is derived from the raw carrier text, not the normalized one, so an unknown carrier
    * such as "sword" gives carrier "generic" but a category built from "sword".
    */
   public static ItemDefinition create(String id, String displayName, String carrier) {
      JsonObject root = new JsonObject();
      root.addProperty("format", "lorvifen_rpg_maker.item_definition");
      root.addProperty("version", 1);
      root.addProperty("id", StatSetDefinition.normalizeId(id));
      root.addProperty("displayName", clean(displayName));
      root.addProperty("displayNameTranslationKey", false);
      root.addProperty("templateItem", "");
      root.addProperty("carrier", normalizeCarrier(carrier));
      root.addProperty("category", normalizeUserId(carrier, "generic"));
      root.addProperty("statSet", "");
      root.addProperty("setId", "");
      // 100 means the full penalty, which makes unmetRequirementPerformanceMultiplier return 0.0.
      root.addProperty("requirementFailurePenaltyPercent", 100);
      root.addProperty("enabled", true);
      root.addProperty("maxStackSize", 1);
      root.addProperty("rarity", "common");
      root.addProperty("foil", false);
      root.add("lore", new JsonArray());
      root.add("requirements", new JsonArray());
      root.add("statBonuses", new JsonArray());
      root.add("attributeModifiers", new JsonArray());
      root.add("scaling", new JsonArray());
      JsonObject tooltip = new JsonObject();
      tooltip.addProperty("showStats", true);
      tooltip.addProperty("templateId", "");
      root.add("tooltip", tooltip);
      JsonObject durability = new JsonObject();
      durability.addProperty("max", 0);
      durability.addProperty("unbreakable", false);
      root.add("durability", durability);
      return new ItemDefinition(root);
   }

   /**
    * The sample modifier is pushed into the live array returned by attributeModifiers(), so it
    * lands in root, and clamp then normalizes it.
    */
   public static ItemDefinition defaults() {
      ItemDefinition definition = create("training_sword", "Training Sword", "weapon");
      JsonObject damage = new JsonObject();
      damage.addProperty("attribute", "minecraft:attack_damage");
      damage.addProperty("amount", 4.0D);
      damage.addProperty("operation", "add");
      damage.addProperty("slot", "mainhand");
      definition.attributeModifiers().add(damage);
      definition.clamp();
      return definition;
   }

   /**
    * Returns null for null or blank text, for text Gson cannot parse, and for valid JSON whose top
    * level is not an object, such as an array, so callers must check for null.
    */
   public static ItemDefinition fromJson(String json) {
      if (json == null || json.isBlank()) {
         return null;
      }
      try {
         JsonElement element = JsonParser.parseString(json);
         return element != null && element.isJsonObject() ? new ItemDefinition(element.getAsJsonObject()) : null;
      } catch (RuntimeException ignored) {
         return null;
      }
   }

   public String id() {
      return StatSetDefinition.string(this.root, "id", "");
   }

   public String displayName() {
      // Falls back to the id, although clamp always stores a non-blank name.
      return StatSetDefinition.string(this.root, "displayName", this.id());
   }

   public boolean displayNameTranslationKey() {
      return StatSetDefinition.bool(this.root, "displayNameTranslationKey", false);
   }

   public String templateItem() {
      return StatSetDefinition.string(this.root, "templateItem", "");
   }

   public String carrier() {
      return StatSetDefinition.string(this.root, "carrier", "generic");
   }

   public String category() {
      return StatSetDefinition.string(this.root, "category", "generic");
   }

   public String rarity() {
      return StatSetDefinition.string(this.root, "rarity", "common");
   }

   public String statSet() {
      return StatSetDefinition.string(this.root, "statSet", "");
   }

   public String setId() {
      return StatSetDefinition.string(this.root, "setId", "");
   }

   public String tooltipTemplateId() {
      return StatSetDefinition.string(StatSetDefinition.object(this.root, "tooltip"), "templateId", "");
   }

   /**
    * Gives a value in 0..100 whatever number is stored.
    */
   public int requirementFailurePenaltyPercent() {
      return clamp(StatSetDefinition.integer(this.root, "requirementFailurePenaltyPercent", 100), 0, 100);
   }

   /**
    * Penalty 25 gives (100 - 25) / 100 = 0.75, penalty 0 gives 1.0, and penalty 100 gives 0.0.
    */
   public double unmetRequirementPerformanceMultiplier() {
      return (100.0D - this.requirementFailurePenaltyPercent()) / 100.0D;
   }

   public boolean showStatsInTooltip() {
      return StatSetDefinition.bool(StatSetDefinition.object(this.root, "tooltip"), "showStats", true);
   }

   public boolean enabled() {
      return StatSetDefinition.bool(this.root, "enabled", true);
   }

   public int maxStackSize() {
      // After clamp this is in 1..64, and it is 1 for any carrier other than generic or
      // consumable.
      return StatSetDefinition.integer(this.root, "maxStackSize", 1);
   }

   /**
    * Returns the live array, so additions change the definition directly. clamp replaces the array
    * with a rebuilt one, so a reference kept across root() or toJson() no longer affects the item.
    */
   public JsonArray lore() {
      return this.array("lore");
   }

   public JsonArray requirements() {
      return this.array("requirements");
   }

   public JsonArray statBonuses() {
      return this.array("statBonuses");
   }

   public JsonArray attributeModifiers() {
      return this.array("attributeModifiers");
   }

   public JsonArray scaling() {
      return this.array("scaling");
   }

   /**
    * Normalizes pending edits first and returns a deep copy, so changes to the result do not reach
    * this instance.
    */
   public JsonObject root() {
      this.clamp();
      return this.root.deepCopy();
   }

   public String toJson() {
      this.clamp();
      return GSON.toJson(this.root);
   }

   /**
    * When the key is missing or holds a non-array value, a fresh empty array is stored under it.
    * That way the returned reference always belongs to root and edits persist.
    */
   private JsonArray array(String key) {
      JsonElement element = this.root.get(key);
      if (element != null && element.isJsonArray()) {
         return element.getAsJsonArray();
      }
      JsonArray array = new JsonArray();
      this.root.add(key, array);
      return array;
   }

   /**
    * Order matters: id is fixed before displayName because a blank name falls back to the stored
    * id, and carrier is fixed before category and stack size because both depend on it.
    */
   private void clamp() {
      this.root.addProperty("format", "lorvifen_rpg_maker.item_definition");
      this.root.addProperty("version", 1);
      String id = StatSetDefinition.normalizeId(StatSetDefinition.string(this.root, "id", ""));
      this.root.addProperty("id", id.isBlank() ? "unnamed_item" : id);
      String displayName = clean(StatSetDefinition.string(this.root, "displayName", ""));
      // A name of "   " cleans to "" and is replaced by the id, for example "unnamed_item" when
      // the id was also blank.
      this.root.addProperty("displayName", displayName.isBlank() ? this.root.get("id").getAsString() : displayName);
      this.root.addProperty("displayNameTranslationKey", StatSetDefinition.bool(this.root, "displayNameTranslationKey", false));
      this.root.addProperty("templateItem", clean(StatSetDefinition.string(this.root, "templateItem", "")));
      String carrier = normalizeCarrier(StatSetDefinition.string(this.root, "carrier", "generic"));
      this.root.addProperty("carrier", carrier);
      // The carrier serves both as the read default and as the fallback when the normalized
      // category is blank.
      this.root.addProperty("category", normalizeUserId(StatSetDefinition.string(this.root, "category", carrier), carrier));
      this.root.addProperty("statSet", StatSetDefinition.normalizeId(StatSetDefinition.string(this.root, "statSet", "")));
      this.root.addProperty("setId", StatSetDefinition.normalizeId(StatSetDefinition.string(this.root, "setId", "")));
      this.root.addProperty("requirementFailurePenaltyPercent", clamp(StatSetDefinition.integer(this.root, "requirementFailurePenaltyPercent", 100), 0, 100));
      this.root.addProperty("enabled", StatSetDefinition.bool(this.root, "enabled", true));
      // A consumable with 200 is stored as 64, a weapon with 10 as 1, and any carrier with 0 as 1.
      int stack = clamp(StatSetDefinition.integer(this.root, "maxStackSize", 1), 1, 64);
      // Only generic and consumable carriers may stack.
      if (!"generic".equals(carrier) && !"consumable".equals(carrier)) {
         stack = 1;
      }
      this.root.addProperty("maxStackSize", stack);
      this.root.addProperty("rarity", normalizeUserId(StatSetDefinition.string(this.root, "rarity", "common"), "common"));
      this.root.addProperty("foil", StatSetDefinition.bool(this.root, "foil", false));
      // Each step below builds a new array from the current one and stores it, keeping unknown
      // keys of kept entries because entries are deep-copied.
      this.normalizeLore();
      this.normalizeRequirements();
      this.normalizeStatBonuses();
      this.normalizeAttributes("attributeModifiers", false);
      this.normalizeAttributes("scaling", true);
      JsonObject tooltip = StatSetDefinition.object(this.root, "tooltip");
      tooltip.addProperty("showStats", StatSetDefinition.bool(tooltip, "showStats", true));
      tooltip.addProperty("templateId", StatSetDefinition.normalizeId(StatSetDefinition.string(tooltip, "templateId", "")));
      // Re-adding the tooltip makes sure the result is stored under the key, whatever object
      // StatSetDefinition.object returned.
      this.root.add("tooltip", tooltip);
      JsonObject durability = StatSetDefinition.object(this.root, "durability");
      // Durability max is limited to 0..1,000,000.
      durability.addProperty("max", clamp(StatSetDefinition.integer(durability, "max", 0), 0, 1_000_000));
      durability.addProperty("unbreakable", StatSetDefinition.bool(durability, "unbreakable", false));
      this.root.add("durability", durability);
   }

   /**
    * At most 64 source elements are examined, and the counter also counts skipped entries, so
    * nulls and nested arrays use up slots. A bare primitive becomes an object, so 5 turns into
    * {"text":"5","translationKey":false}. Objects keep their other keys.
    */
   private void normalizeLore() {
      JsonArray lore = new JsonArray();
      int added = 0;
      for (JsonElement element : this.lore()) {
         if (++added > 64) {
            break;
         }
         if (element.isJsonPrimitive()) {
            JsonObject line = new JsonObject();
            line.addProperty("text", element.getAsString());
            line.addProperty("translationKey", false);
            lore.add(line);
         } else if (element.isJsonObject()) {
            JsonObject line = element.getAsJsonObject().deepCopy();
            line.addProperty("text", StatSetDefinition.string(line, "text", ""));
            line.addProperty("translationKey", StatSetDefinition.bool(line, "translationKey", false));
            lore.add(line);
         }
      }
      this.root.add("lore", lore);
   }

   /**
    * Drops non-object entries and entries whose normalized stat is blank. When two entries share a
    * stat after normalization, the first is kept. minimum is stored as an integer that defaults to
    * 0.
    */
   private void normalizeRequirements() {
      JsonArray normalized = new JsonArray();
      Set<String> seen = new HashSet<>();
      for (JsonElement element : this.requirements()) {
         if (!element.isJsonObject()) {
            continue;
         }
         JsonObject requirement = element.getAsJsonObject().deepCopy();
         String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(requirement, "stat", ""));
         if (stat.isBlank() || !seen.add(stat)) {
            continue;
         }
         requirement.addProperty("stat", stat);
         requirement.addProperty("minimum", StatSetDefinition.integer(requirement, "minimum", 0));
         normalized.add(requirement);
      }
      this.root.add("requirements", normalized);
   }

   /**
    * Uses the same filtering as normalizeRequirements: object entries only, a non-blank stat, and
    * the first entry kept when stats repeat. amount is stored as an integer that defaults to 0.
    */
   private void normalizeStatBonuses() {
      JsonArray normalized = new JsonArray();
      Set<String> seen = new HashSet<>();
      for (JsonElement element : this.statBonuses()) {
         if (!element.isJsonObject()) {
            continue;
         }
         JsonObject bonus = element.getAsJsonObject().deepCopy();
         String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(bonus, "stat", ""));
         if (stat.isBlank() || !seen.add(stat)) {
            continue;
         }
         bonus.addProperty("stat", stat);
         bonus.addProperty("amount", StatSetDefinition.integer(bonus, "amount", 0));
         normalized.add(bonus);
      }
      this.root.add("statBonuses", normalized);
   }

   /**
    * Serves both plain modifiers and scaling entries, which are not deduplicated. Scaling entries
    * also need a stat and use perPoint, while plain entries use amount. Any other key is left as
    * it was.
    */
   private void normalizeAttributes(String key, boolean scaling) {
      JsonArray normalized = new JsonArray();
      for (JsonElement element : this.array(key)) {
         if (!element.isJsonObject()) {
            continue;
         }
         JsonObject modifier = element.getAsJsonObject().deepCopy();
         String attribute = clean(StatSetDefinition.string(modifier, "attribute", ""));
         if (attribute.isBlank()) {
            continue;
         }
         if (scaling) {
            String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(modifier, "stat", ""));
            if (stat.isBlank()) {
               continue;
            }
            modifier.addProperty("stat", stat);
            modifier.addProperty("perPoint", finite(StatSetDefinition.decimal(modifier, "perPoint", 0.0D)));
         } else {
            modifier.addProperty("amount", finite(StatSetDefinition.decimal(modifier, "amount", 0.0D)));
         }
         modifier.addProperty("attribute", attribute);
         // Trimmed and lower-cased, so " Multiply_Base " becomes "multiply_base".
         modifier.addProperty("operation", normalizeOperation(StatSetDefinition.string(modifier, "operation", "add")));
         modifier.addProperty("slot", normalizeSlot(StatSetDefinition.string(modifier, "slot", "any")));
         normalized.add(modifier);
      }
      this.root.add(key, normalized);
   }

   private static String normalizeCarrier(String raw) {
      String clean = clean(raw).toLowerCase(Locale.ROOT);
      return CARRIERS.contains(clean) ? clean : "generic";
   }

   private static String normalizeSlot(String raw) {
      String clean = clean(raw).toLowerCase(Locale.ROOT);
      return SLOTS.contains(clean) ? clean : "any";
   }

   private static String normalizeOperation(String raw) {
      String clean = clean(raw).toLowerCase(Locale.ROOT);
      return OPERATIONS.contains(clean) ? clean : "add";
   }

   /**
    * Uses the fallback whenever normalizeId yields a blank string.
    */
   private static String normalizeUserId(String raw, String fallback) {
      String clean = StatSetDefinition.normalizeId(raw);
      return clean.isBlank() ? fallback : clean;
   }

   /**
    * Maps null to "" so every caller can call string methods on the result.
    */
   private static String clean(String raw) {
      return raw == null ? "" : raw.trim();
   }

   /**
    * NaN and infinities become 0, and other values are limited to ±1,000,000, so 2,500,000 becomes
    * 1,000,000.
    */
   private static double finite(double value) {
      return Double.isFinite(value) ? Math.max(-1_000_000.0D, Math.min(1_000_000.0D, value)) : 0.0D;
   }

   /**
    * Bounds value to [min, max]: clamp(150, 0, 100) gives 100 and clamp(-5, 0, 100) gives 0.
    */
   private static int clamp(int value, int min, int max) {
      return Math.max(min, Math.min(max, value));
   }
}
