/*
 * Describes one editor workspace variant: its id, translatable title and subtitle with fallback
 * text, an optional fixed GUI type, and the keys for its draft and import list. Two presets are
 * provided. The compact constructor turns null fields into empty strings and trims them.
 * acceptsGuiType then uses the stored fixed type to decide which layout types the workspace will
 * open.
 */
package net.lorvifen.gameeditor.client;

import net.lorvifen.gameeditor.layout.LayoutStorageResolver;

record GuiMakerWorkspaceProfile(
        String editorId,
        String titleKey,
        String titleFallback,
        String subtitleKey,
        String subtitleFallback,
        String fixedGuiType,
        String draftKey,
        String importListKind) {
    static final GuiMakerWorkspaceProfile GUI_MAKER = new GuiMakerWorkspaceProfile(
            "gui_maker",
            "lorvifen.gui_maker.title", "Lorvifen RPG Maker - GUI Maker",
            "lorvifen.gui_maker.subtitle", "Native GUI layout editor",
            "", "guiMakerDraft", "gui_maker_index");

    static final GuiMakerWorkspaceProfile TOOLTIP_MAKER = new GuiMakerWorkspaceProfile(
            "tooltip_maker",
            "lorvifen.tooltip_maker.title", "Lorvifen RPG Maker - Tooltip Maker",
            "lorvifen.tooltip_maker.subtitle", "Item tooltip layout and presentation editor",
            "tooltip",
            "tooltipMakerDraft", "tooltip_gui_index");

    GuiMakerWorkspaceProfile {
        editorId = clean(editorId);
        titleKey = clean(titleKey);
        titleFallback = titleFallback == null ? "" : titleFallback.trim();
        subtitleKey = clean(subtitleKey);
        subtitleFallback = subtitleFallback == null ? "" : subtitleFallback.trim();
        // A blank type is stored as "", so fixedPurpose() is false. Any other type goes through
        // the same normalizeGuiType as acceptsGuiType, so the equals comparison below compares
        // like with like.
        fixedGuiType = fixedGuiType == null || fixedGuiType.isBlank()
                ? "" : LayoutStorageResolver.normalizeGuiType(fixedGuiType);
        draftKey = clean(draftKey);
        importListKind = clean(importListKind);
    }

    boolean fixedPurpose() { return !this.fixedGuiType.isBlank(); }

    boolean acceptsGuiType(String value) {
        String type = LayoutStorageResolver.normalizeGuiType(value);
        // A fixed profile accepts only its own type. An open profile accepts any type except one
        // that normalizes to "tooltip", which leaves tooltips to TOOLTIP_MAKER.
        return fixedPurpose()
                ? this.fixedGuiType.equals(type)
                : !"tooltip".equals(type);
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
