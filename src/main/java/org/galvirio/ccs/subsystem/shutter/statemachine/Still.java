/*
 * Leaf state of Maint when no motion is under way, and the state that accepts maintenance
 * requests. Entry publishes STILL. Most requests become PLC messages that are relayed after an
 * accepting reply. Homing and moves first check that the named axis is enabled, brake changes need
 * brake power, calibration needs readiness, and going to production needs shutterIsReady to return
 * null. Centering starts the two-step move through FirstCentering, and a motionDone here only
 * forwards the profile.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.Calibrate;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeAxisEnablePLC;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeBrakeState;
import org.galvirio.ccs.subsystem.shutter.plc.ClearAllFaultsPLC;
import org.galvirio.ccs.subsystem.shutter.plc.ClearAxisFaultsPLC;
import org.galvirio.ccs.subsystem.shutter.plc.DisableAllAxesPLC;
import org.galvirio.ccs.subsystem.shutter.plc.EnableAllAxesPLC;
import org.galvirio.ccs.subsystem.shutter.plc.GoToProd;
import org.galvirio.ccs.subsystem.shutter.plc.HomeAxisPLC;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MoveAxisAbsolutePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MoveAxisRelativePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MsgToPLC;
import org.galvirio.ccs.subsystem.shutter.plc.ToggleSafetyCheck;

/**
 * Maintenance with no motion in progress: requests are passed on to the PLC
 * one at a time.
 */
class Still extends SimpleState<Maint> {

    private static final Logger LOG = Logger.getLogger(Still.class.getName());

    Still(final Maint context) {
        super(context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getContext().getActions().setSoftwareState(SoftwareState.STILL);
    }

    /**
     * The reply is written before relaying, so an accepted reply means the request passed this
     * state's checks, not that the PLC acted on it.
     */
    private void relay(final Channel<EventReply> chan, final MsgToPLC msg) throws InterruptedException {
        chan.write(PromptReply.ACCEPTED);
        getContext().getActions().relay(msg);
    }

    /** Relay a request for one axis if that axis is enabled. */
    private void relayForAxis(final Channel<EventReply> chan, final String axisName, final MsgToPLC msg) throws InterruptedException {
        // The axis name is turned into an Axis and then into a ShutterSide, so the enable check is
        // made per shutter side.
        if (getContext().getActions().axisIsEnabled(ShutterSide.fromAxis(Axis.fromName(axisName)))) {
            relay(chan, msg);
        } else {
            // The rejection goes out as a reply, and nothing is sent to the PLC.
            chan.write(new PromptReply("The axis " + axisName + " is not enabled."));
        }
    }

    @Override
    public void gotoProd(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        final Actions act = getContext().getActions();
        // A null result means the shutter is ready; any other value is the reason, which becomes
        // the rejection text.
        final String reason = act.shutterIsReady();
        if (reason == null) {
            chan.write(PromptReply.ACCEPTED);
            // The context of Maint is Enabled, and Prod is a sibling of Maint, so Enabled must
            // make the transition. GoToProd is relayed as the transition action.
            final Enabled enabled = getContext().getContext();
            enabled.makeTransition(enabled.getProdState(), () -> act.relay(new GoToProd()));
        } else {
            chan.write(new PromptReply(reason));
        }
    }

    @Override
    public void gotoCenter(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        // Centering is accepted with no axis, brake or readiness check. The first move is
        // commanded as the action of the transition into FirstCentering.
        chan.write(PromptReply.ACCEPTED);
        getContext().makeTransition(getContext().getFirstCenteringState(),
            () -> getContext().getActions().startFirstCentering());
    }

    @Override
    public void calibrate(final Channel<EventReply> chan, final Calibrate cal) throws InterruptedException {
        Logging.logEvent(this);
        // If the check fails, the Calibrate message is not relayed and the caller gets the
        // readiness rejection.
        if (getContext().getActions().readyForCalibration()) {
            relay(chan, cal);
        } else {
            chan.write(new PromptReply("The shutter is not ready for calibration."));
        }
    }

    @Override
    public void homeAxis(final Channel<EventReply> chan, final HomeAxis req) throws InterruptedException {
        Logging.logEvent(this);
        // The axis name comes from the request itself, so the check applies to the axis being
        // homed.
        relayForAxis(chan, req.getAxisName(), new HomeAxisPLC(req));
    }

    @Override
    public void moveAxisAbsolute(final Channel<EventReply> chan, final MoveAxisAbsolute req) throws InterruptedException {
        Logging.logEvent(this);
        relayForAxis(chan, req.getAxisName(), new MoveAxisAbsolutePLC(req));
    }

    @Override
    public void moveAxisRelative(final Channel<EventReply> chan, final MoveAxisRelative req) throws InterruptedException {
        Logging.logEvent(this);
        relayForAxis(chan, req.getAxisName(), new MoveAxisRelativePLC(req));
    }

    @Override
    public void changeBrakeState(final Channel<EventReply> chan, final Axis ax, final ChangeBrakeState.State newState) throws InterruptedException {
        Logging.logEvent(this);
        // The brake check covers the power supply only; the axis given is not checked for being
        // enabled.
        if (getContext().getActions().brakePowerIsOn()) {
            relay(chan, new ChangeBrakeState(ax, newState));
        } else {
            chan.write(new PromptReply("The brake power is off."));
        }
    }

    @Override
    public void clearAllFaults(final Channel<EventReply> chan, final ClearAllFaults req) throws InterruptedException {
        Logging.logEvent(this);
        // From here on, the requests are relayed with no precondition, including per-axis ones
        // such as changeAxisEnable and clearAxisFaults.
        relay(chan, new ClearAllFaultsPLC(req));
    }

    @Override
    public void changeAxisEnable(final Channel<EventReply> chan, final ChangeAxisEnable req) throws InterruptedException {
        Logging.logEvent(this);
        relay(chan, new ChangeAxisEnablePLC(req));
    }

    @Override
    public void clearAxisFaults(final Channel<EventReply> chan, final ClearAxisFaults req) throws InterruptedException {
        Logging.logEvent(this);
        relay(chan, new ClearAxisFaultsPLC(req));
    }

    @Override
    public void enableAllAxes(final Channel<EventReply> chan, final EnableAllAxes req) throws InterruptedException {
        Logging.logEvent(this);
        relay(chan, new EnableAllAxesPLC(req));
    }

    @Override
    public void disableAllAxes(final Channel<EventReply> chan, final DisableAllAxes req) throws InterruptedException {
        Logging.logEvent(this);
        relay(chan, new DisableAllAxesPLC(req));
    }

    @Override
    public void toggleSafetyCheck(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        // The toggle message carries no data, so the PLC decides the new value of the safety
        // check.
        relay(chan, new ToggleSafetyCheck());
    }

    @Override
    public void motionDone(final Channel<EventReply> chan, final MotionDonePLC msg) throws InterruptedException {
        Logging.logEvent(this);
        // A motion ending in Still, for example after a relayed homing or move, is accepted and
        // its profile forwarded. No transition follows, since Still relays motions without
        // leaving.
        chan.write(PromptReply.ACCEPTED);
        getContext().getActions().sendProfile(msg);
    }
}
