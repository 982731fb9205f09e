/*
 * Tests a metrics interceptor by giving it an EasyMock KafkaProducer and a test clock, capturing
 * every record handed to send() and decoding it back into a MonitoringMessage so counts, sequence
 * numbers, session names and shutdown flags can be checked. Each test follows one order: record
 * expectations on the producer (partitionsFor, send, close), call replay(), build the interceptor,
 * and start it or put it into publishing state by hand. It then records metrics, calls shutdown()
 * or publishMetrics(), calls verify() on the mock, and inspects the captured records. The shared
 * checks, verifyPublishedMetrics and verifyMessagesInSessions, read only the captured list, so a
 * record counts even when its send was made to fail.
 */
package io.confluent.monitoring.clients.interceptor;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;

import io.confluent.monitoring.common.TimeBucket;
import io.confluent.monitoring.record.Monitoring;
import io.confluent.monitoring.record.Monitoring.MessageType;
import io.confluent.monitoring.record.Monitoring.MonitoringMessage;
import io.confluent.serializers.ProtoSerde;
import io.confluent.serializers.UberSerde;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import junit.framework.AssertionFailedError;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.clients.producer.internals.FutureRecordMetadata;
import org.apache.kafka.clients.producer.internals.ProduceRequestResult;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.utils.Time;
import org.easymock.EasyMock;
import org.easymock.IAnswer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * TODO: add a "client" simulation by adding a consumer interceptor and having it register message
 * metrics with the interceptor.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(value = MonitoringInterceptor.class)
public class MonitoringInterceptorTest {
    /**
     * Publish interval given to the interceptor; tests that sleep 1000 or 1500 ms use it to expect
     * at least two or three publishes respectively.
     */
    private static final long PUBLISH_PERIOD = 500; // milliseconds
    /**
     * Window width comes from TimeBucket so that timestamps written as multiples of SAMPLE_PERIOD
     * land in separate windows, e.g. 0, SAMPLE_PERIOD and 3 * SAMPLE_PERIOD give three windows.
     */
    private static final long SAMPLE_PERIOD = TimeBucket.SIZE; // milliseconds

    /**
     * verifyPublishedMetrics requires this value in every decoded message, and setUp puts it in
     * configs so the default interceptor is built with it.
     */
    private static final String CLIENT_ID = "Test Client";
    private static final String CLUSTER_ID = "Test Cluster";
    private static final String GROUP_ID = "Test Group";
    private static final Monitoring.ClientType CLIENT_TYPE = Monitoring.ClientType.CONSUMER;

    /**
     * Default partition that most tests record against; its topic "test" is shared with the
     * partitions 1 and 2 used in the multi-partition test.
     */
    private final TopicPartition topicPartition = new TopicPartition("test", 0);

    /**
     * Config map read by createMonitoringInterceptor(); it must hold "client.id", because that
     * value is dereferenced without a null check.
     */
    private final Map<String, Object> configs = new HashMap<>();

    /**
     * Mock in place of the producer that writes monitoring messages; until replay() calls on it
     * record expectations, and verify() afterwards fails if an expected call never happened.
     */
    private KafkaProducer<byte[], byte[]> monitoringProducer;

    private MockClock mockClock;

    private MonitoringInterceptor interceptor;

    /**
     * Filled by the mocked send(), including a record whose send is made to throw; copy-on-write
     * because in the sleeping tests sends arrive from a thread other than the test thread while
     * assertions iterate the list.
     */
    private List<ProducerRecord<String, byte[]>> sent = new CopyOnWriteArrayList<>();

    /**
     * The same serde instance serializes messages inside the interceptor and deserializes the
     * captured bytes in the checks, so both sides agree on the format.
     */
    private UberSerde<MonitoringMessage> monitoringMessageUberSerde =
        new ProtoSerde<>(Monitoring.MonitoringMessage.getDefaultInstance());

    @Before
    public void setUp() throws Exception {
        // Only client.id is read by the helper; bootstrap.servers is set for completeness of a
        // producer-style config.
        configs.put("client.id", CLIENT_ID);
        configs.put("bootstrap.servers", "bootstrap");

        // Unchecked cast because EasyMock returns the raw KafkaProducer type; the mock has no
        // expectations until a test records them.
        monitoringProducer = (KafkaProducer<byte[], byte[]>) EasyMock.createMock(KafkaProducer.class);

        mockClock = new MockClock();
    }

    /**
     * Default variant that builds from the fields' configs filled in setUp.
     */
    private MonitoringInterceptor createMonitoringInterceptor() {
        return createMonitoringInterceptor(configs);
    }

