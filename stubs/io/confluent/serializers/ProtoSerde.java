// Stand-in for the maker's serializers library, which no registry serves: only what this project calls.
package io.confluent.serializers;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import org.apache.kafka.common.errors.SerializationException;

public class ProtoSerde<T extends Message> implements UberSerde<T> {

    private final T defaultInstance;

    public ProtoSerde(T defaultInstance) {
        this.defaultInstance = defaultInstance;
    }

    @Override
    public byte[] serialize(T value) {
        return value.toByteArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(byte[] bytes) {
        try {
            return (T) defaultInstance.getParserForType().parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new SerializationException("Invalid " + defaultInstance.getDescriptorForType().getName(), e);
        }
    }
}
