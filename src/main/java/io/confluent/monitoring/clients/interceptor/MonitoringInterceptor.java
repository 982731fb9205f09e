/*
 * Gathers one client's message metrics per topic-partition and publishes them from a background
 * thread. create builds the instance with its own byte-array producer. start opens a session and
 * schedules publishMetrics. recordMessageMetric files each message, from the client's thread, into
 * that partition's MonitoringTimeBuckets. shutdown stops the schedule, publishes a last round
 * marked shutdown and closes the producer. The partitions map, session and publishing flag are
 * shared by both threads, so calls must go start, then recordMessageMetric, then shutdown;
 * recording outside that span throws.
 */
package io.confluent.monitoring.clients.interceptor;

import io.confluent.monitoring.common.MonitoringMessageUtil;
import io.confluent.monitoring.common.TimeBucket;
import io.confluent.monitoring.record.Monitoring.ClientType;
import io.confluent.monitoring.record.Monitoring.MonitoringMessage;
import io.confluent.serializers.ProtoSerde;
import io.confluent.serializers.UberSerde;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.KafkaThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the messages of a client per topic-partition and sample period, and publishes them as
 * monitoring messages to the monitoring topic every publish period.
 */
public class MonitoringInterceptor {

    private static final Logger log = LoggerFactory.getLogger(MonitoringInterceptor.class);

    private static final String MONITORING_TOPIC = "_confluent-monitoring";
    private static final long PUBLISH_PERIOD = TimeBucket.SIZE; // milliseconds
    private static final int WINDOW_HISTORY_SIZE = 10;
    private static final long INVALID_TIMESTAMP_LOG_INTERVAL = 60 * 1000L; // milliseconds

    private final MonitoringMessage baseMessage;
    private final KafkaProducer<byte[], byte[]> monitoringProducer;
    private final UberSerde<MonitoringMessage> serde;
    private final String monitoringTopic;
    private final long samplePeriod;
    private final long publishPeriod;
    private final int windowHistorySize;
    private final String clientId;
    private final Clock clock;

    /**
     * Concurrent because the client thread adds partitions while the publisher iterates them.
     * Entries are never removed, so a partition seen once gets a message on every publish, as a
     * heartbeat when it is idle.
     */
    private final ConcurrentMap<TopicPartition, MonitoringTimeBuckets> partitions = new ConcurrentHashMap<>();
    // invalid timestamps per topic since the last one logged
    final ConcurrentMap<String, AtomicInteger> invalid = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so with a real clock the first invalid timestamp is logged at once. With a
     * clock under 60 000 ms, it is only counted.
     */
    private volatile long lastInvalidTimestampLogged = 0;

    /**
     * Set under the lock but read without it by recordMessageMetric. It is true only between start
     * and shutdown.
     */
    volatile boolean publishing = false;
    private boolean closed = false;
    private ScheduledExecutorService publisher;
    private volatile String session;
    private volatile long sessionStart;

    public MonitoringInterceptor(MonitoringMessage baseMessage,
                                 KafkaProducer<byte[], byte[]> monitoringProducer,
                                 UberSerde<MonitoringMessage> serde,
                                 String monitoringTopic,
                                 long samplePeriod,
                                 long publishPeriod,
                                 int windowHistorySize,
                                 String clientId,
                                 Clock clock) {
        this.baseMessage = baseMessage;
        this.monitoringProducer = monitoringProducer;
        this.serde = serde;
        this.monitoringTopic = monitoringTopic;
        this.samplePeriod = samplePeriod;
        this.publishPeriod = publishPeriod;
        this.windowHistorySize = windowHistorySize;
        this.clientId = clientId;
        this.clock = clock;
    }

