// Stand-in for the game's class of this name: the play listener of one player, with the members and the move
// handling (the "moved too quickly" checks) that the mod's mixins target. The host calls tick() once per server tick.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    public final PlayerChunkSender chunkSender;
    private double firstGoodX;
    private double firstGoodY;
    private double firstGoodZ;
    private Entity lastVehicle;
    private double vehicleFirstGoodX;
    private double vehicleFirstGoodY;
    private double vehicleFirstGoodZ;
    private double vehicleLastGoodX;
    private double vehicleLastGoodY;
    private double vehicleLastGoodZ;
    private boolean clientVehicleIsFloating;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
        this.chunkSender = new PlayerChunkSender(connection.isMemoryConnection());
        player.connection = this;
        connection.setListener(this);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Moves of the coming tick are measured from here; then the next chunk batch goes out. */
    public void tick() {
        // Unlike the game's tick, this one does not call player.doTick or keep the connection
        // alive; it only records the positions at the start of the tick and sends chunks.
        firstGoodX = player.getX();
        firstGoodY = player.getY();
        firstGoodZ = player.getZ();
        Entity root = player.getRootVehicle();
        if (root != player && root.getControllingPassenger() == player) {
            lastVehicle = root;
            vehicleFirstGoodX = vehicleLastGoodX = root.getX();
            vehicleFirstGoodY = vehicleLastGoodY = root.getY();
            vehicleFirstGoodZ = vehicleLastGoodZ = root.getZ();
        } else {
            lastVehicle = null;
        }
        chunkSender.sendNextChunks(player);
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        ServerPlayNetworking.receive(this, packet.payload());
    }

    @Override
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player || vehicle != lastVehicle) {
            return;
        }
        double x = Mth.clamp(packet.position().x(), -3.0E7, 3.0E7);
        double y = Mth.clamp(packet.position().y(), -2.0E7, 2.0E7);
        double z = Mth.clamp(packet.position().z(), -3.0E7, 3.0E7);
        double dx = x - vehicleFirstGoodX;
        double dy = y - vehicleFirstGoodY;
        double dz = z - vehicleFirstGoodZ;
        double moved = dx * dx + dy * dy + dz * dz;
        if (moved - vehicle.getDeltaMovement().lengthSqr() > 100.0) {
            send(ClientboundMoveVehiclePacket.fromEntity(vehicle));
            return;
        }
        vehicle.absSnapTo(x, y, z, Mth.wrapDegrees(packet.yRot()), Mth.wrapDegrees(packet.xRot()));
        player.level().getChunkSource().move(player);
        clientVehicleIsFloating = !packet.onGround() && y - vehicleLastGoodY >= -0.03125;
        vehicleLastGoodX = vehicle.getX();
        vehicleLastGoodY = vehicle.getY();
        vehicleLastGoodZ = vehicle.getZ();
    }

    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (player.isPassenger()) {
            return;
        }
        double dx = packet.x() - firstGoodX;
        double dy = packet.y() - firstGoodY;
        double dz = packet.z() - firstGoodZ;
        double moved = dx * dx + dy * dy + dz * dz;
        float limit = player.isFallFlying() ? 300.0f : 100.0f;
        if (moved - player.getDeltaMovement().lengthSqr() > limit) {
            // A move past the limit is dropped here without reply; the game also scales the limit
            // by the move packets received since the last tick and teleports the player back to
            // its last good position.
            return;
        }
        player.absSnapTo(packet.x(), packet.y(), packet.z(), Mth.wrapDegrees(packet.yRot()), Mth.wrapDegrees(packet.xRot()));
        player.setOnGround(packet.onGround());
        player.level().getChunkSource().move(player);
    }
}
