// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkResult, written from the mod's callers.
package net.minecraft.world.level.chunk;

public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) { return new Success<>(value); }
    static <T> ChunkResult<T> error(String message) { return new Fail<>(message); }

    boolean isSuccess();
    T orElse(T other);

    record Success<T>(T value) implements ChunkResult<T> {
        @Override public boolean isSuccess() { return true; }
        @Override public T orElse(T other) { return value; }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override public boolean isSuccess() { return false; }
        @Override public T orElse(T other) { return other; }
    }
}
