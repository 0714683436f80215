/*
 * Carries a bus ClearAxisFaults request to the PLC. Its only field on the wire is the axis name,
 * written by putString and read back by getString.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;

/**
 * Asks the PLC to clear the faults of one axis.
 */
public class ClearAxisFaultsPLC extends BusRequestPLC<ClearAxisFaults> {

    public ClearAxisFaultsPLC(final ClearAxisFaults req) {
        super(req);
    }

    public ClearAxisFaultsPLC(final ByteBuffer data) {
        super(new ClearAxisFaults(getString(data)));
    }

    @Override
    public void encode(final ByteBuffer data) {
        putString(data, getStatusBusMessage().getAxisName());
    }
}
