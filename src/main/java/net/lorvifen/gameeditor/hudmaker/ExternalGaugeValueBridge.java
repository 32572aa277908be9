/*
 * Reads gauge values from two optional external sources through reflection: a mana value from a
 * client data class, and roll charges from a rolling-entity interface. Each set of lookups is
 * resolved lazily under the class lock, using a volatile flag checked before and after locking. A
 * failed lookup is cached as null, so it is never retried. Errors thrown while reading are logged
 * once per source, and the reader returns an unavailable snapshot.
 */
package net.lorvifen.gameeditor.hudmaker;

import java.lang.reflect.Method;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * Optional HUD Maker value readers for external mods.
 * <p>
 * Reflective lookups are resolved once and cached; absent mods simply produce an unavailable snapshot.
 */
final class ExternalGaugeValueBridge {
    private static final String IRONS_CLIENT_DATA = "io.redspace.ironsspellbooks.player.ClientMagicData";
    private static final Identifier IRONS_MAX_MANA = Identifier.fromNamespaceAndPath("irons_spellbooks", "max_mana");
    private static final String COMBAT_ROLLING_ENTITY = "net.combatroll.internals.RollingEntity";

    /**
     * The resolved flags are written after their cached values inside the lock. This lets the
     * unlocked fast path read a value that is already set.
     */
    private static volatile Method ironsManaMethod;
    private static volatile boolean ironsResolved;
    private static volatile CombatApi combatApi;
    private static volatile boolean combatResolved;
    private static volatile boolean ironsFailureLogged;
    private static volatile boolean combatFailureLogged;

    private ExternalGaugeValueBridge() {
    }

    static GaugeSnapshot ironsMana(LocalPlayer player) {
        if (player == null) {
            return GaugeSnapshot.unavailable();
        }
        try {
            Method manaMethod = ironsManaMethod();
            // The maximum comes from the player's irons_spellbooks:max_mana attribute. If that
            // attribute is not registered, the snapshot is unavailable.
            Holder<Attribute> maxManaAttribute = BuiltInRegistries.ATTRIBUTE.get(IRONS_MAX_MANA).orElse(null);
            if (manaMethod == null || maxManaAttribute == null) {
                return GaugeSnapshot.unavailable();
            }
            // getPlayerMana is static, so it is invoked with a null receiver. A result that is not
            // a Number counts as 0 mana.
            Object manaValue = manaMethod.invoke(null);
            double current = manaValue instanceof Number number ? number.doubleValue() : 0.0D;
            double max = player.getAttributeValue(maxManaAttribute);
            return GaugeSnapshot.of(current, max);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logIronsOnce(exception);
            return GaugeSnapshot.unavailable();
        }
    }

    static GaugeSnapshot combatRollStamina(LocalPlayer player) {
        if (player == null) {
            return GaugeSnapshot.unavailable();
        }
        try {
            CombatApi api = combatApi();
            // Players that do not implement the rolling interface are reported as unavailable.
            if (api == null || !api.rollingEntity().isInstance(player)) {
                return GaugeSnapshot.unavailable();
            }
            Object manager = api.getRollManager().invoke(player);
            Object cooldown = manager == null ? null : api.getCooldown().invoke(manager);
            if (cooldown == null) {
                return GaugeSnapshot.unavailable();
            }
            int progress = integer(api.currentCooldownProgress().invoke(cooldown));
            int length = integer(api.currentCooldownLength().invoke(cooldown));
            int availableRolls = Math.max(0, integer(api.availableRolls().invoke(cooldown)));
            int maxRolls = Math.max(0, integer(api.maxRolls().invoke(cooldown)));
            // The recharge fraction is added only while charges are below the maximum and the
            // cooldown length is positive. Example: 1 of 3 rolls with progress 30 of 60 gives a
            // current of 1.5 out of 3. With all rolls available, current equals maxRolls.
            double recharge = availableRolls < maxRolls && length > 0
                    ? VanillaArmorProvider.clamp((float) progress / (float) length, 0.0F, 1.0F)
                    : 0.0D;
            double current = Math.min(maxRolls, availableRolls + recharge);
            return new GaugeSnapshot(true, current, maxRolls, progress, length, availableRolls);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            logCombatOnce(exception);
            return GaugeSnapshot.unavailable();
        }
    }

    private static Method ironsManaMethod() {
        // Once resolution has finished, later calls return the cached method without locking.
        if (ironsResolved) {
            return ironsManaMethod;
        }
        synchronized (ExternalGaugeValueBridge.class) {
            if (!ironsResolved) {
                try {
                    ironsManaMethod = Class.forName(IRONS_CLIENT_DATA).getMethod("getPlayerMana");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    // A missing class or method is cached as null and is not logged. ironsMana
                    // then returns unavailable on every call.
                    ironsManaMethod = null;
                }
                ironsResolved = true;
            }
            return ironsManaMethod;
        }
    }

    private static CombatApi combatApi() {
        if (combatResolved) {
            return combatApi;
        }
        synchronized (ExternalGaugeValueBridge.class) {
            if (!combatResolved) {
                try {
                    Class<?> rollingEntity = Class.forName(COMBAT_ROLLING_ENTITY);
                    Method getRollManager = rollingEntity.getMethod("getRollManager");
                    // The manager and cooldown types are taken from return types, so only the
                    // rolling interface is looked up by name.
                    Class<?> managerType = getRollManager.getReturnType();
                    Method getCooldown = managerType.getMethod("getCooldown");
                    Class<?> cooldownType = getCooldown.getReturnType();
                    combatApi = new CombatApi(
                            rollingEntity,
                            getRollManager,
                            getCooldown,
                            firstMethod(cooldownType, "elapsed", "currentCooldownProgress"),
                            firstMethod(cooldownType, "total", "currentCooldownLength"),
                            cooldownType.getMethod("availableRolls"),
                            cooldownType.getMethod("maxRolls")
                    );
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    combatApi = null;
                }
                combatResolved = true;
            }
            return combatApi;
        }
    }

    private static int integer(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * If neither name exists, NoSuchMethodException propagates and the whole resolution is cached
     * as failed.
     */
    private static Method firstMethod(Class<?> type, String primary, String legacy) throws NoSuchMethodException {
        try {
            return type.getMethod(primary);
        } catch (NoSuchMethodException ignored) {
            return type.getMethod(legacy);
        }
    }

    private static void logIronsOnce(Throwable throwable) {
        // Only the first failure of each reader is logged; later failures return unavailable
        // silently.
        if (!ironsFailureLogged) {
            ironsFailureLogged = true;
            LorvifenGameEditorMod.log("Iron's mana HUD bridge failed: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    private static void logCombatOnce(Throwable throwable) {
        if (!combatFailureLogged) {
            combatFailureLogged = true;
            LorvifenGameEditorMod.log("Combat Roll HUD bridge failed: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Value pair for a gauge. When available is false, all numbers are zero. The cooldown and roll
     * fields are filled only by the roll reader.
     */
    record GaugeSnapshot(
            boolean available,
            double current,
            double max,
            int cooldownProgress,
            int cooldownLength,
            int availableRolls
    ) {
        static GaugeSnapshot of(double current, double max) {
            return new GaugeSnapshot(true, current, max, 0, 0, 0);
        }

        static GaugeSnapshot unavailable() {
            return new GaugeSnapshot(false, 0.0D, 0.0D, 0, 0, 0);
        }
    }

    private record CombatApi(
            Class<?> rollingEntity,
            Method getRollManager,
            Method getCooldown,
            Method currentCooldownProgress,
            Method currentCooldownLength,
            Method availableRolls,
            Method maxRolls
    ) {
    }
}
