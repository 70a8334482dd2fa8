// Stand-in for NeoForge's NetworkRegistry (host program, not rebuilt): the table of registered payload types with codecs and handlers.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** One registered payload type; clientbound = playToClient, else playToServer. */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            String version, boolean optional, boolean clientbound) {
    }

    // Keyed by payload id, one table per direction. A later registration of the same id (the mod set up again in
    // the same JVM, e.g. by another test) replaces the earlier one.
    private static final Map<ResourceLocation, Entry<?>> CLIENTBOUND = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> SERVERBOUND = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void register(Entry<?> entry) {
        (entry.clientbound() ? CLIENTBOUND : SERVERBOUND).put(entry.type().id(), entry);
    }

    /** Whether the client on this connection has the channel; the protocol is not looked at (everything is PLAY). */
    public static boolean hasChannel(Connection connection, ConnectionProtocol protocol, ResourceLocation id) {
        return connection.channels.contains(id);
    }

    /** The ids of all client-bound payloads, sorted; the stand-in server gives a modded client these channels. */
    public static Set<ResourceLocation> clientboundIds() {
        return new TreeSet<>(CLIENTBOUND.keySet());
    }

    /**
     * A payload as the client receives it: encoded with the registered client-bound codec and decoded again.
     * Used by PacketDistributor; throws for a type that was never registered with playToClient.
     */
    public static CustomPacketPayload toClient(ServerPlayer player, CustomPacketPayload payload) {
        return roundTrip(player, entry(CLIENTBOUND, payload, "client-bound"), payload);
    }

    /**
     * A client's payload arriving at the server: encoded and decoded with the registered server-bound codec, then
     * handed to the registered handler with a context for that player. Throws for an unregistered type.
     */
    public static void handleServerbound(ServerPlayer player, CustomPacketPayload payload) {
        handle(entry(SERVERBOUND, payload, "server-bound"), player, payload);
    }

    private static Entry<?> entry(Map<ResourceLocation, Entry<?>> table, CustomPacketPayload payload, String direction) {
        Entry<?> entry = table.get(payload.type().id());
        if (entry == null) {
            throw new IllegalArgumentException("No " + direction + " payload registered for " + payload.type().id());
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(ServerPlayer player, Entry<T> entry,
            CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        entry.codec().encode(buf, (T) payload);
        T decoded = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes()
                    + " bytes unread after decoding");
        }
        return decoded;
    }

    private static <T extends CustomPacketPayload> void handle(Entry<T> entry, ServerPlayer player,
            CustomPacketPayload payload) {
        entry.handler().handle(roundTrip(player, entry, payload), new Context(player));
    }

    private record Context(ServerPlayer player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            player.getServer().execute(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (Throwable error) {
                    done.completeExceptionally(error);
                }
            });
            return done;
        }
    }
}
