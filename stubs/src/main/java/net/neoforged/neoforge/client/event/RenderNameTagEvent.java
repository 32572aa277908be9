// Stand-in for NeoForge's RenderNameTagEvent: a plain replacement so this mod runs here; not NeoForge's code.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

/** Posted before an entity's name tag is submitted, with the text it shows and whether it is forced on or off. */
public class RenderNameTagEvent extends Event {
    private final Component content;
    private final TriState canRender = TriState.DEFAULT;

    public RenderNameTagEvent(Component content) {
        this.content = content;
    }

    public Component getContent() { return content; }

    public TriState canRender() { return canRender; }
}
