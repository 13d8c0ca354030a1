// Stand-in for Minecraft's net.minecraft.util.RandomSource, written from the mod's callers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime() ^ Thread.currentThread().threadId()); }
    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt() { return r.nextInt(); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public long nextLong() { return r.nextLong(); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public double nextGaussian() { return r.nextGaussian(); }
            @Override public void setSeed(long s) { r.setSeed(s); }
            @Override public RandomSource fork() { return create(r.nextLong()); }
        };
    }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    void setSeed(long seed);
    RandomSource fork();

    /**
     * Returns origin when origin is at or above bound, where Minecraft throws
     * IllegalArgumentException.
     */
    default int nextInt(int origin, int bound) { return origin >= bound ? origin : origin + nextInt(bound - origin); }
    default int nextIntBetweenInclusive(int lo, int hi) { return nextInt(hi - lo + 1) + lo; }
    default double triangle(double mid, double spread) { return mid + spread * (nextDouble() - nextDouble()); }
    default float triangle(float mid, float spread) { return mid + spread * (nextFloat() - nextFloat()); }
}
