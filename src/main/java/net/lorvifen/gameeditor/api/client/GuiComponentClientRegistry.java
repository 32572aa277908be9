/*
 * Keeps two separate renderer tables, one for preview and one for runtime, keyed by a normalized
 * component id and GUI type. Registration rejects null renderers and duplicate keys. Lookup tries
 * the exact type first, then falls back to an entry registered for any type. Map access happens
 * under the class lock, which the synchronized static methods also use, but renderers and context
 * suppliers are invoked after the lock is released.
 */
package net.lorvifen.gameeditor.api.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.lorvifen.gameeditor.api.GuiComponentType;
import net.lorvifen.gameeditor.layout.LayoutDomain;

/** GUIコンポーネント単位のPreview/Runtime描画器を登録・実行する共通レジストリ。 */
public final class GuiComponentClientRegistry {
    /**
     * Wildcard type. A renderer registered with a null, blank or "*" type matches every GUI type
     * of that component that has no exact entry.
     */
    private static final String ANY_GUI_TYPE = "*";
    /**
     * Insertion-ordered maps that are only read or written while holding the class lock.
     */
    private static final Map<Key, GuiComponentRenderer> PREVIEW_RENDERERS = new LinkedHashMap<>();
    private static final Map<Key, GuiComponentRenderer> RUNTIME_RENDERERS = new LinkedHashMap<>();

    private GuiComponentClientRegistry() {
    }

    /** GUIメーカー内編集Preview用の描画器を登録する。 */
    public static synchronized void registerPreview(String componentId, String guiType,
                                                    GuiComponentRenderer renderer) {
        register(PREVIEW_RENDERERS, componentId, guiType, renderer, "preview");
    }

    /** 実際の画像GUI/Runtime表示用の描画器を登録する。 */
    public static synchronized void registerRuntime(String componentId, String guiType,
                                                    GuiComponentRenderer renderer) {
        register(RUNTIME_RENDERERS, componentId, guiType, renderer, "runtime");
    }

    /** Preview描画を試みる。描画器が見つからない場合はfalseを返す。 */
    public static boolean renderPreview(String componentId, String guiType,
                                        GuiComponentRenderContext context) {
        return render(PREVIEW_RENDERERS, componentId, guiType, context);
    }

    /** Runtime描画を試みる。描画器が見つからない場合はfalseを返す。 */
    public static boolean renderRuntime(String componentId, String guiType,
                                        GuiComponentRenderContext context) {
        return render(RUNTIME_RENDERERS, componentId, guiType, context);
    }

    /**
     * Runtime描画contextをlazyに生成して実行する。
     *
     * <p>描画器が見つからない場合にcontextを余計に組み立てないための入口。</p>
     */
    public static boolean renderRuntimeLazy(String componentId, String guiType,
                                            Supplier<GuiComponentRenderContext> contextSupplier) {
        return renderLazy(RUNTIME_RENDERERS, componentId, guiType, contextSupplier);
    }

    /** Preview描画contextをlazyに生成する入口。 */
    public static boolean renderPreviewLazy(String componentId, String guiType,
                                            Supplier<GuiComponentRenderContext> contextSupplier) {
        return renderLazy(PREVIEW_RENDERERS, componentId, guiType, contextSupplier);
    }

    private static boolean renderLazy(Map<Key, GuiComponentRenderer> registry, String componentId, String guiType,
                                      Supplier<GuiComponentRenderContext> contextSupplier) {
        GuiComponentRenderer renderer;
        // Only the lookup is locked. The supplier and the renderer run outside the lock, and the
        // supplier is not called at all when no renderer is found.
        synchronized (GuiComponentClientRegistry.class) {
            renderer = find(registry, componentId, guiType).orElse(null);
        }
        if (renderer == null) return false;
        // Returns true as soon as the renderer has been called, and any exception from the
        // supplier or the renderer propagates to the caller.
        renderer.render(contextSupplier.get());
        return true;
    }

    /** 登録済みのPreview描画器を取得する。 */
    public static synchronized Optional<GuiComponentRenderer> preview(String componentId, String guiType) {
        return find(PREVIEW_RENDERERS, componentId, guiType);
    }

    public static synchronized Optional<GuiComponentRenderer> runtime(String componentId, String guiType) {
        return find(RUNTIME_RENDERERS, componentId, guiType);
    }

    private static void register(Map<Key, GuiComponentRenderer> registry, String componentId, String guiType,
                                 GuiComponentRenderer renderer, String label) {
        if (renderer == null) {
            throw new IllegalArgumentException("GUI component " + label + " renderer is null");
        }
        Key key = key(componentId, guiType);
        // Duplicates are checked after normalization, so ids or types spelled differently that
        // normalize alike collide. A specific type and the wildcard are distinct keys and can both
        // be registered.
        if (registry.containsKey(key)) {
            throw new IllegalStateException("GUI component " + label + " renderer is already registered: " + key);
        }
        registry.put(key, renderer);
    }

    private static boolean render(Map<Key, GuiComponentRenderer> registry, String componentId, String guiType,
                                  GuiComponentRenderContext context) {
        Optional<GuiComponentRenderer> renderer;
        synchronized (GuiComponentClientRegistry.class) {
            renderer = find(registry, componentId, guiType);
        }
        // The result reports only whether a renderer was found; a renderer exception propagates
        // instead of returning false.
        renderer.ifPresent(r -> r.render(context));
        return renderer.isPresent();
    }

    private static Optional<GuiComponentRenderer> find(Map<Key, GuiComponentRenderer> registry, String componentId,
                                                       String guiType) {
        // Example: with only (button, "*") registered, a lookup for (button, someType) misses the
        // exact key and returns the wildcard renderer. A lookup with a blank type goes straight to
        // the wildcard key.
        Key exact = key(componentId, guiType);
        GuiComponentRenderer renderer = registry.get(exact);
        if (renderer == null) {
            renderer = registry.get(new Key(exact.componentId(), ANY_GUI_TYPE));
        }
        return Optional.ofNullable(renderer);
    }

    private static Key key(String componentId, String guiType) {
        // A type equal to "*" after trimming stays the wildcard rather than going through
        // LayoutDomain normalization.
        String normalizedType = guiType == null || guiType.isBlank() || ANY_GUI_TYPE.equals(guiType.trim())
                ? ANY_GUI_TYPE : LayoutDomain.normalizeGuiType(guiType);
        return new Key(GuiComponentType.normalizeId(componentId), normalizedType);
    }

    /**
     * Record equality lets keys built from equal normalized strings match in the maps.
     */
    private record Key(String componentId, String guiType) {
    }
}
