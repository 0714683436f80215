/*
 * Test console for one shutter blade set. It registers text commands with a command processor, and
 * each command drives the blade through BladeSetDrvr, the motion controller link and the digital
 * I/O and counter boards, then prints results or writes timestamped data files. The constructor
 * builds and initialises the driver and copies its configuration, and run adds this command table
 * before handing control to TestAcrComm, which shares the same processor and output. dispatch
 * routes each parsed command code to one proc method. Several tests load a small program into
 * controller program 2, run it while the blade moves, then read its variables back and compare
 * them with times logged by host interrupt callbacks.
 */
package org.galvirio.ccs.subsystems.shutter.parker;

import java.io.IOException;
import java.io.PrintStream;
import java.util.GregorianCalendar;
import java.util.List;

import org.galvirio.ccs.drivers.iocard.AccesDio;
import org.galvirio.ccs.drivers.iocard.Helios;
import org.galvirio.ccs.drivers.parker.AcrComm;
import org.galvirio.ccs.drivers.parker.TestAcrComm;
import org.galvirio.ccs.subsystems.shutter.common.BladePosition;
import org.galvirio.ccs.subsystems.shutter.common.BladeSetCalibration;
import org.galvirio.ccs.subsystems.shutter.common.BladeSetConfiguration;
import org.galvirio.ccs.subsystems.shutter.common.HallTransition;
import org.galvirio.ccs.subsystems.shutter.common.MovementHistory;
import org.galvirio.ccs.utilities.sa.CmndProcess;
import org.galvirio.ccs.utilities.sa.ConsOut;
import org.galvirio.ccs.utilities.sa.Output;

/**
 * Dispatch target for the command table below. Every proc method receives found, a bit mask with
 * bit n set when argument n was typed, and args, the parsed values in argument order.
 */
public class TestBladeSet implements CmndProcess.Dispatch {

    /**
     * Values the drive keyword lookup yields; procDrive compares the parsed argument with DRV_ON
     * and treats anything else as off.
     */
    private static final int DRV_OFF = 0;
    private static final int DRV_ON = 1;

    /**
     * Program number passed to getVars; it must match the "prog2" program that the timing and
     * capture tests write and run, or the reads return another program's variables.
     */
    private static final int TEST_PROG = 2;

    /**
     * Each code is both the key registered in cmnd and a case label in dispatch, so a new command
     * needs a code, a cmnd.add entry and a dispatch case. NUM_CMDS sizes the Command table and is
     * one more than the highest code.
     */
    private static final int CMD_CALIB = 0;
    private static final int CMD_STEP = 1;
    private static final int CMD_HOME = 2;
    private static final int CMD_MOVE = 3;
    private static final int CMD_MOVEP = 4;
    private static final int CMD_MOVEH = 5;
    private static final int CMD_MOVED = 6;
    private static final int CMD_CALREAD = 7;
    private static final int CMD_CALSHOW = 8;
    private static final int CMD_PULSE = 9;
    private static final int CMD_CALTEST = 10;
    private static final int CMD_MOVEX = 11;
    private static final int CMD_THRSHOW = 12;
    private static final int CMD_TIMESYNC = 13;
    private static final int CMD_HALLTEST = 14;
    private static final int CMD_DRIVE = 15;
    private static final int CMD_MOVETEST = 16;
    private static final int CMD_ENCTEST = 17;
    private static final int CMD_POSITION = 18;
    private static final int CMD_CONFSHOW = 19;
    private static final int CMD_TEMPSHOW = 20;
    private static final int NUM_CMDS = 21;

    /**
     * Shared state between a test and the genPulse or passDio callback; the callback updates
     * count, which the test reads after stopping the counter or detaching the interrupt.
     */
    public static class Pulse {
        /**
         * mCount limits genPulse unless negative; count holds pulses made or input changes seen;
         * oLine and iLine are DIO lines; iState is the last input level passDio saw; width is a
         * pulse length in seconds.
         */
        int mCount;
        int count;
        int oLine;
        int iLine;
        int iState;
        double width;
    }

    /**
     * In each help array the first string is a summary, the second the usage line, and the rest
     * describe arguments; the usage order must match the type string given to cmnd.add.
     */
    private static final String helpConfshow[] = {
        "Show the blade configuration data",
        "confshow"
    };
    private static final String helpDrive[] = {
        "Set drive state",
        "drive  <state>",
        "state  The state to set, either 'on' or 'off'"
    };
    private static final String helpCalib[] = {
        "Calibrate Hall switch positions",
        "calibrate <dist> <step> [<time>] [< file>]",
        "dist    The total distance to travel (mm)",
        "step    The step size (mm)",
        "time    The time for each step (sec) (default 0.1)",
        "file    The base name of the file to receive the calibration data"
    };
    private static final String helpCaltest[] = {
        "Calibrate Hall switch positions (new calibration test)",
        "caltest <type> <dist> [<time>] [< file>]",
        "type    The test type: 0 = new cal; 1 = cap test 1; 2 = cap test 2",
        "dist    The distance to move (mm)",
        "time    The time for the move (sec) (default 10)",
        "file    The base name of the file to receive the calibration data"
    };
    private static final String helpCalread[] = {
        "Read file of Hall switch positions",
        "calread [< file>]",
        "file    The name of the file containing the calibration data"
    };
    private static final String helpCalshow[] = {
        "Show the Hall switch position data",
        "calshow"
    };
    private static final String helpPosition[] = {
        "Position the shutter blade set at a fraction of its full extent",
        "position [<posn>] [<time>]",
        "posn    The position to move to (0 - 1); if absent, display it",
        "time    The time for the move (secs) (default 1.0)"
    };
    private static final String helpMove[] = {
        "Move the shutter blade set",
        "move [<dist>] [<time>] [<type>] [<mvfrac>]",
        "dist    The distance to move (mm); if absent, display position",
        "time    The time for the move (secs) (default 1.0)",
        "type    The type of move to make: 'trap' or 'scurve' (default)",
        "mvfrac  The fraction of the time at maximum velocity (default 0)"
    };
    private static final String helpMoved[] = {
        "Move the shutter blade set, recording various data values",
        "moved [<dist>] [<time>] [<nsamp>] [<type>] [<mvfrac>] [<name>]",
        "dist    The distance to move (mm); if absent, display position",
        "time    The time for the move (secs) (default 1.0)",
        "nsamp   The number of times to sample the position (default 100)",
        "type    The type of move to make: 'trap' or 'scurve' (default)",
        "mvfrac  The fraction of the time at maximum velocity (default 0)",
        "name    The root part of the name of the output data file"
    };
    private static final String helpMoveh[] = {
        "Move the shutter blade set, recording Hall switch times",
        "moveh [<dist>] [<time>] [<nsamp>] [<type>] [<mvfrac>] [<name>]",
        "dist    The distance to move (mm); if absent, display position",
        "time    The time for the move (secs) (default 1.0)",
        "nsamp   The number of times to sample the position (default 100)",
        "type    The type of move to make: 'trap' or 'scurve' (default)",
        "mvfrac  The fraction of the time at maximum velocity (default 0)",
        "name    The root part of the name of the output data files"
    };
    private static final String helpMovep[] = {
        "Move the shutter blade set, recording sampled positions",
        "movep [<dist>] [<time>] [<nsamp>] [<type>] [<mvfrac>] [<name>]",
        "dist    The distance to move (mm); if absent, display position",
        "time    The time for the move (secs) (default 1.0)",
        "nsamp   The number of times to sample the position (default 100)",
        "type    The type of move to make: 'trap' or 'scurve' (default)",
        "mvfrac  The fraction of the time at maximum velocity (default 0)",
        "name    The root part of the name of the output data file"
    };
    private static final String helpMovex[] = {
        "Move the shutter blade set, recording test values",
        "movex [<dist>] [<time>] [<nsamp>] [<type>] [<mvfrac>] [<name>]",
        "dist    The distance to move (mm); if absent, display position",
        "time    The time for the move (secs) (default 1.0)",
        "nsamp   The number of times to sample the position (default 100)",
        "type    The type of move to make: 'trap' or 'scurve' (default)",
        "mvfrac  The fraction of the time at maximum velocity (default 0)",
        "name    The root part of the name of the output data file"
    };
    private static final String helpMovetest[] = {
        "Move the shutter blade set repeatedly",
        "movetest <count> <dist> [<time>]",
        "count   The number of back-and-forth cycles to perform",
        "dist    The distance to move (mm)",
        "time    The time for each move (secs) (default 1.0)"
    };
    private static final String helpHalltest[] = {
        "Move the shutter blade set repeatedly, recording Hall switch times",
        "halltest <count> <dist> [<time>] [<name>]",
        "count   The number of back-and-forth cycles to perform",
        "dist    The distance to move (mm)",
        "time    The time for each move (secs) (default 1.0)",
        "name    The root part of the name of the output data file"
    };
    private static final String helpEnctest[] = {
        "Move the shutter blade set repeatedly, recording encoder profiles",
        "enctest <count> <dist> [<time>] [<nsamp>] [<name>]",
        "count   The number of back-and-forth cycles to perform",
        "dist    The distance to move (mm)",
        "time    The time for each move (secs) (default 1.0)",
        "nsamp   The number of times to sample the position (default 100)",
        "name    The root part of the name of the output data file"
    };
    private static final String helpStep[] = {
        "Step the motor, recording actual steps",
        "step <count> <step> [<time>]",
        "count  The number of steps to take",
        "step   The step size (encoder counts)",
        "time   The time for each step (sec) (default 0.1)"
    };
    private static final String helpHome[] = {
        "Find the home position",
        "home [<optns>] [<vel>]",
        "optns  Bit mask of options: 1 = neg. dirn.; 2 = pos. final (dflt 0)",
        "vel    Velocity (mm/sec) (default 10)"
    };
    private static final String helpPulse[] = {
        "Start or stop regular pulse on DIO line",
        "pulse <freq> [<line>] [<count>] [<fract>]",
        "freq   The pulse frequency; 0 = off",
        "line   The digital output line to use (default: ACR line)",
        "count  If >= 0, the maximum number of pulses to generate (default -1)",
        "fract  The fraction of time the pulse is on (default 0.5)"
    };
    private static final String helpTimesync[] = {
        "Time the synchronization between computer and motor controller",
        "timesync  [<capt>] [<count>]",
        "capt   If non-zero, use capture for synch'ing (default not)",
        "count  The number of pulses to generate (default 10)"
    };
    private static final String helpTempshow[] = {
        "Show the drive and ambient temperatures",
        "tempshow"
    };
    private static final String helpThrshow[] = {
        "Show thread information",
        "thrshow"
    };

