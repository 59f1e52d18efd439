/*
 * Tests exercise the Siemens API classes: GSM text conversion, debug logging, security
 * confirmation, SMS connections, IrDA datagrams, media players with their volume control, and the
 * graphic object manager. The user's answer to a security check comes from the system property
 * siemens.confirm, which each test that sets it clears afterwards so later tests see no answer. A
 * player's cached data is looked for as a file in the folder named by siemens.files, through the
 * cached helper.
 */
package com.siemens.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;
import com.siemens.mp.io.irda.Protocol;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;
import com.siemens.mp.media.control.VolumeControl;
import com.siemens.mp.misc.CharsetConverter;
import com.siemens.mp.misc.Debug;
import com.siemens.mp.misc.Security;
import com.siemens.mp.misc.StringConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import org.junit.Test;

/**
 * The jobs of the Siemens API layer on the firmware stand-in (loaded as an agent by the build),
 * and the rules and error paths they rest on.
 */
public class SiemensLayerTest {

    /**
     * Bytes run 0, 1, 2 and so on; from 128 on the cast wraps them negative, so 200 bytes cover
     * the whole byte range.
     */
    static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    /** The file a player keeps the data of this stream in. */
    static java.io.File cached(Object stream) {
        // The name is the stream's hash code plus ".mid" in the siemens.files folder; the tests
        // use its presence and length to see whether a player copied the stream to a file.
        return new java.io.File(System.getProperty("siemens.files"), stream.hashCode() + ".mid");
    }

    @Test
    public void textTurnsInto7BitBytesEndingInMinusOneAndBack() {
        // In the GSM 7-bit alphabet '@' is 0 and '$' is 2, while 'a' keeps its value; the two
        // spare bytes of the five are filled with -1.
        byte[] gsm = StringConverter.StringToGsmTerminated("a@$", 5);
        assertArrayEquals(new byte[] {'a', 0, 2, -1, -1}, gsm);
        assertEquals("a@$", StringConverter.GsmTerminatedToString(gsm));
        // With room for three bytes only two characters fit, since the last byte holds the -1
        // terminator.
        assertArrayEquals("a full array gives its last byte to the terminator", new byte[] {'a', 'b', -1}, StringConverter.StringToExEnTerminated("abc", 3));
        // Reading stops at the first -1, so the 'c' after it is ignored.
        assertEquals("ab", StringConverter.ExEnTerminatedToString(new byte[] {'a', 'b', -1, 'c'}));
        // A leading -1 gives the empty string.
        assertEquals("", StringConverter.GsmTerminatedToString(new byte[] {-1, 'a'}));
        // 'é' and '£' both have places in the GSM alphabet, so they survive the round trip.
        assertEquals("caf\u00e9 \u00a3", StringConverter.GSM2Unicode(StringConverter.Unicode2GSM("caf\u00e9 \u00a3")));
        assertEquals("the tables serve other packages too", "a@$", CharsetConverter.gsm2ascii(CharsetConverter.ascii2gsm("a@$")));
    }

