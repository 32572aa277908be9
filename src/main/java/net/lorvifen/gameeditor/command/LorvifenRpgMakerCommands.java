/*
 * Registers the server-side /drm administration command tree and carries out each subcommand
 * against the mod's storage and service classes. register builds the whole Brigadier tree,
 * delegating whole subtrees to popupCommand, playAnimationCommand and currencyAmount, and each
 * executes lambda pulls its arguments out of the context and hands them to one static handler. The
 * handlers validate input through shared helpers (requireCurrency, requireNpc, resolveNpc), call
 * the relevant storage or service, and report through message, which always returns 1. The reload
 * handlers check ReloadPolicySettings first, then point storage at the server root and clear the
 * JSON cache before re-reading. No state is kept in this class.
 */
package net.lorvifen.gameeditor.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenGameEditorUtil;
import net.lorvifen.gameeditor.ReloadPolicySettings;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.currency.BankerStorage;
import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.currency.CurrencySyncService;
import net.lorvifen.gameeditor.dialogue.DialogueStorage;
import net.lorvifen.gameeditor.item.DrmItemStackFactory;
import net.lorvifen.gameeditor.item.ItemDefinitionIndex;
import net.lorvifen.gameeditor.item.ItemEditorSettingsIndex;
import net.lorvifen.gameeditor.item.ItemSetDefinitionIndex;
import net.lorvifen.gameeditor.item.TooltipTemplateDefinitionIndex;
import net.lorvifen.gameeditor.npcmodel.NpcAnimationCatalog;
import net.lorvifen.gameeditor.npcmodel.NpcModelApi;
import net.lorvifen.gameeditor.popup.PopupService;
import net.lorvifen.gameeditor.popup.PopupTextCodec;
import net.lorvifen.gameeditor.quest.QuestCommands;
import net.lorvifen.gameeditor.quest.QuestRegistry;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.lorvifen.gameeditor.stat.StatCostService;
import net.lorvifen.gameeditor.stat.StatEquipmentEvents;
import net.lorvifen.gameeditor.stat.StatPlayerData;
import net.lorvifen.gameeditor.stat.StatRuntimeService;
import net.lorvifen.gameeditor.stat.StatRuntimeViewService;
import net.lorvifen.gameeditor.stat.StatSetIndex;
import net.lorvifen.gameeditor.stat.StatValueService;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder for the command tree and its handlers; it has no fields and every outcome is
 * reported back to the command source as a chat line.
 */
public final class LorvifenRpgMakerCommands {
    /**
     * Private so the class cannot be instantiated; all access goes through the static register
     * method.
     */
    private LorvifenRpgMakerCommands() {
    }