    /**
     * Keyword lookups: a k or K argument arrives in args as the mapped int, which is why handlers
     * cast the move type or drive state to int.
     */
    private static final CmndProcess.Lookup moveTypes = new CmndProcess.Lookup(2);

    static {
        moveTypes.add("scurve", BladeSetDrvr.MOV_TYP_SCURVE);
        moveTypes.add("trap", BladeSetDrvr.MOV_TYP_TRAP);
    }

    private static final CmndProcess.Lookup driveTypes = new CmndProcess.Lookup(2);

    static {
        driveTypes.add("on", DRV_ON);
        driveTypes.add("off", DRV_OFF);
    }

    private static final CmndProcess.Command cmnd = new CmndProcess.Command(NUM_CMDS);
    static {
        cmnd.add("confshow", CMD_CONFSHOW, helpConfshow,
            "", new CmndProcess.Lookup[] {});
        cmnd.add("drive", CMD_DRIVE, helpDrive,
            "K", new CmndProcess.Lookup[] {driveTypes});
        cmnd.add("calibrate", CMD_CALIB, helpCalib,
            "DDds", new CmndProcess.Lookup[] {});
        cmnd.add("caltest", CMD_CALTEST, helpCaltest,
            "IDds", new CmndProcess.Lookup[] {});
        cmnd.add("calread", CMD_CALREAD, helpCalread,
            "s", new CmndProcess.Lookup[] {});
        cmnd.add("calshow", CMD_CALSHOW, helpCalshow,
            "", new CmndProcess.Lookup[] {});
        cmnd.add("position", CMD_POSITION, helpPosition,
            "dds", new CmndProcess.Lookup[] {});
        cmnd.add("move", CMD_MOVE, helpMove,
            "ddkd", new CmndProcess.Lookup[] {moveTypes});
        cmnd.add("moved", CMD_MOVED, helpMoved,
            "ddikds", new CmndProcess.Lookup[] {moveTypes});
        cmnd.add("movep", CMD_MOVEP, helpMovep,
            "ddikds", new CmndProcess.Lookup[] {moveTypes});
        cmnd.add("movex", CMD_MOVEX, helpMovex,
            "ddikds", new CmndProcess.Lookup[] {moveTypes});
        cmnd.add("moveh", CMD_MOVEH, helpMoveh,
            "ddikds", new CmndProcess.Lookup[] {moveTypes});
        cmnd.add("movetest", CMD_MOVETEST, helpMovetest,
            "IDd", new CmndProcess.Lookup[] {});
        cmnd.add("halltest", CMD_HALLTEST, helpHalltest,
            "IDds", new CmndProcess.Lookup[] {});
        cmnd.add("enctest", CMD_ENCTEST, helpEnctest,
            "IDdis", new CmndProcess.Lookup[] {});
        cmnd.add("step", CMD_STEP, helpStep,
            "IId", new CmndProcess.Lookup[] {});
        cmnd.add("home", CMD_HOME, helpHome,
            "id", new CmndProcess.Lookup[] {});
        cmnd.add("pulse", CMD_PULSE, helpPulse,
            "Diid", new CmndProcess.Lookup[] {});
        cmnd.add("tempshow", CMD_TEMPSHOW, helpTempshow,
            "", new CmndProcess.Lookup[] {});
        cmnd.add("thrshow", CMD_THRSHOW, helpThrshow,
            "", new CmndProcess.Lookup[] {});
        cmnd.add("timesync", CMD_TIMESYNC, helpTimesync,
            "ii", new CmndProcess.Lookup[] {});
    }

    private final Output out;
    private final CmndProcess proc;

    /**
     * Port and line numbers copied from the configuration once at construction; the output pair is
     * the line the pulse and timing tests toggle, the input pair is the line the interrupt
     * callbacks watch.
     */
    private final int dioOPort;
    private final int dioOLine;
    private final int dioIPort;
    private final int dioILine;
    private final int bladeIndex;

    /**
     * The boards and controller link are taken from the driver after init, so tests here drive the
     * same hardware the driver moves.
     */
    private final BladeSetDrvr blade;
    private final BladeSetConfiguration config;
    private final TestAcrComm tacr;
    private final AccesDio acd;
    private final Helios hel;
    private final AcrComm acr;

    /**
     * Base names for data files. A name argument replaces one with the typed text plus "_", and
     * the change persists, so later commands without a name reuse it; moveName is shared by
     * position, moved, moveh, movep and movex.
     */
    private String moveName = "Move_";
    private String calibName = "Calib_";
    private String caltName = "Calt_";
    private String hallName = "Hall_";
    private String encName  = "Enc_";
    /**
     * Holds the movement history from the latest position command after its files are written.
     */
    private MovementHistory mhData;

    /**
     * Order matters: init must run before getConfig and before the getters for the boards and the
     * controller link. TestAcrComm receives the same processor and output, so its commands and
     * these share one console.
     */
    public TestBladeSet(int index, CmndProcess proc, Output out) {
        this.proc = proc;
        this.out = out;
        bladeIndex = index;
        blade = new BladeSetDrvr(bladeIndex);
        blade.init();
        config = blade.getConfig();
        dioOPort = config.getDioOPort();
        dioOLine = config.getDioOLine();
        dioIPort = config.getDioIPort();
        dioILine = config.getDioILine();
        acd = blade.getAcces();
        hel = blade.getHelios();
        acr = blade.getComm();
        tacr = new TestAcrComm(acr, proc, out);
    }

    /**
     * Registers this class's commands before handing control to TestAcrComm.run, so both command
     * sets are available from then on.
     */
    public void run() {
        proc.add(this, cmnd);
        tacr.run();
    }

    /**
     * The optional first argument selects blade set 0 or 1, default 0; a non-integer or
     * out-of-range value prints a message and exits with status 0. The JVM is exited once run
     * returns.
     */
    public static void main(String[] args) {
        int index = 0;
        if (args.length != 0) {
            try {
                index = Integer.valueOf(args[0]);
            } catch (NumberFormatException e) {
                System.out.println("Blade set index is not an integer");
                System.exit(0);
            }
            if (index < 0 || index > 1) {
                System.out.println("Blade set index must be 0 or 1");
                System.exit(0);
            }
        }
        Output out = new ConsOut();
        CmndProcess proc = new CmndProcess();
        TestBladeSet bset = new TestBladeSet(index, proc, out);
        bset.run();
        System.exit(0);
    }

    public void process(String command) {
        tacr.process(command);
    }

