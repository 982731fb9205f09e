/*
 * Checks that the consumer interceptor creates and starts a monitoring interceptor only on the
 * first update with a cluster id, reports a consumed record with the right arguments, returns the
 * batch unchanged and shuts down on close.
 */
package io.confluent.monitoring.clients.interceptor;

import io.confluent.monitoring.record.Monitoring.ClientType;

import java.time.Clock;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.record.TimestampType;
import org.easymock.EasyMock;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.junit.Assert.assertSame;

/**
 * The class is prepared so PowerMock can mock its static create.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest(value = MonitoringInterceptor.class)
public class MonitoringConsumerInterceptorTest {

    @Test
    public void testConsumedRecordsAreRecordedOnceClusterIdIsKnown() {
        final Map<String, Object> configs = new HashMap<>();
        configs.put("client.id", "Test Client");
        configs.put("group.id", "Test Group");
        final long timestamp = System.currentTimeMillis() - 1000;

        MonitoringInterceptor interceptor = PowerMock.createMock(MonitoringInterceptor.class);
        PowerMock.mockStatic(MonitoringInterceptor.class);
        // Each expected call may happen only once, so a second create or start would fail the
        // test.
        EasyMock.expect(MonitoringInterceptor.create(EasyMock.eq(ClientType.CONSUMER), EasyMock.eq("Test Cluster"),
            EasyMock.eq("Test Group"), EasyMock.eq(configs), EasyMock.anyObject(Clock.class))).andReturn(interceptor);
        // The latency expectation holds because the record is stamped a second before the real
        // clock the interceptor reads.
        interceptor.start();
        // a null key counts no bytes
        interceptor.recordMessageMetric(EasyMock.eq("test"), EasyMock.eq(0), EasyMock.eq(timestamp),
            EasyMock.eq(5L), EasyMock.eq(123L), EasyMock.geq(1000L));
        interceptor.shutdown();
        PowerMock.replayAll();

        MonitoringConsumerInterceptor<String, String> consumerInterceptor = new MonitoringConsumerInterceptor<>();
        consumerInterceptor.configure(configs);
        // The null id creates nothing, the second update creates and starts the interceptor, and
        // the third is ignored.
        consumerInterceptor.onUpdate(new ClusterResource(null));
        consumerInterceptor.onUpdate(new ClusterResource("Test Cluster"));
        consumerInterceptor.onUpdate(new ClusterResource("Test Cluster"));
        // The record has checksum 123, key size -1 with a null key, and value size 5.
        ConsumerRecords<String, String> records = new ConsumerRecords<>(Collections.singletonMap(
            new TopicPartition("test", 0),
            Collections.singletonList(new ConsumerRecord<String, String>(
                "test", 0, 0L, timestamp, TimestampType.CREATE_TIME, 123L, -1, 5, null, "value"))));
        assertSame(records, consumerInterceptor.onConsume(records));
        consumerInterceptor.close();

        // Fails if any expected call did not happen.
        PowerMock.verifyAll();
    }
}
