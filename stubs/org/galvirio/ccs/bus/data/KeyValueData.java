// Stand-in for the framework's status-bus item, the host the shutter code runs in.
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * One keyed value published on the status bus.
 */
public class KeyValueData implements Serializable {

    private final String key;
    private final Serializable value;

    public KeyValueData(final String key, final Serializable value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Serializable getValue() {
        return value;
    }
}
