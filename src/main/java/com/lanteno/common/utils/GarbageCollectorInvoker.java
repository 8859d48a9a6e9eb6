/*
 * Logs the used heap before and after forcing a garbage collection.
 */
package com.lanteno.common.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.ref.WeakReference;

import org.apache.log4j.Logger;

public class GarbageCollectorInvoker {
    private static final Logger LOG = Logger.getLogger(GarbageCollectorInvoker.class);

    private GarbageCollectorInvoker() {
    }

    public static void invokeGarbageCollector() {
        MemoryUsage memUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        LOG.info("RAM used before gc: " + memUsage.getUsed());

        Object obj = new Object();
        WeakReference ref = new WeakReference<Object>(obj);
        obj = null;

        // System.gc is only a request, so it is repeated until a collection has cleared the weak
        // reference to an object nothing else reaches.
        while (ref.get() != null) {
            System.gc();
        }

        memUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        LOG.info("RAM used after gc: " + memUsage.getUsed());
    }
}
