package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.shutter.common.Axis;

/**
 * Asks the PLC to engage or release the brake of an axis.
 */
public class ChangeBrakeState extends MsgToPLC {

    /**
     * The brake states that can be asked for.
     */
    public enum State {
        ENGAGED, RELEASED
    }

    private final Axis axis;
    private final State state;

    public ChangeBrakeState(final Axis axis, final State state) {
        this.axis = axis;
        this.state = state;
    }

    public ChangeBrakeState(final ByteBuffer data) {
        axis = Axis.values()[data.getInt()];
        state = State.values()[data.getInt()];
    }

    public Axis getAxis() {
        return axis;
    }

    public State getState() {
        return state;
    }

    @Override
    public void encode(final ByteBuffer data) {
        data.putInt(axis.ordinal());
        data.putInt(state.ordinal());
    }

    @Override
    public String toString() {
        return "ChangeBrakeState{axis=" + axis + ", state=" + state + '}';
    }
}
