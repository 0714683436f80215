/*
 * Tells CCS that the PLC ignored a message, sending the Reason's ordinal as an int after the
 * sequence number.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * The PLC ignored a message sent to it.
 */
public class Ignored extends MsgToCCS {

    /**
     * Why the message was ignored.
     */
    public enum Reason {
        WRONG_STATE
    }

    private final Reason reason;

    public Ignored(final int sequence, final Reason reason) {
        super(sequence);
        this.reason = reason;
    }

    public Ignored(final ByteBuffer data) {
        super(data);
        // The int indexes Reason.values(), so while only WRONG_STATE exists, any value but 0
        // throws ArrayIndexOutOfBoundsException.
        reason = Reason.values()[data.getInt()];
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public void encode(final ByteBuffer data) {
        super.encode(data);
        data.putInt(reason.ordinal());
    }

    @Override
    public String toString() {
        return "Ignored{" + super.toString() + ", reason=" + reason + '}';
    }
}
