// Stand-in for the framework's module base class, the host the shutter code runs in.
package org.galvirio.ccs.framework;

import org.galvirio.ccs.Subsystem;

/**
 * A named part of a subsystem.
 */
public class Module {

    private volatile Subsystem subsystem;

    public Module(final String name) {
        // The stand-in has no use for the name.
    }

    /**
     * Attach this module to the subsystem it belongs to.
     *
     * @param subsystem the subsystem.
     */
    public void setSubsystem(final Subsystem subsystem) {
        this.subsystem = subsystem;
    }

    public Subsystem getSubsystem() {
        return subsystem;
    }

    /**
     * Stop the module at once. The stand-in holds nothing to stop.
     */
    public void shutdownNow() {
    }
}
