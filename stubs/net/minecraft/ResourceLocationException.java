// Stand-in for Minecraft's ResourceLocationException (host program, not rebuilt): thrown for an invalid resource id.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
