package com.gallavia.platform.tools;

import java.util.Arrays;

/**
 * Equality helpers that tolerate null and compare arrays by content.
 */
public class ObjectTools
{
    /**
     * Determine if the given objects are equal, returning <code>true</code> if
     * both are <code>null</code> or <code>false</code> if only one is
     * <code>null</code>. <p>Compares arrays with <code>Arrays.equals</code>,
     * performing an equality check based on the array elements rather
     * than the array reference.
     * @param o1 first Object to compare
     * @param o2 second Object to compare
     * @return whether the given objects are equal
     * @see Object#equals(Object)
     * @see java.util.Arrays#equals
     */
    public static boolean nullSafeEquals(Object o1, Object o2)
    {
        // Every branch overwrites this initial value.
        boolean isEqual = true;

        // This also covers both arguments being null.
        if (o1 == o2)
        {
            isEqual = true;
        }
        else if (o1 == null || o2 == null)
        {
            isEqual = false;
        }
        else if (o1.equals(o2))
        {
            isEqual = true;
        }
        else if (o1 instanceof Object[] && o2 instanceof Object[])
        {
            // The comparison is shallow. Nested arrays compare by reference, so {new int[]{1}} and
            // {new int[]{1}} are unequal.
            isEqual =  Arrays.equals((Object[]) o1, (Object[]) o2);
        }
        else if (o1 instanceof boolean[] && o2 instanceof boolean[])
        {
            isEqual =  Arrays.equals((boolean[]) o1, (boolean[]) o2);
        }
        else if (o1 instanceof byte[] && o2 instanceof byte[])
        {
            isEqual =  Arrays.equals((byte[]) o1, (byte[]) o2);
        }
        else if (o1 instanceof char[] && o2 instanceof char[])
        {
            isEqual =  Arrays.equals((char[]) o1, (char[]) o2);
        }
        else if (o1 instanceof double[] && o2 instanceof double[])
        {
            // Arrays.equals compares by bit pattern here, so NaN equals NaN while 0.0 and -0.0
            // differ.
            isEqual =  Arrays.equals((double[]) o1, (double[]) o2);
        }
        else if (o1 instanceof float[] && o2 instanceof float[])
        {
            isEqual =  Arrays.equals((float[]) o1, (float[]) o2);
        }
        else if (o1 instanceof int[] && o2 instanceof int[])
        {
            isEqual =  Arrays.equals((int[]) o1, (int[]) o2);
        }
        else if (o1 instanceof long[] && o2 instanceof long[])
        {
            isEqual =  Arrays.equals((long[]) o1, (long[]) o2);
        }
        else if (o1 instanceof short[] && o2 instanceof short[])
        {
            isEqual =  Arrays.equals((short[]) o1, (short[]) o2);
        }
        else
        {
            // Arrays of different types, for example int[] against long[], are always unequal.
            isEqual = false;
        }

        return isEqual;
    }
}
