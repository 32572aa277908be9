/*
 * Loads the NPC skill providers for three optional mods by class name, so a provider class is
 * touched only after the mod list shows its mod is present. The atomic flag makes the registration
 * body run once per loaded class. Each provider is built through its public no-argument
 * constructor, checked against NpcSkillProvider and handed to NpcSkillRegistry. A failure is
 * logged and only that provider is skipped, so the others still register.
 */
package net.lorvifen.gameeditor.skill;

import java.util.concurrent.atomic.AtomicBoolean;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.api.skill.NpcSkillProvider;
import net.lorvifen.gameeditor.api.skill.NpcSkillRegistry;
import net.neoforged.fml.ModList;

/** Registers compatibility skill providers only when their upstream mods are present. */
public final class NpcSkillCompatBootstrap {
    /**
     * Set by the first register call; it guards against registering providers twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private NpcSkillCompatBootstrap() {}

    public static void register() {
        // compareAndSet lets only one caller move false to true, so repeated or concurrent calls
        // return at once.
        if (!REGISTERED.compareAndSet(false, true)) return;
        registerIfLoaded("irons_spellbooks",
                "net.lorvifen.gameeditor.skill.compat.IronsSpellsSkillProvider");
        registerIfLoaded("mowziesmobs",
                "net.lorvifen.gameeditor.skill.compat.MowziesSkillProvider");
        registerIfLoaded("cataclysm",
                "net.lorvifen.gameeditor.skill.compat.CataclysmSkillProvider");
    }

    private static void registerIfLoaded(String modId, String className) {
        // Checking the mod list before Class.forName means a provider class that refers to an
        // absent mod is never loaded.
        if (!ModList.get().isLoaded(modId)) {
            LorvifenGameEditorMod.log(
                    "NPC skill compatibility skipped; mod is not loaded: " + modId);
            return;
        }
        try {
            // Passing true runs static initializers here, so their failures land in the catch
            // below rather than later.
            Class<?> type = Class.forName(
                    className, true, NpcSkillCompatBootstrap.class.getClassLoader());
            Object instance = type.getConstructor().newInstance();
            if (!(instance instanceof NpcSkillProvider provider)) {
                throw new IllegalStateException(
                        "compatibility class is not an NPC skill provider");
            }
            NpcSkillRegistry.register(provider);
            LorvifenGameEditorMod.log(
                    "NPC skill provider registered: " + provider.id()
                            + " available=" + NpcSkillRegistry.safelyAvailable(provider));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            LorvifenGameEditorMod.log(
                    "NPC skill compatibility skipped for " + modId + ": "
                            + exception.getClass().getSimpleName() + ": "
                            + exception.getMessage());
        }
    }
}
