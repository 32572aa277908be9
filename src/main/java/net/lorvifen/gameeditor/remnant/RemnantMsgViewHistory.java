/*
 * Saved world data that records which message keys each player has claimed, as a set of player and
 * key pairs. The set is kept in the overworld's data storage, so one history covers all
 * dimensions. A call to claim reports whether a pair is new and marks the data dirty for saving
 * only in that case. The load and save methods convert between the set and a Receipts list of
 * compound tags.
 */
package net.lorvifen.gameeditor.remnant;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.gameeditor.compat.DrmNbt;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RemnantMsgViewHistory extends SavedData {
    private static final String DATA_NAME = "lorvifen_rpg_maker_remnant_view_history";
    /**
     * The codec maps a compound tag through load on read and through save into a fresh tag on
     * write.
     */
    private static final SavedDataType<RemnantMsgViewHistory> FACTORY = new SavedDataType<>(Identifier.withDefaultNamespace(DATA_NAME), RemnantMsgViewHistory::new, CompoundTag.CODEC.xmap(RemnantMsgViewHistory::load, value -> value.save(new CompoundTag())), null);
    /**
     * Record equality deduplicates pairs, and LinkedHashSet keeps them in claim order for saving.
     */
    private final Set<Receipt> receipts = new LinkedHashSet<>();

    private record Receipt(UUID player, String message) { }
    public static RemnantMsgViewHistory get(ServerPlayer player) { return player.level().getServer().overworld().getDataStorage().computeIfAbsent(FACTORY); }
    /**
     * File sources are trimmed, given forward slashes and lowercased, so " Msgs\\Intro.JSON "
     * becomes "file:msgs/intro.json"; a blank source gives "definition:" plus the definition id.
     */
    public static String messageKey(String source, RemnantMsgDefinition definition) { String path = source == null ? "" : source.trim().replace('\\', '/').toLowerCase(Locale.ROOT); return path.isBlank() ? "definition:" + definition.id() : "file:" + path; }

    public boolean claim(UUID player, String message) {
        // Returns false for a null player, a null or blank key, or a pair already present; only a
        // new pair marks the data dirty.
        if (player == null || message == null || message.isBlank() || !receipts.add(new Receipt(player, message))) return false;
        this.setDirty();
        return true;
    }

    public static RemnantMsgViewHistory load(CompoundTag tag) {
        RemnantMsgViewHistory history = new RemnantMsgViewHistory();
        if (tag == null) return history;
        // Only compound entries (type 10) are read; entries without a Player UUID or with a blank
        // Message are skipped.
        for (Tag value : DrmNbt.list(tag, "Receipts", 10)) {
            if (!(value instanceof CompoundTag receipt) || !DrmNbt.hasUuid(receipt, "Player")) continue;
            String message = receipt.getStringOr("Message", "");
            if (!message.isBlank()) history.receipts.add(new Receipt(DrmNbt.uuid(receipt, "Player"), message));
        }
        return history;
    }

    /**
     * The registries argument is ignored; output is identical to save(tag).
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { return save(tag); }
    public CompoundTag save(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (Receipt receipt : receipts) {
            CompoundTag entry = new CompoundTag();
            DrmNbt.putUuid(entry, "Player", receipt.player());
            entry.putString("Message", receipt.message());
            entries.add(entry);
        }
        tag.put("Receipts", entries);
        return tag;
    }
}
