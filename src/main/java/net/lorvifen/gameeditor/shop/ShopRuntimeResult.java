/*
 * Packs the outcome of a shop runtime action: a success flag, a message that the factories never
 * leave null, and optionally a shop document with a target name to update.
 */
package net.lorvifen.gameeditor.shop;

/**
 * A non-null runtimeUpdateShop marks a result that requests a shop update; factories other than
 * okUpdate leave it null with an empty target.
 */
public record ShopRuntimeResult(boolean success, String message, ShopDocument runtimeUpdateShop, String runtimeUpdateTarget) {
    public static ShopRuntimeResult ignored() {
        return new ShopRuntimeResult(false, "", null, "");
    }

    public static ShopRuntimeResult fail(String message) {
        return new ShopRuntimeResult(false, message == null ? "" : message, null, "");
    }

    public static ShopRuntimeResult ok(String message) {
        return new ShopRuntimeResult(true, message == null ? "" : message, null, "");
    }

    public static ShopRuntimeResult okUpdate(String message, ShopDocument shop, String shopTarget) {
        return new ShopRuntimeResult(
                true,
                message == null ? "" : message,
                shop,
                shopTarget == null ? "bound" : shopTarget
        );
    }

    /**
     * Builds exactly the same result as okUpdate; there is no separate reopen field.
     */
    public static ShopRuntimeResult okReopen(String message, ShopDocument shop, String shopTarget) {
        return okUpdate(message, shop, shopTarget);
    }

    public boolean shouldUpdateShop() {
        return runtimeUpdateShop != null;
    }
}
