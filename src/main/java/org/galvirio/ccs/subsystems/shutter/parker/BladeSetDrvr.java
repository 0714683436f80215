package org.galvirio.ccs.subsystems.shutter.parker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galvirio.ccs.drivers.iocard.AccesDio;
import org.galvirio.ccs.drivers.iocard.Helios;
import org.galvirio.ccs.drivers.parker.AcrComm;
import org.galvirio.ccs.subsystems.shutter.common.BladePosition;
import org.galvirio.ccs.subsystems.shutter.common.BladeSet;
import org.galvirio.ccs.subsystems.shutter.common.BladeSetCalibration;
import org.galvirio.ccs.subsystems.shutter.common.BladeSetConfiguration;
import org.galvirio.ccs.subsystems.shutter.common.HallTransition;
import org.galvirio.ccs.subsystems.shutter.common.MovementHistory;

/**
 * The Parker Platform Driver.
 * 
 */
public final class BladeSetDrvr implements BladeSet{
  //
  // *********************
  // SOME GENERAL COMMENTS
  // *********************
  //
  // All positions are in user calibrated units; conversions happen
  // automatically where necessary.
  //
  // All move times are in seconds.
  //
  // Variables
  
  //
  //  PUBLIC CONSTANTS

  public static final int MOV_TYP_SCURVE = 0;
  /**
   * Any type other than MOV_TYP_SCURVE gets zero jerk, so every other value gives a trapezoidal
   * profile.
   */
  public static final int MOV_TYP_TRAP = 1;

  /**
   * Bit flags for home(); they may be OR'd together.
   */
  public static final int HOM_OPT_NDIRN = 0x1;/* direction of home motion   */
  public static final int HOM_OPT_PFINAL = 0x2;/* final approach from +x dirn */

  /**
   * Applied as +10 and -10 in acrInitialize.
   */
  public static final double TORQUE_LIM = 10.0;/* Torque limit              */

  //  PRIVATE CONSTANTS
  
  // Offsets to key parameters

  private static final int P_DRVON = 0;
  /**
   * These offsets, from P_DRVON on, index the user parameter block that the move program reads as
   * p0..p5. The sampled parameter identifiers start at P_PARMS. Changing any offset means changing
   * the program text in acrInitialize as well.
   */
  private static final int P_DIST  = 1;
  private static final int P_SMPTM = 2;
  private static final int P_SMPCT = 3;
  private static final int P_NIPRM = 4;
  private static final int P_NFPRM = 5;
  private static final int P_PARMS = 6;

  // Axis programs

  private static final int MOVE_PROG  = 0;/* move program      */
  private static final int CAL_PROG   = 1;/* calibrate program */
  private static final int TEST_PROG  = 2;/* test program      */
  private static final int TEMP_PROG  = 3;/* spare program     */
  // DATA TYPE DECLARATIONS

  // Stucture for capture of Hall event readbacks via an interrupt

  public static class HallItem {
    /**
     * time holds System.nanoTime, sensor is the bit index on the hall port, and open is true when
     * that bit became set.
     */
    public long time;
    public int  sensor;
    public boolean open;
  }
  /**
   * The default capacity of 100 matches la0(100) in the prog1 capture program. count can exceed
   * data.length: extra events are counted but not stored.
   */
  public static class Hall {
    public long startTime;/* time offset (microseconds) for actual move */
    public int count;     /* number of hall sensor events stored      */
    public int state;     /* running value of hall sensor state       */
    public HallItem[] data;
    public Hall () {this(100);}
    public Hall (int maxItem) {
      data = new HallItem[maxItem];
      for (int j = 0; j < maxItem; j++) data[j] = new HallItem();
    }
  }

  // Stucture for detailed sample history

  public static class Sample {
    public int time;   /* time relative to beginning of samping (micros)    */
    public int[] iVals;/* integer values read back at this instant          */
    public float[] fVals;/* floating values read back at this instant        */
  }
  public static class SampData {
    public int status;              /* move status                          */
    public long startTime;          /* absolute start time in millis        */
    public double startPosn;        /* start position in user units         */
    public long endTime;            /* absolute end time in millis          */
    public double endPosn;          /* end position in user units           */
    public ArrayList<Sample> sList; /* list of sample sets                  */
    public SampData () {sList = new ArrayList<>();}
  }

  //
  // Instance Data

  private final BladeSetConfiguration config;/* Configuration services        */
  private final int bladeIndex;          /* Set index                         */
  private final int dioHPort;            /* DIO hall sensor input port        */
  private final int dioIPort;            /* DIO interrupt input port          */
  private final int dioILine;            /* DIO interrupt input line          */
  private final int dioOPort;            /* DIO output port                   */
  private final int dioOLine;            /* DIO output line                   */

  private final AccesDio acd;
  private final Helios hel;
  private final AcrComm acr;

  /**
   * When true, the drive stays enabled between moves. enableDrive and disableDrive then do
   * nothing, and the move program skips its own drive on/off (p0).
   */
  private boolean driveOn = false;

  //
  // Public methods
  //

  /**
   * Create the driver for blade set #index. The index is used to access
   * the local configuration.
   * 
   * @param index is the blade set number.
   */
  public BladeSetDrvr(int index) {
    bladeIndex = index;
    config = new BladeSetConfiguration(index);
    dioHPort = config.getDioHPort();
    dioIPort = config.getDioIPort();
    dioILine = config.getDioILine();
    dioOPort = config.getDioOPort();
    dioOLine = config.getDioOLine();
    acr = new AcrComm(config.getNode(), true);
    acd = new AccesDio();
    hel = new Helios();

  }

  /**
   * Initialize the object and the hardware. In addition to configuring the
   * motor controller, the method will open the Helios and Acces devices and
   * configure these appropriately. The method will not home the device or
   * perform any other positioning operation.
   */
  @Override
  public void init() {
    acrInitialize();
    acd.init(config.getDioAddr(), config.getDioLevel());
    acd.dioConfig(config.getDioConf());
    hel.init(config.getAdAddr(), config.getAdLevel());
    hel.adConfig(3, true, false);
    hel.adSetChan(config.getAdTempChn());
    
    
  }

