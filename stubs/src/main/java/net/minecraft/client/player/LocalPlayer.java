// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The player of this client; the chat messages it was shown are kept for a test to read. */
public class LocalPlayer extends Player {
    private final List<Component> systemMessages = new CopyOnWriteArrayList<>();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    public List<Component> systemMessages() {
        return systemMessages;
    }
}
