/*
 * Runs server-side NPC dialogue sessions and the shop files that dialogue can open. A session is
 * created by start (or by a deferred continuation) and is stored in the shared SESSIONS map under
 * the player and NPC UUIDs. Each opened node is sent to the client after filtering. selectChoice
 * then checks the client's reported node and choice index against that stored session and acts on
 * the resulting Navigation: go to another node, open a shop, bank or teleporter, re-send the node,
 * or close. The shop helpers at the end find, read and atomically rewrite shop JSON files inside
 * the npc_shops editor folder.
 */
package net.lorvifen.gameeditor.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.api.DialogueActionOutcome;
import net.lorvifen.gameeditor.api.npc.NpcActorHooks;
import net.lorvifen.gameeditor.bank.BankService;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueStorage;
import net.lorvifen.gameeditor.shop.NpcShopStorage;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.lorvifen.gameeditor.shop.ShopRestockService;
import net.lorvifen.gameeditor.shop.ShopRuntimeStore;
import net.lorvifen.gameeditor.teleporter.TeleporterRuntimeManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class DialogueRuntimeManager {
    /**
     * The range is kept squared so it can be compared with distanceToSqr directly: a player 10
     * blocks away gives 100 <= 144 and passes, while 13 blocks gives 169 and fails.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 12.0D * 12.0D;

    /**
     * Holds at most one open dialogue per player/NPC pair. selectChoice does nothing but clear
     * state unless an entry exists, and a continuation refuses to run while one does. Concurrent
     * because entries are removed from several entry points, including releaseAll.
     */
    private static final Map<SessionKey, Session> SESSIONS = new ConcurrentHashMap<>();

    private DialogueRuntimeManager() {
    }

    public static void start(ServerPlayer player, LivingEntity npc) {
        start(player, npc, DialogueStorage.load(npc));
    }

    /**
     * Silently ignores null arguments, a disabled document, and a player who is dead, whose NPC is
     * dead, or who is out of range. It works on a copy because openSessionNode writes "current"
     * into the session document's root, and that write must not reach the loaded source.
     */
    public static void start(ServerPlayer player, LivingEntity npc, DialogueDocument source) {
        if (player == null || npc == null || source == null || !source.enabled || !validInteraction(player, npc)) return;

        DialogueDocument document = source.copy();
        SessionKey key = new SessionKey(player.getUUID(), npc.getUUID());
        // Shop and teleporter starts return without touching SESSIONS, so any existing entry for
        // this pair stays as it is.
        Navigation startNavigation = resolveStartNavigation(player, npc, document);
        if (startNavigation.kind == NavigationKind.SHOP) {
            openNpcShop(player, npc, startNavigation.target);
            return;
        }
        // If the bank refuses to open, the kind is still BANK, so none of the following branches
        // match. Control then reaches the fallback start target below, and a normal dialogue node
        // is opened instead.
        if (startNavigation.kind == NavigationKind.BANK) {
            if (BankService.open(player, npc)) {
                SESSIONS.remove(key);
                return;
            }
        }
        if (startNavigation.kind == NavigationKind.TELEPORTER) {
            TeleporterRuntimeManager.open(player, npc, startNavigation.target);
            return;
        }
        if (startNavigation.kind == NavigationKind.CLOSE) {
            close(player, key);
            return;
        }

        // GOTO means a start route chose a node. NONE (no start node, or no route produced
        // navigation) falls back to the stored non-start "current" node or to the first passing
        // general node.
        String start = startNavigation.kind == NavigationKind.GOTO ? startNavigation.target : fallbackStartTarget(player, npc, document);
        // A blank name here means the fallback found no node whose conditions pass, so any session
        // is dropped and the client is told to close.
        if (start.isBlank() || !document.nodes().has(start)) {
            close(player, key);
            return;
        }

        // The entity id and dimension are recorded so validSession can later reject choices that
        // arrive after the NPC entity or the player's dimension has changed.
        Session session = new Session(npc.getId(), document, start, dimensionId(player));
        openSessionNode(player, npc, key, session, start);
    }


    /**
     * Validates eagerly and acts later. A blank target yields a no-op, null context or an unknown
     * node throws at once, and the document comes from the open session if there is one, otherwise
     * from storage. The copy gives the runnable its own snapshot, including the session's last
     * "current" value.
     */
    public static Runnable continuation(ServerPlayer player, LivingEntity npc, String target) {
        if (target == null || target.isBlank()) return () -> {};
        if (player == null || npc == null) throw new IllegalArgumentException("dialogue context missing");

        SessionKey key = new SessionKey(player.getUUID(), npc.getUUID());
        Session current = SESSIONS.get(key);
        DialogueDocument document = (current == null ? DialogueStorage.load(npc) : current.document).copy();
        if (!document.nodes().has(target)) throw new IllegalArgumentException("dialogue target missing: " + target);

        // Deferred open: runs only on the server thread, and only if no session is already open.
        return () -> {
            // Every check is repeated when the runnable runs, because range, liveness and open
            // sessions can change between building and running it; a dialogue already open for
            // this pair is never replaced.
            if (player.level().getServer() == null
                    || !player.level().getServer().isSameThread()
                    || !document.enabled
                    || !validInteraction(player, npc)
                    || SESSIONS.containsKey(key)) {
                return;
            }

            // Unlike openNode, this path does not test the target node's conditions before opening
            // it.
            Session clientSession = new Session(npc.getId(), document, target, dimensionId(player));
            openSessionNode(player, npc, key, clientSession, target);
        };
    }

    public static void selectChoice(ServerPlayer player, LivingEntity npc, String clientNode, int choiceIndex) {
        if (player == null || npc == null) return;
        // A permission failure drops every session this player holds, not only the one with this
        // NPC, and closes the client screen.
        if (!NpcActorHooks.runtimePermitted(player, npc, "dialogue")) {
            releaseAll(player);
            LorvifenGameEditorNetwork.closeRuntimeDialogue(player);
            return;
        }
        SessionKey key = new SessionKey(player.getUUID(), npc.getUUID());
        Session session = SESSIONS.get(key);
        // An invalid or missing session is removed without sending a close message to the client.
        if (!validSession(player, npc, session)) { SESSIONS.remove(key); return; }

        // Free close has no node payload and no authored outcome.
        if (choiceIndex < 0) {
            close(player, key);
            return;
        }

        // If the client does not identify the exact currently-open node, close
        // the session instead of applying its integer choice to fresh server state.
        if (clientNode == null || !clientNode.equals(session.currentNode)) { close(player, key); return; }

        JsonObject node = node(session.document, session.currentNode);
        // The open node itself may no longer pass its conditions.
        if (!DialogueRuntimeSupport.nodeConditionsPass(player, npc, node)) { close(player, key); return; }

        // The index refers to the choices visible to this player right now. For example, if a node
        // has three choices and one is hidden, the visible size is 2, so index 2 closes the
        // dialogue.
        JsonArray choices = DialogueRuntimeSupport.visibleChoices(player, npc, node);
        if (choiceIndex < 0 || choiceIndex >= choices.size() || !choices.get(choiceIndex).isJsonObject()) {
            close(player, key);
            return;
        }

        JsonObject choice = choices.get(choiceIndex).getAsJsonObject();
        // Resolving the actions also runs their side effects, so effects happen before the
        // navigation below is applied.
        Navigation navigation = navigationFromActions(player, npc, session.document, DialogueDocument.array(choice, "actions"));
        // The shop path drops the session before opening. The bank and teleporter paths drop it
        // only when opening succeeds, and otherwise re-send the current node so the dialogue stays
        // usable. A choice whose actions produce no navigation ends in the final else and closes.
        if (navigation.kind == NavigationKind.SHOP) {
            SESSIONS.remove(key);
            openNpcShop(player, npc, navigation.target);
        } else if (navigation.kind == NavigationKind.BANK) {
            if (BankService.open(player, npc)) SESSIONS.remove(key);
            else openSessionNode(player, npc, key, session, session.currentNode);
        } else if (navigation.kind == NavigationKind.TELEPORTER) {
            if (TeleporterRuntimeManager.open(player, npc, navigation.target)) SESSIONS.remove(key);
            else openSessionNode(player, npc, key, session, session.currentNode);
        } else if (navigation.kind == NavigationKind.GOTO) {
            // openNode re-checks the target node's conditions and closes if it is missing or fails
            // them.
            openNode(player, npc, key, session, navigation.target);
        } else if (navigation.kind == NavigationKind.KEEP) {
            // KEEP re-sends the same node, which re-runs visibility filtering for the player's
            // current state.
            openSessionNode(player, npc, key, session, session.currentNode);
        } else {
            close(player, key);
        }
    }

    public static void openNpcShop(ServerPlayer player, LivingEntity npc) {
        openNpcShop(player, npc, "");
    }

    /**
     * A named target is loaded, and any due restocks are applied to it and saved. If that save
     * fails, the shop is not opened, so the shown stock cannot drift from the stored file. The
     * "bound" path uses the NPC's own shop, or else the first named go_shop target found in its
     * dialogue.
     */
    public static void openNpcShop(ServerPlayer player, LivingEntity npc, String targetShop) {
        if (player == null || npc == null) return;
        // A null or blank target becomes "bound", and the check is case-insensitive, so "Bound"
        // also selects the NPC's own shop.
        String target = firstNonBlank(targetShop, "bound");
        if (!"bound".equalsIgnoreCase(target)) {
            ShopRuntimeStore.RuntimeShop targetRuntime = ShopRuntimeStore.loadForNpc(npc, target);
            if (targetRuntime != null) {
                ShopDocument targeted = targetRuntime.document();
                if (ShopRestockService.applyDueRestocks(targeted, ShopRuntimeStore.restockTime(player, targeted))
                        && !targetRuntime.save()) {
                    DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] shop restock save failed; shop was not opened."), false);
                    return;
                }
                // The target name is passed along for named shops; the bound shop at the end is
                // opened without one.
                LorvifenGameEditorNetwork.openShopRuntime(player, npc.getId(), targeted, target);
            } else DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] shop JSON not found: " + target), false);
            return;
        }
        if (!NpcShopStorage.hasShop(npc)) {
            String dialogueShop = firstDialogueShopTarget(DialogueStorage.load(npc));
            if (!dialogueShop.isBlank()) {
                // This recursion ends after one level, because firstDialogueShopTarget never
                // returns a blank or "bound" name.
                openNpcShop(player, npc, dialogueShop);
                return;
            }
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] this NPC has no NPC shop."), false);
            return;
        }
        ShopRuntimeStore.RuntimeShop runtime = ShopRuntimeStore.loadForNpc(npc, target);
        if (runtime == null) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] NPC shop data is invalid; trading is disabled."), false);
            return;
        }
        ShopDocument shop = runtime.document();
        if (ShopRestockService.applyDueRestocks(shop, ShopRuntimeStore.restockTime(player, shop)) && !runtime.save()) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] shop restock save failed; shop was not opened."), false);
            return;
        }
        LorvifenGameEditorNetwork.openShopRuntime(player, npc.getId(), shop);
    }

    /**
     * Returns 0 when there is no player or level, and clamps negative game time to 0.
     */
    private static long gameTime(ServerPlayer player) { return player == null || player.level() == null ? 0L : Math.max(0L, player.level().getGameTime()); }

    /**
     * The session must have been opened for the same numeric entity id and in the same dimension
     * as now, in addition to passing the live range and liveness checks.
     */
    private static boolean validSession(ServerPlayer player, LivingEntity npc, Session session) {
        return session != null && session.entityId == npc.getId() && session.dimensionId.equals(dimensionId(player)) && validInteraction(player, npc);
    }

    private static boolean validInteraction(ServerPlayer player, LivingEntity npc) {
        return player != null && npc != null && player.level() != null && player.isAlive() && npc.isAlive()
                && player.distanceToSqr(npc) <= MAX_INTERACTION_DISTANCE_SQUARED;
    }

    /**
     * Yields an empty string without a level; Session stores the same empty string for a null id,
     * so the two compare equal.
     */
    private static String dimensionId(ServerPlayer player) { return player == null || player.level() == null ? "" : player.level().dimension().identifier().toString(); }

    /**
     * Removes every session of this player across all NPCs; nothing is sent to the client.
     */
    public static void releaseAll(ServerPlayer player) { if (player != null) { UUID playerId = player.getUUID(); SESSIONS.keySet().removeIf(key -> key.playerId.equals(playerId)); } }

    private static void openNode(ServerPlayer player, LivingEntity npc, SessionKey key, Session session, String target) {
        JsonObject targetNode = nodeOrNull(session.document, target);
        if (targetNode == null || !DialogueRuntimeSupport.nodeConditionsPass(player, npc, targetNode)) { close(player, key); return; }
        openSessionNode(player, npc, key, session, target);
    }

    /**
     * The node name is written into both the session and the document root before the session is
     * stored and the filtered document is sent, so the client copy carries the right "current".
     * put replaces any earlier session for the same pair.
     */
    private static void openSessionNode(ServerPlayer player, LivingEntity npc, SessionKey key, Session session, String target) {
        session.currentNode = target;
        session.document.root().addProperty("current", target);
        SESSIONS.put(key, session);
        LorvifenGameEditorNetwork.openRuntimeDialogue(player, npc.getId(), DialogueRuntimeSupport.filteredForOpen(session.document, target, player, npc));
    }

    private static void close(ServerPlayer player, SessionKey key) {
        SESSIONS.remove(key);
        LorvifenGameEditorNetwork.closeRuntimeDialogue(player);
    }

    /**
     * Returns a freshly built default node instead of null, so the condition and choice checks in
     * selectChoice always have an object to read.
     */
    private static JsonObject node(DialogueDocument document, String name) {
        JsonObject node = nodeOrNull(document, name);
        return node == null ? DialogueDocument.defaultNode("general", "default_set") : node;
    }

    private static JsonObject nodeOrNull(DialogueDocument document, String name) {
        JsonElement element = document.nodes().get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Routes of the start node are tried in array order, and the first one whose conditions pass
     * and which yields navigation wins. A GOTO whose target is missing or fails its conditions is
     * skipped, as is NONE. Actions of each route that is tried are executed while it is evaluated,
     * even if its result is then skipped. A failing or missing start node closes the dialogue.
     */
    private static Navigation resolveStartNavigation(ServerPlayer player, LivingEntity npc, DialogueDocument document) {
        String startName = startNodeName(document);
        if (startName.isBlank()) return Navigation.none();
        JsonObject start = nodeOrNull(document, startName);
        if (start == null || !DialogueRuntimeSupport.nodeConditionsPass(player, npc, start)) return Navigation.close();

        JsonArray routes = DialogueDocument.array(start, "routes");
        for (int i = 0; i < routes.size(); i++) {
            JsonElement element = routes.get(i);
            if (!element.isJsonObject()) continue;
            JsonObject route = element.getAsJsonObject();
            if (!DialogueRuntimeSupport.routeConditionsPass(player, npc, route)) continue;
            Navigation navigation = navigationFromRoute(player, npc, document, route);
            if (navigation.kind == NavigationKind.GOTO) {
                JsonObject target = nodeOrNull(document, navigation.target);
                if (target != null && DialogueRuntimeSupport.nodeConditionsPass(player, npc, target)) return navigation;
            } else if (navigation.kind != NavigationKind.NONE) {
                return navigation;
            }
        }
        return Navigation.none();
    }

    /**
     * First tries the document's stored "current" node, provided it is not a start node and its
     * conditions pass. Otherwise it takes the first node, in key order, of type "general" whose
     * conditions pass. For example, current "intro" of type start is rejected, and the first
     * passing general node is used.
     */
    private static String fallbackStartTarget(ServerPlayer player, LivingEntity npc, DialogueDocument document) {
        String current = DialogueDocument.string(document.root(), "current", "");
        if (!current.isBlank() && document.nodes().has(current)
                && !"start".equals(DialogueDocument.string(document.nodes().get(current).getAsJsonObject(), "type", ""))
                && DialogueRuntimeSupport.nodeConditionsPass(player, npc, document.nodes().get(current).getAsJsonObject())) return current;
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if ("general".equals(DialogueDocument.string(node, "type", "")) && DialogueRuntimeSupport.nodeConditionsPass(player, npc, node)) return name;
        }
        return "";
    }

    /**
     * A "current" value that names a start node wins; otherwise the first start-type node in the
     * nodes object's key order is used. It returns an empty string when there is no start node at
     * all.
     */
    private static String startNodeName(DialogueDocument document) {
        String current = DialogueDocument.string(document.root(), "current", "");
        if (!current.isBlank() && document.nodes().has(current)) {
            JsonObject node = document.nodes().get(current).getAsJsonObject();
            if ("start".equals(DialogueDocument.string(node, "type", ""))) return current;
        }
        for (String name : document.nodes().keySet()) {
            JsonObject node = document.nodes().get(name).getAsJsonObject();
            if ("start".equals(DialogueDocument.string(node, "type", ""))) return name;
        }
        return "";
    }

    /**
     * Only inspects the document and executes nothing. Nodes are scanned in order, and within each
     * node its routes are checked before its choices. "bound" and blank targets are skipped, so
     * the result is a named shop or an empty string.
     */
    private static String firstDialogueShopTarget(DialogueDocument document) {
        if (document == null) return "";
        for (String name : document.nodes().keySet()) {
            JsonElement element = document.nodes().get(name);
            if (element == null || !element.isJsonObject()) continue;
            JsonObject node = element.getAsJsonObject();
            String routeTarget = firstShopTargetFromRoutes(DialogueDocument.array(node, "routes"));
            if (!routeTarget.isBlank()) return routeTarget;
            JsonArray choices = DialogueDocument.array(node, "choice");
            for (JsonElement choiceElement : choices) {
                if (choiceElement == null || !choiceElement.isJsonObject()) continue;
                String actionTarget = firstShopTargetFromActions(DialogueDocument.array(choiceElement.getAsJsonObject(), "actions"));
                if (!actionTarget.isBlank()) return actionTarget;
            }
        }
        return "";
    }

    private static String firstShopTargetFromRoutes(JsonArray routes) {
        for (JsonElement routeElement : routes) {
            if (routeElement == null || !routeElement.isJsonObject()) continue;
            JsonObject route = routeElement.getAsJsonObject();
            String actionTarget = firstShopTargetFromActions(DialogueDocument.array(route, "actions"));
            if (!actionTarget.isBlank()) return actionTarget;
            // A route's own go_shop actionType is considered only after its actions list yielded
            // nothing.
            if ("go_shop".equals(DialogueDocument.string(route, "actionType", ""))) {
                String target = firstNonBlank(DialogueDocument.string(route, "shop", ""), DialogueDocument.string(route, "value", ""));
                if (!target.isBlank() && !"bound".equalsIgnoreCase(target)) return target;
            }
        }
        return "";
    }

    private static String firstShopTargetFromActions(JsonArray actions) {
        for (JsonElement actionElement : actions) {
            if (actionElement == null || !actionElement.isJsonObject()) continue;
            JsonObject action = actionElement.getAsJsonObject();
            if ("go_shop".equals(DialogueDocument.string(action, "type", ""))) {
                // The "shop" key takes precedence over "value"; both are trimmed by firstNonBlank.
                String target = firstNonBlank(DialogueDocument.string(action, "shop", ""), DialogueDocument.string(action, "value", ""));
                if (!target.isBlank() && !"bound".equalsIgnoreCase(target)) return target;
            }
        }
        return "";
    }

    /**
     * actionType defaults to "goto". The fixed types bank, shop, teleporter and close return at
     * once. After that, the route's actions list is tried, then the route's own goto target. Any
     * other non-blank actionType is executed as a side effect, and gecko_animation may
     * additionally jump to its goto node after running.
     */
    private static Navigation navigationFromRoute(ServerPlayer player, LivingEntity npc, DialogueDocument document, JsonObject route) {
        String actionType = DialogueDocument.string(route, "actionType", "goto");
        if ("go_bank".equals(actionType)) return Navigation.bank();
        if ("go_shop".equals(actionType)) {
            return Navigation.shop(firstNonBlank(DialogueDocument.string(route, "shop", ""), DialogueDocument.string(route, "value", ""), "bound"));
        }
        if ("go_teleporter".equals(actionType)) {
            return Navigation.teleporter(firstNonBlank(DialogueDocument.string(route, "teleporter", ""), DialogueDocument.string(route, "value", ""), "bound"));
        }
        if ("close".equals(actionType)) return Navigation.close();

        Navigation fromActions = navigationFromActions(player, npc, document, DialogueDocument.array(route, "actions"));
        if (fromActions.kind != NavigationKind.NONE) return fromActions;
        if ("goto".equals(actionType)) {
            String target = DialogueDocument.string(route, "goto", "");
            if (!target.isBlank() && document.nodes().has(target)) return Navigation.gotoNode(target);
        } else if (!actionType.isBlank()) {
            // The route is deep-copied so adding "type" for the side-effect call does not alter
            // the stored route.
            JsonObject action = route.deepCopy();
            action.addProperty("type", actionType);
            Navigation sideEffectNavigation = navigationFromOutcome(DialogueRuntimeSupport.executeSideEffect(player, npc, action));
            if (sideEffectNavigation.kind != NavigationKind.NONE) return sideEffectNavigation;
            if ("gecko_animation".equals(actionType)) {
                String target = DialogueDocument.string(route, "goto", "");
                if (!target.isBlank() && document.nodes().has(target)) return Navigation.gotoNode(target);
            }
        }
        return Navigation.none();
    }

    /**
     * Passes NONE as the starting value, treats any non-NONE navigation as decisive, supplies a
     * built-in resolver that runs nothing, and supplies a side-effect resolver. Ordering and
     * stopping are decided by DialogueActionExecutionPolicy.
     */
    private static Navigation navigationFromActions(ServerPlayer player, LivingEntity npc, DialogueDocument document, JsonArray actions) {
        return DialogueActionExecutionPolicy.resolve(
                actions,
                Navigation.none(),
                navigation -> navigation.kind != NavigationKind.NONE,
                action -> navigationFromBuiltInAction(document, action),
                action -> navigationFromOutcome(DialogueRuntimeSupport.executeSideEffect(player, npc, action))
        );
    }

    /**
     * Maps built-in action types without side effects. Unlike routes, a goto action reads its
     * target from "value", and an unknown or blank target gives NONE.
     */
    private static Navigation navigationFromBuiltInAction(DialogueDocument document, JsonObject action) {
        String type = DialogueDocument.string(action, "type", "");
        if ("close".equals(type)) return Navigation.close();
        if ("go_bank".equals(type)) return Navigation.bank();
        if ("go_shop".equals(type)) return Navigation.shop(firstNonBlank(DialogueDocument.string(action, "shop", ""), DialogueDocument.string(action, "value", ""), "bound"));
        if ("go_teleporter".equals(type)) return Navigation.teleporter(firstNonBlank(DialogueDocument.string(action, "teleporter", ""), DialogueDocument.string(action, "value", ""), "bound"));
        if ("goto".equals(type)) {
            String target = DialogueDocument.string(action, "value", "");
            if (!target.isBlank() && document.nodes().has(target)) return Navigation.gotoNode(target);
        }
        return Navigation.none();
    }

    /**
     * Any outcome other than close or keep leaves navigation undecided (NONE).
     */
    private static Navigation navigationFromOutcome(DialogueActionOutcome outcome) {
        if (outcome == DialogueActionOutcome.CLOSE_DIALOGUE) return Navigation.close();
        if (outcome == DialogueActionOutcome.KEEP_DIALOGUE) return Navigation.keep();
        return Navigation.none();
    }

    /**
     * KEEP re-sends the current node; NONE means no action or route decided anything.
     */
    private enum NavigationKind { NONE, GOTO, SHOP, BANK, TELEPORTER, CLOSE, KEEP }
    /**
     * target is never null. It holds a node name for GOTO and a shop or teleporter name,
     * defaulting to "bound", for SHOP and TELEPORTER; it is empty for the other kinds.
     */
    private record Navigation(NavigationKind kind, String target) {
        static Navigation none() { return new Navigation(NavigationKind.NONE, ""); }
        static Navigation gotoNode(String target) { return new Navigation(NavigationKind.GOTO, target == null ? "" : target); }
        static Navigation shop() { return shop(""); }
        static Navigation shop(String target) { return new Navigation(NavigationKind.SHOP, target == null ? "" : target); }
        static Navigation bank() { return new Navigation(NavigationKind.BANK, ""); }
        static Navigation teleporter(String target) { return new Navigation(NavigationKind.TELEPORTER, target == null ? "" : target); }
        static Navigation close() { return new Navigation(NavigationKind.CLOSE, ""); }
        static Navigation keep() { return new Navigation(NavigationKind.KEEP, ""); }
    }

    /**
     * Record equality on both UUIDs lets one player hold separate sessions with several NPCs at
     * the same time.
     */
    private record SessionKey(UUID playerId, UUID npcId) {
    }

    /**
     * document is the session's private copy; currentNode is the only field that changes after
     * construction, updated by openSessionNode.
     */
    private static final class Session {
        final int entityId;
        final net.lorvifen.gameeditor.dialogue.DialogueDocument document;
        final String dimensionId;
        String currentNode;

        Session(int entityId, net.lorvifen.gameeditor.dialogue.DialogueDocument document, String currentNode, String dimensionId) {
            this.entityId = entityId;
            this.document = document;
            this.currentNode = currentNode;
            this.dimensionId = dimensionId == null ? "" : dimensionId;
        }
    }



    /**
     * Returns null for a blank target, a missing shop folder, or when no file matches by path,
     * name or id.
     */
    public static ShopDocument loadShopByTarget(String targetShop) {
        String target = targetShop == null ? "" : targetShop.trim();
        if (target.isBlank()) return null;
        Path folder = shopFolder();
        if (!Files.isDirectory(folder)) return null;
        Path direct = findExistingShopPath(folder, target);
        if (direct != null) return readShopFile(direct);
        return null;
    }

    /**
     * Backslashes become slashes, and at most one known folder prefix is stripped. For npc_shop
     * keys with a matching file, the key is the real file path relative to the real folder. For
     * example, "NPC_Shop" with "config\\lorvifen_rpg_maker\\npc_shops\\weapons" and an existing
     * weapons.json gives "npc_shop:weapons.json". Without a match, the key is the kind plus the
     * cleaned target.
     */
    public static String shopStorageKey(String kind, String targetShop) {
        String target = targetShop == null ? "" : targetShop.trim().replace('\\', '/');
        String normalizedKind = kind == null ? "" : kind.trim().toLowerCase(java.util.Locale.ROOT);
        if ("npc_shop".equals(normalizedKind)) {
            for (String prefix : new String[]{"config/lorvifen_rpg_maker/npc_shops/", "lorvifen_rpg_maker/npc_shops/", "npc_shops/"}) {
                if (target.startsWith(prefix)) { target = target.substring(prefix.length()); break; }
            }
            Path folder = shopFolder().toAbsolutePath().normalize();
            Path existing = findExistingShopPath(folder, target);
            if (existing != null) {
                try { folder = folder.toRealPath(); existing = existing.toRealPath(); } catch (IOException ignored) {}
                return normalizedKind + ":" + folder.relativize(existing.toAbsolutePath().normalize()).toString().replace('\\', '/');
            }
        }
        return normalizedKind + ":" + target;
    }

    /**
     * Writes the JSON to a temp file in the destination folder and then moves it over the target,
     * so the file is replaced in one move rather than being partly written. Any IO or runtime
     * failure returns false. The cache is cleared only after success, so later loads see the new
     * content.
     */
    public static boolean saveShopByTarget(String targetShop, ShopDocument document) {
        if (document == null) return false;
        String target = targetShop == null ? "" : targetShop.trim();
        if (target.isBlank()) return false;
        Path folder = shopFolder();
        Path path = findExistingShopPath(folder, target);
        // With no existing match, a new file is created at the canonical "<target>.json" path
        // inside the folder.
        if (path == null) path = resolveCanonicalShopPath(folder, target);
        if (path == null) return false;
        Path temporary = null;
        try {
            Files.createDirectories(path.getParent());
            temporary = Files.createTempFile(path.getParent(), "." + path.getFileName() + ".", ".tmp");
            Files.writeString(temporary, document.toDefinitionJson(), StandardCharsets.UTF_8);
            replaceShopFile(temporary, path);
            // Cleared after the move so the finally block only deletes a temp file left behind by
            // a failed write.
            temporary = null;
            ServerJsonStorage.clearCache();
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            if (temporary != null) try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * The canonical path is tried first. Otherwise every top-level .json file in the folder is
     * parsed (subfolders are not searched) and matched by name, stem or shop id. A target that
     * resolves outside the folder returns null before any scan, and listing or reading errors also
     * yield null.
     */
    private static Path findExistingShopPath(Path folder, String target) {
        Path direct = resolveCanonicalShopPath(folder, target);
        if (direct == null) return null;
        if (Files.isRegularFile(direct)) return direct;
        try (var stream = Files.list(folder)) {
            for (Path candidate : stream.filter(path -> Files.isRegularFile(path) && path.getFileName() != null && path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".json")).toList()) {
                ShopDocument shop = readShopFile(candidate);
                if (shop != null && shopMatchesTarget(candidate, shop, target)) return candidate;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    /**
     * ".json" is appended when missing, and the normalized result must stay inside the folder. For
     * example, "../other" resolves outside the folder and returns null, while "weapons" becomes
     * "<folder>/weapons.json".
     */
    private static Path resolveCanonicalShopPath(Path folder, String target) {
        Path base = folder.toAbsolutePath().normalize();
        String clean = target == null ? "" : target.trim().replace('\\', '/');
        if (clean.isBlank()) return null;
        String fileName = clean.toLowerCase(java.util.Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
        Path candidate = base.resolve(fileName).normalize();
        return candidate.startsWith(base) && !candidate.equals(base) ? candidate : null;
    }

    private static void replaceShopFile(Path temporary, Path target) throws IOException {
        try {
            // The atomic move is tried first; where the file system cannot do it, a plain
            // replacing move is used instead.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path shopFolder() {
        return LorvifenEditorPaths.editorRoot().resolve("npc_shops").normalize();
    }

    private static ShopDocument readShopFile(Path path) {
        // The file is loaded through ServerJsonStorage under the "npc_shop" kind, using its
        // slash-separated path relative to the shop folder; any failure returns null.
        try { return ShopDocument.fromRuntimeJson(ServerJsonStorage.load("npc_shop", shopFolder().relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/'))); } catch (IOException | RuntimeException ignored) { return null; }
    }

    /**
     * All comparisons ignore case. For example, a target of "shops/Weapons" matches weapons.json,
     * because "shops/weapons" ends with "/weapons". A target equal to the shop's "id" field also
     * matches.
     */
    private static boolean shopMatchesTarget(Path file, ShopDocument shop, String target) {
        String clean = target == null ? "" : target.trim().replace('\\', '/');
        String normalized = clean.toLowerCase(java.util.Locale.ROOT);
        String fileName = file.getFileName() == null ? "" : file.getFileName().toString();
        String fileNameLower = fileName.toLowerCase(java.util.Locale.ROOT);
        String stem = stripJson(fileName);
        String stemLower = stem.toLowerCase(java.util.Locale.ROOT);
        String id = ShopDocument.string(shop.root(), "id", "");
        return clean.equalsIgnoreCase(fileName) || clean.equalsIgnoreCase(stem) || clean.equalsIgnoreCase(id)
                || normalized.endsWith("/" + fileNameLower) || normalized.endsWith("/" + stemLower);
    }

    /**
     * Removes the five-character ".json" suffix regardless of case, so "Sword.JSON" becomes
     * "Sword"; other values are only trimmed.
     */
    private static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(java.util.Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
    }

    /**
     * Returns the first non-blank value, trimmed. For example, ("  ", " potion ", "bound") gives
     * "potion", and all blank gives "".
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }
}
