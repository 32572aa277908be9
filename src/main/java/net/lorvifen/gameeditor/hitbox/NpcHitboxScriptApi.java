/*
 * Gives CustomNPCs scripts a set of hitbox calls that all end in NpcHitboxService.hit. Each shape
 * has two overloads: the short one fills in DEFAULT_DEBUG_PARTICLE and calls the long one. The
 * long one names the shape with a fixed string and puts its own dimensions into the three generic
 * size slots, sizeA to sizeC, with 0.0 in any slot it leaves unused. The int that comes back is
 * whatever the service returns, passed on unchanged.
 */
package net.lorvifen.gameeditor.hitbox;

/** CustomNPCs script facade for hitbox hit calculations. */
public final class NpcHitboxScriptApi {
    /**
     * Particle id passed by every overload that has no debugParticle parameter.
     */
    public static final String DEFAULT_DEBUG_PARTICLE = "minecraft:end_rod";

    /**
     * Generic form for scripts that pick the shape by string at run time; any shape string is
     * passed through here unchecked.
     */
    public int hit(Object attacker, Object targets, String shape, double offsetX, double offsetY, double offsetZ,
                   double sizeA, double sizeB, double sizeC, double damage, boolean debug) {
        return hit(attacker, targets, shape, offsetX, offsetY, offsetZ, sizeA, sizeB, sizeC,
            damage, DEFAULT_DEBUG_PARTICLE, debug);
    }

    public int hit(Object attacker, Object targets, String shape, double offsetX, double offsetY, double offsetZ,
                   double sizeA, double sizeB, double sizeC, double damage, String debugParticle, boolean debug) {
        // Every other method in this class ends here; what sizeA, sizeB and sizeC mean depends on
        // the shape string the service receives.
        return NpcHitboxService.hit(attacker, targets, shape, offsetX, offsetY, offsetZ,
            sizeA, sizeB, sizeC, damage, debugParticle, debug);
    }

    public int box(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                   double width, double height, double depth, double damage, boolean debug) {
        return box(attacker, targets, offsetX, offsetY, offsetZ, width, height, depth, damage,
            DEFAULT_DEBUG_PARTICLE, debug);
    }

    public int box(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                   double width, double height, double depth, double damage, String debugParticle, boolean debug) {
        // Box puts width, height and depth into sizeA, sizeB and sizeC, in that order.
        return hit(attacker, targets, "box", offsetX, offsetY, offsetZ, width, height, depth,
            damage, debugParticle, debug);
    }

    public int rectangle(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                         double width, double height, double depth, double damage, boolean debug) {
        return rectangle(attacker, targets, offsetX, offsetY, offsetZ, width, height, depth,
            damage, DEFAULT_DEBUG_PARTICLE, debug);
    }

    public int rectangle(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                         double width, double height, double depth, double damage, String debugParticle,
                         boolean debug) {
        // Rectangle is an alias for box, with the same slot mapping and the "box" shape string.
        return box(attacker, targets, offsetX, offsetY, offsetZ, width, height, depth,
            damage, debugParticle, debug);
    }

    public int sphere(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                      double radius, double damage, boolean debug) {
        return sphere(attacker, targets, offsetX, offsetY, offsetZ, radius, damage,
            DEFAULT_DEBUG_PARTICLE, debug);
    }

    public int sphere(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                      double radius, double damage, String debugParticle, boolean debug) {
        // A sphere needs only the radius, in sizeA; sizeB and sizeC are sent as zero.
        return hit(attacker, targets, "sphere", offsetX, offsetY, offsetZ, radius, 0.0D, 0.0D,
            damage, debugParticle, debug);
    }

    public int circle(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                      double radius, double height, double damage, boolean debug) {
        return circle(attacker, targets, offsetX, offsetY, offsetZ, radius, height, damage,
            DEFAULT_DEBUG_PARTICLE, debug);
    }

    public int circle(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                      double radius, double height, double damage, String debugParticle, boolean debug) {
        // Circle puts the radius in sizeA and the height in sizeB. Its only difference from
        // cylinder is the shape string it sends.
        return hit(attacker, targets, "circle", offsetX, offsetY, offsetZ, radius, height, 0.0D, damage,
            debugParticle, debug);
    }

    public int cylinder(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                        double radius, double height, double damage, boolean debug) {
        return cylinder(attacker, targets, offsetX, offsetY, offsetZ, radius, height, damage,
            DEFAULT_DEBUG_PARTICLE, debug);
    }

    public int cylinder(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                        double radius, double height, double damage, String debugParticle, boolean debug) {
        // Same slot mapping as circle: radius in sizeA, height in sizeB, zero in sizeC.
        return hit(attacker, targets, "cylinder", offsetX, offsetY, offsetZ, radius, height, 0.0D,
            damage, debugParticle, debug);
    }

    public int arc(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                   double range, double angleDegrees, double height, double damage, boolean debug) {
        return arc(attacker, targets, offsetX, offsetY, offsetZ, range, angleDegrees, height, damage,
            DEFAULT_DEBUG_PARTICLE, debug);
    }

    public int arc(Object attacker, Object targets, double offsetX, double offsetY, double offsetZ,
                   double range, double angleDegrees, double height, double damage, String debugParticle,
                   boolean debug) {
        // Arc puts the range in sizeA, the angle in degrees in sizeB and the height in sizeC.
        return hit(attacker, targets, "arc", offsetX, offsetY, offsetZ, range, angleDegrees,
            height, damage, debugParticle, debug);
    }
}
