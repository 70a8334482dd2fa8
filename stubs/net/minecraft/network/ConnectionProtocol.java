// Stand-in for Minecraft's ConnectionProtocol (host program, not rebuilt): the phase a connection is in.
package net.minecraft.network;

public enum ConnectionProtocol {
    PLAY
}
