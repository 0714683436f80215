/*
 * Carries a bus MoveAxisAbsolute request to the PLC as the axis name, then the target position and
 * the speed as doubles.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;

/**
 * Asks the PLC to move one axis to a position at a speed.
 */
public class MoveAxisAbsolutePLC extends BusRequestPLC<MoveAxisAbsolute> {

    public MoveAxisAbsolutePLC(final MoveAxisAbsolute req) {
        super(req);
    }

    public MoveAxisAbsolutePLC(final ByteBuffer data) {
        // Left-to-right argument evaluation makes the first double read the position and the
        // second the speed, matching encode.
        super(new MoveAxisAbsolute(getString(data), data.getDouble(), data.getDouble()));
    }

    @Override
    public void encode(final ByteBuffer data) {
        final MoveAxisAbsolute req = getStatusBusMessage();
        putString(data, req.getAxisName());
        data.putDouble(req.getPosition());
        data.putDouble(req.getSpeed());
    }
}
