package dev.talnolin.network;

import dev.talnolin.service.GymService;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class GymNetwork {
    private GymNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // The version matches the protocol field GymStatePayload carries; optional lets clients
        // without these payloads still connect.
        PayloadRegistrar registrar = event.registrar(Integer.toString(GymService.PROTOCOL)).optional();
        // Client-bound payload; this side never handles it.
        registrar.playToClient(GymStatePayload.TYPE, GymStatePayload.STREAM_CODEC, (payload, context) -> {});
        registrar.playToServer(ClientHelloPayload.TYPE, ClientHelloPayload.STREAM_CODEC,
                (payload, context) -> ClientHelloPayload.handle(payload, context));
        registrar.playToServer(GymActionPayload.TYPE, GymActionPayload.STREAM_CODEC,
                (payload, context) -> GymActionPayload.handle(payload, context));
        // Adventure payloads carry their own version, so they can change without bumping the gym
        // protocol.
        PayloadRegistrar adventure = event.registrar("1").optional();
        adventure.playToServer(AdventureRequestPayload.TYPE, AdventureRequestPayload.STREAM_CODEC,
                (payload, context) -> AdventureRequestPayload.handle(payload, context));
        adventure.playToClient(AdventureViewPayload.TYPE, AdventureViewPayload.STREAM_CODEC, (payload, context) -> {});
    }
}
