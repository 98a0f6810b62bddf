package ch.elletia.ajoy.storage;

import android.util.Log;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.MapSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Singleton class to serialize/de-serialize aJoy structures to/from a binary form (byte-array).
 */
public class ContentSerializer {

    /**
     * A single Kryo instance is reused. Kryo is not thread-safe, so both public methods are
     * synchronized.
     */
    private final Kryo m_kryo;

    private static final String LOG_TAG = ContentSerializer.class.getSimpleName();
    private static ContentSerializer m_instance = null;

    private ContentSerializer() {
        m_kryo = new Kryo();
        // HashMap is registered with MapSerializer. Bytes written here can only be read back with
        // the same registration, so changing it breaks data written earlier.
        m_kryo.register(HashMap.class, new MapSerializer());
    }

    public static ContentSerializer getInstance() {
        if (m_instance == null) {
            m_instance = new ContentSerializer();
        }
        return m_instance;
    }

    /**
     * Serializes a hash-map into a byte-array.
     * @param map HashMap to be transformed.
     * @return byte-array representing the map or null on error.
     */
    public synchronized byte[] serialize(HashMap<String, Object> map) {
        byte[] serializedMap = null;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            Output output = new Output(byteStream);
            m_kryo.writeObject(output, map);
            output.close();

            // close() flushes Output's buffer into the stream, so the array must be taken after
            // it.
            serializedMap = byteStream.toByteArray();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed to serialize object - " + e.getMessage());
        }

        return serializedMap;
    }

    /**
     * DeSerializes a hash-map from a byte-array.
     * @param byteArray Previously serialized hash-map.
     * @return Transformed hash-map or null on error.
     */
    public synchronized HashMap<String, Object> deserialize(byte[] byteArray) {
        HashMap<String, Object> objMap = null;

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArray);
            Input input = new Input(byteStream);
            // Any failure, including a null array, yields null instead of an exception.
            objMap = m_kryo.readObject(input, HashMap.class);
            input.close();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Failed to deserialize object - " + e.getMessage());
        }

        return objMap;
    }
}