    /**
     * Must be called with the server's dispatcher during command registration. The quest commands
     * are registered first, then the single /drm literal whose children are added here or by the
     * builder helpers below.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        QuestCommands.register(dispatcher);
        // The root /drm node passes level 2 to DrmMinecraft.permission, and every child inherits
        // that gate because Brigadier hides a subtree whose parent requirement fails. Running /drm
        // with no child prints help. Under currency, set-death-rule has two executes: without
        // lossPercent it passes -1 as a "not given" marker, with it the value is limited to
        // 0..100. The give/take/set branches come from currencyAmount. Under dialogue reload, the
        // literals "nearby" and "all" are tried alongside a free word argument, so a target
        // literally named all is read as the literal. Item give defaults count to 1 and caps an
        // explicit count at 64.
        dispatcher.register(
                Commands.literal("drm")
                        .requires(source -> DrmMinecraft.permission(source, 2))
                        .executes(context -> help(context.getSource()))
                        .then(Commands.literal("reload")
                                .executes(context -> reloadAll(context.getSource())))
                        .then(Commands.literal("currency")
                                .then(Commands.literal("reload")
                                        .executes(context -> currencyReload(context.getSource())))
                                .then(Commands.literal("list")
                                        .executes(context -> currencyList(context.getSource())))
                                .then(Commands.literal("create")
                                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                                        .executes(context -> currencyCreate(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "currencyId"),
                                                                StringArgumentType.getString(context, "name"))))))
                                .then(Commands.literal("set-name")
                                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestCurrencyIds(builder))
                                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                                        .executes(context -> currencySetName(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "currencyId"),
                                                                StringArgumentType.getString(context, "name"))))))
                                .then(Commands.literal("set-item-icon")
                                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestCurrencyIds(builder))
                                                .then(Commands.argument("itemId", StringArgumentType.greedyString())
                                                        .executes(context -> currencySetItemIcon(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "currencyId"),
                                                                StringArgumentType.getString(context, "itemId"))))))
                                .then(Commands.literal("set-format")
                                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestCurrencyIds(builder))
                                                .then(Commands.argument("displayFormat", StringArgumentType.greedyString())
                                                        .executes(context -> currencySetFormat(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "currencyId"),
                                                                StringArgumentType.getString(context, "displayFormat"))))))
                                .then(Commands.literal("set-death-rule")
                                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                                .suggests((context, builder) -> suggestCurrencyIds(builder))
                                                .then(Commands.argument("deathRule", StringArgumentType.word())
                                                        .executes(context -> currencySetDeathRule(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "currencyId"),
                                                                StringArgumentType.getString(context, "deathRule"),
                                                                -1))
                                                        .then(Commands.argument("lossPercent", IntegerArgumentType.integer(0, 100))
                                                                .executes(context -> currencySetDeathRule(
                                                                        context.getSource(),
                                                                        StringArgumentType.getString(context, "currencyId"),
                                                                        StringArgumentType.getString(context, "deathRule"),
                                                                        IntegerArgumentType.getInteger(context, "lossPercent")))))))
                                .then(currencyAmount("give"))
                                .then(currencyAmount("take"))
                                .then(currencyAmount("set"))
                                .then(Commands.literal("get")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("currencyId", StringArgumentType.word())
                                                        .suggests((context, builder) -> suggestCurrencyIds(builder))
                                                        .executes(context -> currencyGet(
                                                                context.getSource(),
                                                                EntityArgument.getPlayer(context, "player"),
                                                                StringArgumentType.getString(context, "currencyId")))))))
                        .then(Commands.literal("dialogue")
                                .then(Commands.literal("reload")
                                        .then(Commands.literal("nearby")
                                                .then(Commands.argument("range", IntegerArgumentType.integer(0))
                                                        .executes(context -> dialogueReloadNearby(
                                                                context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "range")))))
                                        .then(Commands.literal("all")
                                                .executes(context -> dialogueReloadAll(context.getSource())))
                                        .then(Commands.argument("target", StringArgumentType.word())
                                                .executes(context -> dialogueReloadTarget(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "target")))))
                                )
                        .then(Commands.literal("stat")
                                .then(Commands.literal("open")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> statOpen(
                                                        context.getSource(),
                                                        EntityArgument.getPlayer(context, "player")))))
                                .then(Commands.literal("get")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("statId", StringArgumentType.word())
                                                        .executes(context -> statGet(
                                                                context.getSource(),
                                                                EntityArgument.getPlayer(context, "player"),
                                                                StringArgumentType.getString(context, "statId"))))))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("statId", StringArgumentType.word())
                                                        .then(Commands.argument("value", IntegerArgumentType.integer())
                                                                .executes(context -> statSet(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        StringArgumentType.getString(context, "statId"),
                                                                        IntegerArgumentType.getInteger(context, "value")))))))
                                .then(Commands.literal("invest")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("statId", StringArgumentType.word())
                                                        .then(Commands.argument("points", IntegerArgumentType.integer(1))
                                                                .executes(context -> statInvest(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        StringArgumentType.getString(context, "statId"),
                                                                        IntegerArgumentType.getInteger(context, "points"))))))))
                        .then(Commands.literal("item")
                                .then(Commands.literal("give")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("definitionId", StringArgumentType.word())
                                                        .executes(context -> itemGive(
                                                                context.getSource(),
                                                                EntityArgument.getPlayer(context, "player"),
                                                                StringArgumentType.getString(context, "definitionId"),
                                                                1))
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                                                .executes(context -> itemGive(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        StringArgumentType.getString(context, "definitionId"),
                                                                        IntegerArgumentType.getInteger(context, "count"))))))))
                        .then(playAnimationCommand())
                        .then(popupCommand())
                        .then(Commands.literal("bank")
                                .then(Commands.literal("set")
                                        .then(Commands.argument("entityId", IntegerArgumentType.integer(0))
                                                .then(Commands.argument("mode", StringArgumentType.word())
                                                        .executes(context -> bankSet(
                                                                context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "entityId"),
                                                                StringArgumentType.getString(context, "mode"))))))
                                .then(Commands.literal("clear")
                                        .then(Commands.argument("entityId", IntegerArgumentType.integer(0))
                                                .executes(context -> bankClear(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "entityId")))))
                                .then(Commands.literal("get")
                                        .then(Commands.argument("entityId", IntegerArgumentType.integer(0))
                                                .executes(context -> bankGet(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "entityId"))))))
        );
    }

    /**
     * Builds /drm popup with two forms: show <targets> <definition>, optionally followed by
     * "content <title> <subtitle> <text>" or by "timed <in> <hold> <out>" with its own optional
     * content tail; and stop <targets> with an optional instanceKey.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> popupCommand() {
        // This requirement is checked on top of the parent /drm level-2 check, so a source must
        // pass both. PopupService.policy() is read each time the predicate runs, so a changed
        // policy takes effect without re-registering.
        var popup = Commands.literal("popup")
                .requires(source -> DrmMinecraft.permission(source, PopupService.policy().commandPermissionLevel()));
        // Title and subtitle are quoted-or-word strings while text is greedy, so text must come
        // last and swallows the rest of the line. All three pass through
        // PopupTextCodec.decodeCommandText before reaching PopupService.
        var contentText = Commands.argument("text", StringArgumentType.greedyString())
                .executes(context -> popupExecute(context.getSource(), "show", () -> PopupService.showContent(
                        EntityArgument.getPlayers(context, "targets"),
                        StringArgumentType.getString(context, "definition"),
                        PopupTextCodec.decodeCommandText(StringArgumentType.getString(context, "title")),
                        PopupTextCodec.decodeCommandText(StringArgumentType.getString(context, "subtitle")),
                        PopupTextCodec.decodeCommandText(StringArgumentType.getString(context, "text")))));
        // The content branch placed directly under the definition argument; it has no timing
        // values, so it calls showContent rather than showTimedContent.
        var content = Commands.literal("content")
                .then(Commands.argument("title", StringArgumentType.string())
                        .then(Commands.argument("subtitle", StringArgumentType.string())
                                .then(contentText)));
        // Same three text arguments as the plain content form, but this node sits under the timed
        // branch, so the three tick values already parsed on the path are also read from the
        // context.
        var timedContentText = Commands.argument("text", StringArgumentType.greedyString())
                .executes(context -> popupExecute(context.getSource(), "show", () -> PopupService.showTimedContent(
                        EntityArgument.getPlayers(context, "targets"),
                        StringArgumentType.getString(context, "definition"),
                        IntegerArgumentType.getInteger(context, "fadeInTicks"),
                        IntegerArgumentType.getInteger(context, "holdTicks"),
                        IntegerArgumentType.getInteger(context, "fadeOutTicks"),
                        PopupTextCodec.decodeCommandText(StringArgumentType.getString(context, "title")),
                        PopupTextCodec.decodeCommandText(StringArgumentType.getString(context, "subtitle")),
                        PopupTextCodec.decodeCommandText(StringArgumentType.getString(context, "text")))));
        // Separate from the earlier content literal because Brigadier nodes are attached to one
        // parent chain, and this one must resolve under the timed tick arguments.
        var timedContent = Commands.literal("content")
                .then(Commands.argument("title", StringArgumentType.string())
                        .then(Commands.argument("subtitle", StringArgumentType.string())
                                .then(timedContentText)));
        // Ending the command at fadeOutTicks sends a timed popup with no custom text and labels
        // the report "timed". Continuing with content switches to the timed-content call above.
        var fadeOutArgument = Commands.argument("fadeOutTicks", IntegerArgumentType.integer(0, 72_000))
                .executes(context -> popupExecute(context.getSource(), "timed", () -> PopupService.showTimed(
                        EntityArgument.getPlayers(context, "targets"),
                        StringArgumentType.getString(context, "definition"),
                        IntegerArgumentType.getInteger(context, "fadeInTicks"),
                        IntegerArgumentType.getInteger(context, "holdTicks"),
                        IntegerArgumentType.getInteger(context, "fadeOutTicks"),
                        "")))
                .then(timedContent);
        // The three tick arguments share the range 0..72000 and must be given in the order
        // fade-in, hold, fade-out.
        var timed = Commands.literal("timed")
                .then(Commands.argument("fadeInTicks", IntegerArgumentType.integer(0, 72_000))
                        .then(Commands.argument("holdTicks", IntegerArgumentType.integer(0, 72_000))
                                .then(fadeOutArgument)));
        // Suggestions for the definition word come from the stored popup_definition files. Running
        // the command with just a definition calls PopupService.show with no overrides.
        var definition = Commands.argument("definition", StringArgumentType.word())
                .suggests((context, builder) -> suggestPopupDefinitions(builder))
                .executes(context -> popupExecute(context.getSource(), "show", () -> PopupService.show(
                        EntityArgument.getPlayers(context, "targets"),
                        StringArgumentType.getString(context, "definition"))))
                .then(content)
                .then(timed);
        // The show path is targets first, then the definition node that carries both optional
        // tails.
        popup.then(Commands.literal("show")
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(definition)));
        // Without instanceKey every popup for the targets is cleared through PopupService.clear;
        // with it only the named instance is stopped.
        popup.then(Commands.literal("stop")
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(context -> popupExecute(context.getSource(), "stop", () -> PopupService.clear(
                                EntityArgument.getPlayers(context, "targets"))))
                        .then(Commands.argument("instanceKey", StringArgumentType.word())
                                .executes(context -> popupExecute(context.getSource(), "stop", () -> PopupService.stop(
                                        EntityArgument.getPlayers(context, "targets"),
                                        StringArgumentType.getString(context, "instanceKey")))))));
        // The returned builder still needs to be attached under /drm by the caller.
        return popup;
    }

    /**
     * Wraps every popup call so the source always gets one line back. The number returned by
     * command.run() is printed as the player count, for example "[drm] popup stop sent to 3
     * player(s).".
     */
    private static int popupExecute(CommandSourceStack source, String action, PopupCommand command) throws CommandSyntaxException {
        // Only RuntimeException is caught here; a CommandSyntaxException from argument lookup
        // propagates so Brigadier reports it as a normal syntax error.
        try {
            return message(source, "[drm] popup " + action + " sent to "
                    + command.run() + " player(s).");
        } catch (RuntimeException exception) {
            // Some exceptions carry no message, so the handler falls back to the exception's
            // simple class name to keep the report from ending in "null" or nothing.
            String reason = exception.getMessage();
            if (reason == null || reason.isBlank()) {
                reason = exception.getClass().getSimpleName();
            }
            return message(source, "[drm] popup " + action + " failed: " + reason);
        }
    }

