/*
 * Immutable description of a placeable GUI component: a normalized id, the GUI types it is offered
 * in, display text, sort order, section, a default JSON element and inspector fields. The
 * constructor normalizes every input, so the registry compares clean values; the Builder collects
 * the same values with defaults and hands them to that constructor. defaultElement merges the
 * stored JSON with each inspector field's default, while guiTypes, isAvailableFor and overlaps all
 * read the comma-separated GUI type string.
 */
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class GuiComponentType {
    /**
     * Wildcard GUI type meaning the component is offered in every GUI type.
     */
    public static final String ANY_GUI_TYPE = "*";

    private final String id;
    private final String guiType;
    private final String label;
    private final String description;
    private final int sortOrder;
    private final String section;
    private final JsonObject defaultElement;
    private final List<GuiInspectorField> inspectorFields;
    private final boolean singleton;
    private final boolean buttonLike;

    public GuiComponentType(String id, String guiType, String label, String description, int sortOrder) {
        // Short form: section OTHER, empty default element, no inspector fields, neither singleton
        // nor button-like.
        this(id, guiType, label, description, sortOrder, "OTHER", new JsonObject(), List.of(), false, false);
    }

    public GuiComponentType(
            String id,
            String guiType,
            String label,
            String description,
            int sortOrder,
            String section,
            JsonObject defaultElement,
            List<GuiInspectorField> inspectorFields,
            boolean singleton,
            boolean buttonLike
    ) {
        // normalizeId throws on a null or blank id, so construction fails instead of storing an
        // empty id.
        this.id = normalizeId(id);
        this.guiType = normalizeGuiTypes(guiType);
        // A missing label falls back to the normalized id, for example "quest_log".
        this.label = label == null || label.isBlank() ? this.id : label.trim();
        this.description = description == null ? "" : description.trim();
        this.sortOrder = sortOrder;
        this.section = section == null || section.isBlank() ? "OTHER" : section.trim();
        // Gson's deepCopy keeps later changes to the caller's object from reaching this type.
        this.defaultElement = defaultElement == null ? new JsonObject() : defaultElement.deepCopy();
        List<GuiInspectorField> fields = inspectorFields == null ? List.of() : inspectorFields;
        // Null fields are dropped and the rest ordered by sortOrder, then key, giving the
        // inspector a fixed order in an unmodifiable list.
        this.inspectorFields = fields.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(GuiInspectorField::sortOrder).thenComparing(GuiInspectorField::key))
                .toList();
        this.singleton = singleton;
        this.buttonLike = buttonLike;
    }

    public static Builder builder(String id, String guiType, String label) {
        return new Builder(id, guiType, label);
    }

    public String id() {
        return id;
    }

    public String guiType() {
        return guiType;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    public int sortOrder() {
        return sortOrder;
    }

    public String section() {
        return section;
    }

    public JsonObject defaultElement() {
        // Works on a copy, so callers can edit the result without touching the stored default.
        JsonObject result = defaultElement.deepCopy();
        for (GuiInspectorField field : inspectorFields) {
            // Keys already present in the stored default win over the field's default.
            if (result.has(field.key())) {
                continue;
            }
            switch (field.kind()) {
                // A default that does not parse as an integer falls back to minValue, so "abc"
                // with range 0 to 10 gives 0.
                case INTEGER -> result.addProperty(field.key(), parseInt(field.defaultValue(), field.minValue()));
                // Boolean.parseBoolean gives true only for "true", ignoring case, and false for
                // anything else.
                case BOOLEAN -> result.addProperty(field.key(), Boolean.parseBoolean(field.defaultValue()));
                // Text, colour, asset, item and select fields store their default string
                // unchanged.
                default -> result.addProperty(field.key(), field.defaultValue());
            }
        }
        return result;
    }

    public List<GuiInspectorField> inspectorFields() {
        return inspectorFields;
    }

    public boolean singleton() {
        return singleton;
    }

    public boolean buttonLike() {
        return buttonLike;
    }

    public boolean isAvailableFor(String activeGuiType) {
        // The requested type is normalized like stored tokens, so a blank request becomes
        // "dialogue".
        String active = normalizeGuiTypeToken(activeGuiType);
        return guiTypes().contains(ANY_GUI_TYPE) || guiTypes().contains(active);
    }

    public boolean overlaps(GuiComponentType other) {
        // Types with different ids never clash, whatever their GUI types.
        if (other == null || !id.equals(other.id)) {
            return false;
        }
        Set<String> left = guiTypes();
        Set<String> right = other.guiTypes();
        // A wildcard on either side covers every GUI type, so it overlaps any type with the same
        // id.
        if (left.contains(ANY_GUI_TYPE) || right.contains(ANY_GUI_TYPE)) {
            return true;
        }
        return left.stream().anyMatch(right::contains);
    }

    public Set<String> guiTypes() {
        Set<String> result = new LinkedHashSet<>();
        // Re-splits the stored string on each call; Set.copyOf returns an unmodifiable set.
        for (String token : guiType.split(",")) {
            if (!token.isBlank()) {
                result.add(token.trim());
            }
        }
        return Set.copyOf(result);
    }

    public static String normalizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("GUI component id is blank");
        }
        return clean;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GuiComponentType value)) {
            return false;
        }
        // Compares every field, so the registry treats a re-registration as a duplicate only when
        // all of them match.
        return sortOrder == value.sortOrder
                && singleton == value.singleton
                && buttonLike == value.buttonLike
                && id.equals(value.id)
                && guiType.equals(value.guiType)
                && label.equals(value.label)
                && description.equals(value.description)
                && section.equals(value.section)
                && defaultElement.equals(value.defaultElement)
                && inspectorFields.equals(value.inspectorFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, guiType, label, description, sortOrder, section, defaultElement, inspectorFields, singleton, buttonLike);
    }

    private static String normalizeGuiTypes(String value) {
        // Only a lone "*" stays a wildcard; inside a list it is normalized to "_" like any other
        // disallowed character.
        if (value == null || value.isBlank() || ANY_GUI_TYPE.equals(value.trim())) {
            return ANY_GUI_TYPE;
        }

        Set<String> values = new LinkedHashSet<>();
        for (String part : value.split(",")) {
            // Duplicates collapse while first-seen order stays: "Shop,shop,,Quest" gives
            // "shop,dialogue,quest", the empty piece becoming "dialogue".
            values.add(normalizeGuiTypeToken(part));
        }
        return String.join(",", values);
    }

    private static String normalizeGuiTypeToken(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        return clean.isBlank() ? "dialogue" : clean;
    }

    private static int parseInt(String value, int fallback) {
        // Null, non-numeric or out-of-int-range text returns the fallback.
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public static final class Builder {
        private final String id;
        private final String guiType;
        private final String label;
        /**
         * Builder defaults: empty description, sort order 1000, section OTHER, no fields, neither
         * flag set.
         */
        private String description = "";
        private int sortOrder = 1000;
        private String section = "OTHER";
        private JsonObject defaultElement = new JsonObject();
        private final List<GuiInspectorField> inspectorFields = new ArrayList<>();
        private boolean singleton;
        private boolean buttonLike;

        private Builder(String id, String guiType, String label) {
            this.id = id;
            this.guiType = guiType;
            this.label = label;
        }

        public Builder description(String value) {
            this.description = value;
            return this;
        }

        public Builder sortOrder(int value) {
            this.sortOrder = value;
            return this;
        }

        public Builder section(String value) {
            this.section = value;
            return this;
        }

        public Builder defaultElement(JsonObject value) {
            // Copied here and copied again by the constructor.
            this.defaultElement = value == null ? new JsonObject() : value.deepCopy();
            return this;
        }

        public Builder inspectorField(GuiInspectorField value) {
            if (value != null) {
                inspectorFields.add(value);
            }
            return this;
        }

        public Builder inspectorFields(List<GuiInspectorField> values) {
            if (values != null) {
                // Adds to fields collected earlier instead of replacing them; nulls are skipped.
                values.stream().filter(Objects::nonNull).forEach(inspectorFields::add);
            }
            return this;
        }

        public Builder singleton(boolean value) {
            this.singleton = value;
            return this;
        }

        public Builder buttonLike(boolean value) {
            this.buttonLike = value;
            return this;
        }

        /**
         * Values pass through unnormalized; the constructor trims, sorts and validates, so build
         * throws on a blank id.
         */
        public GuiComponentType build() {
            return new GuiComponentType(
                    id,
                    guiType,
                    label,
                    description,
                    sortOrder,
                    section,
                    defaultElement,
                    inspectorFields,
                    singleton,
                    buttonLike
            );
        }
    }
}
