// Stand-in for Minecraft's IntTag: an NBT int value.
package net.minecraft.nbt;

/**
 * valueOf always builds a new tag; Minecraft's IntTag reuses cached tags for small values.
 */
public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return Integer.valueOf(data); }
    @Override public String toString() { return data + ""; }
}
