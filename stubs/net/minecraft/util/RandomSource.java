// Stand-in for Minecraft's RandomSource (host program, not rebuilt): a seeded random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * Only three draws exist here; Minecraft's RandomSource also offers setSeed, fork, nextFloat,
 * nextBoolean and nextGaussian.
 */
public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    int nextInt(int bound);

    long nextLong();

    double nextDouble();
}
