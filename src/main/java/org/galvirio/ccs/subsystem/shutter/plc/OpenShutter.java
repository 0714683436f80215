package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

/**
 * Asks the PLC to open the shutter.
 */
public class OpenShutter extends MsgToPLC {

    public OpenShutter() {
    }

    /**
     * @param data the raw data, which holds nothing for this message.
     */
    public OpenShutter(final ByteBuffer data) {
    }
}