  /**
   * Get the blade set index.
   * 
   * @return the blade set index
   */
  public int getIndex() {
    return bladeIndex;
  }

  /**
   * Move the blade set to the requested relative position in the given time.
   * 
   * @param relPosition
   * @param time
   * @return the movement history
   */
  @Override
  public MovementHistory moveToPosition(double relPosition, double time) {
    // The relative target becomes an absolute user position, and subtracting the current position
    // gives the signed distance.
    return moveH(MOV_TYP_SCURVE, config.position(relPosition) - getPosition(), time, 0d, config.getNumSamp());
  }

  /**
   * Gets the current position on the relative scale.
   * 
   * @return
   */
  @Override
  public double getCurrentPosition() {
    // Parameter 6144 is the same one that moveH and moveP sample as position.
    return config.relPosition(acr.getIntParm(6144));
  }

  /**
   * Gets the configuration.
   * 
   * @return
   */
  public BladeSetConfiguration getBladeSetConfiguration() {
    return config;
  }

  /**
   * Returns the position of the blade set in user units.
   * 
   * @return the user units position
   */
  public double getPosition() {
    return config.position(acr.getIntParm(6144));
  }

  /**
   * Set the drive on at idle. The drive stays enabled when no motion is in progress.
   */
  public void setDriveOn() {
    // Enable first: once driveOn is true, enableDrive sends nothing.
    enableDrive();
    driveOn = true;
  }

  /**
   * Set the drive off at idle. The drive is disabled after each move.
   */
  public void setDriveOff() {
    // Clear the flag first, or disableDrive would send nothing.
    driveOn = false;
    disableDrive();
  }

  /**
   * Perform an "on" of the drive.
   */
  public void enableDrive() {
    // Does nothing while the drive is held on at idle.
    if (!driveOn) acr.sendStr("axis 0 drive on", 0);
  }

  /**
   * Perform an "off" of the drive.
   */
  public void disableDrive() {
    if (!driveOn) acr.sendStr("axis 0 drive off", 0);
  }

  /**
   * Calibrate the hall sensor transition positions by stepping the blade set
   * towards the closed direction and back again.
   *
   * @param dist is the distance to move. The motor will first perform a move of this
   *             distance and then return to its initial position.
   * @param step is the step size to use for checking on hall sensor status.
   * @param time is the duration sought for each step.
   *
   * @return a calibration object.
   */ 
  public BladeSetCalibration calibrate(double dist, double step, double time) {
    // Only the magnitude of dist is kept, and the sign always points toward closed. With open 0
    // and closed 100, a dist of -20 becomes +20.
    dist = Math.copySign(dist, config.getClosed() - config.getOpen());
    List<BladeSetCalibration.Item> items = new ArrayList<>();
    int status1 = calibLeg( dist, step, time, items);
    int status2 = calibLeg(-dist, step, time, items);
    // The second leg runs even if the first failed; the first nonzero status wins.
    return new BladeSetCalibration(status1 == 0 ? status2 : status1, items);
  }

  /**
   * Calibrate using controller position capture of the hall sensor transitions.
   *
   * @param dist is the distance to move. The motor will first perform a move of this
   *             distance and then return to its initial position.
   * @param time is the duration sought for the trial move.
   *
   * @return a calibration object.
   */
  public BladeSetCalibration calibNew(double dist, double time) {
    dist = Math.copySign(dist, config.getClosed() - config.getOpen());
    Hall hall = new Hall();
    // The initial port state is the reference that readHallC diffs against. Note that readHallC is
    // passed to attachInt by name, so renaming it breaks the interrupt.
    hall.state = acd.dioInp(dioHPort);

    // Set hall interrupt
    acd.attachInt(1 << dioHPort, this, "readHallC", hall);

    // Set the output line and capture mode according to the initial hall state

    int capMode;
    // With all eight bits at 0x0ff, the line is raised and capture mode 0x00e is used; any other
    // state lowers the line and uses 0x00a.
    if (hall.state == 0x0ff) {
      acd.dioSetBit(dioOPort, dioOLine);
      capMode = 0x00e;
    } else {
      acd.dioClrBit(dioOPort, dioOLine);
      capMode = 0x00a;
    }

    // Prepare position capture program, alternating the capture mode on each transition

    acr.sendStr("prog1", 0);
    // Each capture stores p12292 in la0(lv0). lv1 = 24 - lv1 flips the mode between 14 (0x00e) and
    // 10 (0x00a), in step with the output line that readHallC flips on each transition. Bit 129 is
    // set once the program is ready, and calibLegNew waits on it.
    acr.sendStr("program", 0);
    acr.sendStr("clear", 0);
    acr.sendStr("dim lv(10)", 0);
    acr.sendStr("dim la(1)", 0);
    acr.sendStr("dim la0(100)", 0);
    acr.sendStr("lv0 = 0", 0);
    acr.sendStr("lv1 = " + capMode, 0);
    acr.sendStr("set 129", 0);
    acr.sendStr("while (1 = 1)", 0);
    acr.sendStr("intcap axis0 (lv1)", 0);
    acr.sendStr("inh 777", 0);
    acr.sendStr("la0(lv0) = p12292", 0);
    acr.sendStr("lv0 = lv0 + 1", 0);
    acr.sendStr("lv1 = 24 - lv1", 0);
    acr.sendStr("wend", 0);
    acr.sendStr("endp", 0);
    acr.sendStr("sys", 0);

    // Calibrate for two legs.
    List<BladeSetCalibration.Item> clist = new ArrayList<>();
    // Both legs share hall: calibLegNew resets count each leg, but state carries over from the
    // first leg.
    int status1 = calibLegNew( dist, time, hall, clist);
    int status2 = calibLegNew(-dist, time, hall, clist);

    // Clear the hall interrupt and the output line
    acd.detachInt();
    // The line is left low after calibration whatever the initial hall state was.
    acd.dioClrBit(dioOPort, dioOLine);

    return new BladeSetCalibration(status1 == 0 ? status2 : status1, clist);
  }

