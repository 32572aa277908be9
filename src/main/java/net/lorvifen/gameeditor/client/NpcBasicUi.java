/*
 * Maps the fixed English captions used by the NPC basic editor form to translation keys and
 * returns localized text through a single lookup. The KEYS table is built once, when the class
 * initializes, and never changes afterward. The only entry point is text. It takes a caption,
 * finds that caption's key and passes the key to LorvifenGameEditorText.translate. A caption
 * missing from the table is returned as given, so callers can pass any string and still get a
 * readable label when no translation key exists for it. No state is kept between calls apart from
 * the table.
 */
package net.lorvifen.gameeditor.client;

import java.util.Map;

import net.lorvifen.gameeditor.LorvifenGameEditorText;

/**
 * Has no instance state and cannot be constructed. All use goes through the static text method, so
 * every caller in the client shares the same table and lookup.
 */
final class NpcBasicUi {
    /**
     * Immutable map from display caption to translation key, keyed by the exact English caption
     * string. Lookups are case-sensitive and match whole strings, so near-duplicates such as "Skin
     * texture" and "Skin Texture", or "Loot mode" and "Loot Mode", each have their own entry and
     * key. Map.ofEntries throws IllegalArgumentException on a repeated caption, so an entry whose
     * caption already appears makes class initialization fail. The order of entries here has no
     * effect, because the resulting map keeps no insertion order and is only read through get.
     */
    private static final Map<String, String> KEYS = Map.ofEntries(
            Map.entry("Display", "lorvifen.npc_basic.form.574ff9b0c4"), Map.entry("Faction", "lorvifen.npc_basic.form.9d26951739"), Map.entry("Combat & AI", "lorvifen.npc_basic.form.f4f37e6f33"),
            Map.entry("Inventory", "lorvifen.npc_basic.form.300d29fd5f"), Map.entry("Model", "lorvifen.npc_basic.form.68c2cc7f0c"), Map.entry("Current", "lorvifen.npc_basic.form.4fc0e2bc80"),
            Map.entry("NPC Faction", "lorvifen.npc_basic.form.9e8bbcb56b"), Map.entry("Global Factions", "lorvifen.npc_basic.form.7af57cd8e3"), Map.entry("Global list", "lorvifen.npc_basic.form.559b848b5b"),
            Map.entry("Name", "lorvifen.npc_basic.form.709a23220f"), Map.entry("Title", "lorvifen.npc_basic.form.768e0c1c69"), Map.entry("Texture type", "lorvifen.npc_basic.form.9ca4b1fbfa"),
            Map.entry("Texture", "lorvifen.npc_basic.form.7e9afd079f"), Map.entry("Cape", "lorvifen.npc_basic.form.d5ffb218bc"), Map.entry("Overlay", "lorvifen.npc_basic.form.249450cb72"),
            Map.entry("Size", "lorvifen.npc_basic.form.b7152342a2"), Map.entry("Tint", "lorvifen.npc_basic.form.773f359d66"), Map.entry("Hitbox / W H D", "lorvifen.npc_basic.form.d5f6652a05"),
            Map.entry("Eye height", "lorvifen.npc_basic.form.33cc275ba3"), Map.entry("Invert visibility", "lorvifen.npc_basic.form.cf74d8bedb"), Map.entry("Living Anim", "lorvifen.npc_basic.form.21ca1831c4"),
            Map.entry("Layers", "lorvifen.npc_basic.form.f055f18aea"), Map.entry("Glow Overlay", "lorvifen.npc_basic.form.ca778cee68"), Map.entry("Managed", "lorvifen.npc_basic.form.7f0cab6495"),
            Map.entry("Managed by renderer", "lorvifen.npc_basic.form.51dc1b897a"), Map.entry("Unavailable", "lorvifen.npc_basic.form.2c9c1f7914"), Map.entry("Attack hostile factions", "lorvifen.npc_basic.form.8486b80e43"),
            Map.entry("Defend faction members", "lorvifen.npc_basic.form.8db0bf2a4c"), Map.entry("On death", "lorvifen.npc_basic.form.7e3019a4cc"), Map.entry("Color", "lorvifen.npc_basic.form.1d0c8304ba"),
            Map.entry("Default pts", "lorvifen.npc_basic.form.aa60014aa9"), Map.entry("Neutral pts", "lorvifen.npc_basic.form.f4e2ae6785"), Map.entry("Friendly pts", "lorvifen.npc_basic.form.959ec8a078"),
            Map.entry("Hostile IDs", "lorvifen.npc_basic.form.d914f8cc4f"), Map.entry("Hidden", "lorvifen.npc_basic.form.d4c2792a72"), Map.entry("Attacked by mobs", "lorvifen.npc_basic.form.900f8a6460"),
            Map.entry("Core Combat", "lorvifen.npc_basic.form.67fcd6ae56"), Map.entry("Max health", "lorvifen.npc_basic.form.3dfbcdb809"), Map.entry("Aggro range", "lorvifen.npc_basic.form.d577857ab2"),
            Map.entry("Idle regen", "lorvifen.npc_basic.form.2b6bfd6e3e"), Map.entry("Combat regen", "lorvifen.npc_basic.form.0b102e3ed2"), Map.entry("Respawn", "lorvifen.npc_basic.form.1b63d897aa"),
            Map.entry("Creature", "lorvifen.npc_basic.form.60fb9a19fe"), Map.entry("Fire Immune", "lorvifen.npc_basic.form.9739ab0eed"), Map.entry("Can Drown", "lorvifen.npc_basic.form.46b34c3f26"),
            Map.entry("Fall Damage", "lorvifen.npc_basic.form.a45cccb60f"), Map.entry("Potion Immune", "lorvifen.npc_basic.form.7308a6fd28"), Map.entry("Burns In Sun", "lorvifen.npc_basic.form.aca8653e4d"),
            Map.entry("Cobweb Ignore", "lorvifen.npc_basic.form.3afee293fa"), Map.entry("Damage Rules", "lorvifen.npc_basic.form.643ee8bde5"), Map.entry("Melee", "lorvifen.npc_basic.form.e00694b1e2"),
            Map.entry("Strength", "lorvifen.npc_basic.form.24d3e4fdd9"), Map.entry("Delay", "lorvifen.npc_basic.form.b4c200bb0d"), Map.entry("Range", "lorvifen.npc_basic.form.a16c5bbe4b"),
            Map.entry("Knockback", "lorvifen.npc_basic.form.f898dcaa91"), Map.entry("Ranged", "lorvifen.npc_basic.form.a6a535b865"), Map.entry("Speed", "lorvifen.npc_basic.form.2d2cb022bc"),
            Map.entry("Accuracy (1-100)", "lorvifen.npc_basic.form.b111383f4b"), Map.entry("Delay min", "lorvifen.npc_basic.form.8097226b36"), Map.entry("Delay max", "lorvifen.npc_basic.form.730acef240"),
            Map.entry("Burst", "lorvifen.npc_basic.form.4d6d3bf149"), Map.entry("Shots", "lorvifen.npc_basic.form.2179f8207f"), Map.entry("Aim Anim", "lorvifen.npc_basic.form.ec5567c7ad"),
            Map.entry("AI", "lorvifen.npc_basic.form.560040c54a"), Map.entry("Walk speed", "lorvifen.npc_basic.form.a545724430"), Map.entry("Wander range", "lorvifen.npc_basic.form.f31002a8bd"),
            Map.entry("Movement", "lorvifen.npc_basic.form.dc812752b7"), Map.entry("Idle", "lorvifen.npc_basic.form.cc1ebdd04e"), Map.entry("Animation", "lorvifen.npc_basic.form.62afd21e88"),
            Map.entry("Enemy", "lorvifen.npc_basic.form.a25632f8f4"), Map.entry("Doors", "lorvifen.npc_basic.form.a3818a1a69"), Map.entry("Shelter", "lorvifen.npc_basic.form.a8fbb45be7"),
            Map.entry("Enemy Response", "lorvifen.npc_basic.form.f8d1224153"), Map.entry("Door Interact", "lorvifen.npc_basic.form.0727689233"), Map.entry("Shelter From", "lorvifen.npc_basic.form.ae1869a673"),
            Map.entry("Can Swim", "lorvifen.npc_basic.form.6894c8ac91"), Map.entry("Must See Target", "lorvifen.npc_basic.form.1cd3cfb370"), Map.entry("Returns Home", "lorvifen.npc_basic.form.7835342d74"),
            Map.entry("Avoid Water", "lorvifen.npc_basic.form.ff00c00956"), Map.entry("Leap Target", "lorvifen.npc_basic.form.1e95b42e85"), Map.entry("Attack Invis", "lorvifen.npc_basic.form.3abcebb561"),
            Map.entry("NPC Interact", "lorvifen.npc_basic.form.daea383a3f"), Map.entry("Stop Interact", "lorvifen.npc_basic.form.1e09867bf8"), Map.entry("Can Sprint", "lorvifen.npc_basic.form.fa8673294a"),
            Map.entry("Avoid Sun", "lorvifen.npc_basic.form.0d800e4aed"), Map.entry("Standing", "lorvifen.npc_basic.form.742f03c37a"), Map.entry("Wandering", "lorvifen.npc_basic.form.b3832040cc"),
            Map.entry("Moving Path", "lorvifen.npc_basic.form.f154762697"), Map.entry("Normal", "lorvifen.npc_basic.form.45e118d056"), Map.entry("Manual", "lorvifen.npc_basic.form.4e836fdc25"),
            Map.entry("Rotation", "lorvifen.npc_basic.form.906fe50688"), Map.entry("None", "lorvifen.npc_basic.form.6eef664840"), Map.entry("Sitting", "lorvifen.npc_basic.form.d799192016"),
            Map.entry("Lying", "lorvifen.npc_basic.form.881ddb9b63"), Map.entry("Sneaking", "lorvifen.npc_basic.form.4559e78675"), Map.entry("Dancing", "lorvifen.npc_basic.form.af95616b7f"),
            Map.entry("Aiming", "lorvifen.npc_basic.form.b46daa4bf2"), Map.entry("Crawling", "lorvifen.npc_basic.form.ff99fa6b02"), Map.entry("Hugging", "lorvifen.npc_basic.form.4d4bc4260d"),
            Map.entry("Attack", "lorvifen.npc_basic.form.1b81f28b5a"), Map.entry("Retreat", "lorvifen.npc_basic.form.81d8d99ea2"), Map.entry("Panic", "lorvifen.npc_basic.form.ec143493b0"),
            Map.entry("Nothing", "lorvifen.npc_basic.form.4481948392"), Map.entry("Open", "lorvifen.npc_basic.form.cf9b77061f"), Map.entry("Break", "lorvifen.npc_basic.form.7c9d6bf311"),
            Map.entry("Always", "lorvifen.npc_basic.form.a91bcce893"), Map.entry("Darkness", "lorvifen.npc_basic.form.33a95938e3"), Map.entry("Sunlight", "lorvifen.npc_basic.form.bf7a6a331c"),
            Map.entry("Rain", "lorvifen.npc_basic.form.0a858c95bc"), Map.entry("Undead", "lorvifen.npc_basic.form.a53cc9c68e"), Map.entry("Arthropod", "lorvifen.npc_basic.form.3b54838097"),
            Map.entry("Loot", "lorvifen.npc_basic.form.e8fef4b91c"), Map.entry("Random", "lorvifen.npc_basic.form.58d888c08a"), Map.entry("All", "lorvifen.npc_basic.form.6a72085653"),
            Map.entry("Shown", "lorvifen.npc_basic.form.a70f2efcef"), Map.entry("Hidden name", "lorvifen.npc_basic.form.062c712eb0"), Map.entry("Hidden bossbar", "lorvifen.npc_basic.form.d3408a3cb9"),
            Map.entry("Hidden hitbox", "lorvifen.npc_basic.form.639a23d8ed"), Map.entry("Custom", "lorvifen.npc_basic.form.081ae3fdc4"), Map.entry("Min EXP", "lorvifen.npc_basic.form.31c12d5af4"),
            Map.entry("Max EXP", "lorvifen.npc_basic.form.e2a7f2c470"), Map.entry("Loot mode", "lorvifen.npc_basic.form.500ce9a555"), Map.entry("Drops", "lorvifen.npc_basic.form.02b008d6af"),
            Map.entry("Equipment", "lorvifen.npc_basic.form.36155d48f4"), Map.entry("Player Inventory", "lorvifen.npc_basic.form.92352bab96"), Map.entry("Right Hand", "lorvifen.npc_basic.form.e4166bfca5"),
            Map.entry("Left Hand", "lorvifen.npc_basic.form.25cc1e3b57"), Map.entry("Projectile", "lorvifen.npc_basic.form.6685f52670"), Map.entry("Head", "lorvifen.npc_basic.form.e5ffd15be7"),
            Map.entry("Chest", "lorvifen.npc_basic.form.d8bfbca86c"), Map.entry("Legs", "lorvifen.npc_basic.form.29518d0452"), Map.entry("Boots", "lorvifen.npc_basic.form.eadb83a60c"),
            Map.entry("Follow", "lorvifen.npc_basic.form.66587a7a62"), Map.entry("Apply", "lorvifen.npc_basic.form.cfea419c3b"), Map.entry("Cancel", "lorvifen.npc_basic.form.77dfd2135f"),
            Map.entry("Close", "lorvifen.npc_basic.form.bbfa773e5a"), Map.entry("Add", "lorvifen.npc_basic.form.61cc55aa04"), Map.entry("Delete", "lorvifen.npc_basic.form.f6fdbe48dc"),
            Map.entry("Search", "lorvifen.npc_basic.form.bce0641417"), Map.entry("Entity type", "lorvifen.npc_basic.form.37d385dd9d"), Map.entry("Reset Box", "lorvifen.npc_basic.form.e9e9eca880"),
            Map.entry("Nameplate", "lorvifen.npc_basic.form.364462a891"), Map.entry("Bossbar", "lorvifen.npc_basic.form.a86bcad629"), Map.entry("Hitbox", "lorvifen.npc_basic.form.b427f552c4"),
            Map.entry("Skin texture", "lorvifen.npc_basic.form.c77ad87830"), Map.entry("Skin URL", "lorvifen.npc_basic.form.f95511880d"), Map.entry("Skin player", "lorvifen.npc_basic.form.9738a8ff41"),
            Map.entry("Player", "lorvifen.npc_basic.form.e53407cfe1"), Map.entry("URL", "lorvifen.npc_basic.form.0e2d9b0777"), Map.entry("Managed by entity renderer", "lorvifen.npc_basic.form.aecd8c5f67"),
            Map.entry("Unavailable for this renderer", "lorvifen.npc_basic.form.0a0ddc2a3b"), Map.entry("Living Anim: Managed", "lorvifen.npc_basic.form.ab57572ab2"), Map.entry("Layers: Managed", "lorvifen.npc_basic.form.68e1067ddb"),
            Map.entry("Glow Overlay: Managed", "lorvifen.npc_basic.form.7d2e1aa560"), Map.entry("Front", "lorvifen.npc_basic.form.dd19f98875"), Map.entry("Side", "lorvifen.npc_basic.form.26528381ea"),
            Map.entry("Top", "lorvifen.npc_basic.form.cae0435c41"), Map.entry("Shape", "lorvifen.npc_basic.form.ea5c1a20b7"), Map.entry("Box", "lorvifen.npc_basic.form.239ca5767a"),
            Map.entry("Sphere", "lorvifen.npc_basic.form.0446c38835"), Map.entry("Cylinder", "lorvifen.npc_basic.form.817b354dc0"), Map.entry("Sweep", "lorvifen.npc_basic.form.dfdd7fcf67"),
            Map.entry("Skin Texture", "lorvifen.npc_basic.form.bb6b6bfa0b"), Map.entry("Cape Texture", "lorvifen.npc_basic.form.ba98cd5f80"), Map.entry("Overlay Texture", "lorvifen.npc_basic.form.1e1fb118f4"),
            Map.entry("Drop Table", "lorvifen.npc_basic.form.0812b2c32b"), Map.entry("Day", "lorvifen.npc_basic.form.987b9ced08"), Map.entry("Night", "lorvifen.npc_basic.form.1097b553dc"),
            Map.entry("Texture mode", "lorvifen.npc_basic.form.55418ac293"), Map.entry("Nameplate mode", "lorvifen.npc_basic.form.ee860968f6"), Map.entry("Bossbar mode", "lorvifen.npc_basic.form.0f49b88129"),
            Map.entry("Loot Mode", "lorvifen.npc_basic.form.2a4ee94db9"), Map.entry("Normal Loot", "lorvifen.npc_basic.form.a86ed6e050"), Map.entry("Random Loot", "lorvifen.npc_basic.form.287a2b9ddd"),
            Map.entry("Drop All", "lorvifen.npc_basic.form.2c903a0b4c"), Map.entry("Min", "lorvifen.npc_basic.form.7eb0cee888"), Map.entry("Max", "lorvifen.npc_basic.form.a95e85aed5"),
            Map.entry("Default", "lorvifen.npc_basic.form.808d7dca8a")
    );
    /**
     * Resolves a caption in two steps: one map lookup, then either translation or pass-through.
     * For example, text("Melee") finds its key in KEYS and returns whatever translate gives for
     * that key. By contrast, text("Melee ") with a trailing space finds no key and comes back
     * unchanged as "Melee ". Because KEYS comes from Map.ofEntries, a null caption makes get throw
     * NullPointerException instead of returning null, so callers must pass a non-null string. This
     * method adds no caching; repeated calls repeat the lookup and the translate call.
     */
    static String text(String caption) {
        // Map.ofEntries rejects null values, so a null result here can only mean the caption is
        // not in the table.
        String key = KEYS.get(caption);
        // An unknown caption falls back to itself rather than to a key string or an empty label. A
        // caption left out of KEYS therefore still shows in English instead of failing or showing
        // a raw key.
        return key == null ? caption : LorvifenGameEditorText.translate(key);
    }

    /**
     * Private, so the class stays a static-only holder; KEYS is built when the class first
     * initializes, at the latest on the first call to text.
     */
    private NpcBasicUi() {
    }
}
