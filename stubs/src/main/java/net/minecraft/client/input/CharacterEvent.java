// Stand-in for Minecraft's CharacterEvent: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
    public String codepointAsString() { return Character.toString(codepoint); }
}