  /**
   * Move a given distance in a specific time, without sampling.
   *
   * @param type is the velocity profile selector: either MOV_TYP_SCURVE or MOV_TYP_TRAP.
   * @param dist is the distance to be moved in user units.
   * @param time is the time needed to carry out the move (in seconds).
   * @param mvFract specifies the fraction of the move time spent at constant velocity
   *                (limited to 0.0 to 0.9).
   * @return the move status code from moveStatus(), or 0 if the distance is zero
   */
  public int move(int type, double dist, double time, double mvFract) {
    // A zero distance returns before the drive is enabled, so nothing is sent to the controller.
    if (dist == 0d) return 0;
    configMove(type, dist, time, mvFract);
    acr.sendStr("axis0 jog inc " + config.motorDistance(dist), 0);  // returns immediately
    // Wait for bit 792 to clear; the drive is only released after that.
    acr.sendStr("inh -792", 0);
    disableDrive();
    return moveStatus();
  }

  /**
   * Move a given distance in a specific time, sampling the requested controller
   * parameters during the move.
   *
   * @param type is the velocity profile selector: either MOV_TYP_SCURVE or MOV_TYP_TRAP.
   * @param dist is the distance to be moved in user units.
   * @param time is the time needed to carry out the move (in seconds).
   * @param mvFract specifies the fraction of the move time spent at constant velocity
   *                (limited to 0.0 to 0.9).
   * @param nSamp is the approximate number of samples to store.
   * @param iParms are the identifiers of the integer parameters to be sampled.
   * @param fParms are the identifiers of the float parameters to be sampled.
   *
   * @return a SampData object with the samples taken and the start/end times and positions.
   *         The status is the moveStatus() code, 7 if the sample readback failed, or
   *         10 or 11 if the move could not be set up.
   */
  public SampData moveD(int type, double dist, double time, double mvFract, int nSamp,
                        int[] iParms, int[] fParms) {

    // Initialize move; return value < 0 implies failure.
    int nsamp = initMove(type, dist, time, mvFract, nSamp, iParms, fParms);
    SampData data = new SampData();

    // Run move program, recording times and positions.

    data.startPosn = getPosition();
    // When initMove failed or the distance was zero, runMove triggers nothing but still stamps the
    // time. -nsamp then gives status 0, 10 or 11.
    data.startTime = runMove(nsamp <= 0, null);
    data.endTime = System.currentTimeMillis();
    data.endPosn = getPosition();
    if (nsamp <= 0) {
      data.status = -nsamp;
      return data;
    }
    int[][] iVals = new int[iParms.length][nsamp];
    float[][] fVals = new float[fParms.length][nsamp];
    int[] time0 = new int[1];
    // One reference value plus nsamp values per sampled parameter.
    int tsamp = acr.getVars(MOVE_PROG, 0, 1, time0);
    for (int j = 0; j < iParms.length; j++)
      tsamp += acr.getVars(MOVE_PROG, j, 0, nsamp, iVals[j]);
    for (int j = 0; j < fParms.length; j++)
      tsamp += acr.getVars(MOVE_PROG, j, 0, nsamp, fVals[j]);
    // For example, nsamp 105 with 3 integer and 0 float parameters must total 316.
    if (tsamp != nsamp * (iParms.length + fParms.length) + 1) {
      data.status = MovementStatus.STS_MSSG_PGM_VBLES;
      return data;
    }

    // Get status and build list of samples. If the sample time parameter was sampled,
    // its start value is subtracted so that times are relative to the start.

    data.status = moveStatus();
    int tIndx = -1;
    // 6916 is the parameter moveH and moveP sample as time. If it is listed more than once, the
    // last index wins.
    for (int j = 0; j < iParms.length; j++) if (iParms[j] == 6916) tIndx = j;
    for (int j = 0; j < nsamp; j++) {
      Sample sItem = new Sample();
      sItem.time = 0;
      sItem.iVals = new int[iParms.length];
      for (int k = 0; k < iParms.length; k++) {
        sItem.iVals[k] = iVals[k][j];
        // Each time is made relative to the reference, then multiplied by 1000 for micros. A
        // reference of 5000 and a sample of 5012 give 12 and 12000.
        if (k == tIndx) {sItem.iVals[k] -= time0[0]; sItem.time = 1000 * sItem.iVals[k];}
      }
      sItem.fVals = new float[fParms.length];
      for (int k = 0; k < fParms.length; k++) sItem.fVals[k] = fVals[k][j];
      data.sList.add(sItem);
    }
    return data;
  }

