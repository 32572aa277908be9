package net.lorvifen.gameeditor.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.compat.CobbleDollarsCompat;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.shop.ShopBarterCosts;
import net.lorvifen.gameeditor.shop.ShopCurrencySpec;
import net.lorvifen.gameeditor.shop.ShopItemFactory;
import net.minecraft.client.Minecraft;

final class NpcShopEditorScreen extends LorvifenEditorScreen implements ServerJsonClientReceiver {
private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

private final int entityId;
private final DialogueDocument document;
private final EditorJsonPipeline jsonPipeline;
private String currency = "minecraft:emerald";
private String currencyItemNbt = "";
private String currencyMode = "item";
private String currencyId = "";
private boolean preserveLegacyRootCurrency;
private String legacyRootCurrencyId = "";
private String itemEditMode = "buy";
private int selectedIndex;
private int selectedSellIndex;
private boolean currencyPickerOpen;
private boolean currencyItemPickerOpen;
private boolean currencyJsonPickerOpen;
private String currencyPickerTarget = "shop";
private boolean barterOpen;
private int barterPickerIndex = -1;
private JsonArray barterDraft = new JsonArray();
private String currencyItemSearch = "";
private String currencyJsonSearch = "";
private String requestedCurrencyJsonPath = "";
private int currencyPickerIndex;
private int currencyItemPickerIndex;
private int currencyJsonPickerIndex;
private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
private final List<InventoryItemEntry> currencyItemPickerEntries = new ArrayList<>();
private final List<Path> currencyJsonFiles = new ArrayList<>();
private String savedSnapshot = "";
private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
private int itemListScroll;

private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {
}

/**
 * Compares ids exactly, without the trim and null handling of editorCurrencyDefinitionById.
 */
private CurrencyDefinition selectedCurrencyDefinition() {
	for (CurrencyDefinition candidate : this.currencyPickerEntries) {
		if (candidate.id().equals(this.currencyId)) {
			return candidate;
		}
	}
	return null;
}

private CurrencyDefinition selectedItemCurrencyDefinition(ShopItem item) {
	return item == null ? null : this.editorCurrencyDefinitionById(item.currencyId);
}

private CurrencyDefinition editorCurrencyDefinitionById(String id) {
	String clean = id == null ? "" : id.trim();
	if (clean.isBlank()) return null;
	for (CurrencyDefinition definition : this.currencyPickerEntries) {
		if (definition != null && clean.equals(definition.id())) return definition;
	}
	return null;
}

private CurrencyDefinition editorCurrencyDefinitionByItem(String itemId) {
	return this.editorCurrencyDefinitionByItem(itemId, "");
}

/**
 * An NBT-tagged definition is returned only on an exact NBT match, and that match wins at once.
 * Otherwise the first definition with this icon and no NBT is returned. Tagged definitions whose
 * NBT differs are never used as a fallback. A blank item id gives null.
 */
private CurrencyDefinition editorCurrencyDefinitionByItem(String itemId, String itemNbt) {
	String clean = itemId == null ? "" : itemId.trim();
	String cleanNbt = ShopCurrencySpec.sanitizeItemNbt(itemNbt);
	if (clean.isBlank()) return null;
	CurrencyDefinition idOnlyFallback = null;
	for (CurrencyDefinition definition : this.currencyPickerEntries) {
		if (definition == null || !definition.itemBacked() || !clean.equals(definition.itemIcon())) continue;
		if (!definition.itemNbt().isBlank() && definition.itemNbt().equals(cleanNbt)) return definition;
		if (definition.itemNbt().isBlank() && idOnlyFallback == null) idOnlyFallback = definition;
	}
	return idOnlyFallback;
}

/**
 * Returns true when the shop currency fields changed. Once a definition resolves, the mode is
 * always set to "currency", even if it was "currency_system". In that case changed reflects only
 * id, item and NBT differences.
 */
private boolean refreshLegacyRootCurrencyPresentation() {
	if (!this.preserveLegacyRootCurrency) return false;
	// Resolve an explicit legacy currency id first; otherwise match the compatibility item.
	CurrencyDefinition definition = this.legacyRootCurrencyId.isBlank()
			? this.editorCurrencyDefinitionByItem(this.currency, this.currencyItemNbt)
			: this.editorCurrencyDefinitionById(this.legacyRootCurrencyId);
	if (definition == null) return false;
	String nextItem = sanitizeResource(firstNonBlank(definition.itemIcon(), this.currency, "minecraft:emerald"));
	String nextItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	boolean changed = !"currency".equals(this.currencyMode) && !"currency_system".equals(this.currencyMode)
			|| !definition.id().equals(this.currencyId)
			|| !nextItem.equals(this.currency)
			|| !nextItemNbt.equals(this.currencyItemNbt);
	this.currencyMode = "currency";
	this.currencyId = definition.id();
	this.currency = nextItem;
	this.currencyItemNbt = nextItemNbt;
	return changed;
}

private boolean itemCurrencyUsesItem(ShopItem item) {
	return item != null && (item.currencyMode == ShopCurrencySpec.Mode.ITEM
			|| item.currencyMode == ShopCurrencySpec.Mode.LEGACY && item.currencyKind == ShopCurrencySpec.Kind.ITEM);
}

private boolean itemCurrencyUsesDefinition(ShopItem item) {
	return item != null && (item.currencyMode == ShopCurrencySpec.Mode.CURRENCY
			|| item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM
			|| item.currencyMode == ShopCurrencySpec.Mode.LEGACY
			&& item.currencyKind == ShopCurrencySpec.Kind.CURRENCY);
}

private String itemCurrencyModeLabel(ShopItem item) {
	// Currency-system and Numismatics modes take priority over the barter label. Any other mode on
	// a barter item shows the barter label.
	if (item != null && (item.currencyMode == ShopCurrencySpec.Mode.CURRENCY_SYSTEM || item.currencyMode == ShopCurrencySpec.Mode.NUMISMATICS)) return shopEditorText("item_currency.mode." + item.currencyMode.wireName(), item.currencyMode.wireName());
	if (item != null && ShopBarterCosts.enabled(item.source)) return shopEditorText("barter.edit", "Item trade materials");
	// A null item or null mode is shown as inheriting the shop currency.
	ShopCurrencySpec.Mode mode = item == null || item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
	if (mode == ShopCurrencySpec.Mode.ITEM) return shopEditorText("item_currency.mode.item", "Override: Item");
	if (mode == ShopCurrencySpec.Mode.CURRENCY) return shopEditorText("item_currency.mode.currency", "Override: Currency");
	if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) return shopEditorText("item_currency.mode.cobbledollars", "Override: CobbleDollars");
	if (mode == ShopCurrencySpec.Mode.LEGACY) return item != null && item.currencyKind == ShopCurrencySpec.Kind.CURRENCY
			? shopEditorText("item_currency.mode.legacy_currency", "Legacy: Currency")
			: shopEditorText("item_currency.mode.legacy_item", "Legacy: Item");
	return shopEditorText("item_currency.mode.inherit", "Inherit Shop");
}

