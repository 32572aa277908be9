/*
 * Plays a frame-sheet animation as a dynamic texture: it owns the full sheet image and a
 * frame-sized pixel buffer, copies one sheet region at a time into that buffer and passes the
 * texture to ClientImageCompat.upload. create builds the texture and shows frame 0, tick advances
 * it by counting ticks against each frame's time, and seek jumps to an absolute tick position. The
 * sheet is closed together with the texture, including when create fails.
 */
package net.lorvifen.gameeditor.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.lorvifen.gameeditor.asset.DrmTextureAnimationMetadata;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TickableTexture;

final class DrmAnimatedDynamicTexture extends DynamicTexture implements TickableTexture {
    private final NativeImage sheet;
    private final DrmTextureAnimationMetadata.Spec animation;
    private final long totalDuration;

    private int sequence;
    private int frameTick;
    private boolean closed;

    DrmAnimatedDynamicTexture(
        final NativeImage sheet,
        final DrmTextureAnimationMetadata.Spec animation
    ) {
        // The parent is given a fresh image one frame in size, not the sheet, so each upload
        // carries a single frame.
        super(
            () -> "DRM animated image",
            new NativeImage(animation.frameWidth(), animation.frameHeight(), true)
        );
        this.sheet = sheet;
        this.animation = animation;
        long duration = 0L;
        for (DrmTextureAnimationMetadata.Frame frame : animation.frames()) {
            duration += frame.time();
        }
        // The floor of 1 lets seek use this value as a modulo divisor even when every frame time
        // is zero.
        this.totalDuration = Math.max(1L, duration);
    }

    static DrmAnimatedDynamicTexture create(
        final NativeImage sheet,
        final DrmTextureAnimationMetadata.Spec animation
    ) {
        DrmAnimatedDynamicTexture texture = null;
        try {
            texture = new DrmAnimatedDynamicTexture(sheet, animation);
            texture.initialize();
            return texture;
        } catch (LinkageError | RuntimeException exception) {
            // If the constructor threw, no texture owns the sheet yet, so it is closed directly;
            // otherwise texture.close releases both images. An animation with no frames fails in
            // initialize and takes this path.
            if (texture == null) {
                sheet.close();
            } else {
                texture.close();
            }
            throw exception;
        }
    }

    private void initialize() {
        copyFrame(animation.frames().get(0));
        ClientImageCompat.upload(this);
    }

    @Override
    public void tick() {
        // With zero or one frame there is nothing to advance to.
        if (this.closed || this.animation.frames().size() < 2) {
            return;
        }
        DrmTextureAnimationMetadata.Frame current = this.animation.frames().get(this.sequence);
        this.frameTick++;
        // A frame with time 3 returns here on the first and second calls and advances on the
        // third.
        if (this.frameTick < current.time()) {
            return;
        }

        this.frameTick = 0;
        // After the last frame the sequence wraps back to frame 0.
        this.sequence = (this.sequence + 1) % this.animation.frames().size();
        copyFrame(this.animation.frames().get(this.sequence));
        ClientImageCompat.upload(this);
    }

    void seek(final double animationTick) {
        if (this.closed || this.animation.frames().isEmpty() || !Double.isFinite(animationTick)) {
            return;
        }

        // Negative ticks clamp to 0 and fractions are floored. With frame times 2 and 3 (total 5),
        // tick 12.7 gives 12 % 5 = 2, which passes frame 0 and lands on frame 1 at frameTick 0.
        long wrapped = (long) Math.floor(Math.max(0.0D, animationTick)) % this.totalDuration;
        int nextSequence = 0;
        int nextFrameTick = 0;
        for (int index = 0; index < this.animation.frames().size(); index++) {
            final int time = this.animation.frames().get(index).time();
            if (wrapped < time) {
                nextSequence = index;
                nextFrameTick = (int) wrapped;
                break;
            }
            wrapped -= time;
        }

        this.frameTick = nextFrameTick;
        // The pixels are copied and uploaded again only when the frame actually changes.
        if (this.sequence == nextSequence) {
            return;
        }
        this.sequence = nextSequence;
        copyFrame(this.animation.frames().get(this.sequence));
        ClientImageCompat.upload(this);
    }

    private void copyFrame(final DrmTextureAnimationMetadata.Frame frame) {
        NativeImage target = ClientImageCompat.dynamicPixels(this);
        // When no pixel buffer is available, the copy is skipped and the current pixels stay as
        // they are.
        if (target == null) {
            return;
        }

        ClientImageCompat.copySubRect(
            this.sheet,
            this.animation.sourceX(frame),
            this.animation.sourceY(frame),
            this.animation.frameWidth(),
            this.animation.frameHeight(),
            target
        );
    }

    @Override
    public void close() {
        // Repeated calls do nothing, so neither image is released twice.
        if (this.closed) {
            return;
        }
        this.closed = true;
        try {
            super.close();
        } finally {
            // The sheet is released even if the parent close throws.
            this.sheet.close();
        }
    }
}
