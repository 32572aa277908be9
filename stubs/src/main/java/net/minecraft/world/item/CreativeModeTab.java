// Stand-in for Minecraft's CreativeModeTab: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Type type;
    private final DisplayItemsGenerator generator;
    private final boolean searchBar;
    private final java.util.function.Supplier<ItemStack> iconGenerator;
    private Collection<ItemStack> displayItems = List.of();

    CreativeModeTab(Component displayName, java.util.function.Supplier<ItemStack> iconGenerator, Type type, DisplayItemsGenerator generator, boolean searchBar) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
        this.type = type;
        this.generator = generator;
        this.searchBar = searchBar;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Type getType() {
        return type;
    }

    /**
     * The supplier runs on every call here, unlike Minecraft, which builds the icon stack once and
     * caches it.
     */
    public ItemStack getIconItem() {
        return iconGenerator.get();
    }

    public boolean hasSearchBar() {
        return searchBar;
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack shown : displayItems) {
            if (ItemStack.isSameItemSameComponents(shown, stack)) return true;
        }
        return false;
    }

    /**
     * Each stack lands in the one list whatever its TabVisibility, unlike Minecraft, which keeps
     * separate lists for the tab and for search.
     */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        generator.accept(parameters, (stack, visibility) -> items.add(stack));
        this.displayItems = items;
    }

    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS,
        PARENT_TAB_ONLY,
        SEARCH_TAB_ONLY
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private java.util.function.Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private Type type = Type.CATEGORY;
        private DisplayItemsGenerator generator = (parameters, output) -> {
        };
        private boolean searchBar;

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(java.util.function.Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder withSearchBar() {
            this.searchBar = true;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(displayName, iconGenerator, type, generator, searchBar || type == Type.SEARCH);
        }
    }
}
