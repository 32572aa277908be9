/*
 * Checks and applies a marker's look: "default", "hidden", or a registered item or block shown by
 * a display entity spawned at the marker. validate turns raw text into an AppearanceRequest, or
 * null when the input is unusable. apply discards any old visual, sets the marker block's
 * custom-model state, spawns the new display entity and returns the record updated with its UUID.
 * ensure re-checks a stored record and keeps a live matching visual, falling back to apply
 * otherwise. Every spawned visual carries VISUAL_TAG, and removal only discards entities that have
 * it.
 */
package net.lorvifen.gameeditor.remnant;

import net.lorvifen.gameeditor.compat.DrmNbt;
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
import net.minecraft.world.level.block.state.BlockState;

public final class RemnantMarkerAppearanceService {
    /**
     * Marks every display entity made here; removeVisual and isManagedVisual test for it so other
     * entities are left alone.
     */
    private static final String VISUAL_TAG = "lorvifen_rpg_maker_remnant_visual";
    /**
     * The record id is appended, so each visual also gets a tag unique to its marker.
     */
    private static final String MARKER_TAG_PREFIX = "lorvifen_rpg_maker_remnant_marker_";

    private RemnantMarkerAppearanceService() {}

    /**
     * Uses the type's default scale, billboard and item transform, so only the type and id are
     * really checked.
     */
    public static AppearanceRequest validate(String rawType, String rawRegistryId) {
        RemnantMarkerDisplaySettings defaults = RemnantMarkerDisplaySettings.defaults(rawType);
        return validate(rawType, rawRegistryId, defaults.scale(), defaults.billboard(), defaults.itemTransform());
    }

    public static AppearanceRequest validate(String rawType,
                                             String rawRegistryId,
                                             float scale,
                                             String billboard,
                                             String itemTransform) {
        // The type is normalized first, so the string comparisons below see canonical values.
        String type = RemnantMarkerRecord.normalizeAppearanceType(rawType);
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.validate(type, scale, billboard, itemTransform);
        // Invalid display settings reject the whole request; null always means "not usable".
        if (display == null) {
            return null;
        }
        // default and hidden need no registry id, so any given id is dropped and stored as "".
        if ("default".equals(type) || "hidden".equals(type)) {
            return new AppearanceRequest(type, "", display);
        }
        // A null id counts as empty text and surrounding spaces are trimmed; tryParse gives null
        // for malformed text, e.g. " minecraft:stone " becomes minecraft:stone.
        Identifier id = Identifier.tryParse(rawRegistryId == null ? "" : rawRegistryId.trim());
        if (id == null) {
            return null;
        }
        // containsKey is checked before getValue, and air counts as unknown so no invisible
        // display is accepted.
        if ("item".equals(type)) {
            Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : null;
            return item == null || item == Items.AIR ? null : new AppearanceRequest(type, id.toString(), display);
        }
        // Any type other than item is resolved as a block here; createVisual later yields nothing
        // for types that are neither item nor block, which makes apply fall back to default.
        Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : null;
        return block == null || block == Blocks.AIR ? null : new AppearanceRequest(type, id.toString(), display);
    }

    /**
     * Null inputs return the record unchanged. The old visual is discarded before anything else,
     * so switching looks never leaves two visuals.
     */
    public static RemnantMarkerRecord apply(ServerLevel level, RemnantMarkerRecord record, AppearanceRequest request) {
        if (level == null || record == null || request == null) {
            return record;
        }
        removeVisual(level, record);
        boolean custom = !"default".equals(request.type());
        setCustomModel(level, record, custom);
        // Hidden still marks the block custom, but spawns nothing and stores no visual id.
        if ("hidden".equals(request.type())) {
            return record.withAppearance(request.type(), "", request.displaySettings(), null);
        }
        if (!custom) {
            return record.withAppearance("default", "", request.displaySettings(), null);
        }

        // If creation fails or the level rejects the entity, it is discarded, the block is set
        // back to non-custom and the record is stored as default with no visual id; the display
        // settings are kept.
        Entity visual = createVisual(level, record, request);
        if (visual != null && level.addFreshEntity(visual)) {
            return record.withAppearance(request.type(), request.registryId(), request.displaySettings(), visual.getUUID());
        }
        if (visual != null) {
            visual.discard();
        }
        setCustomModel(level, record, false);
        return record.withAppearance("default", "", request.displaySettings(), null);
    }