    /**
     * Calls the constructor directly instead of the create() factory, so the mock producer, the
     * shared serde and the test clock are injected.
     */
    private MonitoringInterceptor createMonitoringInterceptor(final Map<String, ?> configs) {
        // The configured client id is used twice, inside the base message and as a separate
        // constructor argument, which is what testPreferInterceptorClientIdConfig relies on.
        final String configgedClientId = configs.get("client.id").toString();

        return new MonitoringInterceptor(
            MonitoringInterceptor.getBaseMonitoringMessage(
                CLIENT_TYPE,
                CLUSTER_ID,
                GROUP_ID,
                configgedClientId),
            monitoringProducer,
            monitoringMessageUberSerde,
            "_confluent-monitoring",
            SAMPLE_PERIOD,
            PUBLISH_PERIOD,
            10,
            configgedClientId,
            mockClock
        );
    }

    /**
     * An empty config has no client.id, and the factory is expected to reject it with
     * ConfigException.
     */
    @Test(expected = ConfigException.class)
    public void testCreateWithoutClientIdFails() {
        // Replayed with no expectations, so any producer call made during the failed creation
        // would itself raise an error.
        replay(monitoringProducer);

        interceptor = MonitoringInterceptor.create(
            CLIENT_TYPE,
            CLUSTER_ID,
            GROUP_ID,
            new HashMap<String, Object>(),
            mockClock
        );
    }

    @Test
    public void testPreferInterceptorClientIdConfig() throws InvalidProtocolBufferException {
        final String otherClientId = "other-client";

        // One send() expectation with anyTimes() plus exactly one close(), since the test ends
        // with shutdown().
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        // A separate map with a different client id, so a pass proves the value came from this
        // config rather than from CLIENT_ID in setUp.
        Map<String, Object> otherConfigs = new HashMap<>();
        otherConfigs.put("client.id", otherClientId);
        otherConfigs.put("bootstrap.servers", "bootstraps");

        interceptor = createMonitoringInterceptor(otherConfigs);

        // start() must come before recordMessageMetric, or IllegalStateException is thrown as
        // testRecordBeforeStartFails shows.
        interceptor.start();

        interceptor.recordMessageMetric(
            topicPartition.topic(),
            topicPartition.partition(),
            0, 100, 10, 100
        );

        interceptor.shutdown();

        // Fails if close() was never called during shutdown().
        verify(monitoringProducer);

        // Verify that the client ID matches the interceptor config and not the producer config
        for (ProducerRecord<String, byte[]> record : sent) {
            // Checked over every captured record, so any message carrying the default client id
            // would fail the test.
            MonitoringMessage monitoringMessage = monitoringMessageUberSerde.deserialize(record.value());
            assertEquals("Invalid client ID in published monitoring message",
                otherClientId, monitoringMessage.getClientId());
        }
    }

    @Test(expected = IllegalStateException.class)
    public void testRecordBeforeStartFails() {
        replay(monitoringProducer);

        // Built but never started, so recording must throw IllegalStateException.
        interceptor = createMonitoringInterceptor();

        interceptor.recordMessageMetric("test", 0, 0, 0, 0, 0);
    }

    @Test(expected = IllegalStateException.class)
    public void testStartAfterShutdownFails() {
        // close() is expected once because the first shutdown() closes the producer before the
        // second start() is attempted.
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();
        interceptor.shutdown();

        // A shut-down interceptor cannot be restarted; this call must throw IllegalStateException.
        interceptor.start();
    }

    @Test
    public void testPartitioningOfMetricData() throws InvalidProtocolBufferException {
        // partitionsFor reports 10 partitions for the monitoring topic.
        expectMonitoringProducerSendMetrics(false, 10);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // Three windows (0, 1 and 3 sample periods) give three messages, each with a null
        // partition even though partitions are known, so choosing a partition is left to the
        // producer.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), SAMPLE_PERIOD, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 3 * SAMPLE_PERIOD, 10, 10, 10);

        interceptor.shutdown();

        verify(monitoringProducer);
        assertEquals(3, sent.size());

        // Verify that the partitions are set to null
        for (ProducerRecord<String, byte[]> record : sent) {
            // A null partition in ProducerRecord means the producer picks the partition.
            assertEquals(null, record.partition());
        }
    }

    @Test
    public void testRecordAfterStartPublishesMetrics() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // One valid metric with timestamp 0; shutdown() is expected to flush it before the
        // producer is closed.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 100, 10, 100);
        interceptor.shutdown();

