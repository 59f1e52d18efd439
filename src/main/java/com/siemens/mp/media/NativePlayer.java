/*
 * Plays sounds through native routines behind the Player, VolumeControl and TimeBase interfaces. A
 * constructor classifies the source by content type or by file extension and picks a protocol.
 * prefetch then copies non-file data either into a file named after filename or into the
 * sound_data array. start hands that file name or array to the native player. The state moves
 * through 100, 200, 300 and 400 as realize, prefetch and start succeed, drops back on stop,
 * deallocate and endOfMedia, and becomes 0 on close, while the supports flags, debug stream and
 * listener hub are static and shared by all instances.
 */
package com.siemens.mp.media;

import com.siemens.mp.io.File;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * The player hands itself out as its only control and, by default, as its own time base.
 */
public final class NativePlayer implements Player, VolumeControl, TimeBase {

    /**
     * Source connection, filled by a constructor or lazily in prefetch, and cleared by prefetch's
     * finally block, stop, deallocate and endOfMedia.
     */
    private InputConnection inputconn = null;
    private InputStream     instream  = null;
    /**
     * Source locator or resource path; it is set to null once the sound is known to be a local
     * file, which is how the path constructor decides whether to open a stream.
     */
    private String location      = null;
    /**
     * Last path segment of the locator, or a hash-based name for stream sources; it names the
     * local file that prefetch writes and start plays.
     */
    private String filename      = null;
    /**
     * In-memory sound bytes set by prefetch for small or converted data; while non-null, prefetch
     * skips copying.
     */
    private byte[] sound_data    = null;
    private int    type          = -1;
    private int    protocol      = -1;
    /**
     * Handed to the native play calls; setLoopCount stores -1 as 0.
     */
    private int    loopcount     =  1;
    /**
     * Level from 0 to 100 as kept by setLevel; it is not changed by muting, so unmuting restores
     * it.
     */
    private int    volume        = 50;
    /**
     * Starts at 100; realize, prefetch and start raise it to 200, 300 and 400, and close sets 0,
     * after which most methods throw IllegalStateException.
     */
    private int    state         = 100;
    private boolean  is_muted    = false;

    // Sound Types
    private final static int SOUND_UNKNOWN   = -1;
    private final static int SOUND_WAVE      =  0;
    private final static int SOUND_MIDI      =  1;
    private final static int SOUND_MIDI_INT  =  2; // internal midi format
    private final static int SOUND_MMF       =  3;
    private final static int SOUND_TONE      =  4;

    // Protocols
    private final static int PROT_UNKNOWN    = -1;
    private final static int PROT_RESOURCE   =  0;
    private final static int PROT_FILE       =  1;
    private final static int PROT_HTTP       =  2;

    // Content types
    private final static String AUDIO_MIDI   = "audio/x-mid";
    private final static String AUDIO_WAVE   = "audio/x-wav";
    private final static String AUDIO_MMF    = "application/x-smaf";
    private final static String AUDIO_TONE   = "audio/x-tone-seq";

    // Errors
    private final static String UnsupportedContent = "Unsupported content type"; 

    // IO
    private final static int INPUT_BUFFER_SIZE = 1024;

    // Buffering
    private final static int MAX_BUFFER_SIZE = 128;

    // Debug
    private static boolean      debug    = false;
    /**
     * Opened in the static initializer only when debug is true; trace writes nothing while it is
     * null.
     */
    private static OutputStream debugOut = null;

    // Listener
    private static NativePlayerListener listener = null;
    
    // Supported audio types
    private static boolean supports_si3  = false;
    /**
     * Set by the static initializer from Manager's content types; the path constructor rejects an
     * extension whose flag is false.
     */
    private static boolean supports_midi = false;
    private static boolean supports_wave = false;
    private static boolean supports_mmf  = false;
    private static boolean supports_tone = false;

