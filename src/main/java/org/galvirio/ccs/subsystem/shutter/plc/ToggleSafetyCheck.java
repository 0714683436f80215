package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * Asks the PLC to turn its safety checks on or off.
 */
public class ToggleSafetyCheck extends MsgToPLC {

    public ToggleSafetyCheck() {
    }

    /**
     * @param data the raw data, which holds nothing for this message.
     */
    public ToggleSafetyCheck(final ByteBuffer data) {
    }
}
