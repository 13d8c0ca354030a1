// Stand-in for Minecraft's net.minecraft.core.UUIDUtil, written from the mod's callers.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.IntStream;

public final class UUIDUtil {
    private UUIDUtil() {}

    /** A UUID as four ints, most significant first (NBT int array). */
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
        stream -> {
            int[] a = stream.toArray();
            return a.length == 4 ? DataResult.success(uuidFromIntArray(a))
                : DataResult.error(() -> "Input is not a list of 4 ints: " + Arrays.toString(a));
        },
        id -> IntStream.of(uuidToIntArray(id)));

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }
    public static int[] uuidToIntArray(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }
}
