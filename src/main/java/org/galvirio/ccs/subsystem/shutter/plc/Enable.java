/*
 * Holds no fields of its own, so on the wire it is only the sequence int that MsgToCCS reads and
 * writes.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * The PLC has been enabled.
 */
public class Enable extends MsgToCCS {

    public Enable(final int sequence) {
        super(sequence);
    }

    public Enable(final ByteBuffer data) {
        super(data);
    }

    @Override
    public String toString() {
        return "Enable{" + super.toString() + '}';
    }
}