    /**
     * Offers popup definition ids built from the file names under the popup_definition storage
     * folder.
     */
    private static CompletableFuture<Suggestions> suggestPopupDefinitions(SuggestionsBuilder builder) {
        // getRemainingLowerCase is compared against lower-cased candidates below, so matching is
        // case-insensitive while the suggested text keeps its stored case.
        String remaining = builder.getRemainingLowerCase();
        for (String path : ServerJsonStorage.list("popup_definition")) {
            // The extension test is case-insensitive and strips five characters, so "Intro.JSON"
            // is suggested as "Intro"; names without the extension are suggested unchanged.
            String value = path.toLowerCase(java.util.Locale.ROOT).endsWith(".json")
                    ? path.substring(0, path.length() - 5) : path;
            // An empty or blank partial input suggests every definition.
            if (remaining.isBlank() || value.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Registers /drm playani with one target-first branch per animation provider, "geckolib" and
     * "entity"; the provider literal is passed through unchanged to NpcModelApi.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> playAnimationCommand() {
        return Commands.literal("playani")
                .then(targetFirstAnimationProvider("geckolib"))
                .then(targetFirstAnimationProvider("entity"));
    }

    /**
     * Form: <provider> <targetUuid> <animation> [speed [durationTicks]]. Omitted values default to
     * speed 1.0 and 600 ticks; speed is limited to 0.0..32.0 and duration to 1..600, so the
     * default equals the maximum duration.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> targetFirstAnimationProvider(String provider) {
        return Commands.literal(provider)
                .then(Commands.argument("targetUuid", StringArgumentType.word())
                        .suggests((context, builder) -> suggestLookedNpcUuid(context.getSource(), builder))
                        .then(Commands.argument("animation", AnimationIdArgument.animationId())
                                .suggests((context, builder) -> suggestAnimations(context.getSource(),
                                        StringArgumentType.getString(context, "targetUuid"), provider, builder))
                                .executes(context -> playAnimation(context.getSource(), provider,
                                        StringArgumentType.getString(context, "targetUuid"),
                                        AnimationIdArgument.get(context, "animation"), 1.0, 600))
                                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.0, 32.0))
                                        .executes(context -> playAnimation(context.getSource(), provider,
                                                StringArgumentType.getString(context, "targetUuid"),
                                                AnimationIdArgument.get(context, "animation"),
                                                DoubleArgumentType.getDouble(context, "speed"), 600))
                                        .then(Commands.argument("durationTicks", IntegerArgumentType.integer(1, 600))
                                                .executes(context -> playAnimation(context.getSource(), provider,
                                                        StringArgumentType.getString(context, "targetUuid"),
                                                        AnimationIdArgument.get(context, "animation"),
                                                        DoubleArgumentType.getDouble(context, "speed"),
                                                        IntegerArgumentType.getInteger(context, "durationTicks")))))));
    }

    /**
     * Alternative layout with the animation before the target; when targetUuid is left off it
     * passes an empty UUID, which resolveNpc turns into the NPC the player is looking at.
     * Animation suggestions here use that same looked-at NPC because no UUID is known yet.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> animationFirstProvider(String commandName, String provider) {
        return Commands.literal(commandName)
                .then(Commands.argument("animation", AnimationIdArgument.animationId())
                        .suggests((context, builder) -> suggestAnimations(context.getSource(), "", provider, builder))
                        .executes(context -> playAnimation(context.getSource(), provider, "",
                                AnimationIdArgument.get(context, "animation"), 1.0, 600))
                        .then(Commands.argument("targetUuid", StringArgumentType.word())
                                .suggests((context, builder) -> suggestLookedNpcUuid(context.getSource(), builder))
                                .executes(context -> playAnimation(context.getSource(), provider,
                                        StringArgumentType.getString(context, "targetUuid"),
                                        AnimationIdArgument.get(context, "animation"), 1.0, 600))
                                .then(Commands.argument("speed", DoubleArgumentType.doubleArg(0.0, 32.0))
                                        .executes(context -> playAnimation(context.getSource(), provider,
                                                StringArgumentType.getString(context, "targetUuid"),
                                                AnimationIdArgument.get(context, "animation"),
                                                DoubleArgumentType.getDouble(context, "speed"), 600))
                                        .then(Commands.argument("durationTicks", IntegerArgumentType.integer(1, 600))
                                                .executes(context -> playAnimation(context.getSource(), provider,
                                                        StringArgumentType.getString(context, "targetUuid"),
                                                        AnimationIdArgument.get(context, "animation"),
                                                        DoubleArgumentType.getDouble(context, "speed"),
                                                        IntegerArgumentType.getInteger(context, "durationTicks")))))));
    }

    /**
     * Builds one of give/take/set as <player> <currencyId> <amount>. The amount parser rejects
     * negatives, so direction comes only from the action word, and the action string is captured
     * for the handler's switch.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> currencyAmount(String action) {
        return Commands.literal(action)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                .suggests((context, builder) -> suggestCurrencyIds(builder))
                                .then(Commands.argument("amount", LongArgumentType.longArg(0))
                                        .executes(context -> currencyAmount(
                                                context.getSource(),
                                                action,
                                                EntityArgument.getPlayer(context, "player"),
                                                StringArgumentType.getString(context, "currencyId"),
                                                LongArgumentType.getLong(context, "amount"))))));
    }

    /**
     * Shown when /drm is run bare.
     */
    private static int help(CommandSourceStack source) {
        return message(source, "[drm] usage: /drm reload | /drm <currency|dialogue|playani|popup|bank> ...");
    }

    /**
     * Resolves the target, asks NpcModelApi to play it, and reports the parameters that were
     * actually used, including the defaults filled in by the tree.
     */
    private static int playAnimation(CommandSourceStack source, String provider, String targetUuid,
                                     String animation, double speed, int durationTicks) {
        // A null here covers a malformed UUID, an entity not in the source's level, and an entity
        // that is not a custom NPC.
        LivingEntity npc = resolveNpc(source, targetUuid);
        if (npc == null) {
            return message(source, "[drm] target UUID is not a loaded CustomNPCs NPC: " + targetUuid);
        }
        // A false return is reported as a rejection without a reason, since the API only signals
        // success or failure.
        if (!NpcModelApi.playAnimation(npc, provider, animation, speed, durationTicks)) {
            return message(source, "[drm] animation request was rejected.");
        }
        return message(source, "[drm] playing " + provider + ":" + animation + " on "
                + npc.getUUID() + " speed=" + speed + " duration=" + durationTicks);
    }

    /**
     * Suggests at most one value: the UUID of the custom NPC under the executing player's
     * crosshair, or nothing when the source is not a player or no NPC is hit.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestLookedNpcUuid(CommandSourceStack source,
                                                                                            SuggestionsBuilder builder) {
        // The ray test runs on every suggestion request, so the suggestion follows the player's
        // current aim.
        LivingEntity target = lookedNpc(source);
        if (target != null) {
            builder.suggest(target.getUUID().toString());
        }
        return builder.buildFuture();
    }

    /**
     * Suggestions depend on both the NPC typed earlier and the provider; the npc passed to
     * NpcAnimationCatalog can be null when the UUID does not resolve.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestAnimations(CommandSourceStack source,
                                                                                        String targetUuid,
                                                                                        String provider,
                                                                                        SuggestionsBuilder builder) {
        // resolveNpc treats a blank UUID as "use the looked-at NPC", which is how the
        // animation-first layout gets its suggestions.
        LivingEntity npc = resolveNpc(source, targetUuid);
        return suggestValues(builder, NpcAnimationCatalog.available(npc, provider));
    }

    /**
     * Case-insensitive prefix filter shared by animation suggestions; unlike the other suggesters
     * there is no blank check, but every string starts with "", so an empty partial input still
     * lists everything.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestValues(SuggestionsBuilder builder, Iterable<String> values) {
        String remaining = builder.getRemainingLowerCase();
        for (String value : values) {
            // Null entries from the catalog are skipped rather than passed to the builder.
            if (value != null && value.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Two ways to name an NPC: blank text means the NPC the source player is looking at, anything
     * else must parse as a UUID.
     */
    private static LivingEntity resolveNpc(CommandSourceStack source, String uuidText) {
        // Command arguments parsed with StringArgumentType.word() cannot be empty, so this branch
        // is reached through the animation-first layout or animation suggestions, which pass "".
        if (uuidText == null || uuidText.isBlank()) {
            return lookedNpc(source);
        }
        try {
            // The lookup covers only the source's own level, so an NPC loaded in another dimension
            // is not found.
            var entity = source.getLevel().getEntity(java.util.UUID.fromString(uuidText));
            // Any entity that exists but is not a living custom NPC yields null, the same as a
            // missing one.
            return entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living) ? living : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Casts a 32-block ray from the player's eyes and returns the first living custom NPC it
     * crosses, or null.
     */
    private static LivingEntity lookedNpc(CommandSourceStack source) {
        ServerPlayer player;
        try {
            // Console and command-block sources have no player, so they never get a looked-at NPC.
            player = source.getPlayerOrException();
        } catch (CommandSyntaxException ignored) {
            return null;
        }
        // The ray spans from the eye position to 32 blocks along the look vector.
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(32.0));
        // The candidate box is the player's hitbox swept 32 blocks along the look direction and
        // grown by one block on each side, so every entity near the ray is considered by the hit
        // test.
        AABB search = player.getBoundingBox()
                .expandTowards(player.getLookAngle().scale(32.0))
                .inflate(1.0);
        // The last argument is a squared distance: 1024 equals 32 times 32, matching the ray
        // length. The filter keeps only living custom NPCs, so other mobs in the way do not block
        // the ray.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, start, end, search,
                entity -> entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living),
                1024.0);
        // The hit entity is checked again as a LivingEntity to get a typed reference.
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * Full reload of the stored definitions followed by a push to every online player; refused
     * entirely when the reload policy turns manual reloads off.
     */
    private static int reloadAll(CommandSourceStack source) {
        // The policy is checked before anything is touched, so a refused reload leaves all caches
        // and indexes as they were.
        if (!ReloadPolicySettings.manualReloadEnabled()) {
            return message(source, "[drm] manual reload is disabled by settings/reload_policy.json.");
        }
        MinecraftServer server = source.getServer();
        // The server root is set before any read so the storages resolve files under this server.
        LorvifenGameEditorMod.configureServerRoot(server);
        // The JSON cache is cleared first; without this the reloads below could read stale file
        // contents.
        ServerJsonStorage.clearCache();
        // Each index reports loaded and error counts that end up in the summary line; item editor
        // settings are reloaded before item definitions, and its result is not reported.
        CurrencyStorage.ReloadResult currency = CurrencyStorage.reload();
        StatSetIndex.ReloadResult stats = StatSetIndex.reload();
        ItemEditorSettingsIndex.reload();
        ItemDefinitionIndex.ReloadResult items = ItemDefinitionIndex.reload();
        ItemSetDefinitionIndex.ReloadResult itemSets = ItemSetDefinitionIndex.reload();
        TooltipTemplateDefinitionIndex.ReloadResult tooltipTemplates = TooltipTemplateDefinitionIndex.reload();
        QuestRegistry.ReloadResult quests = QuestRegistry.reload();
        // Currency and stat pushes happen after all indexes are rebuilt, so players receive data
        // from the new definitions.
        int syncedPlayers = syncOnlineCurrency(server);
        int refreshedPlayers = refreshOnlineStats(server);
        // Stat, item, item set and tooltip counts are printed as loaded/errors, for example
        // "items=12/1"; quests report quest, pack and issue counts instead.
        return message(source, "[drm] reload complete."
                + " currency loaded=" + currency.loaded()
                + " errors=" + currency.errors()
                + " stats=" + stats.loaded() + "/" + stats.errors()
                + " items=" + items.loaded() + "/" + items.errors()
                + " itemSets=" + itemSets.loaded() + "/" + itemSets.errors()
                + " tooltipTemplates=" + tooltipTemplates.loaded() + "/" + tooltipTemplates.errors()
                + " quests=" + quests.questCount()
                + " packs=" + quests.packCount()
                + " questIssues=" + quests.issues().size()
                + " syncedPlayers=" + syncedPlayers
                + " refreshedPlayers=" + refreshedPlayers);
    }

    /**
     * Currency-only version of reloadAll with the same policy gate, root setup and cache clearing,
     * followed by a currency sync to every online player.
     */
    private static int currencyReload(CommandSourceStack source) {
        if (!ReloadPolicySettings.manualReloadEnabled()) {
            return message(source, "[drm] manual reload is disabled by settings/reload_policy.json.");
        }
        MinecraftServer server = source.getServer();
        LorvifenGameEditorMod.configureServerRoot(server);
        ServerJsonStorage.clearCache();
        // Only currency definitions are re-read; stats, items and quests keep their current
        // in-memory state.
        CurrencyStorage.ReloadResult result = CurrencyStorage.reload();
        int syncedPlayers = syncOnlineCurrency(server);
        return message(source, "[drm] currency reload complete. loaded=" + result.loaded()
                + " errors=" + result.errors()
                + " syncedPlayers=" + syncedPlayers);
    }

    /**
     * Lists each loaded currency as id(name) on one line, for example "[drm] currencies: gold(Gold
     * Coin)".
     */
    private static int currencyList(CommandSourceStack source) {
        if (CurrencyStorage.all().isEmpty()) {
            return message(source, "[drm] no currencies loaded.");
        }
        StringBuilder builder = new StringBuilder("[drm] currencies:");
        // all() is called a second time here; the emptiness check and the listing both read the
        // current stored set.
        for (CurrencyDefinition currency : CurrencyStorage.all()) {
            builder.append(' ').append(currency.id()).append('(').append(currency.name()).append(')');
        }
        return message(source, builder.toString());
    }

    /**
     * Shows both the points the player has allocated and the effective value from
     * StatValueService, so an admin can tell allocated points apart from the computed total.
     */
    private static int statGet(CommandSourceStack source, ServerPlayer player, String statId) {
        int allocated = StatPlayerData.allocated(player, statId);
        int effective = StatValueService.effective(player, statId);
        return message(source, "[drm] stat " + player.getName().getString() + " " + statId
                + " allocated=" + allocated
                + " effective=" + effective);
    }

    /**
     * Opens the stat allocation view on the target player's client, not on the command source's.
     */
    private static int statOpen(CommandSourceStack source, ServerPlayer player) {
        StatRuntimeViewService.open(player);
        return message(source, "[drm] opened stat allocation for " + player.getName().getString());
    }

    /**
     * Writes the allocation directly, then rechecks equipped items and reapplies stat effects so
     * the change shows up at once.
     */
    private static int statSet(CommandSourceStack source, ServerPlayer player, String statId, int value) {
        try {
            // Bad input, such as an unknown stat or an unacceptable value, is signalled by
            // IllegalArgumentException and turned into a failure line below.
            StatPlayerData.setAllocated(player, statId, value);
            // Equipment is validated before reapplying, so items whose requirements are no longer
            // met are dealt with before the new stat values are applied.
            StatEquipmentEvents.validateEquipped(player);
            StatRuntimeService.reapply(player);
            return message(source, "[drm] stat set: " + player.getName().getString()
                    + " " + statId + "=" + StatPlayerData.allocated(player, statId));
        } catch (IllegalArgumentException exception) {
            return message(source, "[drm] stat set failed: " + exception.getMessage());
        }
    }

    /**
     * Spends points through the cost service, which decides success and the cost; points is at
     * least 1 because of the argument range.
     */
    private static int statInvest(CommandSourceStack source, ServerPlayer player, String statId, int points) {
        StatCostService.InvestResult result = StatCostService.invest(player, statId, points);
        // Equipment is rechecked only when the investment went through; a failed investment leaves
        // allocations unchanged, so there is nothing to recheck.
        if (result.success()) {
            StatEquipmentEvents.validateEquipped(player);
        }
        return message(source, "[drm] stat invest " + (result.success() ? "complete" : "failed")
                + ": " + result.message()
                + " value=" + result.value()
                + " cost=" + result.cost());
    }

    /**
     * An empty stack from the factory is read as an unknown definition id. The factory caps a stack
     * at the definition's max stack size, so stacks are given until the count is reached. If the
     * inventory insert fails, the whole stack is dropped at the player. The message reports the
     * requested count either way.
     */
    private static int itemGive(CommandSourceStack source, ServerPlayer player, String definitionId, int count) {
        // Worked example: count 40 with a definition whose stacks cap at 16 gives stacks of 16, 16
        // and 8, so the loop runs three times. Each pass requests only what is still left.
        for (int left = count; left > 0; ) {
            ItemStack stack = DrmItemStackFactory.create(definitionId, left);
            // This is normally hit on the first pass; the method returns right away, so nothing
            // has been given yet.
            if (stack.isEmpty()) {
                return message(source, "[drm] unknown DRM item definition: " + definitionId);
            }
            // Subtracting the actual stack size is what ends the loop; a non-empty stack always
            // holds at least one item.
            left -= stack.getCount();
            // A stack the inventory service cannot take is dropped at the player, so the whole
            // requested count is always handed out.
            if (!ShopInventoryService.insertStack(player, stack)) {
                DrmMinecraft.drop(player, stack, false);
            }
        }
        return message(source, "[drm] gave DRM item " + definitionId
                + " x" + count
                + " to " + player.getName().getString());
    }

    /**
     * Creation and its validation, duplicate and I/O outcomes happen in CurrencyStorage; this
     * method only turns the result status into text.
     */
    private static int currencyCreate(CommandSourceStack source, String currencyId, String name) {
        CurrencyStorage.SaveResult result = CurrencyStorage.create(currencyId, name);
        return message(source, saveMessage("currency create", currencyId, result));
    }

    /**
     * Loads the definition, changes its name and saves it; the name argument is greedy, so it may
     * contain spaces.
     */
    private static int currencySetName(CommandSourceStack source, String currencyId, String name) {
        CurrencyDefinition definition = requireCurrency(source, currencyId);
        // requireCurrency has already sent the reason, so this path returns 0 without another
        // message.
        if (definition == null) {
            return 0;
        }
        // The change is made on the definition returned by CurrencyStorage.get and then written
        // back with save.
        definition.setName(name);
        return message(source, saveMessage("currency set-name", currencyId, CurrencyStorage.save(definition)));
    }

    /**
     * Same load-modify-save pattern as set-name, with an item id check before anything is changed.
     */
    private static int currencySetItemIcon(CommandSourceStack source, String currencyId, String itemId) {
        CurrencyDefinition definition = requireCurrency(source, currencyId);
        if (definition == null) {
            return 0;
        }
        // An invalid item id is rejected before setItemIcon, so the stored definition is not
        // modified.
        if (!CurrencyStorage.isValidItemId(itemId)) {
            return message(source, "[drm] invalid itemId: " + itemId);
        }
        definition.setItemIcon(itemId);
        return message(source, saveMessage("currency set-item-icon", currencyId, CurrencyStorage.save(definition)));
    }

    /**
     * The display format is stored as given, without validation here; the greedy argument allows
     * spaces.
     */
    private static int currencySetFormat(CommandSourceStack source, String currencyId, String displayFormat) {
        CurrencyDefinition definition = requireCurrency(source, currencyId);
        if (definition == null) {
            return 0;
        }
        definition.setDisplayFormat(displayFormat);
        return message(source, saveMessage("currency set-format", currencyId, CurrencyStorage.save(definition)));
    }

    /**
     * Sets whether the currency is kept or lost on death, and optionally how much is lost.
     */
    private static int currencySetDeathRule(CommandSourceStack source, String currencyId, String deathRule, int lossPercent) {
        CurrencyDefinition definition = requireCurrency(source, currencyId);
        if (definition == null) {
            return 0;
        }
        // Accepts any casing of a recognised rule: "lose" normalizes to "LOSE" and passes the
        // check. Input that normalizes to a different word fails the case-insensitive comparison
        // and is rejected with the allowed values.
        String normalized = CurrencyDefinition.normalizeDeathRule(deathRule);
        if (!normalized.equalsIgnoreCase(deathRule)) {
            return message(source, "[drm] invalid deathRule: " + deathRule + " (use KEEP or LOSE)");
        }
        definition.setDeathRule(normalized);
        // lossPercent is -1 when the argument was omitted. An explicit value, 0 included, always
        // overwrites the stored percentage, whatever the rule.
        if (lossPercent >= 0) {
            definition.setDeathLossPercent(lossPercent);
        } else if ("LOSE".equals(normalized) && definition.deathLossPercent() <= 0) {
            definition.setDeathLossPercent(100);
        }
        return message(source, saveMessage("currency set-death-rule", currencyId, CurrencyStorage.save(definition)));
    }

    /**
     * Shared handler for give, take and set; the balance change, the client sync and the reported
     * new balance happen in that order.
     */
    private static int currencyAmount(CommandSourceStack source, String action, ServerPlayer target, String currencyId, long amount) {
        // The currency is checked before the player so a bad id is reported even for an offline
        // target.
        if (requireCurrency(source, currencyId) == null) {
            return 0;
        }
        // Null check on the resolved player; the message covers a target that could not be found
        // online.
        if (target == null) {
            return message(source, "[drm] player is not online.");
        }
        String player = target.getScoreboardName();
        try {
            // Each branch reports the balance read back after the change, not the amount
            // requested.
            return switch (action) {
                case "give" -> {
                    CurrencyBalanceStorage.add(target, currencyId, amount);
                    CurrencySyncService.sendBalanceSync(target);
                    yield message(source, "[drm] currency give complete: " + player + " " + currencyId
                            + "=" + CurrencyBalanceStorage.getBalance(target, currencyId));
                }
                case "take" -> {
                    // A failed removal leaves the balance as it was and sends no sync, since the
                    // client's copy is still correct.
                    if (!CurrencyBalanceStorage.remove(target, currencyId, amount)) {
                        yield message(source, "[drm] insufficient balance: " + player + " " + currencyId);
                    }
                    CurrencySyncService.sendBalanceSync(target);
                    yield message(source, "[drm] currency take complete: " + player + " " + currencyId
                            + "=" + CurrencyBalanceStorage.getBalance(target, currencyId));
                }
                case "set" -> {
                    CurrencyBalanceStorage.set(target, currencyId, amount);
                    CurrencySyncService.sendBalanceSync(target);
                    yield message(source, "[drm] currency set complete: " + player + " " + currencyId
                            + "=" + CurrencyBalanceStorage.getBalance(target, currencyId));
                }
                // Only reached for an action word other than the three that currencyAmount is
                // registered with.
                default -> message(source, "[drm] unknown currency action: " + action);
            };
        } catch (IllegalArgumentException exception) {
            return message(source, "[drm] " + exception.getMessage());
        }
    }

    /**
     * Read-only balance query with the same currency and player checks as the amount commands;
     * nothing is synced.
     */
    private static int currencyGet(CommandSourceStack source, ServerPlayer target, String currencyId) {
        if (requireCurrency(source, currencyId) == null) {
            return 0;
        }
        if (target == null) {
            return message(source, "[drm] player is not online.");
        }
        String player = target.getScoreboardName();
        return message(source, "[drm] currency balance: " + player + " " + currencyId + "="
                + CurrencyBalanceStorage.getBalance(target, currencyId));
    }

    /**
     * The target word is passed to resolveNpc, so it must be a UUID of a custom NPC in the
     * source's level.
     */
    private static int dialogueReloadTarget(CommandSourceStack source, String target) {
        LivingEntity npc = resolveNpc(source, target);
        if (npc == null) {
            return message(source, "[drm] target is not a CustomNPCs NPC: " + target);
        }
        return dialogueReload(source, List.of(npc));
    }

    /**
     * Reloads dialogue for custom NPCs within range blocks of the command position, in the
     * source's level only.
     */
    private static int dialogueReloadNearby(CommandSourceStack source, int range) {
        Vec3 center = source.getPosition();
        // The box query is a cube of half-width range; the distance filter then trims it to a
        // sphere. The square is taken in double because range can be as large as
        // Integer.MAX_VALUE, and range 50000 already squares to 2.5 billion, past the int limit. A
        // range of 0 keeps only NPCs at the exact position.
        return dialogueReload(source, source.getLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(range),
                npc -> LorvifenGameEditorUtil.isCustomNpc(npc) && npc.distanceToSqr(center) <= (double) range * range));
    }

    /**
     * Gathers every loaded custom NPC across all server levels; entities in unloaded chunks are
     * not in getAllEntities and are not reloaded.
     */
    private static int dialogueReloadAll(CommandSourceStack source) {
        List<LivingEntity> npcs = new ArrayList<>();
        // The whole list is built before dialogueReload runs, so the reload policy is checked
        // after the scan.
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living)) {
                    npcs.add(living);
                }
            }
        }
        return dialogueReload(source, npcs);
    }

    /**
     * Drops the cached JSON files, then has each NPC read its dialogue source again and keep it
     * as its inline copy. NPCs without a source reference are counted but left as they are.
     */
    private static int dialogueReload(CommandSourceStack source, List<LivingEntity> npcs) {
        // The policy gate sits here rather than in the three callers, so nearby, all and target
        // are all covered by one check.
        if (!ReloadPolicySettings.manualReloadEnabled()) {
            return message(source, "[drm] manual reload is disabled by settings/reload_policy.json.");
        }
        // Root setup and cache clearing happen once for the whole batch, not per NPC.
        LorvifenGameEditorMod.configureServerRoot(source.getServer());
        ServerJsonStorage.clearCache();
        int reloaded = 0;
        for (LivingEntity npc : npcs) {
            if (DialogueStorage.reloadSource(npc)) {
                reloaded++;
            }
        }
        return message(source, "[drm] dialogue reload complete. npcs=" + npcs.size() + " reloaded=" + reloaded);
    }

    /**
     * Marks a custom NPC as a banker with GLOBAL or PER_BANKER mode; the NPC is found by numeric
     * entity id in the executing player's level.
     */
    private static int bankSet(CommandSourceStack source, int entityId, String mode) {
        LivingEntity npc = requireNpc(source, entityId);
        if (npc == null) {
            return 0;
        }
        // Same acceptance rule as death rules: any casing of a known mode passes, for example
        // "global" becomes "GLOBAL", and anything that normalizes to a different value is refused
        // before the NPC is changed.
        String normalized = BankerStorage.normalizeMode(mode);
        if (!normalized.equalsIgnoreCase(mode)) {
            return message(source, "[drm] invalid bank mode: " + mode + " (use GLOBAL or PER_BANKER)");
        }
        // The normalized spelling is what gets stored, never the raw input.
        BankerStorage.setBanker(npc, normalized);
        return message(source, "[drm] banker set: entityId=" + entityId
                + " mode=" + normalized);
    }

    /**
     * Removes the banker setting from the NPC; the NPC must still resolve through requireNpc
     * first.
     */
    private static int bankClear(CommandSourceStack source, int entityId) {
        LivingEntity npc = requireNpc(source, entityId);
        if (npc == null) {
            return 0;
        }
        BankerStorage.clear(npc);
        return message(source, "[drm] banker cleared: entityId=" + entityId);
    }

    /**
     * Reports the banker flag and mode as BankerStorage returns them, whether or not the NPC is
     * currently a banker.
     */
    private static int bankGet(CommandSourceStack source, int entityId) {
        LivingEntity npc = requireNpc(source, entityId);
        if (npc == null) {
            return 0;
        }
        return message(source, "[drm] banker: entityId=" + entityId
                + " enabled=" + BankerStorage.isBanker(npc)
                + " mode=" + BankerStorage.mode(npc));
    }

    /**
     * Returns the stored definition or null; on null it has already told the source why, so
     * callers only need to return 0.
     */
    private static CurrencyDefinition requireCurrency(CommandSourceStack source, String currencyId) {
        // The id format is checked before the lookup so a malformed id gets "invalid" rather than
        // "unknown".
        if (!CurrencyStorage.isValidCurrencyId(currencyId)) {
            message(source, "[drm] invalid currencyId: " + currencyId);
            return null;
        }
        // A well-formed id that is not loaded also returns null, after its own message.
        CurrencyDefinition definition = CurrencyStorage.get(currencyId);
        if (definition == null) {
            message(source, "[drm] unknown currencyId: " + currencyId);
        }
        return definition;
    }

    /**
     * Maps each save status to one line. The switch expression has no default, so adding a status
     * constant fails compilation until a case is added here.
     */
    private static String saveMessage(String action, String currencyId, CurrencyStorage.SaveResult result) {
        // The physical-id cases print currencyId, the id this command was given.
        return switch (result.status()) {
            case OK -> "[drm] " + action + " complete: " + currencyId;
            case INVALID_ID -> "[drm] invalid currencyId: " + currencyId;
            case INVALID_PHYSICAL_ID -> "[drm] invalid physical currency item ID: " + currencyId;
            case DUPLICATE_PHYSICAL_ID -> "[drm] duplicate physical currency item ID: " + currencyId;
            case DUPLICATE -> "[drm] duplicate currencyId: " + currencyId;
            case IO_ERROR -> "[drm] failed to save currency: " + currencyId;
        };
    }

    /**
     * Suggests loaded currency ids, case-insensitive, all of them when nothing is typed yet.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestCurrencyIds(SuggestionsBuilder builder) {
        // Currency definitions are re-read from storage every time suggestions are computed, so
        // the list reflects the storage's current contents and not only the last explicit reload.
        CurrencyStorage.reload();
        String remaining = builder.getRemainingLowerCase();
        for (CurrencyDefinition definition : CurrencyStorage.all()) {
            String id = definition.id();
            if (id == null) {
                continue;
            }
            if (remaining.isBlank() || id.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) {
                builder.suggest(id);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Looks a player up by name among those online; the player list returns null for a name that
     * is not connected.
     */
    private static ServerPlayer resolvePlayer(CommandSourceStack source, String playerName) {
        return source.getServer().getPlayerList().getPlayerByName(playerName);
    }

    /**
     * Sends a full currency sync to each online player and returns how many were sent; a null
     * server counts as zero.
     */
    private static int syncOnlineCurrency(MinecraftServer server) {
        int synced = 0;
        if (server == null) {
            return synced;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Every online player is counted, since sendFullSync gives no result to check.
            CurrencySyncService.sendFullSync(player, false);
            synced++;
        }
        return synced;
    }

    /**
     * Runs the stat login handler for each online player so reloaded stat definitions are applied
     * as they would be on joining.
     */
    private static int refreshOnlineStats(MinecraftServer server) {
        int refreshed = 0;
        if (server == null) {
            return refreshed;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Reusing onLogin keeps the reload refresh on the same code path as a normal join.
            StatEquipmentEvents.onLogin(player);
            refreshed++;
        }
        return refreshed;
    }

    /**
     * Resolves a numeric entity id to a living custom NPC in the executing player's level, sending
     * the reason and returning null on any failure.
     */
    private static LivingEntity requireNpc(CommandSourceStack source, int entityId) {
        // Entity ids are looked up through the player's level, so a non-player source cannot use
        // the bank commands.
        ServerPlayer player = sourcePlayer(source);
        if (player == null) {
            message(source, "[drm] this command requires a player source.");
            return null;
        }
        // Numeric entity ids are only meaningful within one level, so an NPC in another dimension
        // is reported as not a custom NPC.
        var entity = player.level().getEntity(entityId);
        if (entity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living)) {
            return living;
        }
        message(source, "[drm] target is not a CustomNPCs NPC: " + entityId);
        return null;
    }

    /**
     * Returns the executing entity when it is a server player, otherwise null for console, command
     * block or non-player entities.
     */
    private static ServerPlayer sourcePlayer(CommandSourceStack source) {
        var entity = source.getEntity();
        return entity instanceof ServerPlayer player ? player : null;
    }

    /**
     * Every reply goes through here; the false flag keeps it from being broadcast to other
     * operators, and the fixed return of 1 means Brigadier counts every reported outcome,
     * including refusals, as one success.
     */
    private static int message(CommandSourceStack source, String message) {
        // The text is built lazily by the supplier, as sendSuccess expects.
        source.sendSuccess(() -> LorvifenGameEditorText.literal(message), false);
        return 1;
    }

    /**
     * Needed because the popup lambdas call EntityArgument.getPlayers, which throws the checked
     * CommandSyntaxException that standard functional interfaces cannot declare.
     */
    @FunctionalInterface
    private interface PopupCommand {
        /**
         * Returns the number of players the popup action reached; popupExecute prints it in its
         * report.
         */
        int run() throws CommandSyntaxException;
    }
}