    /**
     * Wraps an already open stream: the content type picks the sound type and the extension of a
     * name built from the stream's hash code, so a hash of 12345 with audio/x-wav gives 12345.wav.
     * The protocol stays -1, so prefetch copies the stream instead of treating it as a file; any
     * other content type throws MediaException.
     */
    NativePlayer (InputStream instream, String content_type)
      throws MediaException, IOException {
        this.instream = instream;
        this.location = null;

        // check content type
        if (content_type.equals(AUDIO_WAVE)) {
            this.type     = SOUND_WAVE;
            this.filename = instream.hashCode() + ".wav";
        } else if  (content_type.equals(AUDIO_MIDI)) {
            this.type     = SOUND_MIDI;
            this.filename = instream.hashCode() + ".mid";
        } else if (content_type.equals(AUDIO_MMF)) {
            this.type     = SOUND_MMF;
            this.filename = instream.hashCode() + ".mmf";
        } else if (content_type.equals(AUDIO_TONE)) {
            this.type     = SOUND_TONE;
            this.filename = instream.hashCode() + ".seq";
        } else {
            throw new MediaException(UnsupportedContent);
        }
    }

    /**
     * Classifies a locator by the extension of its last path segment, then decides where the bytes
     * come from. A matching file already in the local file system overrides a resource or remote
     * source, and for MIDI a .si3 file is preferred when that format is supported. A stream is
     * opened only when location is still non-null at the end.
     */
    NativePlayer (String location)
      throws MediaException, IOException {
        this.location    = location;
        this.filename    = location.substring (location.lastIndexOf ('/') + 1);

        System.out.println ("NativePlayer(" + location + "), filename: " + filename);

        if (this.filename != null) {
            if (this.filename.endsWith (".mid")) {
                if (supports_midi) {
                    this.type = SOUND_MIDI; // MIDI format
                } else {
                    throw new MediaException (UnsupportedContent);
                }
            } else if (this.filename.endsWith (".si3")) {
                if (supports_si3) {
                    this.type = SOUND_MIDI_INT; // internal MIDI format
                } else {
                    throw new MediaException (UnsupportedContent);
                }
            } else if (this.filename.endsWith (".wav")) {
                if (supports_wave) {
                    this.type = SOUND_WAVE; // WAVePCM format
                } else {
                    throw new MediaException (UnsupportedContent);
                }
            } else if (this.filename.endsWith (".mmf")) {
                if (supports_mmf) {
                    this.type = SOUND_MMF; // SMAF format
                } else {
                    throw new MediaException (UnsupportedContent);
                }
            } else {
                // Any other extension, including none, is rejected.
                throw new MediaException (UnsupportedContent);
            }
        }

        // Specify protocol
        if (location.startsWith ("file:") || location.startsWith ("storage:")) {
            trace ("playing local file");
            // A null location tells the code below not to open a stream; start then plays filename
            // directly.
            this.location = null;
            this.protocol = PROT_FILE;
        } else {
            // A locator with no colon, such as sounds/x.mid, is a class resource and becomes
            // /sounds/x.mid so getResourceAsStream resolves it from the root.
            if (location.indexOf (':') == -1) {
                this.protocol = PROT_RESOURCE;
                if (location.indexOf ('/') != 0) {
                    this.location = new StringBuffer().append ('/').append (location).toString();
                }
            } else if (location.startsWith ("http")) {
                // A locator with a colon that is neither file, storage nor http keeps protocol -1
                // and is opened through Connector like http.
                this.protocol = PROT_HTTP;
            }

            // look for .si3 version if MIDI file given
            if (this.type == SOUND_MIDI && supports_si3) {
                // For tune.mid this looks for tune.si3.
                String si3_name = this.filename.substring (0, this.filename.lastIndexOf ('.')) + ".si3";
                if (File.exists (si3_name) == 1) {
                    this.filename = si3_name;
                    this.type = SOUND_MIDI_INT;
                }
            }

            // Check if file exists in file system
            if (File.exists (this.filename) == 1) {
                trace ("cached file found");
                this.location = null;
                this.protocol = PROT_FILE;
            }
        }

        if (this.location != null) {
            trace ("File " + this.filename + " does not exist. Reading from " + this.location);

            if (this.protocol == PROT_RESOURCE) {
                this.instream = getClass().getResourceAsStream (this.location);
            } else {
                this.inputconn = (InputConnection) Connector.open (this.location);
                this.instream  = inputconn.openInputStream ();
            }
        }
    }

