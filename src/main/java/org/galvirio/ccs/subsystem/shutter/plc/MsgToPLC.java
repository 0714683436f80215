package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * A message to the PLC. These have no header, so one without fields encodes to nothing.
 */
public abstract class MsgToPLC extends PLCMsg {

    @Override
    public void encode(final ByteBuffer data) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{}";
    }
}