  /**
   * Move a given distance in a specific time, recording positions and hall sensor
   * transitions via an interrupt.
   *
   * @param type is the velocity profile selector: either MOV_TYP_SCURVE or MOV_TYP_TRAP.
   * @param dist is the distance to be moved in user units.
   * @param time is the time needed to carry out the move (in seconds).
   * @param mvFract specifies the fraction of the move time spent at constant velocity
   *                (limited to 0.0 to 0.9).
   * @param nSamp is the approximate number of samples to store for position data.
   * 
   * @return a MovementHistory object with the sampled positions, the hall transitions
   *         and the move status.
   */
  public MovementHistory moveH(int type, double dist, double time, double mvFract, int nSamp) {
    Hall hall = new Hall();
    // The initial port state is the reference that readHallM diffs against.
    hall.state = acd.dioInp(dioHPort);

    // Set hall interrupt and move blades. Sample time, measured position and status flags.
    acd.attachInt(1 << dioHPort, this, "readHallM", hall);
    // This order is fixed: getPositionData reads index 0 as times, 1 as positions and 2 as flags.
    int[] iParms = { 6916, 6144, 4120 };
    int[] fParms = {                  };
    double sPosition = getCurrentPosition();
    int nsamp = initMove(type, dist, time, mvFract, nSamp, iParms, fParms);
    // Milliseconds times 1000 gives microseconds, the same unit as eTime and the BladePosition
    // times.
    long sTime = 1000 * runMove(nsamp <= 0, hall);

    // Clear the interrupt and get the end time in microseconds.

    long eTime = 1000 * System.currentTimeMillis();
    // The interrupt is detached only after the move, so events up to here are counted.
    acd.detachInt();
    if (nsamp <= 0) {
      // On failure, start and end positions are both the current position, and both lists are
      // empty.
      return new MovementHistory(getIndex(), -nsamp, sTime, getCurrentPosition(), eTime, getCurrentPosition(),
                                  Collections.emptyList(), Collections.emptyList());
    }

    // Get all the sampled positions and update list of time/positions.

    List<BladePosition> pList = new ArrayList<>();
    int status = getPositionData(sTime, nsamp, pList);
    // A readback failure (7) takes precedence over the controller move status.
    if (status == 0) status = moveStatus();

    // Establish the starting position and work out beginning point in calib. list 

    double posn = pList.isEmpty() ? 0d : pList.get(0).getPosition();
    boolean reverse = dist < 0d;
    List<BladeSetCalibration.Item> cList = config.getCalibration().getData();
    int cIndex = 0;
    // Skip items from the other direction's leg and stop at the first item beyond posn in the move
    // direction. Moving forward from 12.0 with items at 10 and 15, the search starts at 15.
    for (; cIndex < cList.size(); cIndex++) {
      BladeSetCalibration.Item cItem = cList.get(cIndex);
      if ( cItem.isReverse() ^ reverse) continue;
      if ( reverse && cItem.getPosition() < posn) break;
      if (!reverse && cItem.getPosition() > posn) break;
    }

    // Check that hall event count is in range. Convert hall values to calibrated positions
    // by matching them in order against the calibration list.

    List<HallTransition> hList = new ArrayList<>();
    // The interrupt handler keeps counting past capacity. Status 8 is set only if no earlier error
    // was recorded.
    if (hall.count > hall.data.length) {
      if (status == 0) status = MovementStatus.STS_EXCESS_HALL_TRAN;
      hall.count = hall.data.length;
    }
    for (int j = 0; j < hall.count; j++) {
      HallItem   item  = hall.data[j];
      // Matching consumes calibration items in order, and skipped items are never revisited. If no
      // match is found, posn stays 0 and cIndex sits at the end, so every later event also gets 0.
      posn = 0d;
      while (cIndex < cList.size()) {
        BladeSetCalibration.Item cItem = cList.get(cIndex++);
        if (cItem.getSensor() == item.sensor && cItem.isOpen() == item.open) {
          posn = cItem.getPosition();
          break;
        }
      }
      // nanoTime / 1000 gives microseconds, and startTime shifts that onto the wall clock. An
      // event 2,000,000 ns after runMove's stamp lands 2000 micros after sTime.
      HallTransition hItem = new HallTransition(item.time / 1000 + hall.startTime,
                            item.sensor, item.open, dist < 0d, posn, config.relPosition(posn));
      hList.add(hItem);
    }

    // Return a move history list as the function return

    return new MovementHistory(bladeIndex, status, sTime, sPosition, eTime, getCurrentPosition(),
                               pList, hList);
  }

  /**
   * Move a given distance in a specific time, recording positions only.
   *
   * @param type is the velocity profile selector: either MOV_TYP_SCURVE or MOV_TYP_TRAP.
   * @param dist is the distance to be moved in user units.
   * @param time is the time needed to carry out the move (in seconds).
   * @param mvFract specifies the fraction of the move time spent at constant velocity
   *                (limited to 0.0 to 0.9).
   * @param nSamp is the approximate number of samples to store for position data.
   * 
   * @return a MovementHistory object with the sampled positions and the move status.
   */
  public MovementHistory moveP(int type, double dist, double time, double mvFract, int nSamp) {

    // Set problem parameters and move blades.

    int[] iParms = { 6916, 6144, 4120 };
    // No interrupt is attached here, so the hall list is always empty.
    int[] fParms = {                  };
    double sPosition = getCurrentPosition();
    int nsamp = initMove(type, dist, time, mvFract, nSamp, iParms, fParms);
    long sTime = 1000 * runMove(nsamp <= 0, null);
    long eTime = 1000 * System.currentTimeMillis();
    if (nsamp <= 0) {
      return new MovementHistory(getIndex(), -nsamp, sTime, getCurrentPosition(), eTime, getCurrentPosition(),
                                  Collections.emptyList(), Collections.emptyList());
    }

    // Get all the sampled positions and update list of time/positions.

    List<BladePosition> pList = new ArrayList<>();
    int status = getPositionData(sTime, nsamp, pList);
    if (status == 0) status = moveStatus();

    // Return a move history list as the function return

    return new MovementHistory(bladeIndex, status, sTime, sPosition, eTime, getCurrentPosition(),
                               pList, Collections.emptyList());
  }