    /**
     * Returns true whatever the code. The cases cover all 21 codes, so the default message is
     * reached only by a code outside the table.
     */
    @Override
    public boolean dispatch(int code, int found, Object[] args) {
        switch (code) {
            case CMD_CALIB:
                procCalib(found, args);
                break;
            case CMD_STEP:
                procStep(found, args);
                break;
            case CMD_HOME:
                procHome(found, args);
                break;
            case CMD_MOVE:
                procMove(found, args);
                break;
            case CMD_MOVEP:
                procMovep(found, args);
                break;
            case CMD_MOVEH:
                procMoveh(found, args);
                break;
            case CMD_MOVED:
                procMoved(found, args);
                break;
            case CMD_CALREAD:
                procCalread(found, args);
                break;
            case CMD_CALSHOW:
                procCalshow(found, args);
                break;
            case CMD_PULSE:
                procPulse(found, args);
                break;
            case CMD_CALTEST:
                procCaltest(found, args);
                break;
            case CMD_MOVEX:
                procMovex(found, args);
                break;
            case CMD_THRSHOW:
                procThrshow(found, args);
                break;
            case CMD_TIMESYNC:
                procTimesync(found, args);
                break;
            case CMD_HALLTEST:
                procHalltest(found, args);
                break;
            case CMD_DRIVE:
                procDrive(found, args);
                break;
            case CMD_MOVETEST:
                procMovetest(found, args);
                break;
            case CMD_ENCTEST:
                procEnctest(found, args);
                break;
            case CMD_POSITION:
                procPosition(found, args);
                break;
            case CMD_CONFSHOW:
                procConfshow(found, args);
                break;
            case CMD_TEMPSHOW:
                procTempshow(found, args);
                break;
            default:
                out.println("Command not fully implemented");
                break;
        }
        return true;
    }

    /**
     * Addresses print in hex padded to four digits and the board configuration to two; the other
     * values print as their default strings.
     */
    private void procConfshow(int found, Object[] args) {
        out.format("Blade %s Configuration:\n", config.getIndex());
        out.format("  Controller node:             %s\n", config.getNode());
        out.format("  Encoder pulses/mm:           %s\n", config.getPpMm());
        out.format("  Blade home position (mm):    %s\n", config.getHome());
        out.format("  Blade open position (mm):    %s\n", config.getOpen());
        out.format("  Blade closed position (mm):  %s\n", config.getClosed());
        out.format("  Position sample count:       %s\n", config.getNumSamp());
        out.format("  Blade movement time (sec):   %s\n", config.getMoveTime());
        out.format("  DIO board base address:      0x%04x\n", config.getDioAddr());
        out.format("  DIO board IRQ level:         %s\n", config.getDioLevel());
        out.format("  DIO board configuration:     0x%02x\n", config.getDioConf());
        out.format("  Hall sensor DIO port:        %s\n", config.getDioHPort());
        out.format("  Motor output DIO port:       %s\n", config.getDioOPort());
        out.format("  Motor output DIO line:       %s\n", config.getDioOLine());
        out.format("  Motor input DIO port:        %s\n", config.getDioIPort());
        out.format("  Motor input DIO line:        %s\n", config.getDioILine());
        out.format("  AD board base address:       0x%04x\n", config.getAdAddr());
        out.format("  AD board IRQ level:          %s\n", config.getAdLevel());
        out.format("  Temperature AD channel:      %s\n", config.getAdTempChn());
    }

    /**
     * args[0] is the value from driveTypes, so "on" yields DRV_ON and "off" yields DRV_OFF.
     */
    private void procDrive(int found, Object[] args) {
        if ((int) args[0] == DRV_ON) {
            blade.setDriveOn();
        } else
        {
           blade.setDriveOff();
        }
    }

    /**
     * The default step time is 0.1 s. The calibration is written and the file reported even when
     * showStop has printed a stop reason. With blade 0 and no name, the file is "Calib_0_" plus
     * the date as yyyymmdd, "_", the time as HHMMSS and ".dat".
     */
    private void procCalib(int found, Object[] args) {
        double dist = (double) args[0];
        double step = (double) args[1];
        double time = (found & 0b100) != 0 ? (double) args[2] : 0.10f;
        if ((found & 0b1000) != 0) calibName = (String) args[3]+"_";
        String file = genFileName(calibName, ".dat");
        BladeSetCalibration calData = blade.calibrate(dist, step, time);
        showStop(calData.getStatus());
        config.writeCalibration(calData, file);
        out.println("File "+file+" created");
    }

    /**
     * Type 0 runs calibNew through calTest, 1 and 3 run calTest1 with capture interrupts enabled
     * only for 1, 2 runs calTest2 and 4 runs calTest4; any other type prints an error and creates
     * no file. The type enters the name, so type 2 on blade 1 gives "Calt_2_1_" plus date, time
     * and ".dat". The default duration is 10 s.
     */
    private void procCaltest(int found, Object[] args) {
        if ((found & 0b1000) != 0) caltName = (String) args[3]+"_";
        int type = (int) args[0];
        double dist = (double) args[1];
        double time = (found & 0b100) != 0 ? (double) args[2] : 10.0f;
        String file = genFileName(caltName+type+"_", ".dat");
        if (type == 0) {
            calTest(dist, time, file);
        } else if (type == 1 || type == 3) {
            calTest1(type == 1, dist, time, file);
        } else if (type == 2) {
            calTest2(dist, time, file);
        } else if (type == 4) {
            calTest4(dist, time, file);
        } else {
            out.println("Invalid caltest type");
        }
    }

    /**
     * With a file argument that file is read, otherwise the configuration's own calibration for
     * this blade index.
     */
    private void procCalread(int found, Object[] args) {
        if ((found & 0b1) != 0) {
            config.readCalibration((String) args[0]);
        } else {
            config.readCalibration(config.getIndex());
        }
    }

    /**
     * One row per calibration item in stored order: direction, sensor, index, whether the switch
     * opens or closes, and position to two decimals.
     */
    private void procCalshow(int found, Object[] args) {
        List<BladeSetCalibration.Item> cList = config.getCalibration().getData();
        out.println("Dirn   Swtch   Index   Action   Position");
        out.println("----   -----   -----   ------   --------");
        for (int j = 0; j < cList.size(); j++) {
            BladeSetCalibration.Item data = cList.get(j);
            out.format("%4s   %5s   %5s   %6s   %8.2f\n",
                    data.isReverse() ? "Back" : "Forw",
                    data.getSensor(),
                    data.getIndex(),
                    data.isOpen() ? "Open " : "Close",
                    data.getPosition()
            );
        }
    }

    /**
     * Without posn only the relative position is shown. Both file names come from one timestamp,
     * so they differ only in _H and _P. Both files are opened before the move, so failing to
     * create either stops before moving and closes whichever did open. The default time is the
     * configured move time.
     */
    private void procPosition(int found, Object[] args) {
        if ((found & 0b1) == 0) {
            showRelPosition();
            return;
        }
        double relPosn = (double) args[0];
        double time = (found & 0b10) != 0 ? (double) args[1] : config.getMoveTime();
        if ((found & 0b100) != 0) moveName = (String) args[2]+"_";
        long tStamp = System.currentTimeMillis();
        String fileH = genFileName(moveName, "_H.dat", tStamp);
        String fileP = genFileName(moveName, "_P.dat", tStamp);
        PrintStream oflH = null;
        PrintStream oflP = null;
        try {
            oflH = new PrintStream(fileH);
            oflP = new PrintStream(fileP);
        } catch (IOException e) {
            out.println(e);
            if (oflH != null)
                oflH.close();
            if (oflP != null)
                oflP.close();
            return;
        }
        showMoveStart();
        mhData = blade.moveToPosition(relPosn, time);
        showMoveEnd();
        // A null history leaves both files created but empty and skips the created message.
        if (mhData == null) {
            oflH.close();
            oflP.close();
            return;
        }
        showStop(mhData.getStatus());
        writePosnData(mhData, oflP);
        writeHallData(mhData, oflH);
        oflH.close();
        oflP.close();
        out.println("Files "+fileH+" and "+fileP+" created");
    }
    
    /**
     * Without dist only the absolute position is shown. Bit 0b100 is the third argument, the move
     * type, and 0b1000 the fourth, mvFrac, matching "ddkd"; defaults are S-curve and 0.
     */
    private void procMove(int found, Object[] args) {
        if ((found & 0b1) == 0) {
            showPosition();
            return;
        }
        int type = (found & 0b100) != 0 ? (int) args[2] : BladeSetDrvr.MOV_TYP_SCURVE;
        double dist = (double) args[0];
        double time = (found & 0b10) != 0 ? (double) args[1] : config.getMoveTime();
        double mvFrac = (found & 0b1000) != 0 ? (double) args[3] : 0;
        showMoveStart();
        int status = blade.move(type, dist, time, mvFrac);
        showMoveEnd();
        showStop(status);
    }

