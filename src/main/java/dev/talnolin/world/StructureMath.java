/*
 * Deterministic helpers for structure placement: a bit mixer, per-cell seeds, quarter-turn
 * footprint rotation and a seeded percent roll.
 */
package dev.talnolin.world;

public final class StructureMath {
    private StructureMath() {
    }

    public static long mix(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    public static long cellSeed(long worldSeed, String id, int cellX, int cellZ) {
        long value = worldSeed ^ ((long) id.hashCode() << 32);
        // cellX fills the high 32 bits and cellZ the low 32; the mask stops a negative cellZ from
        // sign-extending over cellX.
        value ^= mix(((long) cellX << 32) ^ (cellZ & 0xffffffffL));
        return mix(value);
    }

    public static int[] rotate(int x, int y, int z, int width, int depth, int quarters) {
        // floorMod maps negative turns too, so -1 acts as 3; with depth 5, one turn sends x=2, z=0
        // to x=4, z=2.
        return switch (Math.floorMod(quarters, 4)) {
            case 1 -> new int[]{depth - 1 - z, y, x};
            case 2 -> new int[]{width - 1 - x, y, depth - 1 - z};
            case 3 -> new int[]{z, y, width - 1 - x};
            default -> new int[]{x, y, z};
        };
    }

    public static double[] rotate(double x, double y, double z, int width, int depth,
                                   int quarters) {
        return switch (Math.floorMod(quarters, 4)) {
            case 1 -> new double[]{depth - z, y, x};
            case 2 -> new double[]{width - x, y, depth - z};
            case 3 -> new double[]{z, y, width - x};
            default -> new double[]{x, y, z};
        };
    }

    public static boolean chance(long seed, double percent) {
        // top 53 bits scaled to [0, 1)
        long unit = mix(seed) >>> 11;
        // The product stays below 100, so percent 0 never passes and 100 always does.
        return unit * (1.0D / (1L << 53)) * 100.0D < percent;
    }
}
