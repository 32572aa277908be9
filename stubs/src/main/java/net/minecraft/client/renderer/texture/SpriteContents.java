// Stand-in for Minecraft's SpriteContents: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

/** The pixels of one sprite (one frame). */
public class SpriteContents {
    private final Identifier name;
    private final NativeImage image;

    public SpriteContents(Identifier name, NativeImage image) {
        this.name = name;
        this.image = image;
    }

    public Identifier name() { return name; }
    public int width() { return image.getWidth(); }
    public int height() { return image.getHeight(); }

    /** The animation frames used; a still sprite has frame 0 only. */
    public Frames getUniqueFrames() { return new Frames(new int[] {0}); }

    public boolean isTransparent(int frame, int x, int y) {
        return image.getPixel(x, y) >>> 24 == 0;
    }

    /** A list of frame numbers. */
    public record Frames(int[] frames) {
        public int[] toIntArray() { return frames.clone(); }
    }
}
