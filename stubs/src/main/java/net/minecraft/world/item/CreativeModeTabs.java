// Stand-in for Minecraft's CreativeModeTabs: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private static final Map<ResourceKey<CreativeModeTab>, CreativeModeTab> TABS = new LinkedHashMap<>();
    /**
     * Each tab lists only a few items here, where Minecraft's lists many.
     */
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = register("building_blocks", CreativeModeTab.builder()
            .icon(() -> new ItemStack(Items.STONE))
            .title(Component.translatable("itemGroup.buildingBlocks"))
            .displayItems((parameters, output) -> {
                output.accept(Items.STONE);
                output.accept(Items.LANTERN);
            }));
    /**
     * This tab has no generator, so its contents stay empty, and tabs() leaves it out because it
     * is a CATEGORY tab.
     */
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = register("tools_and_utilities", CreativeModeTab.builder()
            .icon(() -> new ItemStack(Items.IRON_SWORD))
            .title(Component.translatable("itemGroup.tools")));
    public static final ResourceKey<CreativeModeTab> COMBAT = register("combat", CreativeModeTab.builder()
            .icon(() -> new ItemStack(Items.NETHERITE_SWORD))
            .title(Component.translatable("itemGroup.combat"))
            .displayItems((parameters, output) -> {
                output.accept(Items.IRON_SWORD);
                output.accept(Items.NETHERITE_SWORD);
                output.accept(Items.BOW);
                output.accept(Items.ARROW);
                output.accept(Items.LEATHER_BOOTS);
            }));
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = register("food_and_drinks", CreativeModeTab.builder()
            .icon(() -> new ItemStack(Items.APPLE))
            .title(Component.translatable("itemGroup.foodAndDrink"))
            .displayItems((parameters, output) -> {
                output.accept(Items.APPLE);
                output.accept(Items.GOLDEN_APPLE);
                output.accept(Items.BREAD);
            }));
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = register("ingredients", CreativeModeTab.builder()
            .icon(() -> new ItemStack(Items.EMERALD))
            .title(Component.translatable("itemGroup.ingredients"))
            .displayItems((parameters, output) -> {
                output.accept(Items.PAPER);
                output.accept(Items.EMERALD);
                output.accept(Items.DIAMOND);
            }));
    public static final ResourceKey<CreativeModeTab> SEARCH = register("search", CreativeModeTab.builder()
            .icon(() -> new ItemStack(Items.PAPER))
            .title(Component.translatable("itemGroup.search"))
            .type(CreativeModeTab.Type.SEARCH)
            .displayItems((parameters, output) -> {
                // Stacks are copied from every CATEGORY tab without removing duplicates, unlike
                // Minecraft, which merges them into a set, so an item shown in two tabs appears
                // twice in search.
                for (ResourceKey<CreativeModeTab> key : TABS.keySet()) {
                    CreativeModeTab tab = TABS.get(key);
                    if (tab.getType() == CreativeModeTab.Type.CATEGORY) tab.getDisplayItems().forEach(output::accept);
                }
            }));

    private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> register(String name, CreativeModeTab.Builder builder) {
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
        CreativeModeTab tab = builder.build();
        TABS.put(key, tab);
        net.minecraft.core.Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, key, tab);
        return key;
    }

    public static CreativeModeTab getTab(ResourceKey<CreativeModeTab> key) {
        return TABS.get(key);
    }

    public static List<CreativeModeTab> allTabs() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tabs::add);
        return tabs;
    }

    public static List<CreativeModeTab> tabs() {
        return allTabs().stream().filter(tab -> !tab.getDisplayItems().isEmpty() || tab.getType() != CreativeModeTab.Type.CATEGORY).toList();
    }

    /** Rebuilds every tab's contents when the parameters changed; search last. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        // Rebuilding is skipped only when the new parameters are equal to the cached ones, so the
        // first call always builds.
        if (parameters.equals(cachedParameters)) return false;
        cachedParameters = parameters;
        for (CreativeModeTab tab : allTabs()) {
            if (tab.getType() != CreativeModeTab.Type.SEARCH) tab.buildContents(parameters);
        }
        // Search is built in a second pass because its generator reads the other tabs' finished
        // contents.
        for (CreativeModeTab tab : allTabs()) {
            if (tab.getType() == CreativeModeTab.Type.SEARCH) tab.buildContents(parameters);
        }
        return true;
    }
}
