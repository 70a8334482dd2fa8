// Stand-in for Minecraft's InteractionHand (host program, not rebuilt): the hand that acts.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
