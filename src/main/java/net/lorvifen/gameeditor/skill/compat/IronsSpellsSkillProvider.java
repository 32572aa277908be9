/*
 * Publishes the spells of the irons_spellbooks mod as NPC skills by calling its registry and spell
 * objects through reflection. skills builds the catalog from the enabled spells, and skill looks
 * up a single normalized id. Both turn each spell object into a definition through the same
 * helper. use resolves the spell, fetches magic data for the caster and checks pre-cast
 * conditions, then runs the cast and its completion in that order. Reflection, linkage and runtime
 * failures are logged through one helper and give an empty catalog, null or an ERROR result.
 */
package net.lorvifen.gameeditor.skill.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.api.skill.NpcSkillContext;
import net.lorvifen.gameeditor.api.skill.NpcSkillDefinition;
import net.lorvifen.gameeditor.api.skill.NpcSkillProvider;
import net.lorvifen.gameeditor.api.skill.NpcSkillRegistry;
import net.lorvifen.gameeditor.api.skill.NpcSkillResult;
import net.lorvifen.gameeditor.skill.NpcSkillReflection;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class IronsSpellsSkillProvider implements NpcSkillProvider {
    public static final String PROVIDER_ID = "irons_spellbooks";

    /**
     * Class names resolved at runtime; SPELL_REGISTRY is also the class passed to the loaded-mod
     * check.
     */
    private static final String SPELL_REGISTRY =
            "io.redspace.ironsspellbooks.api.registry.SpellRegistry";
    private static final String MAGIC_DATA =
            "io.redspace.ironsspellbooks.api.magic.MagicData";
    private static final String CAST_SOURCE =
            "io.redspace.ironsspellbooks.api.spells.CastSource";

    @Override
    public String id() {
        return PROVIDER_ID;
    }

    @Override
    public boolean available() {
        return NpcSkillReflection.modLoaded("irons_spellbooks", SPELL_REGISTRY);
    }

    @Override
    public Collection<NpcSkillDefinition> skills() {
        if (!available()) {
            return List.of();
        }
        try {
            Object value = NpcSkillReflection.invokeStatic(
                    SPELL_REGISTRY, "getEnabledSpells", new Class<?>[0]);
            // Anything other than an Iterable, including null, yields an empty catalog.
            if (!(value instanceof Iterable<?> spells)) {
                return List.of();
            }
            List<NpcSkillDefinition> definitions = new ArrayList<>();
            for (Object spell : spells) {
                // Spells without an irons_spellbooks id, or whose id ends in :none, come back null
                // and are skipped without counting toward the 512 limit.
                NpcSkillDefinition definition = definition(spell);
                if (definition != null) {
                    definitions.add(definition);
                }
                // Cap the catalog size.
                if (definitions.size() >= 512) {
                    break;
                }
            }
            // Returns an unmodifiable copy of the collected definitions.
            return List.copyOf(definitions);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure("catalog", exception);
            return List.of();
        }
    }

    @Override
    public NpcSkillDefinition skill(String skillId) {
        // Ids from other namespaces return null before any reflective call is made.
        String normalized = NpcSkillRegistry.normalizeSkillId(skillId);
        if (!normalized.startsWith("irons_spellbooks:") || !available()) {
            return null;
        }
        try {
            Object spell = NpcSkillReflection.invokeStatic(
                    SPELL_REGISTRY, "getSpell", new Class<?>[]{String.class}, normalized);
            NpcSkillDefinition definition = definition(spell);
            // The registry's answer counts only if its id matches the request, so a different
            // spell handed back for an unknown id is discarded.
            return definition != null && normalized.equals(definition.id()) ? definition : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(normalized, exception);
            return null;
        }
    }

    @Override
    public NpcSkillResult use(NpcSkillContext context) {
        try {
            // Looks up with the raw context id, not the normalized form that skill uses.
            Object spell = NpcSkillReflection.invokeStatic(SPELL_REGISTRY,
                    "getSpell", new Class<?>[]{String.class}, context.skillId());
            if (spell == null) {
                return NpcSkillResult.failure(NpcSkillResult.Status.INVALID_SKILL,
                        context.skillId(), "Iron's spell is not registered");
            }
            Class<?> magicDataType = NpcSkillReflection.type(MAGIC_DATA);
            Class<?> castSourceType = NpcSkillReflection.type(CAST_SOURCE);
            // The NPC is passed as a LivingEntity to the player magic data accessor; a null result
            // means the NPC cannot cast.
            Object magicData = NpcSkillReflection.invokeStatic(
                    MAGIC_DATA, "getPlayerMagicData", new Class<?>[]{LivingEntity.class},
                    context.caster());
            if (magicData == null) {
                return NpcSkillResult.failure(NpcSkillResult.Status.REJECTED,
                        context.skillId(), "Iron's magic data is unavailable for this NPC");
            }
            // Casts are attributed to the COMMAND cast source.
            Object commandSource = NpcSkillReflection.enumConstant(CAST_SOURCE, "COMMAND");
            Object allowed = NpcSkillReflection.invoke(spell, "checkPreCastConditions",
                    new Class<?>[]{Level.class, int.class, LivingEntity.class, magicDataType},
                    context.level(), context.skillLevel(), context.caster(), magicData);
            // A null or non-Boolean answer is treated as a rejection, the same as false.
            if (!(allowed instanceof Boolean result) || !result) {
                return NpcSkillResult.failure(NpcSkillResult.Status.REJECTED,
                        context.skillId(), "Iron's spell rejected its pre-cast conditions");
            }
            // onCast runs only after the pre-cast conditions pass, and onServerCastComplete
            // follows it with false as its last argument.
            NpcSkillReflection.invoke(spell, "onCast", new Class<?>[]{
                    Level.class, int.class, LivingEntity.class, castSourceType, magicDataType
            }, context.level(), context.skillLevel(), context.caster(),
                    commandSource, magicData);
            NpcSkillReflection.invoke(spell, "onServerCastComplete", new Class<?>[]{
                    Level.class, int.class, LivingEntity.class, magicDataType, boolean.class
            }, context.level(), context.skillLevel(), context.caster(), magicData, false);
            return NpcSkillResult.success(context.skillId());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logFailure(context.skillId(), exception);
            return NpcSkillResult.failure(NpcSkillResult.Status.ERROR,
                    context.skillId(), "Iron's spell compatibility failure; see DRM debug.log");
        }
    }

    private static NpcSkillDefinition definition(Object spell) throws ReflectiveOperationException {
        if (spell == null) {
            return null;
        }
        Object idValue = NpcSkillReflection.invoke(spell, "getSpellId", new Class<?>[0]);
        // A null id becomes an empty string, which then fails the namespace check.
        String id = NpcSkillRegistry.normalizeSkillId(idValue == null ? "" : idValue.toString());
        if (!id.startsWith("irons_spellbooks:") || id.endsWith(":none")) {
            return null;
        }
        // The minimum defaults to 1, and the maximum falls back to that minimum when the spell
        // returns a non-number.
        int minimum = number(NpcSkillReflection.invoke(spell, "getMinLevel", new Class<?>[0]), 1);
        int maximum = number(NpcSkillReflection.invoke(spell, "getMaxLevel", new Class<?>[0]), minimum);
        int cooldown = number(NpcSkillReflection.invoke(spell, "getSpellCooldown", new Class<?>[0]), 10);
        // Clamped into 0..1200: 1500 becomes 1200 and -5 becomes 0; range is fixed at 64 and no
        // target is required.
        cooldown = Math.max(0, Math.min(1200, cooldown));
        return new NpcSkillDefinition(id, prettyName(id), minimum, maximum,
                cooldown, 64.0, false);
    }

    private static int number(Object value, int fallback) {
        // Any Number is truncated through intValue; null or any other type gives the fallback.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static String prettyName(String id) {
        int separator = id.indexOf(':');
        String value = separator < 0 ? id : id.substring(separator + 1);
        // Slashes split words like underscores: irons_spellbooks:fire_bolt gives Fire Bolt and
        // a/b_c gives A B C; only the first letter of each word changes case.
        String[] words = value.replace('/', '_').split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            // Empty pieces from doubled or leading underscores are skipped.
            if (word.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        // If no word survives, the full id is used as the label.
        return result.isEmpty() ? id : result.toString();
    }

    /**
     * The operation is either a skill id or the word catalog; only the exception's simple class
     * name and message are logged.
     */
    private static void logFailure(String operation, Throwable exception) {
        LorvifenGameEditorMod.log("Iron's NPC skill compatibility failed for "
                + operation + ": " + exception.getClass().getSimpleName()
                + ": " + exception.getMessage());
    }
}
