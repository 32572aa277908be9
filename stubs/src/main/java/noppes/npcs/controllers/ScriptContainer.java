// Stand-in for CustomNPCs' ScriptContainer: a plain replacement so this mod runs here; not CustomNPCs' code.
package noppes.npcs.controllers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the globals every NPC script sees, by name. */
public class ScriptContainer {
    public static final Map<String, Object> Data = new ConcurrentHashMap<>();
}
