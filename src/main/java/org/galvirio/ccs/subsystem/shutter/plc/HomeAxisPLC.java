/*
 * Carries a bus HomeAxis request to the PLC. The axis name, as a length-prefixed UTF-8 string, is
 * its only wire field, and getAxisName reads it from the wrapped request.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;

/**
 * Asks the PLC to home one axis.
 */
public class HomeAxisPLC extends BusRequestPLC<HomeAxis> {

    public HomeAxisPLC(final HomeAxis req) {
        super(req);
    }

    public HomeAxisPLC(final ByteBuffer data) {
        super(new HomeAxis(getString(data)));
    }

    public String getAxisName() {
        return getStatusBusMessage().getAxisName();
    }

    @Override
    public void encode(final ByteBuffer data) {
        putString(data, getStatusBusMessage().getAxisName());
    }
}
