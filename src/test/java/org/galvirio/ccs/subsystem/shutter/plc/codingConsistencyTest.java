/*
 * Round-trips each PLC message type through one shared heap ByteBuffer. A message is encoded at
 * the buffer's position, then the limit is pinned to where encoding stopped and the position is
 * rewound to zero. The message's buffer-reading constructor then decodes a second instance from
 * those bytes. Equality is judged on toString output rather than on raw bytes. Setup restores the
 * full capacity before each test, and teardown requires that decoding consumed every encoded byte,
 * so a decoder that reads too few bytes fails even when the strings match.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.DoubleStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.common.EncoderSample;
import org.galvirio.ccs.subsystem.shutter.common.HallTransition;
import org.galvirio.ccs.subsystem.shutter.common.PLCError;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.subsystem.shutter.status.MotionDone;
import org.galvirio.ccs.subsystem.shutter.status.PtpDeviceState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Tests encoding and decoding of messages.
 *
 * Note that we do not check actual bytes, only that messages decode to the same
 * contents after round-tripping.
 *
 */
public class codingConsistencyTest {

    /**
     * Each test writes a single message starting at offset zero, so this only has to exceed the
     * largest single encoding. The largest is the motion record carrying five hall transitions and
     * ten encoder samples.
     */
    private static final int BIG_ENOUGH_BUFFER_SIZE = 10240;
    /**
     * The field is static, so one buffer is shared by every test in the class. Its limit and
     * position carry over from the previous test and must be restored in setup.
     */
    private static final ByteBuffer buf = ByteBuffer.allocate(BIG_ENOUGH_BUFFER_SIZE);

    @BeforeEach
    public void setup() {
        // A previous test shrank the limit to its own encoded length, and restoring it to capacity
        // gives the next encode the whole buffer.
        buf.limit(buf.capacity());
        // Rewind sets the position to zero and discards any mark, so encoding starts at the first
        // byte.
        buf.rewind();
    }

    @AfterEach
    public void teardown() {
        // After decoding, the position should equal the limit set from the encoded length. Any
        // remaining bytes mean the decoder read less than the encoder wrote.
        Assertions.assertFalse(buf.hasRemaining(), "Buffer has leftover data.");
    }

