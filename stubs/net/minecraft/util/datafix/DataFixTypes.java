// Stand-in for Minecraft's DataFixTypes (host program, not rebuilt): kinds of saved data the data fixer knows; the stand-in upgrades nothing.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