    @Test
    public void debugMessagesAboveTheThresholdReachTheLog() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is captured with auto flush so the log can be compared at the end.
        System.setErr(new PrintStream(log, true));
        try {
            // Traced against the expected log: level 0 is printed with the "JJJ> " prefix before
            // any set, level 50 is not printed once the threshold is 50, outln adds a newline,
            // set(101) prints a range message instead, and after off nothing is printed.
            Debug.on();
            Debug.out(0, "verbose;");
            Debug.set(50);
            Debug.out(50, "at the threshold;");
            Debug.outln("regular");
            Debug.set(101);
            Debug.off();
            Debug.out(100, "off;");
        } finally {
            System.setErr(err);
            // Debug is left on whatever happened, so later tests log as before.
            Debug.on();
        }
        assertEquals("JJJ> verbose;JJJ> regular\n101 is outside regular range (0 - 100)\n", log.toString());
    }

    @Test
    public void confirmationIsTheUsersAnswer() {
        // "yes" grants the check, "no" refuses it, and with the property unset the check also
        // fails.
        System.setProperty("siemens.confirm", "yes");
        assertTrue(Security.SecurityCheck(Security.SEND_SMS, null));
        System.setProperty("siemens.confirm", "no");
        assertFalse(Security.SecurityCheck(Security.SEND_SMS, null));
        System.clearProperty("siemens.confirm");
        assertFalse("no answer is no", Security.SecurityCheck(Security.SEND_SMS, null));
    }

    @Test
    public void aConfirmedMessageReachesTheListener() throws Exception {
        final Vector received = new Vector();
        Connection sms = new Connection("SMS://+491701234567:5000");
        sms.setListener(new ConnectionListener() {
            public void receiveData(byte[] data) {
                received.addElement(new String(data));
            }
        });
        System.setProperty("siemens.confirm", "yes");
        // With the answer yes the send goes through, and the connection's own listener receives
        // the same bytes.
        sms.send("hello".getBytes());
        assertEquals("hello", received.elementAt(0));
        System.setProperty("siemens.confirm", "no");
        try {
            // With the answer no the send throws NotAllowedException, and the listener receives
            // nothing more.
            sms.send("again".getBytes());
            fail();
        } catch (NotAllowedException e) {
            assertEquals(1, received.size());
        } finally {
            System.clearProperty("siemens.confirm");
        }
    }

    @Test
    public void connectionsRefuseBadNumbersAndApplicationIds() {
        // Refused: a letter in the number, a bare '+', application id 0, id 4294967295 (2^32 - 1),
        // and a scheme with nothing after it. Accepted below: a number without id, id 4294967294,
        // and INTERNAL:.
        String[] bad = {"SMS://12a4:5000", "SMS://+:5000", "SMS://+4917:0", "SMS://+4917:4294967295", "SMS:"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new Connection(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException e) {
                // refused
            }
        }
        new Connection("SMS:+4917");
        new Connection("SMS://+4917:4294967294");
        new Connection("INTERNAL:");
    }

    @Test
    public void anIrdaDatagramSentIsReceived() throws Exception {
        // Mode 3 is Connector.READ_WRITE.
        final DatagramConnection irda = (DatagramConnection) new Protocol().openPrim("irda:", 3, false);
        final Datagram in = irda.newDatagram(8);
        Thread receiver = new Thread() {
            public void run() {
                try {
                    irda.receive(in);
                } catch (IOException e) {
                    // in stays empty
                }
            }
        };
        receiver.start();
        // Waits until the receiver thread is blocked in receive, so the datagram is sent only once
        // a receiver is waiting for it.
        while (receiver.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        Datagram out = irda.newDatagram(8);
        // Offset 2 and length 4 pick "beam" out of "a beam!", so the receiver must honour the
        // offset and length.
        out.setData("a beam!".getBytes(), 2, 4);
        irda.send(out);
        // The five second limit makes a lost datagram fail the assertion instead of hanging the
        // test.
        receiver.join(5000);
        assertEquals("beam", new String(in.getData(), 0, in.getLength()));

        irda.close();
        try {
            // Once closed, send fails with "connection not open" and newDatagram fails too.
            irda.send(in);
            fail();
        } catch (IOException e) {
            assertEquals("connection not open", e.getMessage());
        }
        try {
            irda.newDatagram(8);
            fail();
        } catch (IOException e) {
            // closed
        }
    }

    @Test
    public void aPlayerFollowsItsCallsAndKeepsLargeDataInAFile() throws Exception {
        final Vector events = new Vector();
        ByteArrayInputStream data = new ByteArrayInputStream(bytes(200));
        Player player = Manager.createPlayer(data, "audio/x-mid");
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object eventData) {
                events.addElement(event);
            }
        });
        // States traced: UNREALIZED, prefetch to PREFETCHED, start to STARTED, stop back to
        // PREFETCHED, deallocate to REALIZED, close to CLOSED. The listener records only stopped
        // and closed, not a started event.
        assertEquals(Player.UNREALIZED, player.getState());
        player.prefetch();
        assertEquals(Player.PREFETCHED, player.getState());
        assertEquals("audio/x-mid", player.getContentType());
        // 200 bytes are copied to a file, while the 10-byte stream below stays in memory, so the
        // file is used somewhere above 10 bytes.
        assertEquals("the 200 bytes went to a file", 200, cached(data).length());
        // In MMAPI a loop count of -1 means looping without end.
        player.setLoopCount(-1);
        player.start();
        assertEquals(Player.STARTED, player.getState());
        player.stop();
        assertEquals(Player.PREFETCHED, player.getState());
        player.deallocate();
        assertEquals(Player.REALIZED, player.getState());
        player.close();
        assertEquals(Player.CLOSED, player.getState());
        assertEquals("[stopped, closed]", events.toString());
        player.close();
        assertEquals("closing twice raises nothing", 2, events.size());
    }

    @Test
    public void playerStateErrorsAndUnsupportedContent() throws Exception {
        try {
            // A WAV stream is refused as content, while a WAV locator is refused by content type,
            // each with its own message.
            Manager.createPlayer(new ByteArrayInputStream(bytes(10)), "audio/x-wav");
            fail();
        } catch (MediaException e) {
            assertEquals("Content not supported", e.getMessage());
        }
        try {
            Manager.createPlayer("tune.wav");
            fail();
        } catch (MediaException e) {
            assertEquals("Unsupported content type", e.getMessage());
        }
        assertEquals(0, Manager.getSupportedProtocols("audio/x-wav").length);
        ByteArrayInputStream data = new ByteArrayInputStream(bytes(10));
        Player player = Manager.createPlayer(data, "audio/x-mid");
        try {
            // MMAPI forbids a loop count of 0.
            player.setLoopCount(0);
            fail();
        } catch (IllegalArgumentException e) {
            // zero loops are refused
        }
        // Start is called straight from UNREALIZED, with no realize or prefetch first.
        player.start();
        assertFalse("10 bytes stay in memory", cached(data).exists());
        player.deallocate();
        // After deallocate the player starts again from the data it kept in memory.
        player.start();
        assertEquals("started again from memory", Player.STARTED, player.getState());
        // A stream whose available() gives 0, as a network stream may, must still be read to its
        // end.
        Player network = Manager.createPlayer(new FilterInputStream(new ByteArrayInputStream(bytes(10))) {
            public int available() {
                return 0;
            }
        }, "audio/x-mid");
        network.start();
        assertEquals("a stream that tells no length is read all the same", Player.STARTED, network.getState());
        try {
            // The player is started at this point, and MMAPI refuses a loop count change while
            // started.
            player.setLoopCount(2);
            fail();
        } catch (IllegalStateException e) {
            // not while started
        }
        player.close();
        try {
            player.start();
            fail();
        } catch (IllegalStateException e) {
            // closed
        }
    }

    @Test
    public void volumeIsClampedAndAChangeRaisesItsEvent() throws Exception {
        final Vector events = new Vector();
        Player player = Manager.createPlayer(new ByteArrayInputStream(bytes(10)), "audio/x-mid");
        player.realize();
        final VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        PlayerListener listener = new PlayerListener() {
            public void playerUpdate(Player p, String event, Object eventData) {
                events.addElement(event);
                events.addElement(eventData);
            }
        };
        player.addPlayerListener(listener);
        // 150 is clamped to 100 and -3 to 0; setting 0 again leaves the level at 0.
        assertEquals(100, volume.setLevel(150));
        assertEquals(0, volume.setLevel(-3));
        assertEquals(0, volume.setLevel(0));
        assertEquals(0, volume.getLevel());
        player.removePlayerListener(listener);
        player.close();
        // Each event adds its name and its data, so four entries are two events. The repeated 0
        // and the close after the listener is removed add none. The second pair is VOLUME_CHANGED
        // with the control itself as data.
        assertEquals(4, events.size());
        assertEquals(PlayerListener.VOLUME_CHANGED, events.elementAt(2));
        assertSame(volume, events.elementAt(3));
    }

    @Test
    public void graphicObjectsKeepTheirOrder() {
        GraphicObjectManager manager = new GraphicObjectManager();
        GraphicObject a = new GraphicObject() {};
        GraphicObject b = new GraphicObject() {};
        GraphicObject c = new GraphicObject() {};
        manager.addObject(a);
        manager.addObject(b);
        // Inserting c at position 1 gives the order a, c, b.
        manager.insertObject(c, 1);
        assertEquals(1, manager.getObjectPosition(c));
        assertSame(b, manager.getObjectAt(2));
        // Deleting position 0 removes a, leaving c, b; deleting c then leaves b alone at 0, and a,
        // no longer held, reports -1.
        manager.deleteObject(0);
        assertSame(c, manager.getObjectAt(0));
        manager.deleteObject(c);
        assertEquals(0, manager.getObjectPosition(b));
        assertEquals(-1, manager.getObjectPosition(a));
    }

    @Test
    public void textureBitsPackEightPixelsAByteFirstPixelHighest() {
        // A 16 by 2 texture with one byte per pixel. Pixel 0 becomes bit 0x80 of byte 0, pixel 15
        // bit 0x01 of byte 1, and row 1's pixel 8 bit 0x80 of byte 3, so each row takes two bytes.
        byte[] texture = new byte[16 * 2];
        texture[0] = 1;
        texture[15] = 1;
        texture[16 + 8] = 1;
        assertArrayEquals(new byte[] {(byte) 0x80, 0x01, 0, (byte) 0x80}, GraphicObjectManager.createTextureBits(16, 2, texture));
    }
}
