/*
 * Gives the server's world a random UUID stored in the overworld's saved data. get creates and
 * persists it on first access, and load reads the "Id" tag back or makes a new random one when it
 * is absent.
 */
package net.lorvifen.gameeditor.shop;

import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ShopRuntimeWorldIdentity extends SavedData {
    /**
     * The codec maps a CompoundTag to and from an instance through load and save.
     */
    private static final SavedDataType<ShopRuntimeWorldIdentity> TYPE =
            new SavedDataType<>(Identifier.withDefaultNamespace("lorvifen_rpg_maker_shop_world"),
                    ShopRuntimeWorldIdentity::new,
                    CompoundTag.CODEC.xmap(ShopRuntimeWorldIdentity::load, ShopRuntimeWorldIdentity::save),
                    null);
    private final UUID id;

    public ShopRuntimeWorldIdentity() {
        this(UUID.randomUUID());
        // Marked dirty so a newly made id is written on the next save.
        setDirty();
    }

    private ShopRuntimeWorldIdentity(UUID id) {
        this.id = id;
    }

    /**
     * Returns null when there is no server or overworld.
     */
    public static UUID get(MinecraftServer server) {
        if (server == null || server.overworld() == null) return null;
        return server.overworld().getDataStorage().computeIfAbsent(TYPE).id;
    }

    public static ShopRuntimeWorldIdentity load(CompoundTag tag) {
        return tag != null && DrmNbt.hasUuid(tag, "Id")
                ? new ShopRuntimeWorldIdentity(DrmNbt.uuid(tag, "Id"))
                : new ShopRuntimeWorldIdentity();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.store("Id", UUIDUtil.CODEC, id);
        return tag;
    }
}
