package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * Asks the PLC to go to the production configuration.
 */
public class GoToProd extends MsgToPLC {

    public GoToProd() {
    }

    /**
     * @param data the raw data, which holds nothing for this message.
     */
    public GoToProd(final ByteBuffer data) {
    }
}
