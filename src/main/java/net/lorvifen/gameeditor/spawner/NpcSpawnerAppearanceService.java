/*
 * Spawns, reuses and removes the item or block display entity that shows a spawner's custom
 * appearance. validate checks the registry id against the item or block registry. apply spawns a
 * fresh display and only afterwards discards the previous ones, while ensure reuses a display that
 * already matches before falling back to apply. Displays are found through three entity tags: a
 * shared marker, an owner tag built from the spawner's packed position, and an appearance tag
 * built from type and registry id. Removal only touches displays carrying the marker and the
 * owning spawner's tag.
 */
package net.lorvifen.gameeditor.spawner;

import java.util.List;
import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public final class NpcSpawnerAppearanceService {
    /**
     * Marker tag put on every display this class creates; ownedVisual requires it together with
     * the owner tag.
     */
    private static final String VISUAL_TAG = "lorvifen_rpg_maker_npc_spawner_visual";
    private static final String OWNER_TAG_PREFIX = "lorvifen_rpg_maker_npc_spawner_at_";
    private static final String APPEARANCE_TAG_PREFIX = "lorvifen_rpg_maker_npc_spawner_appearance_";

    private NpcSpawnerAppearanceService() {
    }

    /**
     * Returns DEFAULT for null or plain input. A custom appearance comes back unchanged when its
     * id names a registered, non-air item or block, and as null when the id fails to parse, is
     * unregistered or names air; apply and ensure treat null as failure.
     */
    public static NpcSpawnerAppearance validate(NpcSpawnerAppearance appearance) {
        NpcSpawnerAppearance value = appearance == null ? NpcSpawnerAppearance.DEFAULT : appearance;
        if (!value.custom()) {
            return NpcSpawnerAppearance.DEFAULT;
        }
        Identifier id = Identifier.tryParse(value.registryId());
        if (id == null) {
            return null;
        }
        if (NpcSpawnerAppearance.TYPE_ITEM.equals(value.type())) {
            Item item = BuiltInRegistries.ITEM.containsKey(id)
                    ? BuiltInRegistries.ITEM.getValue(id) : null;
            return item == null || item == Items.AIR ? null : value;
        }
        Block block = BuiltInRegistries.BLOCK.containsKey(id)
                ? BuiltInRegistries.BLOCK.getValue(id) : null;
        return block == null || block == Blocks.AIR ? null : value;
    }

    public static Result apply(
            ServerLevel level,
            BlockPos pos,
            UUID currentVisualId,
            NpcSpawnerAppearance appearance
    ) {
        NpcSpawnerAppearance validated = validate(appearance);
        if (level == null || pos == null || validated == null) {
            return Result.failure();
        }
        // A plain appearance needs no entity, so any leftover display for this spawner is removed
        // and the result carries no entity id.
        if (!validated.custom()) {
            removeVisual(level, pos, currentVisualId);
            return new Result(true, validated, null);
        }

        // The new display is added before the old ones are removed, so if spawning fails the
        // previous visual stays in place. A display that was created but rejected by the level is
        // discarded.
        Entity visual = createVisual(level, pos, validated);
        if (visual == null || !level.addFreshEntity(visual)) {
            if (visual != null) {
                visual.discard();
            }
            return Result.failure();
        }

        // The new entity's UUID is exempted while the tracked id and every other owned display
        // nearby are discarded.
        removeVisual(level, pos, currentVisualId, visual.getUUID());
        return new Result(true, validated, visual.getUUID());
    }

    public static Result ensure(
            ServerLevel level,
            BlockPos pos,
            UUID currentVisualId,
            NpcSpawnerAppearance appearance
    ) {
        NpcSpawnerAppearance validated = validate(appearance);
        if (level == null || pos == null || validated == null) {
            return Result.failure();
        }
        if (!validated.custom()) {
            removeVisual(level, pos, currentVisualId);
            return new Result(true, validated, null);
        }

        // The tracked UUID is checked first and a scan of nearby owned displays second. Matching
        // compares only type and registry id, so a found display gets the current scale, billboard
        // and transform reapplied instead of being respawned.
        Entity existing = matchingVisual(level, pos, currentVisualId, validated);
        if (existing == null) {
            existing = findMatchingVisual(level, pos, validated);
        }
        if (existing != null) {
            applyDisplaySettings(existing, validated);
            return new Result(true, validated, existing.getUUID());
        }
        // Nothing matched, so a new display is spawned; apply validates again and clears the stale
        // displays.
        return apply(level, pos, currentVisualId, validated);
    }

    public static void removeVisual(ServerLevel level, BlockPos pos, UUID visualId) {
        removeVisual(level, pos, visualId, null);
    }

    /**
     * keepId exempts one entity from both passes; with null, every owned display that is found is
     * discarded.
     */
    private static void removeVisual(
            ServerLevel level,
            BlockPos pos,
            UUID visualId,
            UUID keepId
    ) {
        if (level == null || pos == null) {
            return;
        }
        // The tracked entity is looked up by UUID, which can find it even outside the nearby box,
        // but it is discarded only if it is a display tagged for this position.
        if (visualId != null && !visualId.equals(keepId)) {
            Entity visual = level.getEntity(visualId);
            if (ownedVisual(visual, pos)) {
                visual.discard();
            }
        }
        // The box scan also catches owned displays that no tracked UUID points to.
        for (Display visual : nearbyVisuals(level, pos)) {
            if (!visual.getUUID().equals(keepId)) {
                visual.discard();
            }
        }
    }

    /**
     * Returns null when the id no longer parses, is unregistered or names air; otherwise returns
     * an unspawned, tagged display placed at the spawner.
     */
    private static Entity createVisual(
            ServerLevel level,
            BlockPos pos,
            NpcSpawnerAppearance appearance
    ) {
        Identifier id = Identifier.tryParse(appearance.registryId());
        if (id == null) {
            return null;
        }
        Entity visual;
        if (NpcSpawnerAppearance.TYPE_ITEM.equals(appearance.type())) {
            Item item = BuiltInRegistries.ITEM.containsKey(id)
                    ? BuiltInRegistries.ITEM.getValue(id) : null;
            Display.ItemDisplay itemDisplay = item == null ? null :
                    EntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
            if (itemDisplay == null || item == Items.AIR) {
                return null;
            }
            DrmNbt.load(itemDisplay, displayTag(appearance, true));
            itemDisplay.getSlot(0).set(new ItemStack(item));
            visual = itemDisplay;
        } else {
            Block block = BuiltInRegistries.BLOCK.containsKey(id)
                    ? BuiltInRegistries.BLOCK.getValue(id) : null;
            Display.BlockDisplay blockDisplay = block == null ? null :
                    EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.COMMAND);
            if (blockDisplay == null || block == Blocks.AIR) {
                return null;
            }
            CompoundTag tag = displayTag(appearance, false);
            // The block's default state is written into the same tag, so it loads together with
            // the transformation and billboard.
            tag.put("block_state", NbtUtils.writeBlockState(block.defaultBlockState()));
            DrmNbt.load(blockDisplay, tag);
            visual = blockDisplay;
        }
        // Block displays keep the corner position. For example, pos (10, 64, -3) gives (10, 64,
        // -3) for a block and (10.5, 64.5, -2.5) for an item.
        double x = pos.getX();
        double y = pos.getY();
        double z = pos.getZ();
        // Item displays render around their origin, so center them in the block
        if (visual instanceof Display.ItemDisplay) {
            x += 0.5D;
            y += 0.5D;
            z += 0.5D;
        }
        visual.setPos(x, y, z);
        visual.setNoGravity(true);
        // All three tags are read later: ownedVisual checks the first two, and matches also checks
        // the appearance tag.
        visual.addTag(VISUAL_TAG);
        visual.addTag(ownerTag(pos));
        visual.addTag(appearanceTag(appearance));
        return visual;
    }

    private static Entity matchingVisual(
            ServerLevel level,
            BlockPos pos,
            UUID visualId,
            NpcSpawnerAppearance appearance
    ) {
        Entity visual = visualId == null ? null : level.getEntity(visualId);
        return matches(visual, pos, appearance) ? visual : null;
    }

    private static Entity findMatchingVisual(
            ServerLevel level,
            BlockPos pos,
            NpcSpawnerAppearance appearance
    ) {
        for (Display visual : nearbyVisuals(level, pos)) {
            if (matches(visual, pos, appearance)) {
                return visual;
            }
        }
        return null;
    }

    /**
     * AABB(pos) is the block's unit cube, inflated by 2 on every side to a 5x5x5 box, so displays
     * up to two blocks away are found; only those tagged for this position pass the filter.
     */
    private static List<Display> nearbyVisuals(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(
                Display.class,
                new AABB(pos).inflate(2.0D),
                visual -> ownedVisual(visual, pos)
        );
    }

    /**
     * Also acts as a null check, since instanceof is false for null.
     */
    private static boolean ownedVisual(Entity visual, BlockPos pos) {
        return visual instanceof Display
                && visual.entityTags().contains(VISUAL_TAG)
                && visual.entityTags().contains(ownerTag(pos));
    }

    private static boolean matches(
            Entity visual,
            BlockPos pos,
            NpcSpawnerAppearance appearance
    ) {
        // Besides the owner and appearance tags, the entity class must fit the type: item needs an
        // ItemDisplay, and anything else needs a BlockDisplay.
        if (!ownedVisual(visual, pos)
                || !visual.entityTags().contains(appearanceTag(appearance))) {
            return false;
        }
        return NpcSpawnerAppearance.TYPE_ITEM.equals(appearance.type())
                ? visual instanceof Display.ItemDisplay
                : visual instanceof Display.BlockDisplay;
    }

    private static void applyDisplaySettings(
            Entity visual,
            NpcSpawnerAppearance appearance
    ) {
        // Round-trips the entity's full NBT, so only the keys written by applyDisplayTag change
        // and everything else, such as the shown item or block state, is kept.
        CompoundTag tag = DrmNbt.save(visual, new CompoundTag());
        applyDisplayTag(tag, appearance, visual instanceof Display.ItemDisplay);
        DrmNbt.load(visual, tag);
    }

    private static CompoundTag displayTag(
            NpcSpawnerAppearance appearance,
            boolean item
    ) {
        CompoundTag tag = new CompoundTag();
        applyDisplayTag(tag, appearance, item);
        return tag;
    }

    private static void applyDisplayTag(
            CompoundTag tag,
            NpcSpawnerAppearance appearance,
            boolean item
    ) {
        float scale = appearance.scale();
        CompoundTag transformation = new CompoundTag();
        // Block displays scale from their corner, so shift them to stay centered
        float translation = item ? 0.0F : (1.0F - scale) * 0.5F;
        // For a block, scale 2 gives a translation of -0.5, so the two-block cube spans -0.5..1.5
        // and stays centered on the block; scale 0.5 gives 0.25, spanning 0.25..0.75. Items get 0
        // because they are already placed at the block center.
        transformation.put("translation", floatList(translation, translation, translation));
        transformation.put("scale", floatList(scale, scale, scale));
        // Both rotations are the identity quaternion (x, y, z, w) = (0, 0, 0, 1), so the display
        // is not rotated.
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);
        tag.putString("billboard", appearance.billboard());
        // Width and height never go below 1, so scale 0.5 still gets 1 while scale 3 gets 3.
        tag.putFloat("width", Math.max(1.0F, scale));
        tag.putFloat("height", Math.max(1.0F, scale));
        // Only item displays take an item_display transform; block displays get no such key.
        if (item) {
            tag.putString("item_display", appearance.itemTransform());
        }
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    private static String ownerTag(BlockPos pos) {
        // Writes the packed position as an unsigned decimal, so a negative packed value produces
        // no minus sign in the tag.
        return OWNER_TAG_PREFIX + Long.toUnsignedString(pos.asLong());
    }

    /**
     * Covers only type and registry id, so a change of scale or billboard keeps the tag and lets
     * ensure reuse the display. For example, an item with id minecraft:apple gives the prefix
     * followed by item_minecraft:apple.
     */
    private static String appearanceTag(NpcSpawnerAppearance appearance) {
        return APPEARANCE_TAG_PREFIX + appearance.type()
                + "_" + appearance.registryId();
    }

    /**
     * A failure always carries DEFAULT and no entity id. On success, visualEntityId is null only
     * for a plain appearance.
     */
    public record Result(
            boolean success,
            NpcSpawnerAppearance appearance,
            UUID visualEntityId
    ) {
        private static Result failure() {
            return new Result(false, NpcSpawnerAppearance.DEFAULT, null);
        }
    }
}
