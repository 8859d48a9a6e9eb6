/*
 * Tests three cache pieces in turn: the shared object cache (first backed by memcached, then
 * replaced by an in-memory provider), the file caches for spectra and m/z errors under a JUnit
 * temporary directory, and file-based locks that two lockers share through one directory. The
 * first test depends on order: it reads the memcached cache before
 * Caches.initializeWithInMemoryProvider swaps the cache that Caches.getObjectCache returns. That
 * swap is static state, so it remains in effect for any later test in the same JVM.
 */
package com.lanteno.msdata.server.impl.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteno.concurrent.FileSystemLocker;
import com.lanteno.concurrent.Lock;
import com.lanteno.msdata.image.DataType;
import com.lanteno.msdata.image.MSRect;
import com.lanteno.msdata.image.MSSpectrum;
import com.lanteno.msdata.image.SpectrumType;
import com.lanteno.msdata.server.api.ChunkCollectionId;
import com.lanteno.msdata.server.api.ObjectCache;
import com.lanteno.msdata.server.api.ObjectCacheId;
import com.lanteno.msdata.server.impl.RemoteChunkCollection;
import com.lanteno.msdata.server.api.MSSpectrumId;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The memcached part needs memcached on localhost:11211 (cache.properties), as .ci/services starts it.
 */
class CachesTest {

    @TempDir
    Path tmp;

