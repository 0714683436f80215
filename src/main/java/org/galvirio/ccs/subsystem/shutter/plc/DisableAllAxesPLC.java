package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;

/**
 * Asks the PLC to disable all axes.
 */
public class DisableAllAxesPLC extends BusRequestPLC<DisableAllAxes> {

    public DisableAllAxesPLC(final DisableAllAxes req) {
        super(req);
    }

    /**
     * @param data the raw data, which holds nothing for this message.
     */
    public DisableAllAxesPLC(final ByteBuffer data) {
        super(new DisableAllAxes());
    }
}
