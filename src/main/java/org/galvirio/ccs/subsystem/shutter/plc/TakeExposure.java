package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;
import java.time.Duration;

/**
 * Asks the PLC to open the shutter and close it again after the exposure time.
 */
public class TakeExposure extends MsgToPLC {

    private final Duration exposureTime;

    public TakeExposure(final Duration exposureTime) {
        this.exposureTime = exposureTime;
    }

    public TakeExposure(final ByteBuffer data) {
        exposureTime = Tools.fromDcDuration(data.getLong());
    }

    @Override
    public void encode(final ByteBuffer data) {
        data.putLong(Tools.toDcDuration(exposureTime));
    }

    @Override
    public String toString() {
        return "TakeExposure{exposureTime=" + exposureTime + '}';
    }
}
