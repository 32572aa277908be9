// Stand-in for GeckoLib's DataTicket: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.constant.dataticket;

/** A typed key for data carried on a GeckoLib render state. */
public record DataTicket<D>(String id, Class<? extends D> objectType) {
}