private ShopCurrencySpec effectiveItemCurrencySpec(ShopItem item) {
	JsonObject root = new JsonObject();
	String rootMode = normalizeCurrencyMode(this.currencyMode);
	root.addProperty("currencyItem", sanitizeResource(firstNonBlank(this.currency, "minecraft:emerald")));
	root.addProperty("currency", sanitizeResource(firstNonBlank(this.currency, "minecraft:emerald")));
	if (!this.currencyItemNbt.isBlank()) root.addProperty("currencyItemNbt", this.currencyItemNbt);
	// In legacy mode no currencyType is written, so the root resolves as legacy. A currencyId is
	// added only when a legacy id is known.
	if (this.preserveLegacyRootCurrency) {
		if (!this.legacyRootCurrencyId.isBlank()) root.addProperty("currencyId", this.legacyRootCurrencyId);
	} else {
		root.addProperty("currencyType", rootMode);
	}
	if (!this.preserveLegacyRootCurrency && ("currency".equals(rootMode) || "currency_system".equals(rootMode))) root.addProperty("currencyId", sanitizeCurrencyId(this.currencyId));
	else if (!this.preserveLegacyRootCurrency) root.remove("currencyId");
	JsonObject itemJson = new JsonObject();
	writeItemCurrency(itemJson, item);
	return ShopCurrencySpec.resolve(root, itemJson);
}

