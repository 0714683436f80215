package org.galvirio.ccs.subsystem.shutter;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.subsystem.shutter.plc.CalibDone;
import org.galvirio.ccs.subsystem.shutter.plc.Calibrate;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeAxisEnablePLC;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeBrakeState;
import org.galvirio.ccs.subsystem.shutter.plc.ClearAllFaultsPLC;
import org.galvirio.ccs.subsystem.shutter.plc.ClearAxisFaultsPLC;
import org.galvirio.ccs.subsystem.shutter.plc.CloseShutter;
import org.galvirio.ccs.subsystem.shutter.plc.Disable;
import org.galvirio.ccs.subsystem.shutter.plc.DisableAllAxesPLC;
import org.galvirio.ccs.subsystem.shutter.plc.Enable;
import org.galvirio.ccs.subsystem.shutter.plc.EnableAllAxesPLC;
import org.galvirio.ccs.subsystem.shutter.plc.Error;
import org.galvirio.ccs.subsystem.shutter.plc.GoToProd;
import org.galvirio.ccs.subsystem.shutter.plc.HomeAxisPLC;
import org.galvirio.ccs.subsystem.shutter.plc.Ignored;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MoveAxisAbsolutePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MoveAxisRelativePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MsgToCCS;
import org.galvirio.ccs.subsystem.shutter.plc.MsgToPLC;
import org.galvirio.ccs.subsystem.shutter.plc.OpenShutter;
import org.galvirio.ccs.subsystem.shutter.plc.Reset;
import org.galvirio.ccs.subsystem.shutter.plc.ShutterStatusPLC;
import org.galvirio.ccs.subsystem.shutter.plc.TakeExposure;
import org.galvirio.ccs.subsystem.shutter.plc.Timer;
import org.galvirio.ccs.subsystem.shutter.plc.ToggleSafetyCheck;

/**
 * The PLC variables through which each message class goes: for a message to the PLC, the
 * variable its acknowledgement comes back in; for a message from the PLC, the variable it comes
 * in.
 */
public class PLCVariableDictionary {

    /**
     * A variable for messages to the PLC.
     */
    public static final class InVariable {

        public final String ackName;

        InVariable(final String ackName) {
            this.ackName = ackName;
        }
    }

    /**
     * A variable for messages from the PLC.
     */
    public static final class OutVariable {

        public final String varName;
        public final Class<? extends MsgToCCS> msgClass;

        OutVariable(final String varName, final Class<? extends MsgToCCS> msgClass) {
            this.varName = varName;
            this.msgClass = msgClass;
        }
    }

    private final Map<Class<?>, InVariable> inByClass = new HashMap<>();
    private final Map<Class<?>, OutVariable> outByClass = new HashMap<>();
    private final Map<String, OutVariable> outByName = new HashMap<>();

    public PLCVariableDictionary() {
        in(Calibrate.class, "Calibrate");
        in(ChangeAxisEnablePLC.class, "ChangeAxisEnable");
        in(ChangeBrakeState.class, "ChangeBrakeState");
        in(ClearAllFaultsPLC.class, "ClearAllFaults");
        in(ClearAxisFaultsPLC.class, "ClearAxisFaults");
        in(CloseShutter.class, "CloseShutter");
        in(DisableAllAxesPLC.class, "DisableAllAxes");
        in(EnableAllAxesPLC.class, "EnableAllAxes");
        in(GoToProd.class, "GoToProd");
        in(HomeAxisPLC.class, "HomeAxis");
        in(MoveAxisAbsolutePLC.class, "MoveAxisAbsolute");
        in(MoveAxisRelativePLC.class, "MoveAxisRelative");
        in(OpenShutter.class, "OpenShutter");
        in(Reset.class, "Reset");
        in(TakeExposure.class, "TakeExposure");
        in(Timer.class, "Timer");
        in(ToggleSafetyCheck.class, "ToggleSafetyCheck");
        out(CalibDone.class, "calibDone");
        out(Disable.class, "disable");
        out(Enable.class, "enable");
        out(Error.class, "error");
        out(Ignored.class, "ignored");
        out(MotionDonePLC.class, "motionDone");
        out(ShutterStatusPLC.class, "shutterStatus");
    }

    /**
     * The ack of message Xyz to the PLC comes back in MAIN.fromPLC.ackXyz.
     */
    private void in(final Class<? extends MsgToPLC> msgClass, final String name) {
        inByClass.put(msgClass, new InVariable("MAIN.fromPLC.ack" + name));
    }

    private void out(final Class<? extends MsgToCCS> msgClass, final String name) {
        final OutVariable var = new OutVariable("MAIN.fromPLC." + name, msgClass);
        outByClass.put(msgClass, var);
        outByName.put(var.varName, var);
    }

    /**
     * @param msgClass the class of a message to the PLC.
     * @return its variable, or null if it has none.
     */
    public InVariable getInVariable(final Class<?> msgClass) {
        return inByClass.get(msgClass);
    }

    /**
     * @param msgClass the class of a message from the PLC.
     * @return its variable, or null if it has none.
     */
    public OutVariable getOutVariable(final Class<?> msgClass) {
        return outByClass.get(msgClass);
    }

    /**
     * @param varName the name of a PLC variable.
     * @return the variable of the message from the PLC that comes in it, or null for an ack or an
     * unknown name.
     */
    public OutVariable getOutVariable(final String varName) {
        return outByName.get(varName);
    }
}
