/*
 * Wraps a long as an unsigned 32-bit number built from decimal text, with Number conversions,
 * ordering and equality all based on that long.
 */
package pl.renrevan.rogermobilekey2.model;

/**
 * This class represents the unsigned INT32 type, stored as a long.
 */
public class UInt32 extends Number implements Comparable<UInt32>
{
    private long value;
    public static final long MIN_VALUE = 0;
    public static final long MAX_VALUE = (1L << 32) - 1;

    private UInt32(long i)
    {
        this.value = i;
    }

    /**
     * Parses decimal text with Long.parseLong, which throws NumberFormatException on non-numeric
     * input.
     */
    public UInt32(String value){
        this(Long.parseLong(value));
    }

    @Override
    public byte byteValue()
    {
        return (byte)value;
    }

    @Override
    public int compareTo(UInt32 another)
    {
        return Long.compare(this.value, another.value);
    }

    @Override
    public double doubleValue()
    {
        return (double)value;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof UInt32) && ((UInt32)o).value == value;
    }

    @Override
    public float floatValue()
    {
        return (float)value;
    }

    @Override
    public int hashCode()
    {
        // Uses the same low 32 bits as intValue, so equal values always hash equally.
        return (int)value;
    }

    @Override
    public int intValue()
    {
        // Narrowing keeps the low 32 bits, so values above Integer.MAX_VALUE turn negative; e.g.
        // 4294967295 gives -1.
        return (int)value;
    }

    @Override
    public long longValue()
    {
        return value;
    }

    @Override
    public short shortValue()
    {
        return (short)value;
    }

    @Override
    public String toString(){
        return ""+value;
    }
}