    /**
     * moved, moveh, movep and movex share the layout "ddikds": dist, time, nsamp, type, mvfrac and
     * name, tested with found bits 0b1 through 0b100000 in that order.
     */
    private void procMoved(int found, Object[] args) {
        if ((found & 0b1) == 0) {
            showPosition();
            return;
        }
        double dist = (double) args[0];
        double time = (found & 0b10) != 0 ? (double) args[1] : config.getMoveTime();
        int nSamp = (found & 0b100) != 0 ? (int) args[2] : config.getNumSamp();
        int type = (found & 0b1000) != 0 ? (int) args[3] : BladeSetDrvr.MOV_TYP_SCURVE;
        double mvFrac = (found & 0b10000) != 0 ? (double) args[4] : 0;
        if ((found & 0b100000) != 0) moveName = (String) args[5]+"_";
        String file = genFileName(moveName, "_D.dat");
        PrintStream ofl;
        try {
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }
        // Passed to moveD to choose what each sample holds; the loop below converts iVals[1] to
        // millimetres, prints iVals[2] in hex and prints fVals[0] to fVals[3] as they are.
        int lines[] = new int[] {0x1b04, 0x1800, 0x1018};
        int vars[] = new int[] {0x7042, 0x7043, 0x7044, 0x7049};
        showMoveStart();
        BladeSetDrvr.SampData data = blade.moveD(type, dist, time, mvFrac, nSamp, lines, vars);
        showMoveEnd();
        if (data == null) {
            ofl.close();
            return;
        }
        showStop(data.status);
        // Each row holds sample time plus start time and sample time alone, both divided by 1000,
        // then the position, the four float values and iVals[2]. Writing stops after the first row
        // whose iVals[2] has bit 0x01000000 clear; that row is still written.
        for (int j = 0; j < data.sList.size(); j++) {
            BladeSetDrvr.Sample samp = data.sList.get(j);
            ofl.format("%12s %5s %8.2f %12s %12s %12s %12s %08x\n",
                    data.startTime + samp.time / 1000,
                    samp.time / 1000,
                    config.position(samp.iVals[1]),
                    samp.fVals[0],
                    samp.fVals[1],
                    samp.fVals[2],
                    samp.fVals[3],
                    samp.iVals[2]
            );
            if ((samp.iVals[2] & 0x01000000) == 0) break;
        }
        ofl.close();
        out.println("File "+file+" created");
    }

    /**
     * Hall transitions and sampled positions go to paired _H and _P files named from one
     * timestamp, opened before the move so a creation failure stops before any motion.
     */
    private void procMoveh(int found, Object[] args) {
        if ((found & 0b1) == 0) {
            showPosition();
            return;
        }
        double dist = (double) args[0];
        double time = (found & 0b10) != 0 ? (double) args[1] : config.getMoveTime();
        int nSamp = (found & 0b100) != 0 ? (int) args[2] : config.getNumSamp();
        int type = (found & 0b1000) != 0 ? (int) args[3] : BladeSetDrvr.MOV_TYP_SCURVE;
        double mvFrac = (found & 0b10000) != 0 ? (double) args[4] : 0;
        if ((found & 0b100000) != 0) moveName = (String) args[5]+"_";
        long tStamp = System.currentTimeMillis();
        String fileH = genFileName(moveName, "_H.dat", tStamp);
        String fileP = genFileName(moveName, "_P.dat", tStamp);
        PrintStream oflH = null;
        PrintStream oflP = null;
        try {
            oflH = new PrintStream(fileH);
            oflP = new PrintStream(fileP);
        } catch (IOException e) {
            out.println(e);
            if (oflH != null)
                oflH.close();
            if (oflP != null)
                oflP.close();
            return;
        }
        showMoveStart();
        MovementHistory data = blade.moveH(type, dist, time, mvFrac, nSamp);
        showMoveEnd();
        if (data == null) {
            oflH.close();
            oflP.close();
            return;
        }
        showStop(data.getStatus());
        writePosnData(data, oflP);
        writeHallData(data, oflH);
        oflH.close();
        oflP.close();
        out.println("Files "+fileH+" and "+fileP+" created");
    }
    
    /**
     * Unlike the other move commands, the end line uses the history's end position and end time
     * divided by 1000, so it is skipped when moveP returns null, leaving the file empty.
     */
    private void procMovep(int found, Object[] args) {
        if ((found & 0b1) == 0) {
            showPosition();
            return;
        }
        double dist = (double) args[0];
        double time = (found & 0b10) != 0 ? (double) args[1] : config.getMoveTime();
        int nSamp = (found & 0b100) != 0 ? (int) args[2] : config.getNumSamp();
        int type = (found & 0b1000) != 0 ? (int) args[3] : BladeSetDrvr.MOV_TYP_SCURVE;
        double mvFrac = (found & 0b10000) != 0 ? (double) args[4] : 0;
        if ((found & 0b100000) != 0) moveName = (String) args[5]+"_";
        String file = genFileName(moveName, "_P.dat");
        PrintStream ofl;
        try {
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }
        showMoveStart();
        MovementHistory data = blade.moveP(type, dist, time, mvFrac, nSamp);
        if (data == null) {
            ofl.close();
            return;
        }
        showMoveEnd(data.getEndPosition(), data.getEndTime()/1000);
        showStop(data.getStatus());
        writePosnData(data, ofl);
        ofl.close();
        out.println("File "+file+" created");
    }
    
    /**
     * Each row is iVals[0] converted to millimetres and iVals[1] in hex; every sample is written,
     * with no early stop as in moved.
     */
    private void procMovex(int found, Object[] args) {
        if ((found & 0b1) == 0) {
            showPosition();
            return;
        }
        double dist = (double) args[0];
        double time = (found & 0b10) != 0 ? (double) args[1] : config.getMoveTime();
        int nSamp = (found & 0b100) != 0 ? (int) args[2] : config.getNumSamp();
        int type = (found & 0b1000) != 0 ? (int) args[3] : BladeSetDrvr.MOV_TYP_SCURVE;
        double mvFrac = (found & 0b10000) != 0 ? (double) args[4] : 0;
        if ((found & 0b100000) != 0) moveName = (String) args[5]+"_";
        String file = genFileName(moveName, "_X.dat");
        PrintStream ofl;
        try {
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }
        int lines[] = new int[] {0x1800, 0x1000};
        int vars[] = new int[] {};
        showMoveStart();
        BladeSetDrvr.SampData data = blade.moveD(type, dist, time, mvFrac, nSamp, lines, vars);
        showMoveEnd();
        if (data == null) {
            ofl.close();
            return;
        }
        showStop(data.status);
        for (int j = 0; j < data.sList.size(); j++) {
            BladeSetDrvr.Sample samp = data.sList.get(j);
            ofl.format("%8.2f %08x\n",
                    config.position(samp.iVals[0]),
                    samp.iVals[1]
            );
        }
        ofl.close();
        out.println("File "+file+" created");
    }
    
    /**
     * Distance is made positive and 0 becomes 10 mm; each cycle moves out by dist and back with an
     * S-curve and no max-velocity fraction. The loop condition stores each move's status and stops
     * at the first nonzero one, so si counts completed cycles: a failure on the return move of the
     * third cycle reports 2.
     */
    private void procMovetest(int found, Object[] args) {
        int count = (int) args[0];
        double dist = (double) args[1];
        double time = (found & 0b100) != 0 ? (double) args[2] : config.getMoveTime();
        int type = BladeSetDrvr.MOV_TYP_SCURVE;
        double mxvf = 0.0;
        if (dist < 0) dist = -dist;
        if (dist == 0) dist = 10.0;
        showMoveStart();
        int status = 0;
        int si = 0;
        while (si < count && ((status = blade.move(type, dist, time, mxvf)) == 0) && ((status = blade.move(type, -dist, time, mxvf)) == 0))
            si++;
        showMoveEnd();
        if (status != 0) {
            out.format("%s after %s cycles\n", getStop(status), si);
        } else {
            out.format("%s cycles completed successfully\n", si);
        }
    }

