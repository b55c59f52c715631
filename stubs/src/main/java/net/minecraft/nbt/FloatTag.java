// Stand-in for Minecraft's FloatTag: an NBT float value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override public byte getId() { return TAG_FLOAT; }
    @Override public FloatTag copy() { return this; }
    @Override public long getAsLong() { return (long) data; }
    /**
     * Truncates toward zero (-1.5f gives -1); the game's FloatTag floors to -2.
     */
    @Override public int getAsInt() { return (int) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return Float.valueOf(data); }
    @Override public String toString() { return data + "f"; }
}
