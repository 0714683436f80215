package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.concurrent.SynchronousQueue;

/**
 * A channel in which each write waits for a read, and each read for a write.
 *
 * @param <T> the type of message flowing through this channel.
 */
public class SynchronousChannel<T> implements Channel<T> {

    private final SynchronousQueue<T> queue = new SynchronousQueue<>();

    @Override
    public void write(final T msg) throws InterruptedException {
        queue.put(msg);
    }

    @Override
    public T read() throws InterruptedException {
        return queue.take();
    }
}
