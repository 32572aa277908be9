// Stand-in for CustomNPCs' EntityNPCInterface: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import noppes.npcs.ai.EntityAIAttackTarget;
import noppes.npcs.ai.EntityAIRangedAttack;
import noppes.npcs.controllers.FactionController;
import noppes.npcs.controllers.data.Faction;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.entity.data.DataDisplay;
import noppes.npcs.entity.data.DataInventory;
import noppes.npcs.entity.data.DataStats;

/**
 * A CustomNPCs NPC: a plain pathfinding mob carrying display, inventory, stats, AI data and a faction.
 * Its own data is saved as one compound under "NpcData"; the spawn data (sent for clones and to
 * clients) is the display data.
 */
public abstract class EntityNPCInterface extends PathfinderMob implements RangedAttackMob {
    private static final String NPC_DATA = "NpcData";

    public final DataDisplay display = new DataDisplay(this);
    public final DataInventory inventory = new DataInventory();
    public final DataStats stats = new DataStats(this);
    public final DataAI ais = new DataAI();
    public Faction faction;

    protected EntityNPCInterface(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        // Only these two attack goals are added, once, at construction; in CustomNPCs the goal
        // list is built from the NPC's AI and stats settings and rebuilt when they change.
        goalSelector.addGoal(2, new EntityAIRangedAttack(this));
        goalSelector.addGoal(3, new EntityAIAttackTarget(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synched values of the NPC's own are defined here, only those of the mob it extends;
        // CustomNPCs registers its own synched data for its NPCs.
        super.defineSynchedData(builder);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        output.store(NPC_DATA, CompoundTag.CODEC, tag);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read(NPC_DATA, CompoundTag.CODEC).ifPresent(this::readAdditionalSaveData);
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        display.save(tag);
        inventory.save(tag);
        stats.save(tag);
        ais.save(tag);
        tag.putInt("FactionID", faction == null ? -1 : faction.id);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        display.load(tag);
        inventory.load(tag);
        stats.load(tag);
        ais.load(tag);
        faction = FactionController.instance.getFaction(tag.getIntOr("FactionID", -1));
    }

    public CompoundTag writeSpawnData() {
        CompoundTag tag = new CompoundTag();
        display.save(tag);
        return tag;
    }

    public void readSpawnData(CompoundTag tag) {
        display.load(tag);
    }

    /** The display name when one is set, otherwise the entity's usual name. */
    @Override
    public Component getName() {
        String name = display == null ? "" : display.getName();
        return name.isBlank() ? super.getName() : Component.literal(name);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        EntityDimensions dimensions = super.getDimensions(pose);
        return display == null ? dimensions : dimensions.scale(display.getSize() / 5.0F);
    }

    public boolean canNpcSee(Entity entity) {
        return hasLineOfSight(entity);
    }

    /** Hits the target with the ranged strength (the projectile's flight is not simulated). */
    @Override
    public void performRangedAttack(LivingEntity target, float power) {
        if (level() instanceof ServerLevel serverLevel) {
            target.hurtServer(serverLevel, damageSources().mobAttack(this), stats.ranged.getStrength() * Math.max(0.0F, power));
        }
    }
}
