// Stand-in for Pixelmon's PlayerParticipant (host program, not rebuilt): a player fighting with the given Pokémon.
package com.pixelmonmod.pixelmon.battles.controller.participants;

import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerParticipant extends BattleParticipant {
    public final ServerPlayer player;

    public PlayerParticipant(ServerPlayer player, List<Pokemon> team) {
        super(player, team);
        this.player = player;
    }
}
