/*
 * Plays short tone sequences through the Nokia Sound API and MIDI resources through an MMAPI
 * Player, and triggers vibration. Each of these is gated by the enable flags and volumes on
 * FiremenCanvas. The playTone methods stop any MIDI player and release the current Sound before
 * starting a tone. playMusicLoop and playMusicOnce start MIDI only when no player is in the
 * STARTED state.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
	
   private Sound sound = null;
   
   private Player player = null;
   
   private VolumeControl volumeControl = null;
   
   private FirescueMidlet	midlet;
   
   /**
    * Priority of the tone now playing; it is reset to 0 when starting a tone throws.
    */
   private volatile int currentPriority = 0;
   
   private static final byte toneA[] = {	2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};

   private static final byte toneB[] = {	2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0};

   private static final byte toneC[] = {	2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};
   
   private static final byte toneD[] = {	2, 74, 58, 64, 4, 0, 71, 28, 98, 6, 24, 85, -124, -32, 85, 4, 88, 69, 10, 35, 2,
											44, 73, -58, 26, -127, -60, 24, 97, -124, 24, -127, -122, 21, 97, 56, 21, 65, 22, 17, 66, 13, 64, -45, 14,
											49, 36, 96, 85, -124, -32, 77, -123, 96, 69, 0, 0};

   private static final byte toneE[] = {	2, 74, 58, 64, 4, 0, 13, 28, -126, 41, 48, -126, -56, 35, 0, 0};

   SoundPlayer() {

      midlet 	= FirescueMidlet.instance;
   }

    
    
    private void playTone(int priority, byte sequence[]) {
    	if(!FiremenCanvas.soundsEnabled)
    		return;
		try {
			// A tone that is still playing is replaced only by a request of higher priority; other
			// requests are dropped. The callers here release the Sound first, so they reach the
			// else branch.
			if((sound != null) && (sound.getState() == Sound.SOUND_PLAYING)) {
				if(priority > currentPriority) {
					sound.stop();
					sound.init(sequence,Sound.FORMAT_TONE);
					// Volume is truncated to whole tenths before scaling: soundsVolume 57 gives
					// 57/10=5, and 5*12 is gain 60.
					sound.setGain((FiremenCanvas.soundsVolume/10)*12);
					sound.play(1);
					currentPriority = priority;
				}
			}
			else {
				sound = new Sound(sequence,Sound.FORMAT_TONE);
				sound.setGain((FiremenCanvas.soundsVolume/10)*12);
				sound.play(1);
				currentPriority = priority;
			}
		}
		catch(Exception e) { 
			currentPriority = 0; 
		}
	}

   public void playMidi(String resourceName, int n) {
		if(!FiremenCanvas.musicEnabled)
			return;
		// Closes any previous player so only one MIDI stream is open.
		stopPlayers();
		try {
			player = Manager.createPlayer((this.getClass().getResourceAsStream(resourceName)), "audio/midi");
			player.realize();
			player.prefetch();
			// The control is fetched after realize, because MMAPI gives no controls from an
			// unrealized player.
			volumeControl = (VolumeControl) player.getControl("VolumeControl"); 
			// A count of -1, as playMusicLoop passes, loops without end.
			player.setLoopCount(n);
			player.start();
			volumeControl.setLevel(FiremenCanvas.musicVolume);
		}
		catch(Exception e){
			System.out.println(e);
		}
	}
   
   /**
    * Does nothing while no player is open; playMidi sets the level when it starts one.
    */
   public void setVolume(int v) {
	   if (volumeControl != null)
		   volumeControl.setLevel(v);
   }
  

   public boolean isPlaying() {
       if ( player == null ) {
           return false;
       }
       // Only the STARTED state passes this mask; REALIZED and PREFETCHED players count as not
       // playing.
       return (player.getState() & Player.STARTED) == Player.STARTED;
   }

   void vibrate() {
	   if(FiremenCanvas.vibrationEnabled)
		try {
		   // Both the MIDP display vibration and the Nokia vibra are started; exceptions from
		   // either are ignored.
		   Display.getDisplay(midlet).vibrate(250);
		   DeviceControl.startVibra(100, 300);
	   }
	   catch (Exception e) {
	   }
   }

   void stopAll() {
		stopPlayers();
	}

    void onPause() {
	
    }

	void stopPlayers() {
		
	     // The Sound is only stopped here and kept; releaseSound frees it.
	     if(sound != null)
	    	   sound.stop();
		try {	
			 if(player != null) {
            	    player.stop();
            	    player.deallocate();
            	    player.close();
            	    // Clearing both fields makes isPlaying return false and turns setVolume into a
            	    // no-op until playMidi runs again.
            	    player = null;
            	    volumeControl = null;
        		}
	      }
	      catch(Exception e) { }
	}


	void releaseSound() {
		try {
			if(sound!=null) {
		    	   sound.stop();
                   sound.release();
                   sound = null;
                }
		}
		catch(Exception e){}
	}

	void playToneA() {
		stopPlayers();
		releaseSound();
		playTone(1,toneA);
	}

	void playToneB() {
		stopPlayers();
		releaseSound();
		playTone(1,toneB);
	}

	/**
	 * Takes the same steps as playToneA.
	 */
	void restartToneA() {
		stopPlayers();
		releaseSound();
		playTone(1,toneA);
	}
	
	void playToneC() {
		stopPlayers();
		releaseSound();
		playTone(1,toneC);
	}
	
	void playMusicLoop() {
		if(!isPlaying()) {
			playMidi("/mm.mid",-1);
		}
	}
	
	void playMusicOnce() {
		if(!isPlaying()) {
			playMidi("/mgo.mid",1);
		}
	}
}
