// Stand-in for the framework's lifecycle interface, the host the shutter code runs in.
package org.galvirio.ccs.framework;

/**
 * A component that the host starts and shuts down.
 */
public interface HasLifecycle {

    void start();

    void shutdown();
}
