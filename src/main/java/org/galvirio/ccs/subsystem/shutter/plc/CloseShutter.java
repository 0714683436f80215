package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * Asks the PLC to close the shutter.
 */
public class CloseShutter extends MsgToPLC {

    public CloseShutter() {
    }

    /**
     * @param data the raw data, which holds nothing for this message.
     */
    public CloseShutter(final ByteBuffer data) {
    }
}
