package com.siemens.mp.io;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.misc.NativeMem;
import com.siemens.mp.misc.Security;
import com.siemens.mp.ui.Constraints;

/**
 * A Connection creates a channel that the application can listen to and also a
 * method to send messages.<br>
 * <br>
 * Supported types:<br>
 * <pre>    "SMS://&lt;protocol address&gt;:&lt;application id&gt;"</pre>
 * <pre>    "SMS:&lt;protocol address&gt;:&lt;application id&gt;"</pre>
 * <pre>    "INTERNAL:"</pre>
 */
public class Connection {

	//constants defining connect types
	static final int UNDEFINED = 0; 
	static final int SMS = 1; 
	static final int INTERNAL = 2; 

    /**
     * The queue is allocated with this size but never read in this class.
     */
    static final int SIZE_CONNECTIONQUEUE=5;

    private int connectType = UNDEFINED;
    private String dest;
    private int appId;
    private ConnectionListener listener;
    private static Object mutex;

    static {
        mutex = new Object();
    }

    private static Object connectionQueue = new Object[SIZE_CONNECTIONQUEUE];

    /**
    * Creates a Connection
    *
    * @param connectTo The "connection string" to connect to. Must follow the specifications from the javadoc of the class
    * @throws IllegalArgumentException Invalid phone number, or application id outside 1-4294967294.
    */
    public Connection( String connectTo ) {
        int n = 0; boolean sms = false;
        if (connectTo.startsWith("SMS://")) { sms=true; n=6; }
        else if(connectTo.startsWith("SMS:")) { sms=true; n=4; }
        if(sms) {
            connectType = SMS;
            int lastColon = connectTo.lastIndexOf(':');
            // Index 3 is the colon of the prefix itself, so there is no application id and it
            // defaults to 0.
            if (lastColon == 3) {
                dest = connectTo.substring(n);
                appId = 0;
            } else {
                dest = connectTo.substring(n, lastColon);
                appId = parseAppId(connectTo.substring(lastColon+1));
            }
            // Applies to SMS only; INTERNAL and unrecognised strings skip the number check.
            if (!Constraints.isPhoneNumber(dest))
                    throw new IllegalArgumentException("Phonenumber not valid");
        }
        else if(connectTo.startsWith("INTERNAL:")) {
            connectType = INTERNAL;
            appId = -1;
        }
    }

    /**
    * Sends a message through the Connection.<br>
    * For types "SMS" and "INTERNAL" the user has to confirm the sending first.
    *
    * @param data	with defined format
    * @throws NotAllowedException        The sending was not allowed.
    */
    public void send( byte[] data ) throws NotAllowedException {
	    NativeMem drFlag = new NativeMem(); 
	    switch (connectType) {
	    	// Both types need confirmation; on success they fall through into the default send.
	    	case SMS:
	    	case INTERNAL:
				if (! Security.ConfirmationRequest(dest, Security.SEND_SMS, drFlag))
					 throw new NotAllowedException("NotAllowedException");
				// do not break !!!
	    	default:
				// Serialises native sends across all Connection instances.
				synchronized(mutex) {
					send0(data, appId);
				}
				break;
	    }
	}

    private native void send0( byte[] data, int appID );

    /**
     * Sets the object which implements the connection listening.
     *
     * @param c object which implements connection listening
     */
    public void setListener(ConnectionListener c) {
        listener = c;
        setListener0();
    }

    /**
     * Returns the actual ConnectionListener.
     *
     * @return actual ConnectionListener
     */
    public ConnectionListener getListener() {
        return listener;
    }

    //parses application id for SMS Connections
    private int parseAppId(String aid) {
        long l = Long.parseLong( aid );
		// Accepts 1 to 0xFFFFFFFE; values above Integer.MAX_VALUE wrap to negative ints on the
		// cast.
		if ( l <= 0 || l > 0xFFFFFFFEL )
		    throw new IllegalArgumentException( "Application id out of range" );
        return (int)l;
    }

    private native void setListener0();

}
