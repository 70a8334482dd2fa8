// Stand-in for Minecraft's NbtAccounter (host program, not rebuilt): limits the bytes and depth of NBT being read.
package net.minecraft.nbt;

public class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private long usage;
    private int depth;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        // Throws IllegalStateException, where the game throws NbtAccounterException, for this and
        // the depth limit below.
        if (usage + bytes > quota)
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + usage
                    + " + " + bytes + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public void pushDepth() {
        if (++depth > MAX_DEPTH) throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > "
                + MAX_DEPTH);
    }

    public void popDepth() {
        depth--;
    }
}
