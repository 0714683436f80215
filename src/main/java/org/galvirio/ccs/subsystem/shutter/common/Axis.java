package org.galvirio.ccs.subsystem.shutter.common;

/**
 * The two shutter axes, named as the motor-platform bus names them.
 */
public enum Axis {

    AXIS0("+X"), AXIS1("-X");

    private final String name;

    Axis(final String name) {
        this.name = name;
    }

    /**
     * Find an axis by its bus name.
     *
     * @param name "+X" or "-X".
     * @return the axis.
     * @throws IllegalArgumentException if no axis has that name.
     */
    public static Axis fromName(final String name) {
        for (Axis ax : values()) {
            if (ax.name.equals(name)) {
                return ax;
            }
        }
        throw new IllegalArgumentException("No axis named " + name);
    }

    /**
     * Whether this axis drives the blade on the plus-X side.
     *
     * @return true for the plus-X side.
     */
    public boolean isPlusXSide() {
        return this == AXIS0;
    }

    /**
     * The bus name of this axis.
     *
     * @return "+X" or "-X".
     */
    public String getName() {
        return name;
    }
}
