// Stand-in for Minecraft's CommandSource: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command source's replies go, and which of them it wants. */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
