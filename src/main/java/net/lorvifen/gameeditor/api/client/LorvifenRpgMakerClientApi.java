/*
 * Static entry point that lets add-ons open editor screens, search the item catalog and get
 * texture asset clients through handlers registered at runtime. Each handler sits in a static
 * field set by a synchronized register method that rejects null and any second, different
 * instance, while registering the same instance again is allowed. Open and query methods copy the
 * field into a local before testing it, then delegate or report failure with false, an empty page
 * or null. Some editors open by id through LorvifenClientEditorRegistry, and one GUI Maker
 * overload falls back to it when no opener is set.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.client.EditorItemPickerScreen;
import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.minecraft.client.gui.screens.Screen;

public final class LorvifenRpgMakerClientApi {
    /**
     * Each handler stays null until its register method runs; after that only the same instance
     * can be registered again.
     */
    private static GuiMakerOpenAction guiMakerOpener;
    private static GuiMakerOpenAction tooltipMakerOpener;
    private static ConditionEditorOpenAction conditionEditorOpener;
    private static ItemPickerOpenAction itemPickerOpener;
    private static ItemCatalogQueryAction itemCatalogQuery;
    private static ItemCatalogPageQueryAction itemCatalogPageQuery;
    private static Function<String, TextureAssetClient> textureAssetClientFactory;

    /**
     * Opens EditorItemPickerScreen directly, with no registered opener needed; null id and NBT
     * become empty strings, counts below 1 become 1, and the pick is copied into an
     * ItemPickerSelection. Returns false only for a null handler.
     */
    public static boolean openItemStackPicker(
            Screen parent,
            String initialItemId,
            String initialNbt,
            int initialCount,
            Consumer<ItemPickerSelection> selectionHandler) {
        if (selectionHandler == null) return false;
        EditorItemPickerScreen.open(
                parent,
                new EditorItemPickerScreen.Selection(
                    initialItemId == null ? "" : initialItemId,
                    initialNbt == null ? "" : initialNbt,
                    Math.max(1, initialCount)),
                pick -> selectionHandler.accept(new ItemPickerSelection(pick.itemId(), pick.nbt(), pick.count())));
        return true;
    }

    /**
     * Starts with empty NBT and count 1 and reports only the item id; unlike the three-argument
     * overload it needs no registered opener.
     */
    public static boolean openItemPicker(
            Screen parent,
            String initialItemId,
            boolean allowEmpty,
            Consumer<String> selectionHandler) {
        if (selectionHandler == null) return false;
        EditorItemPickerScreen.open(
                parent,
                new EditorItemPickerScreen.Selection(
                    initialItemId == null ? "" : initialItemId,
                    "",
                    1),
                allowEmpty,
                pick -> selectionHandler.accept(pick.itemId()));
        return true;
    }

    private LorvifenRpgMakerClientApi() {
    }

    /**
     * Bundles the arguments into a descriptor for LorvifenConfigTabRegistry; the factory is
     * stored, not called here.
     */
    public static void registerConfigTab(String id, String title, int sortOrder, Supplier<LorvifenConfigTab> factory) {
        LorvifenConfigTabRegistry.register(new LorvifenConfigTabDescriptor(id, title, sortOrder, factory));
    }

    public static boolean openEditor(String editorId, int entityId, DialogueDocument document) {
        return LorvifenClientEditorRegistry.open(editorId, entityId, document);
    }

    public static boolean openEditorSource(String editorId, int entityId, DialogueDocument document, String sourceMode) {
        return LorvifenClientEditorRegistry.openSource(editorId, entityId, document, sourceMode);
    }

    /**
     * Uses the registered GUI Maker opener with gui type "dialogue" when present; otherwise falls
     * back to the registry editor "gui_maker" and returns its result.
     */
    public static boolean openGuiMaker(int entityId, DialogueDocument document) {
        GuiMakerOpenAction opener = guiMakerOpener;
        if (opener != null) {
            opener.open(GuiMakerOpenRequest.create(entityId, document, "dialogue"));
            return true;
        }
        return openEditor("gui_maker", entityId, document);
    }

    /**
     * Tooltip requests go to the tooltip opener; other requests need both a registered opener and
     * a non-null request, with no registry fallback.
     */
    public static boolean openGuiMaker(GuiMakerOpenRequest request) {
        if (request != null && "tooltip".equals(request.guiType())) {
            return openTooltipMaker(request);
        }
        GuiMakerOpenAction opener = guiMakerOpener;
        if (opener == null || request == null) return false;
        opener.open(request);
        return true;
    }

    /**
     * Goes through the editor registry by id and never consults the registered tooltip opener.
     */
    public static boolean openTooltipMaker(int entityId, DialogueDocument document) {
        return openEditor("tooltip_maker", entityId, document);
    }

    public static boolean openTooltipMaker(GuiMakerOpenRequest request) {
        if (request == null) return false;
        GuiMakerOpenAction opener = tooltipMakerOpener;
        if (opener == null) return false;
        // Rebuilds the request with gui type forced to "tooltip", keeping entity id, document,
        // JSON path and return screen.
        opener.open(new GuiMakerOpenRequest(
                request.entityId(),
                request.document(),
                "tooltip",
                request.jsonPath(),
                request.returnScreen()));
        return true;
    }

    /**
     * Synchronized so the check and the assignment happen as one step; the same instance may
     * register twice, while any other replacement throws.
     */
    public static synchronized void registerGuiMakerOpener(GuiMakerOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("GUI Maker opener is null");
        if (guiMakerOpener != null && guiMakerOpener != opener) {
            throw new IllegalStateException("GUI Maker opener is already registered");
        }
        guiMakerOpener = opener;
    }

    public static synchronized void registerTooltipMakerOpener(GuiMakerOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("Tooltip Maker opener is null");
        if (tooltipMakerOpener != null && tooltipMakerOpener != opener) {
            throw new IllegalStateException("Tooltip Maker opener is already registered");
        }
        tooltipMakerOpener = opener;
    }

    public static boolean openConditionEditor(ConditionEditorOpenRequest request) {
        ConditionEditorOpenAction opener = conditionEditorOpener;
        if (opener == null || request == null) return false;
        opener.open(request);
        return true;
    }

    public static synchronized void registerConditionEditorOpener(ConditionEditorOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("Condition editor opener is null");
        if (conditionEditorOpener != null && conditionEditorOpener != opener) {
            throw new IllegalStateException("Condition editor opener is already registered");
        }
        conditionEditorOpener = opener;
    }

    /**
     * Delegates to the registered item picker opener and returns false when none is set or the
     * handler is null; a null initial id becomes an empty string.
     */
    public static boolean openItemPicker(
            Screen parent,
            String initialItemId,
            Consumer<String> selectionHandler) {
        ItemPickerOpenAction opener = itemPickerOpener;
        if (opener == null || selectionHandler == null) return false;
        opener.open(parent, initialItemId == null ? "" : initialItemId, selectionHandler);
        return true;
    }

    public static synchronized void registerItemPickerOpener(ItemPickerOpenAction opener) {
        if (opener == null) throw new IllegalArgumentException("Item picker opener is null");
        if (itemPickerOpener != null && itemPickerOpener != opener) {
            throw new IllegalStateException("Item picker opener is already registered");
        }
        itemPickerOpener = opener;
    }

    /**
     * Returns only the first page, offset 0 with a limit of 20.
     */
    public static List<ItemCatalogEntry> searchItemCatalog(String query) {
        return searchItemCatalogPage(query, 0, 20).entries();
    }

    public static ItemCatalogPage searchItemCatalogPage(String query, int offset, int limit) {
        // A negative offset becomes 0 and the limit is clamped to 1..20, so a requested 50 becomes
        // 20 and 0 becomes 1.
        int safeOffset = Math.max(0, offset);
        int safeLimit = Math.max(1, Math.min(20, limit));
        ItemCatalogPageQueryAction pageProvider = itemCatalogPageQuery;
        try {
            if (pageProvider != null) {
                ItemCatalogPage page = pageProvider.page(
                        query == null ? "" : query,
                        safeOffset,
                        safeLimit);
                // A provider returning null yields an empty page carrying the clamped offset and
                // limit.
                return page == null ? ItemCatalogPage.empty(safeOffset, safeLimit) : page;
            }
            ItemCatalogQueryAction legacyProvider = itemCatalogQuery;
            // The list-based provider has no paging, so any offset past 0 yields an empty page.
            if (legacyProvider == null || safeOffset > 0) {
                return ItemCatalogPage.empty(safeOffset, safeLimit);
            }
            List<ItemCatalogEntry> entries = legacyProvider.search(query == null ? "" : query);
            // The list is copied and its size passed as the total; a null element makes
            // List.copyOf throw, which the catch turns into an empty page.
            List<ItemCatalogEntry> safeEntries = entries == null ? List.of() : List.copyOf(entries);
            return new ItemCatalogPage(safeEntries, 0, safeLimit, safeEntries.size());
        } catch (RuntimeException ignored) {
            return ItemCatalogPage.empty(safeOffset, safeLimit);
        }
    }

    /**
     * True when either provider is registered; searchItemCatalogPage prefers the page provider.
     */
    public static boolean isItemCatalogAvailable() {
        return itemCatalogPageQuery != null || itemCatalogQuery != null;
    }

    public static synchronized void registerItemCatalogQuery(ItemCatalogQueryAction provider) {
        if (provider == null) throw new IllegalArgumentException("Item catalog query is null");
        if (itemCatalogQuery != null && itemCatalogQuery != provider) {
            throw new IllegalStateException("Item catalog query is already registered");
        }
        itemCatalogQuery = provider;
    }

    public static synchronized void registerItemCatalogPageQuery(ItemCatalogPageQueryAction provider) {
        if (provider == null) throw new IllegalArgumentException("Item catalog page query is null");
        if (itemCatalogPageQuery != null && itemCatalogPageQuery != provider) {
            throw new IllegalStateException("Item catalog page query is already registered");
        }
        itemCatalogPageQuery = provider;
    }

    /**
     * A null owner id becomes "addon"; returns null when no factory is registered or the factory
     * throws a runtime exception.
     */
    public static TextureAssetClient createTextureAssetClient(String ownerId) {
        Function<String, TextureAssetClient> factory = textureAssetClientFactory;
        if (factory == null) return null;
        try {
            return factory.apply(ownerId == null ? "addon" : ownerId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static boolean isTextureAssetClientAvailable() {
        return textureAssetClientFactory != null;
    }

    public static synchronized void registerTextureAssetClientFactory(
            Function<String, TextureAssetClient> factory) {
        if (factory == null) throw new IllegalArgumentException("Texture asset client factory is null");
        if (textureAssetClientFactory != null && textureAssetClientFactory != factory) {
            throw new IllegalStateException("Texture asset client factory is already registered");
        }
        textureAssetClientFactory = factory;
    }

    /**
     * Opens the registry editor "hud_maker"; this class holds no separate opener for it.
     */
    public static boolean openHudMaker(int entityId, DialogueDocument document) {
        return openEditor("hud_maker", entityId, document);
    }

}
