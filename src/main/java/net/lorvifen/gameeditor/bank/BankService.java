package net.lorvifen.gameeditor.bank;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.LorvifenPersistentData;
import net.lorvifen.gameeditor.ServerJsonStorage;
import net.lorvifen.gameeditor.compat.DrmMinecraft;
import net.lorvifen.gameeditor.compat.DrmNbt;
import net.lorvifen.gameeditor.currency.BankBalanceStorage;
import net.lorvifen.gameeditor.currency.BankerStorage;
import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.dialogue.DialogueNodeGui;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Banks are JSON documents of the server kind "bank" ({"type": "bank", "name", "text", "gui"}),
 * bound to a banker NPC by path. Opening one shows the player a dialogue view of it: the bank's
 * text with the player's wallet and bank balances, in the bank's GUI, whose
 * bank_deposit_button and bank_withdraw_button elements move money through BankBalanceStorage.
 */
public final class BankService {
    public static final String JSON_KIND = "bank";
    public static final String KEY_PATH = "lorvifen_rpg_maker.bank.path";
    private static final String VIEW_NODE = "bank";
    /** The banker each player has a bank open at, until logout. */
    private static final Map<UUID, UUID> OPEN = new HashMap<>();

    private BankService() {
    }

    /** The bank path bound to the NPC, or "" when it has none. */
    public static String binding(LivingEntity npc) {
        if (npc == null) return "";
        CompoundTag tag = LorvifenPersistentData.get(npc);
        // Normalized again on read, so a stored path that now fails the rules reads as unbound.
        return DrmNbt.contains(tag, KEY_PATH, Tag.TAG_STRING) ? normalize(tag.getStringOr(KEY_PATH, "")) : "";
    }

    /** A path that normalizes to blank removes the binding. */
    public static void bind(LivingEntity npc, String path) {
        if (npc == null) return;
        String clean = normalize(path);
        if (clean.isBlank()) {
            clear(npc);
            return;
        }
        LorvifenPersistentData.get(npc).putString(KEY_PATH, clean);
    }

    public static void clear(LivingEntity npc) {
        if (npc != null) LorvifenPersistentData.get(npc).remove(KEY_PATH);
    }

    /**
     * "\\banks\\main" becomes "banks/main.json". Paths with ".." or ":", or longer than 256
     * before ".json" is added, come back blank.
     */
    public static String normalize(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        if (clean.isBlank() || clean.contains("..") || clean.contains(":") || clean.length() > 256) return "";
        return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /** The bank document in the text, or null unless it is a JSON object of type "bank". */
    public static JsonObject document(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            if (parsed == null || !parsed.isJsonObject()) return null;
            JsonObject root = parsed.getAsJsonObject();
            return JSON_KIND.equals(DialogueDocument.string(root, "type", "")) ? root : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Shows the NPC's bound bank. False, with nothing sent, when the NPC has no bank; false with a
     * notice when it is not a banker or its bank cannot be read.
     */
    public static boolean open(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null) return false;
        String path = binding(npc);
        if (path.isBlank()) return false;
        if (!BankerStorage.isBanker(npc)) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] target is not a banker."), false);
            return false;
        }
        JsonObject bank;
        try {
            bank = document(ServerJsonStorage.load(JSON_KIND, path));
        } catch (IOException | RuntimeException ignored) {
            bank = null;
        }
        if (bank == null) {
            DrmMinecraft.message(player, LorvifenGameEditorText.literal("[system] bank JSON is missing or invalid: " + path), false);
            return false;
        }
        OPEN.put(player.getUUID(), npc.getUUID());
        BankNetwork.sendOpen(player, npc.getId(), view(player, npc, bank));
        return true;
    }

    public static void release(ServerPlayer player) {
        if (player != null) OPEN.remove(player.getUUID());
    }

    /**
     * One dialogue node titled with the bank name, its text followed by a line per enabled
     * currency, and no choices. A "gui" that names a dialogue layout (a dialog and a choice
     * element, plus the bank buttons) is sent inline; otherwise the default dialogue GUI is used.
     */
    private static DialogueDocument view(ServerPlayer player, LivingEntity npc, JsonObject bank) {
        StringBuilder text = new StringBuilder(DialogueDocument.string(bank, "text", ""));
        for (CurrencyDefinition definition : CurrencyStorage.all()) {
            if (definition == null || !definition.enabled()) continue;
            long wallet;
            long banked;
            try {
                wallet = CurrencyBalanceStorage.getBalance(player, definition.id());
                banked = BankBalanceStorage.getBalance(player, npc, definition.id());
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (text.length() > 0) text.append('\n');
            String name = definition.name().isBlank() ? definition.id() : definition.name();
            text.append(name).append(": wallet ").append(wallet).append(" / bank ").append(banked);
        }
        JsonObject node = new JsonObject();
        node.addProperty("type", "general");
        node.addProperty("title", DialogueDocument.string(bank, "name", ""));
        node.addProperty("text", text.toString());
        node.add("choice", new JsonArray());
        JsonObject payload = new JsonObject();
        payload.addProperty("nodeName", VIEW_NODE);
        payload.add("node", node);
        JsonObject gui = gui(DialogueDocument.string(bank, "gui", ""));
        if (gui != null) payload.add("gui", gui);
        DialogueDocument view = DialogueDocument.fromJson(true, payload.toString());
        view.root().addProperty("current", VIEW_NODE);
        return view;
    }

    private static JsonObject gui(String path) {
        if (path == null || path.isBlank()) return null;
        try {
            return DialogueNodeGui.parseLayout(ServerJsonStorage.load("gui", path));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