    /**
     * Only moves 100 to 200; in any later state it changes nothing, and after close it throws.
     */
    public void realize () throws MediaException {
        if (this.state == 0) {
            throw new IllegalStateException ();
        }
        if (this.state == 100) {
            this.state = 200;
        }

        trace ("Player.realize()");
    }

    /**
     * Copies the sound into local storage and then marks the player 300, realizing first when
     * needed. Its finally block closes and drops the source connection, so a later prefetch finds
     * the data in sound_data or in the file, and it reopens location only when neither holds it.
     */
    public void prefetch () throws MediaException {
        if (this.state == 0) {
            throw new IllegalStateException ();
        }

        StreamConnection outconn = null;

        trace ("Player.prefetch()");
        // Any state other than 200, including 300 and 400, calls realize, which leaves those
        // states unchanged.
        if (this.state != 200) {
            this.realize ();
        }

        OutputStream outstream = null;
        byte[]       data      = null;
        int          n         = 0;

        // Non-file sources are copied out of the stream here: more than MAX_BUFFER_SIZE (128)
        // bytes go to a file named after filename, smaller ones to a byte array that becomes
        // sound_data. PROT_FILE sources, and data already in sound_data, skip the copy.
        try {
            if (this.protocol != PROT_FILE && this.sound_data == null) {
                if (this.instream == null) {
                    // A stream dropped by an earlier prefetch, stop or endOfMedia is reopened from
                    // location.
                    this.inputconn = (InputConnection) Connector.open (this.location);
                    this.instream  = this.inputconn.openInputStream ();
                }

                // Check filesize and whether we have enough memory available
                int available = this.instream.available ();
                // The read buffer is the smaller of the reported size and 1024 bytes, or 1024 when
                // available() reports 0; 300 available gives a 300-byte buffer, 5000 gives 1024.
                int minBuffer = available > 0 ? Math.min (available, INPUT_BUFFER_SIZE) : INPUT_BUFFER_SIZE;

                trace ("filesize: " + available);
                trace ("available system memory: " + Runtime.getRuntime().freeMemory ());

                // Large data goes to the file system, small data stays in memory
                if (available > MAX_BUFFER_SIZE) {
                    // When free space is short, cached sound files are deleted once and space is
                    // checked again before failing.
                    if (File.spaceAvailable() < available) {
                        deleteSoundFiles ();
                    }
                    if (available > File.spaceAvailable()) {
                        throw new MediaException ("Unable to store sound data");
                    }
                    trace ("store data in filesystem");

                    // The copy goes to a file named filename, and protocol switches to file so
                    // start plays it by name.
                    outconn = (StreamConnection) Connector.open ("file://" + this.filename);
                    outstream = ((OutputConnection) outconn).openOutputStream ();
                    this.protocol = PROT_FILE;
                } else {
                    // Create a bytearray stream
                    trace ("store data in bytearray stream");
                    // When available() reports 128 bytes or fewer, including 0 for a stream that
                    // cannot tell its size, the whole stream is read into memory.
                    outstream = (OutputStream) new ByteArrayOutputStream (minBuffer);
                }

                // Now we have to fill the stream with data
                data = new byte [minBuffer];
                // Copies until read returns 0 or -1.
                while ( (n = this.instream.read (data)) > 0) {
                    outstream.write (data, 0, n);
                    trace (n + " bytes written");
                }

                if (this.protocol == PROT_FILE) {
                    outstream.close ();
                    // On successful conversion the player switches to the .si3 file; otherwise the
                    // copied MIDI file is played.
                    if (this.type == SOUND_MIDI && supports_si3) {
                        String si3_name = this.filename.substring (0, this.filename.lastIndexOf ('.')) + ".si3";
                        if (convertMidiFile (this.filename, si3_name)) {
                            this.type = SOUND_MIDI_INT;
                            this.filename = si3_name;
                        }
                    }
                } else {
                    ByteArrayOutputStream bos = (ByteArrayOutputStream) outstream;

                    // convert to internal MIDI data
                    if (this.type == SOUND_MIDI && supports_si3) {
                        StreamConnection oc = null;
                        OutputStream     os = null;
                        trace ("Converting MIDI data");
                        // sound_data holds the converted bytes even when writing the .si3 file
                        // fails, and start() then plays them; once the file is written it plays by
                        // filename.
                        this.sound_data = convertMidiData (bos.toByteArray ());
                        this.type       = SOUND_MIDI_INT;
                        try {
                            String si3_name = this.filename.substring (0, this.filename.lastIndexOf ('.')) + ".si3";

                            trace ("Writing internal midi data to file");
                            oc = (StreamConnection) Connector.open ("file://" + si3_name);
                            os = ((OutputConnection) oc).openOutputStream ();
                            os.write (this.sound_data);

                            this.protocol = PROT_FILE;
                            this.filename = si3_name;
                        } catch (IOException ioe) {
                            trace ("Couldn't write internal sound data");
                        } catch (Throwable t) {
                            trace (t.toString());
                        } finally {
                            trace ("closing files");
                            try {
                                if (os != null) {
                                    os.close ();
                                }
                                if (oc != null) {
                                    ((Connection) oc).close ();
                                }
                            } catch (IOException ioe) { }
                            os = null;
                            oc = null;
                        }
                    } else {
                        // just save data into byte array
                        this.sound_data = bos.toByteArray ();
                    }
                }

                outstream.close ();
                outstream = null;
            }
        } catch (IOException e) {
            // A read failure drops the source so a retry reopens it; the state stays below 300.
            trace ("IOException when reading data");
            try {
                if (this.inputconn != null) {
                    ((Connection) this.inputconn).close ();
                }
                this.instream  = null;
                this.inputconn = null;
            } catch (IOException ioe) { }

            throw new MediaException ("Error reading data");
        } catch (OutOfMemoryError e) {
            // Running out of memory while filling the in-memory buffer falls back to a file: the
            // bytes gathered so far, then the chunk in data when n is positive, then the rest of
            // the stream are written to filename.
            trace ("No memory. Storing file");

            OutputStream fstream   = null;
            StreamConnection fconn = null;

            try {
                // When the failure came from the file path, outstream is not a
                // ByteArrayOutputStream, and the cast failure is reported as No data.
                ByteArrayOutputStream bos   = (ByteArrayOutputStream) outstream;
                fconn = (StreamConnection) Connector.open ("file://" + this.filename);
                byte[]                buf   = bos.toByteArray ();

                // check free space
                if (this.instream.available () > File.spaceAvailable ()) {
                    deleteSoundFiles ();
                }
                if (this.instream.available () > File.spaceAvailable ()) {
                    throw new MediaException ("Unable to store sound data");
                }

                fstream = ((OutputConnection) fconn).openOutputStream ();
                fstream.write (buf);
                if (n > 0) {
                    fstream.write (data, 0, n);
                }
                trace ((buf.length + n) + " written");
                while ( (n = this.instream.read (data)) > 0) {
                    fstream.write (data, 0, n);
                    trace (n + " written");
                }

                ((Connection) fconn).close ();
                this.location = null;
                // As with the file path above, start now plays filename from the file system.
                this.protocol = PROT_FILE;
            } catch (IOException ioe) {
                trace ("Couldn't write file");
                throw new MediaException ("Couldn't write to file");
            } catch (ClassCastException cce) {
                trace ("No data to write");
                throw new MediaException ("No data");
            } catch (Throwable t) {
                trace (t.toString());
                throw new MediaException ("Unknown error");
            } finally {
                try {
                    trace ("closing files");
                    if (fstream != null) {
                        fstream.close ();
                    }
                    if (fconn != null) {
                        ((Connection) fconn).close ();
                    }
                } catch (IOException ioe) { }
            }
        } catch (Throwable t) {
            // Any other failure is reported as a generic MediaException.
            trace (t.toString());
            throw new MediaException ("Unknown error");
        } finally {
            try { if (outconn != null) { ((Connection) outconn).close (); } } catch (IOException ioex) { }
            try { if (inputconn != null) { ((Connection) inputconn).close (); } } catch (IOException ioex) { }
            // The source stream is closed only while location is set; a stream passed to the first
            // constructor has a null location and is only dropped.
            try { if (instream != null && location != null) { instream.close (); } } catch (IOException ioex) { }

            instream  = null;
            outconn   = null;
            inputconn = null;
        }
        // Reached only when no exception left the method.
        this.state  = 300;
    }

