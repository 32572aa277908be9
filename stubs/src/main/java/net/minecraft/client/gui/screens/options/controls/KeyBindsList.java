// Stand-in for Minecraft's KeyBindsList: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.client.gui.screens.options.controls;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** The list of key mappings on the controls screen: one entry per mapping, labelled with its name. */
public class KeyBindsList {
    private final List<KeyEntry> entries = new ArrayList<>();

    public KeyBindsList() {
        for (KeyMapping mapping : KeyMapping.all().stream().sorted().toList()) {
            entries.add(new KeyEntry(mapping, Component.literal(I18n.get(mapping.getName()))));
        }
    }

    public List<KeyEntry> children() { return entries; }

    public class KeyEntry {
        private final KeyMapping key;
        private final Component name;

        KeyEntry(KeyMapping key, Component name) {
            this.key = key;
            this.name = name;
        }

        public KeyMapping getKey() { return key; }

        public Component getName() { return name; }
    }
}
