/*
 * Sends item-render vertex output into a per-thread tooltip mesh while a capture is open, and to
 * the caller's buffer source otherwise. Captures nest: each remembers the mesh active when it was
 * created and restores it on close, so they should close in reverse order of begin. It also maps
 * non-GUI display contexts to FIXED for items whose class implements the named gun interface.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class TooltipModelCapture implements AutoCloseable {
    private static final ThreadLocal<TooltipItemMesh> CURRENT = new ThreadLocal<>();
    /**
     * Field initializers run before the constructor body, so this reads the outer mesh before the
     * new one is set.
     */
    private final TooltipItemMesh previous = CURRENT.get();
    private boolean closed;

    private TooltipModelCapture(TooltipItemMesh mesh) { CURRENT.set(mesh); }
    static TooltipModelCapture begin(TooltipItemMesh mesh) { return new TooltipModelCapture(mesh); }

    public static boolean active() { return CURRENT.get() != null; }

    /**
     * Caches the hierarchy walk once per item class.
     */
    private static final ClassValue<Boolean> TACZ_GUN = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) { return gunType(type); }
    };

    private static boolean gunType(Class<?> type) {
        if (type == null) return false;
        if ("com.tacz.guns.api.item.IGun".equals(type.getName())) return true;
        // Searches interfaces recursively, then superclasses, until the superclass is null.
        for (Class<?> contract : type.getInterfaces()) if (gunType(contract)) return true;
        return gunType(type.getSuperclass());
    }

    /** TaCZ guns use the fixed context whenever a non-GUI context is requested. */
    static ItemDisplayContext displayContext(ItemStack stack, ItemDisplayContext requested) {
        return requested != ItemDisplayContext.GUI && TACZ_GUN.get(stack.getItem().getClass())
                ? ItemDisplayContext.FIXED : requested;
    }

    /** Returns the active capture's consumer, or the supplied native buffer's when no capture is active. */
    public static VertexConsumer buffer(Object nativeBuffer, RenderType type) {
        TooltipItemMesh mesh = CURRENT.get();
        // Without a capture, nativeBuffer must be a MultiBufferSource or the cast throws.
        return mesh != null ? mesh.getBuffer(type) : ((MultiBufferSource) nativeBuffer).getBuffer(type);
    }

    @Override public void close() {
        // A second close is a no-op, so the outer mesh is restored at most once.
        if (closed) return;
        closed = true;
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }
}
