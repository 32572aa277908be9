package net.lorvifen.gameeditor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.gameeditor.api.ApplyBindingState;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.fabricnet.LorvifenNetworkRegistry;
import net.lorvifen.gameeditor.fabricnet.LorvifenPlayerPackets;
import net.lorvifen.gameeditor.fabricnet.simple.LorvifenNetChannel;
import net.lorvifen.gameeditor.faction.FactionDialogueHoverInfo;
import net.lorvifen.gameeditor.shop.ShopDocument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LorvifenGameEditorNetwork {
    /**
     * Keyed by player UUID and read by requireCoreSpawnTarget; a player without an entry cannot
     * summon.
     */
    private static final Map<UUID, CoreSpawnTarget> CORE_SPAWN_TARGETS = new ConcurrentHashMap<>();
    /**
     * Client and server both accept only the exact string "12", so the version supplier and both
     * predicates must be changed together or the channel versions will not match.
     */
    private static final LorvifenNetChannel CHANNEL = LorvifenNetworkRegistry.newLorvifenNetChannel(
            ResourceLocation.fromNamespaceAndPath("lorvifen_rpg_maker", "main"),
            () -> "12",
            version -> "12".equals(version),
            version -> "12".equals(version)
    );

    private static void cloneNpcBasic(ServerPlayer sender, int entityId, String payloadJson) throws ReflectiveOperationException {
        LivingEntity npc = findNpc(sender, entityId);
        if (sender == null || npc == null) {
            if (sender != null) sender.displayClientMessage(LorvifenGameEditorText.literal("[system] clone target is not a CustomNPCs NPC."), false);
            return;
        }
        // The NPC is only saved if the sender already holds or can take its editor.
        if (!ownsOrAcquireEditor(npc, sender)) return;
        net.minecraft.nbt.CompoundTag npcTag = new net.minecraft.nbt.CompoundTag();
        if (!npc.saveAsPassenger(npcTag)) {
            sender.displayClientMessage(LorvifenGameEditorText.literal("[system] CustomNPCs clone failed: NPC NBT could not be saved."), false);
            return;
        }
        Class<?> controllerClass = Class.forName("noppes.npcs.controllers.ServerCloneController");
        java.lang.reflect.Field instanceField = controllerClass.getField("Instance");
        Object controller = instanceField.get(null);
        if (controller == null) {
            sender.displayClientMessage(LorvifenGameEditorText.literal("[system] CustomNPCs clone controller is not ready."), false);
            return;
        }
        Method addClone = findDeclaredOrPublicMethod(controllerClass, "addClone", net.minecraft.nbt.CompoundTag.class, String.class, int.class);
        CloneRequest request = cloneRequest(npc, entityId, payloadJson, true);
        // Tabs are 1-based for the user, 0-based inside CustomNPCs.
        int internalTab = Math.max(0, Math.min(9, request.tab() - 1));
        Object result = addClone.invoke(controller, npcTag, request.name(), internalTab);
        // A null return falls back to the requested name. Otherwise the name CustomNPCs actually
        // stored is reported, which may differ.
        String savedName = result == null ? request.name() : result.toString();
        sender.displayClientMessage(LorvifenGameEditorText.literal("CustomNPCs clone saved: " + savedName + " / tab " + request.tab()), false);
    }

    private static void spawnNpcBasic(ServerPlayer sender) throws ReflectiveOperationException {
        if (sender == null) return;
        Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
        Object api = apiClass.getMethod("Instance").invoke(null);
        if (api == null) {
            sender.displayClientMessage(LorvifenGameEditorText.literal("[system] CustomNPCs API is not ready."), false);
            return;
        }
        Method spawn = findDeclaredOrPublicMethod(apiClass, "spawnNPC",
                net.minecraft.world.level.Level.class, int.class, int.class, int.class);
        CoreSpawnTarget target = requireCoreSpawnTarget(sender);
        if (target == null) return;
        Object spawned = spawn.invoke(api, sender.serverLevel(), target.blockX(), target.blockY(), target.blockZ());
        Entity spawnedEntity = mcEntityFromApiEntity(spawned);
        if (spawnedEntity != null) {
            placeSpawnedEntity(spawnedEntity, target, sender);
            // Basic data is sent only when this player obtains the editor for the new NPC.
            if (spawnedEntity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living) && acquireEditor(living, sender)) {
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(living.getId(), NpcBasicDataBridge.read(living).toString()));
            }
        }
        // Success depends only on the API returning an object, even if it could not be converted
        // to a Minecraft entity.
        sender.displayClientMessage(LorvifenGameEditorText.literal(spawned == null ? "[system] CustomNPCs NPC summon failed." : "CustomNPCs NPC summoned."), false);
    }

    private static void spawnNpcClone(ServerPlayer sender, String payloadJson) throws ReflectiveOperationException {
        if (sender == null) return;
        // The name is not sanitized here because it is used to look up an existing clone and must
        // match the stored name as typed.
        CloneRequest request = cloneRequest(null, -1, payloadJson, false);
        Class<?> apiClass = Class.forName("noppes.npcs.api.NpcAPI");
        Object api = apiClass.getMethod("Instance").invoke(null);
        if (api == null) {
            sender.displayClientMessage(LorvifenGameEditorText.literal("[system] CustomNPCs API is not ready."), false);
            return;
        }
        Method getWorld = findDeclaredOrPublicMethod(apiClass, "getIWorld", net.minecraft.server.level.ServerLevel.class);
        Object world = getWorld.invoke(api, sender.serverLevel());
        if (world == null) {
            sender.displayClientMessage(LorvifenGameEditorText.literal("[system] CustomNPCs world API is not ready."), false);
            return;
        }
        Class<?> worldClass = Class.forName("noppes.npcs.api.IWorld");
        Method spawnClone = findDeclaredOrPublicMethod(worldClass, "spawnClone",
                double.class, double.class, double.class, int.class, String.class);
        CoreSpawnTarget target = requireCoreSpawnTarget(sender);
        if (target == null) return;
        // The user tab is 1..10 and is stored 0-based and clamped to 0..9, so tab 1 becomes 0 and
        // tab 10 becomes 9.
        int internalTab = Math.max(0, Math.min(9, request.tab() - 1));
        // This call takes block-centred doubles (x+0.5, z+0.5). spawnNPC takes the raw block
        // integers.
        Object spawned = spawnClone.invoke(world, target.x(), target.y(), target.z(), internalTab, request.name());
        Entity spawnedEntity = mcEntityFromApiEntity(spawned);
        if (spawnedEntity != null) {
            placeSpawnedEntity(spawnedEntity, target, sender);
            if (spawnedEntity instanceof LivingEntity living && LorvifenGameEditorUtil.isCustomNpc(living) && acquireEditor(living, sender)) {
                CHANNEL.send(LorvifenPlayerPackets.PLAYER.with(() -> sender), new NpcBasicDataPacket(living.getId(), NpcBasicDataBridge.read(living).toString()));
            }
        }
        sender.displayClientMessage(LorvifenGameEditorText.literal(spawned == null
                ? "[system] CustomNPCs clone summon failed: " + request.name() + " / tab " + request.tab()
                : "CustomNPCs clone summoned: " + request.name() + " / tab " + request.tab()), false);
    }

    /**
     * Returns "tab\tname" strings with 1-based tabs, for example "3\tGuard". Blank names are
     * skipped. If the controller is not initialised, the result is empty.
     */
    private static List<String> cloneEntries() throws ReflectiveOperationException {
        Class<?> controllerClass = Class.forName("noppes.npcs.controllers.ServerCloneController");
        java.lang.reflect.Field instanceField = controllerClass.getField("Instance");
        Object controller = instanceField.get(null);
        if (controller == null) return List.of();
        Method getClones = findDeclaredOrPublicMethod(controllerClass, "getClones", int.class);
        ArrayList<String> entries = new ArrayList<>();
        for (int internalTab = 0; internalTab < 10; internalTab++) {
            Object clones = getClones.invoke(controller, internalTab);
            if (clones instanceof Iterable<?> iterable) {
                for (Object clone : iterable) {
                    String name = clone == null ? "" : clone.toString().trim();
                    if (!name.isBlank()) entries.add((internalTab + 1) + "\t" + name);
                }
            }
        }
        // The order is by tab, then by name ignoring case.
        entries.sort((left, right) -> {
            int tabDiff = Integer.compare(parseCloneEntryTab(left), parseCloneEntryTab(right));
            if (tabDiff != 0) return tabDiff;
            return parseCloneEntryName(left).compareToIgnoreCase(parseCloneEntryName(right));
        });
        return entries;
    }

    /**
     * A missing, leading or non-numeric tab prefix gives 1. A number is clamped to 1..10, so
     * "3\tGuard" gives 3 and "12\tX" gives 10.
     */
    private static int parseCloneEntryTab(String entry) {
        int tabIndex = entry == null ? -1 : entry.indexOf('\t');
        if (tabIndex <= 0) return 1;
        try {
            return Math.max(1, Math.min(10, Integer.parseInt(entry.substring(0, tabIndex))));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * The result is everything after the first tab. With no tab the whole string is the name, so
     * names may themselves contain tabs.
     */
    private static String parseCloneEntryName(String entry) {
        int tabIndex = entry == null ? -1 : entry.indexOf('\t');
        return tabIndex < 0 ? (entry == null ? "" : entry) : entry.substring(tabIndex + 1);
    }

    /**
     * Any reflective failure, or a result that is not an Entity, gives null instead of an
     * exception.
     */
    private static Entity mcEntityFromApiEntity(Object apiEntity) {
        if (apiEntity == null) return null;
        try {
            Method getMcEntity = findDeclaredOrPublicMethod(apiEntity.getClass(), "getMCEntity");
            Object entity = getMcEntity.invoke(apiEntity);
            return entity instanceof Entity minecraftEntity ? minecraftEntity : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private record CloneRequest(String name, int tab) {
    }

    /**
     * The x and z values are block-centred and y is the block's bottom face. For example, block
     * (10, 64, -3) gives (10.5, 64.0, -2.5).
     */
    private record CoreSpawnTarget(int blockX, int blockY, int blockZ) {
        double x() { return this.blockX + 0.5D; }
        double y() { return this.blockY; }
        double z() { return this.blockZ + 0.5D; }
    }

    /**
     * Defaults are the name from cloneName and tab 1. Malformed JSON is swallowed and leaves
     * whatever was already parsed. A null or blank payload is parsed as "{}".
     */
    private static CloneRequest cloneRequest(LivingEntity npc, int entityId, String payloadJson, boolean sanitizeName) {
        String name = cloneName(npc, entityId);
        int tab = 1;
        try {
            com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(payloadJson == null || payloadJson.isBlank() ? "{}" : payloadJson);
            if (element != null && element.isJsonObject()) {
                com.google.gson.JsonObject object = element.getAsJsonObject();
                com.google.gson.JsonElement nameElement = object.get("name");
                if (nameElement != null && nameElement.isJsonPrimitive() && !nameElement.getAsString().isBlank()) {
                    name = nameElement.getAsString().trim();
                    if (sanitizeName) name = sanitizeCloneName(name);
                }
                com.google.gson.JsonElement tabElement = object.get("tab");
                if (tabElement != null && tabElement.isJsonPrimitive()) {
                    // A non-numeric tab such as "abc" throws inside getAsInt and is caught, so the
                    // name parsed above is kept and the tab stays 1. Out-of-range numbers are
                    // clamped, for example 0 to 1 and 15 to 10.
                    tab = Math.max(1, Math.min(10, tabElement.getAsInt()));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return new CloneRequest(name, tab);
    }

    private static CoreSpawnTarget requireCoreSpawnTarget(ServerPlayer sender) {
        CoreSpawnTarget target = sender == null ? null : CORE_SPAWN_TARGETS.get(sender.getUUID());
        if (target == null && sender != null) {
            sender.displayClientMessage(LorvifenGameEditorText.literal("[system] Right-click a block with Lorvifen RPG Maker Core before summoning an NPC."), false);
        }
        return target;
    }

    /**
     * The entity is moved to the centred target and faces the sender's yaw with zero pitch. Fall
     * distance and velocity are cleared so it does not take fall damage or drift from its spawn
     * motion.
     */
    private static void placeSpawnedEntity(Entity entity, CoreSpawnTarget target, ServerPlayer sender) {
        if (entity == null || target == null || sender == null) return;
        entity.moveTo(target.x(), target.y(), target.z(), sender.getYRot(), 0.0F);
        entity.resetFallDistance();
        entity.setDeltaMovement(0.0D, 0.0D, 0.0D);
    }

    /**
     * Public methods, including inherited ones, are tried first. The fallback only sees methods
     * declared on this exact class, not its superclasses, and makes them accessible.
     */
    private static Method findDeclaredOrPublicMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException ignored) {
            Method method = type.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        }
    }

    /**
     * The fallback base is "npc_<id>". The result is always the sanitized base plus "_clone", so
     * display name "Guard" gives "Guard_clone" and an unnamed id 42 gives "npc_42_clone". Because
     * the suffix is added after the 64-character cap, the full name can reach 70 characters.
     */
    private static String cloneName(LivingEntity npc, int entityId) {
        String source = "npc_" + entityId;
        try {
            com.google.gson.JsonObject display = NpcBasicDataBridge.read(npc).getAsJsonObject("display");
            com.google.gson.JsonElement name = display == null ? null : display.get("name");
            if (name != null && name.isJsonPrimitive() && !name.getAsString().isBlank()) source = name.getAsString();
        } catch (RuntimeException ignored) {
        }
        return sanitizeCloneName(source) + "_clone";
    }

    /**
     * Control characters below 32 and \ / : * ? " < > | become '_', for example "a/b" gives "a_b".
     * At most 64 input characters are kept before trimming, and an empty result becomes "npc".
     */
    private static String sanitizeCloneName(String raw) {
        String text = raw == null ? "" : raw.trim();
        String forbidden = "\\/:*?\"<>|";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length() && builder.length() < 64; i++) {
            char ch = text.charAt(i);
            builder.append(ch >= 32 && forbidden.indexOf(ch) < 0 ? ch : '_');
        }
        String clean = builder.toString().trim();
        if (clean.isBlank()) clean = "npc";
        return clean;
    }

    /**
     * Every client call below is resolved by name through clientMethod. Any failure is only logged
     * and never propagates to the packet handler.
     */
    private static void openClientDialogue(int entityId, DialogueDocument document) {
        openClientDialogue(entityId, document, ShopDocument.defaults(), false);
    }

    private static void openClientDialogue(int entityId, DialogueDocument document, ShopDocument shop, boolean shopEnabled) {
        try {
            Method method = clientMethod("openDialogueScreen",
                    int.class,
                    DialogueDocument.class,
                    ShopDocument.class,
                    boolean.class);
            method.invoke(null, entityId, document, shop, shopEnabled);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client dialogue screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void openClientRuntimeDialogue(int entityId, DialogueDocument document, FactionDialogueHoverInfo factionHover) {
        try {
            Method method = clientMethod("openRuntimeDialogueScreen",
                    int.class,
                    DialogueDocument.class,
                    FactionDialogueHoverInfo.class);
            method.invoke(null, entityId, document, factionHover);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client runtime dialogue screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void openClientShopEditor(int entityId, DialogueDocument dialogue, ShopDocument shop) {
        try {
            Method method = clientMethod("openShopEditorScreen", int.class, DialogueDocument.class, ShopDocument.class);
            method.invoke(null, entityId, dialogue, shop);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client shop editor screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void openClientShopRuntime(int entityId, ShopDocument shop, String shopTarget, String runtimeGuiJson, long serverGameTime) {
        try {
            Method method = clientMethod("openShopRuntimeScreen",
                    int.class,
                    ShopDocument.class,
                    String.class,
                    String.class,
                    long.class);
            // A null GUI JSON is passed as an empty string.
            method.invoke(null, entityId, shop, shopTarget, runtimeGuiJson == null ? "" : runtimeGuiJson, serverGameTime);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client shop runtime screen open failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientShopRuntime(int entityId, ShopDocument shop, String shopTarget, long serverGameTime) {
        try {
            Method method = clientMethod("updateShopRuntimeScreen", int.class, ShopDocument.class, String.class, long.class);
            method.invoke(null, entityId, shop, shopTarget, serverGameTime);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client shop runtime update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void closeClientRuntimeDialogue() {
        try {
            Method method = clientMethod("closeRuntimeDialogueScreen");
            method.invoke(null);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client runtime dialogue close failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientCurrencyHud(Map<String, Long> balances, List<String> definitions) {
        updateClientCurrencyHud(balances, definitions, true);
    }

    private static void updateClientCurrencyHud(Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        try {
            Method method = clientMethod("updateCurrencyHud", Map.class, List.class, boolean.class);
            method.invoke(null, balances, definitions, flashChanges);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client currency hud update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    /**
     * This overload always marks both sections as included.
     */
    private static void writeCurrencySnapshot(net.minecraft.network.FriendlyByteBuf buffer, Map<String, Long> balances, List<String> definitions, boolean flashChanges) {
        writeCurrencySnapshot(buffer, new CurrencySnapshot(balances, true, definitions, true, flashChanges));
    }

    /**
     * The field order is flash, balancesIncluded, [count, (id, amount)...], definitionsIncluded,
     * [count, json...], and readCurrencySnapshot reads it in exactly this order. A null snapshot
     * is sent as both sections included and empty, with flash off.
     */
    private static void writeCurrencySnapshot(net.minecraft.network.FriendlyByteBuf buffer, CurrencySnapshot snapshot) {
        Map<String, Long> safeBalances = snapshot == null || snapshot.balances() == null ? Map.of() : snapshot.balances();
        List<String> safeDefinitions = snapshot == null || snapshot.definitions() == null ? List.of() : snapshot.definitions();
        boolean balancesIncluded = snapshot == null || snapshot.balancesIncluded();
        boolean definitionsIncluded = snapshot == null || snapshot.definitionsIncluded();
        boolean flashChanges = snapshot != null && snapshot.flashChanges();
        buffer.writeBoolean(flashChanges);
        buffer.writeBoolean(balancesIncluded);
        if (balancesIncluded) {
            // The count is capped at 256 to match the reader, which rejects anything larger. The
            // count is written before the entries, so the loop must stop at it. Map iteration
            // order decides which entries survive the cap.
            int balanceCount = Math.min(256, safeBalances.size());
            buffer.writeInt(balanceCount);
            int written = 0;
            for (Map.Entry<String, Long> entry : safeBalances.entrySet()) {
                if (written++ >= balanceCount) break;
                writeShortString(buffer, entry.getKey(), 128);
                // A null or negative amount is sent as 0, so the client never sees a negative
                // balance.
                buffer.writeLong(entry.getValue() == null ? 0L : Math.max(0L, entry.getValue()));
            }
        }
        buffer.writeBoolean(definitionsIncluded);
        if (definitionsIncluded) {
            // The same 256 cap as balances, for the same reader limit.
            buffer.writeInt(Math.min(256, safeDefinitions.size()));
            for (int i = 0; i < safeDefinitions.size() && i < 256; i++) {
                writeJsonString(buffer, safeDefinitions.get(i));
            }
        }
    }

    /**
     * A count outside 0..256 throws instead of allocating. A repeated id overwrites the earlier
     * amount but keeps the earlier position in the LinkedHashMap.
     */
    private static CurrencySnapshot readCurrencySnapshot(net.minecraft.network.FriendlyByteBuf buffer) {
        boolean flashChanges = buffer.readBoolean();
        Map<String, Long> balances = new java.util.LinkedHashMap<>();
        boolean balancesIncluded = buffer.readBoolean();
        if (balancesIncluded) {
            int size = buffer.readInt();
            if (size < 0 || size > 256) {
                throw new IllegalArgumentException("Invalid currency snapshot size: " + size);
            }
            for (int i = 0; i < size; i++) {
                String id = readShortString(buffer, 128);
                long value = Math.max(0L, buffer.readLong());
                balances.put(id, value);
            }
        }
        List<String> definitions = new ArrayList<>();
        boolean definitionsIncluded = buffer.readBoolean();
        if (definitionsIncluded) {
            int definitionCount = buffer.readInt();
            if (definitionCount < 0 || definitionCount > 256) {
                throw new IllegalArgumentException("Invalid currency definition snapshot size: " + definitionCount);
            }
            for (int i = 0; i < definitionCount; i++) {
                definitions.add(readJsonString(buffer));
            }
        }
        return new CurrencySnapshot(balances, balancesIncluded, definitions, definitionsIncluded, flashChanges);
    }

    /**
     * The included flags let a packet carry only balances or only definitions; an excluded section
     * is read back as empty.
     */
    private record CurrencySnapshot(Map<String, Long> balances, boolean balancesIncluded, List<String> definitions, boolean definitionsIncluded, boolean flashChanges) {
    }

    private static void updateClientServerJsonList(String kind, List<String> entries) {
        try {
            Method method = clientMethod("receiveServerJsonList", String.class, List.class);
            method.invoke(null, kind, entries);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client server json list update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientServerJsonData(String kind, String path, String json) {
        try {
            Method method = clientMethod("receiveServerJsonData", String.class, String.class, String.class);
            method.invoke(null, kind, path, json);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client server json data update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        try {
            Method method = clientMethod("receiveServerJsonLoadResult",
                    long.class,
                    String.class,
                    String.class,
                    boolean.class,
                    String.class,
                    String.class);
            method.invoke(null, requestId, kind, path, success, json, message);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client server JSON load result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        try {
            Method method = clientMethod("receiveServerJsonSaveResult",
                    long.class,
                    String.class,
                    String.class,
                    boolean.class,
                    String.class);
            method.invoke(null, requestId, kind, path, success, message);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client server JSON save result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientNpcBasicData(int entityId, String json) {
        try {
            Method method = clientMethod("receiveNpcBasicData", int.class, String.class);
            method.invoke(null, entityId, json);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client NPC basic data update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientNpcCloneList(List<String> entries) {
        try {
            Method method = clientMethod("receiveNpcCloneList", List.class);
            method.invoke(null, entries);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client NPC clone list update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientApplyBindingStates(int entityId, List<ApplyBindingState> states) {
        try {
            Method method = clientMethod("receiveApplyBindingStates", int.class, List.class);
            method.invoke(null, entityId, states);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client apply binding state update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }

    private static void updateClientEditorActionResult(long requestId, int entityId, String editorId, String actionId, String targetId, boolean success, String message, List<ApplyBindingState> states) {
        try {
            Method method = clientMethod("receiveEditorActionResult",
                    long.class,
                    int.class,
                    String.class,
                    String.class,
                    String.class,
                    boolean.class,
                    String.class,
                    List.class);
            method.invoke(null, requestId, entityId, editorId, actionId, targetId, success, message, states);
        } catch (Throwable t) {
            LorvifenGameEditorMod.log("client editor action result update failed: " + t.getClass().getName() + ": " + t.getMessage());
        }
    }
}
