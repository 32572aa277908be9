package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.client.compat.DrmScreen;
import net.minecraft.network.chat.Component;

/**
 * Base of the editor screens. Each editor joins the back/forward history when it is opened,
 * unless it records its place itself.
 */
public abstract class LorvifenEditorScreen extends DrmScreen {
    protected LorvifenEditorScreen(Component title) {
        super(title);
    }

    /**
     * Editors that register with EditorNavigation on their own (for example through the
     * navigation buttons) return false.
     */
    protected boolean recordsNavigationOnAdded() {
        return true;
    }

    @Override
    public void added() {
        super.added();
        if (recordsNavigationOnAdded()) EditorNavigation.arrived(this);
    }
}