  /**
   * Perform a move to home position using the controller's jog home function.
   *
   * @param optns HOM_OPT_NDIRN to do initial motion in negative direction,
   *              HOM_OPT_PFINAL to control the final approach direction.
   * @param vel   velocity for home motion (user units/sec). 10% 
   *              of this used for final motion.
   *
   * @return 0 if homing completed, -1 if it failed.
   */
  public int home(int optns, double vel) {
    // The final approach runs at one tenth of vel, and the acceleration reaches full vel in 0.1 s
    // with no jerk. For vel 5, fvel is 0.5 and acc is 50.
    double fvel = vel / 10d;
    double acc = 10d * vel;
    acr.setFloatParm(12375, (float) config.ppu());
    acr.setFloatParm(12348, (float) vel);
    acr.setFloatParm(12349, (float) acc);
    acr.setFloatParm(12350, (float) acc);
    acr.setFloatParm(12351, 0f);
    acr.sendStr("axis0 jog homvf " + fvel, 0);
    acr.setBit(16152);
    acr.clearBit(16153);
    // HOM_OPT_PFINAL clears bit 16154; without the option the bit is set.
    if ((optns & HOM_OPT_PFINAL) != 0)
            acr.clearBit(16154);
    else    acr.setBit(16154);
    enableDrive();

    // Execute homing. Initial command returns as soon as motion is commanded. Poll
    // until home is found or has failed.
    int status = 0;
    // HOM_OPT_NDIRN selects -1, otherwise +1.
    acr.sendStr("axis0 jog home " + ((optns & HOM_OPT_NDIRN) != 0 ? -1 : 1), 0); // returns immediately
    do {
      acr.sendStr("inh -792", 0);
      // The loop exits only when bit 16134 or bit 16135 is set; there is no time limit.
      if      (acr.getBit(16134) != 0) break;
      else if (acr.getBit(16135) != 0) {status = -1; break;}
    } while (true);
    disableDrive();
    return status;
  }


  /**
   * Gets the BladeSetConfiguration.
   * 
   * @return
   */
  public BladeSetConfiguration getConfig() {
    return config;
  }

  /**
   * Gets the Acces device.
   * 
   * @return
   */
  public AccesDio getAcces() {
    return acd;
  }

  /**
   * Gets the Helios board.
   * 
   * @return
   */
  public Helios getHelios() {
    return hel;
  }

  /**
   * Gets the Parker ACR communications object.
   * 
   * @return
   */
  public AcrComm getComm() {
    return acr;
  }

  /**
   * Process general status after a move. Returns a standard set of status values
   * used by all move routines.
   *
   * @return status code: 0 if the controller status bit is clear, 1 to 5 according
   *         to the first stop condition bit found set, and 6 otherwise.
   */
  public int moveStatus() {
    // Bit 522 is cleared in acrInitialize. The checks run in priority order: if several bits are
    // set, 8479 wins, then 16132, and so on.
    if (acr.getBit(522) == 0) return MovementStatus.STS_NORMAL;

    // Check stop conditions.

    if (acr.getBit(8479) != 0) return MovementStatus.STS_EXCS_POSN_ERROR;
    else if (acr.getBit(16132) != 0) return MovementStatus.STS_POS_EOT_LIMIT;
    else if (acr.getBit(16133) != 0) return MovementStatus.STS_NEG_EOT_LIMIT;
    else if (acr.getBit(16140) != 0) return MovementStatus.STS_POS_SOFT_LIMIT;
    else if (acr.getBit(16141) != 0) return MovementStatus.STS_NEG_SOFT_LIMIT;
    return MovementStatus.STS_UNKN_MOVE_TRUNC;
  }

  /**
   * Gets the drive temperature. This is the temperature of the drive itself.
   * 
   * @return
   */
  public double getDriveTemperature() {
    return acr.getFloatParm(28743);
  }

  /**
   * Gets the ambient temperature. This is the temperature acquired from the Helios board
   * and approximates the ambient temperature.
   * 
   * @return
   */
  public double getAmbientTemperature() {
    // For example, 0.25 V reads as 25.0.
    return 100d * hel.adCountToVolts(hel.adSample());
  }

  //
  // Private methods
  //

  /**
   * Do the actual work of moving the motor in some given direction during a 
   * calibration run.
   *
   * @param dist is the distance to be moved in user units (sign indicates direction).
   * @param step is the calibration step length in user units.
   * @param time is the time needed to carry out each step.
   * @param cList is the calibration parameter set to which new values are to be added.
   *
   * @return a status code.
   */
  private int calibLeg(double dist, double step, double time, List<BladeSetCalibration.Item> cList) {
    // configMove uses absolute values, so setting it up before the sign change gives the same
    // profile. Every step reuses this profile.
    configMove(MOV_TYP_SCURVE, step, time, 0d);
    step = Math.copySign(step, dist);
    String stepCmnd = "axis0 jog inc (" + config.motorDistance(step) + ")";

    // Keep moving in specified direction until we reach target or hit a limit

    int oldVal = acd.dioInp(dioHPort), index = 0, oldSensor  = -1;
    // index numbers the repeated transitions of one sensor. It restarts at 0 on a new sensor and
    // grows on each close. For open, close, open, close on one sensor, it gives 0, 1, 1, 2.
    int value, chan, sensor, status = 0;
    boolean open, reverse = dist < 0d;
    double position = getPosition(), endPosition = position + dist;
    // Forward, this loops while position < end; reverse, while position >= end. The last step can
    // overshoot the end by up to one step.
    while (reverse ^ ((position - endPosition) < 0d)) {
      acr.sendStr(stepCmnd, 0);
      acr.sendStr("inh -792", 0);
      position = getPosition();
      value = acd.dioInp(dioHPort);
      // These are the changed bits, and open means the changed bit is now set. If several bits
      // change in one step, only the lowest is recorded, though oldVal takes them all.
      chan = oldVal ^ value;
      if (chan != 0) {
        oldVal = value;
        open = (chan & oldVal) != 0;
        sensor = Integer.numberOfTrailingZeros(chan);
        if (sensor != oldSensor) {
          index = 0;
          oldSensor = sensor;
        } else if (!open) {
          index++;
        }
        cList.add(new BladeSetCalibration.Item(sensor, index, position, open, reverse));
      }

      // Keep track of errors

      if ((status = moveStatus()) != 0) break;
    }
    disableDrive();
    return status;
  }

