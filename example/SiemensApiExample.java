/*
 * Runs one pass over the phone's extra API from startApp and prints each result, labelled L1 to L7
 * by area: text conversion, debug logging, a security prompt, SMS connections, an infrared
 * datagram loop, media players and the graphic object list. The MIDlet is also the SMS and player
 * listener, so messages and player events that arrive during the pass print under L4 and L6. Steps
 * run in order on one thread, apart from the infrared receiver.
 */
import com.siemens.mp.NotAllowedException;
import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;
import com.siemens.mp.io.irda.Protocol;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;
import com.siemens.mp.media.control.VolumeControl;
import com.siemens.mp.media.protocol.DataSource;
import com.siemens.mp.misc.Debug;
import com.siemens.mp.misc.DebugPrint;
import com.siemens.mp.misc.Security;
import com.siemens.mp.misc.StringConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Goes once through each job of the com.siemens.mp layer and prints what every call returns. It
 * needs the firmware stand-in (see README.md); siemens.confirm answers its confirmation requests.
 */
public class SiemensApiExample extends MIDlet implements ConnectionListener, PlayerListener {

    static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    /**
     * Joins the signed byte values with single spaces, for example {1, -2} gives "1 -2"; an empty
     * array gives an empty string.
     */
    static String bytes(byte[] data) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            text.append(i == 0 ? "" : " ").append(data[i]);
        }
        return text.toString();
    }

    /** A MIDI file of one track with the given number of notes. */
    static byte[] midi(int notes) {
        // Each note is 8 bytes: a zero delta, note on at velocity 100, a delta of 48 ticks, then
        // note off of the same key. Keys start at 60 and wrap every 12 notes, so i = 12 plays key
        // 60 again.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 0; i < notes; i++) {
            track.write(new byte[] {0, (byte) 0x90, (byte) (60 + i % 12), 100, 48, (byte) 0x80, (byte) (60 + i % 12), 0}, 0, 8);
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
        // Format 0, one track, 96 ticks per quarter note, so each 48-tick note is an eighth. Only
        // the low two bytes of the track length are filled, so the track must stay under 65536
        // bytes, at most 8191 notes. For 30 notes the track is 30 × 8 + 4 = 244 bytes and the file
        // 22 + 244 = 266.
        byte[] header = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, (byte) (track.size() >> 8), (byte) track.size()};
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(header, 0, header.length);
        file.write(track.toByteArray(), 0, track.size());
        return file.toByteArray();
    }

    /**
     * Bytes are decoded with the platform's default character encoding.
     */
    public void receiveData(byte[] data) {
        print("L4 message received", new String(data));
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        print("L6 player event", event);
    }

    /**
     * An exception stops the remaining steps and prints its stack trace to standard output;
     * notifyDestroyed runs either way, so the MIDlet ends after one pass.
     */
    protected void startApp() {
        try {
            run();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        notifyDestroyed();
    }

    void run() throws Exception {
        // Each conversion is printed as bytes and then converted back, so the output shows whether
        // the text survives the round trip.
        byte[] gsm = StringConverter.StringToGsmTerminated("Fire @ 5$", 12);
        print("L1 GSM terminated", bytes(gsm));
        print("L1 GSM back", StringConverter.GsmTerminatedToString(gsm));
        byte[] exen = StringConverter.StringToExEnTerminated("ExEn ~{}", 10);
        print("L1 ExEn terminated", bytes(exen));
        print("L1 ExEn back", StringConverter.ExEnTerminatedToString(exen));
        print("L1 GSM plain, both ways", StringConverter.GSM2Unicode(StringConverter.Unicode2GSM("caf\u00e9 \u00a3")));

        Debug.on();
        Debug.outln("L2 a regular message reaches the debug log");
        // The threshold is raised to 60 before a level-50 message, and Debug.off then comes before
        // a plain message; the message texts state which lines should be dropped.
        Debug.set(60);
        Debug.outln(50, "L2 a verbose message under the threshold, not logged");
        Debug.off();
        Debug.outln("L2 logging is off, not logged");
        // The condition is always false, so this exercises the failing-assertion path.
        Debug.assert_(1 + 1 == 3, "L2 1 + 1 is not 3");
        long start = System.currentTimeMillis();
        DebugPrint.print("pause", 100);
        print("L2 DebugPrint paused ms", new Long(System.currentTimeMillis() - start));

        // The printed boolean is the result of the send-SMS check, asked with a null second
        // argument.
        print("L3 user confirmed", new Boolean(Security.SecurityCheck(Security.SEND_SMS, null)));

        Connection sms = new Connection("SMS://+491701234567:5000");
        // Registered before sending, so messages reaching this connection print through
        // receiveData.
        sms.setListener(this);
        try {
            sms.send("meet at the fire station".getBytes());
        } catch (NotAllowedException e) {
            print("L4 send refused", e.getMessage());
        }
        // Both addresses are expected to fail in the constructor: one whose number part holds
        // letters, and one whose application id is 0.
        try {
            new Connection("SMS://fire-brigade:5000");
        } catch (IllegalArgumentException e) {
            print("L4 bad number", e.getMessage());
        }
        try {
            new Connection("SMS://+491701234567:0");
        } catch (IllegalArgumentException e) {
            print("L4 bad application id", e.getMessage());
        }

        // Opens the infrared protocol through its Protocol class rather than Connector.open, for
        // reading and writing, without timeouts.
        final DatagramConnection irda = (DatagramConnection) new Protocol().openPrim("irda:", Connector.READ_WRITE, false);
        final Datagram in = irda.newDatagram(16);
        Thread receiver = new Thread() {
            public void run() {
                try {
                    irda.receive(in);
                } catch (Exception e) {
                    print("L5 receive failed", e);
                }
            }
        };
        receiver.start();
        // Polls until the receiver thread is blocked in WAITING, so the datagram goes out only
        // after receive has been called; join then waits for the receive to finish before the data
        // is read.
        while (receiver.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        irda.send(irda.newDatagram("beam me".getBytes(), 7));
        receiver.join();
        print("L5 datagram received", new String(in.getData(), 0, in.getLength()));
        irda.close();

        // The supported types are fetched twice, once for the count and once for the first entry.
        print("L6 content types", Manager.getSupportedContentTypes(null).length + " (" + Manager.getSupportedContentTypes(null)[0] + ", ...)");
        byte[] tune = midi(30);
        Player player = Manager.createPlayer(new ByteArrayInputStream(tune), "audio/x-mid");
        player.addPlayerListener(this);
        print("L6 state", new Integer(player.getState()));
        player.realize();
        print("L6 realized, content type", player.getContentType());
        player.prefetch();
        print("L6 prefetched " + tune.length + " bytes (through a file), state", new Integer(player.getState()));
        player.setLoopCount(3);
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        // VolumeControl documents its result as clamped to 0..100, so 120 should come back as 100.
        print("L6 volume set to 120 gives", new Integer(volume.setLevel(120)));
        player.start();
        print("L6 started, state", new Integer(player.getState()));
        player.stop();
        print("L6 stopped, state", new Integer(player.getState()));
        print("L6 time base", new Long(player.getTimeBase().getTime()));
        print("L6 system time base (us)", new Long(Manager.getSystemTimeBase().getTime()));
        player.close();
        print("L6 closed, state", new Integer(player.getState()));
        // The same 266 bytes are written to a file so the next two players, by locator and by
        // DataSource, read the tune back by name.
        OutputStream file = ((OutputConnection) Connector.open("file://tune.mid")).openOutputStream();
        file.write(tune);
        file.close();
        Player byLocator = Manager.createPlayer("file://tune.mid");
        byLocator.start();
        print("L6 player of a locator, state", new Integer(byLocator.getState()));
        Player bySource = Manager.createPlayer(new DataSource("tune.mid") {});
        bySource.start();
        print("L6 player of a DataSource, state", new Integer(bySource.getState()));
        Manager.playTone(69, 200, 150);

        GraphicObjectManager objects = new GraphicObjectManager();
        GraphicObject fireman = new GraphicObject() {};
        GraphicObject sail = new GraphicObject() {};
        GraphicObject smoke = new GraphicObject() {};
        objects.addObject(fireman);
        objects.addObject(sail);
        // Smoke is inserted at index 0, in front of the two appended objects, so the printed
        // positions show whether insertion shifts the others up.
        objects.insertObject(smoke, 0);
        print("L7 positions of smoke, fireman, sail", objects.getObjectPosition(smoke) + ", " + objects.getObjectPosition(fireman) + ", " + objects.getObjectPosition(sail));
        // One removal by index and one by reference leave only the fireman, which the next two
        // prints check.
        objects.deleteObject(0);
        objects.deleteObject(sail);
        print("L7 after deleting smoke and sail, fireman at", new Integer(objects.getObjectPosition(fireman)));
        print("L7 object at 0 is the fireman", new Boolean(objects.getObjectAt(0) == fireman));
        objects.paint(Image.createImage(16, 16), 0, 0);
        byte[] pixels = {1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0};
        print("L7 texture bits of 8 x 2 pixels", bytes(GraphicObjectManager.createTextureBits(8, 2, pixels)));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
