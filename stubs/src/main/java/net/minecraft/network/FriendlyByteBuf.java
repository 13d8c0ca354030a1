// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf, written from the mod's callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public ByteBuf source() { return buf; }

    public static int getVarIntSize(int value) {
        for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
        return 5;
    }

    public static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & -128) != 0) {
            buffer.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    public static int readVarInt(ByteBuf buffer) {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (current & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((current & 128) == 128);
        return value;
    }

    public static void writeVarLong(ByteBuf buffer, long value) {
        while ((value & -128L) != 0L) {
            buffer.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf buffer) {
        long value = 0L;
        int shift = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (long) (current & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((current & 128) == 128);
        return value;
    }

    public static void writeUtf(ByteBuf buffer, String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buffer, int maxLength) {
        int length = readVarInt(buffer);
        if (length > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        String text = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
        buffer.readerIndex(buffer.readerIndex() + length);
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public static void writeNbt(ByteBuf buffer, CompoundTag tag) {
        if (tag == null) {
            buffer.writeByte(0);
            return;
        }
        // Writes a 1 marker before the whole tag, where Minecraft has no separate marker: the
        // tag's own type byte, 10 for a compound, is what its readNbt tells apart from the 0 for
        // null. So these bytes do not match Minecraft's wire format.
        buffer.writeByte(1);
        try {
            NbtIo.write(tag, new ByteBufOutputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CompoundTag readNbt(ByteBuf buffer) {
        // Reads with no size quota, where Minecraft caps network NBT at 2097152 bytes through an
        // NbtAccounter.
        if (buffer.readByte() == 0) return null;
        try {
            return NbtIo.read(new ByteBufInputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(buf, value);
        return this;
    }

    public int readVarInt() { return readVarInt(buf); }

    public FriendlyByteBuf writeVarLong(long value) {
        writeVarLong(buf, value);
        return this;
    }

    public long readVarLong() { return readVarLong(buf); }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) writeVarInt(value);
        return this;
    }

    public int[] readVarIntArray() { return readVarIntArray(readableBytes()); }

    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) throw new IllegalArgumentException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        writeUtf(buf, text, maxLength);
        return this;
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) { return readUtf(buf, maxLength); }

    public FriendlyByteBuf writeUUID(UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(buf.readLong(), buf.readLong()); }

    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }

    public Identifier readIdentifier() { return Identifier.parse(readUtf(MAX_STRING_LENGTH)); }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public ResourceLocation readResourceLocation() { return readIdentifier(); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        buf.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(buf.readLong()); }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        writeNbt(buf, tag);
        return this;
    }

    public CompoundTag readNbt() { return readNbt(buf); }

    public <E extends Enum<E>> FriendlyByteBuf writeEnum(E value) { return writeVarInt(value.ordinal()); }

    public <E extends Enum<E>> E readEnum(Class<E> type) { return type.getEnumConstants()[readVarInt()]; }

    @Override
    public FriendlyByteBuf writeBoolean(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int value) {
        buf.writeByte(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int value) {
        buf.writeShort(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int value) {
        buf.writeInt(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long value) {
        buf.writeLong(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float value) {
        buf.writeFloat(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeDouble(double value) {
        buf.writeDouble(value);
        return this;
    }

    public FriendlyByteBuf m_130077_(UUID id) { return writeUUID(id); }

    public FriendlyByteBuf m_130085_(ResourceLocation id) { return writeResourceLocation(id); }

    public FriendlyByteBuf m_130103_(long value) { return writeVarLong(value); }

    public FriendlyByteBuf m_130130_(int value) { return writeVarInt(value); }

    public long m_130258_() { return readVarLong(); }

    public UUID m_130259_() { return readUUID(); }

    public ResourceLocation m_130281_() { return readResourceLocation(); }
}
