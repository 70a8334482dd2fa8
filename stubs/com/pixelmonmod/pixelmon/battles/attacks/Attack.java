// Stand-in for Pixelmon's Attack (host program, not rebuilt): a move a Pokémon knows, with its remaining PP.
package com.pixelmonmod.pixelmon.battles.attacks;

public final class Attack {
    private final ImmutableAttack move;
    private int pp;

    public Attack(ImmutableAttack move) {
        this.move = move;
        this.pp = move.getMaxPP();
    }

    public ImmutableAttack getMove() {
        return move;
    }

    public int getPP() {
        return pp;
    }

    /** PP is kept between 0 and the move's maximum. */
    public void setPP(int pp) {
        this.pp = Math.max(0, Math.min(move.getMaxPP(), pp));
    }

    @Override
    public String toString() {
        return move.getAttackName() + " " + pp + "/" + move.getMaxPP();
    }
}
