package org.galvirio.ccs.subsystem.shutter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MainTest {

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream published = new ByteArrayOutputStream();
    private Main main;

    @BeforeEach
    public void startInSync() throws Exception {
        System.setOut(new PrintStream(published, true));
        main = new Main();
    }

    @AfterEach
    public void stop() {
        main.shutdown();
        System.setOut(stdout);
    }

    private static void set(final Object obj, final String name, final Object value) throws Exception {
        final Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, value);
    }

    /** Wait until a line has been published the given number of times. */
    private void awaitPublished(final String line, final int times) throws InterruptedException {
        for (int i = 0; i < 100 && published.toString().split(line, -1).length <= times; ++i) {
            Thread.sleep(50);
        }
        Assertions.assertEquals(times, published.toString().split(line, -1).length - 1, published.toString());
    }

    private String command(final String line) throws InterruptedException {
        return main.command(line.split(" ")).getMessage();
    }

    @Test
    public void testExposure() throws Exception {
        main.start();
        awaitPublished("softwareState: STILL", 1);
        Assertions.assertEquals("Accepted.", command("gotoProd"));
        Assertions.assertEquals("Accepted.", command("takeExposure 0.5"));
        awaitPublished("softwareState: CLOSED", 2);
        final String out = published.toString();
        Assertions.assertTrue(out.indexOf("softwareState: OPENING") < out.indexOf("softwareState: OPENED"));
        Assertions.assertEquals(2, out.split("motionProfile: ").length - 1);
    }

    @Test
    public void testCenteringEndsWhereItBegan() throws Exception {
        main.start();
        awaitPublished("softwareState: STILL", 1);
        for (int i = 1; i <= 2; ++i) {
            Assertions.assertEquals("Accepted.", command("gotoCenter"));
            awaitPublished("softwareState: STILL", i + 1);
            awaitPublished("shutterStatus: ", 1 + 2 * i);
        }
        final List<MatchResult> moves = Pattern.compile("side=PLUSX, startPosition=([^,]+),.*?endPosition=([^,]+),")
                .matcher(published.toString()).results().toList();
        Assertions.assertEquals(4, moves.size());
        Assertions.assertEquals(moves.get(0).group(1), moves.get(3).group(2));
        Assertions.assertNotEquals(moves.get(0).group(1), moves.get(0).group(2));
    }

    @Test
    public void testContactLostAndRegained() throws Exception {
        set(main.watchdog, "checkInterval", Duration.ofMillis(300));
        set(main.controller, "heartbeatPeriod", Duration.ofMillis(100));
        main.start();
        awaitPublished("softwareState: STILL", 1);
        main.controller.terminateContact();
        awaitPublished("softwareState: SYNC_ERROR", 2);
        awaitPublished("softwareState: STILL", 2);
        Assertions.assertEquals("Accepted.", command("gotoProd"));
    }
}
