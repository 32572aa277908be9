/*
 * Describes one kind of editor GUI: display text, list order, default ids and file name, storage
 * location, surface kind, stage size and a starting layout JSON. The nested builder gathers raw
 * values, and the private constructor cleans them once, so every getter returns a settled value.
 * The layout JSON is copied on the way in and on every read. This keeps instances unchanged and
 * their equality and hash stable for the registry's duplicate checks.
 */
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

import net.lorvifen.gameeditor.layout.LayoutDomain;
import net.lorvifen.gameeditor.layout.LayoutModeProfile;
import net.lorvifen.gameeditor.layout.LayoutSurfaceKind;

/**
 * 外部から追加できるエディタGUI種別定義。
 *
 * <p>{@code sortOrder} は小さいほど上に表示されます。未指定は1000です。
 * {@code selectable=false} にした種別は選択可能な一覧に表示されません。</p>
 */
public final class GuiTypeDescriptor {
    private final String id;
    private final String title;
    private final String description;
    private final int sortOrder;
    private final String defaultId;
    private final String defaultFileName;
    private final String storageKind;
    private final String displayRoot;
    private final LayoutSurfaceKind surfaceKind;
    private final int defaultStageWidth;
    private final int defaultStageHeight;
    private final boolean selectable;
    private final JsonObject defaultLayout;

    /**
     * Each blank or null builder value falls back here. The title falls back to the normalized id,
     * defaultId to that id with ':' replaced by '_', the file name to defaultId, and both storage
     * strings to "gui". The order matters because later fallbacks read id and defaultId.
     */
    private GuiTypeDescriptor(Builder builder) {
        this.id = LayoutDomain.normalizeGuiType(builder.id);
        this.title = cleanOr(builder.title, id);
        this.description = builder.description == null ? "" : builder.description.trim();
        this.sortOrder = builder.sortOrder;
        // For an id that normalizes to "mod:shop", defaultId becomes "mod_shop" and the file name
        // becomes "mod_shop.json".
        this.defaultId = cleanOr(builder.defaultId, id.replace(':', '_'));
        this.defaultFileName = normalizeFileName(cleanOr(builder.defaultFileName, defaultId));
        this.storageKind = cleanOr(builder.storageKind, "gui");
        this.displayRoot = cleanOr(builder.displayRoot, "gui");
        this.surfaceKind = builder.surfaceKind == null ? LayoutSurfaceKind.SCREEN_GUI : builder.surfaceKind;
        // Sizes below 16 are raised to 16, so 0 becomes 16 while 800 stays 800.
        this.defaultStageWidth = Math.max(16, builder.defaultStageWidth);
        this.defaultStageHeight = Math.max(16, builder.defaultStageHeight);
        this.selectable = builder.selectable;
        // Copied again so descriptors built from the same builder never share one JsonObject.
        this.defaultLayout = builder.defaultLayout == null ? new JsonObject() : builder.defaultLayout.deepCopy();
    }

