/*
 * Keeps a finished frame of chosen editor screens in an off-screen texture and reuses it for the
 * next frames, gated by ENABLED. The screen's render calls beforeRender, draws, then calls
 * afterRender. beforeRender does one of three things: it composites a still-fresh cached frame and
 * returns true, it lets the frame draw directly, or it sends drawing into cacheTarget for capture.
 * afterRender then rebinds the main target, marks the cache ready and composites it. All state is
 * static and belongs to one active screen at a time; a screen switch, close, resize or failure
 * releases or rebuilds the texture and resets the counters that release logs.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Set;

import net.lorvifen.gameeditor.LorvifenGameEditorMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Experimental DRM GUI frame-cache hook. It is currently switched off, so no
 * screen is treated as cacheable.
 */
public final class DrmTextureGuiFrameCache {
    /**
     * While false, cacheable rejects every screen, so each beforeRender releases state and returns
     * false, and afterRender finds capturing unset and returns at once.
     */
    private static final boolean ENABLED = false;

    /**
     * A capture stays reusable for this long, about one 60 Hz frame; once now minus
     * cacheBuiltNanos reaches it, beforeRender captures again.
     */
    private static final long CACHE_REFRESH_NANOS = 16_666_667L;
    /**
     * A frame whose gap from the previous beforeRender exceeds this draws directly and drops the
     * cache, so caching only runs while frames arrive less than 16 ms apart.
     */
    private static final long CACHE_ENABLE_MAX_FRAME_NANOS = 16_000_000L;

    /**
     * Matched against the exact runtime class name, so a subclass of a listed screen is not
     * cached.
     */
    private static final Set<String> CACHEABLE_SCREENS = Set.of(
            "net.lorvifen.gameeditor.client.ConditionGroupEditorScreen",
            "net.lorvifen.gameeditor.client.CurrencyEditorScreen",
            "net.lorvifen.gameeditor.client.CurrencyHudEditScreen",
            "net.lorvifen.gameeditor.client.CurrencySelectScreen",
            "net.lorvifen.gameeditor.client.DefaultConfigsScreen",
            "net.lorvifen.gameeditor.client.DialogueEditorScreen",
            "net.lorvifen.gameeditor.client.DialogueRuntimeScreen",
            "net.lorvifen.gameeditor.client.LorvifenRpgMakerConfigScreen",
            "net.lorvifen.gameeditor.client.DrmQuestPickerScreen",
            "net.lorvifen.gameeditor.client.EditorSelectScreen",
            "net.lorvifen.gameeditor.client.EditorShortcutHelpScreen",
            "net.lorvifen.gameeditor.client.FactionEditorScreen",
            "net.lorvifen.gameeditor.client.FactionOverviewScreen",
            "net.lorvifen.gameeditor.client.GuiMakerScreen",
            "net.lorvifen.gameeditor.client.HudMakerScreen",
            "net.lorvifen.gameeditor.client.NpcApplyTargetScreen",
            "net.lorvifen.gameeditor.client.NpcShopEditorScreen",
            "net.lorvifen.gameeditor.client.NpcShopSelectScreen",
            "net.lorvifen.gameeditor.client.QuestEditorScreen",
            "net.lorvifen.gameeditor.client.QuestJournalScreen",
            "net.lorvifen.gameeditor.client.RegistryAssetPickerScreen",
            "net.lorvifen.gameeditor.client.RemnantMsgEditorScreen",
            "net.lorvifen.gameeditor.client.RemnantMsgSetterScreen",
            "net.lorvifen.gameeditor.client.RemnantMsgWorldListScreen",
            "net.lorvifen.gameeditor.client.TeleporterEditorScreen",
            "net.lorvifen.gameeditor.client.TeleporterRuntimeScreen"
    );

