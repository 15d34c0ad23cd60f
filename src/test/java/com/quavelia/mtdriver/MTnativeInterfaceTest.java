/*
 * Runs the singleton device interface under Robolectric. Before each test, a listener is
 * registered that queues every reply as a Message. Each test then calls a subsystem and waits for
 * the reply with the expected command code. A zero return code only shows that a call was
 * accepted, so the tests also check the text, command and tag of the reply.
 */
package com.quavelia.mtdriver;

import static com.quavelia.mtdriver.MTnativeInterface.*;
import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// surefire sets MT_VIB, MT_TEMP and MT_RPM for the stand-in in stubs/.
@RunWith(RobolectricTestRunner.class)
public class MTnativeInterfaceTest {
    /**
     * Records compare by value, so one assertEquals checks a reply's text, command code and tag
     * together.
     */
    record Message(String text, int cmd, int tag) {}

    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
    private final MTnativeInterface mt = MTnativeInterface.getInstance();

    @Before
    public void listen() {
        // Trimming means padding in the reply buffer does not affect equality.
        mt.setOnReceiveListener((inbuffer, c, t) -> messages.add(new Message(new String(inbuffer).trim(), c, t)));
    }

    // Messages left from an earlier job are skipped.
    private Message receive(int cmd) throws InterruptedException {
        // One deadline caps the whole wait at five seconds however many unrelated messages are
        // skipped. Once the time left runs out, poll returns null, which ends the loop.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        for (Message m; (m = messages.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (m.cmd() == cmd) return m;
        }
        throw new AssertionError("no message " + cmd);
    }

    @Test
    public void libraryIsLoaded() {
        assertTrue(mt.stringFromJNI().contains("quaveliaMT-lib"));
        mt.KEYledPower(1);
        mt.KEYledPower(0);
    }

    @Test
    public void rfidWriteIsReadBack() throws Exception {
        assertEquals(0, mt.RFIDopen(CARD_K4));
        assertEquals(0, mt.RFIDwrite(3, "KeyA", "block data"));
        // The block is written with KeyA and read with KeyB, and the written text is still
        // expected back with tag 3, the block number.
        assertEquals(0, mt.RFIDread(3, "KeyB"));
        assertEquals(new Message("block data", CMD_RFID_R, 3), receive(CMD_RFID_R));
        mt.RFIDclose();
    }

    @Test
    public void vibrationChannelIsEnabledThenRead() throws Exception {
        assertEquals(0, mt.VIBopen());
        assertEquals(0, mt.VIBset(CMD_VIBA_P, "2 1"));
        // The reply echoes the setting string, and its tag 2 matches the channel read next.
        assertEquals(new Message("2 1", CMD_VIBA_P, 2), receive(CMD_VIBA_P));
        assertEquals(0, mt.VIBread(2, CMD_VIBA_R));
        assertEquals(new Message("4.2", CMD_VIBA_R, 2), receive(CMD_VIBA_R));
        mt.VIBclose();
    }

    @Test
    public void irTemperatureIsRead() throws Exception {
        assertEquals(0, mt.IRTopen(1));
        assertEquals(0, mt.IRTread(1));
        assertEquals(new Message("36.5", CMD_TEMP_R, 1), receive(CMD_TEMP_R));
        mt.IRTclose();
    }

    @Test
    public void messageWithNoListenerIsDropped() throws Exception {
        Throwable[] error = {null};
        // An exception thrown on a callback thread is caught here, and the sleep gives the reply
        // time to be delivered before the check.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> error[0] = e);
        mt.setOnReceiveListener(null);
        assertEquals(0, mt.VIBopen());
        assertEquals(0, mt.VIBread(1, CMD_VIBH_R));
        Thread.sleep(200);
        assertNull(error[0]);
        mt.VIBclose();
    }

    @Test
    public void rpmSpeedArrivesUntilClosed() throws Exception {
        assertEquals(0, mt.RPMopen());
        // The finally block closes the RPM channel even when no speed reply arrives.
        try {
            assertEquals("1500", receive(CMD_SPEED_R).text());
        } finally {
            mt.RPMclose();
        }
    }
}
