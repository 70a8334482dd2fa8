// Stand-in for Minecraft's Connection (host program, not rebuilt): a player's link; payloads go to the client side.
package net.minecraft.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class Connection {
    /** The payload channels the client said it has. */
    public final Set<ResourceLocation> channels = ConcurrentHashMap.newKeySet();
    private final Consumer<CustomPacketPayload> receiver;

    public Connection(Consumer<CustomPacketPayload> receiver) {
        this.receiver = receiver;
    }

    /** A payload arriving at the client end. */
    public void receive(CustomPacketPayload payload) {
        receiver.accept(payload);
    }
}
