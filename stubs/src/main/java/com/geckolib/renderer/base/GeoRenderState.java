// Stand-in for GeckoLib's GeoRenderState: a plain replacement so this mod runs here; not GeckoLib's code.
package com.geckolib.renderer.base;

import java.util.HashMap;
import java.util.Map;

import com.geckolib.constant.dataticket.DataTicket;

/** Render-time data of one animatable, keyed by data tickets. */
public interface GeoRenderState {
    <D> void addGeckolibData(DataTicket<D> ticket, D data);

    boolean hasGeckolibData(DataTicket<?> ticket);

    <D> D getGeckolibData(DataTicket<D> ticket);

    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        D value = getGeckolibData(ticket);
        return value == null ? defaultValue : value;
    }

    /** A render state backed by a plain map. */
    class Impl implements GeoRenderState {
        private final Map<DataTicket<?>, Object> data = new HashMap<>();

        @Override
        public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
            data.put(ticket, value);
        }

        @Override
        public boolean hasGeckolibData(DataTicket<?> ticket) {
            return data.containsKey(ticket);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <D> D getGeckolibData(DataTicket<D> ticket) {
            return (D) data.get(ticket);
        }
    }
}
