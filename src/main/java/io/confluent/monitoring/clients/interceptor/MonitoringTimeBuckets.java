/*
 * Collects one partition's message metrics in sample-period buckets and hands them out, oldest
 * first, as numbered monitoring messages. record adds to the bucket of a message's timestamp.
 * getNextMetrics and getEmptyMetrics both go through nextMessage, which sets the sequence and the
 * min and max window. The window history and sequence are shared by both kinds of message, and the
 * methods that touch them lock the instance, since recording and publishing run on different
 * threads.
 */
package io.confluent.monitoring.clients.interceptor;

import io.confluent.monitoring.record.Monitoring.MessageType;
import io.confluent.monitoring.record.Monitoring.MonitoringMessage;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Message metrics of one topic-partition per sample period, handed out as monitoring messages with
 * a sequence number and the min and max window of the last {@code windowHistorySize} messages.
 */
public class MonitoringTimeBuckets extends TimeBuckets<MonitoringMessage.Builder> {

    /**
     * Marks a heartbeat in the history, and stands for "no window" in min and max.
     */
    private static final long NO_WINDOW = -1;

    private final int windowHistorySize;
    private final Deque<Long> windowHistory = new ArrayDeque<>();
    private long sequence = 0;

    public MonitoringTimeBuckets(long samplePeriod, int windowHistorySize) {
        super(samplePeriod);
        this.windowHistorySize = windowHistorySize;
    }

    public synchronized void record(long timestamp, long bytes, long crc, long latency) {
        if (timestamp < 0) {
            throw new IllegalArgumentException("Invalid timestamp " + timestamp);
        }
        bytes = Math.max(bytes, 0);
        latency = Math.max(latency, 0);
        Bucket<MonitoringMessage.Builder> bucket = get(timestamp);
        // A new bucket starts min and max at the first latency, because starting from 0 would pin
        // the minimum at 0.
        if (bucket.data == null) {
            bucket.data = MonitoringMessage.newBuilder().setMinLatency(latency).setMaxLatency(latency);
        }
        MonitoringMessage.Builder metrics = bucket.data;
        // Example: latencies 30 then 10 give count 2, total 40, min 10 and max 30. CRCs are
        // combined by XOR, so message order does not change the result.
        metrics.setCount(metrics.getCount() + 1)
            .setAggregateBytes(metrics.getAggregateBytes() + bytes)
            .setAggregateCrc(metrics.getAggregateCrc() ^ crc)
            .setTotalLatency(metrics.getTotalLatency() + latency)
            .setMinLatency(Math.min(metrics.getMinLatency(), latency))
            .setMaxLatency(Math.max(metrics.getMaxLatency(), latency));
    }

    /**
     * Removes the oldest bucket and returns its metrics on {@code base}, or null if there is none.
     */
    public synchronized MonitoringMessage getNextMetrics(MonitoringMessage base, long now) {
        Bucket<MonitoringMessage.Builder> bucket = removeOldestBucket();
        if (bucket == null) {
            return null;
        }
        // The bucket's counters gain base's client, topic, partition and session fields. The
        // window is the bucket's start, a multiple of the sample period.
        return nextMessage(bucket.data.mergeFrom(base).setType(MessageType.NORMAL)
            .setWindow(bucket.timestamp), bucket.timestamp, now);
    }

    /**
     * A heartbeat on {@code base}: it takes a slot of the window history, with no window.
     */
    public synchronized MonitoringMessage getEmptyMetrics(MonitoringMessage base, long now) {
        return nextMessage(base.toBuilder().setType(MessageType.HEARTBEAT).setWindow(0), NO_WINDOW, now);
    }

    synchronized void resetSequence() {
        sequence = 0;
    }

    private MonitoringMessage nextMessage(MonitoringMessage.Builder message, long window, long now) {
        long minWindow = NO_WINDOW;
        long maxWindow = NO_WINDOW;
        // Min and max cover only messages handed out before this one and skip heartbeats. Example:
        // a history of 15 000, -1 and 30 000 gives 15 000 and 30 000; an empty or all-heartbeat
        // history gives -1 for both.
        for (long historyWindow : windowHistory) {
            if (historyWindow != NO_WINDOW) {
                minWindow = minWindow == NO_WINDOW ? historyWindow : Math.min(minWindow, historyWindow);
                maxWindow = Math.max(maxWindow, historyWindow);
            }
        }
        windowHistory.addLast(window);
        // Keeps at most windowHistorySize entries by dropping the oldest.
        if (windowHistory.size() > windowHistorySize) {
            windowHistory.removeFirst();
        }
        // The first message of a session gets sequence 0.
        return message.setTimestamp(now)
            .setSamplePeriod(getBucketSizeMs())
            .setSequence(sequence++)
            .setMinWindow(minWindow)
            .setMaxWindow(maxWindow)
            .build();
    }
}
