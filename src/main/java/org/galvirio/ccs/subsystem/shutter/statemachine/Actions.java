package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.time.Duration;

import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.CalibDone;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MsgToPLC;

/**
 * The interface to the world outside (i.e. the PLC and all that it controls, as
 * well as the shutter components themselves).
 */
public interface Actions {

    /**
     * Reset the PLC so that the state machine gets reset.
     */
    void resetPLC();

    /**
     * Send a motion profile to the PLC.
     *
     * @param msg the message containing the profiles to be sent.
     */
    public void sendProfile(final MotionDonePLC msg);

    /**
     * Send a message verbatim to the PLC.
     *
     * @param msg the message to send
     */
    public void relay(final MsgToPLC msg);

    /**
     * Log a calibration message and persist the values contained within the
     * message.
     *
     * @param msg the calibration message.
     */
    public void saveCalib(CalibDone msg);

    /**
     * Set a flag (such as a web page button) to indicate if the brake power is
     * on or off.
     *
     * @param isOn if {@code true} indicate it's on, otherwise indicate it's off.
     */
    void publishBrakePowerStatus(boolean isOn);

    /**
     * Set a flag (such as a web page button) to indicate enabled or disabled.
     *
     * @param enabled if {@code true} indicate it's enabled, otherwise indicate
     * it's disabled.
     */
    void publishEnableStatus(boolean enabled);

    /**
     * Set the physical state of the shutter to be displayed on the web
     * interface.
     *
     * @param state to be displayed.
     */
    void setPhysicalState(PhysicalState state);

    /**
     * Set the shutter state to be displayed on the web interface.
     *
     * @param state to be displayed.
     */
    void setSoftwareState(SoftwareState state);

    /**
     * Cancel the timer used to resynchronize with the CCS JVM.
     */
    void cancelSyncTimer();

    /**
     * Start the timer used to resynchronize with the CCS JVM.
     */
    void startSyncTimer();
  
    /**
     * Make partial contact without initiating a calibration.
     *
     * @return {@code true} if this operation was successful.
     */
    public boolean makePartialContact();

    /**
     * Start full contact sequence with the shutter, including an automatic
     * calibration.
     *
     * @return {@code true} if this operation was successful.
     */
    public boolean makeFullContact();

    /**
     * End contact with the shutter.
     */
    public void terminateContact();

    /**
     * Enable the heartbeat watchdog to check that the PLC and CCS JVM are
     * connected by TCP.
     */
    void enableWatchdog();

    /**
     * Disable the heartbeat watchdog so that it won't check that the PLC and
     * CCS JVM are connected by TCP.
     */
    public void disableWatchdog();
    
    /**
     * Check if an axis is enabled.
     *
     * @param axis the axis of interest.
     * @return {@code true} if the axis is enabled.
     */
    public boolean axisIsEnabled(final ShutterSide axis);

    /**
     * Check if a brake is engaged, given an axis.
     *
     * @param axis the axis whose brake is of interest.
     * @return true if the brake is on, otherwise false.
     */
    public boolean brakeIsEngaged(final ShutterSide axis);
    
    /**
     * Check if the brake power is on.
     *
     * @return true if the brake power is on, otherwise false.
     */
    public boolean brakePowerIsOn();

    /**
     * Check whether an exposure time is unacceptable.
     *
     * @param exposureTime the requested exposure time.
     * @return {@code true} if the exposure time is invalid.
     */
    boolean isBadExposureTime(Duration exposureTime);
    
    /**
     * Check if the shutter is in a state that allows calibration.
     *
     * @return {@code true} if the shutter is in a state that allows
     * calibration, otherwise {@code false}.
     */
    boolean readyForCalibration();
    
    /**
     * Check whether the shutter is ready for use.
     *
     * @return a message describing the readiness of the shutter.
     */
    String shutterIsReady();

    /**
     * Issue a CCS alert indicating that a fault that has been detected by the
     * CCS JVM.
     */
    public void raiseStopCmdAlert();

    /**
     * Issue a CCS alert reporting an error reported by the PLC.
     *
     * @param err the error reported by the PLC.
     */
    void raisePLCAlert(org.galvirio.ccs.subsystem.shutter.plc.Error err);

    /**
     * Issue a CCS alert indicating that the the CCS JVM has lost contact with
     * the PLC, but where the state machine in the PLC has been found to be
     * working correctly.
     *
     * @param message the message text to include.
     */
    void raiseSyncAlert(String message);

    /**
     * Issue a reset signal to the PLC.
     */
    void signalAReset();

    /**
     * Send a profile that causes the shutter to start moving to its start
     * position, but to stop, right at the beginning.
     *
     * This profile is part of an automated sequence that is designed to cause
     * the tuner rod to move to its starting position. The shutter moves first
     * to the fully open position, causing the end of the tuner rod to engage
     * with the box at the side of the shutter. The shutter then moves to the
     * 'start' position, while the tuner rod moves as well, being dragged along
     * by the engagement of the rod with the sides of the box.
     * <p>
     * Tuner rod movement is not instantaneous, so the rod may not stop in the
     * starting position when the shutter reaches its starting position. A
     * second profile must be sent so that the engaged end of the rod can
     * separate from the box and return to the center, in the center of the box.
     *
     * @see #startSecondCentering()
     */
    void startFirstCentering();

    /**
     * Send a profile that causes the shutter to start moving in an opening
     * sense, but to stop almost instantly. The shutter is already in the open
     * position, so this profile won't generate any motion, but when received by
     * the PLC will cause the tuner rod in the center of the box to be centered
     * in both axes.
     * <p>
     * Once the rod is centered, it's ready for the shutter to close, and for
     * the rod to be dragged out of the box till it again approaches the
     * centering pieces. It should then be easy to centre the rod by moving both
     * it and the shutter a few mm back towards the open position.
     *
     * @see #startFirstCentering()
     */
    void startSecondCentering();

}
