// Stand-in for the framework's subsystem, the host the shutter code runs in: the status bus is stdout.
package org.galvirio.ccs;

import org.galvirio.ccs.bus.data.KeyValueData;

/**
 * A named subsystem that publishes its data on the status bus.
 */
public class Subsystem {


    public Subsystem(final String name) {
        // The stand-in has no use for the name.
    }

    /**
     * Publish one item on the status bus, here one line {@code key: value} on stdout.
     *
     * @param data the item to publish.
     */
    public void publishSubsystemDataOnStatusBus(final KeyValueData data) {
        System.out.println(data.getKey() + ": " + data.getValue());
    }
}
