package io.confluent.monitoring.clients.interceptor;

import java.util.Map;
import java.util.TreeMap;

/**
 * Data kept in buckets of {@code bucketSizeMs}, keyed by the timestamp floored to the bucket size.
 */
public class TimeBuckets<T> {

    /**
     * A bucket's timestamp is its start, a multiple of the bucket size; data stays null until the
     * first record.
     */
    public static class Bucket<T> {
        public T data;
        final long timestamp;

        Bucket(long timestamp) {
            this.timestamp = timestamp;
        }

        public boolean corresponds(long timestamp) {
            return this.timestamp == timestamp;
        }
    }

    private final long bucketSizeMs;
    /**
     * Sorted by start time, so the first entry is the oldest bucket. This class is not
     * synchronized itself.
     */
    private final TreeMap<Long, Bucket<T>> buckets = new TreeMap<>();

    public TimeBuckets(long bucketSizeMs) {
        this.bucketSizeMs = bucketSizeMs;
    }

    public long getTimestamp(long timestamp) {
        // Floors to the bucket start, e.g. 16000 with size 15000 gives 15000. Java division
        // truncates toward zero, which is why negative timestamps are rejected before this point.
        return timestamp / bucketSizeMs * bucketSizeMs;
    }

    /**
     * The bucket of the timestamp, created empty if missing.
     */
    public Bucket<T> get(long timestamp) {
        return buckets.computeIfAbsent(getTimestamp(timestamp), Bucket::new);
    }

    /**
     * Removes and returns the oldest bucket, or null if there is none.
     */
    public Bucket<T> removeOldestBucket() {
        // Buckets come out oldest first, whatever order they were filled in.
        Map.Entry<Long, Bucket<T>> oldest = buckets.pollFirstEntry();
        return oldest == null ? null : oldest.getValue();
    }

    public int getNumberOfBuckets() {
        return buckets.size();
    }

    public long getBucketSizeMs() {
        return bucketSizeMs;
    }
}
