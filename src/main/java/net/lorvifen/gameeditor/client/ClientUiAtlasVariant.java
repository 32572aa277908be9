package net.lorvifen.gameeditor.client;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/**
 * Built-in UI atlas textures, resolvable by id, file name or sprite sheet identifier.
 */
public enum ClientUiAtlasVariant {
    CLASSIC("classic", "drm_ui_1.png", "Classic"),
    FORGE_2("forge_2", "drm_ui_2.png", "Forge 2"),
    FORGE_3("forge_3", "drm_ui_3.png", "Forge 3"),
    FORGE_4("forge_4", "drm_ui_4.png", "Forge 4");

    public static final ClientUiAtlasVariant DEFAULT = CLASSIC;
    private static final String RESOURCE_PREFIX = "textures/gui/";

    private final String id;
    private final String fileName;
    private final String fallbackName;
    private final Identifier location;

    ClientUiAtlasVariant(String id, String fileName, String fallbackName) {
        this.id = id;
        this.fileName = fileName;
        this.fallbackName = fallbackName;
        this.location = Identifier.fromNamespaceAndPath(
                "lorvifen_rpg_maker",
                RESOURCE_PREFIX + fileName
        );
    }

    public String id() { return id; }
    public String fallbackName() { return fallbackName; }
    public Identifier location() { return location; }
    public String spriteSheet() { return location.toString(); }

    /**
     * Cycles in declaration order and wraps from FORGE_4 back to CLASSIC, so reordering constants
     * changes the cycle.
     */
    public ClientUiAtlasVariant next() {
        ClientUiAtlasVariant[] variants = values();
        return variants[(ordinal() + 1) % variants.length];
    }

    /**
     * The input is trimmed and lowercased, then matched against the id, the file name or the full
     * identifier. For example, "lorvifen_rpg_maker:textures/gui/drm_ui_2.png" gives FORGE_2. Null or
     * unknown input gives DEFAULT.
     */
    public static ClientUiAtlasVariant from(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (ClientUiAtlasVariant variant : values()) {
            if (variant.id.equals(clean)
                    || variant.fileName.equals(clean)
                    || variant.spriteSheet().equals(clean)) {
                return variant;
            }
        }
        return DEFAULT;
    }
}
