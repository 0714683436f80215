package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * A message from the PLC; each starts with a sequence number.
 */
public abstract class MsgToCCS extends PLCMsg {

    private final int sequence;

    /**
     * @param sequence a sequence number used to sort out-of-order messages.
     */
    protected MsgToCCS(final int sequence) {
        this.sequence = sequence;
    }

    /**
     * @param data the raw data, read from its position on.
     */
    protected MsgToCCS(final ByteBuffer data) {
        sequence = data.getInt();
    }

    @Override
    public void encode(final ByteBuffer data) {
        data.putInt(sequence);
    }

    @Override
    public String toString() {
        return "sequence=" + sequence;
    }
}
