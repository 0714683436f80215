package org.galvirio.ccs.subsystems.shutter.status;

import java.io.Serializable;

/**
 * The relative positions of blade sets 0 and 1.
 */
public record BladePositionResult(double pos0, double pos1) implements Serializable {

    public double getPos0() {
        return pos0;
    }

    public double getPos1() {
        return pos1;
    }
}
