// Stand-in for Minecraft's ByteTag: an NBT byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean data) {
        return new ByteTag((byte) (data ? 1 : 0));
    }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public ByteTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return Byte.valueOf(data); }
    @Override public String toString() { return data + "b"; }
}
