/*
 * Resolves which shop document a player reaches through a custom NPC and where its runtime state
 * is kept. load handles the player side: it looks up the custom NPC by entity id, checks the NPC
 * hook permission for "shop", requires both the player and the NPC to be alive, and enforces a
 * 12-block reach. loadForNpc then picks the NPC's bound shop for a blank or "bound" target, and
 * otherwise a shared shop from DialogueRuntimeManager loaded under an npc_shop key. RuntimeShop
 * carries the target, so save writes back under the key that storageKey derives.
 */
package net.lorvifen.gameeditor.shop;

import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.api.npc.NpcActorHooks;
import net.lorvifen.gameeditor.runtime.DialogueRuntimeManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ShopRuntimeStore {
    /**
     * Compared against the squared distance to avoid a square root: 144 means 12 blocks.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 12.0 * 12.0;

    private ShopRuntimeStore() {
    }

    public static RuntimeShop load(ServerPlayer player, int entityId, String requestedTarget) {
        if (player == null) {
            return null;
        }
        String target = normalizeTarget(requestedTarget);
        LivingEntity npc = findNpc(player, entityId);
        // The permission hook runs only when the entity is a custom NPC, and it runs before the
        // alive and distance checks.
        if (npc != null && !NpcActorHooks.runtimePermitted(player, npc, "shop")) {
            return null;
        }
        if (npc == null
                || !player.isAlive()
                || !npc.isAlive()
                || player.distanceToSqr(npc) > MAX_INTERACTION_DISTANCE_SQUARED) {
            return null;
        }
        return loadForNpc(npc, target);
    }

    public static RuntimeShop loadForNpc(LivingEntity npc, String requestedTarget) {
        if (npc == null || !npc.isAlive()) {
            return null;
        }
        String target = normalizeTarget(requestedTarget);
        // A bound target requires the NPC to already own a shop; otherwise no shop is returned.
        if (isBoundShopTarget(target)) {
            if (!NpcShopStorage.hasShop(npc)) {
                return null;
            }
            ShopDocument shop = NpcShopStorage.loadRuntime(npc);
            return shop == null ? null : new RuntimeShop(npc, target, true, shop);
        }
        // A non-bound target loads the shared definition, and NpcShopStorage.loadRuntime then
        // receives it together with the npc_shop key built from the target.
        ShopDocument source = DialogueRuntimeManager.loadShopByTarget(target);
        ShopDocument shop = source == null
                ? null
                : NpcShopStorage.loadRuntime(
                        npc,
                        DialogueRuntimeManager.shopStorageKey("npc_shop", target),
                        source
                );
        return shop == null ? null : new RuntimeShop(npc, target, false, shop);
    }

    public static void prepareClock(ServerPlayer player, ShopDocument shop) {
        if (shop == null) {
            return;
        }
        ServerLevel level = player.level().getServer().overworld();
        ShopRestockClock.prepareJsonRuntime(shop, level.getGameTime(), level.getOverworldClockTime());
    }

    public static boolean isBoundShopTarget(String target) {
        // Null, blank, or "bound" in any letter case all select the NPC's own shop.
        return target == null || target.isBlank() || "bound".equalsIgnoreCase(target.trim());
    }

    public static String normalizeTarget(String target) {
        // Trimming means that keys built from the target do not depend on surrounding spaces.
        return target == null || target.isBlank() ? "bound" : target.trim();
    }

    public static String storageKey(LivingEntity npc, String requestedTarget) {
        String target = normalizeTarget(requestedTarget);
        // Makes the same bound-or-shared choice as loadForNpc, so a saved shop goes under the key
        // that matches its target.
        return isBoundShopTarget(target)
                ? NpcShopStorage.runtimeKey(npc)
                : DialogueRuntimeManager.shopStorageKey("npc_shop", target);
    }

    public static long gameTime(ServerPlayer player) {
        return NpcShopStorage.gameTime(player);
    }

    /**
     * 재고 회복 판정은 이미 읽힌 게임 시간이 아니라 여기서 직접 오버월드 clock을 다시 조회한다.
     */
    public static long restockTime(ServerPlayer player, ShopDocument shop) {
        return restockTime(player, ShopRestockClock.of(shop));
    }

    public static long restockTime(ServerPlayer player, ShopRestockClock clock) {
        // A player without a level gives 0. Otherwise the clock chooses between the overworld's
        // game time and its clock time.
        if (player == null || player.level() == null) {
            return 0L;
        }
        ServerLevel overworld = player.level().getServer().overworld();
        return clock.select(overworld.getGameTime(), overworld.getOverworldClockTime());
    }

    public static LivingEntity findNpc(ServerPlayer player, int entityId) {
        if (player == null || player.level() == null) {
            return null;
        }
        Entity entity = player.level().getEntity(entityId);
        // An entity that is not living, or that isCustomNpc rejects, gives null.
        return entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living) ? living : null;
    }

    public record RuntimeShop(LivingEntity npc, String target, boolean boundShop, ShopDocument document) {
        public boolean save() {
            // Saving needs both the document and the NPC, and the storage key is rebuilt from the
            // stored target.
            return document != null && npc != null && NpcShopStorage.saveRuntime(
                    npc,
                    ShopRuntimeStore.storageKey(npc, target),
                    document
            );
        }
    }
}
