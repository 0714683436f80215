package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;

/**
 * Asks the PLC to clear the faults of all axes.
 */
public class ClearAllFaultsPLC extends BusRequestPLC<ClearAllFaults> {

    public ClearAllFaultsPLC(final ClearAllFaults req) {
        super(req);
    }

    /**
     * @param data the raw data, which holds nothing for this message.
     */
    public ClearAllFaultsPLC(final ByteBuffer data) {
        super(new ClearAllFaults());
    }
}