        verify(monitoringProducer);
        // Total count 1 for the one partition, with the shutdown flag set on its highest sequence
        // number.
        verifyPublishedMetricsSameTopicPartition(topicPartition, 1L, true);
    }

    @Test
    public void testStartShutdownWithoutRecordDoesNotPublishToMonitoringTopic() {
        // No send() expectation at all: an unexpected send() call on the replayed mock would
        // throw.
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();
        interceptor.shutdown();

        verify(monitoringProducer);
        // Without any recorded metric nothing is published, not even a heartbeat.
        assertEquals(0, sent.size());
    }

    @Test
    public void testPublishHeartbeatMessagesForKnownTopicPartition()
        throws InvalidProtocolBufferException, InterruptedException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // Registers the partition once, so later publishes have a known topic-partition to send
        // heartbeats for.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), SAMPLE_PERIOD, 10, 10, 10);

        // 1500 ms at a 500 ms publish period leaves room for at least three sends.
        Thread.sleep(1500);
        interceptor.shutdown();

        verify(monitoringProducer);

        assertTrue(sent.size() >= 3);

        // Heartbeats carry count 0 (checked in verifyPublishedMetrics), so the summed count stays
        // 1 despite three or more messages.
        verifyPublishedMetricsSameTopicPartition(topicPartition, 1L, true);
    }

    @Test(expected = IllegalStateException.class)
    public void testRecordAfterShutdownFails() {
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();
        interceptor.shutdown();

        interceptor.recordMessageMetric("test", 0, 0, 100, 10, 100);
    }

    @Test
    public void testRecordToInvalidTimestampDoesNotRecordMetric() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);
        // Clock fixed at a nonzero time before start(), and both metrics use timestamp -1.
        mockClock.setCurrentTimeMillis(1496896413000L);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // Two topics, each with a -1 timestamp; neither is expected to add to the published count.
        interceptor.recordMessageMetric("test1", 0, -1, 100, 10, 100);
        interceptor.recordMessageMetric("test2", 0, -1, 100, 10, 100);

        interceptor.shutdown();

        verify(monitoringProducer);

        Map<TopicPartition, Long> recordedMetrics = new HashMap<>();
        recordedMetrics.put(new TopicPartition("test1", 0),  0L);
        recordedMetrics.put(new TopicPartition("test2", 0),  0L);
        // Both topics are still expected to appear in published messages, each with a summed count
        // of 0.
        verifyPublishedMetrics(recordedMetrics, true);

        // Assertions on the interceptor's per-topic invalid counters: 0 for test1 and 1 for test2.
        assertEquals(0, interceptor.invalid.get("test1").get());
        assertEquals(1, interceptor.invalid.get("test2").get());
    }

    @Test
    public void testRecordMetricWithInvalidLatencyRecordsMetric() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // A negative latency (-10) is still counted: the expected total is 1.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 100, 10, -10);

        interceptor.shutdown();
        verify(monitoringProducer);
        verifyPublishedMetricsSameTopicPartition(topicPartition, 1L, true);
    }

    @Test
    public void testRecordMetricsWithInvalidBytesRecordsMetric() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // A negative byte size (-10) is still counted: the expected total is 1.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, -10, 10, 10);

        interceptor.shutdown();
        verify(monitoringProducer);
        verifyPublishedMetricsSameTopicPartition(topicPartition, 1L, true);
    }

    @Test
    public void testRecordMultipleWindowsPublishesMultipleMonitoringMessages() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // Timestamps 0, SAMPLE_PERIOD and 3 * SAMPLE_PERIOD fall into three distinct windows, with
        // window 2 left empty.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), SAMPLE_PERIOD, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 3 * SAMPLE_PERIOD, 10, 10, 10);

        interceptor.shutdown();
        verify(monitoringProducer);
        // One message for each non-empty window, with the summed count 3 across them.
        assertEquals(3, sent.size());
        verifyPublishedMetricsSameTopicPartition(topicPartition, 3L, true);
    }

    @Test
    public void testRecordMultiplePartitionsPublishesMultipleMonitoringMessages() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // Same window, three partitions of "test": each partition gets its own message with count
        // 1.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        interceptor.recordMessageMetric("test", 1, 0, 10, 10, 10);
        interceptor.recordMessageMetric("test", 2, 0, 10, 10, 10);

        interceptor.shutdown();
        verify(monitoringProducer);
        assertEquals(3, sent.size());

        Map<TopicPartition, Long> recordedMetrics = new HashMap<>();
        recordedMetrics.put(topicPartition, 1L);
        recordedMetrics.put(new TopicPartition("test", 1),  1L);
        recordedMetrics.put(new TopicPartition("test", 2),  1L);
        verifyPublishedMetrics(recordedMetrics, true);
    }

    @Test
    public void testRecordMultipleTopicsPublishesMultipleMonitoringMessages() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // Same window and partition number, three topics: three messages, each with count 1.
        interceptor.recordMessageMetric("test1", 0, 0, 10, 10, 10);
        interceptor.recordMessageMetric("test2", 0, 0, 10, 10, 10);
        interceptor.recordMessageMetric("test3", 0, 0, 10, 10, 10);

        interceptor.shutdown();
        verify(monitoringProducer);
        assertEquals(3, sent.size());

        Map<TopicPartition, Long> recordedMetrics = new HashMap<>();
        recordedMetrics.put(new TopicPartition("test1", 0),  1L);
        recordedMetrics.put(new TopicPartition("test2", 0),  1L);
        recordedMetrics.put(new TopicPartition("test3", 0),  1L);
        verifyPublishedMetrics(recordedMetrics, true);
    }

    @Test
    public void testRecordSameTopicPartitionWindowPublishesOneMonitoringMessages() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // Timestamps 0, 1 and 2 ms fall into one window here, so the three metrics are merged.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 1, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 2, 10, 10, 10);

        interceptor.shutdown();
        verify(monitoringProducer);
        // A single message whose count is 3 rather than three separate messages.
        assertEquals(1, sent.size());

        verifyPublishedMetricsSameTopicPartition(topicPartition, 3L, true);
    }

    @Test
    public void testPublishBeforeShutdownMultipleWindows() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        // close() is allowed any number of times, including zero, because verify() runs before
        // shutdown() and so before close().
        monitoringProducer.close();
        EasyMock.expectLastCall().anyTimes();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        // Windows 0, 100, 2 and 10 sample periods, recorded out of order, are each expected to be
        // published before shutdown.
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 100 * SAMPLE_PERIOD, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 2 * SAMPLE_PERIOD, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 10 * SAMPLE_PERIOD, 10, 10, 10);

        try {
            // Waits two publish periods so the background publishing sends the four windows while
            // the interceptor is still running.
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            throw new AssertionFailedError("Did not finishing waiting for publish");
        }

        verify(monitoringProducer);
        assertTrue(sent.size() >= 4);
        // Shutdown flags are not checked (false) because shutdown() has not been called yet.
        verifyPublishedMetricsSameTopicPartition(topicPartition, 4L, false);

        interceptor.shutdown();
    }

    @Test
    public void testProducerSendFailureDoesNotStopPublishing() throws InvalidProtocolBufferException {
        final int count = 10;

        // The first send() throws an IOException after its record has been captured.
        expectMonitoringProducerSendMetrics(true);
        expectMonitoringProducerClose();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        try {
            for (int i = 0; i < count; ++i) {
                // One window per iteration, with a one-second pause so each window is published
                // before the next is recorded: 10 windows over about 10 seconds.
                interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), i * SAMPLE_PERIOD, 10, 10, 10);
                Thread.sleep(1000);
            }
        } catch (InterruptedException ie) {
            throw new AssertionFailedError("Did not finish waiting for publish");
        }

        interceptor.shutdown();
        verify(monitoringProducer);
        // At least one message per window must reach send(), which shows publishing went on after
        // the injected failure.
        assertTrue(count <= sent.size());

        // The expected total is 10 even though the first send failed, because the checks read the
        // captured list, which keeps that record.
        verifyPublishedMetricsSameTopicPartition(topicPartition, new Long(count), true);
    }

    @Test
    public void testHeartbeatMessage() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        // close() is allowed any number of times because verify() runs before shutdown().
        monitoringProducer.close();
        EasyMock.expectLastCall().anyTimes();

        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        interceptor.start();

        // starts MonitoringInterceptor with a message
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);

        try {
            // Three publish periods, enough for the metric message and at least one heartbeat.
            Thread.sleep(1500);
        } catch (InterruptedException ie) {
            throw new AssertionFailedError("Did not finishing waiting for publish");
        }

        verify(monitoringProducer);
        assertTrue(sent.size() >= 2);

        // The second captured record must be a heartbeat: type HEARTBEAT, window 0, a positive
        // sample period and count 0.
        ProducerRecord<String, byte[]> record = sent.get(1);
        MonitoringMessage monitoringMessage = monitoringMessageUberSerde.deserialize(record.value());
        assertEquals(MessageType.HEARTBEAT, monitoringMessage.getType());
        assertEquals(0L, monitoringMessage.getWindow());
        assertTrue(monitoringMessage.getSamplePeriod() > 0);
        assertEquals(0, monitoringMessage.getCount());

        interceptor.shutdown();
    }

    // Test scenario for new session, metric publish, expire after max session duration.

    @Test
    public void testMultipleSessions() throws InvalidProtocolBufferException {
        // Session tests never call start() or shutdown(), so no close() is expected; publishing is
        // driven synchronously through publishMetrics() and the test clock.
        expectMonitoringProducerSendMetrics(false);
        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();

        mockClock.setCurrentTimeMillis(0);
        // Sets the publishing flag and opens a session directly, doing by hand what start() would
        // do, so no background publishing thread affects the timing.
        interceptor.publishing = true;
        interceptor.startNewSession();
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        interceptor.publishMetrics();
        // Session opened at time 0 expires at MAX_SESSION_DURATION.
        assertEquals(interceptor.sessionExpireTime(), TimeBucket.MAX_SESSION_DURATION);

        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), SAMPLE_PERIOD, 10, 10, 10);
        // Moving the clock to the expiry time makes the next publish close this session and open
        // one ending at twice the duration.
        mockClock.setCurrentTimeMillis(TimeBucket.MAX_SESSION_DURATION);
        interceptor.publishMetrics();
        assertEquals(interceptor.sessionExpireTime(), TimeBucket.MAX_SESSION_DURATION * 2);

        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), SAMPLE_PERIOD, 10, 10, 10);
        mockClock.setCurrentTimeMillis(TimeBucket.MAX_SESSION_DURATION * 2);
        interceptor.publishMetrics();
        assertEquals(interceptor.sessionExpireTime(), TimeBucket.MAX_SESSION_DURATION * 3);
        // A second publish at the same clock time, with nothing newly recorded and the session not
        // yet expired.
        interceptor.publishMetrics();

        // Reaching the third expiry time rolls over once more, to a session ending at four times
        // the duration.
        mockClock.setCurrentTimeMillis(TimeBucket.MAX_SESSION_DURATION * 3);
        interceptor.publishMetrics();
        assertEquals(interceptor.sessionExpireTime(), TimeBucket.MAX_SESSION_DURATION * 4);
        verify(monitoringProducer);

        // Expected values are distinct sequence numbers per session, not metric counts: 3 means
        // sequences 0, 1 and 2, with the shutdown flag on 2.
        List<Map<TopicPartition, Long>> recordedMessages = new ArrayList<>();
        recordedMessages.add(ImmutableMap.of(topicPartition, 3L));
        recordedMessages.add(ImmutableMap.of(topicPartition, 2L));
        recordedMessages.add(ImmutableMap.of(topicPartition, 2L));
        // true: the third session must also end with a shutdown flag, because the final publish
        // rolled it over.
        verifyMessagesInSessions(recordedMessages, true);
    }

    @Test
    public void testMultipleTopicPartitionsInSessions() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();

        mockClock.setCurrentTimeMillis(0);
        interceptor.publishing = true;
        interceptor.startNewSession();
        // Expiry is set by startNewSession() alone, before any publish.
        assertEquals(interceptor.sessionExpireTime(), TimeBucket.MAX_SESSION_DURATION);
        interceptor.recordMessageMetric("test1", 1, 0, 10, 10, 10);
        interceptor.recordMessageMetric("test2", 1, 0, 10, 10, 10);
        interceptor.publishMetrics();

        // At the expiry time both partitions close the first session, each with sequences 0 and 1
        // and the shutdown flag on 1.
        mockClock.setCurrentTimeMillis(TimeBucket.MAX_SESSION_DURATION);
        interceptor.publishMetrics();
        assertEquals(interceptor.sessionExpireTime(), TimeBucket.MAX_SESSION_DURATION * 2);

        // Publish in the second session, where each partition is expected to get exactly one
        // sequence (0).
        interceptor.publishMetrics();
        verify(monitoringProducer);

        List<Map<TopicPartition, Long>> recordedMessages = new ArrayList<>();
        recordedMessages.add(ImmutableMap.of(new TopicPartition("test1", 1), 2L,
            new TopicPartition("test2", 1), 2L));
        recordedMessages.add(ImmutableMap.of(new TopicPartition("test1", 1), 1L,
            new TopicPartition("test2", 1), 1L));
        // false: the second session has not expired, so no shutdown flag is allowed in it.
        verifyMessagesInSessions(recordedMessages, false);
    }

    @Test
    public void testNoSessionExpire() throws InvalidProtocolBufferException {
        expectMonitoringProducerSendMetrics(false);
        replay(monitoringProducer);

        interceptor = createMonitoringInterceptor();
        mockClock.setCurrentTimeMillis(0);
        interceptor.publishing = true;
        interceptor.startNewSession();
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);

        // Clock times 1000, 2000 and 3000 ms all stay below the expiry, as the assertion below
        // confirms, so every message belongs to one session.
        mockClock.setCurrentTimeMillis(1000);
        interceptor.publishMetrics();
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);
        interceptor.recordMessageMetric("test2", 1, 0, 10, 10, 10);

        mockClock.setCurrentTimeMillis(2000);
        interceptor.publishMetrics();
        interceptor.recordMessageMetric(topicPartition.topic(), topicPartition.partition(), 0, 10, 10, 10);

        mockClock.setCurrentTimeMillis(3000);
        interceptor.publishMetrics();
        // Expiry is unchanged at MAX_SESSION_DURATION, meaning no rollover happened.
        assertEquals(interceptor.sessionExpireTime(), TimeBucket.MAX_SESSION_DURATION);
        verify(monitoringProducer);

        List<Map<TopicPartition, Long>> recordedMessages = new ArrayList<>();
        // Three sequences for the default partition and two for test2 within the single session.
        recordedMessages.add(ImmutableMap.of(topicPartition, 3L,
            new TopicPartition("test2", 1), 2L));
        verifyMessagesInSessions(recordedMessages, false);
    }

    /**
     * Verify monitoring messages from a list of sessions sent
     * @param allRecordedMessages A list of message metrics from multiple sessions
     * @param expectLastSessionShutdown true if we expect the last session to end with shutdown message with sequence
     *                                  number that is 1 less than the total number of messages for a topic-partition
     */
    private void verifyMessagesInSessions(
            List<Map<TopicPartition, Long>> allRecordedMessages, boolean expectLastSessionShutdown) {
        // Sessions are split wherever the session string changes between consecutive captured
        // records, so records must arrive grouped by session.
        String curSession = null;
        Set<String> prevSessions = new HashSet<>();

        List<Map<TopicPartition, Set<Long>>> allPublishedMessages = new ArrayList<>();
        List<Map<TopicPartition, Long>> allShutdownSeqs = new ArrayList<>();
        Map<TopicPartition, Set<Long>> publishedSeqMap = null;
        Map<TopicPartition, Long> shutdownFlagMap = null;

        // Make sure each session has unique session name, and there is no repeating sequence number
        for (ProducerRecord<String, byte[]> record : sent) {
            // Each captured record is decoded with the same serde the interceptor used to encode
            // it.
            MonitoringMessage monitoringMessage = monitoringMessageUberSerde.deserialize(record.value());
            TopicPartition tp = new TopicPartition(monitoringMessage.getTopic(), monitoringMessage.getPartition());
            assertNotNull("Session is null", monitoringMessage.getSession());
            // A change of session starts fresh per-session maps; the set of earlier names rejects
            // a session that reappears after another one, e.g. A, B, A.
            if (curSession == null || !curSession.equals(monitoringMessage.getSession())) {
                curSession = monitoringMessage.getSession();
                assertTrue("Duplicated session", prevSessions.add(curSession));
                publishedSeqMap = new HashMap<>();
                shutdownFlagMap = new HashMap<>();
                allPublishedMessages.add(publishedSeqMap);
                allShutdownSeqs.add(shutdownFlagMap);
            }
            Set<Long> publishedSeq = publishedSeqMap.get(tp);
            if (publishedSeq == null) {
                publishedSeq = new HashSet<>();
                publishedSeqMap.put(tp, publishedSeq);
            }
            // Sequence numbers must be unique per topic-partition within one session; a repeat
            // fails here.
            assertTrue("Sequence already received", publishedSeq.add(monitoringMessage.getSequence()));
            // Records the sequence number carrying the shutdown flag so it can be compared with
            // the expected last sequence.
            if (monitoringMessage.getShutdown()) {
                shutdownFlagMap.put(tp, monitoringMessage.getSequence());
            }
        }
        // Compare the sessions of messages we sent to the sessions of messages in the topic
        assertTrue("Sessions mismatch", allPublishedMessages.size() == allRecordedMessages.size()
            && allShutdownSeqs.size() == allRecordedMessages.size());

        // The three lists run in parallel, one entry per session in arrival order; the size check
        // above guarantees they have equal length.
        Iterator<Map<TopicPartition, Set<Long>>> publishedIt = allPublishedMessages.iterator();
        Iterator<Map<TopicPartition, Long>> recordedIt = allRecordedMessages.iterator();
        Iterator<Map<TopicPartition, Long>> shutdownIt = allShutdownSeqs.iterator();
        while (recordedIt.hasNext()) {
            Map<TopicPartition, Long> recordedCountMap = recordedIt.next();
            Map<TopicPartition, Long> shutdownSeqMap = shutdownIt.next();
            publishedSeqMap = publishedIt.next();
            // Each session must cover exactly the expected topic-partitions, no more and no fewer.
            assertEquals("Topic partition mismatch",
                recordedCountMap.size(), publishedSeqMap.size());
            for (Map.Entry<TopicPartition, Long> entry : recordedCountMap.entrySet()) {
                assertTrue("Topic partition missing", publishedSeqMap.containsKey(entry.getKey()));
                long recordedCount = entry.getValue();
                Set<Long> publishedSeq = publishedSeqMap.get(entry.getKey());
                // Compares the number of distinct sequences, not summed metric counts.
                assertEquals("Sequence number mismatch", recordedCount, publishedSeq.size());
                // With the size already matching, requiring each of 0..size-1 proves the sequences
                // are contiguous: {0,1,2} passes, {0,2,3} fails at 1.
                for (long seq = 0; seq < publishedSeq.size(); ++seq) {
                    assertTrue(String.format("Missing sequence number %d", seq), publishedSeq.contains(seq));
                }

                // Every session but the last must end with a shutdown flag on sequence count minus
                // one, e.g. 2 for three sequences; the last session needs one only when
                // expectLastSessionShutdown is true.
                if (recordedIt.hasNext() || expectLastSessionShutdown) {
                    assertTrue("Topic-partition is missing shutdown flag",
                        shutdownSeqMap.containsKey(entry.getKey()));
                    assertEquals("Shutdown flag is set with unexpected sequence number.",
                        recordedCount - 1, shutdownSeqMap.get(entry.getKey()).longValue());
                } else {
                    // When the last session is still open it must carry no shutdown flag for this
                    // partition.
                    assertFalse("Topic-partition has unexpected shutdown flag",
                        shutdownSeqMap.containsKey(entry.getKey()));
                }
            }
        }
    }

    /**
     * Wraps a single expected total in a map for verifyPublishedMetrics.
     */
    private void verifyPublishedMetricsSameTopicPartition(
        TopicPartition tp,
        Long count,
        boolean expectShutdown)
        throws InvalidProtocolBufferException {

        Map<TopicPartition, Long> recordedMetrics = new HashMap<>();
        recordedMetrics.put(tp,  count);
        verifyPublishedMetrics(recordedMetrics, expectShutdown);
    }

    private void verifyPublishedMetrics(Map<TopicPartition, Long> recordedMetrics,
                                        boolean expectShutdown)
        throws InvalidProtocolBufferException {
        // publishedMetrics sums getCount() per topic-partition, seqNumbers collects the sequence
        // numbers seen, and seqNumShutdownFlag records the sequence carrying the shutdown flag.
        Map<TopicPartition, Long> publishedMetrics = new HashMap<>();
        Map<TopicPartition, Set<Long>> seqNumbers = new HashMap<>();
        Map<TopicPartition, Long> seqNumShutdownFlag = new HashMap<>();
        // Reads every captured record, including heartbeats and any record whose send was made to
        // fail.
        for (ProducerRecord<String, byte[]> record : sent) {
            MonitoringMessage monitoringMessage = monitoringMessageUberSerde.deserialize(record.value());
            assertNotNull(monitoringMessage.getClientId());
            // Every message must carry the test's fixed client, group and cluster ids, so tests
            // using other ids cannot use this check.
            assertEquals(CLIENT_ID, monitoringMessage.getClientId());
            assertNotNull(monitoringMessage.getGroup());
            assertEquals(GROUP_ID, monitoringMessage.getGroup());
            assertNotNull(monitoringMessage.getClusterId());
            assertEquals(CLUSTER_ID, monitoringMessage.getClusterId());
            assertTrue(monitoringMessage.getWindow() >= 0);
            assertTrue(monitoringMessage.getSamplePeriod() > 0);
            // Heartbeats are allowed but must carry zero count and zero bytes, so they never
            // change the summed totals.
            if (monitoringMessage.getType() == Monitoring.MessageType.HEARTBEAT) {
              assertEquals(0, monitoringMessage.getCount());
              assertEquals(0, monitoringMessage.getAggregateBytes());
            }
            // Any ERROR-typed message fails the test.
            assertTrue(monitoringMessage.getType() != Monitoring.MessageType.ERROR);

            TopicPartition tp = new TopicPartition(
                monitoringMessage.getTopic(),
                monitoringMessage.getPartition());

            Long count = publishedMetrics.get(tp);
            Set<Long> tpSeqNums = seqNumbers.get(tp);
            // The first message for a partition creates both its count and its sequence set, so
            // the two maps always have the same keys.
            if (count == null) {
                count = new Long(0);
                assertNull(tpSeqNums);
                tpSeqNums = new HashSet<>();
                seqNumbers.put(tp, tpSeqNums);
            }
            count += monitoringMessage.getCount();
            publishedMetrics.put(tp, count);

            // A sequence number repeated for the same partition fails the test; sessions are not
            // told apart here.
            assertFalse(String.format("Repeating sequence number %d", monitoringMessage.getSequence()),
                tpSeqNums.contains(monitoringMessage.getSequence()));
            tpSeqNums.add(monitoringMessage.getSequence());

            // Shutdown flags are checked only when expectShutdown is true, and at most one per
            // partition is allowed.
            if (expectShutdown && monitoringMessage.getShutdown()) {
              assertFalse(String.format("Got more than one monitoring message with shutdown flag set " +
                  "for topic %s, partition %d.", monitoringMessage.getTopic(), monitoringMessage.getPartition()),
                  seqNumShutdownFlag.containsKey(tp));
              seqNumShutdownFlag.put(tp, monitoringMessage.getSequence());
            }
        }

        // Map equality requires the same partitions with the same totals, so a partition published
        // but not expected also fails.
        assertEquals(recordedMetrics, publishedMetrics);
        for (Map.Entry<TopicPartition, Set<Long>> entry: seqNumbers.entrySet()) {
            // As in verifyMessagesInSessions, requiring each of 0..size-1 in a set of that size
            // proves the sequences are contiguous from 0.
            for (long seq = 0; seq < entry.getValue().size(); ++seq) {
                assertTrue(String.format("Missing sequence number %d", seq), entry.getValue().contains(seq));
            }

            // The shutdown flag must sit on the highest sequence, size - 1: for sequences {0,1,2}
            // it must be on 2.
            if (expectShutdown) {
              assertTrue("Topic-partition is missing an monitoring message with shutdown flag",
                  seqNumShutdownFlag.containsKey(entry.getKey()));
              assertEquals("Shutdown flag is set in monitoring message with unexpected sequence number.",
                  entry.getValue().size() - 1, seqNumShutdownFlag.get(entry.getKey()).intValue());
            }
        }
    }

    /**
     * Set expectations on {@link MonitoringInterceptor#monitoringProducer}.{@code send()}; every sent
     * record is collected and its result is completed.
     */
    private void expectMonitoringProducerSendMetrics(final boolean failFirstSend) {
        // Assumes a single partition for the monitoring topic.
        expectMonitoringProducerSendMetrics(failFirstSend, 1);
    }

    private void expectMonitoringProducerSendMetrics(final boolean failFirstSend,
                                                     int numPartitions) {
        // partitionsFor is stubbed before send, and both accept any number of calls.
        expectPartitions(numPartitions);
        expectSend(failFirstSend);
    }

    /**
     * Only the length of the returned list carries information; each entry is a bare PartitionInfo
     * mock with no expectations.
     */
    private void expectPartitions(final int numPartitions) {
        expect(monitoringProducer.partitionsFor(anyObject(String.class))).andAnswer(
            new IAnswer<List<PartitionInfo>>() {
                @Override
                public List<PartitionInfo> answer() throws Throwable {
                    ArrayList<PartitionInfo> partionsInfoList = new ArrayList<>();
                    for (int i = 0; i < numPartitions; i++) {
                        partionsInfoList.add(createMock(PartitionInfo.class));
                    }
                    return partionsInfoList;
                }
            }
        ).anyTimes();
    }

    private void expectSend(final boolean failFirstSend) {
        // Matches any record and callback and allows any number of calls; the callback is never
        // invoked, so completion is seen only through the returned future.
        expect(monitoringProducer.send(anyObject(ProducerRecord.class), anyObject(Callback.class)))
            .andAnswer(
                new IAnswer<Future<RecordMetadata>>() {
                    @Override
                    public Future<RecordMetadata> answer() throws Throwable {
                        // The first argument is the record the interceptor is sending; its value
                        // holds the serialized MonitoringMessage.
                        ProducerRecord<String, byte[]> record =
                            (ProducerRecord<String, byte[]>) EasyMock.getCurrentArguments()[0];

                    /* Need to create the new future for each message to ensure they do not use the
                    same underlying results object */
                    TopicPartition topicPartition =
                        new TopicPartition(record.topic(), 0);
                    // Always partition 0 of the record's topic, whatever partition the record
                    // names, because only completion of the result matters here.
                    ProduceRequestResult result = new ProduceRequestResult(topicPartition);
                    // Zero offsets, timestamps and sizes, with Time.SYSTEM as the clock the future
                    // uses.
                    FutureRecordMetadata future =
                        new FutureRecordMetadata(
                            result,
                            0,
                            0L,
                            0L,
                            0,
                            0,
                            Time.SYSTEM);
                    // Captured before the failure check, so a failed send still appears in the
                    // list the checks read.
                    sent.add(record);

                    // Only the very first send across the whole test fails, and only when
                    // failFirstSend is true.
                    if (sent.size() == 1 && failFirstSend) {
                        throw new IOException("Injected exception");
                    }

                    // Marks the result complete with a null error, so the returned future is
                    // already done when the interceptor gets it.
                    result.set(0, -1, null);
                    result.done();

                    return future;
                    }
                }
            ).anyTimes();
    }

    /**
     * once() means exactly one call: verify() fails if close() never happens, and a second call
     * fails at the moment it is made.
     */
    private void expectMonitoringProducerClose(){
        monitoringProducer.close();
        EasyMock.expectLastCall().once();
    }
}
