/*
 * Turns the bytes a PendingOperation has fetched into a typed value on the first get and keeps
 * that value. get calls the optional callback, takes the raw bytes from the operation's holder and
 * passes them to the subclass's transform. The holder must be filled before get is called, or an
 * IllegalStateException names the byte positions and the storage path.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

/**
 * Represents abstract future out of which concrete result could be acquired on demand
 */
public abstract class LazyCloudReadResult<T> implements LazyReadResult<T> {

    protected final long startPosition;
    protected final long endPosition;

    /**
     * Null when the four-argument constructor is used; get then skips the notification.
     */
    private final LazyReadResult.Callback callback;

    private final CloudStorageItemReference reference;
    protected LazyChannel.PendingOperation pendingOperation;

    private T finalResult;

    protected LazyCloudReadResult(CloudStorageItemReference reference, long startPosition, long endPosition, LazyChannel.PendingOperation pendingOperation, LazyReadResult.Callback callback) {
        this.callback = callback;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.reference = reference;
        this.pendingOperation = pendingOperation;
    }

    public LazyCloudReadResult(CloudStorageItemReference reference, long startPosition, long endPosition, LazyChannel.PendingOperation pendingOperation) {
        this(reference, startPosition, endPosition, pendingOperation, null);
    }

    @Override
    public T get() {
        // Only a non-null value is kept, so if transform returns null, every get repeats the
        // callback and the transform.
        if (finalResult != null) {
            return finalResult;
        }
        if (callback != null) {
            callback.onResultRequested();
        }

        final byte[] rawValue = ensureRawResultPresent();
        finalResult = transform(rawValue);
        return finalResult;
    }

    public byte[] ensureRawResultPresent() {
        final LazyRawResultHolder resultHolder = pendingOperation.getRawResultHolder();
        if (resultHolder != null && resultHolder.present()) {
            return resultHolder.get();
        } else {
            throw new IllegalStateException("Buffer is not filled. Positions: ["
                    + startPosition + ", " + endPosition + "]." + " Ref: " + reference.asDelimitedPath());
        }
    }

    public abstract T transform(byte[] rawValue);
}
