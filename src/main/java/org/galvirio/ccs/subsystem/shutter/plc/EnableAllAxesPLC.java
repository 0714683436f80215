package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;

/**
 * Asks the PLC to enable all axes.
 */
public class EnableAllAxesPLC extends BusRequestPLC<EnableAllAxes> {

    public EnableAllAxesPLC(final EnableAllAxes req) {
        super(req);
    }

    /**
     * @param data the raw data, which holds nothing for this message.
     */
    public EnableAllAxesPLC(final ByteBuffer data) {
        super(new EnableAllAxes());
    }
}
