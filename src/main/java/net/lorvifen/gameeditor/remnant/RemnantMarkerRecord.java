/*
 * Holds one remnant marker as an immutable value: where it sits, which block it hangs on, who owns
 * it, which message and policy files it uses, when it was made, and how it is drawn. Every
 * construction path ends in the canonical constructor, which fills defaults for missing values and
 * normalizes strings, so a record read from partial NBT still comes out complete. save and load
 * convert the record to and from a CompoundTag, with positions packed into longs and the face
 * stored as a lower-case name. The withAppearance methods return copies that differ only in their
 * appearance fields and visual entity.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.Locale;
import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * owner and visualEntityId are the only components left as they are, so either may be null; every
 * other component gets a non-null value in the canonical constructor.
 */
public record RemnantMarkerRecord(
        UUID id,
        ResourceKey<Level> dimension,
        BlockPos markerPos,
        BlockPos anchorPos,
        Direction face,
        UUID owner,
        String ownerName,
        String messageFile,
        String policyFile,
        long createdGameTime,
        String appearanceType,
        String appearanceId,
        float appearanceScale,
        String appearanceBillboard,
        String appearanceItemTransform,
        UUID visualEntityId
) {
    /**
     * normalizeAppearanceType maps any value other than these four names to APPEARANCE_DEFAULT.
     */
    public static final String APPEARANCE_DEFAULT = "default";
    public static final String APPEARANCE_ITEM = "item";
    public static final String APPEARANCE_BLOCK = "block";
    public static final String APPEARANCE_HIDDEN = "hidden";

    public RemnantMarkerRecord {
        // When the id is missing, a new random UUID is made each time, so a tag without an Id
        // loaded twice produces two records with different ids.
        id = id == null ? UUID.randomUUID() : id;
        dimension = dimension == null ? Level.OVERWORLD : dimension;
        markerPos = markerPos == null ? zeroBlock() : markerPos;
        anchorPos = anchorPos == null ? zeroBlock() : anchorPos;
        face = face == null ? Direction.UP : face;
        ownerName = ownerName == null ? "" : ownerName.trim();
        messageFile = messageFile == null ? "" : messageFile.trim();
        // A null or blank policy name falls back to "default_policy.json", so policyFile is never
        // empty.
        policyFile = policyFile == null || policyFile.isBlank() ? "default_policy.json" : policyFile.trim();
        // Negative creation times are clamped to 0.
        createdGameTime = Math.max(0L, createdGameTime);
        // The type must be normalized before the next line runs, because that line tests the
        // normalized value. For example, " Item " becomes "item" and "banner" becomes "default".
        appearanceType = normalizeAppearanceType(appearanceType);
        // The default and hidden types refer to no registry entry, so their id is cleared. Other
        // types keep a trimmed, lower-cased id, so " Minecraft:Stone " becomes "minecraft:stone".
        appearanceId = APPEARANCE_DEFAULT.equals(appearanceType) || APPEARANCE_HIDDEN.equals(appearanceType) || appearanceId == null ? "" : appearanceId.trim().toLowerCase(Locale.ROOT);
        // The three display fields are passed through RemnantMarkerDisplaySettings.stored with the
        // normalized type, and the record keeps whatever that returns rather than the raw
        // arguments.
        RemnantMarkerDisplaySettings display = RemnantMarkerDisplaySettings.stored(appearanceType, appearanceScale, appearanceBillboard, appearanceItemTransform);
        appearanceScale = display.scale();
        appearanceBillboard = display.billboard();
        appearanceItemTransform = display.itemTransform();
    }

    /**
     * Builds a record without explicit display values by taking
     * RemnantMarkerDisplaySettings.defaults for the type as it was passed in, before
     * normalization.
     */
    public RemnantMarkerRecord(UUID id, ResourceKey<Level> dimension, BlockPos markerPos, BlockPos anchorPos, Direction face,
                               UUID owner, String ownerName, String messageFile, String policyFile, long createdGameTime,
                               String appearanceType, String appearanceId, UUID visualEntityId) {
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile, createdGameTime,
                appearanceType, appearanceId, RemnantMarkerDisplaySettings.defaults(appearanceType), visualEntityId);
    }

    /**
     * Unpacks a settings object into the three display components. display must not be null;
     * withAppearance replaces a null with the type's defaults before calling this.
     */
    private RemnantMarkerRecord(UUID id, ResourceKey<Level> dimension, BlockPos markerPos, BlockPos anchorPos, Direction face,
                                UUID owner, String ownerName, String messageFile, String policyFile, long createdGameTime,
                                String appearanceType, String appearanceId, RemnantMarkerDisplaySettings display,
                                UUID visualEntityId) {
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile, createdGameTime,
                appearanceType, appearanceId, display.scale(), display.billboard(), display.itemTransform(), visualEntityId);
    }

    public RemnantMarkerRecord(UUID id, ResourceKey<Level> dimension, BlockPos markerPos, BlockPos anchorPos, Direction face,
                               UUID owner, String ownerName, String messageFile, String policyFile, long createdGameTime) {
        // Minimal form: default appearance, no appearance id, no visual entity. The display fields
        // then come from defaults("default").
        this(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile, createdGameTime, APPEARANCE_DEFAULT, "", null);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        DrmNbt.putUuid(tag, "Id", id);
        tag.putString("Dimension", dimension.identifier().toString());
        tag.putLong("MarkerPos", blockPosAsLong(markerPos));
        tag.putLong("AnchorPos", blockPosAsLong(anchorPos));
        tag.putString("Face", directionName(face));
        // Owner and VisualEntity are written only when present, so load turns their absence back
        // into null.
        if (owner != null) {
            DrmNbt.putUuid(tag, "Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
        tag.putString("MessageFile", messageFile);
        tag.putString("PolicyFile", policyFile);
        tag.putLong("CreatedGameTime", createdGameTime);
        tag.putString("AppearanceType", appearanceType);
        tag.putString("AppearanceId", appearanceId);
        tag.putFloat("AppearanceScale", appearanceScale);
        tag.putString("AppearanceBillboard", appearanceBillboard);
        tag.putString("AppearanceItemTransform", appearanceItemTransform);
        if (visualEntityId != null) {
            DrmNbt.putUuid(tag, "VisualEntity", visualEntityId);
        }
        return tag;
    }

    /**
     * A null tag yields empty(). Missing keys read as "" or 0, and the canonical constructor turns
     * those into defaults: no Face gives UP, no PolicyFile gives "default_policy.json", and no
     * Dimension gives the overworld.
     */
    public static RemnantMarkerRecord load(CompoundTag tag) {
        if (tag == null) {
            return empty();
        }
        UUID id = DrmNbt.hasUuid(tag, "Id") ? DrmNbt.uuid(tag, "Id") : UUID.randomUUID();
        UUID owner = DrmNbt.hasUuid(tag, "Owner") ? DrmNbt.uuid(tag, "Owner") : null;
        return new RemnantMarkerRecord(
                id,
                dimension(tag.getStringOr("Dimension", "")),
                blockPosFromLong(tag.getLongOr("MarkerPos", 0L)),
                blockPosFromLong(tag.getLongOr("AnchorPos", 0L)),
                face(tag.getStringOr("Face", "")),
                owner,
                tag.getStringOr("OwnerName", ""),
                tag.getStringOr("MessageFile", ""),
                tag.getStringOr("PolicyFile", ""),
                tag.getLongOr("CreatedGameTime", 0L),
                tag.getStringOr("AppearanceType", ""),
                tag.getStringOr("AppearanceId", ""),
                // NaN lets the display settings fall back to the type's default scale
                DrmNbt.contains(tag, "AppearanceScale", Tag.TAG_ANY_NUMERIC) ? tag.getFloatOr("AppearanceScale", 0.0F) : Float.NaN,
                tag.getStringOr("AppearanceBillboard", ""),
                tag.getStringOr("AppearanceItemTransform", ""),
                DrmNbt.hasUuid(tag, "VisualEntity") ? DrmNbt.uuid(tag, "VisualEntity") : null
        );
    }

    /**
     * Placeholder record at the origin of the overworld, facing up, with no owner and a fresh
     * random id.
     */
    public static RemnantMarkerRecord empty() {
        return new RemnantMarkerRecord(UUID.randomUUID(), Level.OVERWORLD, zeroBlock(), zeroBlock(), Direction.UP, null, "", "", "default_policy.json", 0L);
    }

    /**
     * Goes through the constructor without display values, so the display settings reset to the
     * new type's defaults and the previous scale, billboard and transform are dropped.
     */
    public RemnantMarkerRecord withAppearance(String type, String registryId, UUID entityId) {
        return new RemnantMarkerRecord(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile,
                createdGameTime, type, registryId, entityId);
    }

    /**
     * Keeps the given display settings, or uses the type's defaults when display is null.
     */
    public RemnantMarkerRecord withAppearance(String type, String registryId, RemnantMarkerDisplaySettings display, UUID entityId) {
        RemnantMarkerDisplaySettings actual = display == null ? RemnantMarkerDisplaySettings.defaults(type) : display;
        return new RemnantMarkerRecord(id, dimension, markerPos, anchorPos, face, owner, ownerName, messageFile, policyFile,
                createdGameTime, type, registryId, actual, entityId);
    }

    /**
     * Rebuilds the settings object from the stored fields each time it is called. Nothing is
     * cached.
     */
    public RemnantMarkerDisplaySettings displaySettings() {
        return RemnantMarkerDisplaySettings.stored(appearanceType, appearanceScale, appearanceBillboard, appearanceItemTransform);
    }

    public static String normalizeAppearanceType(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // Matching is exact after trimming and lower-casing, so "BLOCK " gives "block", while null
        // or unknown text gives "default".
        return APPEARANCE_ITEM.equals(clean) || APPEARANCE_BLOCK.equals(clean) || APPEARANCE_HIDDEN.equals(clean)
                ? clean
                : APPEARANCE_DEFAULT;
    }

    public static ResourceKey<Level> dimension(String raw) {
        // A null or blank value means the overworld. The text is lower-cased before parsing, so
        // "Minecraft:The_Nether" becomes "minecraft:the_nether".
        String clean = raw == null || raw.isBlank() ? "minecraft:overworld" : raw.trim().toLowerCase(Locale.ROOT);
        Identifier id = Identifier.tryParse(clean);
        // Text that Identifier.tryParse rejects also falls back to the overworld instead of
        // throwing.
        return id == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, id);
    }

    /**
     * Matches a Direction by its enum name regardless of case, so "North" gives NORTH. Unknown or
     * empty text gives UP.
     */
    private static Direction face(String raw) {
        String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (Direction direction : Direction.values()) {
            if (directionName(direction).equals(clean) || direction.name().equalsIgnoreCase(clean)) {
                return direction;
            }
        }
        return Direction.UP;
    }

    /**
     * A null direction is written as "up", the same value face falls back to, so save and load
     * stay consistent.
     */
    private static String directionName(Direction direction) {
        return (direction == null ? Direction.UP : direction).name().toLowerCase(Locale.ROOT);
    }

    private static BlockPos zeroBlock() {
        return new BlockPos(0, 0, 0);
    }

    private static BlockPos blockPosFromLong(long packed) {
        return BlockPos.of(packed);
    }

    /**
     * The blockX, blockY and blockZ accessors return 0 for a null position instead of throwing.
     */
    public static int blockX(BlockPos pos) {
        return pos == null ? 0 : pos.getX();
    }

    public static int blockY(BlockPos pos) {
        return pos == null ? 0 : pos.getY();
    }

    public static int blockZ(BlockPos pos) {
        return pos == null ? 0 : pos.getZ();
    }

    /**
     * A null position is packed as the origin.
     */
    private static long blockPosAsLong(BlockPos pos) {
        return (pos == null ? zeroBlock() : pos).asLong();
    }
}
