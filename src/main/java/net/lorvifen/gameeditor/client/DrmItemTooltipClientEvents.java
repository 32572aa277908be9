/*
 * Replaces a marker line in item tooltips with content built from the item definition's
 * "_tooltipTemplate" JSON. The content is either a flat list of text, pair, section, divider,
 * spacer and image entries, or one positioned layout component when the template has a non-empty
 * layout. register wires four listeners: the factory hook makes each custom record its own client
 * renderer, gather splices generated entries in at the marker, and color copies the template's
 * frame into a thread-local that drawTemplateFrame reads and clears. Set-piece counts come from a
 * cache of the local player's equipped items, which equipment-change events mark dirty and the
 * next lookup rebuilds. Template strings have placeholders such as {item_name} and {set_count}
 * expanded before styling.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.gameeditor.LorvifenGameEditorText;
import net.lorvifen.gameeditor.MinecraftAttributeCompat;
import net.lorvifen.gameeditor.client.compat.DrmTextColor;
import net.lorvifen.gameeditor.item.DrmItemStackData;
import net.lorvifen.gameeditor.item.ItemDefinition;
import net.lorvifen.gameeditor.item.ItemEditorSettings;
import net.lorvifen.gameeditor.stat.StatSetDefinition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

public final class DrmItemTooltipClientEvents {
    /**
     * Guards register so the listeners are added at most once; register is synchronized, so two
     * concurrent calls cannot both pass the check.
     */
    private static boolean registered;
    /**
     * Volatile so a dirty flag set by the equipment listener is seen by the thread that rebuilds
     * counts; it starts true so the first lookup builds the cache.
     */
    private static volatile boolean equipmentDirty = true;
    /**
     * Player whose equipment the cached counts describe; a different UUID forces a rebuild.
     */
    private static UUID cachedPlayerId;
    /**
     * Maps a set id to the number of distinct item ids of that set currently equipped; an
     * immutable snapshot that is replaced whole on each rebuild.
     */
    private static Map<String, Integer> equippedSetCounts = Map.of();
    /**
     * Resolves and sizes the background, panel and image assets used by layout tooltips.
     */
    private static final GuiImageAssetLoader TOOLTIP_IMAGE_LOADER = new GuiImageAssetLoader("item_tooltip");

    private DrmItemTooltipClientEvents() {
    }

    public static synchronized void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        modBus.addListener(DrmItemTooltipClientEvents::registerFactories);
        // HIGHEST priority lets gather replace the marker before lower-priority listeners see the
        // element list.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DrmItemTooltipClientEvents::gather);
        // LOWEST priority makes color run after other texture listeners on the same event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DrmItemTooltipClientEvents::color);
        NeoForge.EVENT_BUS.addListener(DrmItemTooltipClientEvents::equipmentChanged);
    }

    /**
     * Every custom record implements both TooltipComponent and ClientTooltipComponent, so each
     * factory simply returns the component it is given as its own renderer.
     */
    private static void registerFactories(RegisterClientTooltipComponentFactoriesEvent event) {
        event.register(PairTooltipComponent.class, component -> component);
        event.register(DividerTooltipComponent.class, component -> component);
        event.register(SpacerTooltipComponent.class, component -> component);
        event.register(ImageTooltipComponent.class, component -> component);
        event.register(LayoutTooltipComponent.class, component -> component);
    }

    /**
     * Only changes on the local player mark the cache dirty; equipment changes on any other entity
     * are ignored.
     */
    private static void equipmentChanged(LivingEquipmentChangeEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null
                && event.getEntity().getUUID().equals(minecraft.player.getUUID())) {
            equipmentDirty = true;
        }
    }

    /**
     * Does nothing unless the item has a definition, the definition holds a "_tooltipTemplate"
     * object, and the tooltip contains the marker. Otherwise the marker is removed and the
     * generated entries go in at its index, e.g. [name, marker, flags] becomes [name, g1, g2,
     * flags].
     */
    private static void gather(RenderTooltipEvent.GatherComponents event) {
        ItemStack stack = event.getItemStack();
        ItemDefinition definition = DrmItemStackData.cachedDefinition(stack);
        JsonObject root = definition == null ? null : definition.root();
        JsonObject template = objectOrNull(root, "_tooltipTemplate");
        if (template == null) return;
        List<Either<FormattedText, TooltipComponent>> elements = event.getTooltipElements();
        int marker = markerIndex(elements);
        if (marker < 0) return;
        List<Either<FormattedText, TooltipComponent>> generated = buildComponents(definition, root, template);
        // Auto widths are measured over the generated entries only, before they join the vanilla
        // lines.
        resolveAutomaticDividerWidths(generated);
        elements.remove(marker);
        elements.addAll(marker, generated);
    }

    // Frame settings of the hovered item's template, handed from the texture event to drawTemplateFrame.
    private static final ThreadLocal<JsonObject> TEMPLATE_FRAME = new ThreadLocal<>();

    private static void color(RenderTooltipEvent.Texture event) {
        // Clearing first means a frame stored for an earlier item is never used when the current
        // item has none or the override is off.
        TEMPLATE_FRAME.remove();
        if (!ClientUiStyleSettings.tooltipAppearanceOverride()) return;
        ItemDefinition definition = DrmItemStackData.cachedDefinition(event.getItemStack());
        JsonObject template = definition == null ? null : objectOrNull(definition.root(), "_tooltipTemplate");
        JsonObject frame = template == null ? null : objectOrNull(template, "frame");
        // A deep copy is stored so later edits to the definition's JSON cannot change the frame
        // between this event and drawing.
        if (frame != null) TEMPLATE_FRAME.set(frame.deepCopy());
    }

    /**
     * Consumes the frame stored by color and clears it, so each stored frame draws at most once.
     * It returns false when nothing was stored, leaving the caller to draw its own frame. Colors
     * missing or malformed in the frame fall back to the shown defaults.
     */
    public static boolean drawTemplateFrame(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        JsonObject f = TEMPLATE_FRAME.get();
        TEMPLATE_FRAME.remove();
        if (f == null) return false;
        int bg0 = argb(StatSetDefinition.string(f, "backgroundStart", "#F0100010"), 0xF0100010);
        int bg1 = argb(StatSetDefinition.string(f, "backgroundEnd", "#F0100010"), 0xF0100010);
        int edge0 = argb(StatSetDefinition.string(f, "borderStart", "#FF505000"), 0xFF505000);
        int edge1 = argb(StatSetDefinition.string(f, "borderEnd", "#FF28007F"), 0xFF28007F);

        // Pads the content box by three pixels on each side, e.g. x=10 and width=100 give left=7
        // and right=113.
        int left = x - 3;
        int top = y - 3;
        int right = x + width + 3;
        int bottom = y + height + 3;

        // Fills the body with a vertical gradient, then adds one-pixel strips above, below and
        // beside it. The outer corner pixels stay unpainted, which gives the frame its notched
        // corners.
        g.fillGradient(left, top, right, bottom, bg0, bg1);
        g.fill(left, top - 1, right, top, bg0);
        g.fill(left, bottom, right, bottom + 1, bg1);
        g.fillGradient(left - 1, top, left, bottom, bg0, bg1);
        g.fillGradient(right, top, right + 1, bottom, bg0, bg1);

        // Draws the border just inside the body: edge0 on the top row, edge1 on the bottom row,
        // and side columns that blend from edge0 to edge1 between them.
        g.fill(left, top, right, top + 1, edge0);
        g.fill(left, bottom - 1, right, bottom, edge1);
        g.fillGradient(left, top + 1, left + 1, bottom - 1, edge0, edge1);
        g.fillGradient(right - 1, top + 1, right, bottom - 1, edge0, edge1);
        return true;
    }

    /**
     * A layout with at least one element takes precedence and yields at most one entry; the
     * "components" list is then not read. In flat mode each object entry yields zero or more
     * entries in order, and non-object entries and unknown types add nothing.
     */
    private static List<Either<FormattedText, TooltipComponent>> buildComponents(ItemDefinition item,
                                                                                 JsonObject root,
                                                                                 JsonObject template) {
        List<Either<FormattedText, TooltipComponent>> result = new ArrayList<>();
        JsonObject layout = objectOrNull(template, "layout");
        if (layout != null && arrayOr(layout, "elements", new JsonArray()).size() > 0) {
            LayoutTooltipComponent component = buildLayoutComponent(item, root, layout);
            if (component != null) result.add(Either.right(component));
            return result;
        }
        JsonArray components = arrayOr(template, "components", new JsonArray());
        for (JsonElement value : components) {
            if (!value.isJsonObject()) continue;
            JsonObject component = value.getAsJsonObject();
            // An entry without a "type" is treated as plain text.
            String type = StatSetDefinition.string(component, "type", "text");
            switch (type) {
                case "text" -> {
                    String text = expand(StatSetDefinition.string(component, "text", ""), item, root);
                    // Blank text after expansion adds no line. With translationKey set, the
                    // expanded text is used as a translation key instead of literal text.
                    if (!text.isBlank()) {
                        result.add(Either.left(styled(text,
                                StatSetDefinition.bool(component, "translationKey", false),
                                StatSetDefinition.string(component, "color", "#D8DDE8"),
                                StatSetDefinition.string(component, "font", ""))));
                    }
                }
                case "pair" -> {
                    String left = expand(StatSetDefinition.string(component, "left", ""), item, root);
                    String right = expand(StatSetDefinition.string(component, "right", ""), item, root);
                    String font = StatSetDefinition.string(component, "font", "");
                    // A pair is always added, even when both sides are empty; the gap between the
                    // two columns is held to 0–64 pixels.
                    result.add(Either.right(new PairTooltipComponent(
                            styled(left, StatSetDefinition.bool(component, "leftTranslationKey", false),
                                    StatSetDefinition.string(component, "leftColor", "#D8DDE8"), font),
                            styled(right, StatSetDefinition.bool(component, "rightTranslationKey", false),
                                    StatSetDefinition.string(component, "rightColor", "#A7FF70"), font),
                            clamp(StatSetDefinition.integer(component, "gap", 12), 0, 64))));
                }
                case "section" -> appendSection(result, item, root, StatSetDefinition.string(component, "source", "lore"));
                // Width 0 (the default) marks an auto divider whose width
                // resolveAutomaticDividerWidths fills in later; negative widths are raised to 0
                // and so also become auto.
                case "divider" -> result.add(Either.right(new DividerTooltipComponent(
                        Math.max(0, StatSetDefinition.integer(component, "width", 0)),
                        clamp(StatSetDefinition.integer(component, "thickness", 1), 1, 4),
                        argb(StatSetDefinition.string(component, "color", "#80556172"), 0x80556172))));
                case "spacer" -> result.add(Either.right(new SpacerTooltipComponent(
                        clamp(StatSetDefinition.integer(component, "height", 4), 1, 64))));
                case "image" -> {
                    // An image with a blank or unparseable texture id is skipped, and its size
                    // values are clamped to the ranges shown.
                    Identifier texture = resource(StatSetDefinition.string(component, "texture", ""));
                    if (texture != null) {
                        result.add(Either.right(new ImageTooltipComponent(
                                texture,
                                clamp(StatSetDefinition.integer(component, "width", 16), 1, 512),
                                clamp(StatSetDefinition.integer(component, "height", 16), 1, 512),
                                Math.max(0, StatSetDefinition.integer(component, "u", 0)),
                                Math.max(0, StatSetDefinition.integer(component, "v", 0)),
                                clamp(StatSetDefinition.integer(component, "textureWidth", 256), 1, 4096),
                                clamp(StatSetDefinition.integer(component, "textureHeight", 256), 1, 4096))));
                    }
                }
                default -> {
                }
            }
        }
        return result;
    }

    /**
     * Width defaults to 240 and is held to 32–512. Height starts at the layout value and grows to
     * fit each element's content, capped at 512. For example, height 160 with an element at y=150
     * holding three 10-pixel lines gives needed=30 and height=180.
     */
    private static LayoutTooltipComponent buildLayoutComponent(ItemDefinition item, JsonObject root, JsonObject layout) {
        int width = clamp(StatSetDefinition.integer(layout, "width", 240), 32, 512);
        int height = clamp(StatSetDefinition.integer(layout, "height", 160), 1, 512);
        List<LayoutNode> nodes = new ArrayList<>();
        for (JsonElement value : arrayOr(layout, "elements", new JsonArray())) {
            // After 64 nodes, later elements are skipped; non-object entries are skipped at any
            // point.
            if (!value.isJsonObject() || nodes.size() >= 64) continue;
            // Each element is copied so nodes keep their own JSON, separate from the definition.
            JsonObject element = value.getAsJsonObject().deepCopy();
            String type = StatSetDefinition.string(element, "type", "");
            List<LayoutLine> lines = new ArrayList<>();
            // Only the three tooltip_* types produce text lines. Other types such as panel, image
            // and tooltip_divider keep an empty line list and are later drawn from their JSON
            // alone.
            if ("tooltip_text".equals(type)) {
                String text = expand(StatSetDefinition.string(element, "text", ""), item, root);
                if (!text.isBlank()) lines.add(new LayoutLine(styled(text,
                        StatSetDefinition.bool(element, "textTranslationKey", false),
                        StatSetDefinition.string(element, "textColor", "#D8DDE8"),
                        StatSetDefinition.string(element, "font", "")), null));
            } else if ("tooltip_pair".equals(type)) {
                String font = StatSetDefinition.string(element, "font", "");
                lines.add(new LayoutLine(
                        styled(expand(StatSetDefinition.string(element, "left", ""), item, root),
                                StatSetDefinition.bool(element, "leftTranslationKey", false),
                                StatSetDefinition.string(element, "leftColor", "#D8DDE8"), font),
                        styled(expand(StatSetDefinition.string(element, "right", ""), item, root),
                                StatSetDefinition.bool(element, "rightTranslationKey", false),
                                StatSetDefinition.string(element, "rightColor", "#A7FF70"), font)));
            } else if ("tooltip_section".equals(type)) {
                lines.addAll(layoutSectionLines(item, root,
                        StatSetDefinition.string(element, "source", "lore"),
                        StatSetDefinition.string(element, "font", "")));
            }

            // y and h are clamped against the height reached so far, so earlier elements can widen
            // the range that later ones may use.
            int y = clamp(StatSetDefinition.integer(element, "y", 0), 0, height);
            int h = clamp(StatSetDefinition.integer(element, "h", 1), 1, height);
            int lineHeight = clamp(StatSetDefinition.integer(element, "lineHeight", 10), 8, 32);
            // Text elements reserve the larger of their h and their lines times lineHeight;
            // elements without lines reserve just h.
            int needed = lines.isEmpty() ? h : Math.max(h, lines.size() * lineHeight);
            height = clamp(Math.max(height, y + needed), 1, 512);
            nodes.add(new LayoutNode(element, List.copyOf(lines)));
        }
        // Returns null when no node was built, and buildComponents then adds nothing for the
        // layout.
        return nodes.isEmpty() ? null
                : new LayoutTooltipComponent(layout.deepCopy(), List.copyOf(nodes), width, height);
    }

    /**
     * Reuses appendSection and converts its output: text entries become one-column lines and pair
     * entries become two-column lines. Entries of any other component type are dropped, and the
     * element's font is applied to every line.
     */
    private static List<LayoutLine> layoutSectionLines(ItemDefinition item, JsonObject root, String source, String font) {
        List<Either<FormattedText, TooltipComponent>> generated = new ArrayList<>();
        appendSection(generated, item, root, source);
        List<LayoutLine> lines = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> value : generated) {
            FormattedText text = value.left().orElse(null);
            if (text != null) {
                // A FormattedText that is not a Component is rebuilt as a literal from its plain
                // string, so only its characters carry over.
                Component component = text instanceof Component current
                        ? current
                        : LorvifenGameEditorText.literal(text.getString());
                lines.add(new LayoutLine(withFont(component, font), null));
                continue;
            }
            TooltipComponent component = value.right().orElse(null);
            if (component instanceof PairTooltipComponent pair) {
                lines.add(new LayoutLine(withFont(pair.left(), font), withFont(pair.right(), font)));
            }
        }
        return lines;
    }

    /**
     * Returns the component unchanged when there is no font name; otherwise the font is applied to
     * a copy.
     */
    private static Component withFont(Component component, String font) {
        return component == null || font == null || font.isBlank()
                ? component
                : LorvifenGameEditorText.font(component.copy(), font);
    }

    /**
     * Uses the definition's "_tooltipFormat" when present, else a copy of the editor defaults. The
     * requirement, bonus and scaling sections need both the item's own flag and the format's
     * showStats, and they add nothing when either is off.
     */
    private static void appendSection(List<Either<FormattedText, TooltipComponent>> result, ItemDefinition item, JsonObject root, String source) {
        JsonObject format = objectOr(root, "_tooltipFormat", ItemEditorSettings.defaults().tooltip());
        boolean showStats = item.showStatsInTooltip() && StatSetDefinition.bool(format, "showStats", true);
        switch (source) {
            // Lore lines take a fixed color and no font, and blank lines are skipped.
            case "lore" -> {
                for (JsonElement value : item.lore()) {
                    if (!value.isJsonObject()) continue;
                    JsonObject line = value.getAsJsonObject();
                    String text = StatSetDefinition.string(line, "text", "");
                    if (!text.isBlank()) result.add(Either.left(styled(text,
                            StatSetDefinition.bool(line, "translationKey", false), "#D8DDE8", "")));
                }
            }
            case "requirements" -> {
                if (!showStats) break;
                // Each requirement fills the pattern, e.g. stat "str" named "Strength" with
                // minimum 5 gives "Strength: 5" under the default pattern.
                String pattern = StatSetDefinition.string(format, "requirementFormat", "{stat}: {required}");
                for (JsonElement value : item.requirements()) {
                    if (!value.isJsonObject()) continue;
                    JsonObject entry = value.getAsJsonObject();
                    String stat = StatSetDefinition.string(entry, "stat", "stat");
                    addText(result, apply(pattern, "stat", statName(root, stat), "stat_id", stat,
                            "required", Integer.toString(StatSetDefinition.integer(entry, "minimum", 0))), "#FF7777");
                }
            }
            case "bonuses" -> {
                if (!showStats) break;
                String pattern = StatSetDefinition.string(format, "bonusFormat", "{stat}: +{amount}");
                for (JsonElement value : item.statBonuses()) {
                    if (!value.isJsonObject()) continue;
                    JsonObject entry = value.getAsJsonObject();
                    String stat = StatSetDefinition.string(entry, "stat", "stat");
                    addText(result, apply(pattern, "stat", statName(root, stat), "stat_id", stat,
                            "amount", Integer.toString(StatSetDefinition.integer(entry, "amount", 0))), "#A7FF70");
                }
            }
            case "scaling" -> {
                if (!showStats) break;
                String pattern = StatSetDefinition.string(format, "scalingFormat",
                        "{stat}: +{per_point} {attribute}/point");
                for (JsonElement value : item.scaling()) {
                    if (!value.isJsonObject()) continue;
                    JsonObject entry = value.getAsJsonObject();
                    String stat = StatSetDefinition.string(entry, "stat", "stat");
                    addText(result, apply(pattern, "stat", statName(root, stat), "stat_id", stat,
                            "attribute", attributeName(StatSetDefinition.string(entry, "attribute", "attribute")),
                            "per_point", Double.toString(StatSetDefinition.decimal(entry, "perPoint", 0.0))), "#70D7FF");
                }
            }
            case "set" -> appendSet(result, item, root);
            default -> {
            }
        }
    }

    /**
     * Adds nothing unless the definition has an "_itemSet" object and the item has a non-blank set
     * id. Otherwise it adds a header pair showing the name and "count/total", then one line per
     * tier. A tier is green once the equipped count reaches its piece count and grey before that,
     * e.g. count 2 lights "(2) …" but not "(4) …".
     */
    private static void appendSet(List<Either<FormattedText, TooltipComponent>> result, ItemDefinition item, JsonObject root) {
        JsonObject set = objectOrNull(root, "_itemSet");
        if (set == null || item.setId().isBlank()) return;
        int count = equippedSetCount(item.setId());
        // A negative or missing member count shows as 0.
        int total = Math.max(0, StatSetDefinition.integer(root, "_itemSetMemberCount", 0));
        String setName = StatSetDefinition.string(set, "displayName", item.setId());
        // When flagged, displayName is a translation key, and the set id is shown if it does not
        // resolve.
        if (StatSetDefinition.bool(set, "displayNameTranslationKey", false)) {
            setName = LorvifenGameEditorText.translateOrFallback(setName, item.setId());
        }
        result.add(Either.right(new PairTooltipComponent(
                styled(setName, false, "#FFD96A", ""),
                styled(count + "/" + total, false, "#FFD96A", ""), 16)));
        JsonArray tiers = arrayOr(set, "tiers", new JsonArray());
        for (JsonElement value : tiers) {
            if (!value.isJsonObject()) continue;
            JsonObject tier = value.getAsJsonObject();
            int pieces = StatSetDefinition.integer(tier, "pieces", 1);
            String description = StatSetDefinition.string(tier, "description", "");
            String text = "(" + pieces + ") " + description;
            addText(result, text, count >= pieces ? "#A7FF70" : "#777777");
        }
    }

    /**
     * Returns the index of the first text element whose plain string equals the fixed marker
     * string, or -1 when there is none, in which case gather leaves the tooltip untouched.
     */
    private static int markerIndex(List<Either<FormattedText, TooltipComponent>> elements) {
        for (int index = 0; index < elements.size(); index++) {
            FormattedText text = elements.get(index).left().orElse(null);
            if (text != null && "\u2063\u2063\u200B\u2063".equals(text.getString())) return index;
        }
        return -1;
    }

    /**
     * Auto width starts at 120 and widens to the widest text line or non-divider component.
     * Dividers with width 0 or less are then replaced by copies using that width, while explicit
     * widths are kept. Without a font nothing changes, and those dividers stay at width 0, which
     * they render as 1.
     */
    private static void resolveAutomaticDividerWidths(List<Either<FormattedText, TooltipComponent>> values) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft == null ? null : minecraft.font;
        if (font == null) return;
        int width = 120;
        for (Either<FormattedText, TooltipComponent> value : values) {
            FormattedText text = value.left().orElse(null);
            if (text != null) width = Math.max(width, font.width(text));
            TooltipComponent component = value.right().orElse(null);
            // All dividers are left out of the measurement, so an explicit wide divider does not
            // stretch the auto ones.
            if (component instanceof ClientTooltipComponent client && !(component instanceof DividerTooltipComponent)) {
                width = Math.max(width, client.getWidth(font));
            }
        }
        for (int index = 0; index < values.size(); index++) {
            TooltipComponent component = values.get(index).right().orElse(null);
            if (component instanceof DividerTooltipComponent divider && divider.width() <= 0) {
                values.set(index, Either.right(new DividerTooltipComponent(width, divider.thickness(), divider.color())));
            }
        }
    }

    /**
     * Returns 0 with no player. It rebuilds the cache when it is dirty or the player has changed,
     * scanning every equipment slot. Identical items count once per set because ids are gathered
     * in a set, e.g. two copies of one helmet count as 1.
     */
    private static int equippedSetCount(String setId) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return 0;
        UUID playerId = minecraft.player.getUUID();
        if (!playerId.equals(cachedPlayerId)) {
            cachedPlayerId = playerId;
            equipmentDirty = true;
        }
        if (equipmentDirty) {
            Map<String, Set<String>> pieces = new HashMap<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemDefinition equipped = DrmItemStackData.cachedDefinition(minecraft.player.getItemBySlot(slot));
                if (equipped != null && !equipped.setId().isBlank()) {
                    pieces.computeIfAbsent(equipped.setId(), ignored -> new HashSet<>()).add(equipped.id());
                }
            }
            Map<String, Integer> counts = new HashMap<>();
            pieces.forEach((id, ids) -> counts.put(id, ids.size()));
            // Publishes an immutable snapshot before clearing the flag, so later lookups read a
            // complete map.
            equippedSetCounts = Map.copyOf(counts);
            equipmentDirty = false;
        }
        return equippedSetCounts.getOrDefault(setId, 0);
    }

    /**
     * With translationKey set, the text is a key. The color goes through rgb, so any alpha digits
     * are dropped and malformed values fall back to #D8DDE8; the font name passes through
     * unchanged, blank included.
     */
    private static MutableComponent styled(String text, boolean translationKey, String color, String font) {
        MutableComponent component = translationKey
                ? LorvifenGameEditorText.translatable(text)
                : LorvifenGameEditorText.literal(text);
        int rgb = rgb(color, 0xD8DDE8);
        return LorvifenGameEditorText.font(LorvifenGameEditorText.color(component, rgb), font);
    }

    /**
     * Null or blank text adds nothing.
     */
    private static void addText(List<Either<FormattedText, TooltipComponent>> result, String text, String color) {
        if (text == null || text.isBlank()) return;
        result.add(Either.left(styled(text, false, color, "")));
    }

    /**
     * Fills {item_name}, {item_id}, {set_name}, {set_count} and {set_total}, e.g. "{item_name}
     * {set_count}/{set_total}" becomes "Helm 2/4". The set name here is the raw displayName
     * without translation, and the count is 0 when the item has no set id.
     */
    private static String expand(String value, ItemDefinition item, JsonObject root) {
        JsonObject set = objectOrNull(root, "_itemSet");
        String setName = set == null ? "" : StatSetDefinition.string(set, "displayName", item.setId());
        int count = item.setId().isBlank() ? 0 : equippedSetCount(item.setId());
        int total = StatSetDefinition.integer(root, "_itemSetMemberCount", 0);
        return apply(value, "item_name", item.displayName(), "item_id", item.id(),
                "set_name", setName, "set_count", Integer.toString(count), "set_total", Integer.toString(total));
    }

    /**
     * Looks up the stat in the definition's "_statSet" stats by id and returns its name, or the id
     * itself when the stat is not found or has no name.
     */
    private static String statName(JsonObject root, String statId) {
        JsonObject set = objectOrNull(root, "_statSet");
        JsonArray stats = set == null ? new JsonArray() : arrayOr(set, "stats", new JsonArray());
        for (JsonElement value : stats) {
            if (value.isJsonObject() && statId.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", ""))) {
                return StatSetDefinition.string(value.getAsJsonObject(), "name", statId);
            }
        }
        return statId;
    }

    /**
     * Prefers the translated description of a registered attribute. When the id does not parse, is
     * not registered, throws, or translates to blank, it builds a label from the id: the namespace
     * is dropped and '_' and '.' become spaces, e.g. an unregistered "mod:crit.chance" becomes
     * "crit chance".
     */
    private static String attributeName(String id) {
        try {
            Identifier attributeId = Identifier.tryParse(id);
            Attribute value = attributeId == null ? null : BuiltInRegistries.ATTRIBUTE.getOptional(attributeId).orElse(null);
            if (value != null) {
                String key = MinecraftAttributeCompat.descriptionId(value);
                String translated = LorvifenGameEditorText.translateOrFallback(key, "");
                if (!translated.isBlank()) return translated;
            }
        } catch (RuntimeException ignored) {
        }
        String clean = id == null ? "" : id.trim();
        int colon = clean.indexOf(':');
        if (colon >= 0) clean = clean.substring(colon + 1);
        return clean.replace('_', ' ').replace('.', ' ');
    }

    /**
     * Takes key/value pairs and replaces every "{key}" with its value, using empty text for null;
     * a trailing unpaired key is ignored. Replacement runs in order, so a value that itself
     * contains a later placeholder is also replaced.
     */
    private static String apply(String pattern, String... values) {
        String result = pattern == null ? "" : pattern;
        for (int index = 0; index + 1 < values.length; index += 2) {
            result = result.replace("{" + values[index] + "}", values[index + 1] == null ? "" : values[index + 1]);
        }
        return result;
    }

    /**
     * Returns the stored object itself when present, but a deep copy of the fallback otherwise.
     */
    private static JsonObject objectOr(JsonObject root, String key, JsonObject fallback) {
        JsonObject value = objectOrNull(root, key);
        return value == null ? fallback.deepCopy() : value;
    }

    /**
     * Returns null for a null root, a missing key, or a value that is not an object.
     */
    private static JsonObject objectOrNull(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Like objectOr, it returns the stored array itself when present and a copy of the fallback
     * otherwise.
     */
    private static JsonArray arrayOr(JsonObject root, String key, JsonArray fallback) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : fallback.deepCopy();
    }

    /**
     * Returns null for blank text or an id that does not parse.
     */
    private static Identifier resource(String value) {
        try {
            return value == null || value.isBlank() ? null : Identifier.tryParse(value.trim());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Strips '#'. Eight hex digits are read as AARRGGBB with the alpha dropped, e.g. "#F0100010"
     * yields 0x100010; six digits are parsed directly; anything else returns the fallback.
     */
    private static int rgb(String value, int fallback) {
        String clean = value == null ? "" : value.trim().replace("#", "");
        if (clean.length() == 8) clean = clean.substring(2);
        try {
            return clean.length() == 6 ? Integer.parseInt(clean, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Six hex digits get an opaque FF alpha. Eight digits are parsed as a long and cast, so e.g.
     * "80556172" keeps its bit pattern 0x80556172 as a negative int.
     */
    private static int argb(String value, int fallback) {
        String clean = value == null ? "" : value.trim().replace("#", "");
        if (clean.length() == 6) clean = "FF" + clean;
        try {
            return clean.length() == 8 ? (int) Long.parseLong(clean, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Expects min ≤ max; values are forced into [min, max].
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Draws two components on one 10-pixel row, with the right one starting after the left's width
     * plus the gap; both are drawn with shadow.
     */
    public record PairTooltipComponent(Component left, Component right, int gap)
            implements TooltipComponent, ClientTooltipComponent {
        @Override
        public int getHeight(Font font) {
            return 10;
        }

        @Override
        public int getWidth(Font font) {
            return font.width(left) + gap + font.width(right);
        }

        @Override
        public void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
            graphics.text(font, left, x, y, DrmTextColor.legacy(0xFFFFFFFF), true);
            graphics.text(font, right, x + font.width(left) + gap, y, DrmTextColor.legacy(0xFFFFFFFF), true);
        }
    }

    /**
     * Reserves thickness plus four pixels of height and draws the line two pixels below its top,
     * at least one pixel wide.
     */
    public record DividerTooltipComponent(int width, int thickness, int color)
            implements TooltipComponent, ClientTooltipComponent {
        @Override
        public int getHeight(Font font) {
            return thickness + 4;
        }

        @Override
        public int getWidth(Font font) {
            return Math.max(1, width);
        }

        @Override
        public void extractImage(Font font, int x, int y, int boxWidth, int boxHeight, GuiGraphicsExtractor graphics) {
            graphics.fill(x, y + 2, x + Math.max(1, width), y + 2 + thickness, color);
        }
    }

    /**
     * Adds only vertical space: it has zero width and draws nothing.
     */
    public record SpacerTooltipComponent(int height) implements TooltipComponent, ClientTooltipComponent {
        @Override
        public int getHeight(Font font) {
            return height;
        }

        @Override
        public int getWidth(Font font) {
            return 0;
        }
    }

    /**
     * Blits the region at (u, v) of size width×height from a texture of
     * textureWidth×textureHeight, drawn at the same size it is sampled.
     */
    public record ImageTooltipComponent(Identifier texture, int width, int height, int u, int v, int textureWidth, int textureHeight)
            implements TooltipComponent, ClientTooltipComponent {
        @Override
        public int getHeight(Font font) {
            return height;
        }

        @Override
        public int getWidth(Font font) {
            return width;
        }

        @Override
        public void extractImage(Font font, int x, int y, int boxWidth, int boxHeight, GuiGraphicsExtractor graphics) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
        }
    }

    /**
     * A null right side marks a one-column line.
     */
    private record LayoutLine(Component left, Component right) {}

    private record LayoutNode(JsonObject element, List<LayoutLine> lines) {
        private LayoutNode {
            // Copies its inputs and replaces nulls with empties, so a node never shares mutable
            // JSON or list state with its caller.
            element = element == null ? new JsonObject() : element.deepCopy();
            lines = lines == null ? List.of() : List.copyOf(lines);
        }
    }

    private record LayoutTooltipComponent(JsonObject layout, List<LayoutNode> nodes, int width, int height)
            implements TooltipComponent, ClientTooltipComponent {
        public LayoutTooltipComponent {
            // Repeats the size clamps from buildLayoutComponent, so any construction stays within
            // 32–512 wide and 1–512 high.
            layout = layout == null ? new JsonObject() : layout.deepCopy();
            nodes = nodes == null ? List.of() : List.copyOf(nodes);
            width = clamp(width, 32, 512);
            height = clamp(height, 1, 512);
        }

        @Override
        public int getHeight(Font font) {
            return height;
        }

        @Override
        public int getWidth(Font font) {
            return width;
        }

        @Override
        public void extractImage(Font font, int x, int y, int boxWidth, int boxHeight, GuiGraphicsExtractor graphics) {
            // The background and panels are drawn only with the appearance override on, while
            // text, dividers and image elements are drawn either way; nodes paint in list order,
            // so later ones draw over earlier ones.
            boolean appearance = ClientUiStyleSettings.tooltipAppearanceOverride();
            if (appearance) drawLayoutBackground(graphics, x, y, width, height, layout);
            for (LayoutNode node : nodes) drawLayoutNode(graphics, font, x, y, node, appearance);
        }
    }

    /**
     * The background fill is off unless colorNone is explicitly false; its image is drawn either
     * way, with imageOpacity applied.
     */
    private static void drawLayoutBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height, JsonObject layout) {
        JsonObject background = objectOrNull(layout, "background");
        if (background == null) return;
        if (!StatSetDefinition.bool(background, "colorNone", true)) {
            int color = colorWithOpacity(StatSetDefinition.string(background, "color", "#100010"),
                    StatSetDefinition.integer(background, "opacity", 100), 0xF0100010);
            graphics.fill(x, y, x + width, y + height, color);
        }
        drawLayoutImage(graphics, background, x, y, width, height,
                StatSetDefinition.integer(background, "imageOpacity", 100));
    }

    /**
     * Positions are relative to the layout origin, with negative offsets raised to 0 and sizes
     * raised to at least 1. Panel, image and divider types draw from their JSON and return; every
     * other type draws its stored lines.
     */
    private static void drawLayoutNode(GuiGraphicsExtractor graphics, Font font, int originX, int originY, LayoutNode node, boolean appearance) {
        JsonObject element = node.element();
        String type = StatSetDefinition.string(element, "type", "");
        int x = originX + Math.max(0, StatSetDefinition.integer(element, "x", 0));
        int y = originY + Math.max(0, StatSetDefinition.integer(element, "y", 0));
        int width = Math.max(1, StatSetDefinition.integer(element, "w", 1));
        int height = Math.max(1, StatSetDefinition.integer(element, "h", 1));
        if ("panel".equals(type)) {
            if (appearance) drawLayoutPanel(graphics, element, x, y, width, height);
            return;
        }
        if ("image".equals(type)) {
            drawLayoutImage(graphics, element, x, y, width, height, 100);
            return;
        }
        if ("tooltip_divider".equals(type)) {
            int thickness = clamp(StatSetDefinition.integer(element, "thickness", 1), 1, 4);
            // Centers the line vertically, e.g. h=10 and thickness=2 give lineY=y+4.
            int lineY = y + Math.max(0, (height - thickness) / 2);
            graphics.fill(x, lineY, x + width, lineY + thickness,
                    argb(StatSetDefinition.string(element, "lineColor", "#80556172"), 0x80556172));
            return;
        }
        int lineHeight = clamp(StatSetDefinition.integer(element, "lineHeight", 10), 8, 32);
        boolean wrap = StatSetDefinition.bool(element, "wrap", true);
        int lineY = y;
        // Each line advances by lineHeight, and drawing stops once a line would start 512 or more
        // pixels below the origin.
        for (LayoutLine line : node.lines()) {
            if (lineY >= originY + 512) break;
            // A two-column line right-aligns its right side to the element width.
            if (line.right() != null) {
                graphics.text(font, line.left(), x, lineY, DrmTextColor.legacy(0xFFFFFFFF));
                int rightX = x + Math.max(0, width - font.width(line.right()));
                graphics.text(font, line.right(), rightX, lineY, DrmTextColor.legacy(0xFFFFFFFF));
            } else if (line.left() != null && wrap && "tooltip_text".equals(type)) {
                int wrappedY = lineY;
                for (FormattedCharSequence sequence : font.split(line.left(), width)) {
                    if (wrappedY + 8 > y + height) break;
                    graphics.text(font, sequence, x, wrappedY, DrmTextColor.legacy(0xFFFFFFFF));
                    wrappedY += lineHeight;
                }
            } else if (line.left() != null) {
                graphics.text(font, line.left(), x, lineY, DrmTextColor.legacy(0xFFFFFFFF));
            }
            lineY += lineHeight;
        }
    }

    /**
     * Draws the fill unless fillNone is set, then any image, then a one-pixel outline unless
     * borderNone is set. Color strings lose their own alpha: the fill takes it from fillOpacity,
     * and six-digit border colors become opaque.
     */
    private static void drawLayoutPanel(GuiGraphicsExtractor graphics, JsonObject element, int x, int y, int width, int height) {
        if (!StatSetDefinition.bool(element, "fillNone", false)) {
            graphics.fill(x, y, x + width, y + height, colorWithOpacity(
                    StatSetDefinition.string(element, "fillColor", "#100010"),
                    StatSetDefinition.integer(element, "fillOpacity", 100), 0xF0100010));
        }
        drawLayoutImage(graphics, element, x, y, width, height, 100);
        if (!StatSetDefinition.bool(element, "borderNone", false)) {
            graphics.outline(x, y, width, height,
                    argb(StatSetDefinition.string(element, "borderColor", "#505000"), 0xFF505000));
        }
    }

    /**
     * Reads "image" and falls back to "imagePath", and draws nothing when the loader gives no
     * texture. Crop values are raised to at least 0 and used only when crop is enabled, fit
     * defaults to "stretch", and opacity is held to 0–100.
     */
    private static void drawLayoutImage(GuiGraphicsExtractor graphics, JsonObject element, int x, int y, int width, int height, int opacity) {
        String image = StatSetDefinition.string(element, "image", "");
        if (image.isBlank()) image = StatSetDefinition.string(element, "imagePath", "");
        Identifier texture = TOOLTIP_IMAGE_LOADER.texture(image);
        if (texture == null) return;
        JsonObject crop = objectOrNull(element, "imageCrop");
        boolean cropEnabled = crop != null && StatSetDefinition.bool(crop, "enabled", false);
        int cropX = crop == null ? 0 : Math.max(0, StatSetDefinition.integer(crop, "x", 0));
        int cropY = crop == null ? 0 : Math.max(0, StatSetDefinition.integer(crop, "y", 0));
        int cropW = crop == null ? 0 : Math.max(0, StatSetDefinition.integer(crop, "w", 0));
        int cropH = crop == null ? 0 : Math.max(0, StatSetDefinition.integer(crop, "h", 0));
        GuiImageAssetLoader.drawFittedWithEffects(graphics, texture, x, y, width, height,
                TOOLTIP_IMAGE_LOADER.size(image), cropEnabled, cropX, cropY, cropW, cropH,
                StatSetDefinition.string(element, "imageFit", "stretch"),
                clamp(opacity, 0, 100), 0);
    }

    /**
     * Drops any alpha in the color and derives it from the 0–100 opacity, e.g. 50 gives
     * round(127.5)=128, which is 0x80; the fallback's own alpha is likewise replaced.
     */
    private static int colorWithOpacity(String value, int opacity, int fallback) {
        int rgb = rgb(value, fallback & 0x00FFFFFF);
        int alpha = Math.round(clamp(opacity, 0, 100) * 255f / 100f);
        return (alpha << 24) | rgb & 0x00FFFFFF;
    }
}
