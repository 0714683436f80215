/*
 * Drives a whole Main end to end through its text commands and checks what it prints, by capturing
 * standard output and counting regex matches in it. Each test first reaches the first
 * "softwareState: STILL" through startInStill. fromPLC encodes a PLC message and puts it on the
 * simulated PLC's outgoing queue, reached by reflection, so the controller handles it like any
 * reply from the PLC. Timers that a test shortens by reflection must be set before start, which is
 * why the constructor alone runs in startInSync.
 */
package org.galvirio.ccs.subsystem.shutter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.galvirio.ccs.subsystem.shutter.common.PLCError;
import org.galvirio.ccs.subsystem.shutter.plc.CalibDone;
import org.galvirio.ccs.subsystem.shutter.plc.Disable;
import org.galvirio.ccs.subsystem.shutter.plc.Enable;
import org.galvirio.ccs.subsystem.shutter.plc.Error;
import org.galvirio.ccs.subsystem.shutter.plc.Ignored;
import org.galvirio.ccs.subsystem.shutter.plc.MsgToCCS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MainTest {

    /**
     * Kept so that stop can put the real standard output back after each test.
     */
    private final PrintStream stdout = System.out;
    /**
     * Never cleared within a test, so every count passed to awaitPublished is a running total
     * since the Main was built.
     */
    private final ByteArrayOutputStream published = new ByteArrayOutputStream();
    private Main main;

    @BeforeEach
    public void startInSync() throws Exception {
        // Autoflush makes each println reach the buffer at once, so polling sees it without delay.
        System.setOut(new PrintStream(published, true));
        main = new Main();
    }

    @AfterEach
    public void stop() {
        // Main is shut down while output still goes to the buffer, and only then is the real
        // stream restored.
        main.shutdown();
        System.setOut(stdout);
    }

    /**
     * Looks only at fields declared on the object's own runtime class, not inherited ones, and
     * opens private ones for reading and writing.
     */
    private static Field field(final Object obj, final String name) throws Exception {
        final Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(final Object obj, final String name, final Object value) throws Exception {
        field(obj, name).set(obj, value);
    }

    /** Wait until a line has been published the given number of times. */
    private void awaitPublished(final String line, final int times) throws InterruptedException {
        // The line is a regex, so callers escape braces. Splitting with limit -1 keeps trailing
        // empty pieces, so the piece count is the match count plus one; two matches give three
        // pieces. The loop stops once at least the wanted count is seen, or after 100 waits of 50
        // ms, about 5 s.
        for (int i = 0; i < 100 && published.toString().split(line, -1).length <= times; ++i) {
            Thread.sleep(50);
        }
        // Demands the exact count, so extra matches fail as well as missing ones; the whole output
        // is the failure message.
        Assertions.assertEquals(times, published.toString().split(line, -1).length - 1, published.toString());
    }

    private String command(final String line) throws InterruptedException {
        // Arguments are split on single spaces, so none may contain a space; the reply's message
        // is returned as is.
        return main.command(line.split(" ")).getMessage();
    }

    private void startInStill() throws InterruptedException {
        main.start();
        awaitPublished("softwareState: STILL", 1);
    }

    /** Hand the controller a message the way the simulated PLC sends one. */
    @SuppressWarnings("unchecked")
    private void fromPLC(final MsgToCCS msg) throws Exception {
        // The message must encode into 1024 bytes; flip then sets the limit at the encoded length
        // and the position at zero for the reader.
        final ByteBuffer data = ByteBuffer.allocate(1024);
        msg.encode(data);
        data.flip();
        // Reads the private plc field of the controller and then that object's private outQueue.
        final Object plc = field(main.controller, "plc").get(main.controller);
        // The variable name is the one the dictionary pairs with this message class, as the
        // controller expects on receipt.
        final String varName = new PLCVariableDictionary().getOutVariable(msg.getClass()).varName;
        ((BlockingQueue<SimMessage>) field(plc, "outQueue").get(plc)).put(new SimMessage(varName, data));
    }

    @Test
    public void testExposure() throws Exception {
        startInStill();
        Assertions.assertEquals("Accepted.", command("gotoProd"));
        Assertions.assertEquals("Accepted.", command("takeExposure 0.5"));
        // Two CLOSED lines: one after gotoProd and one when the exposure has closed again.
        awaitPublished("softwareState: CLOSED", 2);
        final String out = published.toString();
        Assertions.assertTrue(out.indexOf("softwareState: OPENING") < out.indexOf("softwareState: OPENED"));
        // One motion profile for the opening move and one for the closing move.
        Assertions.assertEquals(2, out.split("motionProfile: ").length - 1);
    }

    @Test
    public void testCenteringEndsWhereItBegan() throws Exception {
        startInStill();
        // Each centering adds one STILL to the one from startup and two shutterStatus lines to the
        // one before it: after round 1 the counts are 2 and 3, after round 2 they are 3 and 5.
        for (int i = 1; i <= 2; ++i) {
            Assertions.assertEquals("Accepted.", command("gotoCenter"));
            awaitPublished("softwareState: STILL", i + 1);
            awaitPublished("shutterStatus: ", 1 + 2 * i);
        }
        // The reluctant .*? takes the endPosition of the same PLUSX record whose startPosition was
        // captured.
        final List<MatchResult> moves = Pattern.compile("side=PLUSX, startPosition=([^,]+),.*?endPosition=([^,]+),")
                .matcher(published.toString()).results().toList();
        // Two PLUSX moves per centering give four in all; the last must end where the first began,
        // and the first must really move.
        Assertions.assertEquals(4, moves.size());
        Assertions.assertEquals(moves.get(0).group(1), moves.get(3).group(2));
        Assertions.assertNotEquals(moves.get(0).group(1), moves.get(0).group(2));
    }

    @Test
    public void testMaintenanceCommands() throws Exception {
        startInStill();
        Assertions.assertEquals("Accepted.", command("changeBrakeState AXIS0 ENGAGED"));
        // The brace is escaped for the regex, and [^}]* keeps the match inside the single PLUSX
        // axis record.
        awaitPublished("PLUSX=AxisStatusPLC\\{[^}]*brakeEngaged=true", 1);
        // With a brake engaged, gotoProd is refused with this message instead of "Accepted.".
        Assertions.assertEquals("The brake of side PLUSX is engaged.", command("gotoProd"));
        Assertions.assertEquals("Accepted.", command("moveAxisAbsolute -X 300 50"));
        // [^\n]* keeps the match within one printed line.
        awaitPublished("side=MINUSX, [^\n]*endPosition=300.0,", 1);
        Assertions.assertEquals("Accepted.", command("toggleSafetyCheck"));
        awaitPublished("isSafetyOn=false", 1);
        // An unknown axis name makes command throw instead of returning a refusal.
        Assertions.assertThrows(IllegalArgumentException.class, () -> command("homeAxis Z"));
    }

    @Test
    public void testPLCReports() throws Exception {
        // Collects SEVERE records from the Controller logger in a separate buffer, apart from the
        // published output.
        final ByteArrayOutputStream alerts = new ByteArrayOutputStream();
        final StreamHandler handler = new StreamHandler(alerts, new SimpleFormatter());
        handler.setLevel(Level.SEVERE);
        Logger.getLogger(Controller.class.getName()).addHandler(handler);
        try {
            startInStill();
            // Once the PLC reports itself disabled, gotoCenter is no longer accepted.
            fromPLC(new Disable(0));
            awaitPublished("softwareState: DISABLED", 1);
            Assertions.assertNotEquals("Accepted.", command("gotoCenter"));
            fromPLC(new Enable(0));
            awaitPublished("softwareState: STILL", 2);
            command("gotoProd");
            // An Ignored reply after gotoProd brings the state back to STILL, the third time it is
            // published.
            fromPLC(new Ignored(0, Ignored.Reason.WRONG_STATE));
            awaitPublished("softwareState: STILL", 3);
            command("gotoProd");
            // An Error reply also returns to STILL and must log its error set as a severe alert.
            fromPLC(new Error(0, EnumSet.of(PLCError.HOME_LIMIT)));
            awaitPublished("softwareState: STILL", 4);
            // StreamHandler buffers its output, so it is flushed before the text is read.
            handler.flush();
            Assertions.assertTrue(alerts.toString().contains("The PLC reports errors: [HOME_LIMIT]"));
        } finally {
            // Loggers are shared by the whole JVM, so the handler is removed even when an
            // assertion fails.
            Logger.getLogger(Controller.class.getName()).removeHandler(handler);
        }
    }

    @Test
    public void testCalibrationSaved() throws Exception {
        // A relative path, resolved against the working directory of the test run.
        final Path file = Path.of("shutterCalibration.txt");
        startInStill();
        try {
            Assertions.assertEquals("Accepted.", command("calibrate"));
            // A one-element array lets the lambda change the value; each call adds 10, giving 10.0
            // and then 20.0, as the first line expects.
            final double[] hall = {0};
            fromPLC(new CalibDone(0, new double[]{1.5, 748.5}, new double[]{749.5, 0.5}, () -> hall[0] += 10));
            // Waits up to about 5 s for the file to exist and have content.
            for (int i = 0; i < 100 && (!Files.exists(file) || Files.size(file) == 0); ++i) {
                Thread.sleep(50);
            }
            final List<String> lines = Files.readAllLines(file);
            // PLUSX takes the first element of each array (home 1.5, deployed 749.5), MINUSX the
            // second (748.5, 0.5).
            Assertions.assertTrue(lines.get(0).startsWith("PLUSX home 1.5 deployed 749.5 hall 10.0 20.0"), lines.get(0));
            Assertions.assertTrue(lines.get(1).startsWith("MINUSX home 748.5 deployed 0.5 hall"), lines.get(1));
        } finally {
            // The file is deleted even when an assertion fails, so no later run starts with it
            // present.
            Files.deleteIfExists(file);
        }
    }

    @Test
    public void testBrakePower() throws Exception {
        startInStill();
        Assertions.assertEquals("Accepted.", command("brakePowerChange false"));
        // With brake power off, changing a brake is refused with this message.
        Assertions.assertEquals("The brake power is off.", command("changeBrakeState AXIS0 ENGAGED"));
        Assertions.assertEquals("Accepted.", command("gotoProd"));
        // After a brake power loss, the software state goes back to STILL, its second time.
        Assertions.assertEquals("Accepted.", command("brakePowerLoss"));
        awaitPublished("softwareState: STILL", 2);
    }

    @Test
    public void testContactLostAndRegained() throws Exception {
        set(main.watchdog, "checkInterval", Duration.ofMillis(300));
        set(main.controller, "heartbeatPeriod", Duration.ofMillis(100));
        // The shortened check interval and heartbeat period set above have to be in place before
        // start.
        startInStill();
        // The count of 2 includes the SYNC_ERROR published at startup, before the first STILL;
        // contact is then regained without any command.
        main.controller.terminateContact();
        awaitPublished("softwareState: SYNC_ERROR", 2);
        awaitPublished("softwareState: STILL", 2);
        // Once back in STILL after resyncing, commands are accepted again.
        Assertions.assertEquals("Accepted.", command("gotoProd"));
    }
}