    @Test
    public void testCalibDone() {
        // This is an endless stream 0.0, 1.0, 2.0, and so on, where each next() call hands out the
        // following value.
        Iterator<Double> supplier = DoubleStream.iterate(0., x -> x + 1.).iterator();
        // The supplier passed last yields 0.0 on its first call, 1.0 on its second, and so on,
        // drawing from the shared iterator rather than returning a constant.
        CalibDone msg = new CalibDone(123, new double[]{0., 1.}, new double[]{2., 3.}, () -> supplier.next());
        msg.encode(buf);
        // Pins the limit at the end of the encoded bytes, so the decoder cannot read past them and
        // teardown can detect bytes left unread.
        buf.limit(buf.position());
        // Returns to offset zero so the decoding constructor starts at the first encoded byte;
        // every test below repeats this encode, limit, rewind, decode sequence.
        buf.rewind();
        CalibDone msg2 = new CalibDone(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testCalibrate() {
        Calibrate msg = new Calibrate();
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        Calibrate msg2 = new Calibrate(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testChangeAxisEnablePLC() {
        ChangeAxisEnablePLC msg = new ChangeAxisEnablePLC(new ChangeAxisEnable("+X", true));
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        ChangeAxisEnablePLC msg2 = new ChangeAxisEnablePLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testChangeBrakeState() {
        // Uses a non-default axis and enum state, so a decoder that dropped either field would
        // print differently.
        ChangeBrakeState msg = new ChangeBrakeState(Axis.AXIS0, ChangeBrakeState.State.RELEASED);
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        ChangeBrakeState msg2 = new ChangeBrakeState(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testClearAllFaultsPLC() {
        ClearAllFaultsPLC msg = new ClearAllFaultsPLC(new ClearAllFaults());
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        ClearAllFaultsPLC msg2 = new ClearAllFaultsPLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testClearAxisFaultsPLC() {
        ClearAxisFaultsPLC msg = new ClearAxisFaultsPLC(new ClearAxisFaults("+X"));
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        ClearAxisFaultsPLC msg2 = new ClearAxisFaultsPLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testCloseShutter() {
        CloseShutter msg = new CloseShutter();
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        CloseShutter msg2 = new CloseShutter(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testDisable() {
        Disable msg = new Disable(432);
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        Disable msg2 = new Disable(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testDisableAllAxesPLC() {
        DisableAllAxesPLC msg = new DisableAllAxesPLC(new DisableAllAxes());
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        DisableAllAxesPLC msg2 = new DisableAllAxesPLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testEnable() {
        Enable msg = new Enable(23);
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        Enable msg2 = new Enable(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testEnableAllAxesPLC() {
        EnableAllAxesPLC msg = new EnableAllAxesPLC(new EnableAllAxes());
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        EnableAllAxesPLC msg2 = new EnableAllAxesPLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testError() {
        // An empty flag set must give an empty getErrors result before any encoding takes place.
        Error msg = new Error(0, EnumSet.noneOf(PLCError.class));
        Assertions.assertTrue(msg.getErrors().isEmpty());

        // With two flags set, getErrors must return exactly that set; this two-flag message is the
        // one that is round-tripped below.
        msg = new Error(0, EnumSet.of(PLCError.AXIS_DISABLED, PLCError.HOME_LIMIT));
        Assertions.assertEquals(EnumSet.of(PLCError.AXIS_DISABLED, PLCError.HOME_LIMIT), msg.getErrors());

        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        Error msg2 = new Error(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testIgnored() {
        Ignored msg = new Ignored(17, Ignored.Reason.WRONG_STATE);
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        Ignored msg2 = new Ignored(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());

        // The reason is checked on the original message, confirming the constructor stores the
        // reason it was given.
        Assertions.assertEquals(Ignored.Reason.WRONG_STATE, msg.getReason());
    }

    @Test
    public void testMotionDone() {
        // Setting ptpState to non-NONE uses TAI, so we do too!
        CCSTimeStamp now = CCSTimeStamp.currentTime();
        // This is the whole number of seconds between the UTC and TAI readings of the same
        // timestamp, truncated by the int cast. It is passed below as leapSeconds.
        int tdai = (int) Duration.between(now.getUTCInstant(), now.getTAIInstant()).getSeconds();
        MotionDone.Builder builder = new MotionDone.Builder()
                .side(ShutterSide.PLUSX)
                .startTime(now)
                .startPosition(123.0)
                .targetDuration(Duration.ofSeconds(1))
                .targetPosition(290.0)
                .endPosition(287.0)
                .actualDuration(Duration.ofMillis(750))
                .ptpState(PtpDeviceState.SLAVE)
                .leapSeconds(tdai)
                .leapIsValid(true);
        // Adds five hall transitions with index i and value i*20, giving 0, 20, 40, 60 and 80, all
        // stamped with the same time and flag true.
        for (int i = 0; i < 5; ++i) {
            builder.addHallTransition(new HallTransition(now, i, i * 20., true));
        }
        // Adds ten encoder samples at positions 0, 10, and so on up to 90, all stamped with now.
        for (int i = 0; i < 10; ++i) {
            builder.addEncoderSample(new EncoderSample(now, i * 10.));
        }
        MotionDone motion = builder.build();
        // With transitions and samples present, the built motion must not report itself as dummy.
        Assertions.assertFalse(motion.isDummy());

        // Empty lists of both transitions and samples on the same builder must produce a motion
        // that reports itself as dummy.
        builder.hallTransitions(Collections.emptyList());
        builder.encoderSamples(Collections.emptyList());
        builder.ptpState(PtpDeviceState.SLAVE)
                .leapSeconds(tdai)
                .leapIsValid(true);
        MotionDone dummyMotion = builder.build();
        Assertions.assertTrue(dummyMotion.isDummy());

        // Only the non-dummy motion is encoded, so the round trip covers its variable-length lists
        // of transitions and samples.
        MotionDonePLC msg = new MotionDonePLC(104, motion);
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        MotionDonePLC msg2 = new MotionDonePLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testMoveAxisAbsolutePLC() {
        // String equality requires the decoded fractional doubles, such as 123.2 and 15.7, to
        // print exactly as the originals do.
        MoveAxisAbsolutePLC msg = new MoveAxisAbsolutePLC(new MoveAxisAbsolute("-X", 123.2, 15.7));
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        MoveAxisAbsolutePLC msg2 = new MoveAxisAbsolutePLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testMoveAxisRelativePLC() {
        // The negative distance and the 2500 ms duration check that both the sign and sub-second
        // precision survive decoding.
        MoveAxisRelativePLC msg = new MoveAxisRelativePLC(new MoveAxisRelative("+X", -15.3, Duration.ofMillis(2500)));
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        MoveAxisRelativePLC msg2 = new MoveAxisRelativePLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testOpenShutter() {
        OpenShutter msg = new OpenShutter();
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        OpenShutter msg2 = new OpenShutter(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testReset() {
        Reset msg = new Reset(12345.);
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        Reset msg2 = new Reset(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testShutterStatus() {
        // An EnumMap iterates its keys in enum declaration order, whatever the insertion order.
        Map<ShutterSide, ShutterStatusPLC.AxisStatusPLC> axes = new EnumMap<>(ShutterSide.class);
        // The two sides get distinct numbers and opposite boolean patterns, so a decoder that
        // swapped sides or booleans would yield a different string.
        axes.put(ShutterSide.PLUSX,
                new ShutterStatusPLC.AxisStatusPLC(1.1, 2.2, 3.3, true, false, true, false, true,
                        15, 110.));
        axes.put(ShutterSide.MINUSX,
                new ShutterStatusPLC.AxisStatusPLC(4.4, 5.5, 6.6, false, true, false, true, false,
                        13, 98.6));
        // toStateNumber turns the SLAVE enum value into the numeric form this constructor takes.
        ShutterStatusPLC msg = new ShutterStatusPLC(0, 1, true, 0, axes, true,
                Arrays.asList(0, 0, 0), 0l, PtpDeviceState.toStateNumber(PtpDeviceState.SLAVE), 0, false);
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        ShutterStatusPLC msg2 = new ShutterStatusPLC(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testTakeExposure() {
        // 22123 ms has a fractional second, so the round trip must keep milliseconds, not just
        // whole seconds.
        TakeExposure msg = new TakeExposure(Duration.ofMillis(22123));
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        TakeExposure msg2 = new TakeExposure(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }

    @Test
    public void testTimer() {
        Timer msg = new Timer(5);
        msg.encode(buf);
        buf.limit(buf.position());
        buf.rewind();
        Timer msg2 = new Timer(buf);
        Assertions.assertEquals(msg.toString(), msg2.toString());
    }
}
