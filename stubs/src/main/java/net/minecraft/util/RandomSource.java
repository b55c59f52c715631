// Stand-in for Minecraft's RandomSource: a seedable random number source (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

/**
 * A seedable random source; unlike Minecraft's create(), which returns a LegacyRandomSource,
 * create() here wraps java.util.Random.
 */
public interface RandomSource {

    static RandomSource create() {
        return new JavaRandomSource(new Random());
    }

    void setSeed(long seed);

    long nextLong();

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** The stand-in's implementation. */
    final class JavaRandomSource implements RandomSource {
        private final Random random;

        private JavaRandomSource(Random random) {
            this.random = random;
        }

        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public long nextLong() { return random.nextLong(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
        @Override public double nextGaussian() { return random.nextGaussian(); }
    }
}