    /**
     * Before the cycles, a blade more than 1 mm from zero is moved back by its position in 1 s.
     * Each cycle moves -10 mm, homes with options 0 at 10 mm/s, then records a reverse and a
     * forward moveH of dist. A null history ends the cycles, and cells never filled stay 0.
     */
    private void procHalltest(int found, Object[] args) {
        int count = (int) args[0];
        double dist = (double) args[1];
        double time = (found & 0b100) != 0 ? (double) args[2] : config.getMoveTime();
        if ((found & 0b1000) != 0) hallName = (String) args[3]+"_";
        List<BladeSetCalibration.Item> cList = config.getCalibration().getData();
        String file = genFileName(hallName, ".dat");
        PrintStream ofl;
        try {
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }
        // Forces at least one cycle so times has a column for each calibration row.
        if (count <= 0) count = 1;
        int times[][] = new int[cList.size()][count];
        if (dist < 0) dist = -dist;
        int type = BladeSetDrvr.MOV_TYP_SCURVE;
        double mxvf = 0.0;
        int nSamp = config.getNumSamp();
        double posn = blade.getPosition();
        if (posn > 1.0 || posn < -1.0)
            blade.move(type, -posn, 1.0, mxvf);
        for (int si=0; si < count; si++) {
            blade.move(type, -10.0, 1.0, mxvf);
            blade.home(0, 10.0);
            MovementHistory data0 = blade.moveH(type, -dist, time, mxvf, nSamp);
            if (data0 == null) break;
            MovementHistory data1 = blade.moveH(type, dist, time, mxvf, nSamp);
            if (data1 == null) break;
            // ci walks the calibration list in order across both moves. Transitions from the
            // reverse move must match the reverse items in turn, and then those from the forward
            // move must match the forward items. A mismatch is printed and ci does not advance.
            // Transitions left once every item is matched are ignored.
            int ci = 0;
            List<HallTransition> hList = data0.getHallTransitions();
            long sTime = data0.getStartTime();
            for (int j=0; j < hList.size() && ci < cList.size(); j++) {
                HallTransition hItem = hList.get(j);
                BladeSetCalibration.Item cItem = cList.get(ci);
                boolean open = hItem.isOpen();
                int sensor = hItem.getSensorId();
                if (cItem.isReverse()      &&
                    cItem.getSensor() == sensor &&
                    cItem.isOpen() == open) {
                    // Time from the move's start rounded to the nearest hundred units: a
                    // difference of 1249 gives 12 and 1250 gives 13.
                    times[ci++][si] = (int) ((hItem.getTransitionTime()-sTime+50)/100);
                } else {
                    out.format("Inconsistent data: %s true %s %s %s %s, index = %s, cycle = %s\n",
                        cItem.isReverse(),
                        cItem.getSensor(),
                        sensor,
                        cItem.isOpen(),
                        open,
                        ci, si
                    );
                }
            }
            hList = data1.getHallTransitions();
            sTime = data1.getStartTime();
            for (int j=0; j < hList.size() && ci < cList.size(); j++) {
                HallTransition hItem = hList.get(j);
                BladeSetCalibration.Item cItem = cList.get(ci);
                boolean open = hItem.isOpen();
                int sensor = hItem.getSensorId();
                if (!cItem.isReverse()     &&
                    cItem.getSensor() == sensor &&
                    cItem.isOpen() == open) {
                    times[ci++][si] = (int) ((hItem.getTransitionTime()-sTime+50)/100);
                } else {
                    out.format("Inconsistent data: %s false %s %s %s %s, index = %s, cycle = %s\n",
                        cItem.isReverse(),
                        cItem.getSensor(),
                        sensor,
                        cItem.isOpen(),
                        open,
                        ci, si
                    );
                }
            }
        }
        // One row per calibration item: sensor, O or C, - for reverse items and + for forward
        // ones, position, then one time per cycle.
        for (int ci=0; ci < cList.size(); ci++) {
            BladeSetCalibration.Item cItem = cList.get(ci);
            ofl.format("%s %s %s %8.2f",
                cItem.getSensor(),
                cItem.isOpen()   ? "O" : "C",
                cItem.isReverse()? "-" : "+",
                cItem.getPosition()
            );
            for (int si=0; si < count; si++) {
                ofl.format(" %5s", times[ci][si]);
            }
            ofl.println();
        }
        ofl.close();
        out.println("File "+file+" created");
    }

    /**
     * Like halltest but with moveP and no homing. times and posns have 2*nSamp rows, the first
     * nSamp from the reverse move and the rest from the forward one, with one column per cycle;
     * nSamp 100 and count 3 give 200 rows of three time and position pairs.
     */
    private void procEnctest(int found, Object[] args) {
        int count = (int) args[0];
        double dist = (double) args[1];
        double time = (found & 0b100) != 0 ? (double) args[2] : config.getMoveTime();
        int nSamp = (found & 0b1000) != 0 ? (int) args[3] : config.getNumSamp();
        if ((found & 0b10000) != 0) encName = (String) args[4]+"_";
        String file = genFileName(encName, ".dat");
        PrintStream ofl;
        try {
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }
        if (count <= 0) count = 1;
        long times[][] = new long[2*nSamp][count];
        double posns[][] = new double[2*nSamp][count];
        if (dist < 0) dist = -dist;
        int type = BladeSetDrvr.MOV_TYP_SCURVE;
        double mxvf = 0.0;
        double posn = blade.getPosition();
        if (posn > 1.0 || posn < -1.0)
            blade.move(type, -posn, 1.0, mxvf);
        for (int si=0; si < count; si++) {
            MovementHistory data0 = blade.moveP(type, -dist, time, mxvf, nSamp);
            if (data0 == null) break;
            MovementHistory data1 = blade.moveP(type, dist, time, mxvf, nSamp);
            if (data1 == null) break;
            int ci = 0;
            List<BladePosition> pList = data0.getPositions();
            long sTime = data0.getStartTime();
            int size = pList.size();
            BladePosition pItem;
            // A move that returns fewer than nSamp positions is padded with this entry, time and
            // position -1, so every row is filled.
            BladePosition pDummy = new BladePosition(-1.0, -1.0);
            for (int j=0; j < nSamp; j++) {
                if (j >= size) {
                    pItem = pDummy;
                } else {
                    pItem = pList.get(j);
                }
                // Same rounding as halltest: time from the move start plus 50, divided by 100.
                times[ci][si] = (pItem.getTime()-sTime+50)/100;
                posns[ci++][si] = pItem.getPosition();
            }
            pList = data1.getPositions();
            sTime = data1.getStartTime();
            size = pList.size();
            for (int j=0; j < nSamp; j++) {
                if (j >= size) {
                    pItem = pDummy;
                } else {
                    pItem = pList.get(j);
                }
                times[ci][si] = (pItem.getTime()-sTime+50)/100;
                posns[ci++][si] = pItem.getPosition();
            }
        }
        // Rows from the reverse move start with "-", those from the forward move with "+".
        for (int ci=0; ci < 2*nSamp; ci++) {
            ofl.format("%s", ci < nSamp ? "-" : "+");
            for (int si=0; si < count; si++) {
                ofl.format(" %5s %8.2f", times[ci][si], posns[ci][si]);
            }
            ofl.println();
        }
        ofl.close();
        out.println("File "+file+" created");
    }

    /**
     * Step is in encoder counts. The jog profile uses vel = 2*step/time, acc = 8*step/time² and
     * jerk = acc²/vel; step 100 and time 0.1 give vel 2000, acc 80000 and jerk 3.2e6. Absolute
     * values keep the profile positive for negative steps.
     */
    private void procStep(int found, Object[] args) {
        int count = (int) args[0];
        int step = (int) args[1];
        double time = (found & 0b100) != 0 ? (double) args[2] : 0.10f;
        double vel = Math.abs(2.0f*step/time);
        double acc = Math.abs(8.0f*step/(time*time));
        double jrk = acc*acc/vel;
        acr.setFloatParm(0x3057, 1.0f);         // PrecMode
        acr.setFloatParm(0x303c, (float) vel);  // PrecJogV
        acr.setFloatParm(0x303d, (float) acc);  // PrecJogA
        acr.setFloatParm(0x303e, (float) acc);  // PrecJogD
        acr.setFloatParm(0x303f, (float) jrk);  // PrecJogJ
        // While the parameter at 0x3057 holds 1.0 the soft limits are sent multiplied by ppu; at
        // the end it is set back to ppu and the limits are sent unscaled. The drive is enabled
        // only for the stepping.
        acr.sendStr("axis0 slm ("+config.posSoftLimit()*config.ppu()+","+config.negSoftLimit()*config.ppu()+")", 0);
        blade.enableDrive();
        int minm = Integer.MAX_VALUE;
        int maxm = Integer.MIN_VALUE;
        int sumSq = 0;
        // fPosn and pPosn both start at the first reading; pPosn then tracks the previous reading
        // so cStep is each jog's actual count change.
        int fPosn, pPosn = fPosn = acr.getIntParm(0x1800);  // EncoderPosition
        int nStep;
        for (nStep=0; nStep < count; nStep++) {
            acr.sendStr("axis0 jog inc "+step, 0);
            acr.sendStr("inh -792", 0);     // ^AxisDone
            // A nonzero move status is printed and ends the stepping, leaving nStep as the number
            // of completed steps.
            if (showStop() != null) break;
            int cPosn = acr.getIntParm(0x1800); // EncoderPosition
            int cStep = cPosn - pPosn;
            if (cStep > maxm) maxm = cStep;
            if (cStep < minm) minm = cStep;
            sumSq += cStep*cStep;
            pPosn = cPosn;
        }
        // Mean and population variance from the sum and the sum of squares, with zero steps
        // treated as one to avoid dividing by zero. Steps of 99 and 101 give avg 100, sumSq/2 =
        // 10001, var 1 and sigma 1. Min and max print 0 when no step was taken.
        double avg = (pPosn - fPosn)/(double) (nStep == 0 ? 1 : nStep);
        double var = sumSq/(double) (nStep == 0 ? 1 : nStep) - avg*avg;
        out.format("Steps = %s, counts = %s, min = %s, max = %s, avg = %.2f, sigma = %.4f\n",
                nStep, pPosn - fPosn,
                minm == Integer.MAX_VALUE ? 0 : minm,
                maxm == Integer.MIN_VALUE ? 0 : maxm, avg, Math.sqrt(var));
        acr.setFloatParm(0x3057, (float) config.ppu());  // PrecMode
        acr.sendStr("axis0 slm ("+config.posSoftLimit()+","+config.negSoftLimit()+")", 0);
        blade.disableDrive();
    }

