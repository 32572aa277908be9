package net.lorvifen.gameeditor.api.client;

/** Result returned by the item/NBT picker. */
public record ItemPickerSelection(String itemId, String nbt, int count) {
    public ItemPickerSelection {
        itemId = itemId == null ? "" : itemId;
        nbt = nbt == null ? "" : nbt;
        // Null id and NBT become empty, and a count below 1 becomes 1.
        count = Math.max(1, count);
    }
}