    @Test
    void objectCacheWithMemcachedThenInMemory() {
        // The nanoTime suffix makes the key new on each run, so a value that an earlier run left
        // in memcached cannot fail the first assertFalse.
        ObjectCacheId id = new ObjectCacheId("caches-test-" + System.nanoTime());
        ObjectCache memcached = Caches.getObjectCache();
        assertFalse(memcached.containsKey(id));
        memcached.put(id, new byte[]{1, 2, 3});
        assertTrue(memcached.containsKey(id));
        CacheConfiguration configuration = CacheConfiguration.getInstance();
        assertEquals(CacheProviderType.MEMCACHED, configuration.getCacheProviderType());
        // a second client sees the value, so it lives in memcached
        MemcachedCacheProvider other = new MemcachedCacheProvider(configuration.getDefaultExpirationTime(),
                configuration.getMemcachedServerUrls());
        // The second provider is addressed with the raw string from getId(), not with the
        // ObjectCacheId wrapper.
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) other.get(id.getId()));

        Caches.initializeWithInMemoryProvider();
        ObjectCache inMemory = Caches.getObjectCache();
        // The fresh in-memory provider is empty, so the key just stored in memcached is absent
        // here.
        assertFalse(inMemory.containsKey(id));
        AtomicInteger calls = new AtomicInteger();
        // Trace of calls: this get runs the supplier and caches "v" (count 1). The next get
        // returns "v" without running its supplier, and putIfAbsent leaves "v" in place, so the
        // count ends at 1.
        assertEquals("v", inMemory.get(id, () -> { calls.incrementAndGet(); return "v"; }));
        assertEquals("v", inMemory.get(id, () -> { calls.incrementAndGet(); return "w"; }));
        inMemory.putIfAbsent(id, () -> "w");
        assertEquals("v", inMemory.get(id));
        assertEquals(1, calls.get());
    }

    @Test
    void spectrumAndMzErrorFileCaches() throws Exception {
        ChunkCollectionId collection = new RemoteChunkCollection("bucket---key").getId();
        // The collection id comes from a RemoteChunkCollection, and the range is a default MSRect.
        MSSpectrumId id = new MSSpectrumId(collection, SpectrumType.TIC_SPECTRUM, new MSRect());
        SpectrumFileCache spectra = new SpectrumFileCache(tmp.toString());
        assertFalse(spectra.containsSpectrum(id));
        assertNull(spectra.get(id));
        spectra.putIfAbsent(id, () -> new MSSpectrum(new int[]{100, 200, 300}, new float[]{1, 2, 3}, DataType.CENTROID));
        // This supplier throws, so the test fails if putIfAbsent computes again for a key that is
        // already cached.
        spectra.putIfAbsent(id, () -> { throw new AssertionError("already cached"); });
        MSSpectrum read = spectra.get(id);
        assertArrayEquals(new int[]{100, 200, 300}, read.getMzs());
        assertArrayEquals(new float[]{1, 2, 3}, read.getIntensities());
        // Reading through this rectangle drops only the point at 100 and keeps 200 and 300.
        assertArrayEquals(new int[]{200, 300}, spectra.get(id, new MSRect(-1, -1, 200, -1)).getMzs());

        MZErrorFileCache errors = new MZErrorFileCache(tmp.toString());
        assertNull(errors.get(id));
        // A holder with null errors reads back as null, so the getAndPutIfAbsent below still sees
        // no entry and stores the computed holder.
        errors.put(id, new MZErrorHolder(null));
        assertNull(errors.get(id));
        MZErrorHolder holder = errors.getAndPutIfAbsent(id, () -> new MZErrorHolder(new float[]{0.5f, -1.5f}));
        assertArrayEquals(new float[]{0.5f, -1.5f}, errors.get(id).mzErrors);
        // The supplier's null is ignored: the stored holder is returned because the key is already
        // present.
        assertArrayEquals(holder.mzErrors, errors.getAndPutIfAbsent(id, () -> null).mzErrors);

        // two ranges of one collection whose ids have equal hash codes keep their own entries
        MSSpectrumId first = new MSSpectrumId(collection, SpectrumType.TIC_SPECTRUM, new MSRect(91708, 92708, 47849, 547849));
        MSSpectrumId second = new MSSpectrumId(collection, SpectrumType.TIC_SPECTRUM, new MSRect(38848, 39848, 24700, 524700));
        // This is a precondition of the check below. Without the equal hash codes, the two ranges
        // would not test colliding entries.
        assertEquals(first.getId().hashCode(), second.getId().hashCode());
        spectra.put(first, new MSSpectrum(new int[]{100}, new float[]{1}, DataType.CENTROID));
        spectra.put(second, new MSSpectrum(new int[]{200}, new float[]{2}, DataType.CENTROID));
        assertArrayEquals(new int[]{100}, spectra.get(first).getMzs());
        errors.put(first, new MZErrorHolder(new float[]{1f}));
        // Storing errors for the first id must not make the second id, whose hash code collides
        // with it, appear present.
        assertFalse(errors.containsSpectrum(second));
    }

    @Test
    void fileSystemLockerSerialisesTwoLockers() throws Exception {
        // The two lockers share only the directory, so any lock state they agree on passes through
        // files.
        FileSystemLocker first = new FileSystemLocker(tmp.toFile());
        FileSystemLocker second = new FileSystemLocker(tmp.toFile());
        Lock lock = first.acquireLock("bucket/key/Chunk_0.bin");
        assertNotNull(lock);
        assertTrue(second.isLocked("bucket/key/Chunk_0.bin"));
        // acquireLock returns null instead of blocking while another locker holds the path. A
        // different path, as on the next line, is not affected.
        assertNull(second.acquireLock("bucket/key/Chunk_0.bin"));
        assertNotNull(second.acquireLock("bucket/key/Chunk_1.bin"));
        // The release comes after 300 ms, well inside waitFor's 5000 timeout.
        Thread releaser = new Thread(() -> { sleep(300); lock.release(); });
        releaser.start();
        second.waitFor("bucket/key/Chunk_0.bin", 5000);
        assertFalse(second.isLocked("bucket/key/Chunk_0.bin"));
        assertNotNull(second.acquireLock("bucket/key/Chunk_0.bin"));
        releaser.join();
        // an expired lock no longer holds
        FileSystemLocker shortLived = new FileSystemLocker(tmp.toFile(), 1);
        // After this sleep, Chunk_0 can be acquired even though the second locker took it just
        // above and never released it.
        Thread.sleep(20);
        assertNotNull(shortLived.acquireLock("bucket/key/Chunk_0.bin"));
    }

    /**
     * Wraps InterruptedException in an unchecked exception because the Runnable lambda cannot
     * throw checked exceptions.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