  /**
   * Do the actual work of moving the motor in some given direction during a
   * calibration run, using controller interrupt capture of the hall transition positions.
   *
   * @param dist is the distance to be moved in user units (sign indicates direction).
   * @param time is the time needed to carry out the entire move.
   * @param hall is the initialized hall sensor structure.
   * @param cList is the calibration parameter set to which new values are to be added.
   *
   * @return a status code.
   */
  private int calibLegNew(double dist, double time, Hall hall, List<BladeSetCalibration.Item> cList) {

    // Configure for the move and launch the capture program.

    hall.count = 0;
    configMove(MOV_TYP_SCURVE, dist, time, 0d);
    // Clearing 129 first makes inh 129 wait for this run's program. Otherwise the bit left set by
    // the previous leg would pass at once.
    acr.clearBit(129);
    acr.sendStr("run prog1", 0);
    acr.sendStr("inh 129", 0);
    acr.sendStr("axis0 jog inc " + config.motorDistance(dist), 0);// returns immediately

    // Wait for the move to complete, then stop the capture and retrieve the captured positions

    acr.sendStr("inh -792", 0);
    int status = moveStatus();
    disableDrive();
    // prog1 loops forever, so it must be halted and its capture turned off.
    acr.sendStr("halt prog1", 0);
    acr.sendStr("intcap axis0 off", 0);

    int[] count = new int[1];
    // This is lv0 of prog1, the number of positions captured.
    acr.getVars(CAL_PROG, 0, 1, count);
    int[] posns = new int[count[0]];
    int nsamp = acr.getVars(CAL_PROG, 0, 0, count[0], posns);
    if (nsamp != count[0]) return MovementStatus.STS_MSSG_PGM_VBLES;
    if (hall.count > hall.data.length) {
      if (status == 0) status = MovementStatus.STS_EXCESS_HALL_TRAN;
      hall.count = hall.data.length;
    }
    // Truncate to the smaller count so posns[j] stays in range. Positions are paired with hall
    // events purely by order.
    if (nsamp != hall.count) {
      if (status == 0) status = MovementStatus.STS_UNEQL_HALL_TRAN;
      if (nsamp < hall.count) hall.count = nsamp;
    }
    int index = 0, oldSensor  = -1;
    boolean reverse = dist < 0d;
    for (int j = 0; j < hall.count; j++) {
      HallItem item = hall.data[j];
      if (item.sensor != oldSensor) {
              index = 0;
              oldSensor = item.sensor;
      } else if (!item.open) {
              index++;
      }
      cList.add(new BladeSetCalibration.Item(item.sensor, index, config.position(posns[j]), 
                item.open, reverse));
    }
    return status;
  }

  /**
   * Retrieve and save position data generated by an instance of a move.
   *
   * @param sTime is the start time in microseconds.
   * @param nsamp is the number of position instances expected.
   * @param pList is the list of BladePosition objects to fill.
   *
   * @return error status: 0 means all OK.
   */
  private int getPositionData(long sTime, int nsamp, List<BladePosition> pList) {

    // Get a complete set of all the samples.

    int[] times = new int[nsamp], posns = new int[nsamp], flags = new int[nsamp];
    int[] time0 = new int[1];
    int tsamp = acr.getVars(MOVE_PROG, 0, 1, time0);
    tsamp += acr.getVars(MOVE_PROG, 0, 0, nsamp, times);
    tsamp += acr.getVars(MOVE_PROG, 1, 0, nsamp, posns);
    tsamp += acr.getVars(MOVE_PROG, 2, 0, nsamp, flags);
    // For example, nsamp 105 must total 316.
    if (tsamp != 3 * nsamp + 1) return MovementStatus.STS_MSSG_PGM_VBLES;

    // Go through and make appropriate list of positions

    for (int j = 0; j < nsamp; j++) {
      double posn = config.position(posns[j]);
      // Times are controller milliseconds relative to the reference and are scaled to micros. A
      // sample 12 after the reference lands 12000 after sTime.
      pList.add(new BladePosition(sTime + 1000 * (times[j] - time0[0]), posn,
                                  config.relPosition(posn)));
      // The sample whose flag is clear is still kept; only the samples after it are dropped.
      if ((flags[j] & 0x1000000) == 0) break;// stop at first sample with the flag bit clear
    }
    return 0;
  }

  /**
   * Process a change in hall port value during a calibration. Records the transition
   * and sets the output line to follow the open state. Events beyond the size of the
   * data array are counted but not stored.
   *
   * @param value is the interrupt value.
   * @param parm is the hall structure.
   */
  private void readHallC(int value, Object parm) {
    // This runs on each hall interrupt. It rereads the port rather than using value.
    Hall hall = (Hall) parm;
    int state = acd.dioInp(dioHPort), sensor = state ^ hall.state;
    // A call with no changed bit records nothing and leaves count unchanged.
    if (sensor == 0) return;
    hall.state = state;
    if (hall.count < hall.data.length) {
      HallItem item = hall.data[hall.count];
      boolean open = (sensor & state) != 0;
      // The output line follows the open state of the latest transition, which is what prog1's
      // alternating capture mode tracks.
      if (open) acd.dioSetBit(dioOPort, dioOLine);
      else      acd.dioClrBit(dioOPort, dioOLine);
      item.time = System.nanoTime();
      item.sensor = Integer.numberOfTrailingZeros(sensor);
      item.open = open;
    }
    // count grows even when full, so callers can detect overflow.
    hall.count++;
  }

  /**
   * Process a change in hall port value during a move. Events beyond the size of the
   * data array are counted but not stored.
   *
   * @param value is the interrupt value.
   * @param parm is the hall structure.
   */
  private void readHallM(int value, Object parm) {
    // Same handling as readHallC, but without driving the output line. Also passed to attachInt by
    // name.
    Hall hall = (Hall) parm;
    int state = acd.dioInp(dioHPort), sensor = state ^ hall.state;
    if (sensor == 0) return;
    hall.state = state;
    if (hall.count < hall.data.length) {
      HallItem item = hall.data[hall.count];
      item.time = System.nanoTime();
      item.sensor = Integer.numberOfTrailingZeros(sensor);
      item.open = (sensor & state) != 0;
    }
    hall.count++;
  }

