/*
 * Client-side entry point that network handlers call with server packets and that editor code
 * calls to open screens. Loading the class runs a one-time bootstrap that registers screen
 * openers, an item catalog query, GUI component renderers, apply targets and one opener per editor
 * id. Most editor openers record the editor in EditorSessionMemory, and several also check for a
 * remembered JSON source: if one exists, the screen opens on defaults and resumeJsonSource asks it
 * to load that file. Incoming packets reach whichever screen is open by checking its type, so most
 * replies for a screen that is no longer open are dropped. Two static fields remember the last
 * resumed JSON load, so that older load results of the same kind can be ignored.
 */
package net.lorvifen.gameeditor.client;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorNetwork;
import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenItemStackCompat;
import net.lorvifen.gameeditor.api.ApplyBindingState;
import net.lorvifen.gameeditor.api.LorvifenRpgMakerApi;
import net.lorvifen.gameeditor.api.client.ApplyTargetDescriptor;
import net.lorvifen.gameeditor.api.client.ApplyTargetRegistry;
import net.lorvifen.gameeditor.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.api.client.ItemCatalogEntry;
import net.lorvifen.gameeditor.api.client.ItemCatalogPage;
import net.lorvifen.gameeditor.api.client.NpcToolDescriptor;
import net.lorvifen.gameeditor.api.client.NpcToolRegistry;
import net.lorvifen.gameeditor.api.client.ServerJsonClientReceiver;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.faction.FactionDialogueHoverInfo;
import net.lorvifen.gameeditor.faction.FactionNetwork;
import net.lorvifen.gameeditor.faction.FactionOverviewSnapshot;
import net.lorvifen.gameeditor.hudmaker.CustomNpcScriptHudValueProvider;
import net.lorvifen.gameeditor.quest.QuestJournalViewModel;
import net.lorvifen.gameeditor.quest.QuestNetwork;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class LorvifenGameEditorClient {
    /**
     * Set at most once, inside the synchronized bootstrap, so later calls skip all registration.
     * LorvifenRpgMakerApi.bootstrap still runs on every call, before this flag is checked.
     */
    private static boolean clientRegistriesReady;
    /**
     * Request id returned by the last resumeJsonSource load. It starts at -1, so before any resume
     * only a result with an id below -1 could be dropped as stale.
     */
    private static long resumedJsonRequestFloor = -1L;
    /**
     * Kind of that resumed load. The stale check in receiveServerJsonLoadResult drops a result
     * only when its kind equals this value; with the initial empty string, only an empty kind
     * could match.
     */
    private static String resumedJsonKind = "";

    static {
        // Running the bootstrap from the static initializer means the first use of any static
        // member of this class installs every client hook before that member runs.
        bootstrapClientRegistries();
    }

    /**
     * Static members only; the class is never instantiated.
     */
    private LorvifenGameEditorClient() {
    }

    /**
     * Passes all seven values straight to CustomNpcScriptHudValueProvider; nothing here checks or
     * changes them.
     */
    public static void receiveDrmHudScriptValue(
            String storage,
            String key,
            String maxKey,
            double fallbackMax,
            boolean available,
            double current,
            double max
    ) {
        CustomNpcScriptHudValueProvider.accept(storage, key, maxKey, fallbackMax, available, current, max);
    }

    public static void openNpcSpawner(
            BlockPos pos,
            boolean admin,
            String mode,
            String name,
            CompoundTag entityData
    ) {
        // A spawner screen already open for the same block position is updated in place with the
        // server state. A spawner screen for another position, or any other screen, is replaced by
        // a new one opened through the scale guard.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft.gui.screen() instanceof NpcSpawnerScreen screen && screen.spawnerPos().equals(pos)) { screen.applyServerState(admin, mode, name, entityData); return; } EditorGuiScaleGuard.openEditorScreen(new NpcSpawnerScreen(pos, admin, mode, name, entityData));
    }

    public static void reportNpcSpawnerError(BlockPos pos, String key, String detail) {
        // The error is shown only when the spawner screen for this exact position is open;
        // otherwise it is dropped.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft.gui.screen() instanceof NpcSpawnerScreen screen && screen.spawnerPos().equals(pos)) screen.reportError(key, detail);
    }

    /**
     * The synchronized modifier and the flag together make sure only the first caller performs the
     * registrations.
     */
    static synchronized void bootstrapClientRegistries() {
        LorvifenRpgMakerApi.bootstrap(); if (clientRegistriesReady) return;
        // Registry access is only handed out on the client thread while a level is loaded.
        clientRegistriesReady = true; LorvifenItemStackCompat.setClientRegistries(() -> { Minecraft client = Minecraft.getInstance(); return client != null && client.isSameThread() && client.level != null ? client.level.registryAccess() : null; });
        // The flag is already true by this point. If any register call below reaches back into
        // bootstrapClientRegistries on this thread, the reentrant lock lets it in and it returns
        // early instead of registering everything twice.
        TeleporterGuiComponentRenderers.register(); QuestJournalGuiComponentRenderers.register(); StatGuiComponentRenderers.register();
        PopupGuiComponentRenderers.register(); TooltipGuiComponentRenderers.register(); FactionGuiComponentRenderers.register();
        // Each generic opener builds its screen from the caller's request and opens it through
        // EditorGuiScaleGuard, so these editors get the editor GUI scale.
        LorvifenRpgMakerClientApi.registerGuiMakerOpener(request -> EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(request)));
        LorvifenRpgMakerClientApi.registerTooltipMakerOpener(request -> EditorGuiScaleGuard.openEditorScreen(new TooltipMakerScreen(request)));
        LorvifenRpgMakerClientApi.registerConditionEditorOpener(request -> EditorGuiScaleGuard.openEditorScreen(new ConditionGroupEditorScreen(request)));
        // Converts the picker's selection to its item id string before calling the caller's
        // handler, so API users only ever see ids.
        LorvifenRpgMakerClientApi.registerItemPickerOpener((parent, initial, handler) -> EditorItemPickerScreen.open(parent, initial, selected -> handler.accept(selected.itemId())));
        // One catalog instance is captured by the query lambda and reused for every page request.
        RegistryAssetCatalog publicItemCatalog = new RegistryAssetCatalog();
        // Converts an internal page into the public ItemCatalogPage type. The caller's offset and
        // limit are echoed back, and the total comes from the catalog. For example, offset 40 and
        // limit 20 against 95 matching items gives at most 20 entries, with offset 40, limit 20
        // and total 95.
        LorvifenRpgMakerClientApi.registerItemCatalogPageQuery((query, offset, limit) -> { RegistryAssetCatalog.Page page = publicItemCatalog.page(RegistryAssetCatalog.Type.ITEM, query, offset, limit); return new ItemCatalogPage(page.entries().stream().map(entry -> new ItemCatalogEntry(entry.id(), entry.displayName())).toList(), offset, limit, page.total()); });
        LorvifenRpgMakerClientApi.registerTextureAssetClientFactory(CoreTextureAssetClient::new);
        // When a JSON source is remembered, the tooltip screen starts from defaults and gets the
        // source path through its open request; otherwise it gets a copy of the supplied document.
        // This opener does not call resumeJsonSource.
        LorvifenClientEditorRegistry.register("tooltip_maker", (objectId, legacyDocument) -> { EditorSessionMemory.JsonSource source = EditorSessionMemory.resumableJsonSource("tooltip_maker", objectId); EditorSessionMemory.rememberActiveEditor("tooltip_maker", objectId); EditorGuiScaleGuard.openEditorScreen(new TooltipMakerScreen(new GuiMakerOpenRequest(objectId, source.present() ? DialogueDocument.defaults() : copyDocument(legacyDocument), "tooltip", source.present() ? source.path() : "", null))); });
        // The source lookup runs before rememberActiveEditor records this editor. The screen opens
        // on defaults when a source exists, because the server file will fill it; otherwise it
        // opens on a copy. resumeJsonSource finds its receiver by reading the current screen, so
        // it is called after the screen has been opened.
        LorvifenClientEditorRegistry.register("dialogue", (objectId, legacyDocument) -> { EditorSessionMemory.JsonSource source = EditorSessionMemory.resumableJsonSource("dialogue", objectId); EditorSessionMemory.rememberActiveEditor("dialogue", objectId); EditorGuiScaleGuard.openEditorScreen(new DialogueEditorScreen(objectId, source.present() ? DialogueDocument.defaults() : copyDocument(legacyDocument))); resumeJsonSource(objectId, source); });
        LorvifenClientEditorRegistry.register("gui_maker", (objectId, legacyDocument) -> { EditorSessionMemory.JsonSource source = EditorSessionMemory.resumableJsonSource("gui_maker", objectId); EditorSessionMemory.rememberActiveEditor("gui_maker", objectId); EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(objectId, source.present() ? DialogueDocument.defaults() : copyDocument(legacyDocument))); resumeJsonSource(objectId, source); });
        // Ids of 0 or more cause a shop request to the server and open nothing yet. Negative ids
        // are local and open the shop flow at once, with a default shop.
        LorvifenClientEditorRegistry.register("npc_shop", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("npc_shop", objectId); if (objectId >= 0) LorvifenGameEditorNetwork.requestShop(objectId); else openRememberedShopEditorScreen(objectId, copyDocument(legacyDocument), ShopDocument.defaults()); });
        LorvifenClientEditorRegistry.register("npc_basic", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("npc_basic", objectId); EditorGuiScaleGuard.openEditorScreen(new NpcBasicEditorScreen(objectId, copyDocument(legacyDocument))); });
        // The same npc_basic opener is also registered as a target, so both registry paths open
        // the same screen.
        LorvifenClientEditorRegistry.registerTarget("npc_basic", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("npc_basic", objectId); EditorGuiScaleGuard.openEditorScreen(new NpcBasicEditorScreen(objectId, copyDocument(legacyDocument))); });
        NpcToolRegistry.register(new NpcToolDescriptor("npc_basic", "lorvifen.npc_apply.tool.npc_basic", "npc_basic", 100));
        // hud_maker reuses GuiMakerScreen, passing the "currency_hud" string, and follows the same
        // resume pattern as gui_maker.
        LorvifenClientEditorRegistry.register("hud_maker", (objectId, legacyDocument) -> { EditorSessionMemory.JsonSource source = EditorSessionMemory.resumableJsonSource("hud_maker", objectId); EditorSessionMemory.rememberActiveEditor("hud_maker", objectId); EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(objectId, source.present() ? DialogueDocument.defaults() : copyDocument(legacyDocument), "currency_hud")); resumeJsonSource(objectId, source); });
        LorvifenClientEditorRegistry.register("popup_maker", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("popup_maker", objectId); EditorGuiScaleGuard.openEditorScreen(new PopupMakerScreen(objectId, copyDocument(legacyDocument))); });
        // This opener ignores the document, always uses "create_new" and does not record an active
        // editor. registerSource passes the caller's source mode instead.
        LorvifenClientEditorRegistry.register("bank", (objectId, legacyDocument) -> EditorGuiScaleGuard.openEditorScreen(new BankScreen(objectId, "create_new")));
        LorvifenClientEditorRegistry.registerSource("bank", (objectId, legacyDocument, sourceMode) -> EditorGuiScaleGuard.openEditorScreen(new BankScreen(objectId, sourceMode)));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("bank", "lorvifen.bank.apply", "lorvifen.bank.apply", "bank", "bank", "apply_npc_binding", "remove_npc_binding", 260));
        // Currency follows the same remembered-source pattern as dialogue.
        LorvifenClientEditorRegistry.register("currency", (objectId, legacyDocument) -> { EditorSessionMemory.JsonSource source = EditorSessionMemory.resumableJsonSource("currency", objectId); EditorSessionMemory.rememberActiveEditor("currency", objectId); EditorGuiScaleGuard.openEditorScreen(new CurrencyEditorScreen(objectId, source.present() ? DialogueDocument.defaults() : copyDocument(legacyDocument))); resumeJsonSource(objectId, source); });
        LorvifenClientEditorRegistry.register("quest", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("quest", objectId); EditorGuiScaleGuard.openEditorScreen(new QuestEditorScreen(objectId, copyDocument(legacyDocument), "create_new")); });
        LorvifenClientEditorRegistry.registerSource("quest", (objectId, legacyDocument, sourceMode) -> { EditorSessionMemory.rememberActiveEditor("quest", objectId); EditorGuiScaleGuard.openEditorScreen(new QuestEditorScreen(objectId, copyDocument(legacyDocument), sourceMode)); });
        LorvifenClientEditorRegistry.register("teleporter", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("teleporter", objectId); EditorGuiScaleGuard.openEditorScreen(new TeleporterEditorScreen(objectId, copyDocument(legacyDocument), "create_new")); });
        LorvifenClientEditorRegistry.registerSource("teleporter", (objectId, legacyDocument, sourceMode) -> { EditorSessionMemory.rememberActiveEditor("teleporter", objectId); EditorGuiScaleGuard.openEditorScreen(new TeleporterEditorScreen(objectId, copyDocument(legacyDocument), sourceMode)); });
        // remnant_msg opens unscaled. Its last argument is true only when no JSON source is
        // remembered. When one is, resumeJsonSource takes its remnant branch and calls
        // beginMessageLoad.
        LorvifenClientEditorRegistry.register("remnant_msg", (objectId, legacyDocument) -> { EditorSessionMemory.JsonSource source = EditorSessionMemory.resumableJsonSource("remnant_msg", objectId); EditorSessionMemory.rememberActiveEditor("remnant_msg", objectId); EditorGuiScaleGuard.openUnscaledScreen(new RemnantMsgEditorScreen(objectId, source.present() ? DialogueDocument.defaults() : copyDocument(legacyDocument), !source.present())); resumeJsonSource(objectId, source); });
        // Like npc_basic, stat_builder is registered both as an editor and as a target, with
        // identical openers.
        LorvifenClientEditorRegistry.register("stat_builder", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("stat_builder", objectId); EditorGuiScaleGuard.openEditorScreen(new StatBuilderScreen(objectId, copyDocument(legacyDocument))); });
        LorvifenClientEditorRegistry.registerTarget("stat_builder", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("stat_builder", objectId); EditorGuiScaleGuard.openEditorScreen(new StatBuilderScreen(objectId, copyDocument(legacyDocument))); });
        LorvifenClientEditorRegistry.register("item_editor", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("item_editor", objectId); EditorGuiScaleGuard.openEditorScreen(new ItemEditorScreen(objectId, copyDocument(legacyDocument))); });
        LorvifenClientEditorRegistry.register("faction", (objectId, legacyDocument) -> { EditorSessionMemory.rememberActiveEditor("faction", objectId); EditorGuiScaleGuard.openEditorScreen(new FactionEditorScreen(objectId, copyDocument(legacyDocument))); });
        // The dialogue and shop targets pass empty strings for the two action ids, while
        // teleporter and stat_builder pass the apply and remove binding actions plus an extra id
        // argument.
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("dialogue", "lorvifen.npc_apply.target.dialogue.button", "lorvifen.npc_apply.target.dialogue.action", "dialogue_set", "dialogue", "", "", 100));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("shop", "lorvifen.npc_apply.target.shop.button", "lorvifen.npc_apply.target.shop.action", "npc_shop", "npc_shop", "", "", 200));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("teleporter", "lorvifen.npc_apply.target.teleporter.button", "lorvifen.npc_apply.target.teleporter.action", "teleporter_set", "teleporter", "apply_npc_binding", "remove_npc_binding", "teleporter", 300));
        ApplyTargetRegistry.register(new ApplyTargetDescriptor("stat_builder", "lorvifen.npc_apply.target.stat_builder.button", "lorvifen.npc_apply.target.stat_builder.action", "stat_set", "stat_builder", "apply_npc_binding", "remove_npc_binding", "stat_builder", 400));
    }
    /**
     * A null document becomes DialogueDocument.empty(); otherwise document.copy() is returned, so
     * screens get the result of copy rather than the caller's object.
     */
    private static DialogueDocument copyDocument(DialogueDocument document) { return document == null ? DialogueDocument.empty() : document.copy(); }

    public static void receiveStatRuntime(String model, String frame, String groupId, String hotbar) {
        // Replaces any open screen directly through setScreen, without the editor scale guard.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null) minecraft.gui.setScreen(new StatRuntimeScreen(model, frame, groupId, hotbar));
    }

    /**
     * A "policy" reply goes only to an open config screen. A successful "open" refreshes an open
     * admin screen or opens a new one from the payload. Any other reply, including a failed
     * "open", reaches only an admin screen that is already open.
     */
    public static void receiveAdminResponse(String operation, boolean ok, String error, String payload) {
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null) return;
        if ("policy".equals(operation)) { if (minecraft.gui.screen() instanceof LorvifenRpgMakerConfigScreen screen) screen.receiveAdminPolicy(ok, error, payload); return; }
        if ("open".equals(operation) && ok) {
            if (minecraft.gui.screen() instanceof DrmAdminScreen screen) screen.applyResponse(operation, true, error, payload);
            else EditorGuiScaleGuard.openEditorScreen(new DrmAdminScreen(payload));
            return;
        }
        if (minecraft.gui.screen() instanceof DrmAdminScreen screen) screen.applyResponse(operation, ok, error, payload);
    }

    public static void receiveQuestEditorResponse(String operation, boolean ok, String error, String message, String payload) {
        // A successful catalog goes straight to an open quest picker; otherwise it goes to
        // QuestObjectiveConditionUi together with the current screen, which may be null. Failed
        // catalog replies are dropped. Replies for any other operation go only to an open quest
        // editor.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && "catalog".equals(operation)) { Screen current = minecraft.gui.screen(); if (ok && current instanceof DrmQuestPickerScreen screen) screen.applyCatalog(payload); else if (ok) QuestObjectiveConditionUi.receiveCatalog(current, payload); return; }
        if (minecraft != null && minecraft.gui.screen() instanceof QuestEditorScreen screen) screen.receiveResponse(operation, ok, error, message, payload);
    }

    public static void receiveQuestJournal(String payload) {
        // A payload that fails to parse shows nothing and asks the server to close the journal.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null) return; QuestJournalViewModel model; try { model = QuestJournalViewModel.parse(payload); } catch (RuntimeException exception) { QuestNetwork.closeJournal(); return; }
        // An open journal is refreshed in place. A new one opens only when no screen is up; if a
        // different screen is open, the server is told to close the journal.
        if (minecraft.gui.screen() instanceof QuestJournalScreen screen) screen.applySnapshot(model);
        else if (minecraft.gui.screen() == null) minecraft.gui.setScreen(new QuestJournalScreen(model));
        else QuestNetwork.closeJournal();
    }

    public static void receiveFactionOverview(String payload) {
        // The same rules as the quest journal: a bad payload closes the overview, an open one is
        // refreshed in place, and a new one opens only over no screen.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null) return; FactionOverviewSnapshot snapshot; try { snapshot = FactionOverviewSnapshot.parse(payload); } catch (RuntimeException exception) { FactionNetwork.closeOverview(); return; }
        if (minecraft.gui.screen() instanceof FactionOverviewScreen screen) screen.applySnapshot(snapshot);
        else if (minecraft.gui.screen() == null) minecraft.gui.setScreen(new FactionOverviewScreen(snapshot));
        else FactionNetwork.closeOverview();
    }

    /**
     * Does nothing when no source is present or the current screen is not a
     * ServerJsonClientReceiver. Each branch stores the source kind and the request id returned by
     * its loader, and the load-result handler uses them as a floor. For example, with floor 12 and
     * kind "dialogue", a dialogue result with id 11 is ignored, id 12 counts as the resumed
     * request, and a quest result with id 11 is still handled.
     */
    private static void resumeJsonSource(int objectId, EditorSessionMemory.JsonSource source) { if (source == null || !source.present()) return; Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null || !(minecraft.gui.screen() instanceof ServerJsonClientReceiver receiver)) return; if (receiver instanceof RemnantMsgEditorScreen remnant) { resumedJsonKind = source.kind(); resumedJsonRequestFloor = remnant.beginMessageLoad(source.path()); } else { resumedJsonKind = source.kind(); resumedJsonRequestFloor = receiver instanceof DatabaseJsonEditorScreen database ? database.requestDocumentLoad(source.path()) : EditorJsonPipeline.forEditor(objectId, receiver).requestLoad(source.kind(), source.path()); } }
    /**
     * Defaults to an empty-default shop that is not bound.
     */
    public static void openDialogueScreen(int npcId, DialogueDocument document) { openDialogueScreen(npcId, document, ShopDocument.defaults(), false); }
    /**
     * If an editor was remembered for this NPC and the registry opens it, nothing else happens.
     * Otherwise the memory is cleared, and ids of 0 or more get the apply-target screen while
     * negative ids get the local editor selection. Only the registry path is handed a copy; the
     * apply screen receives the document as passed.
     */
    public static void openDialogueScreen(int npcId, DialogueDocument document, ShopDocument shopDocument, boolean shopBound) { String rememberedEditor = EditorSessionMemory.resumableEditorId(npcId); if (!rememberedEditor.isBlank() && LorvifenClientEditorRegistry.open(rememberedEditor, npcId, copyDocument(document))) return; EditorSessionMemory.forgetActiveEditor(); if (npcId >= 0) EditorGuiScaleGuard.openEditorScreen(new NpcApplyTargetScreen(npcId, document, shopDocument, shopBound)); else EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(npcId, document)); }

    public static void returnToNpcApplyScreen(int npcId) {
        // Negative ids have no server NPC and return at once. For real NPCs, the active editor is
        // forgotten before the request, so a later openDialogueScreen does not find that editor to
        // resume; no screen is opened here.
        if (npcId < 0) return; EditorSessionMemory.forgetActiveEditor(); LorvifenGameEditorNetwork.requestDialogue(npcId);
    }

    /**
     * An id of -1 and a null document open the selection screen for a local session.
     */
    public static void returnToLocalEditorSelectScreen() { EditorSessionMemory.forgetActiveEditor(); EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(-1, null)); }
    public static void openRuntimeDialogueScreen(int npcId, DialogueDocument document) { openRuntimeDialogueScreen(npcId, document, FactionDialogueHoverInfo.disabled()); }
    /**
     * releaseRuntimeHud runs before setScreen, so an open dialogue or shop runtime screen gives
     * back the vanilla HUD before it is replaced. Unlike most methods here, this one does not
     * check Minecraft for null.
     */
    public static void openRuntimeDialogueScreen(int npcId, DialogueDocument document, FactionDialogueHoverInfo factionInfo) { Minecraft minecraft = Minecraft.getInstance(); releaseRuntimeHud(minecraft); minecraft.gui.setScreen(new DialogueRuntimeScreen(npcId, document, factionInfo)); }
    /**
     * Closes only when the dialogue runtime screen is the one open, releasing its HUD first; any
     * other screen is left alone.
     */
    public static void closeRuntimeDialogueScreen() { Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof DialogueRuntimeScreen) { releaseRuntimeHud(minecraft); minecraft.gui.setScreen(null); } }
    public static void openShopEditorScreen(int npcId, DialogueDocument dialogueDocument, ShopDocument shopDocument) {
        openRememberedShopEditorScreen(npcId, dialogueDocument, shopDocument);
    }

    private static void openRememberedShopEditorScreen(int npcId, DialogueDocument dialogueDocument, ShopDocument shopDocument) {
        DialogueDocument dialogue = copyDocument(dialogueDocument);
        EditorSessionMemory.JsonSource source = EditorSessionMemory.resumableJsonSource("npc_shop", npcId);
        // A remembered JSON source wins: the shop starts from defaults and the resumed file fills
        // it. Otherwise a copy of the given shop is used, or defaults when it is null.
        ShopDocument shop = !source.present() && shopDocument != null ? shopDocument.copy() : ShopDocument.defaults();
        String route = EditorSessionMemory.resumableEditorScreenId("npc_shop", npcId);
        // Only the remembered "editor_buy" and "editor_sell" routes reopen the shop editor and
        // resume the JSON load. Any other route, including none, shows the unscaled shop selection
        // screen, and no load is started there.
        if ("editor_buy".equals(route) || "editor_sell".equals(route)) {
            EditorGuiScaleGuard.openEditorScreen(new NpcShopEditorScreen(npcId, dialogue, shop));
            resumeJsonSource(npcId, source);
        } else {
            EditorGuiScaleGuard.openUnscaledScreen(new NpcShopSelectScreen(npcId, dialogue, shop));
        }
    }
    /**
     * The overloads fill in defaults step by step: shop id "bound", then an empty HUD layout, then
     * server game time 0.
     */
    public static void openShopRuntimeScreen(int npcId, ShopDocument shopDocument) { openShopRuntimeScreen(npcId, shopDocument, "bound"); }
    public static void openShopRuntimeScreen(int npcId, ShopDocument shopDocument, String shopId) { openShopRuntimeScreen(npcId, shopDocument, shopId, ""); }

    public static void openShopRuntimeScreen(int npcId, ShopDocument shopDocument, String shopId, String hudLayoutJson) {
        openShopRuntimeScreen(npcId, shopDocument, shopId, hudLayoutJson, 0L);
    }

    public static void openShopRuntimeScreen(int npcId, ShopDocument shopDocument, String shopId, String hudLayoutJson, long serverGameTime) {
        // Releases the HUD of any open runtime screen before replacing it, and does not check
        // Minecraft for null.
        Minecraft minecraft = Minecraft.getInstance(); releaseRuntimeHud(minecraft); minecraft.gui.setScreen(new NpcShopRuntimeScreen(npcId, shopDocument, shopId, hudLayoutJson, serverGameTime));
    }

    public static void updateShopRuntimeScreen(int npcId, ShopDocument shopDocument, String shopId, String hudLayoutJson, long serverGameTime) {
        // The update is ignored unless a shop runtime screen for this NPC and shop id is open. If
        // that screen accepts the new HUD layout, it is updated in place; otherwise its HUD is
        // released and a new screen is built from the update.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null || !(minecraft.gui.screen() instanceof NpcShopRuntimeScreen screen)) return; if (!screen.matchesRuntimeShop(npcId, shopId)) return; if (screen.canApplyRuntimeUpdate(hudLayoutJson)) screen.applyRuntimeUpdate(shopDocument, hudLayoutJson, serverGameTime); else { releaseRuntimeHud(minecraft); minecraft.gui.setScreen(new NpcShopRuntimeScreen(npcId, shopDocument, shopId, hudLayoutJson, serverGameTime)); }
    }

    public static void updateShopRuntimeScreen(int npcId, ShopDocument shopDocument, String shopId, long serverGameTime) {
        // This overload carries no layout, so a matching screen is always updated in place and
        // never rebuilt.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof NpcShopRuntimeScreen screen && screen.matchesRuntimeShop(npcId, shopId)) screen.applyRuntimeUpdate(shopDocument, serverGameTime);
    }
    /**
     * All three overloads forward to CurrencyHudOverlay, even when no screen is open.
     */
    public static void updateCurrencyHud(Map<String, Long> balances) { CurrencyHudOverlay.update(balances); }
    public static void updateCurrencyHud(Map<String, Long> balances, List<String> hudLayoutJson) { CurrencyHudOverlay.update(balances, hudLayoutJson); }
    public static void updateCurrencyHud(Map<String, Long> balances, List<String> hudLayoutJson, boolean allowPopup) { CurrencyHudOverlay.update(balances, hudLayoutJson, allowPopup); }

    public static void receiveNpcBasicData(int entityId, String document) {
        // Data goes to the open basic editor whatever its entity id, or to a new editor opened
        // with an empty document, which then receives the data.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft == null) return; Screen screen = minecraft.gui.screen(); NpcBasicEditorScreen basic; if (screen instanceof NpcBasicEditorScreen current) basic = current; else { basic = new NpcBasicEditorScreen(entityId, DialogueDocument.empty()); EditorGuiScaleGuard.openEditorScreen(basic); }
        basic.receiveNpcBasicData(entityId, document);
    }

    /**
     * Opens the teleporter runtime through setScreen, replacing any screen without releasing a
     * runtime HUD.
     */
    public static void openTeleporterRuntime(long sessionId, String hudLayoutJson, String playerStateJson) { Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null) minecraft.gui.setScreen(new TeleporterRuntimeScreen(sessionId, hudLayoutJson, playerStateJson)); }
    /**
     * A fade starts only while the teleporter runtime is open and reports that it accepts a
     * transition; the fade screen then replaces it.
     */
    public static void beginTeleporterFade(long sessionId, int fadeOutTicks, String soundId, float volume, float pitch) { Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof TeleporterRuntimeScreen runtime && runtime.acceptsTransition()) minecraft.gui.setScreen(new TeleporterFadeScreen(sessionId, fadeOutTicks, soundId, volume, pitch)); }
    public static void rejectTeleporterSelection(long sessionId) { Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof TeleporterRuntimeScreen runtime) runtime.rejectSelection(sessionId); }
    /**
     * The fade finishes only when the open fade screen's transition id equals the id received;
     * otherwise the packet is dropped.
     */
    public static void finishTeleporterFade(long transitionId, int fadeInTicks, String soundId, float volume, float pitch, boolean success, String reason) { Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof TeleporterFadeScreen fade && fade.transitionId() == transitionId) fade.finish(fadeInTicks, soundId, volume, pitch, success, reason); }

    public static void receiveNpcCloneList(List<String> entries) {
        // The clone list reaches only an open EditorSelectScreen.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof EditorSelectScreen screen) screen.receiveNpcCloneList(entries);
    }

    public static void receiveDrmTextureAssetPage(String requestId, int offset, int limit, int total, List<String> metadata) {
        // This short overload is for plain catalog pages: not a GUI texture, empty namespace and
        // folder, and empty namespace and folder lists.
        receiveDrmTextureAssetPage(requestId, false, "", "", offset, limit, total, metadata, List.of(), List.of());
    }

    public static void receiveDrmTextureAssetPage(String requestId, boolean guiTexture, String namespace, String folder, int offset, int limit, int total, List<String> metadata, List<String> namespaces, List<String> folders) {
        // The cache is updated first, and the screens' no-argument refresh calls come after it.
        DrmTextureAssetCache.receiveCatalogPage(requestId, guiTexture, namespace, folder, offset, limit, total, metadata, namespaces, folders);
        Screen screen = Minecraft.getInstance().gui.screen(); if (screen instanceof GuiMakerScreen gui) gui.receiveDrmTextureAssetPage(); else if (screen instanceof NpcBasicEditorScreen basic) basic.receiveDrmTextureAssetPage();
    }

    public static void receiveDrmTextureAssetChunk(String assetId, String sha256, int byteSize, int width, int height, int index, int count, String metadata, byte[] bytes) {
        DrmTextureAssetCache.receiveChunk(assetId, sha256, byteSize, width, height, index, count, metadata, bytes);
        // Screens are told about the asset only when the chunk with the last index arrives. For
        // example, with a count of 4, only index 3 triggers the notice; earlier chunks only fill
        // the cache.
        if (index == count - 1) { Screen screen = Minecraft.getInstance().gui.screen(); if (screen instanceof GuiMakerScreen gui) gui.receiveDrmTextureAssetData(assetId); else if (screen instanceof NpcBasicEditorScreen basic) basic.receiveDrmTextureAssetData(assetId); }
    }

    /**
     * Failures are only recorded in the cache; no screen is notified.
     */
    public static void receiveDrmTextureAssetFailure(String assetId, boolean thumbnail, long retryAfterMs) { DrmTextureAssetCache.receiveFailure(assetId, thumbnail, retryAfterMs); }

    public static void receiveDrmTextureAssetThumbnailChunk(String assetId, String sha256, int byteSize, int width, int height, int index, int count, byte[] bytes) {
        // Thumbnail chunks are only cached; no screen is told when one completes.
        DrmTextureAssetCache.receiveThumbnailChunk(assetId, sha256, byteSize, width, height, index, count, bytes);
    }

    public static void receiveApplyBindingStates(int npcId, List<ApplyBindingState> states) {
        // Binding states reach only an open apply-target screen, which receives the NPC id to
        // match against.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof NpcApplyTargetScreen screen) screen.receiveApplyBindingStates(npcId, states);
    }

    public static void receiveEditorActionResult(long actionRequestId, int npcId, String bindingId, String actionId, String status, boolean ok, String message, List<ApplyBindingState> states) {
        // Goes to the first matching open screen. Only the apply-target screen gets the binding
        // states, and the item editor receives the result through receiveTestItemResult.
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof NpcApplyTargetScreen screen) screen.receiveEditorActionResult(actionRequestId, npcId, bindingId, actionId, status, ok, message, states);
        else if (minecraft != null && minecraft.gui.screen() instanceof NpcBasicEditorScreen basic) basic.receiveEditorActionResult(actionRequestId, npcId, bindingId, actionId, status, ok, message);
        else if (minecraft != null && minecraft.gui.screen() instanceof ItemEditorScreen item) item.receiveTestItemResult(actionRequestId, npcId, bindingId, actionId, status, ok, message);
        else if (minecraft != null && minecraft.gui.screen() instanceof FactionEditorScreen faction) faction.receiveEditorActionResult(actionRequestId, npcId, bindingId, actionId, status, ok, message);
    }

    /**
     * The list cache is updated even when no screen is open; the entries are then passed to the
     * current screen only if it is a JSON receiver.
     */
    public static void receiveServerJsonList(String kind, List<String> entries) { ClientServerJsonListCache.update(kind, entries); Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() != null) { if (minecraft.gui.screen() instanceof ServerJsonClientReceiver receiver) receiver.receiveServerJsonList(kind, entries); return; } }

    // Draft HUD loads are only shown in the editor; they never replace the live HUD layout.
    public static void receiveServerJsonData(String kind, String fileName, String document) { if (("currency_hud_layout".equals(kind) || "currency_hud".equals(kind)) && !(fileName != null && fileName.trim().toLowerCase(Locale.ROOT).startsWith("draft:"))) CurrencyHudOverlay.applyServerHudJson(document); else if ("currency_index".equals(kind)) CurrencyHudOverlay.applyServerDefinitionIndexJson(document); Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() != null) { if (minecraft.gui.screen() instanceof ServerJsonClientReceiver receiver) receiver.receiveServerJsonData(kind, fileName, document); return; } }
    // Results older than the last resumed request of the same kind are stale and ignored.
    public static void receiveServerJsonLoadResult(long requestId, String kind, String fileName, boolean ok, String document, String message) { Minecraft activeClient = Minecraft.getInstance(); if (activeClient != null && activeClient.gui.screen() instanceof ServerJsonClientReceiver receiver) receiver.receiveServerJsonLoadResult(requestId, kind, fileName, ok, document, message); if (requestId < resumedJsonRequestFloor && kind != null && kind.equals(resumedJsonKind)) return; boolean resumedRequest = requestId == resumedJsonRequestFloor; if (ok) { receiveServerJsonData(kind, fileName, document); return; } if (resumedRequest) EditorSessionMemory.clearJsonSource(); Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.player != null) { String error = message == null || message.isBlank() ? "unknown error" : message.trim(); DrmMinecraft.message(minecraft.player, LorvifenGameEditorText.literal("[system] JSON load failed; editor defaults kept: " + error), false); } }
    /**
     * Save results are only forwarded to an open JSON receiver; no cache is touched and no chat
     * message is sent.
     */
    public static void receiveServerJsonSaveResult(long requestId, String kind, String fileName, boolean ok, String message) { Minecraft minecraft = Minecraft.getInstance(); if (minecraft != null && minecraft.gui.screen() instanceof ServerJsonClientReceiver receiver) receiver.receiveServerJsonSaveResult(requestId, kind, fileName, ok, message); }
    /**
     * Only the dialogue and shop runtime screens hold the vanilla HUD here; with any other screen,
     * or none, this does nothing.
     */
    private static void releaseRuntimeHud(Minecraft minecraft) { if (minecraft != null && minecraft.gui.screen() instanceof DialogueRuntimeScreen runtime) runtime.releaseVanillaHud(); else if (minecraft != null && minecraft.gui.screen() instanceof NpcShopRuntimeScreen shopRuntime) shopRuntime.releaseVanillaHud(); }
}
