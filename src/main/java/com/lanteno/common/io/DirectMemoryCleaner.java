package com.lanteno.common.io;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Frees the native memory of a direct buffer at once instead of waiting for the garbage collector.
 * A heap buffer is left alone.
 */
public final class DirectMemoryCleaner {

    private DirectMemoryCleaner() {
    }

    public static void destroyBuffer(ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            return;
        }
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
            invokeCleaner.invoke(theUnsafe.get(null), buffer);
        } catch (ReflectiveOperationException e) {
            // No cleaner on this JVM: the garbage collector frees the memory later.
        }
    }
}
