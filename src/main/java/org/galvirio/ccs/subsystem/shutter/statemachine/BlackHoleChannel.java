package org.galvirio.ccs.subsystem.shutter.statemachine;

/**
 * A channel that discards every message written to it and whose reads
 * always return {@code null}.
 *
 * @param <T> the type of message flowing through this channel.
 */
public class BlackHoleChannel<T> implements Channel<T> {

    @Override
    public void write(final T msg) throws InterruptedException {
    }

    @Override
    public T read() throws InterruptedException {
        // This returns at once instead of waiting as the Channel contract describes, so readers
        // must cope with a null reply.
        return null;
    }

}
