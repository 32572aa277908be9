/*
 * Holds the settings an external apply-manager screen is opened with: a title, the screen to
 * return to, which target to select first, the editable media targets and a callback for edits.
 * Screens edit a Target's mutable fields in place and then call changed, which snapshots them into
 * a normalized MediaValue and hands it to the callback with the target's key.
 */
package net.lorvifen.gameeditor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

final class GuiMakerExternalApplyContext {
    private final String title;
    private final Screen returnScreen;
    private final String initialTargetKey;
    private final Consumer<Change> onChange;
    private final List<Target> targets;

    GuiMakerExternalApplyContext(String title,
                                 Screen returnScreen,
                                 String initialTargetKey,
                                 List<Target> targets,
                                 Consumer<Change> onChange) {
        // A null or blank title falls back to "Apply Manager".
        this.title = title == null || title.isBlank() ? "Apply Manager" : title;
        this.returnScreen = returnScreen;
        this.initialTargetKey = initialTargetKey == null ? "" : initialTargetKey;
        // The list is copied, so later changes to the caller's list do not reach this context;
        // null becomes an empty list.
        this.targets = targets == null ? new ArrayList<>() : new ArrayList<>(targets);
        // A null callback becomes a no-op, so changed never needs a null check.
        this.onChange = onChange == null ? ignored -> {} : onChange;
    }

    String title() {
        return this.title;
    }

    Screen returnScreen() {
        return this.returnScreen;
    }

    String initialTargetKey() {
        return this.initialTargetKey;
    }

    /**
     * Returns the context's own list rather than a copy, so edits to it are seen by every later
     * caller.
     */
    List<Target> targets() {
        return this.targets;
    }

    /**
     * Null targets are ignored; otherwise the callback gets the target's current values, clamped
     * by the MediaValue constructor.
     */
    void changed(Target target) {
        if (target != null) {
            this.onChange.accept(new Change(target.key, target.snapshot()));
        }
    }

    record Change(String targetKey, MediaValue media) {
    }

    record MediaValue(String mode,
                      String image,
                      String imageFit,
                      boolean cropEnabled,
                      int cropX,
                      int cropY,
                      int cropW,
                      int cropH,
                      int sourceW,
                      int sourceH,
                      String itemId,
                      int itemCount,
                      int itemSize) {
        /**
         * Normalizes every value: an unknown mode becomes "image", an unknown fit becomes
         * "stretch", crop and source sizes cannot be negative, itemCount is held to 1..999 and
         * itemSize to 8..256. For example, itemCount 0 becomes 1 and itemSize 300 becomes 256.
         */
        MediaValue {
            mode = "item".equals(mode) ? "item" : "image";
            image = image == null ? "" : image;
            imageFit = "contain".equals(imageFit) ? "contain" : "stretch";
            cropX = Math.max(0, cropX);
            cropY = Math.max(0, cropY);
            cropW = Math.max(0, cropW);
            cropH = Math.max(0, cropH);
            sourceW = Math.max(0, sourceW);
            sourceH = Math.max(0, sourceH);
            itemId = itemId == null ? "" : itemId;
            itemCount = Math.max(1, Math.min(999, itemCount));
            itemSize = Math.max(8, Math.min(256, itemSize));
        }
    }

    /**
     * Editable copy of one media slot. Its fields are written directly and are not checked on
     * assignment, so out-of-range values stay until snapshot normalizes them.
     */
    static final class Target {
        final String key;
        final String label;
        final List<String> previewComponentTypes;
        String mode;
        String image;
        String imageFit;
        boolean cropEnabled;
        int cropX;
        int cropY;
        int cropW;
        int cropH;
        int sourceW;
        int sourceH;
        String itemId;
        int itemCount;
        int itemSize;

        Target(String key, String label, List<String> previewComponentTypes, MediaValue media) {
            this.key = key == null ? "" : key;
            this.label = label == null ? this.key : label;
            this.previewComponentTypes = previewComponentTypes == null ? List.of() : List.copyOf(previewComponentTypes);
            // With no media given, the target starts as an image in stretch mode with no crop,
            // item count 1 and item size 48.
            MediaValue safe = media == null
                    ? new MediaValue("image", "", "stretch", false, 0, 0, 0, 0, 0, 0, "", 1, 48)
                    : media;
            this.mode = safe.mode();
            this.image = safe.image();
            this.imageFit = safe.imageFit();
            this.cropEnabled = safe.cropEnabled();
            this.cropX = safe.cropX();
            this.cropY = safe.cropY();
            this.cropW = safe.cropW();
            this.cropH = safe.cropH();
            this.sourceW = safe.sourceW();
            this.sourceH = safe.sourceH();
            this.itemId = safe.itemId();
            this.itemCount = safe.itemCount();
            this.itemSize = safe.itemSize();
        }

        boolean previews(String componentType) {
            return this.previewComponentTypes.contains(componentType);
        }

        /**
         * Builds a fresh value on each call, so later edits to this target do not alter a Change
         * already sent.
         */
        MediaValue snapshot() {
            return new MediaValue(
                    this.mode,
                    this.image,
                    this.imageFit,
                    this.cropEnabled,
                    this.cropX,
                    this.cropY,
                    this.cropW,
                    this.cropH,
                    this.sourceW,
                    this.sourceH,
                    this.itemId,
                    this.itemCount,
                    this.itemSize
            );
        }
    }
}
