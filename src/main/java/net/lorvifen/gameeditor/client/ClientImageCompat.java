package net.lorvifen.gameeditor.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/** The client image and resource calls the texture code needs, in one place. */
final class ClientImageCompat {
    private ClientImageCompat() {
    }

    /** Whether the client's resources hold the id; false without a client or on any failure. */
    static boolean hasResource(Identifier id) {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            return id != null && minecraft != null && minecraft.getResourceManager().getResource(id).isPresent();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Width and height from a PNG resource's IHDR header, without decoding the image; null when
     * the resource is missing or not a PNG.
     */
    static int[] pngDimensions(Identifier id) {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
            if (resource.isEmpty()) return null;
            byte[] header;
            try (InputStream input = resource.get().open()) {
                header = input.readNBytes(24);
            }
            // Signature 8 bytes, chunk length 4, "IHDR" 4, then width and height big-endian.
            if (header.length < 24 || (header[0] & 0xFF) != 0x89 || header[1] != 'P' || header[2] != 'N' || header[3] != 'G'
                    || header[12] != 'I' || header[13] != 'H' || header[14] != 'D' || header[15] != 'R') return null;
            int width = readInt(header, 16);
            int height = readInt(header, 20);
            return width > 0 && height > 0 ? new int[] {width, height} : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    static NativeImage read(InputStream input) throws IOException {
        return NativeImage.read(input);
    }

    static int width(NativeImage image) {
        return image.getWidth();
    }

    static int height(NativeImage image) {
        return image.getHeight();
    }

    /** Sends the texture's pixels to the GPU. */
    static void upload(DynamicTexture texture) {
        texture.upload();
    }

    /** The image a dynamic texture draws from, or null when it has none. */
    static NativeImage dynamicPixels(DynamicTexture texture) {
        return texture.getPixels();
    }

    /**
     * Copies width by height pixels from x, y of the source to the top-left corner of the
     * target. Pixels falling outside either image are skipped.
     */
    static void copySubRect(NativeImage source, int x, int y, int width, int height, NativeImage target) {
        int columns = Math.min(width, Math.min(target.getWidth(), source.getWidth() - x));
        int rows = Math.min(height, Math.min(target.getHeight(), source.getHeight() - y));
        for (int row = Math.max(0, -y); row < rows; row++) {
            for (int column = Math.max(0, -x); column < columns; column++) {
                target.setPixel(column, row, source.getPixel(x + column, y + row));
            }
        }
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8
                | bytes[offset + 3] & 0xFF;
    }
}
