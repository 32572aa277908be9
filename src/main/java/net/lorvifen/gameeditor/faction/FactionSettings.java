/*
 * Holds an immutable, validated set of faction settings and converts it to and from Gson JSON
 * trees. Text goes through parse into fromJson. fromJson reads each field with tolerant helpers
 * that fall back on missing or mistyped values, then runs strict normalizers that throw
 * IllegalArgumentException on bad input. toJson writes the same shape back, with id-keyed maps
 * sorted. The global mode, native-state labels and custom point-threshold states form the global
 * StateProfile, and per-faction overrides inherit whichever of those parts they omit. Per-faction
 * Presentation records carry icon and banner Media, a styled description, a sort order and a
 * category.
 */
package net.lorvifen.gameeditor.faction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.lorvifen.gameeditor.layout.LayoutImageFit;
import net.lorvifen.gameeditor.text.TextBoxAlignment;

/**
 * Instances never change after construction: the constructor copies each map and list into
 * unmodifiable collections, and a change means building a new instance, as withRevision does.
 */
public final class FactionSettings {
    /**
     * Version that every instance and every toJson output carries, whatever version was read;
     * fromJson accepts 1 up to this value, so an older document is stamped with this version when
     * saved again.
     */
    public static final int SCHEMA_VERSION = 6;
    /**
     * Upper bound on the number of custom states in one list, checked by parseStates for the
     * global list and for each override.
     */
    public static final int MAX_STATES = 32;
    /**
     * Shared cap on faction order entries, state override entries and presentation entries, each
     * checked before any entry is read.
     */
    public static final int MAX_FACTIONS = 4096;
    /**
     * The two accepted mode values; normalizeMode trims and lowercases input before comparing it
     * with them.
     */
    public static final String MODE_NATIVE = "native";
    public static final String MODE_CUSTOM = "custom";
    /**
     * The two accepted visibility values; allVisible is true only for the second.
     */
    public static final String VISIBILITY_KNOWN = "known";
    public static final String VISIBILITY_ALL_VISIBLE = "all_visible";
    /**
     * Used when activeGui is missing, or is blank once normalizeGuiPath has stripped its prefixes.
     */
    public static final String DEFAULT_GUI = "default_faction_gui.json";

    private final int schemaVersion;
    /**
     * Never negative: the constructor clamps values below zero to 0, while fromJson rejects a
     * negative stored value outright.
     */
    private final long revision;
    private final String mode;
    private final String visibilityMode;
    private final String activeGui;
    private final boolean dialogueNpcFactionHover;
    /**
     * Holds exactly the ids unfriendly, neutral and friendly in instances built by defaults or
     * fromJson.
     */
    private final Map<String, NativeState> nativeStates;
    /**
     * Sorted by strictly ascending minPoints when parsed; defaults() lists enemy 0, neutral 600
     * and ally 1000.
     */
    private final List<StateDefinition> states;
    /**
     * Per-faction replacement profiles keyed by non-negative faction id; ids absent here use
     * globalStateProfile.
     */
    private final Map<Integer, StateProfile> stateOverrides;
    /**
     * Keyed by non-negative faction id; iteration order after Map.copyOf is unspecified, which is
     * why toJson sorts by key.
     */
    private final Map<Integer, Presentation> factions;
    /**
     * Explicit ordering with no duplicates and no negative ids; parsing does not check it against
     * the keys of factions.
     */
    private final List<Integer> factionOrder;

    private FactionSettings(int schemaVersion, long revision, String mode, String visibilityMode, String activeGui,
                            boolean dialogueNpcFactionHover, Map<String, NativeState> nativeStates,
                            List<StateDefinition> states, Map<Integer, StateProfile> stateOverrides,
                            Map<Integer, Presentation> factions, List<Integer> factionOrder) {
        this.schemaVersion = schemaVersion;
        this.revision = Math.max(0L, revision);
        this.mode = mode;
        this.visibilityMode = visibilityMode;
        this.activeGui = activeGui;
        this.dialogueNpcFactionHover = dialogueNpcFactionHover;
        // Map.copyOf and List.copyOf make unmodifiable copies and throw on null keys, values or
        // elements, so every collection passed in must be fully populated.
        this.nativeStates = Map.copyOf(nativeStates);
        this.states = List.copyOf(states);
        this.stateOverrides = Map.copyOf(stateOverrides);
        this.factions = Map.copyOf(factions);
        this.factionOrder = List.copyOf(factionOrder);
    }

    /**
     * Starting values: native mode, known visibility, the default GUI, hover off and built-in
     * native labels with no colors. It also has three custom thresholds and no overrides,
     * presentations or order.
     */
    public static FactionSettings defaults() {
        Map<String, NativeState> nativeStates = defaultNativeStates();
        List<StateDefinition> states = List.of(
                new StateDefinition("enemy", 0, "Enemy", "#D94B4B"),
                new StateDefinition("neutral", 600, "Neutral", "#D4D4D4"),
                new StateDefinition("ally", 1000, "Ally", "#65B8FF")
        );
        return new FactionSettings(SCHEMA_VERSION, 0L, MODE_NATIVE, VISIBILITY_KNOWN,
                DEFAULT_GUI, false, nativeStates, states, Map.of(), Map.of(), List.of());
    }

