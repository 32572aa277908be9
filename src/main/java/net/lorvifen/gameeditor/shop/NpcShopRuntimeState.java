/*
 * Keeps per-NPC shop stock and restock deadlines in an NBT compound under KEY, tagged with a
 * version, a world UUID and an owner UUID. load builds a fresh copy of the template and matches
 * stored products to its items by productId and a SHA-256 fingerprint of each item's stock
 * settings. It writes the resolved stock and deadlines into the copy's JSON. save later writes the
 * stock and deadlines back. save only succeeds for a shop entry and products that an earlier load
 * created.
 */
package net.lorvifen.gameeditor.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Restock and product state for NPC shops, stored in the NPC's persistent data. */
public final class NpcShopRuntimeState {
    public static final String KEY = "lorvifen_rpg_maker.shop.runtime";
    private static final int VERSION = 1;

    private NpcShopRuntimeState() {}

    public static ShopDocument load(CompoundTag persistentData, UUID worldId, UUID npcUuid,
                                    String shopKey, ShopDocument template, long gameTime) {
        if (persistentData == null || worldId == null || npcUuid == null
                || template == null || shopKey == null || shopKey.isBlank()) return null;
        // A root from another world or NPC, or from an older version, is replaced here with an
        // empty one, dropping its shops. A newer version makes load return null.
        CompoundTag root = runtimeRoot(persistentData, worldId, npcUuid);
        if (root == null) return null;
        CompoundTag shops = root.getCompoundOrEmpty("Shops");
        CompoundTag shop = shops.getCompoundOrEmpty(shopKey);
        boolean created = !DrmNbt.contains(shops, shopKey, Tag.TAG_COMPOUND);
        // An existing shop missing Products or LastGameTime, or holding a negative time, is
        // treated as damaged. It yields null rather than being overwritten.
        if (!created && (!DrmNbt.contains(shop, "Products", Tag.TAG_COMPOUND)
                || !DrmNbt.contains(shop, "LastGameTime", Tag.TAG_LONG)
                || shop.getLongOr("LastGameTime", 0L) < 0L)) return null;
        CompoundTag products = shop.getCompoundOrEmpty("Products");
        ShopRestockClock currentClock = ShopRestockClock.of(template);
        // Detects a game clock that went backwards or a change of restock clock mode. Either one
        // shifts pending deadlines below.
        boolean timeModeChanged = !created && currentClock != ShopRestockClock.parse(shop.getStringOr("TimeMode", ""));
        boolean rollback = !created && gameTime < shop.getLongOr("LastGameTime", 0L);
        ShopDocument document = template.definitionCopy();
        boolean changed = created;
        Set<String> definitions = new HashSet<>();
        for (JsonElement element : document.items()) {
            if (!element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            document.rememberDefinitionStock(item);
            String id = ShopDocument.string(item, "productId", "");
            definitions.add(id);
            // A new product, or one whose fingerprint changed, restarts at the definition's stock
            // with no deadline. Otherwise the stored values must be well-formed: stock at least -1
            // for unlimited items (0 for others) and a deadline of at least 0. Anything else makes
            // load return null.
            String fingerprint = fingerprint(item);
            CompoundTag product = products.getCompoundOrEmpty(id);
            if (!DrmNbt.contains(products, id, Tag.TAG_COMPOUND)
                    || !fingerprint.equals(product.getStringOr("Definition", ""))) {
                product = new CompoundTag();
                product.putString("Definition", fingerprint);
                product.putInt("Stock", ShopRestockService.stock(item));
                product.putLong("NextGameTime", 0L);
                products.put(id, product);
                changed = true;
            } else if (!DrmNbt.contains(product, "Stock", Tag.TAG_INT)
                    || !DrmNbt.contains(product, "NextGameTime", Tag.TAG_LONG)
                    || product.getIntOr("Stock", 0) < (ShopRestockService.stock(item) < 0 ? -1 : 0)
                    || product.getLongOr("NextGameTime", 0L) < 0L) return null;
            int stored = product.getIntOr("Stock", 0);
            // Unlimited items always load as -1, and others are clamped to 0..maxStock. Example:
            // stored 12 with maxStock 10 loads 10.
            int loadedStock = ShopRestockService.stock(item) < 0 ? -1 : Math.min(Math.max(0, stored), ShopRestockService.maxStock(item));
            long storedDeadline = product.getLongOr("NextGameTime", 0L);
            long deadline = storedDeadline;
            // A deadline of 0 means none is pending, so only real deadlines are rebased against
            // the last stored time.
            if ((rollback || timeModeChanged) && storedDeadline > 0L) {
                deadline = ShopRestockClock.rebaseDeadline(
                        storedDeadline, shop.getLongOr("LastGameTime", 0L), gameTime,
                        ShopRestockService.intervalTicks(item));
                document.markRestockClockChanged(shop.getLongOr("LastGameTime", 0L));
                product.putLong("NextGameTime", deadline);
                changed = true;
            }
            item.addProperty("stock", loadedStock);
            ShopRestockService.restock(item).addProperty("nextGameTime", deadline);
        }
        // Products missing from the template are collected first and then removed, so the key set
        // is not changed while it is iterated.
        List<String> removed = new ArrayList<>();
        for (String id : products.keySet()) if (!definitions.contains(id)) removed.add(id);
        for (String id : removed) { products.remove(id); changed = true; }
        if (changed || rollback || timeModeChanged) {
            shop.put("Products", products);
            shop.putLong("LastGameTime", Math.max(0L, gameTime));
            shops.put(shopKey, shop);
        }
        shop.putString("TimeMode", currentClock.id());
        shop.putLong("LastGameTime", Math.max(0L, gameTime));
        document.clamp();
        return document;
    }

    public static boolean save(CompoundTag persistentData, UUID worldId, UUID npcUuid,
                               String shopKey, ShopDocument document, long gameTime) {
        // Returns false, writing nothing, unless the root is present and owned by this world and
        // NPC and the shop entry exists.
        if (persistentData == null || document == null
                || !DrmNbt.contains(persistentData, KEY, Tag.TAG_COMPOUND)) return false;
        CompoundTag root = persistentData.getCompoundOrEmpty(KEY);
        if (!ownedBy(root, worldId, npcUuid)) return false;
        CompoundTag shops = root.getCompoundOrEmpty("Shops");
        if (shopKey == null || !DrmNbt.contains(shops, shopKey, Tag.TAG_COMPOUND)) return false;
        CompoundTag shop = shops.getCompoundOrEmpty(shopKey);
        CompoundTag products = shop.getCompoundOrEmpty("Products");
        // Every item must already have a stored product before any value is written, so a rejected
        // save leaves the NBT unchanged.
        for (JsonElement element : document.items()) {
            if (!element.isJsonObject()
                    || !DrmNbt.contains(products, ShopDocument.string(element.getAsJsonObject(), "productId", ""), Tag.TAG_COMPOUND))
                return false;
        }
        for (JsonElement element : document.items()) {
            JsonObject item = element.getAsJsonObject();
            CompoundTag product = products.getCompoundOrEmpty(ShopDocument.string(item, "productId", ""));
            int stock = ShopRestockService.stock(item);
            // Negative deadlines are stored as 0, which means no deadline. Stock and deadline are
            // written only when they differ.
            long deadline = Math.max(0L, ShopDocument.longValue(ShopRestockService.restock(item), "nextGameTime", 0L));
            if (product.getIntOr("Stock", 0) != stock) product.putInt("Stock", stock);
            if (product.getLongOr("NextGameTime", 0L) != deadline) product.putLong("NextGameTime", deadline);
        }
        shop.putLong("LastGameTime", Math.max(0L, gameTime));
        shop.putString("TimeMode", ShopRestockClock.of(document).id());
        return true;
    }

    /** Removes the stored runtime state. */
    public static void clear(CompoundTag persistentData) {
        if (persistentData != null) persistentData.remove(KEY);
    }

    private static CompoundTag runtimeRoot(CompoundTag persistentData, UUID worldId, UUID npcUuid) {
        CompoundTag root = persistentData.getCompoundOrEmpty(KEY);
        if (root.getIntOr("Version", 0) > VERSION) return null;
        if (!ownedBy(root, worldId, npcUuid)) {
            root = new CompoundTag();
            root.putInt("Version", VERSION);
            DrmNbt.putUuid(root, "World", worldId);
            DrmNbt.putUuid(root, "Owner", npcUuid);
            root.put("Shops", new CompoundTag());
            persistentData.put(KEY, root);
        }
        return DrmNbt.contains(root, "Shops", Tag.TAG_COMPOUND) ? root : null;
    }

    private static boolean ownedBy(CompoundTag root, UUID worldId, UUID npcUuid) {
        // Only an exact version match counts as owned. Older data therefore fails here and is
        // replaced by runtimeRoot.
        return worldId != null && npcUuid != null
                && root.getIntOr("Version", 0) == VERSION
                && DrmNbt.hasUuid(root, "World") && worldId.equals(DrmNbt.uuid(root, "World"))
                && DrmNbt.hasUuid(root, "Owner") && npcUuid.equals(DrmNbt.uuid(root, "Owner"));
    }

    private static long addTicks(long gameTime, long ticks) {
        long start = Math.max(0L, gameTime);
        return start > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : start + ticks;
    }

    private static String fingerprint(JsonObject item) {
        // Only these fields go into the hash: item, nbt, count and the stock and restock settings,
        // joined with separators. Changing any of them resets the stored product, while other item
        // fields keep it.
        String source = ShopDocument.string(item, "item", "") + '\0'
                + ShopDocument.string(item, "nbt", "") + '\0'
                + ShopDocument.intValue(item, "count", 1) + '\0'
                + ShopRestockService.stock(item) + ':' + ShopRestockService.maxStock(item) + ':'
                + ShopRestockService.restockConfigured(item) + ':'
                + ShopRestockService.intervalTicks(item) + ':' + ShopRestockService.restockAmount(item);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
