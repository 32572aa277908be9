/*
 * Opens the shared GUI maker screen with the tooltip maker profile, from an entity and document or
 * from an open request.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.api.client.GuiMakerOpenRequest;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;

final class TooltipMakerScreen extends GuiMakerScreen {
    TooltipMakerScreen(int entityId, DialogueDocument document) {
        super(entityId, document, GuiMakerWorkspaceProfile.TOOLTIP_MAKER);
    }

    TooltipMakerScreen(GuiMakerOpenRequest request) {
        super(request, GuiMakerWorkspaceProfile.TOOLTIP_MAKER);
    }
}
