/*
 * Adds the "/drm scene" command tree for listing, playing and stopping scenes, passing permission
 * level 2 to DrmMinecraft.permission. playable filters stored scene files down to those that load
 * and validate, and it feeds both the list output and the tab suggestions. The play and stop
 * branches call SceneService for each target player and report counts, which also become the
 * command's return value.
 */
package net.lorvifen.gameeditor.scene;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Operator controls for scene diagnosis and administration. */
public final class SceneCommands {

    private SceneCommands() {
    }

    /**
     * A path is kept only if the scene loads, has a playable anchor, has a registered handler for
     * every event type, and has a custom GUI other than the default that parses and validates. Any
     * exception drops that path. Every file is reloaded on each call, including each suggestion
     * request, and the result is sorted case-insensitively.
     */
    public static java.util.List<String> playable() {
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (String path : ServerJsonStorage.list(SceneBootstrap.JSON_KIND)) {
            try {
                SceneDocument document = SceneService.load(path);
                document.requirePlayableAnchor();
                if (document.events().stream().anyMatch(e ->
                        SceneEventRegistry.find(e.type()).isEmpty())) continue;
                String gui = document.text("gui", "");
                if (!gui.isBlank() && !gui.equals("default_scene_gui.json")) {
                    var json = com.google.gson.JsonParser.parseString(
                            ServerJsonStorage.load("gui", gui)).getAsJsonObject();
                    SceneGuiDefinition.validate(json);
                }
                paths.add(path);
            } catch (Exception ignored) {
            }
        }
        paths.sort(String.CASE_INSENSITIVE_ORDER);
        return paths;
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // "/drm scene" lists scenes, and "stop <players>" cancels whatever each target plays.
        // "/drm scene <scene>" plays for the caller, while "<scene> play <players>" and "<scene>
        // stop <players>" act on other players.
        dispatcher.register(Commands.literal("drm").requires(s -> DrmMinecraft.permission(s, 2))
                .then(Commands.literal("scene")
                        .executes(c -> {
                            java.util.List<String> scenes = playable();
                            c.getSource().sendSuccess(() -> Component.translatable(
                                    "lorvifen.scene.command.list", String.join(", ", scenes)), false);
                            return scenes.size();
                        })
                        .then(Commands.literal("stop")
                                .then(Commands.argument("players", EntityArgument.players())
                                        .executes(c -> {
                                            // Every matched player is counted, whether or not a
                                            // scene was running.
                                            int stopped = 0;
                                            for (ServerPlayer target : EntityArgument.getPlayers(c, "players")) {
                                                SceneService.stop(target, SceneService.Result.CANCELLED);
                                                stopped++;
                                            }
                                            // The count is copied because the message lambda needs
                                            // an effectively final value.
                                            int result = stopped;
                                            c.getSource().sendSuccess(() -> Component.translatable(
                                                    "lorvifen.scene.command.stopped",
                                                    result), false);
                                            return stopped;
                                        })))
                        .then(Commands.argument("scene", StringArgumentType.string()).suggests((c, b) -> {
                                    // The typed prefix is matched against both the raw and the
                                    // quoted path. The quoted form is suggested so that paths
                                    // needing quotes parse back as one string argument.
                                    String typed = b.getRemaining().toLowerCase(java.util.Locale.ROOT);
                                    for (String s : playable()) {
                                        String quoted = StringArgumentType.escapeIfRequired(s);
                                        if (s.toLowerCase(java.util.Locale.ROOT).startsWith(typed)
                                                || quoted.toLowerCase(java.util.Locale.ROOT)
                                                .startsWith(typed)) b.suggest(quoted);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> play(c.getSource(), StringArgumentType.getString(c, "scene"),
                                        java.util.List.of(c.getSource().getPlayerOrException())))
                                .then(Commands.literal("play")
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .executes(c -> play(c.getSource(),
                                                        StringArgumentType.getString(c, "scene"),
                                                        EntityArgument.getPlayers(c, "players")))))
                                .then(Commands.literal("stop")
                                        .then(Commands.argument("players", EntityArgument.players())
                                                .executes(c -> {
                                                    int stopped = 0;
                                                    for (ServerPlayer target : EntityArgument
                                                            .getPlayers(c, "players")) {
                                                        // Only players for whom stopPath reports a stop are
                                                        // counted.
                                                        if (SceneService.stopPath(target,
                                                                StringArgumentType.getString(c, "scene")))
                                                            stopped++;
                                                    }
                                                    int result = stopped;
                                                    c.getSource().sendSuccess(() -> Component.translatable(
                                                            "lorvifen.scene.command.stopped", result), false);
                                                    return stopped;
                                                }))))));
    }

    /**
     * Starts the scene for each player with no NPC id and no result callback, so no dialogue
     * resumes afterwards. A false return or an exception is reported for that player and the loop
     * continues. Example: with three targets and one rejected, the command reports 2 started and
     * returns 2.
     */
    private static int play(CommandSourceStack source, String scene,
                            java.util.Collection<ServerPlayer> players) {
        int started = 0;
        for (ServerPlayer player : players) {
            try {
                if (SceneService.play(player, null, scene, null)) started++;
                else source.sendFailure(Component.translatable(
                        "lorvifen.scene.command.rejected", player.getName()));
            } catch (RuntimeException e) {
                source.sendFailure(Component.translatable("lorvifen.scene.error", e.getMessage()));
            }
        }
        int result = started;
        source.sendSuccess(() -> Component.translatable("lorvifen.scene.command.started", result), false);
        return started;
    }
}
