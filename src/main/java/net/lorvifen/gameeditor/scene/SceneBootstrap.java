/*
 * Wires the scene feature into the mod at startup. It registers the scene GUI definition, JSON
 * storage, the editor entry, the "lorvifen:scene" dialogue action with its file picker, a
 * "lorvifen:command" scene event, commands, networking, script bridges and server listeners.
 * Dialogue actions hand control to SceneService.play and map its result back to dialogue
 * continuations. The tick, logout and stop listeners keep SceneService driven and released.
 */
package net.lorvifen.gameeditor.scene;

import net.lorvifen.gameeditor.api.DialogueActionJsonPicker;
import net.lorvifen.gameeditor.api.DialogueActionJsonPickerRegistry;
import net.lorvifen.gameeditor.api.DialogueActionOutcome;
import net.lorvifen.gameeditor.api.DialogueActionRegistry;
import net.lorvifen.gameeditor.api.DialogueActionType;
import net.lorvifen.gameeditor.api.LorvifenEditorRegistry;
import net.lorvifen.gameeditor.api.EditorDescriptor;
import net.lorvifen.gameeditor.api.ServerJsonDomain;
import net.lorvifen.gameeditor.api.ServerJsonDomainRegistry;
import net.lorvifen.gameeditor.hitbox.NpcHitboxScriptBridge;
import net.lorvifen.gameeditor.npccombat.NpcAttackLockScriptBridge;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationScriptBridge;
import net.lorvifen.gameeditor.popup.PopupScriptBridge;
import net.lorvifen.gameeditor.runtime.DialogueRuntimeManager;
import net.lorvifen.gameeditor.skill.NpcSkillScriptBridge;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Registers built-in scene storage, authoring, GUI, action, commands, and event hooks. */
public final class SceneBootstrap {

    /**
     * One kind string names the server JSON domain, the picker's file kind and the storage listing
     * read by SceneCommands.playable, so all three stay in agreement through this constant.
     */
    public static final String JSON_KIND = "scene";

    public static final String EDITOR_ID = "scene_maker";

    private SceneBootstrap() {
    }

    /**
     * The mod event bus is used only by SceneNetwork; every other hook goes on NeoForge.EVENT_BUS
     * or a static registry.
     */
    public static void register(IEventBus modEventBus) {
        SceneGuiDefinition.register();
        ServerJsonDomainRegistry.register(ServerJsonDomain.jsonFiles(JSON_KIND, JSON_KIND, 3, true));
        LorvifenEditorRegistry.registerBuiltin(new EditorDescriptor(
                EDITOR_ID, "lorvifen.editor.name.scene_maker", 495, false, "addon", "visual"));

        DialogueActionRegistry.register(new DialogueActionType(
                "lorvifen:scene", "lorvifen.scene.action",
                "lorvifen.scene.action.description", 320, true));
        DialogueActionJsonPickerRegistry.register(new DialogueActionJsonPicker(
                "lorvifen:scene", JSON_KIND, "lorvifen.scene.file", JSON_KIND,
                "scene.json"));
        // All three continuations are built before the scene starts, from the action's "next",
        // "onSkip" and "onFailure" fields. The callback runs exactly one of them for COMPLETED,
        // SKIPPED or FAILED, and any other result, such as CANCELLED, resumes nothing.
        DialogueActionRegistry.registerFlowExecutor("lorvifen:scene",
                (player, npcId, action) -> {
                    // Each scene result resumes the dialogue at its own configured node.
                    try {
                        Runnable completed = DialogueRuntimeManager.continuation(
                                player, npcId, SceneDocument.string(action, "next", "", 256));
                        Runnable skipped = DialogueRuntimeManager.continuation(
                                player, npcId, SceneDocument.string(action, "onSkip", "", 256));
                        Runnable failed = DialogueRuntimeManager.continuation(
                                player, npcId, SceneDocument.string(action, "onFailure", "", 256));
                        // A true return from play closes the dialogue, so the scene holds the
                        // player until its callback resumes one continuation; false keeps the
                        // dialogue open. The scene path falls back to "scene.json".
                        return SceneService.play(player, npcId,
                                SceneDocument.string(action, "scene", "scene.json", 256), result -> {
                                    if (result == SceneService.Result.COMPLETED) completed.run();
                                    else if (result == SceneService.Result.SKIPPED) skipped.run();
                                    else if (result == SceneService.Result.FAILED) failed.run();
                                }) ? DialogueActionOutcome.CLOSE_DIALOGUE
                                : DialogueActionOutcome.KEEP_DIALOGUE;
                    } catch (RuntimeException e) {
                        // A runtime failure while reading the action or starting the scene is
                        // shown to the player. The dialogue then stays open and no continuation
                        // runs.
                        player.sendSystemMessage(Component.translatable("lorvifen.scene.error", e.getMessage()));
                        return DialogueActionOutcome.KEEP_DIALOGUE;
                    }
                });
        // Runs the event's text as a command from the player's own source, raised to permission
        // level 2 with output suppressed; a blank or missing command does nothing.
        SceneEventRegistry.register("lorvifen:command", (player, npcId, event) -> {
            String command = SceneDocument.string(event, "command", "", 2048);
            if (!command.isBlank()) {
                player.getServer().getCommands().performPrefixedCommand(
                        player.createCommandSourceStack().withPermission(2).withSuppressedOutput(), command);
            }
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                SceneCommands.register(event.getDispatcher()));
        SceneNetwork.register(modEventBus);
        SceneScriptApi.register();
        NpcAnimationScriptBridge.register();
        NpcAttackLockScriptBridge.register();
        NpcHitboxScriptBridge.register();
        PopupScriptBridge.register();
        NpcSkillScriptBridge.register();
        // SceneService is driven after every server tick, told about each player who logs out, and
        // cleared once the server has stopped.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> SceneService.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) SceneService.disconnect(player);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> SceneService.clear());
    }
}