    /**
     * A null string is treated as empty text. Malformed JSON and a root that is not an object both
     * end in IllegalArgumentException.
     */
    public static FactionSettings parse(String json) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException exception) {
            // Gson reports syntax errors as runtime exceptions; wrapping them gives callers one
            // exception type and keeps the cause.
            throw new IllegalArgumentException("Faction settings JSON is invalid.", exception);
        }
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IllegalArgumentException("Faction settings root must be a JSON object.");
        }
        return fromJson(parsed.getAsJsonObject());
    }

    /**
     * A null source acts like an empty object, so every field takes its default.
     */
    public static FactionSettings fromJson(JsonObject source) {
        JsonObject root = source == null ? new JsonObject() : source;
        // A missing or non-integer schemaVersion reads as the current version and so passes the
        // range check.
        int schemaVersion = intValue(root, "schemaVersion", SCHEMA_VERSION);
        if (schemaVersion < 1 || schemaVersion > SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported faction settings schemaVersion: " + schemaVersion);
        }
        // A non-numeric revision falls back to 0 through longValue instead of failing; only an
        // explicit negative number is rejected.
        long revision = longValue(root, "revision", 0L);
        if (revision < 0L) {
            throw new IllegalArgumentException("Faction settings revision cannot be negative.");
        }
        // Mode must be resolved before the overrides, which inherit it when an entry has no mode
        // of its own.
        String mode = normalizeMode(string(root, "mode", MODE_NATIVE));
        String visibilityMode = normalizeVisibility(string(root, "visibilityMode", VISIBILITY_KNOWN));
        String activeGui = normalizeGuiPath(string(root, "activeGui", DEFAULT_GUI));
        boolean dialogueNpcFactionHover = boolValue(root, "dialogueNpcFactionHover", false);
        // Native labels and custom states are parsed before the overrides because each override
        // falls back on them part by part.
        Map<String, NativeState> nativeStates = parseNativeStates(object(root, "nativeStates"));
        // A missing or empty states array yields the three default thresholds.
        List<StateDefinition> states = parseStates(array(root, "states"));
        Map<Integer, StateProfile> stateOverrides = parseStateOverrides(
                object(root, "stateOverrides"), mode, nativeStates, states);
        Map<Integer, Presentation> factions = parsePresentations(object(root, "factions"));
        List<Integer> factionOrder = parseFactionOrder(array(root, "factionOrder"));
        // Always stored under SCHEMA_VERSION, not the version that was read.
        return new FactionSettings(SCHEMA_VERSION, revision, mode, visibilityMode, activeGui,
                dialogueNpcFactionHover, nativeStates, states, stateOverrides, factions, factionOrder);
    }

    /**
     * Copies everything but the revision; a negative value becomes 0 here instead of failing as it
     * would in fromJson.
     */
    public FactionSettings withRevision(long value) {
        return new FactionSettings(schemaVersion, Math.max(0L, value), mode, visibilityMode, activeGui,
                dialogueNpcFactionHover, nativeStates, states, stateOverrides, factions, factionOrder);
    }

    /**
     * Writes every field in the layout fromJson reads, with overrides and presentations sorted by
     * ascending numeric id so output is stable across runs.
     */
    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", schemaVersion);
        root.addProperty("revision", revision);
        root.addProperty("mode", mode);
        root.addProperty("visibilityMode", visibilityMode);
        root.addProperty("activeGui", activeGui);
        root.addProperty("dialogueNpcFactionHover", dialogueNpcFactionHover);

        JsonObject nativeJson = new JsonObject();
        // Native entries are written in fixed order, and an absent id is written with its built-in
        // label; the id is the JSON key rather than a field.
        for (String id : List.of("unfriendly", "neutral", "friendly")) {
            NativeState state = nativeStates.getOrDefault(id, defaultNativeStates().get(id));
            JsonObject entry = new JsonObject();
            entry.addProperty("name", state.name());
            entry.addProperty("color", state.color());
            entry.addProperty("description", state.description());
            nativeJson.add(id, entry);
        }
        root.add("nativeStates", nativeJson);

        JsonArray stateArray = new JsonArray();
        for (StateDefinition state : states) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", state.id());
            entry.addProperty("minPoints", state.minPoints());
            entry.addProperty("name", state.name());
            entry.addProperty("color", state.color());
            entry.addProperty("description", state.description());
            stateArray.add(entry);
        }
        root.add("states", stateArray);

        JsonObject overridesJson = new JsonObject();
        // Sorting is on the Integer key, so id 10 follows id 9 rather than id 1 as text order
        // would put it.
        stateOverrides.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> overridesJson.add(String.valueOf(entry.getKey()),
                        stateProfileToJson(entry.getValue())));
        root.add("stateOverrides", overridesJson);

        JsonObject factionJson = new JsonObject();
        factions.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            Presentation presentation = entry.getValue();
            JsonObject value = new JsonObject();
            // These legacy strings repeat the media image for image-mode media and are empty in
            // item mode; fromJson uses them only when a media object has no image.
            value.addProperty("iconTexture", presentation.iconTexture());
            value.addProperty("bannerTexture", presentation.bannerTexture());
            value.add("iconMedia", presentation.icon().toJson());
            value.add("bannerMedia", presentation.banner().toJson());
            value.addProperty("description", presentation.description());
            JsonArray descriptionStyles = new JsonArray();
            for (TextStyle style : presentation.descriptionStyles()) {
                descriptionStyles.add(style.toJson());
            }
            value.add("descriptionStyles", descriptionStyles);
            // The key comes from TextBoxAlignment, matching the key parsePresentations reads the
            // alignment from.
            value.addProperty(TextBoxAlignment.key("description"),
                    presentation.descriptionAlignment().serializedName());
            value.addProperty("sortOrder", presentation.sortOrder());
            value.addProperty("category", presentation.category());
            factionJson.add(String.valueOf(entry.getKey()), value);
        });
        root.add("factions", factionJson);

        // Written in stored sequence, unsorted, because the sequence is the data.
        JsonArray orderJson = new JsonArray();
        for (int factionId : factionOrder) {
            orderJson.add(factionId);
        }
        root.add("factionOrder", orderJson);
        return root;
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public long revision() {
        return revision;
    }

    public String mode() {
        return mode;
    }

    /**
     * True only for custom; native is the only other value a parsed or default instance can hold.
     */
    public boolean customMode() {
        return MODE_CUSTOM.equals(mode);
    }

    public String visibilityMode() {
        return visibilityMode;
    }

    public boolean allVisible() {
        return VISIBILITY_ALL_VISIBLE.equals(visibilityMode);
    }

    public String activeGui() {
        return activeGui;
    }

    public boolean dialogueNpcFactionHover() {
        return dialogueNpcFactionHover;
    }

    /**
     * Matching ignores case and surrounding spaces. An unknown id falls back to the built-in
     * labels, then to a placeholder named after the cleaned id, so the result is never null; "
     * Hostile " gives name hostile with no color.
     */
    public NativeState nativeState(String id) {
        String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return nativeStates.getOrDefault(clean, defaultNativeStates().getOrDefault(clean,
                new NativeState(clean, clean, "")));
    }

    public List<StateDefinition> states() {
        return states;
    }

    /**
     * Builds a new profile on every call; the profile's constructor validates the mode and copies
     * the collections again.
     */
    public StateProfile globalStateProfile() {
        return new StateProfile(mode, nativeStates, states);
    }

    /**
     * The global profile is built even when an override exists, since getOrDefault evaluates its
     * argument first.
     */
    public StateProfile stateProfile(int factionId) {
        return stateOverrides.getOrDefault(factionId, globalStateProfile());
    }

    public boolean hasStateOverride(int factionId) {
        return stateOverrides.containsKey(factionId);
    }

    public Map<Integer, StateProfile> stateOverrides() {
        return stateOverrides;
    }

    public Map<Integer, Presentation> factions() {
        return factions;
    }

    public List<Integer> factionOrder() {
        return factionOrder;
    }

    /**
     * A faction without an entry gets a fresh empty presentation, never null.
     */
    public Presentation presentation(int factionId) {
        return factions.getOrDefault(factionId, Presentation.empty());
    }

    /**
     * Bad entries are rejected, not skipped. A JSON null counts as -1 and fails the negative
     * check, a value Gson cannot read as an int is wrapped as IllegalArgumentException, and a
     * repeated id fails; [4, 2, 4] throws on the second 4.
     */
    private static List<Integer> parseFactionOrder(JsonArray source) {
        if (source == null || source.size() == 0) {
            return List.of();
        }
        // The size limit is checked before any entry is read.
        if (source.size() > MAX_FACTIONS) {
            throw new IllegalArgumentException("Faction order exceeds " + MAX_FACTIONS + " entries.");
        }
        List<Integer> result = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (JsonElement element : source) {
            int factionId;
            try {
                factionId = element == null || element.isJsonNull() ? -1 : element.getAsInt();
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("Faction order entries must be numeric ids.", exception);
            }
            if (factionId < 0) {
                throw new IllegalArgumentException("Faction order id cannot be negative: " + factionId);
            }
            if (!seen.add(factionId)) {
                throw new IllegalArgumentException("Duplicate faction order id: " + factionId);
            }
            result.add(factionId);
        }
        return List.copyOf(result);
    }

    /**
     * Each override starts from the global mode, native labels and states, and replaces only the
     * parts its entry names. Keys must parse as plain decimal integers, so "07" is accepted as 7
     * while " 7" or "7a" is rejected.
     */
    private static Map<Integer, StateProfile> parseStateOverrides(
            JsonObject source, String globalMode, Map<String, NativeState> globalNativeStates,
            List<StateDefinition> globalStates) {
        // source is never null here because object() returns an empty object for a missing key.
        if (source.size() > MAX_FACTIONS) {
            throw new IllegalArgumentException("Faction state overrides exceed " + MAX_FACTIONS + " entries.");
        }
        Map<Integer, StateProfile> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> raw : source.entrySet()) {
            int factionId;
            try {
                factionId = Integer.parseInt(raw.getKey());
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(
                        "Faction state override key must be a numeric id: " + raw.getKey());
            }
            if (factionId < 0 || raw.getValue() == null || !raw.getValue().isJsonObject()) {
                throw new IllegalArgumentException("Faction state override is invalid for id: " + raw.getKey());
            }
            JsonObject entry = raw.getValue().getAsJsonObject();
            String overrideMode = normalizeMode(string(entry, "mode", globalMode));
            // When nativeStates is present, each label field missing there inherits the global
            // value, not the built-in default. A value that is not an object reads as empty and
            // inherits everything.
            Map<String, NativeState> overrideNativeStates = entry.has("nativeStates")
                    ? parseNativeStates(object(entry, "nativeStates"), globalNativeStates)
                    : globalNativeStates;
            // A present states key is parsed on its own terms and is not merged with the global
            // list.
            List<StateDefinition> overrideStates = entry.has("states")
                    ? parseStates(array(entry, "states"))
                    : globalStates;
            result.put(factionId, new StateProfile(overrideMode, overrideNativeStates, overrideStates));
        }
        return result;
    }

    /**
     * Uses the nested shape parseStateOverrides reads. All three native labels and the full state
     * list are always written, even when they equal the global values.
     */
    private static JsonObject stateProfileToJson(StateProfile profile) {
        JsonObject value = new JsonObject();
        value.addProperty("mode", profile.mode());
        JsonObject nativeJson = new JsonObject();
        for (String id : List.of("unfriendly", "neutral", "friendly")) {
            NativeState state = profile.nativeState(id);
            JsonObject entry = new JsonObject();
            entry.addProperty("name", state.name());
            entry.addProperty("color", state.color());
            entry.addProperty("description", state.description());
            nativeJson.add(id, entry);
        }
        value.add("nativeStates", nativeJson);
        JsonArray stateArray = new JsonArray();
        for (StateDefinition state : profile.states()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", state.id());
            entry.addProperty("minPoints", state.minPoints());
            entry.addProperty("name", state.name());
            entry.addProperty("color", state.color());
            entry.addProperty("description", state.description());
            stateArray.add(entry);
        }
        value.add("states", stateArray);
        return value;
    }

    /**
     * Uses the built-in labels as field fallbacks, as for the top-level nativeStates object.
     */
    private static Map<String, NativeState> parseNativeStates(JsonObject source) {
        return parseNativeStates(source, defaultNativeStates());
    }

    /**
     * Returns exactly the three native ids in fixed order and ignores any other keys in source.
     * Fields missing in source take the matching fallback field. Names are trimmed, capped at 128
     * characters and must stay non-blank; colors may be blank or #RRGGBB, and descriptions are
     * capped at 512.
     */
    private static Map<String, NativeState> parseNativeStates(
            JsonObject source, Map<String, NativeState> fallbacks) {
        // A null fallback map means the built-in labels.
        Map<String, NativeState> defaults = fallbacks == null ? defaultNativeStates() : fallbacks;
        Map<String, NativeState> result = new LinkedHashMap<>();
        for (String id : List.of("unfriendly", "neutral", "friendly")) {
            // A missing or non-object entry reads as empty, so every field of that id takes its
            // fallback.
            JsonObject entry = object(source, id);
            NativeState fallback = defaults.get(id);
            String name = boundedText(string(entry, "name", fallback.name()), 128, "Native state name");
            if (name.isBlank()) {
                throw new IllegalArgumentException("Native state name cannot be blank: " + id);
            }
            String color = normalizeOptionalColor(string(entry, "color", fallback.color()),
                    "Native state color");
            String description = boundedText(string(entry, "description", fallback.description()),
                    512, "Native state description");
            result.put(id, new NativeState(id, name, color, description));
        }
        return result;
    }

    /**
     * Each state needs a unique normalized id, a required integer minPoints, a non-blank name and
     * a required color, and the list is returned unmodifiable.
     */
    private static List<StateDefinition> parseStates(JsonArray array) {
        // An absent or empty array is replaced by the default states rendered through toJson, so
        // they pass the same checks as user input; defaults() builds its states directly, so this
        // does not recurse.
        JsonArray source = array == null || array.size() == 0
                ? defaults().toJson().getAsJsonArray("states")
                : array;
        // After the replacement above the list is never empty, so this effectively bounds the size
        // at MAX_STATES.
        if (source.size() < 1 || source.size() > MAX_STATES) {
            throw new IllegalArgumentException("Custom faction states must contain 1 to " + MAX_STATES + " entries.");
        }
        List<StateDefinition> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<Integer> thresholds = new HashSet<>();
        int previous = Integer.MIN_VALUE;
        for (JsonElement element : source) {
            if (element == null || !element.isJsonObject()) {
                throw new IllegalArgumentException("Every custom faction state must be a JSON object.");
            }
            JsonObject entry = element.getAsJsonObject();
            String id = normalizeStateId(string(entry, "id", ""));
            if (!ids.add(id)) {
                throw new IllegalArgumentException("Duplicate faction state id: " + id);
            }
            // minPoints has no default: a missing, null or non-integer value throws.
            int minPoints = requiredInt(entry, "minPoints");
            // Duplicates are reported before order: 0, 600, 600 fails as a duplicate, while 0,
            // 600, 300 fails as not ascending.
            if (!thresholds.add(minPoints)) {
                throw new IllegalArgumentException("Duplicate faction state minPoints: " + minPoints);
            }
            // The isEmpty guard lets the first entry take any value, including Integer.MIN_VALUE
            // itself.
            if (!result.isEmpty() && minPoints <= previous) {
                throw new IllegalArgumentException("Faction state minPoints must be strictly ascending.");
            }
            previous = minPoints;
            String name = boundedText(string(entry, "name", ""), 128, "Faction state name");
            if (name.isBlank()) {
                throw new IllegalArgumentException("Faction state name cannot be blank: " + id);
            }
            String color = normalizeRequiredColor(string(entry, "color", ""), "Faction state color");
            String description = boundedText(string(entry, "description", ""), 512,
                    "Faction state description");
            result.add(new StateDefinition(id, minPoints, name, color, description));
        }
        return List.copyOf(result);
    }

    /**
     * Keys follow the same rules as state overrides. The media for each entry accepts the
     * iconTexture and bannerTexture strings as image fallbacks.
     */
    private static Map<Integer, Presentation> parsePresentations(JsonObject source) {
        if (source.size() > MAX_FACTIONS) {
            throw new IllegalArgumentException("Faction presentation entries exceed " + MAX_FACTIONS + ".");
        }
        Map<Integer, Presentation> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> raw : source.entrySet()) {
            int id;
            try {
                id = Integer.parseInt(raw.getKey());
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException(
                        "Faction presentation key must be a numeric id: " + raw.getKey());
            }
            if (id < 0 || raw.getValue() == null || !raw.getValue().isJsonObject()) {
                throw new IllegalArgumentException("Faction presentation is invalid for id: " + raw.getKey());
            }
            JsonObject entry = raw.getValue().getAsJsonObject();
            // The legacy texture is trimmed and length-checked before being offered as the
            // fallback image.
            Media icon = Media.fromJson(object(entry, "iconMedia"),
                    boundedText(string(entry, "iconTexture", ""), 512, "Faction icon texture"),
                    "Faction icon");
            Media banner = Media.fromJson(object(entry, "bannerMedia"),
                    boundedText(string(entry, "bannerTexture", ""), 512, "Faction banner texture"),
                    "Faction banner");
            String description = boundedText(string(entry, "description", ""), 4096,
                    "Faction description");
            // Style offsets are checked against the description after trimming, since that is the
            // stored text.
            List<TextStyle> descriptionStyles = parseTextStyles(array(entry, "descriptionStyles"),
                    description.length());
            // A non-integer sortOrder silently becomes 0.
            int sortOrder = intValue(entry, "sortOrder", 0);
            String category = boundedText(string(entry, "category", ""), 64, "Faction category");
            // Blank is allowed; otherwise only letters, digits, underscore, dot, colon and hyphen,
            // so "guild.north" passes and "north guild" throws.
            if (!category.isBlank() && !category.matches("[A-Za-z0-9_.:-]+")) {
                throw new IllegalArgumentException("Faction category is invalid for id: " + id);
            }
            // Alignment defaults to LEFT, as passed to TextBoxAlignment.from.
            result.put(id, new Presentation(icon, banner, description, sortOrder, category,
                    descriptionStyles, TextBoxAlignment.from(entry,
                            TextBoxAlignment.key("description"), TextBoxAlignment.LEFT)));
        }
        return result;
    }

    /**
     * Drops malformed styles without error: entries that are not objects, lack start or end, or
     * fall outside 0 <= start < end <= textLength. With a 10-character description, start 2 end 10
     * is kept, while start 5 end 5 and start 0 end 11 are dropped.
     */
    private static List<TextStyle> parseTextStyles(JsonArray source, int textLength) {
        // The count covers the raw array, including entries later skipped.
        if (source.size() > 256) {
            throw new IllegalArgumentException("Faction description styles exceed 256 entries.");
        }
        List<TextStyle> result = new ArrayList<>();
        for (JsonElement element : source) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject value = element.getAsJsonObject();
            // The -1 defaults make a missing offset fail the range check below.
            int start = intValue(value, "start", -1);
            int end = intValue(value, "end", -1);
            if (start < 0 || end <= start || end > textLength) {
                continue;
            }
            // A missing color becomes #E0E0E0, but an empty or malformed color is rejected rather
            // than skipped.
            result.add(new TextStyle(start, end,
                    normalizeRequiredColor(string(value, "color", "#E0E0E0"),
                            "Faction description style color"),
                    boolValue(value, "bold", false),
                    boolValue(value, "italic", false),
                    boolValue(value, "underline", false),
                    boolValue(value, "strikethrough", false)));
        }
        return List.copyOf(result);
    }

    /**
     * Returns a new mutable map on each call, in unfriendly, neutral, friendly order, with empty
     * colors and descriptions, so callers may keep it without affecting later calls.
     */
    private static Map<String, NativeState> defaultNativeStates() {
        Map<String, NativeState> result = new LinkedHashMap<>();
        result.put("unfriendly", new NativeState("unfriendly", "Unfriendly", ""));
        result.put("neutral", new NativeState("neutral", "Neutral", ""));
        result.put("friendly", new NativeState("friendly", "Friendly", ""));
        return result;
    }

    /**
     * " Custom " becomes custom; null or any other word throws.
     */
    private static String normalizeMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!MODE_NATIVE.equals(clean) && !MODE_CUSTOM.equals(clean)) {
            throw new IllegalArgumentException("Faction settings mode must be native or custom.");
        }
        return clean;
    }

    /**
     * " ALL_VISIBLE " becomes all_visible; null or any other word throws.
     */
    private static String normalizeVisibility(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!VISIBILITY_KNOWN.equals(clean) && !VISIBILITY_ALL_VISIBLE.equals(clean)) {
            throw new IllegalArgumentException("Faction visibilityMode must be known or all_visible.");
        }
        return clean;
    }

    /**
     * Reduces a GUI reference to a relative path ending in .json. For example "/gui/menus/shop"
     * loses its leading slash, then its gui/ prefix, leaving menus/shop, and is stored as
     * menus/shop.json.
     */
    private static String normalizeGuiPath(String value) {
        // Backslashes become forward slashes first, so Windows-style input matches the prefixes
        // below.
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        // All leading slashes are removed, so ///gui/x behaves like gui/x.
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        // At most one prefix is removed.
        if (clean.startsWith("config/lorvifen_rpg_maker/gui/")) {
            clean = clean.substring("config/lorvifen_rpg_maker/gui/".length());
        } else if (clean.startsWith("lorvifen_rpg_maker/gui/")) {
            clean = clean.substring("lorvifen_rpg_maker/gui/".length());
        } else if (clean.startsWith("gui/")) {
            clean = clean.substring("gui/".length());
        }
        // Blank input, or input that was only a prefix such as gui/, falls back to the default
        // file.
        if (clean.isBlank()) {
            clean = DEFAULT_GUI;
        }
        // Rejects colons, any "..", and a slash still at the start after prefix removal, as in
        // gui//x. The 256 limit is applied before .json is appended.
        if (clean.length() > 256 || clean.contains(":") || clean.contains("..") || clean.startsWith("/")) {
            throw new IllegalArgumentException("Faction activeGui path is invalid.");
        }
        // The extension test ignores case, but the pattern below requires lowercase .json, so a
        // stored path always ends in lowercase .json.
        if (!clean.toLowerCase(Locale.ROOT).endsWith(".json")) {
            clean += ".json";
        }
        // Only letters, digits, underscore, dot, slash and hyphen are allowed, so spaces are
        // rejected.
        if (!clean.matches("[A-Za-z0-9_./-]+\\.json")) {
            throw new IllegalArgumentException("Faction activeGui path is invalid.");
        }
        return clean;
    }

    /**
     * " Ally " becomes ally, while "ally rank" throws for its space, and a missing id arrives as
     * empty and throws.
     */
    private static String normalizeStateId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!clean.matches("[a-z0-9_.-]{1,64}")) {
            throw new IllegalArgumentException("Faction state id is invalid: " + clean);
        }
        return clean;
    }

    /**
     * Same rules as normalizeOptionalColor, except that blank is an error.
     */
    private static String normalizeRequiredColor(String value, String label) {
        String clean = normalizeOptionalColor(value, label);
        if (clean.isBlank()) {
            throw new IllegalArgumentException(label + " cannot be blank.");
        }
        return clean;
    }

    /**
     * Uppercases, so #65b8ff is stored as #65B8FF. Blank means no color, and anything else, such
     * as 65B8FF without the hash, throws.
     */
    private static String normalizeOptionalColor(String value, String label) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (clean.isBlank()) {
            return "";
        }
        if (!clean.matches("#[0-9A-F]{6}")) {
            throw new IllegalArgumentException(label + " must use #RRGGBB.");
        }
        return clean;
    }

    /**
     * Trims before measuring, so surrounding whitespace does not count toward maxLength; null
     * becomes empty.
     */
    private static String boundedText(String value, int maxLength, String label) {
        String clean = value == null ? "" : value.trim();
        if (clean.length() > maxLength) {
            throw new IllegalArgumentException(label + " exceeds " + maxLength + " characters.");
        }
        return clean;
    }

    /**
     * Never returns null: a missing key or a value of another type yields a new empty object, so
     * callers can read from it without null checks.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element == null || !element.isJsonObject() ? new JsonObject() : element.getAsJsonObject();
    }

    /**
     * Never returns null: a missing key or a non-array value yields a new empty array.
     */
    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element == null || !element.isJsonArray() ? new JsonArray() : element.getAsJsonArray();
    }

    /**
     * A missing key or JSON null gives the fallback, as does any value Gson cannot turn into a
     * string; numbers and booleans come back as their text.
     */
    private static String string(JsonObject root, String key, String fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Values Gson cannot read as an int, such as "abc" or an object, give the fallback instead of
     * failing.
     */
    private static int intValue(JsonObject root, String key, int fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Values Gson cannot read as a boolean give the fallback instead of failing.
     */
    private static boolean boolValue(JsonObject root, String key, boolean fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Strict counterpart of intValue: missing, null and unconvertible values each throw
     * IllegalArgumentException naming the key.
     */
    private static int requiredInt(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        if (element == null || element.isJsonNull()) {
            throw new IllegalArgumentException("Missing required integer: " + key);
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid integer: " + key, exception);
        }
    }

    /**
     * Values Gson cannot read as a long give the fallback, which is how a malformed revision
     * becomes 0.
     */
    private static long longValue(JsonObject root, String key, long fallback) {
        try {
            JsonElement element = root == null ? null : root.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * One native label; description is never null, and the three-argument form sets it empty.
     */
    public record NativeState(String id, String name, String color, String description) {
        public NativeState(String id, String name, String color) {
            this(id, name, color, "");
        }

        public NativeState {
            description = description == null ? "" : description;
        }
    }

    /**
     * One custom state; parseStates guarantees unique ids and strictly ascending minPoints across
     * its list. Description is never null.
     */
    public record StateDefinition(String id, int minPoints, String name, String color, String description) {
        public StateDefinition(String id, int minPoints, String name, String color) {
            this(id, minPoints, name, color, "");
        }

        public StateDefinition {
            description = description == null ? "" : description;
        }
    }

    /**
     * Mode, native labels and custom states for one faction or for the global settings. The
     * constructor validates mode again, so an invalid mode throws here too. Null labels become the
     * built-in ones, and null or empty states become the default three.
     */
    public record StateProfile(String mode, Map<String, NativeState> nativeStates,
                               List<StateDefinition> states) {
        public StateProfile {
            mode = FactionSettings.normalizeMode(mode);
            nativeStates = nativeStates == null
                    ? Map.copyOf(FactionSettings.defaultNativeStates())
                    : Map.copyOf(nativeStates);
            // defaults() builds a whole FactionSettings just to reuse its state list.
            states = states == null || states.isEmpty()
                    ? FactionSettings.defaults().states()
                    : List.copyOf(states);
        }

        public boolean customMode() {
            return FactionSettings.MODE_CUSTOM.equals(mode);
        }

        /**
         * Same lookup chain as FactionSettings.nativeState, applied to this profile's labels.
         */
        public NativeState nativeState(String id) {
            String clean = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            return nativeStates.getOrDefault(clean,
                    FactionSettings.defaultNativeStates().getOrDefault(clean,
                            new NativeState(clean, clean, "")));
        }
    }

    /**
     * The constructor canonicalizes every field. Any mode other than item, ignoring case and
     * spaces, becomes image, and negative crop and source sizes become 0. itemCount is clamped to
     * 1..999 and itemSize to 8..256, so 0 becomes 1 and 300 becomes 256.
     */
    public record Media(String mode, String image, String imageFit, boolean cropEnabled,
                        int cropX, int cropY, int cropW, int cropH, int sourceW, int sourceH,
                        String itemId, int itemCount, int itemSize) {
        public static final String MODE_IMAGE = "image";
        public static final String MODE_ITEM = "item";

        public Media {
            mode = MODE_ITEM.equalsIgnoreCase(mode == null ? "" : mode.trim()) ? MODE_ITEM : MODE_IMAGE;
            image = image == null ? "" : image.trim().replace('\\', '/');
            imageFit = LayoutImageFit.normalize(imageFit);
            cropX = Math.max(0, cropX);
            cropY = Math.max(0, cropY);
            cropW = Math.max(0, cropW);
            cropH = Math.max(0, cropH);
            sourceW = Math.max(0, sourceW);
            sourceH = Math.max(0, sourceH);
            itemId = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
            itemCount = Math.max(1, Math.min(999, itemCount));
            itemSize = Math.max(8, Math.min(256, itemSize));
        }

        /**
         * Image mode with no image and no item, itemCount 1 and itemSize 48, using the given fit.
         */
        public static Media empty(String imageFit) {
            return new Media(MODE_IMAGE, "", imageFit, false, 0, 0, 0, 0, 0, 0, "", 1, 48);
        }

        /**
         * Strict for item id, mode and fit, but tolerant for crop and item numbers, which fall
         * back to 0, 1 and 48 before the constructor clamps them. legacyImage is used only when
         * the object has no image key or a null one.
         */
        public static Media fromJson(JsonObject source, String legacyImage, String label) {
            JsonObject value = source == null ? new JsonObject() : source;
            // The label also selects the default fit: one containing icon, such as "Faction icon",
            // defaults to contain, and anything else to stretch.
            String defaultFit = label != null && label.toLowerCase(Locale.ROOT).contains("icon")
                    ? "contain" : "stretch";
            String image = FactionSettings.boundedText(
                    FactionSettings.string(value, "image", legacyImage), 512, label + " image");
            String itemId = FactionSettings.boundedText(
                    FactionSettings.string(value, "itemId", ""), 256, label + " item id")
                    .trim().toLowerCase(Locale.ROOT);
            // An item id needs a namespace and a path joined by a single colon, such as
            // mymod:gems/ruby; blank means no item.
            if (!itemId.isBlank() && !itemId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException(label + " item id is invalid: " + itemId);
            }
            // Without an explicit mode, the presence of an item id selects item mode.
            String mode = FactionSettings.string(value, "mode",
                    itemId.isBlank() ? MODE_IMAGE : MODE_ITEM);
            if (!MODE_IMAGE.equalsIgnoreCase(mode) && !MODE_ITEM.equalsIgnoreCase(mode)) {
                throw new IllegalArgumentException(label + " mode must be image or item.");
            }
            JsonObject crop = FactionSettings.object(value, "crop");
            String fit = FactionSettings.string(value, "imageFit", defaultFit);
            // Fit is checked here ignoring case, and the constructor then passes it through
            // LayoutImageFit.normalize.
            if (!"stretch".equalsIgnoreCase(fit)
                    && !"contain".equalsIgnoreCase(fit)
                    && !"tile".equalsIgnoreCase(fit)) {
                throw new IllegalArgumentException(
                        label + " imageFit must be stretch, contain or tile.");
            }
            return new Media(mode, image, fit,
                    FactionSettings.boolValue(crop, "enabled", false),
                    FactionSettings.intValue(crop, "x", 0),
                    FactionSettings.intValue(crop, "y", 0),
                    FactionSettings.intValue(crop, "w", 0),
                    FactionSettings.intValue(crop, "h", 0),
                    FactionSettings.intValue(crop, "sourceW", 0),
                    FactionSettings.intValue(crop, "sourceH", 0),
                    itemId,
                    FactionSettings.intValue(value, "itemCount", 1),
                    FactionSettings.intValue(value, "itemSize", 48));
        }

        /**
         * Writes the layout fromJson reads, with the crop fields nested under crop.
         */
        public JsonObject toJson() {
            JsonObject value = new JsonObject();
            value.addProperty("mode", mode);
            value.addProperty("image", image);
            value.addProperty("imageFit", imageFit);
            JsonObject crop = new JsonObject();
            crop.addProperty("enabled", cropEnabled);
            crop.addProperty("x", cropX);
            crop.addProperty("y", cropY);
            crop.addProperty("w", cropW);
            crop.addProperty("h", cropH);
            crop.addProperty("sourceW", sourceW);
            crop.addProperty("sourceH", sourceH);
            value.add("crop", crop);
            value.addProperty("itemId", itemId);
            value.addProperty("itemCount", itemCount);
            value.addProperty("itemSize", itemSize);
            return value;
        }

        /**
         * Checks both sources regardless of mode, so an item-mode media that still has an image is
         * not empty.
         */
        public boolean emptyValue() {
            return image.isBlank() && itemId.isBlank();
        }

        /**
         * Feeds the legacy texture fields; empty in item mode even when an image is set.
         */
        public String legacyImage() {
            return MODE_IMAGE.equals(mode) ? image : "";
        }
    }

    /**
     * The constructor clamps start to at least 0 and end to at least start but does not check the
     * text length; Presentation drops out-of-range styles. A blank or malformed color throws.
     */
    public record TextStyle(int start, int end, String color, boolean bold, boolean italic,
                            boolean underline, boolean strikethrough) {
        public TextStyle {
            start = Math.max(0, start);
            end = Math.max(start, end);
            color = FactionSettings.normalizeRequiredColor(color,
                    "Faction description style color");
        }

        public JsonObject toJson() {
            JsonObject value = new JsonObject();
            value.addProperty("start", start);
            value.addProperty("end", end);
            value.addProperty("color", color);
            value.addProperty("bold", bold);
            value.addProperty("italic", italic);
            value.addProperty("underline", underline);
            value.addProperty("strikethrough", strikethrough);
            return value;
        }
    }

    public record Presentation(Media icon, Media banner, String description, int sortOrder,
                               String category, List<TextStyle> descriptionStyles,
                               TextBoxAlignment descriptionAlignment) {
        /**
         * Convenience forms with no styles and left alignment.
         */
        public Presentation(Media icon, Media banner, String description, int sortOrder, String category) {
            this(icon, banner, description, sortOrder, category, List.of(),
                    TextBoxAlignment.LEFT);
        }

        public Presentation(Media icon, Media banner, String description, int sortOrder,
                            String category, List<TextStyle> descriptionStyles) {
            this(icon, banner, description, sortOrder, category, descriptionStyles,
                    TextBoxAlignment.LEFT);
        }

        /**
         * Replaces nulls with empty values. Keeps only styles that are non-null, non-empty and end
         * within the description, at most 256 in input order.
         */
        public Presentation {
            icon = icon == null ? Media.empty("contain") : icon;
            banner = banner == null ? Media.empty("stretch") : banner;
            description = description == null ? "" : description;
            category = category == null ? "" : category;
            // The lambda below needs an effectively final copy because description is reassigned
            // above.
            String safeDescription = description;
            descriptionStyles = descriptionStyles == null ? List.of() : descriptionStyles.stream()
                    .filter(Objects::nonNull)
                    .filter(style -> style.end() <= safeDescription.length()
                            && style.end() > style.start())
                    .limit(256)
                    .toList();
            descriptionAlignment = descriptionAlignment == null
                    ? TextBoxAlignment.LEFT : descriptionAlignment;
        }

        /**
         * Same values the constructor produces from nulls: a contain-fit icon, a stretch-fit
         * banner, empty text, no styles and left alignment.
         */
        public static Presentation empty() {
            return new Presentation(Media.empty("contain"),
                    Media.empty("stretch"), "", 0, "", List.of(),
                    TextBoxAlignment.LEFT);
        }

        public String iconTexture() {
            return icon.legacyImage();
        }

        public String bannerTexture() {
            return banner.legacyImage();
        }

        /**
         * True when every field but alignment matches empty(); a presentation that sets only its
         * alignment counts as empty.
         */
        public boolean emptyValue() {
            return icon.emptyValue() && banner.emptyValue() && description.isBlank()
                    && descriptionStyles.isEmpty()
                    && sortOrder == 0 && category.isBlank();
        }
    }
}
