/*
 * Computes a marker block's rotation, in quarter turns 0 to 3, from the face it is placed on and
 * the direction the placing player faces. Only markers on the top or bottom of a block rotate;
 * side-mounted ones always get 0. The horizontal direction comes from the use context, then the
 * player's facing, then the player's yaw, with SOUTH as the last resort.
 */
package net.lorvifen.gameeditor.remnant;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;

public final class RemnantMarkerOrientation {
    public static final int ROTATION_STEPS = 4;

    private RemnantMarkerOrientation() {
    }

    public static int rotationForPlacement(UseOnContext context, Player player, Direction face) {
        Direction playerFacing = horizontalDirection(context, player);
        return rotationFor(face, playerFacing);
    }

    public static int rotationFor(Direction face, Direction horizontalDirection) {
        Direction safeFace = face == null ? Direction.UP : face;
        if (safeFace != Direction.UP && safeFace != Direction.DOWN) {
            return 0;
        }

        // SOUTH maps to 0, EAST to 1, NORTH to 2 and WEST to 3; a null or vertical direction has
        // already become SOUTH here.
        int playerSidePlacementSteps = switch (horizontal(horizontalDirection)) {
            case SOUTH -> 0;
            case WEST -> 3;
            case NORTH -> 2;
            case EAST -> 1;
            default -> 0;
        };
        // On the bottom face the steps are mirrored, e.g. EAST gives 1 on top but normalize(-1) =
        // 3 underneath.
        return safeFace == Direction.DOWN ? normalize(-playerSidePlacementSteps) : normalize(playerSidePlacementSteps);
    }

    public static int normalize(int rotation) {
        // Java's % keeps the sign of the dividend, so -1 % 4 is -1 and is shifted to 3, while 5
        // becomes 1.
        int normalized = rotation % ROTATION_STEPS;
        return normalized < 0 ? normalized + ROTATION_STEPS : normalized;
    }

    private static Direction horizontalDirection(UseOnContext context, Player player) {
        if (context != null) {
            Direction contextDirection = context.getHorizontalDirection();
            if (contextDirection != null) {
                return horizontal(contextDirection);
            }
        }
        if (player != null) {
            Direction playerDirection = player.getDirection();
            if (playerDirection != null) {
                return horizontal(playerDirection);
            }
            return fromYaw(player.getYRot());
        }
        return Direction.SOUTH;
    }

    private static Direction horizontal(Direction direction) {
        return direction == null || direction == Direction.UP || direction == Direction.DOWN
                ? Direction.SOUTH
                : direction;
    }

    private static Direction fromYaw(float yaw) {
        // Yaw is rounded to the nearest quarter turn and masked with & 3, which also wraps
        // negatives. Yaw 90 gives 1 (WEST); yaw -90 gives floor(-0.5) = -1, and -1 & 3 = 3 (EAST).
        int index = (int) Math.floor((double) (yaw / 90.0F) + 0.5D) & 3;
        return switch (index) {
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            case 3 -> Direction.EAST;
            default -> Direction.SOUTH;
        };
    }
}
