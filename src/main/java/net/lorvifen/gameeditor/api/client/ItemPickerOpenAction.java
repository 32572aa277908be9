package net.lorvifen.gameeditor.api.client;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

/** Opens an item picker over a parent screen and reports the chosen item id. */
@FunctionalInterface
public interface ItemPickerOpenAction {
    /**
     * The chosen item id is delivered through consumer rather than returned.
     */
    void open(Screen parent, String itemId, Consumer<String> consumer);
}
