package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * Asks the PLC to reset its state machine.
 */
public class Reset extends MsgToPLC {

    private final double time;

    /**
     * @param time the CCS clock at the reset, in seconds, so that the PLC can tell resets apart.
     */
    public Reset(final double time) {
        this.time = time;
    }

    public Reset(final ByteBuffer data) {
        time = data.getDouble();
    }

    @Override
    public void encode(final ByteBuffer data) {
        data.putDouble(time);
    }

    @Override
    public String toString() {
        return "Reset{time=" + time + '}';
    }
}
