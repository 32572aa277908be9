/*
 * Runs a configured command on the server on behalf of a player, optionally in the context of an
 * NPC. The command is trimmed and refused with a chat message and a log line if it uses @npc
 * without a custom NPC. Otherwise its placeholders are expanded inside a popup presentation scope
 * that carries the NPC's name and UUID. The expanded text has its leading slashes stripped, is
 * wrapped in an execute as/at clause naming the player, and is dispatched with permission level 4
 * and suppressed output.
 */
package net.lorvifen.gameeditor.runtime;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.popup.PopupPresentationContext;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ContextCommandRuntime {
    private ContextCommandRuntime() {
    }

    public static boolean execute(ServerPlayer player, LivingEntity npc, String command, String owner) {
        if (player == null) {
            return false;
        }
        String requested = command == null ? "" : command.trim();
        // The check runs on the raw text, before expansion could swap @npc for a UUID.
        if (DialogueCommandPlaceholders.containsNpc(requested) && (npc == null || !LorvifenGameEditorUtil.isCustomNpc(npc))) {
            player.sendSystemMessage(LorvifenGameEditorText.translatable("message.lorvifen.command.npc_context_missing"));
            LorvifenGameEditorMod.log(label(owner) + " command rejected: @npc has no CustomNPCs NPC context; player="
                                       + player.getName().getString() + " command=" + requested);
            return false;
        }
        String npcName = npc == null ? "" : npc.getDisplayName().getString();
        String npcUuid = npc == null ? "" : npc.getUUID().toString();
        // try-with-resources closes the scope on every return and exception path below.
        try (PopupPresentationContext.Scope ignored = PopupPresentationContext.push(npcName, npcUuid)) {
            String clean = DialogueCommandPlaceholders.expand(
                    requested,
                    commandTargetName(player),
                    player.getUUID().toString(),
                    npcUuid);
            while (clean.startsWith("/")) {
                clean = clean.substring(1);
            }
            if (clean.isBlank() || player.getServer() == null) {
                return false;
            }
            String target = commandTargetName(player);
            // For a player named Steve and the command "give @s stone", this builds "execute as
            // Steve at Steve run give @s stone".
            String contextualCommand = "execute as " + target + " at " + target + " run " + clean;
            try {
                player.getServer().getCommands()
                      .performPrefixedCommand(player.createCommandSourceStack()
                                                       .withPermission(4)
                                                       .withSuppressedOutput(),
                              contextualCommand);
                return true;
            } catch (RuntimeException exception) {
                LorvifenGameEditorMod.log(label(owner) + " command failed: " + exception.getMessage());
                return false;
            }
        }
    }

    private static String commandTargetName(ServerPlayer player) {
        try {
            // A name like "Al ex!" becomes "Alex"; if nothing survives, or reading the name
            // throws, @s is used instead.
            String clean = player.getName().getString().replaceAll("[^A-Za-z0-9_]", "");
            return clean.isBlank() ? "@s" : clean;
        } catch (RuntimeException ignored) {
            return "@s";
        }
    }

    private static String label(String owner) {
        String clean = owner == null ? "" : owner.trim();
        return clean.isBlank() ? "Context" : clean;
    }
}
