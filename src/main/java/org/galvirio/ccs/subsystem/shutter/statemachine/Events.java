package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.time.Duration;

import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.plc.CalibDone;
import org.galvirio.ccs.subsystem.shutter.plc.Calibrate;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeBrakeState;
import org.galvirio.ccs.subsystem.shutter.plc.Ignored;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;

/**
 * The events that drive the shutter state machine. Each event writes one
 * {@link EventReply} to the channel it is given, saying whether it was
 * accepted.
 */
public interface Events {

    /** The PLC watchdog has seen no messages for too long. */
    void contactLost(Channel<EventReply> chan, String message) throws InterruptedException;

    /** The PLC ignored the last command. */
    void ignored(Channel<EventReply> chan, Ignored.Reason reason) throws InterruptedException;

    /** The PLC reports that it is enabled. */
    void enable(Channel<EventReply> chan) throws InterruptedException;

    /** The PLC reports that it is disabled. */
    void disable(Channel<EventReply> chan) throws InterruptedException;

    /** The PLC reports the end of a motion. */
    void motionDone(Channel<EventReply> chan, MotionDonePLC msg) throws InterruptedException;

    void brakePowerChange(Channel<EventReply> chan, boolean isPowerOn) throws InterruptedException;

    void brakePowerLoss(Channel<EventReply> chan) throws InterruptedException;

    /** The heartbeat timer has fired. */
    void timer(Channel<EventReply> chan) throws InterruptedException;

    /** The resynchronization timer has fired. */
    void syncTimeout(Channel<EventReply> chan) throws InterruptedException;

    void toggleSafetyCheck(Channel<EventReply> chan) throws InterruptedException;

    void calibrate(Channel<EventReply> chan, Calibrate cal) throws InterruptedException;

    /** The PLC reports the results of a calibration. */
    void calibDone(Channel<EventReply> chan, CalibDone msg) throws InterruptedException;

    /** The PLC reports errors. */
    void error(Channel<EventReply> chan, org.galvirio.ccs.subsystem.shutter.plc.Error msg) throws InterruptedException;

    void reset(Channel<EventReply> chan) throws InterruptedException;

    void resync(Channel<EventReply> chan) throws InterruptedException;

    /** A status message shows both axes enabled. */
    void plcIsEnabled(Channel<EventReply> chan) throws InterruptedException;

    /** A status message shows an axis disabled. */
    void plcIsDisabled(Channel<EventReply> chan) throws InterruptedException;

    void homeAxis(Channel<EventReply> chan, HomeAxis req) throws InterruptedException;

    void takeExposure(Channel<EventReply> chan, Duration exposureTime) throws InterruptedException;

    void openShutter(Channel<EventReply> chan) throws InterruptedException;

    void closeShutter(Channel<EventReply> chan) throws InterruptedException;

    void gotoProd(Channel<EventReply> chan) throws InterruptedException;

    void gotoCenter(Channel<EventReply> chan) throws InterruptedException;

    void moveAxisAbsolute(Channel<EventReply> chan, MoveAxisAbsolute req) throws InterruptedException;

    void moveAxisRelative(Channel<EventReply> chan, MoveAxisRelative req) throws InterruptedException;

    void clearAllFaults(Channel<EventReply> chan, ClearAllFaults req) throws InterruptedException;

    void changeAxisEnable(Channel<EventReply> chan, ChangeAxisEnable req) throws InterruptedException;

    void changeBrakeState(Channel<EventReply> chan, Axis ax, ChangeBrakeState.State newState) throws InterruptedException;

    void clearAxisFaults(Channel<EventReply> chan, ClearAxisFaults req) throws InterruptedException;

    void enableAllAxes(Channel<EventReply> chan, EnableAllAxes req) throws InterruptedException;

    void disableAllAxes(Channel<EventReply> chan, DisableAllAxes req) throws InterruptedException;
}