    /**
     * Screen that owns cacheTarget; when a different screen reaches ensureTarget, everything is
     * released first.
     */
    private static Screen activeScreen;
    private static TextureTarget cacheTarget;
    /**
     * Main target remembered between beforeRender starting a capture and afterRender finishing it;
     * it is non-null only while capturing.
     */
    private static RenderTarget captureMainTarget;
    /**
     * -1 means no target is allocated, so the size comparison in ensureTarget fails and a new
     * texture is made.
     */
    private static int cacheWidth = -1;
    private static int cacheHeight = -1;
    /**
     * Long.MIN_VALUE means there is no previous frame; beforeRender turns it into an endless
     * delta.
     */
    private static long previousFrameNanos = Long.MIN_VALUE;
    private static long cacheBuiltNanos = Long.MIN_VALUE;
    /**
     * Statistics reported by release and zeroed by every release.
     */
    private static long cachedFrames;
    private static long capturedFrames;
    private static long directFrames;
    private static boolean cacheReady;
    private static boolean capturing;

    private DrmTextureGuiFrameCache() {
    }

    /**
     * Returns true only when the cached image was composited for this frame. A false result with
     * capturing set means later drawing goes into cacheTarget until afterRender.
     */
    public static boolean beforeRender(Screen screen, GuiGraphics graphics) {
        if (!cacheable(screen)) {
            release("screen_or_style_changed");
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft == null ? null : minecraft.getMainRenderTarget();
        if (mainTarget == null || !ensureTarget(screen, mainTarget)) {
            return false;
        }

        long now = System.nanoTime();
        // Trace with frames 10 ms apart: the first call after a reset sees an endless delta and
        // draws directly; the second sees 10 ms, under the limit, with no ready cache, so it
        // captures; the third, about 10 ms after the build, reuses it; the next one, past 16.67
        // ms, captures again. Math.max keeps a backwards clock from giving a negative delta.
        long frameDelta = previousFrameNanos == Long.MIN_VALUE ? Long.MAX_VALUE : Math.max(0L, now - previousFrameNanos);
        previousFrameNanos = now;
        // Cleared on every call, so a capture that never reached afterRender is not finished on a
        // later frame.
        capturing = false;
        captureMainTarget = null;
        if (frameDelta > CACHE_ENABLE_MAX_FRAME_NANOS) {
            // A slow frame invalidates the cache, so the next fast frame captures afresh instead
            // of showing an old image.
            cacheReady = false;
            ++directFrames;
            return false;
        }
        if (cacheReady && now - cacheBuiltNanos < CACHE_REFRESH_NANOS) {
            ++cachedFrames;
            composite(graphics, mainTarget);
            return true;
        }

        try {
            // Pending GUI draws are flushed while the main target is still bound; otherwise they
            // would land in the cache.
            graphics.flush();
            RenderSystem.colorMask(true, true, true, true);
            // The clear color set in ensureTarget is fully transparent, so pixels the screen does
            // not draw let the main target show through when composited.
            cacheTarget.clear(Minecraft.ON_OSX);
            cacheTarget.bindWrite(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            capturing = true;
            captureMainTarget = mainTarget;
            return false;
        } catch (RuntimeException error) {
            // Rebinds the main target in case the failure came after cacheTarget was bound.
            mainTarget.bindWrite(true);
            releaseAfterFailure("capture_begin", error);
            return false;
        }
    }

    /**
     * Finishes a capture begun by beforeRender for the same screen: it flushes the screen's draws
     * into cacheTarget, restores the main target and draws the capture onto it. The finally block
     * clears the capture state even when this fails.
     */
    public static void afterRender(Screen screen, GuiGraphics graphics) {
        if (!capturing || screen != activeScreen || captureMainTarget == null) {
            return;
        }
        RenderTarget mainTarget = captureMainTarget;
        try {
            graphics.flush();
            mainTarget.bindWrite(true);
            cacheReady = true;
            cacheBuiltNanos = System.nanoTime();
            ++capturedFrames;
            composite(graphics, mainTarget);
        } catch (RuntimeException error) {
            mainTarget.bindWrite(true);
            releaseAfterFailure("capture_finish", error);
        } finally {
            capturing = false;
            captureMainTarget = null;
        }
    }

    /**
     * Only the active screen's closing releases; closing any other screen leaves the cache alone.
     */
    public static void onScreenClosing(Screen screen) {
        if (screen == activeScreen) {
            release("screen_closed");
        }
    }

    /**
     * Null screens and the ENABLED switch are rejected before the name lookup.
     */
    private static boolean cacheable(Screen screen) {
        if (screen == null || !ENABLED) {
            return false;
        }
        return CACHEABLE_SCREENS.contains(screen.getClass().getName());
    }

    /**
     * Binds the cache to the screen and sizes cacheTarget to mainTarget. A new screen releases the
     * old state and restarts frame timing; a size change rebuilds the texture and clears
     * cacheReady. Returns false only when allocation throws, after logging it.
     */
    private static boolean ensureTarget(Screen screen, RenderTarget mainTarget) {
        if (activeScreen != screen) {
            release("screen_changed");
            activeScreen = screen;
            previousFrameNanos = Long.MIN_VALUE;
        }
        // Clamped to at least 1, so a zero-sized main target still gives a valid texture size.
        int width = Math.max(1, mainTarget.width);
        int height = Math.max(1, mainTarget.height);
        if (cacheTarget != null && cacheWidth == width && cacheHeight == height) {
            return true;
        }
        disposeTarget();
        try {
            cacheTarget = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            cacheTarget.setClearColor(0F, 0F, 0F, 0F);
            cacheWidth = width;
            cacheHeight = height;
            cacheReady = false;
            return true;
        } catch (RuntimeException error) {
            disposeTarget();
            LorvifenGameEditorMod.log("[DRM_GUI_CACHE] target.failed type=" + error.getClass().getSimpleName()
                    + " message=" + error.getMessage());
            return false;
        }
    }

    /**
     * Draws cacheTarget over mainTarget and does nothing if any argument or the texture is null.
     * The projection, blend and color mask are restored in finally, so the GUI goes on with its
     * own state even if the blit throws.
     */
    private static void composite(GuiGraphics graphics, RenderTarget mainTarget) {
        if (graphics == null || mainTarget == null || cacheTarget == null) {
            return;
        }
        graphics.flush();
        RenderSystem.backupProjectionMatrix();
        try {
            // Blend the cached frame over the main target as premultiplied alpha.
            RenderSystem.enableBlend();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            // false keeps blending on, so transparent parts of the capture leave the main target's
            // pixels visible.
            cacheTarget.blitToScreen(Math.max(1, mainTarget.width), Math.max(1, mainTarget.height), false);
        } finally {
            // Restore the default GUI render state and rebind the main target.
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.restoreProjectionMatrix();
            mainTarget.bindWrite(true);
        }
    }

    /**
     * Logs the stage and exception, then releases with the reason built from the stage, for
     * example capture_begin_failed.
     */
    private static void releaseAfterFailure(String stage, RuntimeException error) {
        LorvifenGameEditorMod.log("[DRM_GUI_CACHE] " + stage + ".failed type=" + error.getClass().getSimpleName()
                + " message=" + error.getMessage());
        release(stage + "_failed");
    }

    /**
     * Logs a summary only if the active screen captured or reused at least one frame. It then
     * frees the texture and resets every field, leaving no active screen.
     */
    private static void release(String reason) {
        if (activeScreen != null && (capturedFrames > 0 || cachedFrames > 0)) {
            LorvifenGameEditorMod.log("[DRM_GUI_CACHE] screen=" + activeScreen.getClass().getSimpleName()
                    + " reason=" + reason
                    + " captured=" + capturedFrames
                    + " reused=" + cachedFrames
                    + " direct=" + directFrames);
        }
        disposeTarget();
        activeScreen = null;
        captureMainTarget = null;
        previousFrameNanos = Long.MIN_VALUE;
        cacheBuiltNanos = Long.MIN_VALUE;
        cachedFrames = 0L;
        capturedFrames = 0L;
        directFrames = 0L;
        cacheReady = false;
        capturing = false;
    }

    /**
     * Errors while freeing are swallowed, so release always completes its reset.
     */
    private static void disposeTarget() {
        if (cacheTarget != null) {
            try {
                cacheTarget.destroyBuffers();
            } catch (RuntimeException ignored) {
                // Best-effort cleanup for an optional optimization path.
            }
        }
        cacheTarget = null;
        cacheWidth = -1;
        cacheHeight = -1;
        cacheReady = false;
    }

    /** Forces the next frame of the given screen to rebuild the cache. */
    static void invalidate(Screen screen) {
        // Calls for a screen other than the active one are ignored, because that screen has no
        // cache.
        if (screen != null && screen == activeScreen) {
            cacheReady = false;
            cacheBuiltNanos = Long.MIN_VALUE;
        }
    }
}
