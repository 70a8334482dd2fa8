package dev.talnolin.network;

import dev.talnolin.model.PokemonSnapshot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One defending Pokémon as the client sees it; the stored NBT stays on the server.
 */
public record PokemonSummary(
        int dex,
        String species,
        String form,
        int level,
        boolean shiny,
        boolean legendary,
        String heldItem) {

    /**
     * Species names are capped at 64 characters and forms at 48, the lengths the snapshot keeps.
     * Encoding a longer string throws instead of truncating.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PokemonSummary> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public PokemonSummary decode(RegistryFriendlyByteBuf buf) {
                    return new PokemonSummary(
                            buf.readVarInt(),
                            buf.readUtf(64),
                            buf.readUtf(48),
                            buf.readVarInt(),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readUtf(256)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, PokemonSummary value) {
                    buf.writeVarInt(value.dex);
                    buf.writeUtf(value.species, 64);
                    buf.writeUtf(value.form, 48);
                    buf.writeVarInt(value.level);
                    buf.writeBoolean(value.shiny);
                    buf.writeBoolean(value.legendary);
                    buf.writeUtf(value.heldItem, 256);
                }
            };

    public static PokemonSummary from(PokemonSnapshot snapshot) {
        return new PokemonSummary(snapshot.dex, snapshot.species, snapshot.form, snapshot.level, snapshot.shiny,
                snapshot.legendary, snapshot.heldItem);
    }
}
