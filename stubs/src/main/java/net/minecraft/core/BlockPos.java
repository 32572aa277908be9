// Stand-in for Minecraft's BlockPos: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Arrays;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/** An immutable block position. */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final Codec<BlockPos> CODEC = Codec.INT_STREAM.comapFlatMap(
            stream -> {
                int[] v = stream.toArray();
                return v.length == 3 ? com.mojang.serialization.DataResult.success(new BlockPos(v[0], v[1], v[2]))
                        : com.mojang.serialization.DataResult.error(() -> "Block position needs 3 ints: " + Arrays.toString(v));
            },
            pos -> java.util.stream.IntStream.of(pos.getX(), pos.getY(), pos.getZ()));
    public static final StreamCodec<FriendlyByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Packs x and z into 26 bits each and y into 12 bits. */
    public static long asLong(int x, int y, int z) {
        long mask = (1L << XZ_BITS) - 1;
        return ((long) x & mask) << (XZ_BITS + Y_BITS) | ((long) z & mask) << Y_BITS | (long) y & ((1L << Y_BITS) - 1);
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static int getX(long packed) { return (int) (packed << 64 - XZ_BITS - Y_BITS - XZ_BITS >> 64 - XZ_BITS); }

    public static int getY(long packed) { return (int) (packed << 64 - Y_BITS >> 64 - Y_BITS); }

    public static int getZ(long packed) { return (int) (packed << 64 - Y_BITS - XZ_BITS >> 64 - XZ_BITS); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }

    public BlockPos subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }

    public BlockPos multiply(int scale) { return new BlockPos(getX() * scale, getY() * scale, getZ() * scale); }

    public BlockPos relative(Direction direction) { return relative(direction, 1); }

    public BlockPos relative(Direction direction, int n) {
        return offset(direction.getStepX() * n, direction.getStepY() * n, direction.getStepZ() * n);
    }

    public BlockPos above() { return above(1); }

    public BlockPos above(int n) { return offset(0, n, 0); }

    public BlockPos below() { return below(1); }

    public BlockPos below(int n) { return offset(0, -n, 0); }

    public BlockPos north() { return north(1); }

    public BlockPos north(int n) { return offset(0, 0, -n); }

    public BlockPos south() { return south(1); }

    public BlockPos south(int n) { return offset(0, 0, n); }

    public BlockPos west() { return west(1); }

    public BlockPos west(int n) { return offset(-n, 0, 0); }

    public BlockPos east() { return east(1); }

    public BlockPos east(int n) { return offset(n, 0, 0); }

    public BlockPos atY(int y) { return new BlockPos(getX(), y, getZ()); }

    public BlockPos immutable() { return this; }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public Vec3 getBottomCenter() { return Vec3.atBottomCenterOf(this); }

    /**
     * Builds every position up front as its own immutable BlockPos, x fastest, then z, then y.
     * Minecraft iterates lazily with one reused mutable position, x fastest, then y, then z.
     */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
        return out;
    }
}
