// Stand-in for the game's class of this name: the play-phase buffer payload codecs read and write.
// The stand-in carries no registry access; nothing in this mod's codecs reads one.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
