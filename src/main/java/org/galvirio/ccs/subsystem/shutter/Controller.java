/*
 * Connects the shutter state machine to a simulated PLC and to the status bus. makePartialContact
 * starts the simulator and a receiver task that takes encoded messages off a shared queue, counts
 * each one for the watchdog, decodes those whose variable is in the dictionary and turns them into
 * state-machine events. relay carries commands the other way and drops them while out of contact.
 * The state machine calls back through the Actions methods to publish states, save calibrations,
 * raise alerts, run a one-shot sync timer, switch the watchdog and judge axis readiness from the
 * last status received. A separate two-thread scheduler runs the heartbeat set up in start and the
 * sync timer, and shutdown stops it before ending contact.
 */
package org.galvirio.ccs.subsystem.shutter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.CalibDone;
import org.galvirio.ccs.subsystem.shutter.plc.Calibrate;
import org.galvirio.ccs.subsystem.shutter.plc.Disable;
import org.galvirio.ccs.subsystem.shutter.plc.Enable;
import org.galvirio.ccs.subsystem.shutter.plc.Error;
import org.galvirio.ccs.subsystem.shutter.plc.Ignored;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MoveAxisAbsolutePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MsgToCCS;
import org.galvirio.ccs.subsystem.shutter.plc.MsgToPLC;
import org.galvirio.ccs.subsystem.shutter.plc.Reset;
import org.galvirio.ccs.subsystem.shutter.plc.ShutterStatusPLC;
import org.galvirio.ccs.subsystem.shutter.statemachine.Actions;
import org.galvirio.ccs.subsystem.shutter.statemachine.BlackHoleChannel;
import org.galvirio.ccs.subsystem.shutter.statemachine.Channel;
import org.galvirio.ccs.subsystem.shutter.statemachine.EventReply;
import org.galvirio.ccs.utilities.scheduler.Scheduler;

/**
 * The state machine's way to the PLC and to the world outside. The PLC here
 * is a {@link SimulatedShutter}; its messages are decoded and turned into
 * events for the state machine.
 */
public class Controller implements Actions, HasLifecycle {

    private static final Logger LOG = Logger.getLogger(Controller.class.getName());
    /**
     * This is a relative path, so saveCalib writes into the process's working directory and
     * replaces the previous file on every call.
     */
    private static final String CALIB_FILE = "shutterCalibration.txt";

    /**
     * The three lookup fields are filled by type before start. When run from Main they are set by
     * reflection, so subsys, centralSm and watchdog are null until then.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile Subsystem subsys;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile StateMachine centralSm;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile Watchdog watchdog;
    /**
     * isBadExposureTime accepts this value itself; only longer times or negative ones are
     * rejected.
     */
    @ConfigurationParameter(description = "The longest exposure time allowed.", units = "s")
    private volatile Duration maxExposureTime = Duration.ofSeconds(300);
    /**
     * Read at each startSyncTimer call, so a change applies to the next timer scheduled.
     */
    @ConfigurationParameter(description = "The delay before another try to get in sync with the PLC.",
                            units = "s")
    private volatile Duration syncTimeout = Duration.ofSeconds(5);
    /**
     * Read once in start, so changing it afterwards leaves the running heartbeat's period as it
     * was.
     */
    @ConfigurationParameter(description = "The interval between heartbeats sent to the PLC.", units = "s")
    private volatile Duration heartbeatPeriod = Duration.ofSeconds(2);
    /**
     * Used as the length of the first centering move, subtracted back in the second, and passed as
     * the third argument of the move request.
     */
    @ConfigurationParameter(description = "The length of each centering move.", units = "mm")
    private volatile double centeringStep = 5.0;

