/*
 * Bundles what a skill provider needs for one activation and offers typed, range-clamped readers
 * over string options, plus aim helpers. The compact constructor requires level, caster and
 * definition, clamps skillLevel through the definition and freezes a copy of the options; target
 * and explicitAimPosition may be null. The numeric and boolean readers all go through option,
 * which falls back to a supplied default when the key is absent. direction builds on aimPosition.
 */
package net.lorvifen.gameeditor.api.skill;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.skill.NpcSkillCoordinates;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Runtime data passed to a provider for one explicit NPC skill activation. */
public record NpcSkillContext(ServerLevel level, LivingEntity caster, LivingEntity target,
        NpcSkillDefinition definition, int skillLevel, Map<String, String> options,
        Vec3 explicitAimPosition) {
    public NpcSkillContext(ServerLevel level, LivingEntity caster, LivingEntity target,
            NpcSkillDefinition definition, int skillLevel, Map<String, String> options) {
        this(level, caster, target, definition, skillLevel, options, null);
    }

    public NpcSkillContext {
        if (level == null || caster == null || definition == null) {
            throw new IllegalArgumentException(
                    "NPC skill context requires level, caster, and definition");
        }
        skillLevel = definition.clampLevel(skillLevel);
        options = options == null || options.isEmpty()
                ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(options));
    }

    public String skillId() {
        return definition.id();
    }

    public String option(String name, String fallback) {
        if (name == null) {
            return fallback;
        }
        // The name is trimmed and lowercased, and stored keys are compared the same way.
        String key = name.trim().toLowerCase(Locale.ROOT);
        // An exact lookup is tried first; only on a miss are the stored keys normalized one by
        // one, and the first match in insertion order wins, so a stored key "Power " answers
        // option("power", ...).
        String value = options.get(key);
        if (value == null) {
            for (Map.Entry<String, String> entry : options.entrySet()) {
                if (entry.getKey() != null
                        && entry.getKey().trim().toLowerCase(Locale.ROOT).equals(key)) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        return value == null ? fallback : value;
    }

    public int optionInt(String name, int fallback, int min, int max) {
        try {
            // A missing option yields the fallback's own text, so both paths are clamped.
            // optionInt("count", 5, 1, 3) returns 3 whether the key is missing or holds "9", and
            // an unparsable value also returns the clamped fallback.
            int value = Integer.parseInt(option(name, Integer.toString(fallback)).trim());
            return Math.max(min, Math.min(max, value));
        } catch (RuntimeException ignored) {
            return Math.max(min, Math.min(max, fallback));
        }
    }

    public double optionDouble(String name, double fallback, double min, double max) {
        try {
            double value = Double.parseDouble(option(name, Double.toString(fallback)).trim());
            // A NaN or infinite parsed value returns the fallback as given, without the clamp
            // applied on the other paths.
            if (!Double.isFinite(value)) {
                return fallback;
            }
            return Math.max(min, Math.min(max, value));
        } catch (RuntimeException ignored) {
            return Math.max(min, Math.min(max, fallback));
        }
    }

    public boolean optionBoolean(String name, boolean fallback) {
        String value = option(name, Boolean.toString(fallback)).trim()
                .toLowerCase(Locale.ROOT);
        // Matching is case-insensitive after trimming; any other text, including an empty string,
        // returns the fallback.
        return switch (value) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            default -> fallback;
        };
    }

    /** Returns the explicit aim position, otherwise the target's eyes, otherwise a point along the caster's look direction. */
    public Vec3 aimPosition(double fallbackDistance) {
        if (explicitAimPosition != null) {
            return explicitAimPosition;
        }
        if (target != null) {
            return target.getEyePosition(1.0F);
        }
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 look = caster.getLookAngle();
        // The look-direction fallback distance is clamped to 1..128, so 0 becomes 1 and 500
        // becomes 128.
        double distance = Math.max(1.0, Math.min(128.0, fallbackDistance));
        return new Vec3(
                NpcSkillCoordinates.x(eye) + NpcSkillCoordinates.x(look) * distance,
                NpcSkillCoordinates.y(eye) + NpcSkillCoordinates.y(look) * distance,
                NpcSkillCoordinates.z(eye) + NpcSkillCoordinates.z(look) * distance);
    }

    public Vec3 direction(double fallbackDistance) {
        // The vector from the caster's eyes to aimPosition is passed to
        // NpcSkillCoordinates.normalize, so the same order of explicit aim, then target, then look
        // direction decides where it points.
        Vec3 eye = caster.getEyePosition(1.0F);
        Vec3 aim = aimPosition(fallbackDistance);
        return NpcSkillCoordinates.normalize(new Vec3(
                NpcSkillCoordinates.x(aim) - NpcSkillCoordinates.x(eye),
                NpcSkillCoordinates.y(aim) - NpcSkillCoordinates.y(eye),
                NpcSkillCoordinates.z(aim) - NpcSkillCoordinates.z(eye)));
    }
}
