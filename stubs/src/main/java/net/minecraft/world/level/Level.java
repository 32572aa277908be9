// Stand-in for Minecraft's Level: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

/** Holds its block states, block entities and entities in memory; every chunk counts as loaded. */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public abstract MinecraftServer getServer();

    public abstract Scoreboard getScoreboard();

    /**
     * Always an empty set here, while Minecraft gives the feature flags enabled for the world.
     */
    public FeatureFlagSet enabledFeatures() {
        return FeatureFlagSet.of();
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** The time of day of the overworld's clock. */
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        return server != null && server.overworld() != null && server.overworld() != this ? server.overworld().getOverworldClockTime() : dayTime;
    }

    public void tick() {
        gameTime++;
        // Day time moves on every tick with no daylight-cycle game rule, which Minecraft's server
        // level checks before advancing it.
        dayTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved()) entity.tick();
        }
        tickBlockEntities();
    }

    /** Ticks each block entity whose block gives a ticker for it on this side. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            if (blockEntity.isRemoved() || !(blockEntity.getBlockState().getBlock() instanceof EntityBlock entityBlock)) continue;
            BlockEntityTicker ticker = entityBlock.getTicker(this, blockEntity.getBlockState(), (BlockEntityType) blockEntity.getType());
            if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
        }
    }

    // Blocks

    public int getMinY() {
        // Fixed at -64 to 319 for every dimension, while Minecraft takes the build range from the
        // dimension type.
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    /**
     * Tests the world border, while Minecraft's check here uses a fixed horizontal limit rather
     * than the border.
     */
    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= getMinY() && pos.getY() <= getMaxY() && worldBorder.isWithinBounds(pos);
    }

    /**
     * Builds a new chunk object on each call instead of giving back the one chunk held for that
     * position.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /**
     * Flags are ignored, so no neighbour or client updates happen, and true comes back even when
     * the state is unchanged, where Minecraft returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) {
            BlockEntity previous = blockEntities.remove(key);
            if (previous != null) {
                previous.preRemoveSideEffects(key, old);
                previous.setRemoved();
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(key, state);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(key, created);
                }
            }
        } else if (blockEntities.get(key) != null) {
            blockEntities.get(key).setBlockState(state);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // Always writes air and ignores movedByPiston, while Minecraft puts back the block of the
        // fluid that was there, such as water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public List<BlockEntity> blockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /** No redstone here: nothing powers a block. */
    public boolean hasNeighborSignal(BlockPos pos) {
        return false;
    }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(AABB box) {
        // Any block that is not air counts as a full cube and entities are never checked, while
        // Minecraft uses each block's collision shape.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getBlockState(new BlockPos(x, y, z)).isAir()) return false;
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity.getBoundingBox());
    }

    public boolean noCollision(Entity entity, AABB box) {
        // The entity argument is ignored, so neither it nor any other entity affects the result.
        return noCollision(box);
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Called by Entity.remove. */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity getEntity(UUID uuid) {
        if (uuid == null) return null;
        for (Entity entity : entities.values()) {
            if (uuid.equals(entity.getUUID())) return entity;
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) out.add(entity);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) out.add(cast);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player) out.add(player);
        }
        return out;
    }

    // Sound: nothing to hear here.

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