    /**
     * Prefetches when needed. It then plays the file by name when protocol is file, or the
     * in-memory bytes otherwise, passing level 0 while muted. Only a true result from the native
     * call moves the state to 400, and a false one throws MediaException.
     */
    public void start () throws MediaException {
        if (this.state == 0) {
            throw new IllegalStateException ();
        }

        trace ("Player.start ()");
        if (this.state != 300) {
            this.prefetch ();
        }
        if (this.state != 300) {
            throw new IllegalStateException ();
        }

        boolean res    = false;
	int     volume = this.is_muted ? 0 : this.volume;

        if (this.protocol != PROT_FILE) {
            if (this.sound_data != null) {
                switch (this.type) {
                  // In-memory tone data is refused; a tone stream large enough to go to a file is
                  // played through playSoundFile instead.
                  case SOUND_TONE:
                    throw new MediaException ("Not supported");
                  case SOUND_WAVE:
                  case SOUND_MIDI:
                  case SOUND_MIDI_INT:
                  case SOUND_MMF:
                    trace ("Playing data");
                    res = playSoundData (this.sound_data, this.type, this.loopcount, volume);
                    if (res) {
                        this.state = 400;
                    }
                    break;
                }
            } else {
                throw new MediaException ("No data");
            }
        } else {
            if (this.filename == null) {
                trace ("Nothing to play");
                throw new MediaException ("Nothing to play");
            }
            trace ("playSoundFile(" + this.filename + ")");
            res = playSoundFile (this.filename, this.type, this.loopcount, volume);
            if (res) {
                this.state = 400;
                // After a successful MIDI play with .si3 support, later starts use the .si3 name,
                // so tune.mid becomes tune.si3.
                if (this.type == SOUND_MIDI && supports_si3) {
                    this.type = SOUND_MIDI_INT;
                    this.filename = this.filename.substring (0, this.filename.lastIndexOf ('.')) + ".si3";
                }
            }
        }

        if (! res) {
            trace ("Error playing sound");
            throw new MediaException ("Error trying to play sound");
        }
    }

