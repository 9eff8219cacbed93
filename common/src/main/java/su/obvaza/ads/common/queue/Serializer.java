/*
 * Turns queue message bodies into byte arrays and back with Java serialization. SneakyThrows lets
 * the IO and class-lookup exceptions pass without being declared.
 */
package su.obvaza.ads.common.queue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

/**
 * Turns the bodies of queue messages into bytes and back with Java serialization.
 */
@UtilityClass
class Serializer {

    @SneakyThrows
    static byte[] serialize(Serializable object) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        // toByteArray runs after the try, so the object stream has been closed and flushed into
        // the buffer.
        return bytes.toByteArray();
    }

    @SneakyThrows
    static Object deserialize(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