    public static Builder builder(String id, String title) {
        return new Builder(id, title);
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public int sortOrder() {
        return sortOrder;
    }

    public String defaultId() {
        return defaultId;
    }

    public String defaultFileName() {
        return defaultFileName;
    }

    public String storageKind() {
        return storageKind;
    }

    public String displayRoot() {
        return displayRoot;
    }

    public LayoutSurfaceKind surfaceKind() {
        return surfaceKind;
    }

    public int defaultStageWidth() {
        return defaultStageWidth;
    }

    public int defaultStageHeight() {
        return defaultStageHeight;
    }

    public boolean selectable() {
        return selectable;
    }

    /**
     * Returns a new copy on each call, so editing the result leaves this descriptor and its hash
     * unchanged.
     */
    public JsonObject defaultLayout() {
        return defaultLayout.deepCopy();
    }

    /**
     * Builds a fresh profile on each call from the stored fields; the domain comes from
     * LayoutDomain.fromGuiType applied to the normalized id.
     */
    public LayoutModeProfile layoutProfile() {
        return new LayoutModeProfile(surfaceKind, LayoutDomain.fromGuiType(id), id,
                defaultId, defaultFileName, storageKind, displayRoot);
    }

    /**
     * Compares every field, including the layout JSON by content, so two separately built
     * descriptors with the same settings count as the same registration.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GuiTypeDescriptor value)) {
            return false;
        }
        return sortOrder == value.sortOrder
                && defaultStageWidth == value.defaultStageWidth
                && defaultStageHeight == value.defaultStageHeight
                && selectable == value.selectable
                && id.equals(value.id)
                && title.equals(value.title)
                && description.equals(value.description)
                && defaultId.equals(value.defaultId)
                && defaultFileName.equals(value.defaultFileName)
                && storageKind.equals(value.storageKind)
                && displayRoot.equals(value.displayRoot)
                && surfaceKind == value.surfaceKind
                && defaultLayout.equals(value.defaultLayout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, description, sortOrder, defaultId,
                defaultFileName, storageKind, displayRoot, surfaceKind, defaultStageWidth,
                defaultStageHeight, selectable, defaultLayout);
    }

    /**
     * Trims value; null, empty or whitespace-only input yields fallback.
     */
    private static String cleanOr(String value, String fallback) {
        String clean = value == null ? "" : value.trim();
        return clean.isBlank() ? fallback : clean;
    }

    /**
     * Keeps only the last path segment, turns characters other than letters, digits, '_', '.' and
     * '-' into '_', and appends ".json" unless the name already ends with it in any case. Example:
     * "ui\\My Menu" becomes "My_Menu.json", while "Menu.JSON" is kept as is.
     */
    private static String normalizeFileName(String value) {
        String clean = value.replace('\\', '/');
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) {
            clean = clean.substring(slash + 1);
        }
        clean = clean.replaceAll("[^A-Za-z0-9_.-]", "_");
        if (!clean.toLowerCase(Locale.ROOT).endsWith(".json")) {
            clean = clean + ".json";
        }
        return clean;
    }

    /**
     * Holds raw, uncleaned values; the defaults are sortOrder 1000, an 800 by 450 stage, storage
     * "gui", the screen-GUI surface and selectable true. Setters return this for chaining and may
     * be called in any order before build.
     */
    public static final class Builder {
        private final String id;
        private final String title;
        private String description = "";
        private int sortOrder = 1000;
        private String defaultId = "";
        private String defaultFileName = "";
        private String storageKind = "gui";
        private String displayRoot = "gui";
        private LayoutSurfaceKind surfaceKind = LayoutSurfaceKind.SCREEN_GUI;
        private int defaultStageWidth = 800;
        private int defaultStageHeight = 450;
        private boolean selectable = true;
        private JsonObject defaultLayout = new JsonObject();

        private Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder description(String value) { description = value; return this; }
        public Builder sortOrder(int value) { sortOrder = value; return this; }
        public Builder defaults(String id, String fileName) { defaultId = id; defaultFileName = fileName; return this; }
        public Builder storage(String kind, String root) { storageKind = kind; displayRoot = root; return this; }
        public Builder surface(LayoutSurfaceKind value) { surfaceKind = value; return this; }
        public Builder stage(int width, int height) { defaultStageWidth = width; defaultStageHeight = height; return this; }
        public Builder selectable(boolean value) { selectable = value; return this; }
        /**
         * A null value resets to an empty object; otherwise a copy is stored, so the caller may
         * keep changing its own object.
         */
        public Builder defaultLayout(JsonObject value) { defaultLayout = value == null ? new JsonObject() : value.deepCopy(); return this; }

        /**
         * Each call yields an independent descriptor, so the builder can be changed and built
         * again.
         */
        public GuiTypeDescriptor build() {
            return new GuiTypeDescriptor(this);
        }
    }
}
