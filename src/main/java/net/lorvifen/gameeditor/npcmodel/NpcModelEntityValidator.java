/*
 * Checks that a text id names a registered entity type whose instance is a LivingEntity. The input
 * is trimmed and lowercased, parsed as an Identifier, looked up in BuiltInRegistries.ENTITY_TYPE,
 * then instantiated in the given level. Each problem becomes a failed Validation with a message
 * instead of an exception. On success the canonical id and the created entity are returned.
 */
package net.lorvifen.gameeditor.npcmodel;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Validation for modded-entity models used by custom NPCs. */
public final class NpcModelEntityValidator {
    private NpcModelEntityValidator() {}

    public static Validation validate(Level level, String value) {
        // For example " Foo:Bar " becomes "foo:bar", and an id without a namespace such as
        // "zombie" parses as "minecraft:zombie".
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank()) {
            return Validation.failure("Choose a modded living-entity model.");
        }
        Identifier id;
        try {
            id = Identifier.parse(clean);
        } catch (RuntimeException exception) {
            return Validation.failure("Invalid entity model id: " + clean);
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        // A null level is reported with the same "not registered" message as an unknown id.
        if (type == null || level == null) {
            return Validation.failure("Entity model is not registered: " + id);
        }
        Entity created;
        try {
            // A null result from create fails the instanceof test below and gets the LivingEntity
            // message.
            created = type.create(level, EntitySpawnReason.COMMAND);
        } catch (RuntimeException exception) {
            return Validation.failure("Entity model could not be created: " + id);
        }
        if (created instanceof LivingEntity living) {
            return Validation.success(id.toString(), living);
        }
        return Validation.failure("Entity model must extend LivingEntity: " + id);
    }

    /**
     * A failure holds an empty id and a null entity, so callers must check valid first.
     */
    public record Validation(
            boolean valid, String entityTypeId, LivingEntity entity, String message) {
        private static Validation success(String id, LivingEntity entity) {
            return new Validation(true, id, entity, "");
        }

        private static Validation failure(String message) {
            return new Validation(false, "", null,
                    message == null ? "Invalid entity model." : message);
        }
    }
}