  /**
   * Configure a single move with no parameters retrieved. We set velocity, acceleration,
   * and jerk according to the move type, and enable the drive.
   *
   * @param type is the velocity profile selector.
   * @param dist is the distance to be moved in user units.
   * @param time is the time needed to carry out the move (in seconds).
   * @param mvFract specifies the fraction of the move time spent at constant velocity
   *                (limited to 0.0 to 0.9).
   */
  private void configMove(int type, double dist, double time, double mvFract) {
    double jrk = 0d;
    // Capping at 0.9 keeps 1 - mvFract² away from zero in the acceleration.
    if (mvFract < 0d) mvFract = 0d;
    else if (mvFract > 0.9d) mvFract = 0.9d;
    // Trapezoid with cruise fraction f: vel = 2d/((1+f)t) and acc = 4d/((1-f²)t²). For d = 10, t =
    // 1 and f = 0, vel is 20 and acc is 40; for f = 0.5, vel is 13.3 and acc is 53.3.
    double vel = Math.abs(2d * dist / ((1d + mvFract) * time));
    double acc = Math.abs(4d * dist / ((1d - mvFract * mvFract) * time * time));
    // For an S-curve, acc is doubled and jerk is acc²/vel. For d = 10, t = 1 and f = 0, acc is 80
    // and jrk is 80*80/20 = 320.
    if (type == MOV_TYP_SCURVE) {acc *= 2d; jrk = acc * acc / vel;}
    acr.setFloatParm(12375, (float) config.ppu());
    acr.setFloatParm(12348, (float) vel);
    acr.setFloatParm(12349, (float) acc);
    acr.setFloatParm(12350, (float) acc);
    acr.setFloatParm(12351, (float) jrk);
    enableDrive();
  }

  /**
   * Configure a single move with sampled parameters retrieved upon move completion.
   * We set velocity, acceleration, and jerk according to the move type, download the
   * move parameters and start the move program, which waits for the move trigger.
   *
   * @param type is the velocity profile selector.
   * @param dist is the distance to be moved in user units.
   * @param time is the time needed to carry out the move (in seconds).
   * @param mvFract specifies the fraction of the move time spent at constant velocity
   *                (limited to 0.0 to 0.9).
   * @param nSamp is the approximate number of samples to accumulate.
   * @param iParms are the identifiers of the integer parameters to be sampled.
   * @param fParms are the identifiers of the float parameters to be sampled.
   *
   * @return the actual number of samples that will be gathered, 0 for a zero distance,
   *         or a negative error code:
   *
   * -10: sample buffers too large
   * -11: Move parameter download failure
   */
  private int initMove(int type, double dist, double time, double mvFract, int nSamp, int[] iParms,
                       int[] fParms) {
    double[] parms = new double[P_PARMS + iParms.length + fParms.length];
    double jrk = 0d;
    // A zero distance returns 0 before anything is sent. Callers treat that as a dummy move with
    // status 0.
    if (dist == 0d) return 0;
    parms[P_DRVON] = driveOn ? 1 : 0;
    parms[P_DIST]  = config.motorDistance(dist);
    if (mvFract < 0d) mvFract = 0d;
    else if (mvFract > 0.9d) mvFract = 0.9d;

    double vel = Math.abs(2d * dist / ((1d + mvFract) * time));
    double acc = Math.abs(4d * dist / ((1d - mvFract * mvFract) * time * time));
    if (type == MOV_TYP_SCURVE) {acc *= 2d; jrk = acc * acc / vel;}
    if (nSamp > 0) {
      // Sample time is in milliseconds, at least 1, with five extra samples as margin. time 1 with
      // nSamp 100 gives 10 and then 105; time 0.05 gives 1 and then 55.
      parms[P_SMPTM] = Math.max(1d, Math.floor(1000 * time / nSamp));
      parms[P_SMPCT] = Math.floor(1000 * time / parms[P_SMPTM] + 5);
    } else {
      parms[P_SMPTM] = 1;
      parms[P_SMPCT] = 1;
    }
    parms[P_NIPRM] = iParms.length;
    parms[P_NFPRM] = fParms.length;
    for (int j = 0; j < iParms.length; j++) parms[P_PARMS + j] = iParms[j];
    for (int j = 0; j < fParms.length; j++)
      parms[P_PARMS + iParms.length + j] = fParms[j];

    // Make sure the sample buffers fit in the available space, then configure the move.

    int nWord = 13 + ((int) parms[P_SMPCT] + 2) * (iParms.length + fParms.length);
    // With 105 samples and 3 parameters, 13 + 107*3 = 334 words. With 3 parameters, the sample
    // count can be at most 335.
    if (nWord > 1024) return -MovementStatus.STS_INSUFF_VBLE_MEM;
    acr.setFloatParm(12375, (float) config.ppu());
    acr.setFloatParm(12348, (float) vel);
    acr.setFloatParm(12349, (float) acc);
    acr.setFloatParm(12350, (float) acc);
    acr.setFloatParm(12351, (float) jrk);
    int count = acr.setUserParms(0, parms, parms.length);
    // A partial download counts as a failure.
    if (count < parms.length) return -MovementStatus.STS_INSUFF_USER_PARM;
    // Clearing 128 makes inh 128 wait until this run's program has set it, which happens after its
    // drive-on and dwell.
    acr.clearBit(128);
    acr.sendStr("run prog0", 0);
    acr.sendStr("inh 128", 0);

    // Small delay to give the move program time to get ready

    sleep(0.1d);
    return (int) parms[P_SMPCT];
  }

