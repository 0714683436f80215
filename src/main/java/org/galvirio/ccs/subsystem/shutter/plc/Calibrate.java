package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * Asks the PLC to calibrate the axes.
 */
public class Calibrate extends MsgToPLC {

    public Calibrate() {
    }

    /**
     * @param data the raw data, which holds nothing for this message.
     */
    public Calibrate(final ByteBuffer data) {
    }
}
