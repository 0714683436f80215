package org.galvirio.ccs.subsystem.shutter.plc;

/**
 * A message to the PLC that carries a motor-platform bus request.
 *
 * @param <T> the type of the request.
 */
abstract class BusRequestPLC<T> extends MsgToPLC {

    private final T request;

    BusRequestPLC(final T request) {
        this.request = request;
    }

    /**
     * The request as it came from the bus.
     *
     * @return the request.
     */
    public T getStatusBusMessage() {
        return request;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + request + '}';
    }
}
