// Stand-in for CustomNPCs' Availability: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** When an NPC is available: daytime 0 always, 1 only at night, 2 only by day. */
public class Availability {
    private int daytime;

    public int getDaytime() {
        return daytime;
    }

    public void setDaytime(int daytime) {
        this.daytime = daytime;
    }

    public boolean isAvailable(Player player) {
        if (daytime == 0) return true;
        long time = player.level().getDayTime() % 24000L;
        boolean day = time < 13000L;
        return daytime == 2 ? day : !day;
    }

    public void save(CompoundTag tag) {
        tag.putInt("AvailabilityDayTime", daytime);
    }

    public void load(CompoundTag tag) {
        daytime = tag.getIntOr("AvailabilityDayTime", 0);
    }
}
