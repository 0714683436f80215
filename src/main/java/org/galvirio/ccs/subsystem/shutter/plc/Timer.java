package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * The heartbeat sent to the PLC, which acknowledges it.
 */
public class Timer extends MsgToPLC {

    private final int count;

    /**
     * @param count the running count of heartbeats.
     */
    public Timer(final int count) {
        this.count = count;
    }

    public Timer(final ByteBuffer data) {
        count = data.getInt();
    }

    @Override
    public void encode(final ByteBuffer data) {
        data.putInt(count);
    }

    @Override
    public String toString() {
        return "Timer{count=" + count + '}';
    }
}
