/*
 * Tests MonitoringTimeBuckets, which groups recorded messages into buckets one sample period wide
 * and returns them one at a time as monitoring messages. The single-threaded tests record at
 * chosen timestamps. They then drain the buckets through three helpers that assert every field of
 * what comes back. The expected window, minWindow, maxWindow and sequence values pin down how
 * timestamps are floored, in what order buckets leave, and how recent windows are remembered. A
 * Publisher runnable drains on the real clock from a second thread while the test thread records
 * two million messages, and its summed count and bytes must equal what was recorded.
 */
package io.confluent.monitoring.clients.interceptor;

import io.confluent.monitoring.common.MonitoringMessageUtil;
import io.confluent.monitoring.record.Monitoring.MessageType;
import io.confluent.monitoring.record.Monitoring.MonitoringMessage;
import io.confluent.monitoring.record.Monitoring.MonitoringMessageOrBuilder;

import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class MonitoringTimeBucketsTest {

    /**
     * Each bucket spans 60000 ms, so a timestamp maps to the start of its minute: 60003 falls in
     * window 60000 and 299999 in window 240000.
     */
    private final long samplePeriod = 60 * 1000L; // 1 min
    /**
     * History size used by most constructors; the min/max window tests use their own size of 3 so
     * the limit is reached within a few publications.
     */
    private final int windowHistorySize = 4;
    /**
     * Fixed clock value of 600123 ms passed to every helper's retrieval; the helpers assert the
     * returned timestamp equals it, so it has no link to the recorded message timestamps.
     */
    private final long fakeCurrentTime = 600L * 1000 + 123;

    /**
     * Drains buckets from a background thread on a fixed period and sums what it receives. The
     * test thread calls close and then join before reading the totals, and join makes the counters
     * written here visible to it.
     */
    private static class Publisher implements Runnable {

        /**
         * Volatile so that the flag set by close on the test thread is seen by the loop in run.
         */
        private volatile boolean shutdown = false;
        private MonitoringTimeBuckets monitoringTimeBuckets;
        private long publishPeriod;
        /**
         * Number of non-null messages received, used only in the printed summary.
         */
        private long publishCount;
        private long totalMessageCount;
        private long totalBytesPublished;

        public Publisher(MonitoringTimeBuckets monitoringTimeBuckets, long period) {
            this.monitoringTimeBuckets = monitoringTimeBuckets;
            this.publishPeriod = period;
            this.publishCount = 0;
            this.totalMessageCount = 0;
            this.totalBytesPublished = 0;
        }

        /**
         * Pulls messages until getNextMetrics returns null, using one clock reading for the whole
         * drain, and adds each message's count and aggregate bytes to the running totals.
         */
        private void pretendPublishMetrics() {
            long now = System.currentTimeMillis();
            MonitoringMessageOrBuilder msg = monitoringTimeBuckets.getNextMetrics(
                    MonitoringMessage.getDefaultInstance(), now);
            while (msg != null) {
                publishCount++;
                totalMessageCount += msg.getCount();
                totalBytesPublished += msg.getAggregateBytes();
                msg = monitoringTimeBuckets.getNextMetrics(
                        MonitoringMessage.getDefaultInstance(), now);
            }
        }

        /**
         * Repeats sleep-then-drain until close is called; an exception from the sleep or the drain
         * is printed and also ends the loop, but the final drains below still run.
         */
        public void run() {
            while (!shutdown) {
                try {
                    // Sleeping first means the first drain happens one full publish period after
                    // the thread starts.
                    Thread.sleep(publishPeriod);
                    pretendPublishMetrics();
                } catch (Exception e) {
                    System.out.println("Error while testing publishing monitoring metrics" + e);
                    shutdown = true;
                }
            }
            // After shutdown, one more full drain picks up messages recorded after the last sleep,
            // so they are counted before join returns.
            pretendPublishMetrics();

            // try retrieving one more metrics just in case the published threads
            // didn't get the metrics. They should because they should be extracted by now
            long now = System.currentTimeMillis();
            MonitoringMessageOrBuilder msg = monitoringTimeBuckets.getNextMetrics(
                    MonitoringMessage.getDefaultInstance(), now);
            // Only a returned message adds to the totals; null means nothing was left.
            if (msg != null) {
                publishCount++;
                totalMessageCount += msg.getCount();
                totalBytesPublished += msg.getAggregateBytes();
            }
        }

        public void close() {
            shutdown = true;
        }

        public long getPublishCount() {
            return publishCount;
        }

        public long getTotalMessageCountPublished() {
            return totalMessageCount;
        }

        public long getTotalBytesPublished() {
            return totalBytesPublished;
        }

    }

    /**
     * Takes the next message using the fixed clock and a base message, then checks every field.
     * The sample period and NORMAL type are expected to be set on the result. The window,
     * minWindow, maxWindow and sequence values show which bucket came out and what history of
     * earlier windows stood before it.
     */
    private void retrieveAndVerifyMonitoringMessage(
            MonitoringTimeBuckets monitoringTimeBuckets,
            long expectedWindow,
            long expectedMinWindow,
            long expectedMaxWindow,
            long expectedSequenceNumber,
            long expectedCount,
            long expectedBytes,
            long expectedCrc,
            long expectedTotalLatency,
            long expectedMinLatency,
            long expectedMaxLatency) {
        // The base from baseMonitoringMessage is filled in by getNextMetrics; the timestamp
        // assertion below shows the passed clock value is copied into it.
        MonitoringMessageOrBuilder publishMsg =
                monitoringTimeBuckets.getNextMetrics(MonitoringMessageUtil.baseMonitoringMessage(),
                        fakeCurrentTime);

        Assert.assertNotNull(publishMsg);
        Assert.assertEquals(fakeCurrentTime, publishMsg.getTimestamp());
        Assert.assertEquals(samplePeriod, publishMsg.getSamplePeriod());
        Assert.assertEquals("Unexpected message type", MessageType.NORMAL, publishMsg.getType());
        Assert.assertEquals("Unexpected window", expectedWindow, publishMsg.getWindow());
        Assert.assertEquals("Unexpected minWindow", expectedMinWindow, publishMsg.getMinWindow());
        Assert.assertEquals("Unexpected maxWindow", expectedMaxWindow, publishMsg.getMaxWindow());
        Assert.assertEquals("Unexpected sequence number", expectedSequenceNumber,
                publishMsg.getSequence());
        Assert.assertEquals("Unexpected count", expectedCount, publishMsg.getCount());
        Assert.assertEquals("Unexpected bytes", expectedBytes, publishMsg.getAggregateBytes());
        // The expected crc is the XOR of every recorded checksum, as
        // testPublishingMetricsFromOneBucket computes it.
        Assert.assertEquals("Unexpected aggr crc", expectedCrc, publishMsg.getAggregateCrc());
        Assert.assertEquals("Unexpected total latency", expectedTotalLatency,
                publishMsg.getTotalLatency());
        Assert.assertEquals("Unexpected min latency", expectedMinLatency, publishMsg.getMinLatency());
        Assert.assertEquals("Unexpected max latency", expectedMaxLatency, publishMsg.getMaxLatency());
    }

    /**
     * Asserts that no bucket is waiting; the default instance is enough as the base because
     * nothing is returned.
     */
    private void retrieveAndVerifyNullMessage(MonitoringTimeBuckets monitoringTimeBuckets) {
        MonitoringMessageOrBuilder publishMsg =
                monitoringTimeBuckets.getNextMetrics(MonitoringMessage.getDefaultInstance(),
                        fakeCurrentTime);

        Assert.assertNull(publishMsg);
    }

    /**
     * Takes a heartbeat from getEmptyMetrics and checks that it has no window and no count. It
     * still takes the next sequence number and reports the oldest and newest windows in the
     * history.
     */
    private void retrieveAndVerifyHeartbeatMessage(MonitoringTimeBuckets monitoringTimeBuckets,
                                                   long expectedSequenceNumber,
                                                   long expectedMinWindow,
                                                   long expectedMaxWindow) {

        MonitoringMessageOrBuilder publishMsg = monitoringTimeBuckets.getEmptyMetrics(
                MonitoringMessageUtil.baseMonitoringMessage(), fakeCurrentTime);

        Assert.assertNotNull(publishMsg);
        Assert.assertEquals(fakeCurrentTime, publishMsg.getTimestamp());
        Assert.assertEquals(expectedSequenceNumber, publishMsg.getSequence());
        Assert.assertEquals(0, publishMsg.getWindow());
        Assert.assertEquals("Sample period must be set", samplePeriod, publishMsg.getSamplePeriod());
        Assert.assertEquals("Unexpected message type", MessageType.HEARTBEAT, publishMsg.getType());
        Assert.assertEquals(expectedMinWindow, publishMsg.getMinWindow());
        Assert.assertEquals(expectedMaxWindow, publishMsg.getMaxWindow());
        Assert.assertEquals(0, publishMsg.getCount());
    }

    /**
     * Recorded messages create one bucket per sample period.
     */
    @Test
    public void testRecordMetrics() {
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod,
                windowHistorySize);

        // More buckets than windowHistorySize, which shows the history limit does not cap buckets
        // that have not been retrieved.
        final int numberOfBuckets = 10;
        final int msgBytes = 300;
        final long msgLatency = 1000;
        final long msgChecksum = 123;
        // Starting at 120000 ms, the ten records fill windows 120000 through 660000, one per
        // period.
        long msgTimestamp = 2 * samplePeriod;

        // record one message in each of several consecutive buckets
        for (int i = 0; i < numberOfBuckets; i++) {
            monitoringTimeBuckets.record(msgTimestamp, msgBytes, msgChecksum, msgLatency);
            msgTimestamp += samplePeriod;
        }
        // Nothing has been retrieved, so all ten buckets remain even though the history size is
        // only 4.
        Assert.assertEquals(numberOfBuckets, monitoringTimeBuckets.getNumberOfBuckets());

        // record several messages into a single new bucket
        for (int i = 0; i < numberOfBuckets; i++) {
            // msgTimestamp is now 720000 and is not advanced, so all ten records share one new
            // bucket.
            monitoringTimeBuckets.record(msgTimestamp, msgBytes, msgChecksum, msgLatency);
        }
        Assert.assertEquals(numberOfBuckets + 1, monitoringTimeBuckets.getNumberOfBuckets());

        // make sure we can store messages with timestamps 0 too
        monitoringTimeBuckets.record(0, msgBytes, msgChecksum, msgLatency);
        // Timestamp 0 opens window 0 as the twelfth bucket, even though it is older than every
        // existing bucket.
        Assert.assertEquals(numberOfBuckets + 2, monitoringTimeBuckets.getNumberOfBuckets());
    }

    @Test
    public void testRecordInvalidBytes() {
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod,
                windowHistorySize);
        final int msgBytes = -200;
        final long msgLatency = 100;
        final long msgChecksum = 8493;
        // A negative size is recorded together with a valid checksum and latency.
        monitoringTimeBuckets.record(0, msgBytes, msgChecksum, msgLatency);

        // The test expects bytes 0 instead of -200 while count 1, crc and latency are kept, so a
        // negative size counts as zero and the message is not dropped. Window is 0 and min/max are
        // -1 because nothing was published before.
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                0,
                -1,
                -1,
                0,
                1,
                0,
                msgChecksum,
                msgLatency,
                msgLatency,
                msgLatency);
    }

    @Test
    public void testRecordInvalidLatency() {
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod,
                windowHistorySize);
        final int msgBytes = 200;
        final long msgLatency = -120;
        final long msgChecksum = 3847;
        // A negative latency is recorded together with a valid size and checksum.
        monitoringTimeBuckets.record(0, msgBytes, msgChecksum, msgLatency);

        // The test expects total, min and max latency all to be 0 while the 200 bytes and the crc
        // are kept, so a negative latency counts as zero.
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                0,
                -1,
                -1,
                0,
                1,
                msgBytes,
                msgChecksum,
                0,
                0,
                0);
    }

    /**
     * A negative timestamp must throw IllegalArgumentException, whereas 0 is accepted in
     * testRecordMetrics.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testRecordToInvalidTimestamp() {
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod,
                windowHistorySize);
        final int msgBytes = 200;
        final long msgLatency = 2003;
        final long msgChecksum = 2134;
        monitoringTimeBuckets.record(-20, msgBytes, msgChecksum, msgLatency);
    }

    /**
     * Heartbeat monitoring message sequence number always increases.
     */
    @Test
    public void testHeartbeatMonitoringMessageSequenceNumbers() {
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod,
                windowHistorySize);

        // With nothing published yet, min and max windows are -1 and the first heartbeat takes
        // sequence 0.
        retrieveAndVerifyHeartbeatMessage(monitoringTimeBuckets, 0, -1, -1);

        // make sure we keep trying to retrieve a heartbeat message, the sequence number should
        // always increase
        retrieveAndVerifyHeartbeatMessage(monitoringTimeBuckets, 1, -1, -1);
        retrieveAndVerifyHeartbeatMessage(monitoringTimeBuckets, 2, -1, -1);
    }

    /**
     * Even if metrics were recorded, a heartbeat message with the same sequence numbers is
     * retrieved for empty metrics. Always increases.
     */
    @Test
    public void testHeartbeatMonitoringMessageWithRecordedMetrics() {
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod,
                windowHistorySize);

        final int msgBytes = 200;
        final long msgLatency = 100;
        final long msgChecksum = 8493;

        // A bucket at window 0 is waiting, yet getEmptyMetrics still returns heartbeats with an
        // empty history and ignores the bucket.
        monitoringTimeBuckets.record(0, msgBytes, msgChecksum, msgLatency);

        retrieveAndVerifyHeartbeatMessage(monitoringTimeBuckets, 0, -1, -1);
        retrieveAndVerifyHeartbeatMessage(monitoringTimeBuckets, 1, -1, -1);
    }

    @Test
    public void testSequenceNumbersMonotonicallyIncrease() {
        // With five history slots, the heartbeat and the three metrics messages taken before the
        // final heartbeat all stay in history, so the final minWindow is still the first window.
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod, windowHistorySize + 1);
        // Messages go into windows 120000, 180000 and 240000, one each.
        long msgTimestamp = 2 * samplePeriod;
        final int msgBytes = 350;
        final long msgLatency = 1000;
        final long msgChecksum = 12364;

        // no messages recorded yet, should return a heartbeat
        retrieveAndVerifyHeartbeatMessage(monitoringTimeBuckets, 0, -1, -1);

        // record some messages
        monitoringTimeBuckets.record(msgTimestamp, msgBytes, msgChecksum, msgLatency);
        monitoringTimeBuckets.record(msgTimestamp + samplePeriod, msgBytes, msgChecksum, msgLatency);
        monitoringTimeBuckets.record(msgTimestamp + 2 * samplePeriod, msgBytes, msgChecksum, msgLatency);

        // the first real metrics message continues the sequence after the heartbeat
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                msgTimestamp,   // window
                -1,             // minWindow
                -1,             // maxWindow
                1,              // sequence
                1,              // count
                msgBytes,       // bytes
                msgChecksum,    // crc
                msgLatency,     // total latency
                msgLatency,     // min latency
                msgLatency);    // max latency

        // The earlier heartbeat contributes no window, so after one metrics message both min and
        // max equal that message's window.
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                msgTimestamp + samplePeriod, // window
                msgTimestamp,                // minWindow
                msgTimestamp,                // maxWindow
                2,                           // sequence
                1,                           // count
                msgBytes,                    // bytes
                msgChecksum,                 // crc
                msgLatency,                  // total latency
                msgLatency,                  // min latency
                msgLatency);                 // max latency

        // Max moves up to the previous window while min stays at the first, so min is the oldest
        // and max the newest window in history.
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                msgTimestamp + 2 * samplePeriod,  // window
                msgTimestamp,                     // minWindow
                msgTimestamp + samplePeriod,      // maxWindow
                3,                                // sequence
                1,                                // count
                msgBytes,                         // bytes
                msgChecksum,                      // crc
                msgLatency,                       // total latency
                msgLatency,                       // min latency
                msgLatency);                      // max latency

        // no more metrics, heartbeats can be published now.
        // last sequence number was 3. Oldest window is still the same, but
        // the newest has changed
        retrieveAndVerifyHeartbeatMessage(monitoringTimeBuckets, 4, msgTimestamp, msgTimestamp + 2 * samplePeriod);
    }

    @Test
    public void testBasicMetricsRetrieval() {
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod,
                windowHistorySize);
        // A fresh instance has nothing to return.
        retrieveAndVerifyNullMessage(monitoringTimeBuckets);

        final int msgBytes = 200;
        final long msgLatency = 220;
        final long msgChecksum = 90;
        // 60003 ms falls in window 60000, which is the window expected below, so recorded
        // timestamps are floored to a multiple of the period.
        long msgTimestamp = 3 + samplePeriod;

        monitoringTimeBuckets.record(msgTimestamp, msgBytes, msgChecksum, msgLatency);
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                samplePeriod, // window
                -1,           // minWindow
                -1,           // maxWindow
                0,            // sequence
                1,            // count
                msgBytes,     // bytes
                msgChecksum,  // crc
                msgLatency,   // total latency
                msgLatency,   // min latency
                msgLatency);  // max latency
        // Retrieving the only bucket removes it, so the count drops to 0 and the next retrieval
        // returns null.
        Assert.assertEquals(0, monitoringTimeBuckets.getNumberOfBuckets());

        retrieveAndVerifyNullMessage(monitoringTimeBuckets);
    }

    @Test
    public void testPublishingMetricsFromOneBucket() {
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriod,
                windowHistorySize);
        final int msgBytes = 300;
        final long msgLatency = 1000;
        final long msgChecksum = 123;
        // The 82 records at 120000 through 120081 ms all fall in window 120000.
        long firstBucketTimestamp = 2 * samplePeriod;
        long msgTimestamp = 2 * samplePeriod;
        int count = 82;
        // XOR of the same checksum an even number of times, here 82, cancels to 0; an odd count
        // would leave 123.
        long expectedChecksum = 0;

        for (int i = 0; i < count; i++) {
            monitoringTimeBuckets.record(msgTimestamp, msgBytes, msgChecksum, msgLatency);
            msgTimestamp += 1; // within the same bucket
            expectedChecksum ^= msgChecksum;
        }
        // One bucket despite 82 different timestamps.
        Assert.assertEquals(1, monitoringTimeBuckets.getNumberOfBuckets());

        // Sums are 82*300 = 24600 bytes and 82*1000 = 82000 ms of total latency, with min and max
        // both 1000 because every latency is equal.
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                firstBucketTimestamp, // window
                -1,                   // minWindow
                -1,                   // maxWindow
                0,                    // sequence
                count,                // count
                count * msgBytes,     // bytes
                expectedChecksum,     // crc
                msgLatency * count,   // total latency
                msgLatency,           // min latency
                msgLatency);          // max latency

        // try to extract more metrics. should be none
        Assert.assertNull(
                monitoringTimeBuckets.getNextMetrics(MonitoringMessage.getDefaultInstance(),
                        fakeCurrentTime));
    }

    @Test
    public void testPublishMetricsFromMultipleBuckets() {
        MonitoringTimeBuckets monitoringTimeBuckets =
                new MonitoringTimeBuckets(samplePeriod, windowHistorySize);
        // Base 300000 sits on a window boundary, so base+1 lands in window 300000, base-1 in
        // 240000 and base+period in 360000.
        long baseTimestamp = 5 * samplePeriod;
        final int msgBytes = 300;
        final long msgLatency = 1000;
        final long msgChecksum = 123;

        monitoringTimeBuckets.record(baseTimestamp + 1, msgBytes, msgChecksum, msgLatency);
        // This record comes after one in a later window yet is retrieved first, so buckets come
        // out oldest window first, not in the order they were recorded.
        monitoringTimeBuckets.record(baseTimestamp - 1, msgBytes, msgChecksum, msgLatency);
        monitoringTimeBuckets.record(baseTimestamp + samplePeriod, msgBytes, msgChecksum,
                msgLatency);

        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                baseTimestamp - samplePeriod, // window
                -1,                           // minWindow
                -1,                           // maxWindow
                0,                            // sequence
                1,                            // count
                msgBytes,                     // bytes
                msgChecksum,                  // crc
                msgLatency,                   // total latency
                msgLatency,                   // min latency
                msgLatency);                  // max latency

        // no more buckets within the same publication window, sequence number is no longer forced to 0
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                baseTimestamp, // window
                baseTimestamp - samplePeriod, // minWindow
                baseTimestamp - samplePeriod, // maxWindow
                1,                            // sequence
                1,                            // count
                msgBytes,                     // bytes
                msgChecksum,                  // crc
                msgLatency,                   // total latency
                msgLatency,                   // min latency
                msgLatency);                  // max latency

        // next bucket will have a sequence number 2, min window as baseTimestamp-samplePeriod
        // and max window as baseTimestamp
        retrieveAndVerifyMonitoringMessage(monitoringTimeBuckets,
                baseTimestamp + samplePeriod, // window
                baseTimestamp - samplePeriod, // minWindow
                baseTimestamp,                // maxWindow
                2,                            // sequence
                1,                            // count
                msgBytes,                     // bytes
                msgChecksum,                  // crc
                msgLatency,                   // total latency
                msgLatency,                   // min latency
                msgLatency);                  // max latency
    }

    @Test
    public void testMinMaxWindowNoEmptyBuckets() {
        final int historySize = 3;
        final int msgBytes = 350;
        final long msgLatency = 1000;
        final long msgChecksum = 12364;

        // History of three, with six consecutive windows from 120000 to 420000 filled with one
        // message each.
        MonitoringTimeBuckets timeBuckets = new MonitoringTimeBuckets(samplePeriod, historySize);

        int count = 6;
        for (int i = 0; i < count; i++) {
            timeBuckets.record(2 * samplePeriod + i * samplePeriod,
                    msgBytes, msgChecksum, msgLatency);
        }


        // Nothing published before, so min/max are -1 and the sequence starts at 0.
        retrieveAndVerifyMonitoringMessage(timeBuckets, 2 * samplePeriod, // window
                -1,               // minWindow
                -1,               // maxWindow
                0,                // sequence
                1,                // count
                msgBytes,         // bytes
                msgChecksum,      // crc
                msgLatency,       // total latency
                msgLatency,       // min latency
                msgLatency);      // max latency

        // Each later message expects the window before it as maxWindow. MinWindow stays at 2
        // periods until more than three windows have been published, then advances one period per
        // step. For i=4 the window is 6 periods and the published windows are 2 to 5 periods; the
        // last three are 3, 4 and 5, so min is 3 and max is 5 periods.
        for (int i = 1; i < count; i++) {
            long expectedMinWindow = 2 * samplePeriod;
            if (i >= historySize) {
                expectedMinWindow = 2 * samplePeriod + (i - historySize) * samplePeriod;
            }
            retrieveAndVerifyMonitoringMessage(timeBuckets,
                    2 * samplePeriod + i * samplePeriod,  // window
                    expectedMinWindow,                    // minWindow
                    2 * samplePeriod + (i - 1) * samplePeriod,  // maxWindow
                    i,                // sequence
                    1,                // count
                    msgBytes,         // bytes
                    msgChecksum,      // crc
                    msgLatency,       // total latency
                    msgLatency,       // min latency
                    msgLatency);      // max latency
        }
    }

    @Test
    public void testMinMaxWindowSomeEmptyBuckets() {
        final int historySize = 3;
        final int msgBytes = 350;
        final long msgLatency = 1000;
        final long msgChecksum = 12364;

        // History of three; windows at 2, 4, 6, 8, 10 and 12 periods get one message each, leaving
        // an empty period between them.
        MonitoringTimeBuckets timeBuckets = new MonitoringTimeBuckets(samplePeriod, historySize);

        // record messages in alternate buckets
        int count = 6;
        for (int i = 0; i < count; i++) {
            timeBuckets.record(2 * samplePeriod + i * 2 * samplePeriod,
                    msgBytes, msgChecksum, msgLatency);
        }

        // First publication, so there is no history and the sequence starts at 0.
        retrieveAndVerifyMonitoringMessage(timeBuckets,
                2 * samplePeriod, // window
                -1,               // minWindow
                -1,               // maxWindow
                0,                // sequence
                1,                // count
                msgBytes,         // bytes
                msgChecksum,      // crc
                msgLatency,       // total latency
                msgLatency,       // min latency
                msgLatency);      // max latency

        // sequence number is 1 and an empty metrics is retrieved.
        // this count towards bucket history
        retrieveAndVerifyHeartbeatMessage(timeBuckets, 1, 2 * samplePeriod, 2 * samplePeriod);

        // The heartbeat in between takes sequence 1 but adds no window, so min and max both remain
        // 2 periods.
        retrieveAndVerifyMonitoringMessage(timeBuckets,
                4 * samplePeriod, // window
                2 * samplePeriod, // minWindow
                2 * samplePeriod, // maxWindow
                2,                // sequence
                1,                // count
                msgBytes,         // bytes
                msgChecksum,      // crc
                msgLatency,       // total latency
                msgLatency,       // min latency
                msgLatency);      // max latency

        // sequence number is 3 and an empty metrics is retrieved.
        // this count towards bucket history
        retrieveAndVerifyHeartbeatMessage(timeBuckets, 3, 2 * samplePeriod, 4 * samplePeriod);

        // The expected values fit a history of the last three publications in which each heartbeat
        // takes a slot but holds no window. Before this call the slots hold heartbeat 1, window 4
        // and heartbeat 3, so 2 periods has been pushed out. Each later heartbeat pushes out one
        // more slot, and by sequence 8 every slot is a heartbeat, giving -1. The buckets at 8, 10
        // and 12 periods are never taken because getEmptyMetrics ignores them.
        retrieveAndVerifyMonitoringMessage(timeBuckets,
                6 * samplePeriod,     // window
                4 * samplePeriod,     // minWindow
                4 * samplePeriod,     // maxWindow
                4,                    // sequence
                1,                    // count
                msgBytes,             // bytes
                msgChecksum,          // crc
                msgLatency,           // total latency
                msgLatency,           // min latency
                msgLatency);          // max latency

        // sequence number is 5 and an empty metrics is retrieved.
        // this count towards bucket history
        retrieveAndVerifyHeartbeatMessage(timeBuckets, 5, 4 * samplePeriod, 6 * samplePeriod);

        // sequence number is 6 and an empty metrics is retrieved.
        // this count towards bucket history
        retrieveAndVerifyHeartbeatMessage(timeBuckets, 6, 6 * samplePeriod, 6 * samplePeriod);

        // sequence number is 7 and an empty metrics is retrieved.
        retrieveAndVerifyHeartbeatMessage(timeBuckets, 7, 6 * samplePeriod, 6 * samplePeriod);

        // sequence number is 8; the history is now empty, so min and max window are unset
        retrieveAndVerifyHeartbeatMessage(timeBuckets, 8, -1, -1);
    }

    /**
     * A single thread records metrics.
     * A single thread publishes them.
     * Metrics should not get lost.
     */
    private void runMultithreadRecordPublish(long samplePeriodMs, long publishPeriodMs,
                                             int maxJitterMs) throws Exception  {
        // The tests below pass a 10 ms period, so two million records on the real clock spread
        // across many buckets.
        MonitoringTimeBuckets monitoringTimeBuckets = new MonitoringTimeBuckets(samplePeriodMs, windowHistorySize);
        Random rand = new Random();

        int msgBytes = 100;
        long msgLatency = 1000;
        long msgChecksum = 123;

        // The publisher starts before recording begins, so retrieval overlaps recording for the
        // whole run.
        Publisher publisher = new Publisher(monitoringTimeBuckets, publishPeriodMs);
        Thread publishThread = new Thread(publisher);
        publishThread.start();

        long startTimestamp = -1;
        long endTimestamp = -1;

        // Two million messages of 100 bytes, so the publisher must report 200,000,000 bytes.
        long totalMessages = 2000000;
        for (long i = 0; i < totalMessages; i++) {
            long now = System.currentTimeMillis();

            // add some jitter: how much time before or after now the message is
            // timestamped
            int jitterMs = rand.nextInt(2 * maxJitterMs + 1);
            // nextInt(2*maxJitterMs+1) returns 0 to 2*maxJitterMs, so the offset maxJitterMs -
            // jitterMs runs from +maxJitterMs down to -maxJitterMs. With maxJitterMs 5 a message
            // lands up to 5 ms either side of now; with 0 the offset is always 0.
            now = now + maxJitterMs - jitterMs;
            monitoringTimeBuckets.record(now, msgBytes, msgChecksum, msgLatency);

            // Clock times are positive, so only the first record replaces the -1 marker; start and
            // end are the first and last timestamps recorded, not the smallest and largest.
            if (startTimestamp < 0) {
                startTimestamp = now;
            }
            endTimestamp = now;
        }

        // send signal to publisher thread that we are done
        publisher.close();
        // wait for last publishing to be done
        publishThread.join();

        // Count and bytes must match exactly, so a message lost or counted twice while recording
        // and retrieval run at the same time fails the test.
        Assert.assertEquals(totalMessages,
                publisher.getTotalMessageCountPublished());
        Assert.assertEquals(totalMessages * msgBytes,
                publisher.getTotalBytesPublished());

        // Used only in the printed summary; for example, 2000 ms between the first and last record
        // at a 10 ms period gives 200 buckets.
        long timediff = endTimestamp - startTimestamp;
        long totalTimeBuckets = timediff/samplePeriodMs;
        long totalPublishCount = publisher.getPublishCount();
        System.out.println("Total messages recorded: " + totalMessages +
                ", runtime=" + timediff + "ms" +
                ", sample period=" + samplePeriodMs +
                ", publish period=" + publishPeriodMs +
                ", jitter=" + maxJitterMs + "ms" +
                ", time buckets = " + totalTimeBuckets +
                ", total publish count=" + totalPublishCount);
    }

    @Test
    public void testMultithreadRecordPublishSamePeriod() throws Exception {
        // The publisher drains once per sample period.
        runMultithreadRecordPublish(10, 10, 0);
    }

    @Test
    public void testMultithreadRecordPublishWithShorterPublishPeriod() throws Exception {
        // The publisher drains twice per 10 ms period.
        runMultithreadRecordPublish(10, 5, 0);
    }

    @Test
    public void testMultithreadRecordPublishWithLongerPublishPeriod() throws Exception {
        // Drains every 15 ms, out of step with the 10 ms windows.
        runMultithreadRecordPublish(10, 15, 0);
    }

    @Test
    public void testMultithreadRecordPublishWithLongPublishPeriod() throws Exception {
        // Five sample periods pass between drains.
        runMultithreadRecordPublish(10, 50, 0);
    }

    @Test
    public void testMultithreadRecordPublishWithTinyJitter() throws Exception {
        // An offset of up to ±5 ms, half a period either side of now.
        runMultithreadRecordPublish(10, 10, 5);
    }

    @Test
    public void testMultithreadRecordPublishWithSmallJitter() throws Exception {
        // ±15 ms can place a message more than a whole period away from now, in an earlier or
        // later window.
        runMultithreadRecordPublish(10, 10, 15);
    }

    @Test
    public void testMultithreadRecordPublishWithMediumJitter() throws Exception {
        // ±30 ms spans up to three periods either side of the current window.
        runMultithreadRecordPublish(10, 10, 30);
    }

    @Test
    public void testMultithreadRecordPublishWithLargeJitter() throws Exception {
        // ±50 ms spans up to five periods either side of the current window.
        runMultithreadRecordPublish(10, 10, 50);
    }
}
