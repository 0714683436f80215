package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A message exchanged with the PLC.
 */
public abstract class PLCMsg {

    /**
     * Put the data in this message into a buffer, ready for transmission.
     *
     * @param data the buffer to store the encoded data.
     */
    public abstract void encode(ByteBuffer data);

    /**
     * Strings go on the wire as a length, then the UTF-8 bytes.
     */
    static void putString(final ByteBuffer data, final String s) {
        final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        data.putInt(bytes.length);
        data.put(bytes);
    }

    static String getString(final ByteBuffer data) {
        final byte[] bytes = new byte[data.getInt()];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