    /**
     * Re-validates the stored fields; a stored look that no longer validates is reset to default
     * through apply.
     */
    public static RemnantMarkerRecord ensure(ServerLevel level, RemnantMarkerRecord record) {
        if (level == null || record == null) {
            return record;
        }
        AppearanceRequest request = validate(record.appearanceType(), record.appearanceId(),
                record.appearanceScale(), record.appearanceBillboard(), record.appearanceItemTransform());
        if (request == null) {
            return apply(level, record, defaultRequest());
        }
        // For default and hidden, the block is custom only when hidden; a leftover visual id is
        // discarded and cleared from the record.
        if ("default".equals(request.type()) || "hidden".equals(request.type())) {
            setCustomModel(level, record, "hidden".equals(request.type()));
            if (record.visualEntityId() != null) {
                removeVisual(level, record);
                return record.withAppearance(request.type(), request.registryId(), request.displaySettings(), null);
            }
            return record;
        }
        // The live visual is matched only by its tag and entity kind, so a match gets its settings
        // rewritten in place instead of being respawned.
        Entity existing = record.visualEntityId() == null ? null : level.getEntity(record.visualEntityId());
        if (isMatchingVisual(existing, request)) {
            applyDisplaySettings(existing, request);
            setCustomModel(level, record, true);
            return record;
        }
        return apply(level, record, request);
    }

    /**
     * Does nothing without a stored visual id and ignores entities lacking VISUAL_TAG; the record
     * itself is not changed, so callers must clear its visual id.
     */
    public static void removeVisual(ServerLevel level, RemnantMarkerRecord record) {
        if (level == null || record == null || record.visualEntityId() == null) {
            return;
        }
        Entity visual = level.getEntity(record.visualEntityId());
        if (visual != null && visual.entityTags().contains(VISUAL_TAG)) {
            visual.discard();
        }
    }

