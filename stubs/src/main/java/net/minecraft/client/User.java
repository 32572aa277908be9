// Stand-in for Minecraft's User: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String getName() { return name; }
}
