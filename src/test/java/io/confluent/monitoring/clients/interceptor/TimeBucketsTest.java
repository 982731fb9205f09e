/*
 * Tests TimeBuckets, which splits message timestamps into fixed-width time buckets. The static
 * helpers fetch a bucket with get, check whether it is new or already holds a value, and check it
 * against getTimestamp for the same message time. The tests cover bucket counts, shared and split
 * bucket boundaries, and oldest-first removal with removeOldestBucket, whatever order the buckets
 * were created in.
 */
package io.confluent.monitoring.clients.interceptor;

import com.google.common.collect.ImmutableList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TimeBucketsTest {

  /**
   * Bucket width for every test; the test timestamps are multiples or offsets of it, so 0 and 999
   * share a bucket and 1000 starts the next.
   */
  public final long BUCKET_SIZE_MS = 1000;

  /**
   * Asserts the bucket for messageTimestamp already holds expectedBucketValue, then overwrites it
   * with value; chained calls therefore prove that each write reached the same bucket the previous
   * call wrote.
   */
  public static void recordToExistingBucket(long messageTimestamp, int value,
      int expectedBucketValue, TimeBuckets<Integer> buckets) {
    // Taken before get so that corresponds is checked against a key derived separately from the
    // returned bucket.
    final long timestamp = buckets.getTimestamp(messageTimestamp);
    final TimeBuckets.Bucket bucket = buckets.get(messageTimestamp);
    assertNotNull(bucket.data);
    assertTrue(bucket.corresponds(timestamp));
    assertEquals(expectedBucketValue, (int) bucket.data);
    bucket.data = value;
  }

  /**
   * Null data means get returned a bucket with nothing stored yet; storing value lets a later
   * recordToExistingBucket call find it.
   */
  public static void recordToNonExistingBucket(long messageTimestamp, int value,
      TimeBuckets<Integer> buckets) {
    final long timestamp = buckets.getTimestamp(messageTimestamp);
    final TimeBuckets.Bucket bucket = buckets.get(messageTimestamp);
    assertNull(bucket.data);
    bucket.data = new Integer(value);
    assertTrue(bucket.corresponds(timestamp));
  }

  /**
   * expectedValue is only checked when expectExists is true; otherwise the helper only checks that
   * an empty TimeBuckets returns null.
   */
  public static void verifyRemoveOldestBucket(boolean expectExists, int expectedValue,
      TimeBuckets<Integer> buckets) {
    final TimeBuckets.Bucket bucket = buckets.removeOldestBucket();
    if (expectExists) {
      assertNotNull(bucket);
      assertEquals(expectedValue, (int) bucket.data);
    } else {
      assertNull(bucket);
    }
  }

  @Test
  public void testEmptyBuckets() {
    final TimeBuckets<Integer> buckets = new TimeBuckets<Integer>(BUCKET_SIZE_MS);
    assertEquals(0, buckets.getNumberOfBuckets());
  }

  @Test
  public void testBucketSize() {
    final TimeBuckets<Integer> buckets = new TimeBuckets<Integer>(BUCKET_SIZE_MS);
    assertEquals(BUCKET_SIZE_MS, buckets.getBucketSizeMs());
  }

  /**
   * The first pass stores 1..n, each in a new bucket, so the count rises by one per timestamp. The
   * second pass checks that value i is still there and overwrites it with i+n, for example 6..10
   * when n is 5, and the bucket count must stay at n.
   */
  private void doTestBasicRecordValues(ImmutableList<Long> timestamps) {
    final TimeBuckets<Integer> buckets = new TimeBuckets<Integer>(BUCKET_SIZE_MS);
    int i = 1;
    for (Long msgTimestamp : timestamps) {
      recordToNonExistingBucket(msgTimestamp, i, buckets);
      assertEquals(i, buckets.getNumberOfBuckets());
      ++i;
    }

    i = 1;
    for (Long msgTimestamp : timestamps) {
      recordToExistingBucket(msgTimestamp, i + timestamps.size(), i, buckets);
      i += 1;
    }
    assertEquals(timestamps.size(), buckets.getNumberOfBuckets());
  }

  @Test
  public void testRecordValuesOrderedTimestamps() {
    final long msgTimestamp = 0;
    final ImmutableList<Long> timestamps = ImmutableList.of(
        msgTimestamp,
        msgTimestamp + BUCKET_SIZE_MS,
        msgTimestamp + BUCKET_SIZE_MS * 2,
        msgTimestamp + BUCKET_SIZE_MS * 3,
        msgTimestamp + BUCKET_SIZE_MS * 4
    );
    doTestBasicRecordValues(timestamps);
  }

  @Test
  public void testRecordValuesNotOrderedTimestamps() {
    final long msgTimestamp = 0;
    final ImmutableList<Long> timestamps = ImmutableList.of(
        msgTimestamp + BUCKET_SIZE_MS * 4,
        msgTimestamp + BUCKET_SIZE_MS * 2,
        msgTimestamp + BUCKET_SIZE_MS,
        msgTimestamp + BUCKET_SIZE_MS * 3,
        msgTimestamp
    );
    doTestBasicRecordValues(timestamps);
  }

  /**
   * Timestamps 10, 20 and 15 all fall below 1000, so the test expects one bucket, and each call
   * sees the value the previous call wrote.
   */
  @Test
  public void testNonAlignedTimestampsInOneBucket() {
    final TimeBuckets<Integer> buckets = new TimeBuckets<Integer>(BUCKET_SIZE_MS);

    long msgTimestamp = BUCKET_SIZE_MS / 100;
    recordToNonExistingBucket(msgTimestamp, 7, buckets);
    msgTimestamp += 10;
    recordToExistingBucket(msgTimestamp, 8, 7, buckets);
    msgTimestamp -= 5;
    recordToExistingBucket(msgTimestamp, 9, 8, buckets);
    recordToExistingBucket(msgTimestamp, 10, 9, buckets);
    assertEquals(1, buckets.getNumberOfBuckets());
  }

  /**
   * 999 is the last millisecond that belongs to the first bucket, and 1000 opens a second one.
   */
  @Test
  public void testBucketBoundaries() {
    final TimeBuckets<Integer> buckets = new TimeBuckets<Integer>(BUCKET_SIZE_MS);
    long msgTimestamp = 0;
    recordToNonExistingBucket(msgTimestamp, 7, buckets);
    assertEquals(1, buckets.getNumberOfBuckets());
    recordToExistingBucket(msgTimestamp + BUCKET_SIZE_MS - 1, 13, 7, buckets);
    assertEquals(1, buckets.getNumberOfBuckets());
    recordToNonExistingBucket(msgTimestamp + BUCKET_SIZE_MS, 14, buckets);
    assertEquals(2, buckets.getNumberOfBuckets());
  }

  @Test
  public void testBucketRetrievalZeroOrOneBucket() {
    // 1012 lies in the second time slot, but it is the only bucket, so removing the oldest returns
    // it.
    final TimeBuckets<Integer> buckets = new TimeBuckets<Integer>(BUCKET_SIZE_MS);
    long msgTimestamp = BUCKET_SIZE_MS + 12;
    verifyRemoveOldestBucket(false, 0, buckets);

    int value = 7;
    recordToNonExistingBucket(msgTimestamp, value, buckets);
    assertEquals(1, buckets.getNumberOfBuckets());
    verifyRemoveOldestBucket(true, value, buckets);
    assertEquals(0, buckets.getNumberOfBuckets());
  }

  @Test
  public void testBucketRetrievalIncreasingTimestamps() {
    // Nine buckets at 0, 1000 and on up to 8000 hold values 0..8, so they must come out in that
    // value order.
    final TimeBuckets<Integer> buckets = new TimeBuckets<Integer>(BUCKET_SIZE_MS);
    long msgTimestamp = 0;
    final int count = 9;
    for (int i = 0; i < count; ++i) {
      recordToNonExistingBucket(msgTimestamp, i, buckets);
      msgTimestamp += BUCKET_SIZE_MS;
    }
    assertEquals(count, buckets.getNumberOfBuckets());
    for (int i = 0; i < count; ++i) {
      verifyRemoveOldestBucket(true, i, buckets);
    }
    assertEquals(0, buckets.getNumberOfBuckets());
  }

  @Test
  public void testBucketRetrievalNonOrderedTimestamps() {
    // The bucket times are 1012, 11012, 2012 and 6012, so the oldest-first values are 7, 9, 10, 8.
    final TimeBuckets<Integer> buckets = new TimeBuckets<Integer>(BUCKET_SIZE_MS);
    long msgTimestamp = BUCKET_SIZE_MS + 12;
    int value = 7;
    recordToNonExistingBucket(msgTimestamp, value, buckets);
    recordToNonExistingBucket(msgTimestamp + BUCKET_SIZE_MS * 10, value + 1, buckets);
    recordToNonExistingBucket(msgTimestamp + BUCKET_SIZE_MS, value + 2, buckets);
    recordToNonExistingBucket(msgTimestamp + BUCKET_SIZE_MS * 5, value + 3, buckets);

    // buckets come back oldest first, regardless of insertion order
    verifyRemoveOldestBucket(true, value, buckets);
    verifyRemoveOldestBucket(true, value + 2, buckets);
    verifyRemoveOldestBucket(true, value + 3, buckets);
    verifyRemoveOldestBucket(true, value + 1, buckets);
    // All four buckets have been removed, so the next removal must return null.
    verifyRemoveOldestBucket(false, 0, buckets);
  }
}
