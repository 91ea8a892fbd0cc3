/*
 * Wraps a non-null byte array as a Glide Resource whose size is the array length; recycle releases
 * nothing, so get keeps returning the same array afterwards.
 */
package app.image.bytes;

import com.bumptech.glide.load.engine.Resource;

import java.util.Objects;

public final class ByteArrayResource implements Resource<byte[]> {

    public final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = Objects.requireNonNull(bytes, "Argument must not be null");
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

}