  /**
   * Trigger the prepared move and wait for it to complete.
   *
   * @param dummy is true for a dummy move (nothing is triggered).
   * @param hall is null for a standard move, or set up structure for an interrupt move.
   *
   * @return system time in milliseconds at the start.
   */
  private long runMove(boolean dummy, Hall hall) {

    // Always retrieve the system time at beginning

    long sTime = System.currentTimeMillis();
    // Offset in micros that maps nanoTime / 1000 onto wall-clock micros, used in moveH.
    if (hall != null) hall.startTime = 1000 * sTime - System.nanoTime() / 1000;

    // Trigger the move, with the output line set while it runs.

    if (dummy) return sTime;
    // The line is raised before the waits and lowered only after the move. The waits are for 792
    // to set, then 792 to clear, then 104 to clear.
    acd.dioSetBit(dioOPort, dioOLine);
    acr.sendStr("inh 792", 0);
    acr.sendStr("inh -792", 0);
    acr.sendStr("inh -104", 0);
    acd.dioClrBit(dioOPort, dioOLine);
    return sTime;
  }

  /**
   * Initialize the controller and download the move program.
   */
  private void acrInitialize() {
    // halt all, new all and clear wipe whatever programs and variables were on the controller.
    acr.sendStr("prog0", 0);
    acr.sendStr("attach axis0 enc0 dac0 enc0", 0);
    acr.sendStr("attach master0", 0);
    acr.sendStr("attach slave0 axis0 \"x\"", 0);
    acr.sendStr("sys", 0);
    acr.sendStr("halt all", 0);
    acr.sendStr("new all", 0);
    acr.sendStr("clear", 0);

    acr.sendStr("dim def(10)", 0);                        // create "def" and "p"
    acr.sendStr("dim p(256)", 0);

    acr.sendStr("dim prog0(32768)", 0);// standard move
    acr.sendStr("dim prog1(8192)", 0);// calibrate
    acr.sendStr("dim prog2(8192)", 0);// test
    acr.sendStr("dim prog3(8192)", 0);// temporary

    // Set up basic axis 0 parameters

    acr.sendStr("axis0 drive off", 0);
    // The same scale parameter is also written before every move.
    acr.setFloatParm(12375, (float) config.ppu());
    acr.sendStr("axis0 hldec 50000", 0);
    acr.sendStr("axis0 slm (" + config.posSoftLimit() + "," + config.negSoftLimit() + ")", 0);
    acr.sendStr("axis0 sldec 50000", 0);

    // Configure axis control bits

    acr.setBit(16148);
    acr.setBit(16149);
    acr.setBit(16150);
    acr.setBit(16151);

    acr.clearBit(16146);
    acr.clearBit(16144);
    acr.clearBit(16145);
    acr.clearBit(522);

    // Set up servo gains and turn on the axis

    acr.setFloatParm(12304, 0.04f);
    acr.setFloatParm(12305, 0.0003f);
    acr.setFloatParm(12308, 0.001f);
    acr.sendStr("axis0 on", 0);

    // Set torque limits

    acr.setFloatParm(12328, (float) TORQUE_LIM);
    acr.setFloatParm(12329, (float) -TORQUE_LIM);

    // Move program code, using parameters 0 (drive on) 1 (distance), 2 (samp time), 3 (samp
    // count), 4 (# integer parms) and 5 (# floating parms), followed by the sampled
    // parameter identifiers.

    acr.sendStr("prog" + MOVE_PROG, 0);
    // Program text that depends on the P_ offsets. Each sampled source is looked up indirectly
    // through the identifiers stored from P_PARMS on.
    acr.sendStr("program", 0);
    acr.sendStr("clear", 0);// current program
    acr.sendStr("samp clear", 0);
    acr.sendStr("dim lv(10)", 0);
    acr.sendStr("dim la(p4)", 0);
    acr.sendStr("dim sa(p5)", 0);
    acr.sendStr("for lv0 = 0 to (p4 - 1) step 1", 0);
    acr.sendStr(  "dim la(lv0)(p3)", 0);
    acr.sendStr(  "samp(lv0) base la(lv0)", 0);
    acr.sendStr(  "samp(lv0) src p(p(lv0 + " + P_PARMS + "))", 0);
    acr.sendStr("next", 0);
    acr.sendStr("for lv0 = 0 to (p5 - 1) step 1", 0);
    acr.sendStr(  "dim sa(lv0)(p3)", 0);
    acr.sendStr(  "samp(lv0 + p4) base sa(lv0)", 0);
    acr.sendStr(  "samp(lv0 + p4) src p(p(lv0 + p4 + " + P_PARMS + "))", 0);
    acr.sendStr("next", 0);
    acr.sendStr("clr 106", 0);
    acr.sendStr("samp trg 792", 0);
    acr.sendStr("p6915 = p2", 0);
    // The program toggles the drive only when it is not held on at idle.
    acr.sendStr("if (p0 = 0) then axis0 drive on", 0);
    acr.sendStr("dwl 0.1", 0);
    // Bit 128 tells initMove the program is ready.
    acr.sendStr("set 128", 0);
    acr.sendStr("intcap axis0 10", 0);
    acr.sendStr("inh 777", 0);
    // Reference time for the samples; it is read back as the first value by getVars.
    acr.sendStr("lv0 = p6916", 0);
    acr.sendStr("lv1 = p6144", 0);
    acr.sendStr("set 104", 0);
    acr.sendStr("axis0 jog inc (p1)", 0);// returns immediately
    acr.sendStr("inh -792", 0);
    acr.sendStr("lv2 = p6144", 0);
    acr.sendStr("inh -104", 0);
    acr.sendStr("if (p0 = 0) then axis0 drive off", 0);
    acr.sendStr("endp", 0);
    acr.sendStr("sys", 0);
  }

  /**
   * Sleep for given number of seconds.
   * 
   * @param secs
   */
  private void sleep(double secs) {
    // 0.1 s gives 100 ms and 0 ns.
    long nsecs = (long) (1.0e9 * secs);
    // An interrupt is swallowed, so the sleep may end early.
    try {Thread.sleep(nsecs / 1000000L, (int) (nsecs % 1000000L));
    } catch (InterruptedException ex) {}
  }
}