    // Runs the heartbeat and the sync timer.
    private final Scheduler timerSched = new Scheduler("ShutterTimers", 2);
    /**
     * The same instance is handed to the simulator and read by the receiver, so both map the same
     * variable names to message classes.
     */
    private final PLCVariableDictionary dictionary = new PLCVariableDictionary();
    // The simulator and the receiver, while in contact.
    private volatile Scheduler plcSched;
    /**
     * makePartialContact sets this and terminateContact clears it; relay drops messages while it
     * is null.
     */
    private volatile SimulatedShutter plc;
    /**
     * Null until the first status message arrives, and never reset to null here, so the readiness
     * checks can read it once it has been set.
     */
    private volatile ShutterStatusPLC lastStatus;
    /**
     * Starts as true until the state machine reports otherwise through publishBrakePowerStatus.
     */
    private volatile boolean brakePowerOn = true;
    /**
     * The most recently scheduled sync timer; startSyncTimer replaces it and cancelSyncTimer
     * cancels whichever one is held.
     */
    private volatile ScheduledFuture<?> syncTimer;
    // Where the first centering move ends.
    private volatile double centeringEnd;

    /**
     * Start the heartbeat, which sends {@code timer} events to the state
     * machine.
     */
    @Override
    public void start() {
        // The same value serves as the initial delay and as the gap between runs. With the default
        // 2 s, the first timer event comes 2 s after start, and each later one comes 2 s after the
        // previous send returns.
        final long period = heartbeatPeriod.toMillis();
        timerSched.scheduleWithFixedDelay(() -> send(sm -> sm.timer(new BlackHoleChannel<>())),
                                          period, period, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        // The timers stop before contact ends; shutdownNow also interrupts a timer task that is
        // blocked in send.
        timerSched.shutdownNow();
        terminateContact();
    }

    /** An event for the state machine. */
    private interface Event {

        void send(StateMachine sm) throws InterruptedException;
    }

    /**
     * Restores the interrupt flag instead of propagating the exception, because the lambdas handed
     * to the scheduler can't throw it. The flag lets the scheduler thread see the interrupt.
     */
    private void send(final Event ev) {
        try {
            ev.send(centralSm);
        } catch (final InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean makePartialContact() {
        // Only the first call while out of contact builds a simulator; later calls reuse the
        // existing one and still return true.
        if (plc == null) {
            final BlockingQueue<SimMessage> queue = new LinkedBlockingQueue<>();
            // A new scheduler is made each time, because terminateContact shuts the previous one
            // down.
            plcSched = new Scheduler("SimulatedPLC", 2);
            plc = new SimulatedShutter(plcSched, queue, dictionary);
            plc.start();
            // The receiver runs on the simulator's scheduler, so terminateContact's shutdownNow
            // interrupts its queue.take and ends it.
            plcSched.schedule(() -> receiverBody(queue), 0, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    @Override
    public boolean makeFullContact() {
        makePartialContact();
        // Full contact differs from partial contact only in asking the PLC to calibrate once the
        // simulator is running.
        relay(new Calibrate());
        return true;
    }

    @Override
    public void terminateContact() {
        if (plc != null) {
            // Interrupts the receiver, which then logs a normal exit; lastStatus keeps the last
            // status received.
            plcSched.shutdownNow();
            plc = null;
        }
    }

    @Override
    public void relay(final MsgToPLC msg) {
        // The field is copied once because terminateContact may null it between the check and the
        // call.
        final SimulatedShutter target = plc;
        if (target == null) {
            LOG.warning(String.format("Not in contact with the PLC, %s dropped.", msg));
        } else {
            target.accept(msg);
        }
    }

    /**
     * Decode the messages from the PLC, count them for the watchdog and send
     * the state machine the event of each.
     */
    private void receiverBody(final BlockingQueue<SimMessage> queue) {
        Thread.currentThread().setName("PLC receiver task");
        final Channel<EventReply> chan = new BlackHoleChannel<>();
        try {
            while (true) {
                final SimMessage in = queue.take();
                // Every message counts as a sign of life, acknowledgements included, and the count
                // is taken before any decoding.
                watchdog.countMessage();
                // Any other name is the ack of a message to the PLC, which is only counted.
                final PLCVariableDictionary.OutVariable var = dictionary.getOutVariable(in.getVarName());
                if (var != null) {
                    // Each message class needs a public constructor taking the ByteBuffer. If that
                    // constructor is missing or throws, a ReflectiveOperationException is raised.
                    handle(var.msgClass.getConstructor(ByteBuffer.class).newInstance(in.getData()), chan);
                }
            }
        } catch (final InterruptedException exc) {
            LOG.info("Normal exit of the PLC receiver.");
        } catch (final ReflectiveOperationException exc) {
            LOG.log(Level.SEVERE, "Undecodable message from the PLC.", exc);
        }
    }

    private void handle(final MsgToCCS msg, final Channel<EventReply> chan) throws InterruptedException {
        if (msg instanceof MotionDonePLC) {
            centralSm.motionDone(chan, (MotionDonePLC) msg);
        } else if (msg instanceof Error) {
            // Error here is the imported PLC message class, not java.lang.Error.
            centralSm.error(chan, (Error) msg);
        } else if (msg instanceof Ignored) {
            centralSm.ignored(chan, ((Ignored) msg).getReason());
        } else if (msg instanceof CalibDone) {
            centralSm.calibDone(chan, (CalibDone) msg);
        } else if (msg instanceof Enable) {
            centralSm.enable(chan);
        } else if (msg instanceof Disable) {
            centralSm.disable(chan);
        } else if (msg instanceof ShutterStatusPLC) {
            final ShutterStatusPLC status = (ShutterStatusPLC) msg;
            // Stored before the checks below, because axisIsEnabled reads lastStatus rather than
            // this local variable.
            lastStatus = status;
            publish("shutterStatus", status.toString());
            // Both sides must be enabled; for example, +X enabled with -X disabled sends
            // plcIsDisabled. Exactly one of the two events is sent for each status message.
            if (axisIsEnabled(ShutterSide.PLUSX) && axisIsEnabled(ShutterSide.MINUSX)) {
                centralSm.plcIsEnabled(chan);
            } else {
                centralSm.plcIsDisabled(chan);
            }
        }
    }

    private void publish(final String key, final Serializable value) {
        subsys.publishSubsystemDataOnStatusBus(new KeyValueData(key, value));
    }

    @Override
    public void setPhysicalState(final PhysicalState state) {
        publish("physicalState", state);
    }

    @Override
    public void setSoftwareState(final SoftwareState state) {
        publish("softwareState", state);
    }

    @Override
    public void publishEnableStatus(final boolean enabled) {
        publish("enabled", enabled);
    }

    @Override
    public void publishBrakePowerStatus(final boolean isOn) {
        // Kept so that brakePowerIsOn can answer without asking the PLC.
        brakePowerOn = isOn;
        publish("brakePowerOn", isOn);
    }

    @Override
    public void sendProfile(final MotionDonePLC msg) {
        publish("motionProfile", msg.getStatusBusMessage());
    }

    @Override
    public void saveCalib(final CalibDone msg) {
        LOG.info("Calibration received: " + msg);
        // Files.newBufferedWriter creates or truncates the file. Each side gets one line of the
        // form "<side> home <h> deployed <d> hall <p1> <p2> ...".
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(CALIB_FILE)))) {
            for (ShutterSide side : ShutterSide.values()) {
                out.printf("%s home %s deployed %s hall", side, msg.getHomePosition(side),
                           msg.getDeployedPosition(side));
                for (double pos : msg.getHallPositions(side)) {
                    out.print(" " + pos);
                }
                out.println();
            }
        } catch (final IOException exc) {
            // The failure is only logged; the state machine gets no sign of it.
            LOG.log(Level.SEVERE, "Could not save the calibration.", exc);
        }
    }

    @Override
    public void raiseStopCmdAlert() {
        LOG.severe("The brake power was lost: the shutter has been stopped.");
    }

    @Override
    public void raisePLCAlert(final Error err) {
        LOG.severe("The PLC reports errors: " + err.getErrors());
    }

    @Override
    public void raiseSyncAlert(final String message) {
        LOG.severe(message);
    }

    @Override
    public void startSyncTimer() {
        // One-shot: after syncTimeout (5000 ms by default), a syncTimeout event is sent and its
        // reply is discarded.
        syncTimer = timerSched.schedule(() -> send(sm -> sm.syncTimeout(new BlackHoleChannel<>())),
                                        syncTimeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void cancelSyncTimer() {
        if (syncTimer != null) {
            // Passing false means a timeout already being sent is not interrupted. The field is
            // null before the first startSyncTimer call.
            syncTimer.cancel(false);
        }
    }

    @Override
    public void enableWatchdog() {
        try {
            watchdog.enable();
            // The status message that brought the machine in sync came while the watchdog was
            // disabled; it counts, so the first check finds the contact alive.
            watchdog.countMessage();
        } catch (final InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void disableWatchdog() {
        try {
            watchdog.disable();
        } catch (final InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void resetPLC() {
        // The time is given in seconds as a double, so 1234 ms gives 1.234.
        relay(new Reset(0.001 * System.currentTimeMillis()));
    }

    @Override
    public void signalAReset() {
        // Same as resetPLC: sends a fresh Reset stamped with the current time.
        resetPLC();
    }

    @Override
    public boolean axisIsEnabled(final ShutterSide axis) {
        final ShutterStatusPLC status = lastStatus;
        // Returns false rather than throwing while no status has arrived yet.
        return status != null && status.getAxisStatus(axis).isEnabled();
    }

    @Override
    public boolean brakeIsEngaged(final ShutterSide axis) {
        final ShutterStatusPLC status = lastStatus;
        return status != null && status.getAxisStatus(axis).isBrakeEngaged();
    }

    @Override
    public boolean brakePowerIsOn() {
        return brakePowerOn;
    }

    @Override
    public boolean isBadExposureTime(final Duration exposureTime) {
        // Zero is allowed. With the default 300 s, exactly 300 s passes and 300.001 s fails.
        return exposureTime.isNegative() || exposureTime.compareTo(maxExposureTime) > 0;
    }

    /**
     * Why the axes can't move now.
     *
     * @return the first reason found, or null if they can.
     */
    private String axesNotReady() {
        if (lastStatus == null) {
            return "No status has come from the PLC.";
        }
        // Sides are checked in ShutterSide order, and the first failing check is returned, with
        // the enable checked before the brake on the same side.
        for (ShutterSide side : ShutterSide.values()) {
            if (!axisIsEnabled(side)) {
                return "The axis of side " + side + " is not enabled.";
            }
            if (brakeIsEngaged(side)) {
                return "The brake of side " + side + " is engaged.";
            }
        }
        return null;
    }

    @Override
    public boolean readyForCalibration() {
        return axesNotReady() == null;
    }

    @Override
    public String shutterIsReady() {
        final String reason = axesNotReady();
        // lastStatus is non-null here whenever reason is null, because axesNotReady returns early
        // otherwise and the field is never cleared.
        if (reason == null && !lastStatus.isCalibrated()) {
            return "The axes are not calibrated.";
        }
        return reason;
    }

    @Override
    public void startFirstCentering() {
        // Needs a status to have been received. For example, +X at 12.0 mm with the default 5 mm
        // step gives centeringEnd 17.0.
        centeringEnd = lastStatus.getAxisStatus(ShutterSide.PLUSX).getActPos() + centeringStep;
        moveForCentering(centeringEnd);
    }

    /**
     * Back from where the first move ended: the status that the PLC sent after
     * it may not have been read yet.
     */
    @Override
    public void startSecondCentering() {
        // With the example above, 17.0 - 5.0 brings the blade back to 12.0.
        moveForCentering(centeringEnd - centeringStep);
    }

    /**
     * Move the +X blade to a position one centering step away, taking one
     * second.
     */
    private void moveForCentering(final double position) {
        // Goes through relay, so while out of contact the move is dropped with a warning.
        relay(new MoveAxisAbsolutePLC(new MoveAxisAbsolute(Axis.AXIS0.getName(), position, centeringStep)));
    }
}
