package app.image.bytes;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// A DataRewinder that rewinds a ByteBuffer to its start before handing it out.
public final class ByteBufferRewinder implements DataRewinder<ByteBuffer> {

    public static final class Factory implements DataRewinder.Factory<ByteBuffer> {

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            return new ByteBufferRewinder(data);
        }

    }

    /**
     * The same buffer is handed out on every rewind, so all readers share one position.
     */
    public final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void cleanup() {
        // Intentionally empty, we never close a buffer.
    }

    /**
     * Only the position is reset to 0; the limit stays where it was. Calling position through
     * Buffer keeps the call linkable on runtimes where ByteBuffer does not override it.
     */
    @Override
    public ByteBuffer rewindAndGet() {
        // rewinding data
        ((Buffer) buffer).position(0);
        return buffer;
    }

}