    private static Entity createVisual(ServerLevel level, RemnantMarkerRecord record, AppearanceRequest request) {
        Identifier id = Identifier.tryParse(request.registryId());
        if (id == null) {
            return null;
        }
        Entity visual;
        if ("item".equals(request.type())) {
            Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : null;
            Display.ItemDisplay itemDisplay = item == null ? null : EntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
            if (itemDisplay == null || item == Items.AIR) {
                return null;
            }
            // Item and block displays get different translations; see applyDisplayTag.
            CompoundTag displayTag = displayTag(request, true);
            DrmNbt.load(itemDisplay, displayTag);
            itemDisplay.getSlot(0).set(new ItemStack(item));
            visual = itemDisplay;
        } else if ("block".equals(request.type())) {
            Block block = BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id) : null;
            Display.BlockDisplay blockDisplay = block == null ? null : EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.COMMAND);
            if (blockDisplay == null || block == Blocks.AIR) {
                return null;
            }
            CompoundTag displayTag = displayTag(request, false);
            // The block's default state is always shown.
            displayTag.put("block_state", NbtUtils.writeBlockState(block.defaultBlockState()));
            DrmNbt.load(blockDisplay, displayTag);
            visual = blockDisplay;
        } else {
            return null;
        }

        // Item displays are moved to the block centre (+0.5 on each axis); block displays stay at
        // the block corner, where a block display draws its block from.
        double x = record.markerPos().getX();
        double y = record.markerPos().getY();
        double z = record.markerPos().getZ();
        if (visual instanceof Display.ItemDisplay) {
            x += 0.5D;
            y += 0.5D;
            z += 0.5D;
        }
        visual.setPos(x, y, z);
        // Without gravity the visual stays where it was placed.
        visual.setNoGravity(true);
        visual.addTag(VISUAL_TAG);
        visual.addTag(MARKER_TAG_PREFIX + record.id());
        return visual;
    }

    private static AppearanceRequest defaultRequest() {
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.defaults("default");
        return new AppearanceRequest("default", "", display);
    }

    private static boolean isMatchingVisual(Entity visual, AppearanceRequest request) {
        if (!isManagedVisual(visual)) {
            return false;
        }
        return "item".equals(request.type())
                ? visual instanceof Display.ItemDisplay
                : visual instanceof Display.BlockDisplay;
    }

    /**
     * A managed visual is an item or block display that carries VISUAL_TAG.
     */
    static boolean isManagedVisual(Entity visual) {
        return (visual instanceof Display.ItemDisplay || visual instanceof Display.BlockDisplay)
                && visual.entityTags().contains(VISUAL_TAG);
    }

    /**
     * Saves the entity's full NBT, overwrites only the display keys and loads it back, so
     * position, tags and the shown item or block survive.
     */
    private static void applyDisplaySettings(Entity visual, AppearanceRequest request) {
        boolean item = visual instanceof Display.ItemDisplay;
        CompoundTag tag = DrmNbt.save(visual, new CompoundTag());
        applyDisplayTag(tag, request, item);
        DrmNbt.load(visual, tag);
    }

    private static CompoundTag displayTag(AppearanceRequest request, boolean item) {
        CompoundTag tag = new CompoundTag();
        applyDisplayTag(tag, request, item);
        return tag;
    }

    private static void applyDisplayTag(CompoundTag tag,
                                        AppearanceRequest request,
                                        boolean item) {
        RemnantMarkerDisplaySettings display = request.displaySettings();
        float scale = display.scale();
        CompoundTag transformation = new CompoundTag();
        // For blocks, (1 - scale) / 2 keeps the scaled block centred in its cell, e.g. scale 0.5
        // gives 0.25, so it spans 0.25 to 0.75; items are already centred, so they use 0. The
        // offsets read from itemTransform are added on top.
        float translation = item ? 0.0F : (1.0F - scale) * 0.5F;
        float[] offset = RemnantMarkerOffsets.read(display.itemTransform());
        transformation.put("translation", floatList(
                translation + offset[0],
                translation + offset[1],
                translation + offset[2]));
        transformation.put("scale", floatList(scale, scale, scale));
        // (0, 0, 0, 1) is the identity quaternion, so no rotation is applied.
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);
        tag.putString("billboard", display.billboard());
        // Width and height never drop below 1; scale 2 gives 2, scale 0.5 gives 1.
        tag.putFloat("width", Math.max(1.0F, scale));
        tag.putFloat("height", Math.max(1.0F, scale));
        // The item display mode only exists on item displays.
        if (item) {
            tag.putString("item_display", RemnantMarkerOffsets.transform(display.itemTransform()));
        }
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    /**
     * Does nothing unless the block at the marker position is a marker block. Flag 3 updates
     * neighbours and sends the change to clients; the write is skipped when the state would not
     * change.
     */
    private static void setCustomModel(ServerLevel level, RemnantMarkerRecord record, boolean custom) {
        BlockState state = level.getBlockState(record.markerPos());
        if (!RemnantMsgMarkerBlock.isMarker(state)) {
            return;
        }
        BlockState next = RemnantMsgMarkerBlock.withCustomModel(state, custom);
        if (next != state) {
            level.setBlock(record.markerPos(), next, 3);
        }
    }

    /**
     * Output of validate; registryId is "" for default and hidden.
     */
    public record AppearanceRequest(String type,
                                    String registryId,
                                    RemnantMarkerDisplaySettings displaySettings) {}
}
