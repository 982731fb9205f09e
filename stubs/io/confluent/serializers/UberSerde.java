// Stand-in for the maker's serializers library, which no registry serves: only what this project calls.
package io.confluent.serializers;

public interface UberSerde<T> {

    byte[] serialize(T value);

    T deserialize(byte[] bytes);
}
