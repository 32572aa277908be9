/*
 * Reads Vec3 and BlockPos coordinates reflectively by trying several public member names in turn,
 * so one build works whichever names the running game exposes. For Vec3, two field names are
 * tried, then two no-argument methods; BlockPos is read only through methods. A null value reads
 * as zero, and an IllegalStateException is thrown only when every candidate fails. normalize is
 * built on the three Vec3 readers.
 */
package net.lorvifen.gameeditor.skill;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Mapping-independent access for Minecraft's generated coordinate value classes. */
public final class NpcSkillCoordinates {
    private NpcSkillCoordinates() {}

    public static double x(net.minecraft.world.phys.Vec3 value) {
        // The arguments are passed as mapped field, runtime field, mapped method and runtime
        // method; coordinate tries each runtime name before its mapped one.
        return coordinate(value, "x", "f_82479_", "x", "m_7096_");
    }

    public static double y(net.minecraft.world.phys.Vec3 value) {
        return coordinate(value, "y", "f_82480_", "y", "m_7098_");
    }

    public static double z(net.minecraft.world.phys.Vec3 value) {
        return coordinate(value, "z", "f_82481_", "z", "m_7094_");
    }

    public static int x(net.minecraft.core.BlockPos value) {
        // BlockPos has no field lookup, only the two getter candidates.
        return integerCoordinate(value, "getX", "m_123341_");
    }

    public static int y(net.minecraft.core.BlockPos value) {
        return integerCoordinate(value, "getY", "m_123342_");
    }

    public static int z(net.minecraft.core.BlockPos value) {
        return integerCoordinate(value, "getZ", "m_123343_");
    }

    /** Returns a defensive normalised direction, or the zero vector for degenerate input. */
    public static net.minecraft.world.phys.Vec3 normalize(net.minecraft.world.phys.Vec3 value) {
        double x = x(value);
        double y = y(value);
        double z = z(value);
        double length = Math.sqrt(x * x + y * y + z * z);
        // Near-zero vectors give the zero vector instead of dividing by a tiny length; (3, 0, 4)
        // has length 5 and becomes (0.6, 0, 0.8).
        return length < 1.0E-8D
                ? new net.minecraft.world.phys.Vec3(0.0D, 0.0D, 0.0D)
                : new net.minecraft.world.phys.Vec3(x / length, y / length, z / length);
    }

    private static double coordinate(
            net.minecraft.world.phys.Vec3 value, String mappedField, String runtimeField,
            String mappedMethod, String runtimeMethod) {
        if (value == null) return 0.0D;
        // getField sees only public fields. A missing field, an access failure or a non-Number
        // value all fall through to the next name.
        for (String name : new String[] { runtimeField, mappedField }) {
            try {
                Field field = value.getClass().getField(name);
                return ((Number) field.get(value)).doubleValue();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next deployment layout.
            }
        }
        // Method candidates are tried only after both field names have failed.
        for (String name : new String[] { runtimeMethod, mappedMethod }) {
            try {
                Method method = value.getClass().getMethod(name);
                return ((Number) method.invoke(value)).doubleValue();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next deployment layout.
            }
        }
        // Reached only when all four candidates have failed.
        throw new IllegalStateException("Unable to read Vec3 coordinate");
    }

    private static int integerCoordinate(
            net.minecraft.core.BlockPos value, String mappedMethod, String runtimeMethod) {
        if (value == null) return 0;
        // The runtime name comes first here as well; the boxed result is narrowed with intValue.
        for (String name : new String[] { runtimeMethod, mappedMethod }) {
            try {
                Method method = value.getClass().getMethod(name);
                return ((Number) method.invoke(value)).intValue();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next deployment layout.
            }
        }
        throw new IllegalStateException("Unable to read BlockPos coordinate");
    }
}