private String effectiveItemCurrencyLabel(ShopItem item) {
	// Barter items are labelled before any spec is resolved, so a barter item never shows the
	// invalid-currency label.
	if (item != null && ShopBarterCosts.enabled(item.source)) return shopEditorText("barter.title", "Required items per trade");
	ShopCurrencySpec spec = this.effectiveItemCurrencySpec(item);
	if (spec == null || !spec.valid()) return shopEditorText("item_currency.invalid", "Invalid currency override");
	CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
			? this.editorCurrencyDefinitionById(spec.currencyId())
			: spec.mode() == ShopCurrencySpec.Mode.LEGACY
			? this.editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) : null;
	if (definition != null) return "currency:" + definition.id();
	if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) return "CobbleDollars";
	return spec.kind() == ShopCurrencySpec.Kind.ITEM
			? "item:" + spec.itemId() + (spec.itemNbt().isBlank() ? "" : " [NBT]")
			: "currency:" + spec.currencyId();
}

/**
 * Currency kinds must name a loaded definition, and CobbleDollars needs the compat layer present.
 * Item kinds need valid NBT. A legacy item that matches a definition passes even when the item id
 * does not resolve. Air is always rejected.
 */
private boolean itemCurrencyValid(ShopItem item) {
	ShopCurrencySpec spec = this.effectiveItemCurrencySpec(item);
	if (spec == null || !spec.valid()) return false;
	if (spec.kind() == ShopCurrencySpec.Kind.CURRENCY) return this.editorCurrencyDefinitionById(spec.currencyId()) != null;
	if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) return CobbleDollarsCompat.isAvailable();
	if (!ShopItemFactory.isValidNbt(spec.itemNbt())) return false;
	if (spec.mode() == ShopCurrencySpec.Mode.LEGACY && this.editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) != null) return true;
	return !"minecraft:air".equals(spec.itemId()) && itemFromId(spec.itemId()) != null;
}

private static String shopEditorText(String suffix, String fallback) {
	return LorvifenGameEditorText.translateOrFallback("lorvifen_rpg_maker.editor.shop." + suffix, fallback);
}

private CurrencyDefinition firstCurrencyDefinition() {
	List<CurrencyDefinition> definitions = this.currencyDefinitions();
	return definitions.isEmpty() ? null : definitions.get(0);
}

/**
 * Returns a copy, so callers cannot change the picker entries.
 */
private List<CurrencyDefinition> currencyDefinitions() {
	return new ArrayList<>(this.currencyPickerEntries);
}

private void refreshCurrencyPickerEntries() {
	this.jsonPipeline.requestLoad("currency_index", "");
}

private void refreshCurrencyJsonFiles() {
	this.currencyJsonFiles.clear();
	this.jsonPipeline.requestList("currency");
	// If requestList fills the list only later, this clamp sees the just-cleared list and resets
	// the index to 0.
	this.currencyJsonPickerIndex = clamp(this.currencyJsonPickerIndex, 0, Math.max(0, this.currencyJsonFiles.size() - 1));
}

private void refreshCurrencyItemPickerEntries() {
	this.currencyItemPickerEntries.clear();
	for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
		this.currencyItemPickerEntries.add(new InventoryItemEntry(entry.itemId(), entry.nbt(), entry.count(), entry.displayName()));
	}
	this.currencyItemPickerIndex = clamp(this.currencyItemPickerIndex, 0, Math.max(0, this.currencyItemPickerEntries.size() - 1));
}

