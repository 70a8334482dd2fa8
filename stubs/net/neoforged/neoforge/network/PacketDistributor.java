// Stand-in for NeoForge's PacketDistributor (host program, not rebuilt): sends payloads to a player's client.
package net.neoforged.neoforge.network;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * Each payload is encoded with its registered codec and decoded again, as a connection would, then handed to
     * the player's connection. Kept simple: a payload whose channel the client lacks (connection.channels) is
     * dropped silently, where the real game would refuse to send it.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) {
            send(player, more);
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload arrived = NetworkRegistry.toClient(player, payload);
        Connection connection = player.connection.getConnection();
        if (NetworkRegistry.hasChannel(connection, ConnectionProtocol.PLAY, payload.type().id())) {
            connection.receive(arrived);
        }
    }
}
