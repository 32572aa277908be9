/*
 * Provides null-tolerant lookups in the built-in item, sound event and entity type registries,
 * plus their key sets for listing. A null argument returns null. item and entityType check
 * containsKey first, so an unknown id also yields null rather than whatever getValue returns for a
 * missing key. sound calls getValue directly without that check.
 */
package net.lorvifen.gameeditor;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class LorvifenRegistryUtil {
    private LorvifenRegistryUtil() {
    }

    public static Identifier itemId(Item item) {
        return item == null ? null : BuiltInRegistries.ITEM.getKey(item);
    }

    public static Item item(Identifier id) {
        // Without the containsKey check, an unknown id would reach getValue, so callers can rely
        // on null meaning "no such item".
        return id == null || !BuiltInRegistries.ITEM.containsKey(id) ? null
                : BuiltInRegistries.ITEM.getValue(id);
    }

    public static Iterable<Identifier> itemKeys() {
        return BuiltInRegistries.ITEM.keySet();
    }

    public static Identifier soundId(SoundEvent event) {
        return event == null ? null : BuiltInRegistries.SOUND_EVENT.getKey(event);
    }

    public static SoundEvent sound(Identifier id) {
        return id == null ? null : BuiltInRegistries.SOUND_EVENT.getValue(id);
    }

    public static Iterable<Identifier> soundKeys() {
        return BuiltInRegistries.SOUND_EVENT.keySet();
    }

    public static EntityType<?> entityType(Identifier id) {
        return id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? null
                : BuiltInRegistries.ENTITY_TYPE.getValue(id);
    }

    public static Iterable<Identifier> entityTypeKeys() {
        return BuiltInRegistries.ENTITY_TYPE.keySet();
    }
}