    /**
     * Options default to 0 and velocity to 10 mm/s; helpHome gives the bit meanings.
     */
    private void procHome(int found, Object[] args) {
        int optns = (found & 0b1) != 0 ? (int) args[0] : 0;
        double vel = (found & 0b10) != 0 ? (double) args[1] : 10.0f;
        blade.home(optns, vel);
    }
    
    /**
     * A nonzero frequency starts the counter calling genPulse; zero stops and disables it.
     * Frequency is clamped to 2 to 10000 and fract above 1 becomes 1; width is fract/freq with a
     * 10 µs floor, so 100 Hz at 0.5 gives 5 ms and 10000 Hz at 0.05 gives 5 µs, raised to 10 µs.
     * mCount -1 means no limit.
     */
    private void procPulse(int found, Object[] args) {
        double freq = (double) args[0];
        if (freq != 0) {
            Pulse pulse = new Pulse();
            pulse.oLine = (found & 0b10) != 0 ? (int) args[1] : dioOLine;
            pulse.mCount = (found & 0b100) != 0 ? (int) args[2] : -1;
            double fract = (found & 0b1000) != 0 ? (double) args[3] : 0.5;
            if (freq < 2.0) freq = 2.0;
            if (freq > 10000.0) freq = 10000.0;
            if (fract > 1.0) fract = 1.0;
            pulse.width = fract/freq;
            if (pulse.width < 10.0e-6f) pulse.width = 10.0e-6f;
            pulse.count = 0;
            hel.cntrConfig((float) freq, false);
            hel.cntrEnable(this, "genPulse", pulse);
            hel.cntrStart();
        } else {
            hel.cntrStop();
            hel.cntrDisable();
        }
    }
    
    /**
     * Controller bit 33 and the DIO output start cleared, and the input level is stored before the
     * interrupt is attached so readACR records only real changes. hall holds 2*count items, sized
     * before count is rounded up.
     */
    private void procTimesync(int found, Object[] args) {
        boolean useCapt = (found & 0b1) != 0 ? (int) args[0] != 0 : false;
        int count = (found & 0b10) != 0 ? (int) args[1] : 10;
        acr.clearBit(33);
        acd.dioClrBit(dioOPort, dioOLine);
        BladeSetDrvr.Hall hall = new BladeSetDrvr.Hall(2*count);
        hall.state = acd.dioInpBit(dioIPort, dioILine);
        acd.attachInt(1<<dioIPort, this, "readACR", hall);
        // Odd counts round up, so 5 becomes 6. The program stores two entries per pass, one after
        // setting bit 33 and one after clearing it, with lv0 counting entries, so count entries
        // come from count/2 passes.
        if ((count&1) != 0) count += 1;
        acr.sendStr("prog2", 0);
        acr.sendStr("new prog2", 0);
        acr.sendStr("program", 0);
        acr.sendStr("clear", 0);
        acr.sendStr("dim lv(10)", 0);
        acr.sendStr("dim la(1)", 0);
        acr.sendStr("dim la0("+count+")", 0);
        acr.sendStr("lv0 = 0", 0);
        acr.sendStr("set 129", 0);
        acr.sendStr("while (lv0 < "+count+")", 0);
        acr.sendStr("intcap axis0 10", 0);
        acr.sendStr("set 33", 0);
        if (useCapt) {
            acr.sendStr("inh 777", 0); // Enable all interrupts, disconnect from #
        } else {
            acr.sendStr("inh 4", 0); // Leave interrupt disabled, inhibit WoodCoat
        }
        acr.sendStr("la0(lv0) = p6916", 0);
        acr.sendStr("lv0 = lv0 + 1", 0);
        acr.sendStr("intcap axis0 14", 0);
        acr.sendStr("clr 33", 0);
        if (useCapt) {
            acr.sendStr("inh 777", 0);
        } else {
            acr.sendStr("inh -4", 0);
        }
        acr.sendStr("la0(lv0) = p6916", 0);
        acr.sendStr("lv0 = lv0 + 1", 0);
        acr.sendStr("wend", 0);
        acr.sendStr("clr 129", 0);
        acr.sendStr("endp", 0);
        acr.sendStr("sys", 0);
        // The program sets bit 129 on entry and clears it on exit; clearing it from the host
        // before run keeps a stale set bit from satisfying the inh 129 that follows.
        acr.clearBit(129);
        acr.sendStr("run prog2", 0);
        acr.sendStr("inh 129", 0);
        acr.sendStr("inh -129", 0);
        acd.detachInt();
        int vals[] = new int[1];
        // vals[0] receives the number of stored entries, and times then receives that many values
        // from array 0.
        acr.getVars(TEST_PROG, 0, 1, vals);
        int cCount = vals[0];
        int times[] = new int[cCount];
        acr.getVars(TEST_PROG, 0, 0, vals[0], times);
        out.format("Counts: requested = %s, controller = %s, computer = %s\n", count, cCount, hall.count);
        int j, size, pCTime, cCTime;
        long pHTime, cHTime;
        // Each row shows the change from the previous controller entry and, beside it, the change
        // between host timestamps in nanoseconds divided by 10^6, that is milliseconds, with O or
        // C. The longer list sets the row count, and the first row shows zero changes.
        pCTime = times[0];
        pHTime = hall.data[0].time;
        size = cCount > hall.count ? cCount : hall.count;
        for (j=0; j < size; j++) {
            if (j < cCount) {
                cCTime = times[j];
                out.format("%4s", cCTime-pCTime);
                pCTime = cCTime;
            } else {
                out.format("    ");
            }
            if (j < hall.count) {
                BladeSetDrvr.HallItem item = hall.data[j];
                cHTime = item.time;
                out.format("  %4s  %s", (cHTime-pHTime)/1000000, item.open ? "O" : "C");
                pHTime = cHTime;
            }
            out.println();
        }
    }
    
    private void procTempshow(int found, Object[] args) {
        out.format("Drive temperature: %.2f, Ambient temperature: %.2f\n",
                blade.getDriveTemperature(),
                blade.getAmbientTemperature()
        );
    }

    private void procThrshow(int found, Object[] args) {
        // The array is sized from activeCount; enumerate returns how many slots it filled, and
        // only those are printed.
        Thread[] threads = new Thread[Thread.activeCount()];
        int j, nThread = Thread.enumerate(threads);
        out.println("Thread information:");
        for (j=0; j < nThread; j++) {
            out.println("  "+threads[j]);
        }
    }

    /**
     * New calibration through calibNew, saved and reported like calibrate.
     */
    private void calTest(double dist, double time, String file) {
        BladeSetCalibration calData = blade.calibNew(dist, time);
        showStop(calData.getStatus());
        config.writeCalibration(calData, file);
        out.println("File "+file+" created");
    }

