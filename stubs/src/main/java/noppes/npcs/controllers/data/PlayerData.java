// Stand-in for CustomNPCs' PlayerData: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** What CustomNPCs keeps about a player, one per player UUID for the life of the process. */
public class PlayerData {
    private static final Map<UUID, PlayerData> DATA = new ConcurrentHashMap<>();

    public final PlayerFactionData factionData = new PlayerFactionData();

    public static PlayerData get(Player player) {
        return DATA.computeIfAbsent(player.getUUID(), id -> new PlayerData());
    }
}
