// Stand-in for the Helios A/D and counter board driver: the A/D reads 0 counts, and the counter
// calls its handler at the configured frequency.
package org.galvirio.ccs.drivers.iocard;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A 16-bit A/D converter and a counter that calls a handler {@code obj.method(int, Object)} on
 * each tick, with the tick number, while started.
 */
public class Helios {

    private int range;
    private boolean bipolar;
    private float freq;
    private Object obj;
    private Method method;
    private Object parm;
    private ScheduledExecutorService counter;
    private int ticks;

    public void init(final int addr, final int level) {
    }

    /**
     * @param range the input range code n: a span of 10 V / 2^n.
     * @param bipolar whether the span is centred on 0 V.
     * @param differential unused by the stand-in.
     */
    public void adConfig(final int range, final boolean bipolar, final boolean differential) {
        this.range = range;
        this.bipolar = bipolar;
    }

    public void adSetChan(final int chan) {
    }

    public int adSample() {
        return 0;
    }

    public double adCountToVolts(final int count) {
        return count * (10.0 / (1 << range)) / (bipolar ? 32768 : 65536);
    }

    public void cntrConfig(final float freq, final boolean option) {
        this.freq = freq;
    }

    public void cntrEnable(final Object obj, final String name, final Object parm) {
        try {
            method = obj.getClass().getDeclaredMethod(name, int.class, Object.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        method.setAccessible(true);
        this.obj = obj;
        this.parm = parm;
    }

    public void cntrDisable() {
        method = null;
    }

    public synchronized void cntrStart() {
        counter = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, "Helios counter");
            thread.setDaemon(true);
            return thread;
        });
        final long period = Math.round(1e9 / freq);
        final Method handler = method;
        counter.scheduleAtFixedRate(() -> {
            try {
                handler.invoke(obj, ++ticks, parm);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }, period, period, TimeUnit.NANOSECONDS);
    }

    public synchronized void cntrStop() {
        if (counter != null) counter.shutdownNow();
        counter = null;
    }
}
