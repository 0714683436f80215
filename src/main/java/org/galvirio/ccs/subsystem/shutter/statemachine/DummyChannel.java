package org.galvirio.ccs.subsystem.shutter.statemachine;

/**
 *
 * Returns whatever message was most-recently written to it. Does no address
 * filtering.
 *
 * @param <T> Message type.
 */
public class DummyChannel<T> implements Channel<T> {

    /**
     * Holds only the last message written. read() returns null before any write and does not clear
     * the value.
     */
    private T msg = null;

    DummyChannel() {
    }

    @Override
    public void write(T msg) throws InterruptedException {
        this.msg = msg;
    }

    @Override
    public T read() throws InterruptedException {
        return msg;
    }
}