private List<InventoryItemEntry> filteredCurrencyItemEntries() {
	// Reads the live text field, so filtering follows what is being typed before the stored search
	// is synced. Id, display name and NBT are all searched.
	String search = this.rawFieldOr("currencyItemSearch", this.currencyItemSearch).toLowerCase(java.util.Locale.ROOT).trim();
	if (search.isBlank()) {
		return new ArrayList<>(this.currencyItemPickerEntries);
	}
	List<InventoryItemEntry> out = new ArrayList<>();
	for (InventoryItemEntry entry : this.currencyItemPickerEntries) {
		String searchable = entry.itemId() + " " + firstNonBlank(entry.displayName(), "") + " " + firstNonBlank(entry.nbt(), "");
		if (searchable.toLowerCase(java.util.Locale.ROOT).contains(search)) {
			out.add(entry);
		}
	}
	return out;
}

private List<Path> filteredCurrencyJsonFiles() {
	String search = this.rawFieldOr("currencyJsonSearch", this.currencyJsonSearch).toLowerCase(java.util.Locale.ROOT).trim();
	if (search.isBlank()) {
		return new ArrayList<>(this.currencyJsonFiles);
	}
	List<Path> out = new ArrayList<>();
	for (Path file : this.currencyJsonFiles) {
		// Backslashes are normalised so a search with '/' also matches Windows paths.
		String label = file.toString().replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
		if (label.contains(search)) {
			out.add(file);
		}
	}
	return out;
}

private void syncCurrencyItemSearch() {
	this.currencyItemSearch = this.rawFieldOr("currencyItemSearch", this.currencyItemSearch).trim();
}

private void syncCurrencyJsonSearch() {
	this.currencyJsonSearch = this.rawFieldOr("currencyJsonSearch", this.currencyJsonSearch).trim();
}

/**
 * An unknown id, or an empty list, gives 0, so the picker opens on the first entry.
 */
private int indexOfCurrency(String id) {
	String clean = id == null ? "" : id.trim();
	for (int i = 0; i < this.currencyPickerEntries.size(); i++) {
		if (this.currencyPickerEntries.get(i).id().equals(clean)) {
			return i;
		}
	}
	return 0;
}

/**
 * Both id and sanitized NBT must match. Otherwise 0 is returned, the same as for indexOfCurrency.
 */
private int indexOfCurrencyItem(String itemId, String itemNbt) {
	String clean = sanitizeResource(firstNonBlank(itemId, ""));
	String cleanNbt = ShopCurrencySpec.sanitizeItemNbt(itemNbt);
	for (int i = 0; i < this.currencyItemPickerEntries.size(); i++) {
		InventoryItemEntry entry = this.currencyItemPickerEntries.get(i);
		if (entry.itemId().equals(clean) && entry.nbt().equals(cleanNbt)) return i;
	}
	return 0;
}

private void applySelectedCurrency() {
	if (this.currencyPickerEntries.isEmpty()) {
		this.showStatus("No Lorvifen currency definitions found.");
		return;
	}
	this.currencyPickerIndex = clamp(this.currencyPickerIndex, 0, this.currencyPickerEntries.size() - 1);
	CurrencyDefinition definition = this.currencyPickerEntries.get(this.currencyPickerIndex);
	// The "item" target applies only to a selected buy item. While sell items are being edited the
	// call returns with the picker still open.
	if ("item".equals(this.currencyPickerTarget)) {
		ShopItem selected = this.selectedItem();
		if (selected == null || this.editingSellItems()) return;
		selected.currencyMode = definition != null && definition.isCurrencySystem() ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM : ShopCurrencySpec.Mode.CURRENCY;
		selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
		selected.currencyId = definition.id();
		selected.currencyItem = sanitizeResource(definition.itemIcon());
		selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	} else {
		this.markRootCurrencyExplicit();
		this.currencyMode = definition != null && definition.isCurrencySystem() ? "currency_system" : "currency";
		this.currencyId = definition.id();
		this.currency = sanitizeResource(definition.itemIcon());
		this.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	}
	this.currencyPickerOpen = false;
	this.currencyJsonPickerOpen = false;
	this.currencyItemPickerOpen = false;
	// The status is built before currencyPickerTarget is reset, because the label depends on the
	// target.
	this.showStatus(("item".equals(this.currencyPickerTarget) ? shopEditorText("item_currency.status", "Buy item currency") : "NPC shop currency") + ": " + currencyDisplayName(definition));
	this.currencyPickerTarget = "shop";
	// Rebuilds the widgets so the closed pickers and the new currency are shown.
	this.init();
}