    public static MonitoringInterceptor create(ClientType clientType, String clusterId, String groupId,
                                               Map<String, ?> configs, Clock clock) {
        // client.id is required because it names the publisher thread and goes into every message.
        // Without it, ConfigException is thrown before any producer is built.
        Object clientId = configs.get(CommonClientConfigs.CLIENT_ID_CONFIG);
        if (clientId == null) {
            throw new ConfigException(CommonClientConfigs.CLIENT_ID_CONFIG, null,
                "The monitoring interceptor needs the client's client id");
        }
        // Only bootstrap.servers is copied; every other producer setting keeps its default.
        Map<String, Object> producerConfigs = new HashMap<>();
        producerConfigs.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
            configs.get(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG));
        KafkaProducer<byte[], byte[]> monitoringProducer =
            new KafkaProducer<>(producerConfigs, new ByteArraySerializer(), new ByteArraySerializer());
        return new MonitoringInterceptor(
            getBaseMonitoringMessage(clientType, clusterId, groupId, clientId.toString()),
            monitoringProducer,
            new ProtoSerde<>(MonitoringMessage.getDefaultInstance()),
            MONITORING_TOPIC,
            TimeBucket.SIZE,
            PUBLISH_PERIOD,
            WINDOW_HISTORY_SIZE,
            clientId.toString(),
            clock);
    }

    public static MonitoringMessage getBaseMonitoringMessage(ClientType clientType, String clusterId,
                                                             String groupId, String clientId) {
        return MonitoringMessageUtil.baseMonitoringMessage().toBuilder()
            .setClientType(clientType)
            .setClusterId(clusterId)
            .setGroup(groupId)
            .setClientId(clientId)
            .build();
    }

    public synchronized void start() {
        if (closed) {
            throw new IllegalStateException("The monitoring interceptor of " + clientId + " was shut down");
        }
        startNewSession();
        publishing = true;
        publisher = Executors.newSingleThreadScheduledExecutor(
            runnable -> KafkaThread.daemon("confluent-monitoring-publisher-" + clientId, runnable));
        // The first run comes one period after start, then one every period, on a single daemon
        // thread.
        publisher.scheduleAtFixedRate(this::publishMetrics, publishPeriod, publishPeriod, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        // Only the closed check takes the lock. Waiting for termination while holding it would
        // block a running publishMetrics, which needs the same lock, so neither could finish.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (publisher != null) {
            // Lets a publish in progress finish and cancels the later scheduled runs.
            publisher.shutdown();
            try {
                publisher.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Cleared only after the publisher has stopped. This lets the final publishMetrics see the
        // end of the session and mark each partition's last message shutdown. From here on,
        // recordMessageMetric throws.
        publishing = false;
        publishMetrics();
        // Closed last so the final messages are still sent, since KafkaProducer.close waits for
        // sends already queued.
        monitoringProducer.close();
    }

    public void recordMessageMetric(String topic, int partition, long timestamp, long bytes, long crc,
                                    long latency) {
        if (!publishing) {
            throw new IllegalStateException("The monitoring interceptor of " + clientId + " is not running");
        }
        // The partition is registered before the timestamp check, so a partition whose messages
        // all have invalid timestamps still gets heartbeats.
        MonitoringTimeBuckets buckets = partitions.computeIfAbsent(new TopicPartition(topic, partition),
            tp -> new MonitoringTimeBuckets(samplePeriod, windowHistorySize));
        if (timestamp < 0) {
            recordInvalidTimestamp(topic, partition, timestamp);
            return;
        }
        buckets.record(timestamp, bytes, crc, latency);
    }

    private void recordInvalidTimestamp(String topic, int partition, long timestamp) {
        AtomicInteger count = invalid.computeIfAbsent(topic, t -> new AtomicInteger());
        long now = clock.millis();
        // Example: after a warning at 100 000, three bad timestamps before 160 000 raise the
        // topic's count to 3. One arriving at 160 000 logs the counts, is not itself counted, and
        // resets every count to 0.
        if (now - lastInvalidTimestampLogged < INVALID_TIMESTAMP_LOG_INTERVAL) {
            count.incrementAndGet();
            return;
        }
        lastInvalidTimestampLogged = now;
        log.warn("Invalid timestamp {} of a message in {}-{}, not recorded; invalid timestamps per topic since "
            + "the last warning: {}", timestamp, topic, partition, invalid);
        for (AtomicInteger topicCount : invalid.values()) {
            topicCount.set(0);
        }
    }

    /**
     * Publishes every pending bucket of every known partition, or a heartbeat for a partition with
     * none; at the end of the session, each partition's last message is marked shutdown.
     */
    synchronized void publishMetrics() {
        long now = clock.millis();
        // Example: a session started at 0 ends at the first publish at or after 3 600 000 ms.
        boolean endOfSession = !publishing || now >= sessionExpireTime();
        for (Map.Entry<TopicPartition, MonitoringTimeBuckets> entry : partitions.entrySet()) {
            MonitoringMessage base = baseMessage.toBuilder()
                .setTopic(entry.getKey().topic())
                .setPartition(entry.getKey().partition())
                .setSession(session)
                .build();
            MonitoringTimeBuckets buckets = entry.getValue();
            // Buckets are taken oldest first and all are drained, the current period's included.
            // Later records from that period start a new bucket with the same window.
            MonitoringMessage last = buckets.getNextMetrics(base, now);
            if (last == null) {
                last = buckets.getEmptyMetrics(base, now);
            }
            // Each message is sent only once the next one exists, so the final one is held back
            // for the shutdown mark. With three buckets, b1 goes out when b2 appears, b2 when b3
            // appears, and b3 after the loop.
            for (MonitoringMessage next = buckets.getNextMetrics(base, now); next != null;
                 next = buckets.getNextMetrics(base, now)) {
                send(last);
                last = next;
            }
            send(endOfSession ? last.toBuilder().setShutdown(true).build() : last);
        }
        // A new session brings a new id and restarts every partition's sequence at 0. None is
        // opened after shutdown.
        if (endOfSession && publishing) {
            startNewSession();
        }
    }

    private void send(MonitoringMessage message) {
        // Failures reported later reach the callback, and ones thrown at once are caught here.
        // Either way, one bad message neither stops the other partitions nor ends the scheduled
        // task, which a thrown exception would cancel.
        try {
            monitoringProducer.send(new ProducerRecord<>(monitoringTopic, serde.serialize(message)),
                (metadata, exception) -> {
                    if (exception != null) {
                        log.error("Failed to publish monitoring message of {}", clientId, exception);
                    }
                });
        } catch (Exception e) {
            log.error("Failed to publish monitoring message of {}", clientId, e);
        }
    }

    synchronized void startNewSession() {
        session = UUID.randomUUID().toString();
        sessionStart = clock.millis();
        for (MonitoringTimeBuckets buckets : partitions.values()) {
            buckets.resetSequence();
        }
    }

    long sessionExpireTime() {
        return sessionStart + TimeBucket.MAX_SESSION_DURATION;
    }
}
