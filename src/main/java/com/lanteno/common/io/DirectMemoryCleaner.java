package com.lanteno.common.io;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Frees the native memory of a direct buffer at once instead of waiting for the garbage collector.
 * A heap buffer is left alone.
 */
public final class DirectMemoryCleaner {

    // Looked up once; both stay null on a JVM without Unsafe.invokeCleaner.
    private static final Object UNSAFE;
    private static final Method INVOKE_CLEANER;

    static {
        Object unsafe = null;
        Method invokeCleaner = null;
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            // getMethod runs before get: on a JVM without invokeCleaner the exception leaves both
            // fields null.
            invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
            unsafe = theUnsafe.get(null);
        } catch (ReflectiveOperationException e) {
            // Drops a method found before a later failure, so the two fields are set together or
            // not at all.
            invokeCleaner = null;
        }
        UNSAFE = unsafe;
        INVOKE_CLEANER = invokeCleaner;
    }

    private DirectMemoryCleaner() {
    }

    public static void destroyBuffer(ByteBuffer buffer) {
        // Heap buffers have no native memory to free. The buffer must not be null.
        if (!buffer.isDirect() || INVOKE_CLEANER == null) {
            // No cleaner on this JVM: the garbage collector frees the memory later.
            return;
        }
        try {
            // After this the buffer must not be read or written. A slice or duplicate is refused
            // by the cleaner and lands in the catch.
            INVOKE_CLEANER.invoke(UNSAFE, buffer);
        } catch (ReflectiveOperationException e) {
            // The buffer stays until the garbage collector frees it.
        }
    }
}
