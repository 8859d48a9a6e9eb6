/*
 * Tests the lazy channel over a file uploaded to a local S3 host: reads are queued and filled only
 * when executeAllPending runs. A later read that lies inside the bytes of an earlier one must
 * still get its value, and the earlier result must stay whole.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.io.Files;
import com.lanteno.analysis.storage.cloud.CloudStorageFactory;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.testhosts.LocalS3;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudLazyChannelTest {

    @TempDir
    File tmp;

    @Test
    void readInsideAnEarlierReadKeepsTheGroupWhole() throws Exception {
        File file = new File(tmp, "ints.bin");
        // ByteBuffer writes big-endian by default, so bytes 4..7 hold the int 2.
        Files.write(ByteBuffer.allocate(16).putInt(1).putInt(2).putInt(3).putInt(4).array(), file);
        CloudStorageService storage = CloudStorageFactory.service();
        CloudLazyChannel channel = new CloudLazyChannel(storage.uploadToCloud(file, LocalS3.start(), "lazy/ints.bin"), storage, 1);
        LazyReadResult<int[]> all = channel.readIntArray(4);
        channel.position(4);
        // Position 4 falls inside the 16 bytes the first read already covers.
        LazyReadResult<Integer> second = channel.readInt();
        // The results are only checked after this call.
        channel.executeAllPending();
        assertArrayEquals(new int[]{1, 2, 3, 4}, all.get());
        assertEquals(2, second.get());
    }
}
