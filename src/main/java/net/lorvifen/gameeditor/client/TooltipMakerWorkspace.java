/*
 * Holds the tooltip maker's editable settings: whether the vanilla tooltip is replaced, and an
 * entrance animation with four stages, each with a delay and duration in milliseconds. The stage
 * timings live in int fields read from the normalized animation JSON, and currentEntranceAnimation
 * writes them back into that JSON. A preview clock restarts whenever the enabled flag or any
 * timing actually changes, and writePreviewContext reports its elapsed time with the layout.
 */
package net.lorvifen.gameeditor.client;

import com.google.gson.JsonObject;

import net.lorvifen.gameeditor.dialogue.DialogueDocument;
import net.lorvifen.gameeditor.item.TooltipEntranceAnimation;

final class TooltipMakerWorkspace {
    private boolean replaceVanilla;
    private JsonObject entranceAnimation;
    private boolean entranceEnabled;
    /**
     * These mirror the stage timings in entranceAnimation, which is only brought up to date when
     * currentEntranceAnimation runs.
     */
    private int surfaceDelayMs, surfaceDurationMs, frameDelayMs, frameDurationMs;
    private int itemDelayMs, itemDurationMs, contentDelayMs, contentDurationMs;
    /**
     * Zero means the preview animation has not started.
     */
    private long previewAnimationStartedAt;

    TooltipMakerWorkspace() { reset(); }

    /**
     * Default settings, with the clock at zero so the preview counts as finished.
     */
    void reset() {
        replaceVanilla = true;
        loadEntranceAnimation(TooltipEntranceAnimation.defaults());
        previewAnimationStartedAt = 0L;
    }

    /**
     * A missing replace flag defaults to true, and the entrance object goes through the same
     * normalization as any source.
     */
    void loadLayout(JsonObject root) {
        replaceVanilla = DialogueDocument.bool(root, "replaceVanillaTooltip", true);
        loadEntranceAnimation(DialogueDocument.object(root, "entranceAnimation"));
    }

    /**
     * A null root is ignored.
     */
    void writeLayout(JsonObject root) {
        if (root == null) return;
        root.addProperty("replaceVanillaTooltip", replaceVanilla);
        root.add("entranceAnimation", currentEntranceAnimation());
    }

    /**
     * With the clock at zero the elapsed value is the full current time in milliseconds, not the
     * fixed value previewElapsedMs returns.
     */
    void writePreviewContext(JsonObject object) {
        if (object == null) return;
        object.addProperty("_previewTimeMs", Long.valueOf(System.currentTimeMillis()));
        object.add("_entranceAnimation", currentEntranceAnimation());
        object.addProperty("_previewEntranceElapsedMs", Long.valueOf(Math.max(0L,
            System.currentTimeMillis() - previewAnimationStartedAt)));
    }

    void restartPreviewAnimation() { previewAnimationStartedAt = System.currentTimeMillis(); }
    long previewElapsedMs() {
        // Never started: report an elapsed time far past any animation.
        if (previewAnimationStartedAt <= 0L) return Long.MAX_VALUE / 4L;
        // max(0) keeps the result non-negative if the system clock moves back.
        return Math.max(0L, System.currentTimeMillis() - previewAnimationStartedAt);
    }

    /**
     * When a stage lacks keys the fallbacks stagger the stages: surface runs 0 to 140 ms, frame 45
     * to 195, item 80 to 340 and content 125 to 315.
     */
    void loadEntranceAnimation(JsonObject source) {
        entranceAnimation = TooltipEntranceAnimation.normalize(source);
        entranceEnabled = DialogueDocument.bool(entranceAnimation, "enabled", true);
        JsonObject surface = TooltipEntranceAnimation.stage(entranceAnimation, "surface");
        JsonObject frame = TooltipEntranceAnimation.stage(entranceAnimation, "frame");
        JsonObject item = TooltipEntranceAnimation.stage(entranceAnimation, "item");
        JsonObject content = TooltipEntranceAnimation.stage(entranceAnimation, "content");
        surfaceDelayMs = DialogueDocument.intValue(surface, "delayMs", 0);
        surfaceDurationMs = DialogueDocument.intValue(surface, "durationMs", 140);
        frameDelayMs = DialogueDocument.intValue(frame, "delayMs", 45);
        frameDurationMs = DialogueDocument.intValue(frame, "durationMs", 150);
        itemDelayMs = DialogueDocument.intValue(item, "delayMs", 80);
        itemDurationMs = DialogueDocument.intValue(item, "durationMs", 260);
        contentDelayMs = DialogueDocument.intValue(content, "delayMs", 125);
        contentDurationMs = DialogueDocument.intValue(content, "durationMs", 190);
    }

    /**
     * Rebuilds the JSON from the stored object plus the current fields, then stores a deep copy,
     * so calling it also syncs entranceAnimation; changes to the returned object do not reach that
     * stored copy.
     */
    JsonObject currentEntranceAnimation() {
        JsonObject value = TooltipEntranceAnimation.normalize(entranceAnimation);
        value.addProperty("enabled", entranceEnabled);
        value = TooltipEntranceAnimation.withTiming(value, "surface", surfaceDelayMs, surfaceDurationMs);
        value = TooltipEntranceAnimation.withTiming(value, "frame", frameDelayMs, frameDurationMs);
        value = TooltipEntranceAnimation.withTiming(value, "item", itemDelayMs, itemDurationMs);
        value = TooltipEntranceAnimation.withTiming(value, "content", contentDelayMs, contentDurationMs);
        entranceAnimation = value.deepCopy();
        return value;
    }

    boolean entranceEnabled() { return entranceEnabled; }
    /**
     * Toggling restarts the preview so the change is seen from the start.
     */
    void toggleEntranceEnabled() { entranceEnabled = !entranceEnabled; restartPreviewAnimation(); }
    int surfaceDelayMs() { return surfaceDelayMs; }
    int surfaceDurationMs() { return surfaceDurationMs; }
    int frameDelayMs() { return frameDelayMs; }
    int frameDurationMs() { return frameDurationMs; }
    int itemDelayMs() { return itemDelayMs; }
    int itemDurationMs() { return itemDurationMs; }
    int contentDelayMs() { return contentDelayMs; }
    int contentDurationMs() { return contentDurationMs; }
    /**
     * Each setter restarts the preview only when the value changes, so setting the same number
     * again leaves a running animation alone.
     */
    void surfaceDelayMs(int value) { if (surfaceDelayMs != value) { surfaceDelayMs = value; restartPreviewAnimation(); } }
    void surfaceDurationMs(int value) {
        if (surfaceDurationMs != value) { surfaceDurationMs = value; restartPreviewAnimation(); }
    }
    void frameDelayMs(int value) { if (frameDelayMs != value) { frameDelayMs = value; restartPreviewAnimation(); } }
    void frameDurationMs(int value) {
        if (frameDurationMs != value) { frameDurationMs = value; restartPreviewAnimation(); }
    }
    void itemDelayMs(int value) { if (itemDelayMs != value) { itemDelayMs = value; restartPreviewAnimation(); } }
    void itemDurationMs(int value) {
        if (itemDurationMs != value) { itemDurationMs = value; restartPreviewAnimation(); }
    }
    void contentDelayMs(int value) {
        if (contentDelayMs != value) { contentDelayMs = value; restartPreviewAnimation(); }
    }
    void contentDurationMs(int value) {
        if (contentDurationMs != value) { contentDurationMs = value; restartPreviewAnimation(); }
    }
}