    /**
     * The host pulses the output line from the counter while program 2 captures alternately on low
     * and high input. freq = mCount/(2*time) puts mCount edges in time seconds: 10 s gives 3.2 Hz,
     * 32 pulses and 64 edges, matching the 64 loop passes. width 0.5/freq is half a period,
     * 0.15625 s here, and genPulse stops after 128 pulses.
     */
    private void calTest1(boolean useCapt, double dist, double time, String file) {
        PrintStream ofl;
        try {
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }
        int mCount = 64;
        double freq = mCount/(2*time);
        Pulse pulse = new Pulse();
        pulse.mCount = 2*mCount;
        pulse.width = 0.5/freq;
        pulse.oLine = dioOLine;
        acd.dioClrBit(dioOPort, pulse.oLine);
        acr.sendStr("prog2", 0);
        acr.sendStr("new prog2", 0);
        acr.sendStr("program", 0);
        acr.sendStr("clear", 0);
        acr.sendStr("dim lv(10)", 0);
        acr.sendStr("dim la(5)", 0);
        acr.sendStr("dim la0(100)", 0);
        acr.sendStr("dim la1(100)", 0);
        acr.sendStr("dim la2(100)", 0);
        acr.sendStr("dim la3(100)", 0);
        acr.sendStr("dim la4(100)", 0);
        // lv1 flips between 0 and 1 each pass, so passes alternate intcap modes 10 and 14,
        // starting with 10. Arrays la0 to la4 are read back below as times, inputs, flags,
        // positions and captures.
        acr.sendStr("lv1 = 0", 0);       // Capture mode
        acr.sendStr("set 129", 0);
        acr.sendStr("lv2 = p6916", 0);
        acr.sendStr("for lv0 = 0 to "+(mCount-1)+" step 1", 0);
        acr.sendStr("if (lv1 = 0)", 0);
        acr.sendStr("intcap axis0 10", 0); // CinputLow
        if (useCapt) {
            acr.sendStr("inh 777", 0);     // Enable all interrupts, disconnect from #
        } else {
            acr.sendStr("inh 4", 0);       // Leave interrupt disabled, inhibit WoodCoat
        }
        acr.sendStr("else", 0);
        acr.sendStr("intcap axis0 14", 0); // CinputHigh
        if (useCapt) {
            acr.sendStr("inh 777", 0);     // Enable all interrupts, disconnect from #
        } else {
            acr.sendStr("inh -4", 0);      // Leave interrupt disabled, inhibit WoodCoat
        }
        acr.sendStr("endif", 0);
        acr.sendStr("la0(lv0) = p6916", 0);
        acr.sendStr("la3(lv0) = p6144", 0);
        acr.sendStr("la1(lv0) = p4096", 0);
        acr.sendStr("la2(lv0) = p4120", 0);
        acr.sendStr("la4(lv0) = p12292", 0);
        acr.sendStr("lv1 = 1 - lv1", 0);
        acr.sendStr("next", 0);
        acr.sendStr("clr 129", 0);
        acr.sendStr("endp", 0);
        // The counter is configured and bound to genPulse before the program runs but started only
        // after it is launched.
        hel.cntrConfig((float) freq, false);
        hel.cntrEnable(this, "genPulse", pulse);
        acr.sendStr("sys", 0);
        acr.sendStr("clr 129", 0);
        acr.sendStr("run prog2", 0);
        acr.sendStr("inh 129", 0);
        hel.cntrStart();
        // A zero distance keeps the blade still and waits the test duration instead.
        if (dist != 0) {
            blade.move(BladeSetDrvr.MOV_TYP_SCURVE, dist, time, 0.0);
        } else {
            sleep(time);
        }
        // Once the move or wait ends, the host issues inh -129, turns capture off and stops the
        // counter before reading the program's variables.
        acr.sendStr("inh -129", 0);
        acr.sendStr("intcap axis0 off", 0);
        hel.cntrStop();
        hel.cntrDisable();
        int vals[] = new int[3];
        acr.getVars(TEST_PROG, 0, 3, vals);
        int count = vals[0];
        int times[] = new int[count];
        int inpts[] = new int[count];
        int flags[] = new int[count];
        int posns[] = new int[count];
        int capts[] = new int[count];
        int j, pTime, cTime, sTime;
        acr.getVars(TEST_PROG, 0, 0, count, times);
        acr.getVars(TEST_PROG, 1, 0, count, inpts);
        acr.getVars(TEST_PROG, 2, 0, count, flags);
        acr.getVars(TEST_PROG, 3, 0, count, posns);
        acr.getVars(TEST_PROG, 4, 0, count, capts);
        // The pulse count is doubled so it counts edges, comparable to captures.
        out.format("Capture count = %s, pulse count = %s\n", count, 2*pulse.count);
        // sTime is vals[2], filled from lv2, the p6916 reading taken before the loop, so column
        // one is time since that reading and column two time since the previous entry. Each row
        // adds input bit 4, flag bit 9, and position and capture in mm and raw.
        sTime = pTime = vals[2];
        for (j=0; j < count; j++) {
            cTime = times[j];
            ofl.format("%5s %5s %1s %1s %8.2f %6s %8.2f %6s\n",
                    cTime-sTime,
                    cTime-pTime,
                    (inpts[j] >> 4) & 1,
                    (flags[j] >> 9) & 1,
                    config.position(posns[j]),
                    posns[j],
                    config.position(capts[j]),
                    capts[j]
            );
            pTime = cTime;
        }
        ofl.close();
        out.println("File "+file+" created");
    }

    /**
     * The controller toggles bit 33 and captures, while passDio copies each host input change,
     * inverted, to the DIO output. capMode 10 and lv1 = 24 - lv1 alternate the capture mode
     * between 10 and 14. width = time/64, so 10 s gives a 0.15625 s dwell on each of 64 passes.
     */
    private void calTest2(double dist, double time, String file) {
        PrintStream ofl;
        try {
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }
        int outLine = 33;
        acr.clearBit(outLine);
        int capMode = 10;
        Pulse pulse = new Pulse();
        pulse.mCount = 32;
        pulse.iLine = dioILine;
        pulse.oLine = dioOLine;
        pulse.width = time/(2*pulse.mCount);
        pulse.iState = acd.dioInpBit(dioIPort, pulse.iLine);
        acd.dioClrBit(dioOPort, pulse.oLine);
        // The mask 1<<dioIPort selects the input port's interrupt; iState is read first so the
        // first callback compares against the real starting level.
        acd.attachInt(1<<dioIPort, this, "passDio", pulse);
        acr.sendStr("prog2", 0);
        acr.sendStr("new prog2", 0);
        acr.sendStr("program", 0);
        acr.sendStr("clear", 0);
        acr.sendStr("dim lv(10)", 0);
        acr.sendStr("dim la(2)", 0);
        acr.sendStr("dim la0(100)", 0);
        acr.sendStr("dim la1(100)", 0);
        acr.sendStr("lv1 = "+capMode, 0);       // Capture mode
        acr.sendStr("set 129", 0);
        acr.sendStr("lv2 = p6916", 0);
        acr.sendStr("for lv0 = 0 to "+(2*pulse.mCount-1)+" step 1", 0);
        acr.sendStr("intcap axis0 (lv1)", 0);
        acr.sendStr("if (lv1 = "+capMode+") then set "+outLine, 0);
        acr.sendStr("if (lv1 <> "+capMode+") then clr "+outLine, 0);
        acr.sendStr("inh 777", 0);     // Enable all interrupts, disconnect from #
        acr.sendStr("la1(lv0) = p6916", 0);
        acr.sendStr("la0(lv0) = p12292", 0);
        acr.sendStr("lv1 = 24 - lv1", 0);
        acr.sendStr("dwl "+pulse.width, 0);
        acr.sendStr("next", 0);
        acr.sendStr("endp", 0);
        acr.sendStr("sys", 0);
        acr.sendStr("clr 129", 0);
        acr.sendStr("run prog2", 0);
        acr.sendStr("inh 129", 0);
        if (dist != 0) {
            blade.move(BladeSetDrvr.MOV_TYP_SCURVE, dist, time, 0.0);
        } else {
            sleep(time);
        }
        // This program never clears bit 129, so the host halts it instead of waiting on that bit.
        acr.sendStr("halt prog2", 0);
        acr.sendStr("intcap axis0 off", 0);
        acd.detachInt();
        int vals[] = new int[3];
        acr.getVars(TEST_PROG, 0, 3, vals);
        int count = vals[0];
        int posns[] = new int[count];
        int times[] = new int[count];
        int j, pTime, cTime;
        acr.getVars(TEST_PROG, 0, 0, count, posns);
        acr.getVars(TEST_PROG, 1, 0, count, times);
        // Captures are compared with transitions seen by the host; equal counts print ok.
        out.format("Capture count = %s, transition count = %s (%s)\n",
                count, pulse.count, count == pulse.count ? "ok" : "mismatch");
        // Times are relative to lv2 and to the previous entry; array 0 holds positions and array 1
        // times, as the program fills la0 and la1.
        pTime = vals[2];
        for (j=0; j < count; j++) {
            cTime = times[j];
            ofl.format("%5s %5s %8.2f %6s\n",
                    cTime-vals[2],
                    cTime-pTime,
                    config.position(posns[j]),
                    posns[j]
            );
            pTime = cTime;
        }
        ofl.close();
        out.println("File "+file+" created");
    }