private void applySelectedCurrencyJson() {
	this.syncCurrencyJsonSearch();
	List<Path> files = this.filteredCurrencyJsonFiles();
	if (files.isEmpty()) {
		this.showStatus(this.currencyJsonFiles.isEmpty() ? "No currency JSON files found." : "No matching currency JSON files.");
		return;
	}
	// The index is clamped against the filtered list that the user sees, not the full file list.
	this.currencyJsonPickerIndex = clamp(this.currencyJsonPickerIndex, 0, files.size() - 1);
	Path file = files.get(this.currencyJsonPickerIndex);
	String path = file.toString().replace('\\', '/');
	// The load result arrives through the pipeline and is applied by applyCurrencyJsonDefinition
	// with this path.
	this.requestedCurrencyJsonPath = path;
	this.showStatus("Loading currency JSON: " + path);
	this.jsonPipeline.requestLoad("currency", path);
}

private void applyCurrencyJsonDefinition(String path, JsonObject root) {
	// The JSON is turned back into text because CurrencyDefinition.fromJson parses a string. A
	// definition without an id is rejected before any field is touched.
	CurrencyDefinition definition = root == null ? null : CurrencyDefinition.fromJson(GSON.toJson(root));
	if (definition == null || definition.id().isBlank()) {
		this.showStatus("Currency JSON load failed: missing currency id.");
		return;
	}
	if ("item".equals(this.currencyPickerTarget)) {
		ShopItem selected = this.selectedItem();
		if (selected == null || this.editingSellItems()) return;
		selected.currencyMode = definition != null && definition.isCurrencySystem() ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM : ShopCurrencySpec.Mode.CURRENCY;
		selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
		selected.currencyId = definition.id();
		// An item override falls back straight to emerald. The shop root below keeps its current
		// item before falling back.
		selected.currencyItem = sanitizeResource(firstNonBlank(definition.itemIcon(), "minecraft:emerald"));
		selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	} else {
		this.markRootCurrencyExplicit();
		this.currencyMode = definition != null && definition.isCurrencySystem() ? "currency_system" : "currency";
		this.currencyId = definition.id();
		this.currency = sanitizeResource(firstNonBlank(definition.itemIcon(), this.currency, "minecraft:emerald"));
		this.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	}
	boolean known = false;
	for (CurrencyDefinition candidate : this.currencyPickerEntries) {
		if (candidate.id().equals(definition.id())) {
			known = true;
			break;
		}
	}
	// A definition loaded from a file is added to the picker entries, kept sorted by id. This lets
	// later id lookups, such as itemCurrencyValid, find it.
	if (!known) {
		this.currencyPickerEntries.add(definition);
		this.currencyPickerEntries.sort((left, right) -> left.id().compareTo(right.id()));
	}
	this.currencyJsonPickerOpen = false;
	this.currencyPickerOpen = false;
	this.currencyItemPickerOpen = false;
	this.requestedCurrencyJsonPath = "";
	this.showStatus(("item".equals(this.currencyPickerTarget) ? shopEditorText("item_currency.status", "Buy item currency") : "NPC shop currency JSON") + ": " + path + " -> " + currencyDisplayName(definition));
	this.currencyPickerTarget = "shop";
	this.init();
}

