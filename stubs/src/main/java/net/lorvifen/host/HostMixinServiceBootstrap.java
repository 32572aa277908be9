// Stand-in host (not Minecraft, not NeoForge's loader): names the host's Mixin service to the Mixin library.
package net.lorvifen.host;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class HostMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "LorvifenHost"; }
    @Override public String getServiceClassName() { return HostMixinService.class.getName(); }
    @Override public void bootstrap() { }
}
