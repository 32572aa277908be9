package net.lorvifen.gameeditor.api.client;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

/**
 * Host services supplied to an extension Config tab.
 */
public interface LorvifenConfigTabContext {
    int panelX();

    int panelY();

    int panelWidth();

    int panelHeight();

    int contentX();

    int contentY();

    int contentWidth();

    int contentHeight();

    Font font();

    Path gameDirectory();

    Button addButton(int x, int y, int width, String label, Button.OnPress onPress);

    Button addSwitch(int x, int y, int width, String label, boolean selected,
            Button.OnPress onPress);

    /**
     * Adds a host-owned text field.
     */
    default EditBox addTextField(int x, int y, int width, String value, int maxLength,
            Consumer<String> valueChanged) {
        // A host that does not override this throws UnsupportedOperationException. Extensions that
        // must run on such hosts need to catch it.
        throw new UnsupportedOperationException(
                "Core config text fields require the updated Core");
    }

    /**
     * Adds a host-owned visual choice button with a caller-supplied preview renderer
     * and action.
     */
    default Button addFrameChoice(int x, int y, int width, int height, String ariaLabel,
            BooleanSupplier selected, Consumer<GuiGraphicsExtractor> previewRenderer,
            Button.OnPress onPress) {
        // Throws like addTextField when not overridden. The addHelpRegion and setContentHeight
        // defaults below instead do nothing, with no error.
        throw new UnsupportedOperationException(
                "Core config frame choices require the updated Core");
    }

    /**
     * Registers a hover explanation for a region.
     */
    default void addHelpRegion(int x, int y, int width, int height, String title,
            String description) {
    }

    /**
     * Declares the full content height of the tab.
     */
    default void setContentHeight(int contentHeight) {
    }

    void setStatus(String message);

    void rebuild();
}
