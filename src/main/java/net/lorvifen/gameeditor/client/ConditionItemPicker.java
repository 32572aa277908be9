/*
 * Forwards item-picker requests to the client API, passing the owner screen, current value and
 * result callback through unchanged.
 */
package net.lorvifen.gameeditor.client;

import java.util.function.Consumer;

import net.lorvifen.gameeditor.api.client.LorvifenRpgMakerClientApi;
import net.minecraft.client.gui.screens.Screen;

final class ConditionItemPicker {
    static void open(Screen owner, String current, Consumer<String> response) {
        LorvifenRpgMakerClientApi.openItemPicker(owner, current, response);
    }

    /**
     * Private constructor stops instantiation, so the class is used only through its static
     * method.
     */
    private ConditionItemPicker() { }
}
