/*
 * Describes an extension config tab: a normalized id, a title that defaults to the id, a sort
 * order and a required factory. create calls the factory on every use.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.Locale;
import java.util.function.Supplier;

public record LorvifenConfigTabDescriptor(String id, String title, int sortOrder,
        Supplier<LorvifenConfigTab> factory) {
    public LorvifenConfigTabDescriptor {
        id = normalizeId(id);
        title = title == null || title.isBlank() ? id : title.trim();
        if (factory == null) {
            throw new IllegalArgumentException("config tab factory is null");
        }
    }

    public LorvifenConfigTab create() {
        LorvifenConfigTab tab = factory.get();
        // A null from the factory is replaced by an empty tab, which relies on every
        // LorvifenConfigTab method having a default.
        return tab == null ? new LorvifenConfigTab() {
        } : tab;
    }

    private static String normalizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // For example, " My Tab" becomes "my_tab".
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("config tab id is blank");
        }
        return clean;
    }
}