    /**
     * Package-private hook that drops the source stream and returns a started player to 300
     * without calling the native stop.
     */
    void endOfMedia () {
        trace ("End of Media");

        try {
            if (this.inputconn != null) {
                ((Connection) this.inputconn).close ();
            }
        } catch (IOException ioex) { }
        this.instream  = null;
        this.inputconn = null;

        if (this.state > 300) {
            this.state = 300;
        }
    }

    /**
     * Stops native playback in any state but 0, sends sound event 1 only if the player was
     * started, and returns any state above 300 to 300.
     */
    public void stop () {
        if (this.state == 0) {
            throw new IllegalStateException ();
        }
        try {
            if (this.inputconn != null) {
                ((Connection) this.inputconn).close ();
            }
        } catch (IOException ioex) { }
        this.instream  = null;
        this.inputconn = null;

        stopSound ();

        if (this.state == 400) {
            addSoundEvent (1);
        }
        if (this.state > 300) {
            this.state = 300;
        }
    }

    /**
     * Stops, then lowers any state above 200 to 200; sound_data and filename are kept, so a later
     * prefetch skips copying when sound_data is set. The debug stream is static, so closing it
     * here ends tracing for every player.
     */
    public void deallocate () {
        if (this.state == 0) {
            throw new IllegalStateException ();
        }

        this.stop ();

        try {
            if (this.inputconn != null) {
                ((Connection) this.inputconn).close ();
            }
        } catch (IOException ioex) { }

        try {
            if (this.debugOut != null) {
                this.debugOut.close ();
            }
        } catch (IOException ioe) { }

        this.instream  = null;
        this.inputconn = null;
        this.debugOut  = null;

        if (this.state > 200) {
            this.state = 200;
        }
    }

