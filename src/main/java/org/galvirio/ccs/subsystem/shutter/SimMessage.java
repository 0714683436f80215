package org.galvirio.ccs.subsystem.shutter;

import java.nio.ByteBuffer;

/**
 * An encoded message from the simulated PLC, with the name of the PLC variable it was written to.
 */
class SimMessage {

    private final String varName;
    private final ByteBuffer data;

    SimMessage(final String varName, final ByteBuffer data) {
        this.varName = varName;
        this.data = data;
    }

    public String getVarName() {
        return varName;
    }

    public ByteBuffer getData() {
        return data;
    }
}
