// Stand-in for GeckoLib's DataTickets: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.constant;

import com.geckolib.constant.dataticket.DataTicket;

/** The built-in render-state keys and the factory for new ones. */
public final class DataTickets {
    /** The animation clock in ticks, read by animation controllers. */
    public static final DataTicket<Double> TICK = create("tick", Double.class);
    public static final DataTicket<Integer> PACKED_LIGHT = create("packed_light", Integer.class);

    private DataTickets() {
    }

    public static <D> DataTicket<D> create(String id, Class<? extends D> objectType) {
        return new DataTicket<>(id, objectType);
    }
}