    /**
     * Repeated calls return at once; the first one deallocates, sets state 0 and sends sound event
     * 7.
     */
    public void close () {
        if (this.state == 0) {
            return;
        }
        deallocate ();
        state = 0;
	addSoundEvent (7);
    }

    /**
     * Throws MediaException in states 200 to 400 and IllegalStateException in 100 or 0, so no time
     * is ever set.
     */
    public long setMediaTime (long now) throws MediaException {
        if (this.state != 100 && this.state != 0) {
            throw new MediaException ();
        }
        throw new IllegalStateException ();
    }

    /**
     * Returns -1 from 200 upward and throws in 100 or 0.
     */
    public long getMediaTime () {
        if (this.state != 100 && this.state != 0) {
            return -1;
        }
        throw new IllegalStateException ();
    }

    public int getState () {
        return this.state;
    }

    /**
     * Returns -1 from 200 upward and throws in 100 or 0.
     */
    public long getDuration () {
        if (this.state != 100 && this.state != 0) {
            return -1;
        }
        throw new IllegalStateException ();
    }

    /**
     * Both MIDI types report audio/x-mid.
     */
    public String getContentType () {
        if (this.state != 100 && this.state != 0) {
            String ret = null;
            switch (this.type) {
              case SOUND_WAVE:     ret = AUDIO_WAVE; break;
              case SOUND_MIDI:     ret = AUDIO_MIDI; break;
              case SOUND_MIDI_INT: ret = AUDIO_MIDI; break;
              case SOUND_TONE:     ret = AUDIO_TONE; break;
              case SOUND_MMF:      ret = AUDIO_MMF; break;
            }
            return ret;
        }
        throw new IllegalStateException ();
    }

    /**
     * Allowed in any state but 400 and 0. Zero is rejected and -1 is stored as 0 before reaching
     * the native play calls, while 3 stays 3.
     */
    public void setLoopCount (int count) {
        if (this.state != 400 && this.state != 0) {
            if (count == 0) {
                throw new IllegalArgumentException ("setLoopCount(" + count + ")");
            }
            if (count == -1) {
                this.loopcount = 0;
            } else {
                this.loopcount = count;
            }
        } else {
            throw new IllegalStateException();
        }
    }

    public void addPlayerListener (PlayerListener playerListener) {
        if (this.state == 0) {
            throw new IllegalStateException ();
        }
	// One listener hub is shared by every player and created lazily; removePlayerListener before
	// any add has nothing to remove.
	if (listener == null) {
	    listener = new NativePlayerListener ();
	}
	listener.addListener (playerListener, this);
    }

    public void removePlayerListener (PlayerListener playerListener) {
        if (this.state == 0) {
            throw new IllegalStateException ();
        }
	if (listener != null) {
	    listener.removeListener (playerListener);
	}
    }

    /**
     * Null until the first addPlayerListener on any player.
     */
    public static NativePlayerListener getPlayerListener () {
	return listener;
    }

    /**
     * The player itself is the only control, serving as its VolumeControl.
     */
    public Control[] getControls () {
        if (this.state != 100 && this.state != 0) {
            Control ret[] = {this};
            return ret;
        }
        throw new IllegalStateException ();
    }

    /**
     * Matches by substring, so both a short name and a fully qualified name containing
     * VolumeControl return this player; any other name returns null.
     */
    public Control getControl (String controlType) {
        if (this.state != 100 && this.state != 0) {
            if (controlType.indexOf ("VolumeControl") >= 0) {
                return this;
            }
            return null;
        }
        throw new IllegalStateException ();
    }

    /**
     * Leaves volume unchanged so unmuting restores it; the native volume is set to 0 or to that
     * level.
     */
    public void setMute (boolean mute) {
        this.is_muted = mute;
        setVolume (mute ? 0 : this.volume);
    }

