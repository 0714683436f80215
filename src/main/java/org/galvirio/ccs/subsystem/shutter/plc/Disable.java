/*
 * Adds no fields and no encode override, so on the wire it is just the sequence int that MsgToCCS
 * reads and writes.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * The PLC has been disabled.
 */
public class Disable extends MsgToCCS {

    public Disable(final int sequence) {
        super(sequence);
    }

    public Disable(final ByteBuffer data) {
        super(data);
    }

    @Override
    public String toString() {
        return "Disable{" + super.toString() + '}';
    }
}
