package org.galvirio.ccs.subsystem.shutter.common;

/**
 * The two sides of the shutter, each with its own blade set.
 */
public enum ShutterSide {

    PLUSX, MINUSX;

    /**
     * The side an axis drives.
     *
     * @param ax the axis.
     * @return the side of that axis.
     */
    public static ShutterSide fromAxis(final Axis ax) {
        return ax.isPlusXSide() ? PLUSX : MINUSX;
    }

    /**
     * The other side.
     *
     * @return the side opposite this one.
     */
    public ShutterSide opposite() {
        return this == PLUSX ? MINUSX : PLUSX;
    }
}
