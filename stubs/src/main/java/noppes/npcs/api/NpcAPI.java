// Stand-in for CustomNPCs' NpcAPI: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import noppes.npcs.CustomNpcs;
import noppes.npcs.api.entity.IEntity;
import noppes.npcs.api.handler.IQuestHandler;
import noppes.npcs.api.item.IItemStack;
import noppes.npcs.api.wrapper.ItemStackWrapper;
import noppes.npcs.api.wrapper.EntityWrapper;
import noppes.npcs.api.wrapper.WorldWrapper;
import noppes.npcs.controllers.QuestController;
import noppes.npcs.entity.EntityCustomNpc;

/** The scripting API's entry point. */
public class NpcAPI {
    private static final NpcAPI INSTANCE = new NpcAPI();

    public static NpcAPI Instance() {
        return INSTANCE;
    }

    public static boolean IsAvailable() {
        return true;
    }

    public IEntity<?> getIEntity(Entity entity) {
        return entity == null ? null : new EntityWrapper<>(entity);
    }

    public IWorld getIWorld(ServerLevel level) {
        return level == null ? null : new WorldWrapper(level);
    }

    /** Places a new NPC on the block at x, y, z (centred on it). */
    public IEntity<?> spawnNPC(Level level, int x, int y, int z) {
        EntityCustomNpc npc = CustomNpcs.ENTITY_CUSTOM_NPC.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (npc == null) return null;
        npc.snapTo(x + 0.5D, y, z + 0.5D, 0.0F, 0.0F);
        level.addFreshEntity(npc);
        return getIEntity(npc);
    }

    public IItemStack getIItemStack(ItemStack stack) {
        return new ItemStackWrapper(stack);
    }

    public IQuestHandler getQuests() {
        return QuestController.instance;
    }
}
