// Stand-in for the Acces digital I/O card driver: the ports are bytes in memory and the inputs
// never change, so an attached interrupt handler never fires.
package org.galvirio.ccs.drivers.iocard;

/**
 * A digital I/O card of three 8-bit ports.
 */
public class AccesDio {

    private final byte[] ports = new byte[3];

    public void init(final int addr, final int level) {
    }

    public void dioConfig(final int conf) {
    }

    public int dioInp(final int port) {
        return ports[port] & 0xff;
    }

    public int dioInpBit(final int port, final int line) {
        return (ports[port] >> line) & 1;
    }

    public void dioSetBit(final int port, final int line) {
        ports[port] |= 1 << line;
    }

    public void dioClrBit(final int port, final int line) {
        ports[port] &= ~(1 << line);
    }

    public void attachInt(final int mask, final Object obj, final String method, final Object parm) {
    }

    public void detachInt() {
    }
}
