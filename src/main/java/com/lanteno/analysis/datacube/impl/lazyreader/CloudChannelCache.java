/*
 * Keeps byte arrays stored per byte range and answers range requests from them by exact key or by
 * slicing a cached range that covers the request. Every method locks on the instance, so adds,
 * clears and lookups never interleave.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

import com.lanteno.analysis.datacube.DataCubeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CloudChannelCache {
    //Note, we use unsynchronized internal byte[] contents
    private final Map<LazyChannel.Range, byte[]> cache = new HashMap<LazyChannel.Range, byte[]>();

    public synchronized void add(LazyChannel.Range range, byte[] contents){
        cache.put(range, contents);
    }

    public synchronized void clear(){
        cache.clear();
    }

    /**
     * Exact hits return the stored array itself; otherwise the first covering range in HashMap
     * order is copied, and null means none covers it.
     */
    public synchronized byte[] getForRange(LazyChannel.Range rangeOfInterest){
        if(cache.containsKey(rangeOfInterest)){
            return cache.get(rangeOfInterest);
        }
        final Set<LazyChannel.Range> allCachedRanges = cache.keySet();
        for (LazyChannel.Range cachedRange : allCachedRanges) {
            // A negative endByte means open-ended: an open cached range covers any later start,
            // but an open request is covered only by an open cached range.
            if((rangeOfInterest.startByte >= cachedRange.startByte) &&
                (cachedRange.endByte < 0 || (rangeOfInterest.endByte >= 0 && rangeOfInterest.endByte <= cachedRange.endByte))){
                // Found a superrange
                final byte[] cachedBytes = cache.get(cachedRange);
                final int startByteInCachedRange = (int) (rangeOfInterest.startByte - cachedRange.startByte);
                // Example: cached start 100, request 150 to 180 gives offset 50 and length 30,
                // copying indexes 50 to 79.
                final int length = rangeOfInterest.endByte < 0
                        ? cachedBytes.length - startByteInCachedRange
                        : (int) (rangeOfInterest.endByte - rangeOfInterest.startByte);
                try{
                    return Arrays.copyOfRange(cachedBytes, startByteInCachedRange, startByteInCachedRange + length);
                }catch (ArrayIndexOutOfBoundsException e){
                    throw new DataCubeException(
                            "Error fetching result for range based on the cache. Range = " + rangeOfInterest + ". Cache = [0, " + cachedBytes.length + "]",
                            e
                    );
                }
            }
        }
        return null;
    }

}
