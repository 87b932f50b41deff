// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's answers go: the server console, a player's chat, or nowhere. */
public interface CommandSource {
    CommandSource NULL = message -> {
    };

    void sendSystemMessage(Component message);
}
