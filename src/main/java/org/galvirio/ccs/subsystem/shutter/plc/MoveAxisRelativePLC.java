/*
 * Carries a bus MoveAxisRelative request to the PLC as the axis name, the distance as a double and
 * the move time as a long in the form that Tools.toDcDuration produces. The decoding constructor
 * reads these back in the same order and converts the long with Tools.fromDcDuration.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;

/**
 * Asks the PLC to move one axis by a distance in a given time.
 */
public class MoveAxisRelativePLC extends BusRequestPLC<MoveAxisRelative> {

    public MoveAxisRelativePLC(final MoveAxisRelative req) {
        super(req);
    }

    public MoveAxisRelativePLC(final ByteBuffer data) {
        super(new MoveAxisRelative(getString(data), data.getDouble(), Tools.fromDcDuration(data.getLong())));
    }

    @Override
    public void encode(final ByteBuffer data) {
        final MoveAxisRelative req = getStatusBusMessage();
        putString(data, req.getAxisName());
        data.putDouble(req.getDistance());
        data.putLong(Tools.toDcDuration(req.getTime()));
    }
}
