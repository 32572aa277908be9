// Stand-in for Minecraft's SoundSource: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    MASTER("master"),
    MUSIC("music"),
    RECORDS("record"),
    WEATHER("weather"),
    BLOCKS("block"),
    HOSTILE("hostile"),
    NEUTRAL("neutral"),
    PLAYERS("player"),
    AMBIENT("ambient"),
    VOICE("voice"),
    UI("ui");

    private final String name;

    SoundSource(String name) { this.name = name; }

    public String getName() { return name; }
}
