/*
 * Links a Kafka consumer to a MonitoringInterceptor. configure keeps the client configs. The first
 * cluster update that carries a cluster id creates and starts the interceptor from those configs.
 * Each polled batch is then reported record by record and returned unchanged. Batches polled
 * before that update pass through unreported, and close shuts the interceptor down if one was
 * created.
 */
package io.confluent.monitoring.clients.interceptor;

import io.confluent.monitoring.record.Monitoring.ClientType;

import java.time.Clock;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.ClusterResourceListener;
import org.apache.kafka.common.TopicPartition;

/**
 * The consumer interceptor, named in a consumer's {@code interceptor.classes}: it registers the
 * metrics of every message the consumer reads with a {@link MonitoringInterceptor}, started once the
 * cluster id is known.
 */
public class MonitoringConsumerInterceptor<K, V> implements ConsumerInterceptor<K, V>, ClusterResourceListener {

    private final Clock clock = Clock.systemUTC();
    private Map<String, ?> configs;
    /**
     * Volatile because onConsume reads it on the consumer thread without the lock that onUpdate
     * and close take.
     */
    private volatile MonitoringInterceptor interceptor;

    @Override
    public void configure(Map<String, ?> configs) {
        this.configs = configs;
    }

    @Override
    public synchronized void onUpdate(ClusterResource clusterResource) {
        // configure must have run first, since configs is read here. The null check on interceptor
        // means repeated updates create nothing more.
        if (interceptor == null && clusterResource.clusterId() != null) {
            interceptor = MonitoringInterceptor.create(ClientType.CONSUMER, clusterResource.clusterId(),
                Objects.toString(configs.get(ConsumerConfig.GROUP_ID_CONFIG), ""), configs, clock);
            interceptor.start();
        }
    }

    @Override
    public ConsumerRecords<K, V> onConsume(ConsumerRecords<K, V> records) {
        // Read once, so the null check and the loop see the same instance.
        MonitoringInterceptor interceptor = this.interceptor;
        if (interceptor != null) {
            // One time per batch. A record stamped in the future gives a negative latency, which
            // the buckets clamp to 0.
            long now = clock.millis();
            for (ConsumerRecord<K, V> record : records) {
                // a null key or value has a serialized size of -1
                int bytes = Math.max(record.serializedKeySize(), 0) + Math.max(record.serializedValueSize(), 0);
                interceptor.recordMessageMetric(record.topic(), record.partition(), record.timestamp(), bytes,
                    record.checksum(), now - record.timestamp());
            }
        }
        return records;
    }

    @Override
    public void onCommit(Map<TopicPartition, OffsetAndMetadata> offsets) {
    }

    @Override
    public synchronized void close() {
        if (interceptor != null) {
            interceptor.shutdown();
        }
    }
}