    /**
     * Like type 2 without capture. Each pass sets or clears bit 33, waits delay, records p6916 and
     * p4096, then dwells width - delay - ohead so a pass lasts about width: 10 s gives width
     * 0.15625 and a second dwell of 0.14225 s. That dwell stays positive only while time exceeds
     * 64 × 0.014 = 0.896 s.
     */
    private void calTest4(double dist, double time, String file) {
        PrintStream ofl;
        try {
            ofl = new PrintStream(file);
        } catch (IOException e) {
            out.println(e);
            return;
        }
        int outLine = 33;
        acr.clearBit(outLine);
        Pulse pulse = new Pulse();
        pulse.mCount = 32;
        pulse.iLine = dioILine;
        pulse.oLine = dioOLine;
        pulse.width = time/(2*pulse.mCount);
        pulse.iState = acd.dioInpBit(dioIPort, pulse.iLine);
        acd.dioClrBit(dioOPort, pulse.oLine);
        acd.attachInt(1<<dioIPort, this, "passDio", pulse);
        double delay = 0.009f;
        double ohead = 0.005f;
        acr.sendStr("prog2", 0);
        acr.sendStr("new prog2", 0);
        acr.sendStr("program", 0);
        acr.sendStr("clear", 0);
        acr.sendStr("dim lv(10)", 0);
        acr.sendStr("dim la(2)", 0);
        acr.sendStr("dim la0(100)", 0);
        acr.sendStr("dim la1(100)", 0);
        acr.sendStr("lv1 = 0", 0);       // Capture mode
        acr.sendStr("set 129", 0);
        acr.sendStr("lv2 = p6916", 0);
        acr.sendStr("for lv0 = 0 to "+(2*pulse.mCount-1)+" step 1", 0);
        acr.sendStr("if (lv1 = 0) then set "+outLine, 0);
        acr.sendStr("if (lv1 <> 0) then clr "+outLine, 0);
        acr.sendStr("dwl "+delay, 0);
        acr.sendStr("la1(lv0) = p6916", 0);
        acr.sendStr("la0(lv0) = p4096", 0);
        acr.sendStr("lv1 = 1 - lv1", 0);
        acr.sendStr("dwl "+(pulse.width-delay-ohead), 0);
        acr.sendStr("next", 0);
        acr.sendStr("clr 129", 0);
        acr.sendStr("endp", 0);
        acr.sendStr("sys", 0);
        acr.sendStr("clr 129", 0);
        acr.sendStr("run prog2", 0);
        acr.sendStr("inh 129", 0);
        if (dist != 0) {
            blade.move(BladeSetDrvr.MOV_TYP_SCURVE, dist, time, 0.0);
        } else {
            sleep(time);
        }
        acr.sendStr("inh -129", 0);
        acd.detachInt();
        int vals[] = new int[3];
        acr.getVars(TEST_PROG, 0, 3, vals);
        int count = vals[0];
        int inpts[] = new int[count];
        int times[] = new int[count];
        int j, pTime, cTime;
        acr.getVars(TEST_PROG, 0, 0, count, inpts);
        acr.getVars(TEST_PROG, 1, 0, count, times);
        out.format("Capture count = %s, transition count = %s (%s)\n",
                count, pulse.count, count == pulse.count ? "ok" : "mismatch");
        pTime = vals[2];
        for (j=0; j < count; j++) {
            cTime = times[j];
            ofl.format("%5s %5s %08x\n",
                    cTime-vals[2],
                    cTime-pTime,
                    inpts[j]
            );
            pTime = cTime;
        }
        ofl.close();
        out.println("File "+file+" created");
    }

    /**
     * Each row holds the sample time and the same relative to the start, both truncated by
     * dividing by 1000, then position and relative position.
     */
    private void writePosnData(MovementHistory data, PrintStream ofl) {
        long sTime = data.getStartTime() / 1000;
        List<BladePosition> pList = data.getPositions();
        for (int j=0; j < pList.size(); j++) {
            BladePosition pItem = pList.get(j);
            long pTime = pItem.getTime() / 1000;
            ofl.format("%12s %5s %8.2f %8.5f\n",
                    pTime,
                    pTime - sTime,
                    pItem.getPosition(),
                    pItem.getRelPosition()
            );
        }
    }

    /**
     * Transition times round to the nearest thousandth by adding 500 before dividing, so 1234567
     * becomes 1235, while the start time is truncated; the relative column can be one higher than
     * truncation alone would give.
     */
    private void writeHallData(MovementHistory data, PrintStream ofl) {
        long sTime = data.getStartTime() / 1000;
        List<HallTransition> hList = data.getHallTransitions();
        for (int j=0; j < hList.size(); j++) {
            HallTransition hItem = hList.get(j);
            long hTime = (hItem.getTransitionTime() + 500) / 1000;
            ofl.format("%12s %5s %s %s %s %8.2f %8.5f\n",
                    hTime,
                    hTime - sTime,
                    hItem.getSensorId(),
                    hItem.isOpen() ? "O" : "C",
                    hItem.isReverse() ? "-" : "+",
                    hItem.getPosition(),
                    hItem.getRelPosition()
            );
        }
    }

    /**
     * The name is head, blade index, "_", date as yyyymmdd, "_", time as HHMMSS, then tail; %<t
     * reuses the one calendar. Passing one tStamp keeps paired files identical apart from tail.
     * Names change once per second, so same-head, same-tail files made within one second share a
     * name.
     */
    private String genFileName(String head, String tail, long tStamp) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(tStamp);
        return head+bladeIndex+"_"+String.format("%tY%<tm%<td_%<tH%<tM%<tS", cal)+tail;
    }

    private String genFileName(String head, String tail) {
        return genFileName(head, tail, System.currentTimeMillis());
    }
    
    /**
     * Prints the date as yyyy-mm-dd and the time with milliseconds.
     */
    private void showMoveStart(double posn, long time) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        out.format("Started move: posn = %8.2f, time = %tF %<tT.%<tL\n", posn, cal);
    }

    private void showMoveStart() {
        showMoveStart(blade.getPosition(), System.currentTimeMillis());
    }

    private void showMoveEnd(double posn, long time) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);
        out.format("Ended move  : posn = %8.2f, time = %tF %<tT.%<tL\n", posn, cal);
    }

    private void showMoveEnd() {
        showMoveEnd(blade.getPosition(), System.currentTimeMillis());
    }
    
    /**
     * Reads controller parameter 0x1800 and shows it raw and converted to millimetres with
     * config.position.
     */
    private void showPosition() {
        int posn = acr.getIntParm(0x1800);  // ActualPosition
        out.format("Position = %.2f mm (encoder = %s)\n", config.position(posn), posn);
    }

    private void showRelPosition() {
        out.format("Relative position = %.5f\n", blade.getCurrentPosition());
    }
    
    /**
     * getStop gives null for status 0 and the status message otherwise; showStop prints a non-null
     * message and returns it so callers can test for a stop.
     */
    private String showStop(int status) {
        String stopped = getStop(status);
        if (stopped != null)
            out.println(stopped);
        return stopped;
    }
    
    /**
     * Reads the current move status; procStep uses it to end stepping early.
     */
    private String showStop() {
        return showStop(blade.moveStatus());
    }
    
    private String getStop(int status) {
        if (status == 0) return null;
        return MovementStatus.message(status);
    }

    private String getStop() {
        return getStop(blade.moveStatus());
    }
    
    /**
     * Counter callback named by string in cntrEnable. Each call makes one pulse of pulse.width
     * seconds by sleeping inside the callback, and does nothing once count reaches mCount, if
     * mCount is not negative.
     */
    private void genPulse(int value, Object parm) {
        Pulse pulse = (Pulse) parm;
        if (pulse.mCount >= 0 && pulse.count >= pulse.mCount) return;
        // The line stays high for width while the callback sleeps, so the callback returns only
        // after the pulse ends.
        acd.dioSetBit(dioOPort, pulse.oLine);
        sleep(pulse.width);
        acd.dioClrBit(dioOPort, pulse.oLine);
        pulse.count += 1;
    }
    
    /**
     * DIO interrupt callback. Calls where the input has not changed since iState are ignored; each
     * change is counted and drives the output opposite, so high input clears it and low input sets
     * it.
     */
    private void passDio(int value, Object parm) {
        Pulse pulse = (Pulse) parm;
        int state = acd.dioInpBit(dioIPort, pulse.iLine);
        if (state == pulse.iState) return;
        pulse.iState = state;
        pulse.count += 1;
        if (state != 0) {
            acd.dioClrBit(dioOPort, pulse.oLine);
        } else {
            acd.dioSetBit(dioOPort, pulse.oLine);
        }
    }
    
    /**
     * Same change filter and inverted output as passDio. Each change is stored with
     * System.nanoTime and its level until data is full; after that, changes still toggle the
     * output but are not recorded.
     */
    private void readACR(int value, Object parm) {
        BladeSetDrvr.Hall hall = (BladeSetDrvr.Hall) parm;
        int state = acd.dioInpBit(dioIPort, dioILine);
        if (state == hall.state) return;
        hall.state = state;
        boolean open = state != 0;
        if (!open) {
            acd.dioSetBit(dioOPort, dioOLine);
        } else {
            acd.dioClrBit(dioOPort, dioOLine);
        }
        if (hall.count >= hall.data.length) return;
        BladeSetDrvr.HallItem item = hall.data[hall.count++];
        item.time = System.nanoTime();
        item.open = open;
    }

    /**
     * Splits seconds into whole milliseconds and leftover nanoseconds for Thread.sleep: 0.15625 s
     * gives 156 ms plus 250000 ns. An interrupt ends the wait early and is not reported.
     */
    private void sleep(double secs) {
        long nsecs = (long) (1e9*secs);
        try {
            Thread.sleep(nsecs/1000000, (int) (nsecs%1000000));
        } catch (InterruptedException e) {
        }
    }

}
