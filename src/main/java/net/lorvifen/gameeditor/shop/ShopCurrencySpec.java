package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Normalizes the legacy `currency` item field and the current item/currency payment fields.
 *
 * <p>Invariant: a payment is either an item, a currency (plain or a currency system), CobbleDollars or Numismatics coins. Selecting one editor mode clears the
 * other mode's fields. The legacy `currency` item id is retained only as a backward-compatible payment/display fallback.</p>
 */
public final class ShopCurrencySpec {
  public static final String TYPE_FIELD = "currencyType";
  public static final String ITEM_FIELD = "currencyItem";
  public static final String ITEM_NBT_FIELD = "currencyItemNbt";
  public static final String CURRENCY_ID_FIELD = "currencyId";
  public static final String LEGACY_ROOT_ITEM_FIELD = "currency";
  public static final String DEFAULT_LEGACY_ITEM_ID = "minecraft:emerald";
  public static final String COBBLEDOLLARS_BALANCE_ID = "balance";
  public static final String NUMISMATICS_ID = "coins";

  private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_/.-]+");
  private static final Pattern CURRENCY_ID = Pattern.compile("[a-z0-9_.-]+");

  public enum Mode {
    INHERIT("inherit"),
    ITEM("item"),
    CURRENCY("currency"),
    COBBLEDOLLARS("cobbledollars"),
    LEGACY("legacy"),
    CURRENCY_SYSTEM("currency_system"),
    NUMISMATICS("numismatics");

    private final String wireName;

    Mode(String wireName) {
      this.wireName = wireName;
    }

    public String wireName() {
      return wireName;
    }

    public static Mode fromWireName(String value) {
      String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
      for (Mode mode : values()) {
        if (mode.wireName.equals(clean)) return mode;
      }
      return null;
    }
  }

  public enum Kind {
    NONE,
    ITEM,
    CURRENCY,
    COBBLEDOLLARS,
    NUMISMATICS
  }

  private final Mode mode;
  private final Kind kind;
  private final String itemId;
  private final String itemNbt;
  private final String currencyId;
  private final boolean inherited;
  private final boolean valid;

  private ShopCurrencySpec(
    Mode mode,
    Kind kind,
    String itemId,
    String itemNbt,
    String currencyId,
    boolean inherited,
    boolean valid
  ) {
    this.mode = mode == null ? Mode.LEGACY : mode;
    this.kind = kind == null ? Kind.NONE : kind;
    this.itemId = itemId == null ? "" : itemId;
    this.itemNbt = sanitizeItemNbt(itemNbt);
    this.currencyId = currencyId == null ? "" : currencyId;
    this.inherited = inherited;
    this.valid = valid;
  }

  /** Parses root-level payment fields. Without a declared mode, the legacy root fields are used. */
  public static ShopCurrencySpec parseRoot(JsonObject root) {
    Mode declared = Mode.fromWireName(string(root, TYPE_FIELD));
    if (declared == Mode.ITEM) {
      return explicitItem(string(root, ITEM_FIELD), string(root, ITEM_NBT_FIELD));
    }
    if (declared == Mode.CURRENCY) {
      return explicitCurrency(string(root, CURRENCY_ID_FIELD), string(root, ITEM_FIELD), string(root, ITEM_NBT_FIELD));
    }
    if (declared == Mode.COBBLEDOLLARS) {
      return cobbleDollars();
    }
    if (declared == Mode.CURRENCY_SYSTEM) {
      return currencySystem(string(root, CURRENCY_ID_FIELD), string(root, ITEM_FIELD), string(root, ITEM_NBT_FIELD));
    }
    if (declared == Mode.NUMISMATICS) {
      return numismatics();
    }
    if (declared == Mode.INHERIT) {
      return new ShopCurrencySpec(Mode.INHERIT, Kind.NONE, "", "", "", false, false);
    }
    return legacy(root, true);
  }

  /** Parses an item override; without a declared mode or legacy fields, the item inherits the root payment. */
  public static ShopCurrencySpec parseItem(JsonObject item) {
    String rawMode = string(item, TYPE_FIELD);
    Mode declared = Mode.fromWireName(rawMode);
    if (declared == Mode.INHERIT) {
      return inherit();
    }
    if (declared == Mode.ITEM) {
      return explicitItem(string(item, ITEM_FIELD), string(item, ITEM_NBT_FIELD));
    }
    if (declared == Mode.CURRENCY) {
      return explicitCurrency(string(item, CURRENCY_ID_FIELD), string(item, ITEM_FIELD), string(item, ITEM_NBT_FIELD));
    }
    if (declared == Mode.COBBLEDOLLARS) {
      return cobbleDollars();
    }
    if (declared == Mode.CURRENCY_SYSTEM) {
      return currencySystem(string(item, CURRENCY_ID_FIELD), string(item, ITEM_FIELD), string(item, ITEM_NBT_FIELD));
    }
    if (declared == Mode.NUMISMATICS) {
      return numismatics();
    }
    if (hasLegacyOverride(item)) {
      return legacy(item, false);
    }
    return inherit();
  }

  /** Resolves an inherited item override against the current root payment. */
  public static ShopCurrencySpec resolve(JsonObject root, JsonObject item) {
    ShopCurrencySpec itemSpec = parseItem(item);
    if (itemSpec.mode != Mode.INHERIT) return itemSpec;
    return parseRoot(root).asInherited();
  }

  public static ShopCurrencySpec inherit() {
    return new ShopCurrencySpec(Mode.INHERIT, Kind.NONE, "", "", "", false, true);
  }

  public static ShopCurrencySpec item(String itemId) {
    return explicitItem(itemId, "");
  }

  public static ShopCurrencySpec item(String itemId, String itemNbt) {
    return explicitItem(itemId, itemNbt);
  }

  public static ShopCurrencySpec currency(String currencyId) {
    return explicitCurrency(currencyId, "", "");
  }

  public static ShopCurrencySpec currency(String currencyId, String displayItemId) {
    return explicitCurrency(currencyId, displayItemId, "");
  }

  public static ShopCurrencySpec currency(String currencyId, String displayItemId, String displayItemNbt) {
    return explicitCurrency(currencyId, displayItemId, displayItemNbt);
  }

  public static ShopCurrencySpec cobbleDollars() {
    return new ShopCurrencySpec(Mode.COBBLEDOLLARS, Kind.COBBLEDOLLARS, "", "", "", false, true);
  }

  /** Create: Numismatics coins; the coin set itself comes from NumismaticsCompat. */
  public static ShopCurrencySpec numismatics() {
    return new ShopCurrencySpec(Mode.NUMISMATICS, Kind.NUMISMATICS, "", "", "", false, true);
  }

  public Mode mode() {
    return mode;
  }

  public Kind kind() {
    return kind;
  }

  public String itemId() {
    return itemId;
  }

  public String itemNbt() {
    return itemNbt;
  }

  public String currencyId() {
    return currencyId;
  }

  public boolean inherited() {
    return inherited;
  }

  public boolean valid() {
    return valid;
  }

  public boolean explicit() {
    return mode == Mode.ITEM || mode == Mode.CURRENCY || mode == Mode.COBBLEDOLLARS
      || mode == Mode.CURRENCY_SYSTEM || mode == Mode.NUMISMATICS;
  }

  public String paymentId() {
    return switch (kind) {
      case NONE -> "";
      case ITEM -> itemId;
      case CURRENCY -> currencyId;
      case COBBLEDOLLARS -> COBBLEDOLLARS_BALANCE_ID;
      case NUMISMATICS -> NUMISMATICS_ID;
    };
  }

  /** Key identifying the payment; empty for invalid specs. Item keys include the NBT when present. */
  public String logicalKey() {
    if (!valid) return "";
    return switch (kind) {
      case NONE -> "";
      case ITEM -> itemId.isBlank() ? "" : "item:" + itemId + (itemNbt.isBlank() ? "" : ("\u0000" + itemNbt));
      case CURRENCY -> currencyId.isBlank() ? "" : "currency:" + currencyId;
      case COBBLEDOLLARS -> "cobbledollars:" + COBBLEDOLLARS_BALANCE_ID;
      case NUMISMATICS -> "numismatics:" + NUMISMATICS_ID;
    };
  }

  /**
   * Writes an item override. {@code INHERIT} stores an explicit inherit marker. When the id required by the mode is
   * invalid, the target is left unchanged and false is returned; legacy needs at least one non-blank id.
   */
  public static boolean writeItem(JsonObject target, Mode mode, String itemId, String currencyId) {
    return writeItem(target, mode, itemId, "", currencyId);
  }

  public static boolean writeItem(JsonObject target, Mode mode, String itemId, String itemNbt, String currencyId) {
    if (target == null || mode == null) return false;
    String cleanItem = sanitizeItemId(itemId);
    String cleanItemNbt = sanitizeItemNbt(itemNbt);
    String cleanCurrency = sanitizeCurrencyId(currencyId);
    if (mode == Mode.ITEM && cleanItem.isBlank()) return false;
    if ((mode == Mode.CURRENCY || mode == Mode.CURRENCY_SYSTEM) && cleanCurrency.isBlank()) return false;
    if (mode == Mode.LEGACY && cleanItem.isBlank() && cleanCurrency.isBlank()) return false;

    clearCurrencyFields(target, false);
    if (mode == Mode.INHERIT) {
      target.addProperty(TYPE_FIELD, Mode.INHERIT.wireName());
      return true;
    }
    if (mode == Mode.COBBLEDOLLARS || mode == Mode.NUMISMATICS) {
      target.addProperty(TYPE_FIELD, mode.wireName());
      return true;
    }
    if (mode == Mode.ITEM) {
      target.addProperty(TYPE_FIELD, Mode.ITEM.wireName());
      target.addProperty(ITEM_FIELD, cleanItem);
      if (!cleanItemNbt.isBlank()) target.addProperty(ITEM_NBT_FIELD, cleanItemNbt);
      return true;
    }
    if (mode == Mode.CURRENCY || mode == Mode.CURRENCY_SYSTEM) {
      target.addProperty(TYPE_FIELD, mode.wireName());
      target.addProperty(CURRENCY_ID_FIELD, cleanCurrency);
      if (!cleanItem.isBlank()) {
        target.addProperty(ITEM_FIELD, cleanItem);
        if (!cleanItemNbt.isBlank()) target.addProperty(ITEM_NBT_FIELD, cleanItemNbt);
      }
      return true;
    }
    if (!cleanItem.isBlank()) {
      target.addProperty(ITEM_FIELD, cleanItem);
      if (!cleanItemNbt.isBlank()) target.addProperty(ITEM_NBT_FIELD, cleanItemNbt);
    }
    if (!cleanCurrency.isBlank()) target.addProperty(CURRENCY_ID_FIELD, cleanCurrency);
    return true;
  }

  public static boolean writeItem(JsonObject target, ShopCurrencySpec spec) {
    if (spec == null) return false;
    Mode declaredMode = spec.inherited ? Mode.INHERIT : spec.mode;
    return writeItem(target, declaredMode, spec.itemId, spec.itemNbt, spec.currencyId);
  }

  /** Writes the root payment, mirroring the item id into the legacy root field. */
  public static boolean writeRoot(JsonObject target, Mode mode, String itemId, String currencyId) {
    return writeRoot(target, mode, itemId, "", currencyId);
  }

  public static boolean writeRoot(JsonObject target, Mode mode, String itemId, String itemNbt, String currencyId) {
    if (target == null || mode == null || mode == Mode.INHERIT) return false;
    String cleanItem = sanitizeItemId(itemId);
    String cleanItemNbt = sanitizeItemNbt(itemNbt);
    String cleanCurrency = sanitizeCurrencyId(currencyId);
    if (mode == Mode.ITEM && cleanItem.isBlank()) return false;
    if ((mode == Mode.CURRENCY || mode == Mode.CURRENCY_SYSTEM) && cleanCurrency.isBlank()) return false;
    if (mode == Mode.LEGACY && cleanItem.isBlank() && cleanCurrency.isBlank()) return false;
    clearCurrencyFields(target, true);
    if (mode != Mode.LEGACY) {
      target.addProperty(TYPE_FIELD, mode.wireName());
    }
    if (!cleanItem.isBlank()) {
      target.addProperty(ITEM_FIELD, cleanItem);
      target.addProperty(LEGACY_ROOT_ITEM_FIELD, cleanItem);
      if (!cleanItemNbt.isBlank()) target.addProperty(ITEM_NBT_FIELD, cleanItemNbt);
    }
    if (!cleanCurrency.isBlank()) target.addProperty(CURRENCY_ID_FIELD, cleanCurrency);
    return true;
  }

  public static boolean writeRoot(JsonObject target, ShopCurrencySpec spec) {
    if (spec == null || spec.inherited) return false;
    return writeRoot(target, spec.mode, spec.itemId, spec.itemNbt, spec.currencyId);
  }

  /** Removes all item-level currency fields. */
  public static void clearItemOverride(JsonObject target) {
    clearCurrencyFields(target, false);
  }

  public static String sanitizeItemId(String value) {
    String clean = canonical(value);
    return ITEM_ID.matcher(clean).matches() ? clean : "";
  }

  public static String sanitizeCurrencyId(String value) {
    String clean = canonical(value);
    return CURRENCY_ID.matcher(clean).matches() ? clean : "";
  }

  public static String sanitizeItemNbt(String value) {
    return value == null ? "" : value.trim();
  }

  public static boolean isValidItemId(String value) {
    return !sanitizeItemId(value).isBlank();
  }

  public static boolean isValidCurrencyId(String value) {
    return !sanitizeCurrencyId(value).isBlank();
  }

  private static ShopCurrencySpec explicitItem(String rawItemId, String rawItemNbt) {
    String itemId = sanitizeItemId(rawItemId);
    return new ShopCurrencySpec(Mode.ITEM, Kind.ITEM, itemId, rawItemNbt, "", false, !itemId.isBlank());
  }

  private static ShopCurrencySpec explicitCurrency(
    String rawCurrencyId,
    String rawDisplayItemId,
    String rawDisplayItemNbt
  ) {
    String currencyId = sanitizeCurrencyId(rawCurrencyId);
    String displayItemId = sanitizeItemId(rawDisplayItemId);
    return new ShopCurrencySpec(
      Mode.CURRENCY,
      Kind.CURRENCY,
      displayItemId,
      rawDisplayItemNbt,
      currencyId,
      false,
      !currencyId.isBlank()
    );
  }

  /** A currency system is paid like a currency; the mode tells the resolver to expect a system definition. */
  private static ShopCurrencySpec currencySystem(
    String rawCurrencyId,
    String rawDisplayItemId,
    String rawDisplayItemNbt
  ) {
    String currencyId = sanitizeCurrencyId(rawCurrencyId);
    return new ShopCurrencySpec(
      Mode.CURRENCY_SYSTEM,
      Kind.CURRENCY,
      sanitizeItemId(rawDisplayItemId),
      rawDisplayItemNbt,
      currencyId,
      false,
      !currencyId.isBlank()
    );
  }

  private static ShopCurrencySpec legacy(JsonObject source, boolean root) {
    String currencyId = sanitizeCurrencyId(string(source, CURRENCY_ID_FIELD));
    String rawItem = firstNonBlank(
      string(source, ITEM_FIELD),
      root ? string(source, LEGACY_ROOT_ITEM_FIELD) : ""
    );
    String itemId = sanitizeItemId(rawItem);
    String itemNbt = sanitizeItemNbt(string(source, ITEM_NBT_FIELD));
    if (!currencyId.isBlank()) {
      return new ShopCurrencySpec(Mode.LEGACY, Kind.CURRENCY, itemId, itemNbt, currencyId, false, true);
    }
    if (!itemId.isBlank()) {
      return new ShopCurrencySpec(Mode.LEGACY, Kind.ITEM, itemId, itemNbt, "", false, true);
    }
    return new ShopCurrencySpec(Mode.LEGACY, Kind.ITEM, DEFAULT_LEGACY_ITEM_ID, "", "", false, true);
  }

  private ShopCurrencySpec asInherited() {
    return new ShopCurrencySpec(mode, kind, itemId, itemNbt, currencyId, true, valid);
  }

  private static boolean hasLegacyOverride(JsonObject item) {
    return !string(item, ITEM_FIELD).isBlank()
      || !string(item, ITEM_NBT_FIELD).isBlank()
      || !string(item, CURRENCY_ID_FIELD).isBlank();
  }

  private static void clearCurrencyFields(JsonObject target, boolean root) {
    if (target == null) return;
    target.remove(TYPE_FIELD);
    target.remove(ITEM_FIELD);
    target.remove(ITEM_NBT_FIELD);
    target.remove(CURRENCY_ID_FIELD);
    if (root) target.remove(LEGACY_ROOT_ITEM_FIELD);
  }

  private static String string(JsonObject object, String key) {
    JsonElement element = object == null ? null : object.get(key);
    if (element == null || element.isJsonNull()) return "";
    try {
      return element.getAsString().trim();
    } catch (RuntimeException ignored) {
      return "";
    }
  }

  private static String canonical(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  private static String firstNonBlank(String... values) {
    if (values == null) return "";
    for (String value : values) {
      if (value != null && !value.isBlank()) return value.trim();
    }
    return "";
  }
}
