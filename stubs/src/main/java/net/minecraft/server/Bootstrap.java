// Stand-in for Minecraft's Bootstrap: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.server;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Fills the built-in registries with the vanilla entries this host has, once. */
public final class Bootstrap {
    private static volatile boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Blocks.AIR.getDescriptionId();
        Items.AIR.getDescriptionId();
        EntityTypes.PLAYER.getDescriptionId();
        Attributes.MAX_HEALTH.value();
        CreativeModeTabs.getTab(CreativeModeTabs.SEARCH);
    }
}
