/*
 * Static factory for media players, plus a one-shot tone call. Locators and data sources become
 * native players, while stream-based players are accepted only for the two listed content types,
 * and the tone-device locator is refused. The lookup methods pair the fixed protocol list with the
 * fixed content-type list, and the system time base is created once and then reused.
 */
package com.siemens.mp.media;

import com.siemens.mp.media.protocol.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	private Manager()
	{
	}
	/**
	 * Every listed protocol supports every listed content type, so null or a known protocol
	 * returns the whole list, and anything else returns an empty array.
	 */
	public static String[] getSupportedContentTypes(String protocol)
	{
		if ( protocol == null )
		{
			return supported_content_types;
		}
		for ( int i = 0; i < protocols.length; i++ )
			if ( protocol.equals(protocols[i]) ) return supported_content_types;
		return new String[0];
	}
	public static String[] getSupportedProtocols(String content_type)
	{
		if ( content_type == null )
		{
			return protocols;
		}
		for ( int i = 0; i < supported_content_types.length; i++ )
			if ( content_type.equals(supported_content_types[i]) ) return protocols;
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException 
	{
		if ( locator == null ) throw new IllegalArgumentException();
		String tmpStr = locator.toLowerCase();
		if ( tmpStr.equals(TONE_DEVICE_LOCATOR) ) // locator names a device resource = tone device
		{
			throw new MediaException("Not implemented");
			// this case is not handled here !!!
		}
		return new com.siemens.mp.media.NativePlayer(locator);
	}
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException 
	{
		if ( ( stream == null ) ) throw new IllegalArgumentException();
		if ( (type == null) ) throw new MediaException("Content not supported");

		// A type is supported exactly when getSupportedProtocols returns a non-empty list.
		// "audio/x-mid" gives two protocols and a player, while "audio/mpeg" gives none and an
		// exception.
		if ( getSupportedProtocols(type).length > 0 )
		{
			return new com.siemens.mp.media.NativePlayer(stream,type);
		}
		throw new MediaException("Content not supported");
	}

	public static Player createPlayer(DataSource source) throws IOException, MediaException 
	{
		if ( source == null ) throw new IllegalArgumentException();
		String locator = source.getLocator();
		return new com.siemens.mp.media.NativePlayer(locator);
	}

	public static void playTone(int note, int duration, int volume) 
		throws MediaException
	{
		// Notes must lie between 0 and 127 and durations must be positive; volume is then clamped
		// to the range 0 to 100, so 150 becomes 100.
		if ( (note < 0 || note > 127) || duration <= 0 )
		{
			throw new IllegalArgumentException();
		}

		if ( volume > 100 )
		{
			volume = 100;
		}
		if ( volume < 0 )
		{
			volume = 0;
		}

		// volume parameter is currently not handled !!!
		com.siemens.mp.game.Sound.playTone(note,duration);
	}

	public static final String TONE_DEVICE_LOCATOR = "device://tone";
	public static final String MIDI_DEVICE_LOCATOR = "device://midi";

	private static TimeBase sysTimeBase=null;

	public static TimeBase getSystemTimeBase()
    {
     	if (sysTimeBase==null) 
	   	sysTimeBase = new SystemTimeBase();
     	return sysTimeBase;
    }

	private static final String[] protocols = {"http", "file"};
	private static final String[] supported_content_types = {"audio/x-mid", 	"application/x-smaf"};
}
