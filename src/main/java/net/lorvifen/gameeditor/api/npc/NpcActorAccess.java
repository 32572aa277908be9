package net.lorvifen.gameeditor.api.npc;

import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.Set;

import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Minimal editor view over an optional NPC mod.
 */
public interface NpcActorAccess {
    /**
     * Capabilities gate the optional features; for example, NpcActorControl grants a lease only
     * with AI_CONTROL.
     */
    enum Capability {
        SETTINGS,
        INVENTORY,
        HOME,
        RELATIONS,
        MODEL,
        RUNTIME_ACCESS,
        AI_CONTROL
    }

    enum Relation {
        FRIENDLY,
        NEUTRAL,
        HOSTILE
    }

    default Set<Capability> capabilities() {
        return Set.of();
    }

    /** Settings snapshot. */
    default JsonObject settings() {
        return new JsonObject();
    }

    /** Settings revision; 0 by default. */
    default long revision() {
        return 0L;
    }

    /**
     * Validates a settings patch and returns the commit that applies it.
     */
    default Runnable prepareSettings(JsonObject patch) {
        // The default rejects every patch, so the default applyBasic also throws unless
        // overridden.
        throw new UnsupportedOperationException("npc_settings_unsupported");
    }

    default Optional<Container> inventory() {
        return Optional.empty();
    }

    default Optional<BlockPos> home() {
        return Optional.empty();
    }

    default void setHome(BlockPos position) {
        throw new UnsupportedOperationException("npc_home_unsupported");
    }

    default Relation relationTo(LivingEntity other) {
        return Relation.NEUTRAL;
    }

    default String editorId() {
        return "";
    }

    /** Basic-appearance snapshot. */
    default JsonObject basicData() {
        return settings();
    }

    /** Applies basic-appearance data through the settings commit. */
    default void applyBasic(JsonObject data) {
        // Validation happens in prepareSettings; the returned Runnable only commits the change.
        prepareSettings(data).run();
    }

    /**
     * Whether the held tool belongs to this provider.
     */
    default boolean ownsInteractionTool(Player player, ItemStack stack) {
        return false;
    }

    default void interactionStarted(ServerPlayer player) {
    }

    /**
     * Server-side permission for a provider runtime domain. Allowed by default.
     */
    default boolean runtimePermitted(ServerPlayer player, String domain) {
        return true;
    }

    /** Whether the provider overrides the binding to the given target. */
    default boolean overridesBinding(String targetId) {
        return false;
    }

    /**
     * Model settings the provider keeps itself. When present they take the place of the settings
     * DRM stores on the entity; empty by default.
     */
    default Optional<NpcModelSettings> modelSettings() {
        return Optional.empty();
    }

    /** Walking speed the NPC's animations scale by (0 to 100); 5 by default. */
    default int animationWalkingSpeed() {
        return 5;
    }

    /** Behavior the provider plays now, chosen when the model settings map it; none by default. */
    default String animationBehavior() {
        return "";
    }

    /** Token of the provider's current attack animation event; 0 lets the swing decide. */
    default long animationEventToken() {
        return 0L;
    }

    /** Called after the NPC's model settings change. */
    default void modelSettingsChanged(NpcModelSettings settings) {
    }
}
