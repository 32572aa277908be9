/*
 * Inspector field kinds; only INTEGER and BOOLEAN defaults become non-text JSON values.
 */
package net.lorvifen.gameeditor.api;

public enum GuiInspectorFieldKind {
    TEXT,
    INTEGER,
    BOOLEAN,
    COLOR,
    ASSET,
    ITEM,
    SELECT
}
