package dev.vuy.hvs.runtime;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The test tree's mod entrypoint (its fabric.mod.json), run by the stand-in host, which has no player yet. With
 * -DhvsTestProbe=chunkTraffic, once the server has started, it sends one full chunk to a player whose connection
 * compresses, through the game's encoders and the mod's mixins on them, and prints the bytes that left the
 * compression encoder next to what the mod recorded for the player.
 */
public final class ChunkTrafficProbe implements ModInitializer {
    @Override
    public void onInitialize() {
        if (!"chunkTraffic".equals(System.getProperty("hvsTestProbe"))) {
            return;
        }
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            ServerLevel level = server.overworld();
            ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "probe"));
            Connection connection = new Connection();
            EmbeddedChannel channel = new EmbeddedChannel(new CompressionEncoder(0),
                    new PacketEncoder<>(GameProtocols.CLIENTBOUND), connection);
            new ServerGamePacketListenerImpl(server, connection, player);
            LevelChunk chunk = (LevelChunk) level.getChunkSource().getChunk(0, 0, ChunkStatus.FULL, true);
            connection.send(new ClientboundLevelChunkWithLightPacket(chunk));
            long compressed = 0;
            for (ByteBuf frame; (frame = channel.readOutbound()) != null; frame.release()) {
                compressed += frame.readableBytes();
            }
            VanillaChunkTraffic.Drained recorded = VanillaChunkTraffic.drain(player.getUUID());
            System.out.println("[probe] chunk packet compressed=" + compressed + " recorded=" + recorded.bytes()
                    + " frames=" + recorded.frames());
        });
    }
}
