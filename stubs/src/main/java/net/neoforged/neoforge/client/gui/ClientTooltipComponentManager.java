// Stand-in for NeoForge's ClientTooltipComponentManager: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client.gui;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;

/** Turns a tooltip component into its client component with the factory registered for its class. */
public final class ClientTooltipComponentManager {
    private static Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories = Map.of();

    private ClientTooltipComponentManager() {
    }

    /** Keeps the factories the mods registered, once the loader has posted the event. */
    public static void init(RegisterClientTooltipComponentFactoriesEvent event) {
        factories = event.getFactories();
    }

    /** Null when no factory was registered for the component's class. */
    public static ClientTooltipComponent createClientTooltipComponent(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> factory = factories.get(component.getClass());
        return factory == null ? null : factory.apply(component);
    }
}