private void applySelectedCurrencyItem() {
	this.syncCurrencyItemSearch();
	List<InventoryItemEntry> entries = this.filteredCurrencyItemEntries();
	if (entries.isEmpty()) {
		this.showStatus(this.currencyItemPickerEntries.isEmpty() ? "No inventory items." : "No matching inventory items.");
		return;
	}
	this.currencyItemPickerIndex = clamp(this.currencyItemPickerIndex, 0, entries.size() - 1);
	InventoryItemEntry entry = entries.get(this.currencyItemPickerIndex);
	// A non-negative barterPickerIndex means the item picker was opened for a barter row. The pick
	// then goes into that draft row and not into any currency.
	if (this.barterPickerIndex >= 0) {
		JsonObject row = this.barterDraft.get(this.barterPickerIndex).getAsJsonObject();
		row.addProperty("item", entry.itemId());
		// The nbt key is removed when blank so an earlier row NBT does not remain.
		if (entry.nbt().isBlank()) row.remove("nbt"); else row.addProperty("nbt", entry.nbt());
		this.currencyItemPickerOpen = false;
		this.barterOpen = true;
		// currencyPickerTarget is left as it is, because this path never changed it.
		this.barterPickerIndex = -1;
		this.init();
		return;
	}
	if ("item".equals(this.currencyPickerTarget)) {
		ShopItem selected = this.selectedItem();
		if (selected == null || this.editingSellItems()) return;
		selected.currencyMode = ShopCurrencySpec.Mode.ITEM;
		selected.currencyKind = ShopCurrencySpec.Kind.ITEM;
		selected.currencyItem = sanitizeResource(entry.itemId());
		selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(entry.nbt());
		// An item currency clears currencyId so no stale definition id is saved.
		selected.currencyId = "";
	} else {
		this.markRootCurrencyExplicit();
		this.currencyMode = "item";
		this.currency = sanitizeResource(entry.itemId());
		this.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(entry.nbt());
		this.currencyId = "";
	}
	this.currencyItemPickerOpen = false;
	this.showStatus(("item".equals(this.currencyPickerTarget) ? shopEditorText("item_currency.status", "Buy item currency") : "NPC shop currency item") + ": " + entry.itemId());
	this.currencyPickerTarget = "shop";
	this.init();
}

/**
 * Side effect: in currency modes this.currency is overwritten with the definition icon. An unknown
 * definition or blank icon keeps the stored item, or falls back to emerald.
 */
private String resolvedCurrencyItemForSave() {
	if ("currency".equals(normalizeCurrencyMode(this.currencyMode)) || "currency_system".equals(normalizeCurrencyMode(this.currencyMode))) {
		CurrencyDefinition definition = this.selectedCurrencyDefinition();
		if (definition != null && !definition.itemIcon().isBlank()) {
			this.currency = sanitizeResource(definition.itemIcon());
			return this.currency;
		}
	}
	return sanitizeResource(firstNonBlank(this.currency, "minecraft:emerald"));
}

private String resolvedCurrencyItemNbtForSave() {
	if ("currency".equals(normalizeCurrencyMode(this.currencyMode)) || "currency_system".equals(normalizeCurrencyMode(this.currencyMode))) {
		CurrencyDefinition definition = this.selectedCurrencyDefinition();
		// The definition NBT replaces the stored NBT even when it is blank.
		if (definition != null) this.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
	}
	return ShopCurrencySpec.sanitizeItemNbt(this.currencyItemNbt);
}

private void reopenSelf() {
	// savedSnapshot is passed on so unsaved-change detection still compares against the last save.
	// Selection, edit mode, scroll and undo history are copied. Picker state, searches and the
	// barter draft are not copied here.
	NpcShopEditorScreen next = new NpcShopEditorScreen(this.entityId, this.document, this.toShopDocument(), this.savedSnapshot);
	next.selectedIndex = this.selectedIndex;
	next.selectedSellIndex = this.selectedSellIndex;
	next.itemEditMode = this.itemEditMode;
	next.itemListScroll = this.itemListScroll;
	next.undoHistory.copyFrom(this.undoHistory);
	Minecraft.getInstance().gui.setScreen(next);
}

}