    public boolean isMuted () {
        return this.is_muted;
    }

    /**
     * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0. It sends sound event 5 only when the
     * stored level changes, and while muted it stores the level but keeps the native volume at 0.
     */
    public int setLevel (int level) {
        if (level < 0) {
	    level = 0;
	}
	if (level > 100) {
	    level = 100;
	}

	if (this.volume != level) {
	    addSoundEvent(5);
	}
	this.volume = level;

	setVolume (this.is_muted ? 0 : level);

	return level;
    }

    public int getLevel () {
        return this.volume;
    }

    /**
     * Prints and appends to the debug log only when the debug stream exists; write failures are
     * ignored.
     */
    private static void trace (String str) {
        try {
            if (debugOut == null) {
	        return;
	    }
            System.out.println (str);
            str += '\n';
            debugOut.write (str.getBytes ());
        } catch (IOException e) { }
    }

    /**
     * Defaults to this player; setTimeBase may replace it.
     */
    private TimeBase timeBase = this;

    static {
	// Runs once when the class loads: it initializes the native library, opens the debug log when
	// debug is set, and sets each supports flag but supports_si3 when Manager lists the matching
	// content type.
	supports_si3  = false;
	supports_midi = false;
	supports_wave = false;
	supports_mmf  = false;
	supports_tone = false;

        // Init native sound library
        init ();

        if (debug) {
            // Init trace
            try {
	        StreamConnection c = (StreamConnection) Connector.open ("file://debug.log");
	        debugOut = ((OutputConnection) c).openOutputStream ();
            } catch (IOException e) {
	    }
	}

	// Check content types
	String[] formats = Manager.getSupportedContentTypes (null);
	for (int i = 0; i < formats.length; i++) {
	    String s = new String ("MediaPlayer supports ");
	    if (formats [i].equals ("audio/x-wav")) {
                System.out.println (s + "audio/x-wav");
		supports_wave = true;
	    } else if (supports_si3 || formats [i].equals ("audio/x-mid")) {
	        System.out.println (s + "audio/x-mid");
	        supports_midi = true;
	    } else if (formats [i].equals ("application/x-smaf")) {
		System.out.println (s + "application/x-smaf");
		supports_mmf = true;
	    } else if (formats [i].equals ("audio/x-tone-seq")) {
		System.out.println (s + "audio/x-tone-seq");
		supports_tone = true;
	    }
	}
    }

    // TimeBase

    public void setTimeBase (TimeBase master) throws MediaException {
        // Rejected while started, unrealized or closed.
        if (state == 400 || state == 100 || state == 0) {
	    throw new IllegalStateException ();
	}
	timeBase = master;
    }

    public TimeBase getTimeBase () {
        if (this.state == 100 || this.state == 0)
	    throw new IllegalStateException ();
	return timeBase;
    }

    /**
     * Always 0, so a player used as a master time base reports no progress.
     */
    public long getTime () {
        // Time is not tracked
	return 0;
    }

    //  Sound Player

    private native static void init ();
    /**
     * Native playback takes a file name or byte array with the sound type, loop count and a level
     * from 0 to 100; start treats false as failure.
     */
    private native boolean playSoundFile (String fileName, int soundType, int loops, int level) throws MediaException;
    private native boolean playSoundData (byte[] soundData, int soundType, int loops, int level) throws MediaException;
    /**
     * Returns the converted bytes that prefetch stores in sound_data.
     */
    private native byte[]  convertMidiData (byte[] midiData) throws MediaException;
    private native boolean convertMidiFile (String sourceName, String targetName);
    /**
     * Called by prefetch when free space is short before storing sound data.
     */
    private native void    deleteSoundFiles ();

    /**
     * These are static and receive no reference to a particular player.
     */
    public  native static void setVolume (int volume);
    public  native static void stopSound ();
    /**
     * Sent with code 1 when a started player stops, 5 when the level changes and 7 on close.
     */
    public  native static void addSoundEvent (int type);

}
