// Stand-in for FML's FMLClientSetupEvent: a plain replacement so this mod runs here; not FML's code.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on the mod bus once, when the client sets up. */
public class FMLClientSetupEvent extends Event {
}
