/*
 * Carries a bus ChangeAxisEnable request to the PLC as a length-prefixed axis name followed by the
 * enable flag.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;

/**
 * Asks the PLC to enable or disable one axis.
 */
public class ChangeAxisEnablePLC extends BusRequestPLC<ChangeAxisEnable> {

    public ChangeAxisEnablePLC(final ChangeAxisEnable req) {
        super(req);
    }

    public ChangeAxisEnablePLC(final ByteBuffer data) {
        // Java evaluates arguments left to right, so the name is read before the flag, the order
        // in which encode writes them.
        super(new ChangeAxisEnable(getString(data), Tools.getBoolean(data)));
    }

    @Override
    public void encode(final ByteBuffer data) {
        putString(data, getStatusBusMessage().getAxisName());
        Tools.putBoolean(data, getStatusBusMessage().isEnabled());
    }
}
