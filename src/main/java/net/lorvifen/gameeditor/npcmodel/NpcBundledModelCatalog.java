/*
 * Defines the fixed set of bundled NPC model presets, plus legacy aliases that map older asset
 * paths onto a preset. Each preset carries its model and animation paths, classpath resources,
 * texture ids and six behavior clips. At class load, three lookup tables are built from the two
 * lists: model path to preset, model path to texture, and the set of legacy asset paths. Every
 * public lookup runs its argument through normalize first, so case, surrounding spaces and
 * backslashes do not affect a match. Preset.applyTo copies a preset's clips and scale into an
 * NpcModelSettings.
 */
package net.lorvifen.gameeditor.npcmodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NpcBundledModelCatalog {
    /**
     * Joined with a preset id to form its label key, so the "skeleton" preset gets this prefix
     * followed by "skeleton".
     */
    private static final String LABEL_PREFIX = "screen.lorvifen_rpg_maker.npc_basic.model.builtin.";
    public static final String SKELETON_MODEL_PATH = "geometry/gecko_skeleton/gecko_skeleton.geo.json";
    public static final String SKELETON_ANIMATION_PATH = "animations/gecko_skeleton/gecko_skeleton.animation.json";
    public static final String JAR_FIST_MODEL_PATH = "geometry/jar_fist/jar_fist.geo.json";
    public static final String JAR_FIST_ANIMATION_PATH = "animations/jar_fist/jar_fist.animation.json";
    public static final String MUSHROOM_MODEL_PATH = "geometry/mushroom/mushroom.geo.json";
    public static final String MUSHROOM_ANIMATION_PATH = "animations/mushroom/mushroom.animation.json";
    public static final String CROW_KING_MODEL_PATH = "geometry/crow_king/crow_king.geo.json";
    public static final String CROW_KING_ANIMATION_PATH = "animations/crow_king/crow_king.animation.json";

    /**
     * all() returns presets in this order. Each clips() call gives idle, walk, sprint, attack,
     * hurt, death. An empty string leaves that slot without a clip, as for the hurt and death
     * slots of Jar Fist and Crow King. The first texture listed becomes the preset's default
     * texture.
     */
    private static final List<Preset> PRESETS = List.of(
            preset("default_zombie", "Default Zombie",
                    "geometry/default_zombie.geo.json", "animations/default_zombie.animation.json",
                    "/assets/lorvifen_rpg_maker/geo/default_zombie.geo.json",
                    "/assets/lorvifen_rpg_maker/animations/default_zombie.animation.json",
                    List.of("lorvifen_rpg_maker:textures/entity/default_zombie.png"),
                    clips("idle", "walk", "walk", "attack1", "death", "death")),
            preset("skeleton", "Skeleton", SKELETON_MODEL_PATH, SKELETON_ANIMATION_PATH,
                    "/assets/lorvifen_rpg_maker/geo/builtin/gecko_skeleton.geo.json",
                    "/assets/lorvifen_rpg_maker/animations/builtin/gecko_skeleton.animation.json",
                    List.of(skeletonTexture("skeleton1"), skeletonTexture("skeleton2"), skeletonTexture("skeleton3"),
                            skeletonTexture("skeleton4"), skeletonTexture("skeleton_fire"), skeletonTexture("skeleton_snow")),
                    clips("idle", "walking", "walking", "attack1", "dead", "dead")),
            preset("jar_fist", "Jar Fist", JAR_FIST_MODEL_PATH, JAR_FIST_ANIMATION_PATH,
                    "/assets/lorvifen_rpg_maker/geo/builtin/jar_fist.geo.json",
                    "/assets/lorvifen_rpg_maker/animations/builtin/jar_fist.animation.json",
                    List.of("lorvifen_rpg_maker:textures/entity/builtin/jar_fist/jar_fist.png"),
                    clips("idle", "walking", "running", "sword_attack", "", "")),
            preset("mushroom", "Mushroom", MUSHROOM_MODEL_PATH, MUSHROOM_ANIMATION_PATH,
                    "/assets/lorvifen_rpg_maker/geo/builtin/mushroom.geo.json",
                    "/assets/lorvifen_rpg_maker/animations/builtin/mushroom.animation.json",
                    List.of(mushroomTexture("mushroom_parent"), mushroomTexture("mushroom_parent_red")),
                    clips("idle", "walk", "walk", "attack1", "hurt", "dead")),
            preset("crow_king", "Crow King", CROW_KING_MODEL_PATH, CROW_KING_ANIMATION_PATH,
                    "/assets/lorvifen_rpg_maker/geo/builtin/crow_king.geo.json",
                    "/assets/lorvifen_rpg_maker/animations/builtin/crow_king.animation.json",
                    List.of("lorvifen_rpg_maker:textures/entity/builtin/crow_king/crow_king.png"),
                    clips("idle", "walk", "walk", "attack", "", "")));

    /**
     * Each alias points to a preset by id but keeps its own texture. So
     * "geometry/gecko_skeleton/skeleton_fire.geo.json" finds the Skeleton preset, while textureId
     * gives the skeleton_fire texture instead of the preset's default skeleton1.
     */
    private static final List<ModelAlias> LEGACY_ALIASES = List.of(
            alias("default_zombie", "geometry/default_humanoid.geo.json",
                    "animations/default_humanoid.animation.json",
                    "lorvifen_rpg_maker:textures/entity/default_zombie.png"),
            alias("jar_fist", "geometry/real_jar_fist.geo.json",
                    "animations/real_jar_fist.animation.json",
                    "lorvifen_rpg_maker:textures/entity/builtin/jar_fist/jar_fist.png"),
            skeletonAlias("skeleton1"), skeletonAlias("skeleton2"), skeletonAlias("skeleton3"), skeletonAlias("skeleton4"),
            skeletonAlias("skeleton_fire"), skeletonAlias("skeleton_snow"),
            mushroomAlias("mushroom_parent"), mushroomAlias("mushroom_parent_red"));

    /**
     * Static fields initialize in declaration order, so these builders must stay below PRESETS and
     * LEGACY_ALIASES. Placed above them, the builders would read lists that are still null.
     */
    private static final Map<String, Preset> BY_MODEL = indexByModel();
    private static final Map<String, String> TEXTURE_BY_MODEL = indexTextures();
    private static final Set<String> LEGACY_ASSET_PATHS = legacyAssetPaths();

    private NpcBundledModelCatalog() {}

    public static List<Preset> all() { return PRESETS; }

    /**
     * Returns null for an unknown path; a null argument normalizes to "", which is never a key, so
     * it also gives null.
     */
    public static Preset find(String modelPath) {
        return BY_MODEL.get(normalize(modelPath));
    }

    /**
     * Unlike find, an unknown path gives "" rather than null.
     */
    public static String textureId(String modelPath) {
        return TEXTURE_BY_MODEL.getOrDefault(normalize(modelPath), "");
    }

    /**
     * Returns the preset's full texture list even when modelPath is an alias whose own texture is
     * a single entry of that list.
     */
    public static List<String> textureIds(String modelPath) {
        Preset preset = find(modelPath);
        return preset == null ? List.of() : preset.textureIds();
    }

    /**
     * The map comes from Map.copyOf, so it cannot be modified and its iteration order is
     * unspecified.
     */
    public static Map<String, String> textureMappings() { return TEXTURE_BY_MODEL; }

    /**
     * Matches both alias model paths and alias animation paths, so
     * "Animations\\Real_Jar_Fist.animation.json" returns true.
     */
    public static boolean isHiddenLegacyAssetPath(String path) {
        return LEGACY_ASSET_PATHS.contains(normalize(path));
    }

    private static String skeletonTexture(String fileStem) {
        return "lorvifen_rpg_maker:textures/entity/builtin/gecko_skeleton/" + fileStem + ".png";
    }

    private static String mushroomTexture(String fileStem) {
        return "lorvifen_rpg_maker:textures/entity/builtin/mushroom/" + fileStem + ".png";
    }

    private static Preset preset(String id, String fallbackName, String modelPath, String animationPath,
                                 String geometryResource, String animationResource, List<String> textureIds, Clips clips) {
        // A null texture list becomes empty, and the default texture is then "".
        List<String> safeTextures = textureIds == null ? List.of() : List.copyOf(textureIds);
        String defaultTexture = safeTextures.isEmpty() ? "" : safeTextures.get(0);
        // Every preset gets an asset scale of 1.0.
        return new Preset(id, LABEL_PREFIX + id, fallbackName, modelPath, animationPath, geometryResource,
                animationResource, defaultTexture, safeTextures, 1.0, clips);
    }

    private static Clips clips(String idle, String walk, String sprint, String attack, String hurt, String death) {
        return new Clips(idle, walk, sprint, attack, hurt, death);
    }

    private static Map<String, Preset> indexByModel() {
        Map<String, Preset> index = new LinkedHashMap<>();
        // Preset paths go in first and alias paths second, so an alias with the same normalized
        // path as a preset would replace that preset's entry.
        for (Preset preset : PRESETS) index.put(normalize(preset.modelPath()), preset);
        for (ModelAlias alias : LEGACY_ALIASES) {
            Preset preset = findById(alias.presetId());
            // An alias whose preset id matches no preset is left out here, although indexTextures
            // still records its texture.
            if (preset != null) index.put(normalize(alias.modelPath()), preset);
        }
        return Map.copyOf(index);
    }

    private static Map<String, String> indexTextures() {
        Map<String, String> index = new LinkedHashMap<>();
        for (Preset preset : PRESETS) index.put(normalize(preset.modelPath()), preset.textureId());
        // The texture comes from the alias itself, with no preset lookup.
        for (ModelAlias alias : LEGACY_ALIASES) index.put(normalize(alias.modelPath()), alias.textureId());
        return Map.copyOf(index);
    }

    private static Set<String> legacyAssetPaths() {
        Set<String> paths = new LinkedHashSet<>();
        for (ModelAlias alias : LEGACY_ALIASES) {
            paths.add(normalize(alias.modelPath()));
            // Both paths are added so either kind of legacy file can be recognized.
            paths.add(normalize(alias.animationPath()));
        }
        return Set.copyOf(paths);
    }

    private static Preset findById(String id) {
        // A linear scan is enough because this runs only while the indexes are built.
        for (Preset preset : PRESETS) if (preset.id().equals(id)) return preset;
        return null;
    }

    private static ModelAlias skeletonAlias(String fileStem) {
        return alias("skeleton", "geometry/gecko_skeleton/" + fileStem + ".geo.json",
                "animations/gecko_skeleton/" + fileStem + ".animation.json", skeletonTexture(fileStem));
    }

    private static ModelAlias mushroomAlias(String fileStem) {
        return alias("mushroom", "geometry/mushroom/" + fileStem + ".geo.json",
                "animations/mushroom/" + fileStem + ".animation.json", mushroomTexture(fileStem));
    }

    private static ModelAlias alias(String presetId, String modelPath, String animationPath, String textureId) {
        return new ModelAlias(presetId, modelPath, animationPath, textureId);
    }

    /**
     * For example, " Geometry\\Mushroom\\Mushroom.geo.json " becomes
     * "geometry/mushroom/mushroom.geo.json", which equals MUSHROOM_MODEL_PATH.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private record ModelAlias(String presetId, String modelPath, String animationPath, String textureId) {}

    public record Clips(String idle, String walk, String sprint, String attack, String hurt, String death) {}

    public record Preset(String id, String labelKey, String fallbackName, String modelPath, String animationPath,
                         String geometryResource, String animationResource, String textureId,
                         List<String> textureIds, double assetScale, Clips clips) {
        /**
         * A null settings object is ignored. The behaviors map is cleared first, so bindings the
         * preset does not define are not left over. clamp runs last, after both the behaviors and
         * assetScale are set.
         */
        public void applyTo(NpcModelSettings settings) {
            if (settings == null) return;
            settings.behaviors.clear();
            settings.behaviors.put("idle", binding(clips.idle(), "loop", "fixed", 1.0));
            settings.behaviors.put("walk", binding(clips.walk(), "loop", "customnpcs_movement", 1.0));
            // Sprint often reuses the walk clip, as "walk" does for Default Zombie, but plays at
            // 1.3 times speed.
            settings.behaviors.put("sprint", binding(clips.sprint(), "loop", "customnpcs_movement", 1.3));
            settings.behaviors.put("attack", binding(clips.attack(), "once", "fixed", 1.0));
            settings.behaviors.put("hurt", binding(clips.hurt(), "once", "fixed", 1.0));
            settings.behaviors.put("death", binding(clips.death(), "hold_last", "fixed", 1.0));
            settings.assetScale = this.assetScale;
            settings.clamp();
        }

        /**
         * The multiplier is assigned before clamp, so the binding's own clamp limits apply to it.
         */
        private static NpcAnimationBinding binding(String clip, String playback, String speedPolicy, double speedMultiplier) {
            NpcAnimationBinding binding = NpcAnimationBinding.of(clip, playback, speedPolicy);
            binding.speedMultiplier = speedMultiplier;
            binding.clamp();
            return binding;
        }
    }
}
