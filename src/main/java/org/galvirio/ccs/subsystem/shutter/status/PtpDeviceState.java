package org.galvirio.ccs.subsystem.shutter.status;

/**
 * The state of the PLC's PTP time synchronization, numbered 0, 1, 2 on the wire.
 */
public enum PtpDeviceState {

    OFF, SLAVE, MASTER;

    public static int toStateNumber(final PtpDeviceState state) {
        return state.ordinal();
    }

    public static PtpDeviceState fromStateNumber(final int number) {
        return values()[number];
    }
}
