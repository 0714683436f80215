package org.galvirio.ccs.subsystem.shutter.statemachine;

/**
 * A generic inter-thread communication channel.
 *
 * @param <T> the type of message flowing through this channel.
 */
public interface Channel<T> {

    /**
     * Add a message to the channel, waiting if the channel is full.
     *
     * @param msg the message to add.
     * @throws InterruptedException if this thread is interrupted.
     */
    void write(T msg) throws InterruptedException;

    /**
     * Retrieve a message from the channel, waiting if the channel is empty.
     *
     * @return the next message.
     * @throws InterruptedException if this thread is interrupted.
     */
    T read() throws InterruptedException;

}
