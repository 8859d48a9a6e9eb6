/*
 * Converts arrays between Java's primitive element types, String and java.sql.Timestamp, and
 * converts two-dimensional arrays to double or float matrices. The per-type methods allocate a
 * result of the input's length and convert element by element with ordinary Java casts, or with
 * toString and the Timestamp constructors. The coerceTo methods inspect the runtime type of an
 * Object and pass it to the matching per-type method. When the input already has the target type,
 * they return it unchanged, and for any other type they throw IllegalArgumentException. The matrix
 * methods reuse the one-dimensional converters row by row, and two reflection-based methods at the
 * end build arrays whose component type is chosen at runtime.
 */
package com.lanteno.common.utils;

import java.lang.reflect.Array;

/**
 * Every method is static and the class has no fields, so calls share no state. Except for
 * floatMatrix(float[][]), each per-type converter builds a new result and never writes to its
 * argument.
 */
public class Coercion {

    /**
     * Public no-argument constructor; an instance holds nothing, because every member is static.
     */
    public Coercion() {}

    /**
     * Maps true to 1 and false to 0, so {true,false,true} becomes {1,0,1}; a null argument throws
     * NullPointerException when its length is read.
     */
    public static int[] intArray(boolean array_orig[]) {
        // The result always has the input's length, so an empty input yields an empty array.
        int array[] = new int[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i])?1:0;
        return array;
    }

    /**
     * Widening from byte keeps the sign, so byte -128 becomes int -128, not 128.
     */
    public static int[] intArray(byte array_orig[]) {
        int array[] = new int[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = array_orig[i];
        return array;
    }

   public static int[] intArray(short array_orig[]) {
        int array[] = new int[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = array_orig[i];
        return array;
    }

    /**
     * The cast keeps only the low 32 bits, so values outside the int range wrap: 4294967297L (2^32
     * + 1) becomes 1.
     */
    public static int[] intArray(long array_orig[]) {
        int array[] = new int[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (int)array_orig[i];
        return array;
    }

    /**
     * Float-to-int casts truncate toward zero and saturate: 2.9f gives 2, -2.9f gives -2, NaN
     * gives 0 and 1e20f gives Integer.MAX_VALUE.
     */
    public static int[] intArray(float array_orig[]) {
        int array[] = new int[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (int)array_orig[i];
        return array;
    }

    /**
     * Same rule as the float overload: 1e10 clamps to 2147483647 and NaN becomes 0.
     */
    public static int[] intArray(double array_orig[]) {
        int array[] = new int[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (int)array_orig[i];
        return array;
    }

    public static long[] longArray(boolean array_orig[]) {
        long array[] = new long[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i])?1:0;
        return array;
    }

    /**
     * Sign-preserving widening, so no value is lost.
     */
    public static short[] shortArray(byte array_orig[]) {
        short array[] = new short[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (short)array_orig[i];
        return array;
    }

    /**
     * Narrowing keeps the low 16 bits: 70000 becomes 70000 - 65536 = 4464, and 32768 becomes
     * -32768.
     */
    public static short[] shortArray(int array_orig[]) {
        short array[] = new short[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (short)array_orig[i];
        return array;
    }

    public static short[] shortArray(long array_orig[]) {
        short array[] = new short[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (short)array_orig[i];
        return array;
    }

    /**
     * A float is first narrowed to int (truncated and saturated) and then to its low 16 bits. So
     * 70000.5f gives int 70000 and then short 4464, and 1e20f gives Integer.MAX_VALUE, whose low
     * 16 bits read as -1.
     */
    public static short[] shortArray(float array_orig[]) {
        short array[] = new short[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (short)array_orig[i];
        return array;
    }

    /**
     * Same two-step narrowing through int as the float overload.
     */
    public static short[] shortArray(double array_orig[]) {
        short array[] = new short[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (short)array_orig[i];
        return array;
    }

    public static long[] longArray(byte array_orig[]) {
        long array[] = new long[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (long)array_orig[i];
        return array;
    }

    public static long[] longArray(short array_orig[]) {
        long array[] = new long[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (long)array_orig[i];
        return array;
    }

    public static long[] longArray(int array_orig[]) {
        long array[] = new long[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (long)array_orig[i];
        return array;
    }

    /**
     * Float-to-long truncates toward zero and saturates at Long.MIN_VALUE and Long.MAX_VALUE; NaN
     * becomes 0.
     */
    public static long[] longArray(float array_orig[]) {
        long array[] = new long[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (long)array_orig[i];
        return array;
    }

    public static long[] longArray(double array_orig[]) {
        long array[] = new long[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (long)array_orig[i];
        return array;
    }

    /**
     * true and false become 1.0f and 0.0f.
     */
    public static float[] floatArray(boolean array_orig[]) {
        float array[] = new float[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i])?1:0;
        return array;
    }

    public static float[] floatArray(byte array_orig[]) {
        float array[] = new float[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (float)array_orig[i];
        return array;
    }

    public static float[] floatArray(short array_orig[]) {
        float array[] = new float[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (float)array_orig[i];
        return array;
    }

    /**
     * float has a 24-bit significand, so ints beyond 2^24 in magnitude may round: 16777217 becomes
     * 16777216.0f.
     */
    public static float[] floatArray(int array_orig[]) {
        float array[] = new float[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (float)array_orig[i];
        return array;
    }

    /**
     * Same rounding as the int overload, over the wider long range.
     */
    public static float[] floatArray(long array_orig[]) {
        float array[] = new float[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (float)array_orig[i];
        return array;
    }

    /**
     * Narrowing rounds to the nearest float; doubles beyond the float range become infinity, and
     * very small ones become zero.
     */
    public static float[] floatArray(double array_orig[]) {
        float array[] = new float[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (float)array_orig[i];
        return array;
    }

    public static double[] doubleArray(boolean array_orig[]) {
        double array[] = new double[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i])?1:0;
        return array;
    }

    public static double[] doubleArray(byte array_orig[]) {
        double array[] = new double[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = array_orig[i];
        return array;
    }

    public static double[] doubleArray(short array_orig[]) {
        double array[] = new double[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = array_orig[i];
        return array;
    }

    public static double[] doubleArray(int array_orig[]) {
        double array[] = new double[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = array_orig[i];
        return array;
    }

    /**
     * double holds 53 significand bits, so longs above 2^53 may round: 9007199254740993L becomes
     * 9007199254740992.0.
     */
    public static double[] doubleArray(long array_orig[]) {
        double array[] = new double[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = array_orig[i];
        return array;
    }

    /**
     * Widening is exact, but the decimal form may surprise: 0.1f becomes 0.10000000149011612.
     */
    public static double[] doubleArray(float array_orig[]) {
        double array[] = new double[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = array_orig[i];
        return array;
    }

    /**
     * Any nonzero value is true and zero is false, so {0,5,-1} gives {false,true,true}.
     */
    public static boolean[] booleanArray(byte array_orig[]) {
        boolean array[] = new boolean[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]!=0);
        return array;
    }

    public static boolean[] booleanArray(short array_orig[]) {
        boolean array[] = new boolean[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]!=0);
        return array;
    }

    public static boolean[] booleanArray(int array_orig[]) {
        boolean array[] = new boolean[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]!=0);
        return array;
    }

    public static boolean[] booleanArray(long array_orig[]) {
        boolean array[] = new boolean[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]!=0);
        return array;
    }

    /**
     * The test is numeric: -0.0f compares equal to 0 and gives false, while NaN is unequal to
     * everything and gives true.
     */
    public static boolean[] booleanArray(float array_orig[]) {
        boolean array[] = new boolean[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]!=0);
        return array;
    }

    public static boolean[] booleanArray(double array_orig[]) {
        boolean array[] = new boolean[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]!=0);
        return array;
    }

    /**
     * The byte casts are needed because a conditional with non-constant operands would otherwise
     * have type int.
     */
    public static byte[] byteArray(boolean array_orig[]) {
        byte array[] = new byte[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i])?(byte)1:(byte)0;
        return array;
    }

    /**
     * Keeps the low 8 bits, so short 300 becomes 44 and 128 becomes -128.
     */
    public static byte[] byteArray(short array_orig[]) {
        byte array[] = new byte[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (byte)array_orig[i];
        return array;
    }

    public static byte[] byteArray(int array_orig[]) {
        byte array[] = new byte[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (byte)array_orig[i];
        return array;
    }

    public static byte[] byteArray(long array_orig[]) {
        byte array[] = new byte[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (byte)array_orig[i];
        return array;
    }

    /**
     * A float goes to int first and then to its low 8 bits: 300.7f gives 300, then 44.
     */
    public static byte[] byteArray(float array_orig[]) {
        byte array[] = new byte[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (byte)array_orig[i];
        return array;
    }

    public static byte[] byteArray(double array_orig[]) {
        byte array[] = new byte[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (byte)array_orig[i];
        return array;
    }

    /**
     * The cast wraps the whole conditional, whose type is int.
     */
    public static short[] shortArray(boolean array_orig[]) {
        short array[] = new short[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (short)((array_orig[i])?1:0);
        return array;
    }

    /**
     * Rows are converted one at a time through doubleArray, so a jagged input stays jagged, with
     * each row keeping its own length; a null row makes doubleArray throw NullPointerException.
     */
    public static double[][] doubleMatrix(boolean array_orig[][]) {
        double array[][] = new double[array_orig.length][];
        for(int i=0; i<array_orig.length; i++)
            array[i] = doubleArray(array_orig[i]);
        return array;
    }

    public static double[][] doubleMatrix(byte array_orig[][]) {
        double array[][] = new double[array_orig.length][];
        for(int i=0; i<array_orig.length; i++)
            array[i] = doubleArray(array_orig[i]);
        return array;
    }

    public static double[][] doubleMatrix(short array_orig[][]) {
        double array[][] = new double[array_orig.length][];
        for(int i=0; i<array_orig.length; i++)
            array[i] = doubleArray(array_orig[i]);
        return array;
    }

    public static double[][] doubleMatrix(int array_orig[][]) {
        double array[][] = new double[array_orig.length][];
        for(int i=0; i<array_orig.length; i++)
            array[i] = doubleArray(array_orig[i]);
        return array;
    }

    public static double[][] doubleMatrix(long array_orig[][]) {
        double array[][] = new double[array_orig.length][];
        for(int i=0; i<array_orig.length; i++)
            array[i] = doubleArray(array_orig[i]);
        return array;
    }

    /**
     * Each float row widens exactly through doubleArray(float[]).
     */
    public static double[][] doubleMatrix(float array_orig[][]) {
        double array[][] = new double[array_orig.length][];
        for(int i=0; i<array_orig.length; i++)
            array[i] = doubleArray(array_orig[i]);
        return array;
    }

    /**
     * Only the outer array is allocated here; each row is a new float array from
     * floatArray(int[]).
     */
    public static float[][] floatMatrix(int array_orig[][]) {
       float array[][] = new float[array_orig.length][];
       for(int i=0; i<array_orig.length; i++)
          array[i] = floatArray(array_orig[i]);
       return array;
    }

    public static float[][] floatMatrix(double array_orig[][]) {
       float array[][] = new float[array_orig.length][];
       for(int i=0; i<array_orig.length; i++)
          array[i] = floatArray(array_orig[i]);
       return array;
    }

    public static float[][] floatMatrix(short array_orig[][]) {
       float array[][] = new float[array_orig.length][];
       for(int i=0; i<array_orig.length; i++)
          array[i] = floatArray(array_orig[i]);
       return array;
    }

    public static float[][] floatMatrix(byte array_orig[][]) {
       float array[][] = new float[array_orig.length][];
       for(int i=0; i<array_orig.length; i++)
          array[i] = floatArray(array_orig[i]);
       return array;
    }

    /**
     * Returns the argument itself, not a copy, so writes to the result change the caller's matrix,
     * unlike the other matrix methods.
     */
    public static float[][] floatMatrix(float array_orig[][]) {
       return array_orig;
    }

    /**
     * Each element becomes "true" or "false".
     */
    public static String[] stringArray(boolean array_orig[]) {
        String array[] = new String[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new Boolean(array_orig[i]).toString();
        return array;
    }

    public static String[] stringArray(byte array_orig[]) {
        String array[] = new String[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new Byte(array_orig[i]).toString();
        return array;
    }

    public static String[] stringArray(short array_orig[]) {
        String array[] = new String[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new Short(array_orig[i]).toString();
        return array;
    }

    public static String[] stringArray(int array_orig[]) {
        String array[] = new String[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new Integer(array_orig[i]).toString();
        return array;
    }

    public static String[] stringArray(long array_orig[]) {
        String array[] = new String[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new Long(array_orig[i]).toString();
        return array;
    }

    /**
     * Uses Float.toString formatting: 1.0f gives "1.0" and 1e10f gives "1.0E10".
     */
    public static String[] stringArray(float array_orig[]) {
        String array[] = new String[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new Float(array_orig[i]).toString();
        return array;
    }

    public static String[] stringArray(double array_orig[]) {
        String array[] = new String[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new Double(array_orig[i]).toString();
        return array;
    }

    /**
     * A null element becomes the empty string rather than "null"; every other element uses its own
     * toString.
     */
    public static String[] stringArray(Object array_orig[]) {
        String array[] = new String[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]==null)? "" : array_orig[i].toString();
        return array;
    }

    /**
     * Each string must follow the JDBC timestamp escape form yyyy-[m]m-[d]d hh:mm:ss[.f...], or
     * Timestamp.valueOf throws IllegalArgumentException; null strings stay null.
     */
    public static java.sql.Timestamp[] timestampArray(String array_orig[]) {
        java.sql.Timestamp array[] = new java.sql.Timestamp[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]==null)? null : java.sql.Timestamp.valueOf(array_orig[i]);
        return array;
    }

    /**
     * A java.sql.Date is carried over by its millisecond value, so the timestamp marks the same
     * instant; null stays null.
     */
    public static java.sql.Timestamp[] timestampArray(java.sql.Date array_orig[]) {
        java.sql.Timestamp array[] = new java.sql.Timestamp[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = (array_orig[i]==null)? null : new java.sql.Timestamp(array_orig[i].getTime());
        return array;
    }

    /**
     * Each number is read as milliseconds from the Unix epoch, so byte values lie within 128 ms of
     * it.
     */
    public static java.sql.Timestamp[] timestampArray(byte array_orig[]) {
        java.sql.Timestamp array[] = new java.sql.Timestamp[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new java.sql.Timestamp(array_orig[i]);
        return array;
    }

   public static java.sql.Timestamp[] timestampArray(short array_orig[]) {
        java.sql.Timestamp array[] = new java.sql.Timestamp[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new java.sql.Timestamp(array_orig[i]);
        return array;
    }

    public static java.sql.Timestamp[] timestampArray(int array_orig[]) {
        java.sql.Timestamp array[] = new java.sql.Timestamp[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new java.sql.Timestamp(array_orig[i]);
        return array;
    }

    /**
     * Each long is milliseconds from the epoch; primitives cannot be null, so no null check is
     * made, unlike the String and Date overloads.
     */
    public static java.sql.Timestamp[] timestampArray(long array_orig[]) {
        java.sql.Timestamp array[] = new java.sql.Timestamp[array_orig.length];
        for(int i=0; i<array_orig.length; i++)
            array[i] = new java.sql.Timestamp(array_orig[i]);
        return array;
    }

    /**
     * Checks run in order and stop at the first match. A boolean[] input is returned as the same
     * object, so caller and result share it. A null, a non-array or an unsupported array such as
     * String[] matches no test and ends in the IllegalArgumentException.
     */
    public static boolean[] coerceToBooleanArray(Object array_orig) {
        if (array_orig instanceof boolean[])
            return (boolean[])array_orig;
        if (array_orig instanceof byte[])
            return booleanArray((byte[])array_orig);
        if (array_orig instanceof short[])
            return booleanArray((short[])array_orig);
        if (array_orig instanceof int[])
            return booleanArray((int[])array_orig);
        if (array_orig instanceof long[])
            return booleanArray((long[])array_orig);
        if (array_orig instanceof float[])
            return booleanArray((float[])array_orig);
        if (array_orig instanceof double[])
            return booleanArray((double[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    /**
     * Same dispatch pattern; wider types keep only their low 8 bits, as in the byteArray
     * overloads.
     */
    public static byte[] coerceToByteArray(Object array_orig) {
        if (array_orig instanceof byte[])
            return (byte[])array_orig;
        if (array_orig instanceof boolean[])
            return byteArray((boolean[])array_orig);
        if (array_orig instanceof short[])
            return byteArray((short[])array_orig);
        if (array_orig instanceof int[])
            return byteArray((int[])array_orig);
        if (array_orig instanceof long[])
            return byteArray((long[])array_orig);
        if (array_orig instanceof float[])
            return byteArray((float[])array_orig);
        if (array_orig instanceof double[])
            return byteArray((double[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    public static short[] coerceToShortArray(Object array_orig) {
        if (array_orig instanceof short[])
            return (short[])array_orig;
        if (array_orig instanceof boolean[])
            return shortArray((boolean[])array_orig);
        if (array_orig instanceof byte[])
            return shortArray((byte[])array_orig);
        if (array_orig instanceof int[])
            return shortArray((int[])array_orig);
        if (array_orig instanceof long[])
            return shortArray((long[])array_orig);
        if (array_orig instanceof float[])
            return shortArray((float[])array_orig);
        if (array_orig instanceof double[])
            return shortArray((double[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    /**
     * An int[] is returned unchanged; a long[] {4294967297L}, for example, becomes int[] {1}
     * through intArray(long[]).
     */
    public static int[] coerceToIntArray(Object array_orig) {
        if (array_orig instanceof int[])
            return (int[])array_orig;
        if (array_orig instanceof boolean[])
            return intArray((boolean[])array_orig);
        if (array_orig instanceof byte[])
            return intArray((byte[])array_orig);
        if (array_orig instanceof short[])
            return intArray((short[])array_orig);
        if (array_orig instanceof long[])
            return intArray((long[])array_orig);
        if (array_orig instanceof float[])
            return intArray((float[])array_orig);
        if (array_orig instanceof double[])
            return intArray((double[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    public static long[] coerceToLongArray(Object array_orig) {
        if (array_orig instanceof long[])
            return (long[])array_orig;
        if (array_orig instanceof boolean[])
            return longArray((boolean[])array_orig);
        if (array_orig instanceof byte[])
            return longArray((byte[])array_orig);
        if (array_orig instanceof short[])
            return longArray((short[])array_orig);
        if (array_orig instanceof int[])
            return longArray((int[])array_orig);
        if (array_orig instanceof float[])
            return longArray((float[])array_orig);
        if (array_orig instanceof double[])
            return longArray((double[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    public static float[] coerceToFloatArray(Object array_orig) {
        if (array_orig instanceof float[])
            return (float[])array_orig;
        if (array_orig instanceof boolean[])
            return floatArray((boolean[])array_orig);
        if (array_orig instanceof byte[])
            return floatArray((byte[])array_orig);
        if (array_orig instanceof short[])
            return floatArray((short[])array_orig);
        if (array_orig instanceof int[])
            return floatArray((int[])array_orig);
        if (array_orig instanceof long[])
            return floatArray((long[])array_orig);
        if (array_orig instanceof double[])
            return floatArray((double[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    public static double[] coerceToDoubleArray(Object array_orig) {
        if (array_orig instanceof double[])
            return (double[])array_orig;
        if (array_orig instanceof boolean[])
            return doubleArray((boolean[])array_orig);
        if (array_orig instanceof byte[])
            return doubleArray((byte[])array_orig);
        if (array_orig instanceof short[])
            return doubleArray((short[])array_orig);
        if (array_orig instanceof int[])
            return doubleArray((int[])array_orig);
        if (array_orig instanceof long[])
            return doubleArray((long[])array_orig);
        if (array_orig instanceof float[])
            return doubleArray((float[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    /**
     * String[] must be tested before Object[], because a String[] is also an Object[]; placed
     * later, it would be rebuilt element by element instead of returned as is. Any other reference
     * array, including an array of arrays, falls to the Object[] branch and uses each element's
     * toString.
     */
    public static String[] coerceToStringArray(Object array_orig) {
        if (array_orig instanceof String[])
            return (String[])array_orig;
        if (array_orig instanceof boolean[])
            return stringArray((boolean[])array_orig);
        if (array_orig instanceof byte[])
            return stringArray((byte[])array_orig);
        if (array_orig instanceof short[])
            return stringArray((short[])array_orig);
        if (array_orig instanceof int[])
            return stringArray((int[])array_orig);
        if (array_orig instanceof long[])
            return stringArray((long[])array_orig);
        if (array_orig instanceof float[])
            return stringArray((float[])array_orig);
        if (array_orig instanceof double[])
            return stringArray((double[])array_orig);
        if (array_orig instanceof java.lang.Object[])
            return stringArray((Object[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    /**
     * Accepts Timestamp[], java.sql.Date[], String[] and the integral arrays, read as epoch
     * milliseconds; boolean, float and double arrays end in IllegalArgumentException.
     */
    public static java.sql.Timestamp[] coerceToTimestampArray(Object array_orig) {
        if (array_orig instanceof java.sql.Timestamp[])
            return (java.sql.Timestamp[])array_orig;
        if (array_orig instanceof java.sql.Date[])
            return timestampArray((java.sql.Date[])array_orig);
        if (array_orig instanceof String[])
            return timestampArray((String[])array_orig);
        if (array_orig instanceof byte[])
            return timestampArray((byte[])array_orig);
        if (array_orig instanceof short[])
            return timestampArray((short[])array_orig);
        if (array_orig instanceof int[])
            return timestampArray((int[])array_orig);
        if (array_orig instanceof long[])
            return timestampArray((long[])array_orig);
        throw new IllegalArgumentException("object is not a suitable array type");
    }

    /**
     * Dispatches on the two-dimensional array type: a double[][] comes back as the same object,
     * and other primitive matrices get a new outer array with rows built by doubleMatrix.
     */
    public static double[][] coerceToDoubleMatrix(Object array_orig) {
        if (array_orig instanceof double[][])
            return (double[][])array_orig;
        if (array_orig instanceof boolean[][])
            return doubleMatrix((boolean[][])array_orig);
        if (array_orig instanceof byte[][])
            return doubleMatrix((byte[][])array_orig);
        if (array_orig instanceof short[][])
            return doubleMatrix((short[][])array_orig);
        if (array_orig instanceof int[][])
            return doubleMatrix((int[][])array_orig);
        if (array_orig instanceof long[][])
            return doubleMatrix((long[][])array_orig);
        if (array_orig instanceof float[][])
            return doubleMatrix((float[][])array_orig);
        throw new IllegalArgumentException("object is not a suitable matrix type");
    }
    
    /**
     * Turns an Object[] of boxed or same-class values into an array typed by the first element's
     * runtime class. A null or empty input is returned as is, and the first element must be
     * non-null, because its class picks the type.
     */
    public static final Object coerceToStronglyTypedArray(Object[] untyped) throws Exception {
		if (untyped==null || untyped.length==0) {
			return untyped;		
		}
		else {
			Object res = null;
			// Only the first element is inspected, so every other element must fit the type chosen
			// from it.
			Class t = untyped[0].getClass();
			Class innerType = null;
			try {
				// Wrapper classes such as Integer declare a public static TYPE field holding the
				// primitive class (Integer.TYPE is int.class), so boxed values yield their
				// primitive type; other classes lack the field, and the lookup throws.
				innerType = (Class)t.getField("TYPE").get(null);
			}
			catch (Exception ex) {
				// Without a TYPE field the element is not treated as a wrapper, and the array
				// keeps the element's own class.
				innerType = null;
			}
			if (innerType != null) {
				res = Array.newInstance(innerType, untyped.length);  // create a strongly typed array
				for (int i=0; i<untyped.length; i++) {
					// Array.set unboxes each wrapper and widens it where needed, so {Integer 1,
					// Integer 2} becomes int[] {1, 2}. A null, or a value that cannot be unboxed
					// and widened to the chosen primitive (a Long into int[], say), throws
					// IllegalArgumentException.
					Array.set(res, i, untyped[i]);        // fill it up with values
				}				
			}			
			else {
				// For non-wrapper elements, {"a","b"} gives a String[], though the declared return
				// type is still Object.
				res = Array.newInstance(t, untyped.length);  // create a 'strongly' typed array							
	            // System.arraycopy checks each element against the new component type and throws
	            // ArrayStoreException at the first one not assignable to the first element's
	            // class.
	            System.arraycopy(untyped, 0, res, 0, untyped.length); // fill it up with values			
			} 
			return res;
		}
	}
    
    /**
     * Returns an array whose component type is targetComponentType, or the source itself when the
     * component types already match. A null source gives an empty target array, and a non-array
     * source throws IllegalArgumentException.
     */
    public static final Object convertArrayTo(Object source, Class targetComponentType) {    
		if (source==null) {
			// an empty array of the target type
			return Array.newInstance(targetComponentType,0);
		}
		else if (!source.getClass().isArray()) {
			// throw an exception
			throw new IllegalArgumentException("Coercion.coerceToTypeArray: first param must be of an array type!");			
		}			
		else {
			// Component types are compared exactly, so an Integer[] converted to Number.class
			// still gets a new array, even though Integer[] is already assignable to Number[].
			Class sourceComponentType = source.getClass().getComponentType();
			if (sourceComponentType.equals(targetComponentType)) { // no conversion needed
				return source;
			}
			else {
				// An empty source gets a fresh empty array of the target type rather than the
				// source itself.
				int len = Array.getLength(source);
				if (len==0) return Array.newInstance(targetComponentType,len);
				Object o = Array.newInstance(targetComponentType,len);
				if (sourceComponentType.isPrimitive() || targetComponentType.isPrimitive()) {
					// System.arraycopy cannot convert between differing component types when
					// a primitive type is involved, so copy elementwise (and rely on boxing).
					for (int i=0; i<len; i++) {
						// Array.get boxes primitives, and Array.set unboxes and widens them. So
						// int[] {1,2} to long.class gives long[] {1L,2L}, and int[] to
						// Object.class gives Integer elements. Narrowing, such as long[] to
						// int.class, or an unrelated reference target throws
						// IllegalArgumentException.
						Array.set(o, i, Array.get(source, i));
					}						
				}
				else {
	                // Both sides are reference arrays here. arraycopy checks each element and
	                // throws ArrayStoreException at the first that does not fit the target, for
	                // example an Object[] holding a String copied to Integer.class.
	                System.arraycopy(source, 0, o, 0, len);	                	                
				}
				return o;
			}
		}
	}
}
