/*
 * Drives the game's front end on one full-screen canvas: a loading screen, an intro, a sliding
 * menu, a settings page, help text and a top-score table. The static phase value selects the
 * branch taken by run, paint and keyPressed. Work that must happen outside paint is queued with
 * Display.callSerially(this), and phases that keep animating queue themselves again, so the run
 * loop lasts only while a phase keeps scheduling it. Settings and scores are kept in record stores
 * as DataOutputStream records, and the score table can be sent over HTTP on a separate thread.
 * Starting or loading a game hands the display to a GameCanvas and parks this canvas in
 * STATE_EXIT.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so the Display can call run between events, and RecordComparator to order
 * score records by their leading int, higher values first.
 */
class FiremenCanvas extends FullCanvas implements Runnable, RecordComparator
{
	//Status engine
	static final int STATE_INIT = 0;
	/**
	 * The numbers only need to be distinct, because run, paint and keyPressed compare phase
	 * against these names by equality and never by order.
	 */
	static final int STATE_INTRO = 1;
	static final int STATE_GAME_START = 2;
	static final int STATE_GAME_LOAD = 3;
	static final int STATE_GAME_END = 4;
	static final int STATE_RESERVED = 5;
	static final int STATE_MENU = 6;
	static final int STATE_PAUSE = 7;
	static final int STATE_SETTINGS = 8;
	static final int STATE_INSTRUCTIONS = 9;
	static final int STATE_TOP_SCORE = 10;
	static final int STATE_SCORE_WAIT = 11;
	static final int STATE_SENDING = 12;
	static final int STATE_EXIT = 13;
	
	//repaint flags
	private static final int PAINT_FLAG = 0x01;
	
	static final int HIGHLIGHT_COLOR = 0xFF3344;
	/**
	 * Margin in pixels used for the loading bar and the page layouts; on a 176-pixel-wide screen
	 * the loading bar's inner width is 176 - 2 * 10 = 156.
	 */
	static final int SPACING = 10;
	
	//Local Variables
	static int phase;
	
	//Menu Fields
	static int selectedItem;
	/**
	 * Index of the label shown before the last left or right move; paint slides it out while
	 * selectedItem slides in.
	 */
	static int previousItem;
	/**
	 * Settings row from 0 to 5 that is highlighted, in the order vibration, music, music volume,
	 * sounds, sounds volume, save.
	 */
	static int settingsCursor; 
	private FirescueMidlet midlet;
	private Image logoImage;
	private Image bannerImage;
	private Vector menuItems = null;
	private boolean leftHeld = false;
	private boolean rightHeld = false;
	/**
	 * Swing state 0 is idle. State 1 moves the sprite outward one pixel per paint until the offset
	 * reaches 3. State 2 moves it back to 0 and then returns to idle.
	 */
	private int leftSwingState;
	private int leftSwingOffset;
	private int rightSwingState;
	private int rightSwingOffset;
	/**
	 * Count the 10 paint frames of the menu label slide; 0 means no slide is in progress.
	 */
	private int upScroll;
	private int downScroll;
	
	//Sprite Fields
	static AnimatedSprite firemanSprite;

	
	//Settings Fields
	static boolean soundsEnabled;
	/**
	 * Volumes change in steps of 5 on the settings page. These five values are written and read in
	 * a fixed order as a single settings record.
	 */
	static int soundsVolume;
	static boolean musicEnabled;
	static int musicVolume;
	static boolean vibrationEnabled;
	
	//Score Fields
	public Vector itemNames = new Vector();
	/**
	 * Kept parallel to itemNames: index i of each vector belongs to the same entry, so every
	 * change must touch both vectors at the same index.
	 */
	public Vector itemScores = new Vector();
	
	static String statusText = "";

	//Information page variables
	private int scrollLimit = 0;
	/**
	 * Top y of the help text. It starts at 5, moves in steps of charHeight, and goes negative as
	 * the text scrolls up.
	 */
	private int textX = 5;
	private int sheetMode = 2; 
	private int lineHeight = 15;
	private int pageCount = 0;
	private int charHeight = 9;
	/**
	 * 188/9 truncates to 20, so this starts as 180, a whole number of 9-pixel lines. The top-score
	 * menu item later sets it to the screen height minus 20.
	 */
	private int wrapWidth = 188/charHeight*charHeight;
	/**
	 * Set by drawWrappedText when the last line fits above textLimit, which stops further
	 * scrolling down.
	 */
	private boolean textFinished = false;
	private boolean showBonusPanel = false;
	/**
	 * Lowest y a wrapped line may reach; a line whose y plus charHeight would pass this limit is
	 * not drawn.
	 */
	private int textLimit = 188;
	
	//Animation properties for firemen game intro
	private int introStep = 0;
	private int introDelay = 1; // number of paint cycles to wait per step
	
	//Screen flags
	private boolean needsRepaint = true;
	
	/**
	 * The defaults set here are what createSettingsStore writes on first run. The menu starts on
	 * index 1 (New Game) because index 0 (Continue) is only reachable when a saved game exists.
	 */
	public FiremenCanvas() 
	{
		super();
		// set full screen mode
		setFullScreenMode(true);
		// FirescueMidlet.instance must already be set when this canvas is built, because the
		// result of hasSavedGame is stored straight into it.
		this.midlet = FirescueMidlet.instance;
		midlet.savedGameExists = hasSavedGame();

		leftHeld = false;
		rightHeld = false;

		selectedItem =1;
		previousItem = 1;
		settingsCursor = 0;
		menuItems = new Vector();
		menuItems.addElement(FirescueMidlet.labelContinue);
		menuItems.addElement(FirescueMidlet.labelNewGame);
		menuItems.addElement(FirescueMidlet.labelSettings);
		menuItems.addElement(FirescueMidlet.labelInstructions);
		menuItems.addElement(FirescueMidlet.labelTopScore);
		menuItems.addElement(FirescueMidlet.labelExit);
		
		soundsEnabled=true;
		soundsVolume=50;
		musicEnabled=true;
		musicVolume=50;
		vibrationEnabled  = true;

		phase = STATE_INIT;
		
	}
	
	/**
	 * Resets only the sound-effects and vibration flags. The volumes and the music flag keep their
	 * current values, so on first run they are stored as the constructor set them.
	 */
	private static final void resetSettings()
	{
		// Set base settings
		soundsEnabled  = false;
		vibrationEnabled  = true;
	}
	
	/**
	 * Writes one record holding the current settings, but only when the store is empty, so an
	 * existing record is never duplicated. Any error is ignored.
	 */
	private static final void createSettingsStore()
	{
		try 
		{
			RecordStore settingsStore = RecordStore.openRecordStore(FirescueMidlet.storeSettings, true);
			if(settingsStore.getNumRecords()==0)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				// The field order must match loadSettings and saveSettings: boolean, int, boolean,
				// int, boolean.
				dos.writeBoolean(soundsEnabled);
				dos.writeInt(soundsVolume);
				dos.writeBoolean(musicEnabled);
				dos.writeInt(musicVolume);
				dos.writeBoolean(vibrationEnabled);
				
				byte[] data = baos.toByteArray();
				settingsStore.addRecord(data, 0, data.length);
			}
			settingsStore.closeRecordStore();
		} 
		catch (Exception e) {}
	}
	
	/**
	 * Reads the first settings record into the static fields. Opening without create throws when
	 * the store does not exist yet. That error, or any read error, takes the reset path, which
	 * then creates the store from the current values.
	 */
	static final void loadSettings() {
		boolean readRMS = true;
		
		try {
			RecordStore settingsStore = RecordStore.openRecordStore(FirescueMidlet.storeSettings,false);
			RecordEnumeration enumerator = settingsStore.enumerateRecords(null, null, false);
			// Takes the first record the enumeration yields; the code only ever adds one settings
			// record.
			byte[] data = settingsStore.getRecord(enumerator.nextRecordId());
			ByteArrayInputStream bytesToRead = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bytesToRead);
			
			// Read settings
			soundsEnabled = dis.readBoolean();
			soundsVolume = dis.readInt();
			musicEnabled = dis.readBoolean();
			musicVolume = dis.readInt();
			vibrationEnabled = dis.readBoolean();
			
			// Close 
			settingsStore.closeRecordStore();
		} 
		catch (Exception e) {
			readRMS  = false;
		}
		
		// If unable to get RMS values then revert to reset settings.
		// Used only when first executing app.
		if (!readRMS) {
			resetSettings();
			createSettingsStore();
		}		
	}
	
	/**
	 * Overwrites record ID 1, which RMS assigns to the first record added to a new store, the one
	 * createSettingsStore adds. If the store is missing, opening throws and nothing is saved.
	 */
	static final void saveSettings() {
		try 
		{
			RecordStore settingsStore = RecordStore.openRecordStore(FirescueMidlet.storeSettings, false);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeBoolean(soundsEnabled);
			dos.writeInt(soundsVolume);
			dos.writeBoolean(musicEnabled);
			dos.writeInt(musicVolume);
			dos.writeBoolean(vibrationEnabled);
				
			byte[] data = baos.toByteArray();
			settingsStore.setRecord(1, data, 0, data.length);
			
			settingsStore.closeRecordStore();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Returns true only when the saved-game store exists and holds at least one record; a missing
	 * store makes openRecordStore throw, which leaves the result false. The store is closed
	 * whether or not the count succeeded.
	 */
	public boolean hasSavedGame() {
		boolean result  = false;
		RecordStore gameStore = null;
		RecordEnumeration enumerator = null;
		
		try {
			gameStore  = RecordStore.openRecordStore(FirescueMidlet.storeSavedGame, false);
			
			enumerator = gameStore.enumerateRecords(null, null, false);
			result = enumerator.numRecords() > 0;
		} 
		catch (Exception ignore) {
		}
		if (gameStore != null) {
			try {
				gameStore.closeRecordStore();
			} 
			catch (Exception ignore) {
			}
		}
		enumerator = null;
		gameStore = null;
		System.gc();
		return result;
	}

	
	
	/**
	 * Fills the table with five placeholder entries and sorts them highest first, so loadScores
	 * has a full table to fall back on.
	 */
	public void resetScores()
	{
		clearScores();
		//Add default entries
		addScore("player", 50);
		addScore("player", 100);
		addScore("player", 150);
		addScore("player", 200);
		addScore("player", 250);

		sortScores();
	}
	
	/**
	 * Swaps positions x and y in both vectors together so each name stays with its score.
	 */
	private void swapEntries(Vector scores, Vector players, int x, int y)
	 {
	  // Save Score
	Integer scoreX = (Integer)scores.elementAt(x);
	Integer scoreY = (Integer)scores.elementAt(y);

	// Save Player
	String playerX = (String)players.elementAt(x);
	String playerY = (String)players.elementAt(y);
	 
	// Swap scores
	scores.setElementAt(scoreY, x);
	scores.setElementAt(scoreX, y);
	  
	// Swap Players
	players.setElementAt(playerY, x);
	players.setElementAt(playerX, y);         
	
	 }
	 
	 /**
	  * Orders the entries highest score first with an exchange sort, then cuts both vectors down
	  * to five. Example: scores 50, 250, 100 become 250, 50, 100 after the x = 0 pass and 250,
	  * 100, 50 after the x = 1 pass.
	  */
	 public void sortAndTrimScores(Vector scores, Vector players)
	 {	  
	  Integer currentX, currentY;
	  for (int x = 0; x < (scores.size()-1); x++) { // X is from zero to < max records
	   for (int y = x + 1; y < scores.size(); y++) {
	    currentX = (Integer)scores.elementAt(x);
	    currentY = (Integer)scores.elementAt(y);
	    if ((currentY.intValue()) > (currentX.intValue())) {
	     swapEntries(scores, players, x, y);
	    }
	   }
	  }
	  // Trim Scores
	  if (scores.size() > 5) {
	   do {
	scores.removeElementAt(5); 
	players.removeElementAt(5);
	   } while (scores.size() > 5);
	  }
	 }
	
	public void sortScores() { sortAndTrimScores(itemScores, itemNames); }
	public void clearScores()
	{
		this.itemNames.removeAllElements();
		this.itemScores.removeAllElements();
	}

	public void addScore(String name, int score)
	{ 
		this.itemNames.addElement(name);
		this.itemScores.addElement(new Integer(score));
	}

	/**
	 * Inserts at the same index in both vectors. The index must be between 0 and the current size,
	 * and the table is neither re-sorted nor trimmed here.
	 */
	public void insertScore(int index, String name, int score)
	{
		this.itemNames.insertElementAt(name, index);
		itemScores.insertElementAt(new Integer(score), index);
	}
	
	/**
	 * Compares against the last entry, which after sorting is the lowest kept score, and a tie
	 * qualifies. The table must hold at least one entry, since an empty table makes the index -1.
	 */
	public boolean qualifiesForScore(int value)
	{
		Integer topScore = (Integer)itemScores.elementAt(this.itemNames.size() - 1);
		
		return topScore.intValue() <= value;
	}
	
	public String getScoreName(int index)
	{ 
		return (String)this.itemNames.elementAt(index);
	}

	public int getScoreValue(int index)
	{   
		Integer score = (Integer)itemScores.elementAt(index);
		return score.intValue();
	}

	/**
	 * Replaces the table with the stored entries only when the store exists and has records;
	 * otherwise the current entries, such as the defaults from resetScores, stay. Each record is a
	 * UTF name followed by an int score, matching saveScores, and the loaded list is then sorted
	 * and trimmed to five.
	 */
	public void loadScores()
	{
		RecordStore store = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		RecordEnumeration enumerator = null;

		try
		{
			store = RecordStore.openRecordStore(FirescueMidlet.storeScores, false);
			if (store.getNumRecords() > 0) {
				clearScores();
				try	{
					
					enumerator = store.enumerateRecords(null, null, false);
					// The do-while reads at least one record, which the count check above
					// guarantees exists.
					do 
					{
						int rId = enumerator.nextRecordId();
						byte[] data = store.getRecord(rId);
						bais = new ByteArrayInputStream(data);
						dis = new DataInputStream(bais);
						dis.reset();

						addScore(dis.readUTF(),dis.readInt());
					} while (enumerator.hasNextElement());
					
					sortScores();
				}
				catch(RecordStoreNotOpenException e) { }
			}
		}
		catch ( RecordStoreException rse ){}
		catch ( IOException io ){}
		finally 
		{
			if (dis != null) try { dis.close(); } catch ( IOException ignore ){}
			if (bais != null) try { bais.close(); } catch ( IOException ignore ){}
			if (store != null) try { store.closeRecordStore(); } catch ( RecordStoreException rse ){} 
		}
	}

	/**
	 * Empties the store, creating it if needed, then writes one record per table entry in table
	 * order. An error stops the loop, so the store then holds only the entries written before it.
	 */
	public void saveScores()
	{
		RecordStore store = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try	{
			store = RecordStore.openRecordStore(FirescueMidlet.storeScores, true);
			if (store.getNumRecords() > 0)
				do 
				{
					// A new enumeration is made on each pass, so each deletion takes whichever
					// record comes first at that moment.
					RecordEnumeration re = store.enumerateRecords(null, null, false);
					int id = re.nextRecordId();
					store.deleteRecord(id);
				} while(store.getNumRecords() > 0);

				int size = this.itemNames.size();
				for (int i = 0; i < size; ++i) 
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					dos.writeUTF(getScoreName(i));
					dos.writeInt(getScoreValue(i));
					byte[] data = baos.toByteArray();
					store.addRecord(data, 0, data.length);
				}
		}
		catch ( RecordStoreException rse ){}
		catch ( IOException io ){}
		finally 
		{ 
			if (dos != null) try { dos.close(); } catch ( IOException ignore ){}
			if (baos != null) try { baos.close(); } catch ( IOException ignore ){}
			if (store != null) try { store.closeRecordStore(); } catch ( RecordStoreException rse ){}
		}
	}

	/**
	 * Reads the leading int of each record and orders higher values first: a larger value in rec1
	 * gives PRECEDES. A record that cannot be read counts as 0.
	 */
	public int compare(byte[] rec1, byte[] rec2)
	{
		int score1 = 0;
		int score2 = 0;
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec1));
			score1 = dis.readInt();
			dis.close();
			dis = new DataInputStream(new ByteArrayInputStream(rec2));
			score2 = dis.readInt();
			dis.close();
		}
		catch(Exception e){}
		if (score1 == score2)
		{
			return RecordComparator.EQUIVALENT;
		}
		else if (score1 < score2)
		{
			return RecordComparator.FOLLOWS;
		}
		else
		{
			return RecordComparator.PRECEDES;
		}
	}
	
	// Encoding
	static final String decodeChars(char[] chars) {
		// XORs each input char with the char before it, with the array length standing in for the
		// char before the first. For a three-char input c0, c1, c2 the result is 3^c0, c0^c1,
		// c1^c2.
		String result = "";
		char m = (char)chars.length;
		
		// Perform decoding
		for (int i = 0; i < chars.length; i++) {
			char t = chars[i];
			
			result += (char)(m^chars[i]);
			m = t;
		}
		
		return result;
	}
	
	/**
	 * Writes each char as two uppercase hex digits after a 0x prefix, using only its low 8 bits.
	 * Example: char 0x4A gives '4' as 0x30 + 4 and 'A' as 0x41 + (10 - 10), so the result is
	 * "0x4A".
	 */
	static final String toHexString(char[] data) {
		String result = "0x";
		
		for (int i = 0; i < data.length; i++) {
			// Add top 4 bits
			byte v = (byte)((data[i]>>4)&0x0F);
			if (v<10) {
				result += (char)(0x30+v);
			}
			else {
				result += (char)(0x41+(v-10));
			}
			
			// Add bottom 4 bits
			v = (byte)(data[i]&0x0F);
			if (v<10) {
				result += (char)(0x30+v);
			}
			else {
				result += (char)(0x41+(v-10));
			}
		}
		
		return result;
	} 
	
	/**
	 * Sends one entry as an HTTP GET and returns the response body. The query value is the five
	 * semicolon-joined fields, passed through decodeChars and then toHexString, appended to the
	 * fixed base address. Network errors propagate to the caller, and the finally block closes
	 * whichever of the stream and connection were opened.
	 */
	static final String sendScore(String name, int score) throws IOException {
		// Get the URL without the parameters
		char[] addrChars  = {'h','t','t','p',':','/','/','s','c','o','r','e','s','.','e','x','a','m','p','l','e','/','s','c','o','r','e','.','p','h','p','?','a','='};
		String params = FirescueMidlet.appTitle + ";" + name + ";" + score + ";" + FirescueMidlet.vendorName + ";" + FirescueMidlet.languageCode;
		char[] nck = params.toCharArray();
		
		params = toHexString(decodeChars(nck).toCharArray());
		String url = new String(addrChars)+params;
		
		// HTTP streams
		HttpConnection con = null;
		InputStream r = null;

		try {
			// Open request
			con = (HttpConnection)Connector.open(url);
			
			// Set type to get
			con.setRequestMethod(HttpConnection.GET);

			// Get the input stream
			r = con.openInputStream();
			
			// Get the length of the input stream
			int length = (int)con.getLength();
			// A positive content length sizes one buffer read. A length of -1, meaning unknown,
			// falls back to reading single bytes until end of stream, each cast straight to a
			// char.
			String contents = "";
			
			// If length is ok read it all, otherwise read char-by-char
			if(length > 0) {
				// Read all
				byte[] data  = new byte[length];
				r.read(data);
				
				// Convert the data to a string
				contents = new String(data);
			} 
			else {
				// Read char-by-char
				int ch;
				StringBuffer buf = new StringBuffer();
				
				while((ch=r.read()) != -1) {
					buf.append((char)ch);
				}
				contents = buf.toString();
			}
			return (contents != null) ? contents : "";
		} 
		finally {
			if(r != null)
				r.close();
			if(con != null)
				con.close();
		}
	}
	
	/**
	 * Does the work for the current phase on the event thread. Phases with ongoing work end by
	 * calling callSerially(this) again, which keeps run firing until the phase changes to one
	 * whose branch only breaks.
	 */
	public void run()	
	{
		Display display = null;
		
		switch (phase)
		{
			case STATE_INIT:
				FirescueMidlet.loadingCanvas = this;
				// Read base game resources
				midlet.spriteBank = new SpriteBank("g");
				
				// Load first image
				Image spriteImage = midlet.spriteBank.getFrameImage(18);
				
				firemanSprite = new AnimatedSprite(spriteImage, 8, 9);
				// Load menu images
				try
				{
					logoImage = Image.createImage("/s.png");
					bannerImage = Image.createImage("/x2.png");
				}
				catch (Exception e){}
				
				// Loads the defaults first, so the table stays full if loadScores finds no stored
				// scores.
				resetScores();
				loadScores();
				
				System.gc();
				
				// Now switch to intro mode
				phase = STATE_INTRO;
				
				// Repaint the screen
				requestRepaint();
				
				// Set up a run in the near future to perform the next state's init
				display = Display.getDisplay(midlet);				
				
		        display.callSerially(this);
							
				break;
				
			// Keeps rescheduling itself while paint advances introStep. Once introStep reaches 25
			// the phase becomes the menu, whose branch continues the same loop.
			case STATE_INTRO:								//intro animation
				if(introStep >= 25){
					phase = STATE_MENU;
					needsRepaint = true;
				}
				requestRepaint();
				display = Display.getDisplay(midlet);				
		        display.callSerially(this);
				break;
				
			// Frees the menu images before building the game screen. STATE_EXIT makes paint return
			// at once and leaves run nothing more to do on this canvas.
			case STATE_GAME_START:							// new game
				logoImage = null;
				bannerImage = null;
				System.gc();
				midlet.soundPlayer.stopPlayers();
				midlet.gameScreen = new GameCanvas();
				phase = STATE_EXIT;
				
				display = Display.getDisplay(midlet);				
				display.setCurrent(midlet.gameScreen);
				break;
			case STATE_GAME_LOAD:							// load game
				// Dispose of references
				logoImage = null;
				bannerImage = null;

				// Dispose of menu screen resources
				System.gc();
				midlet.soundPlayer.stopPlayers();
				midlet.gameScreen = new GameCanvas();
				// Same as a new game, except the game screen restores its saved state before it is
				// shown.
				midlet.gameScreen.loadGame();
				phase = STATE_EXIT;
				
				display = Display.getDisplay(midlet);				
				display.setCurrent(midlet.gameScreen);


				break;
				
			// Saves and releases the finished game screen, reloads the menu images, and restarts
			// the menu loop.
			case STATE_GAME_END:							// end game
				// Dispose of game screen resources
				System.gc();
				midlet.gameScreen.saveGame(true);
				midlet.gameScreen.release();
				midlet.gameScreen = null;
				System.gc();
				try
				{
					logoImage = Image.createImage("/s.png");
					bannerImage = Image.createImage("/x2.png");
				}
				catch (Exception e){}
				phase = STATE_MENU;
				needsRepaint = true;
				requestRepaint();
				// Set up a run in the near future to perform the next state's init
				display = Display.getDisplay(midlet);				
								
				display.callSerially(this);
				break;
				
			case STATE_RESERVED:							// not used
				break;
				
			case STATE_EXIT:
				System.gc();
				break;
				
			// Runs once per cycle while the menu is showing, so playMusicLoop is called on every
			// cycle and the repaint request drives the menu animation.
			case STATE_MENU:								//menu
				//play sound
				midlet.soundPlayer.playMusicLoop();
				//display menu
				requestRepaint();
				
				display = Display.getDisplay(midlet);				
								
				display.callSerially(this);
				
				if(midlet.gameScreen != null)
				{
					midlet.gameScreen = null;
					System.gc();
				}
				break;
				
			case STATE_PAUSE:								//pause
				break;
			case STATE_SETTINGS:							//settings
				break;
				
			case STATE_INSTRUCTIONS:						//information	
				break;
				
			case STATE_TOP_SCORE:							//top score
				break;
				
			// Entered while a finished game screen is still held; releases it, restores the menu
			// images, and moves on to the score table.
			case STATE_SCORE_WAIT:
				midlet.gameScreen.release();
				midlet.gameScreen = null; 
				try{
					logoImage = Image.createImage("/s.png");
					bannerImage = Image.createImage("/x2.png");
				}
				catch (Exception e){}
				System.gc();
				phase = STATE_TOP_SCORE;
				requestRepaint();

				// Set up a run in the near future to perform the next state's init
				display = Display.getDisplay(midlet);				
				

				display.callSerially(this);
				break;
				
			// One request is sent per table entry. The first failure aborts the rest and shows the
			// error alert. The requests run on a thread of their own, so the screen does not wait
			// for the network.
			case STATE_SENDING:
				new Thread() {
					public void run() {
						String o = FirescueMidlet.msgScoreFailed; 
						try {
							int count = itemNames.size();
							for (int i = 0; i < count; i++) {
								sendScore(getScoreName(i), getScoreValue(i));
							}
					
							// Score was sent successfully
							o = FirescueMidlet.msgScoreSent;
					
							// Alert with a timeout value indicating that it was a success
							Alert a = new Alert(FirescueMidlet.gameTitle, o, null, AlertType.INFO);
							a.setTimeout(3000);                
							Display.getDisplay(FirescueMidlet.instance).setCurrent(a, FiremenCanvas.this);
						} 
						catch (Exception e) {  
							// Score send failed
							Alert a = new Alert(FirescueMidlet.gameTitle, FirescueMidlet.msgScoreFailed, null, AlertType.ERROR);
							a.setTimeout(3000);                
							Display.getDisplay(FirescueMidlet.instance).setCurrent(a, FiremenCanvas.this);
						}
						// The phase is set back after the alert is shown. The alert returns the
						// display to this canvas, and showNotify then requests the repaint that
						// draws the table with its Send and Back labels again.
						phase = STATE_TOP_SCORE;
					}
				}.start();
				break;

			default:
				break;
		}  
	}
	
	public void requestRepaint() 
	{
		repaint();
	}
	
	/**
	 * Forces a full redraw when the canvas becomes visible. For INIT, GAME_END and SCORE_WAIT it
	 * also schedules run, so the work of those phases starts once this canvas is shown.
	 */
	protected void showNotify()
	{    	
        needsRepaint = true;

		switch (phase)
		{
			case STATE_INIT:
				Display display = Display.getDisplay(FirescueMidlet.instance);				
				
		        display.callSerially(this);
				break;
				
			case STATE_GAME_END:
				display = Display.getDisplay(FirescueMidlet.instance);				
								
				display.callSerially(this);				
				break;
				
		case STATE_SCORE_WAIT:
			display = Display.getDisplay(FirescueMidlet.instance);				
							
			display.callSerially(this);				
			break;

		default:
			break;
		}
		 requestRepaint();
	}

	protected void hideNotify()
	{
	}
	
	/**
	 * Draws the screen for the current phase. STATE_EXIT draws nothing, so a GameCanvas on display
	 * is left alone. The settings, instructions and score pages are drawn after the switch by
	 * their own methods.
	 */
	public void paint(Graphics graphics)
	{
		if( phase == STATE_EXIT ) return;
		switch(phase)
		{
			case STATE_INIT:
				graphics.setClip(0, 0, FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);
				graphics.setColor(0x000000);
				graphics.fillRect(0,0,FirescueMidlet.screenWidth,FirescueMidlet.screenHeight);	
				graphics.drawImage(midlet.spriteSheet,(FirescueMidlet.screenWidth - midlet.spriteSheet.getWidth())/2,(FirescueMidlet.screenHeight - midlet.spriteSheet.getHeight())/2, Graphics.TOP | Graphics.LEFT);	
				
				 //now draw the little loading bar
				 graphics.setColor(0xffffff); //white border
				 graphics.drawRect(SPACING - 2, FirescueMidlet.screenHeight - 15 - 2, FirescueMidlet.screenWidth-SPACING*2+2, 7);
				 graphics.setColor(0x000000); //black background for bar
				 graphics.fillRect(SPACING, FirescueMidlet.screenHeight - 15, FirescueMidlet.screenWidth-SPACING*2, 4);
				 graphics.setColor(0xff0000); //red loading bar
				 // The bar width scales loadProgress to the inner width: on a 176-pixel screen,
				 // progress 3 of 6 gives 3 * 156 / 6 = 78 pixels. Math.max stops a zero total from
				 // dividing by zero.
				 graphics.fillRect(SPACING, FirescueMidlet.screenHeight - 15, midlet.loadProgress * (FirescueMidlet.screenWidth - (SPACING*2)) / Math.max(midlet.loadTotal, 1), 4);
				break;
				
			case STATE_INTRO:
				drawIntroAnimation(graphics);
				// Kept true while the intro plays, so the first menu frame paints its full
				// background.
				needsRepaint = true;
				break;
				
			case STATE_GAME_START:
			case STATE_GAME_LOAD: 
			case STATE_GAME_END:
			case STATE_SCORE_WAIT:
				//clear screen
				graphics.setClip(0,0,FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);
				graphics.setColor(0x000000);
				graphics.fillRect(0,0,FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);
				midlet.drawTextCentered(FirescueMidlet.msgWaitPlease,FirescueMidlet.screenHeight - 14, graphics  , this);//display msg at bottom 
			break;
				
			case STATE_MENU:
				// Only the loading screen draws the sprite sheet, so the menu drops it on its
				// first frame.
				if(midlet.spriteSheet != null)
				{
					midlet.spriteSheet = null;
					System.gc();
				}
				// The full background and banner are drawn only when needsRepaint is set; later
				// frames only refresh the bottom 15-pixel strip below.
				if (needsRepaint) {
					graphics.setColor(0x333333);
					graphics.fillRect(0, 0, FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);
					//now draw the menu logo in the middle
					graphics.drawImage(logoImage, FirescueMidlet.screenWidth/2, FirescueMidlet.screenHeight/3, Graphics.HCENTER | Graphics.VCENTER);
					//canvas title banner
					graphics.drawImage(bannerImage, FirescueMidlet.screenWidth/2, FirescueMidlet.screenHeight/3 + logoImage.getHeight() + (FirescueMidlet.screenHeight - 15 - (FirescueMidlet.screenHeight/3 + logoImage.getHeight()) - bannerImage.getHeight())/2, Graphics.HCENTER | Graphics.VCENTER);  
					needsRepaint = false;
				}
	
				// Clipping to the bottom strip means the background and logo redraw only refreshes
				// the label area.
				graphics.setClip(0,FirescueMidlet.screenHeight - 15,FirescueMidlet.screenWidth,15);
				graphics.setColor(0x333333);
				graphics.fillRect(0,0,FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);
				graphics.drawImage(logoImage, FirescueMidlet.screenWidth/2, FirescueMidlet.screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
				//fill a translucent rect first
				midlet.fillShadowRect( 
						graphics, 0, FirescueMidlet.screenHeight - 15, FirescueMidlet.screenWidth, 15, 0x55333333
					);
				graphics.setClip(0,0,FirescueMidlet.screenWidth,FirescueMidlet.screenHeight);

				if(downScroll > 0)
				{
					// The offset grows by a tenth of the width per frame, for example 17 pixels on
					// a 176-pixel screen. After a right move the old label slides right by the
					// offset while the new one enters from one screen width to the left.
					int offset = (getWidth()/10)*downScroll;
					midlet.drawText(menuItems.elementAt(previousItem)
							.toString(), ((getWidth() - midlet
									.measureText(menuItems.elementAt(previousItem)
											.toString())) / 2)
											+ offset, FirescueMidlet.screenHeight - 14, graphics);
					midlet.drawText(menuItems.elementAt(selectedItem)
							.toString(), ((getWidth() - midlet
									.measureText(menuItems.elementAt(selectedItem)
											.toString())) / 2)
											+ (-getWidth()) + offset, FirescueMidlet.screenHeight
											- 14, graphics);

					// Counts from 1 to 10 and then back to 0, which ends the slide and lets the
					// centred label below draw again.
					if(downScroll < 10)
						downScroll++;
					else
						downScroll = 0;
				}
				if(upScroll > 0)
				{
					// Mirrors the case above for a left move: the old label slides left and the
					// new one enters from the right.
					int offset = (getWidth()/10)*upScroll;
					midlet.drawText(menuItems.elementAt(previousItem)
							.toString(), ((getWidth() - midlet
									.measureText(menuItems.elementAt(previousItem)
											.toString())) / 2)
											- offset, FirescueMidlet.screenHeight - 14, graphics);
					midlet.drawText(menuItems.elementAt(selectedItem)
							.toString(), ((getWidth() - midlet
									.measureText(menuItems.elementAt(selectedItem)
											.toString())) / 2)
											+ (getWidth()) - offset, FirescueMidlet.screenHeight - 14, graphics);

					if(upScroll < 10)
						upScroll++;
					else 
						upScroll = 0;
				}
				if (upScroll == 0 && downScroll == 0)
					midlet.drawTextCentered(menuItems.elementAt(selectedItem)
							.toString(), FirescueMidlet.screenHeight - 14, graphics, this);
							
				firemanSprite.setFrameIndex(0);
				// The left sprite sits 10 pixels from the left edge and moves further left by its
				// swing offset; the right sprite mirrors it from the right edge.
				firemanSprite.setPosition(10-leftSwingOffset, FirescueMidlet.screenHeight-8);
				firemanSprite.paint(graphics);
				
				// The swing steps once per paint: the offset goes 1, 2, 3 while the state is 1,
				// then 2, 1, 0 while it is 2, then the state returns to idle.
				if(leftSwingState == 1){
					if(leftSwingOffset < 3) leftSwingOffset++;
					else leftSwingState = 2;
				}
				else if(leftSwingState == 2){
					if(leftSwingOffset > 0) leftSwingOffset--;
					else leftSwingState = 0;
				}
				firemanSprite.paint(graphics);
				
				firemanSprite.setFrameIndex(1);
				firemanSprite.setPosition(FirescueMidlet.screenWidth-10+rightSwingOffset, FirescueMidlet.screenHeight-8);
				
				if(rightSwingState == 1){
					if(rightSwingOffset < 3) rightSwingOffset++;
					else rightSwingState = 2;
				}
				else if(rightSwingState == 2){
					if(rightSwingOffset > 0) rightSwingOffset--;
					else rightSwingState = 0;
				}				
				firemanSprite.paint(graphics);
				System.gc();
			break;
			
			case STATE_SETTINGS:
			case STATE_INSTRUCTIONS:
			case STATE_PAUSE:
			case STATE_TOP_SCORE:
			case STATE_SENDING:
			break;
			
			default:
			break;
		}
		
		if( phase == STATE_SETTINGS ) drawSettings(graphics); 
		if( phase == STATE_INSTRUCTIONS ) drawInstructions(graphics);
		if ( phase == STATE_TOP_SCORE || phase == STATE_SENDING ) drawScoreList(graphics, phase == STATE_SENDING);
	}
	
	//Render wrapped string into view.
	public int drawWrappedText(Graphics g, int y, String sText) {
		// Draws sText word-wrapped to the clip width starting at y, and returns the y below the
		// last line plus lineHeight. Break points are spaces, '.', ',' and 'N'; an 'N' also forces
		// a new line and is never appended itself. Lines at y 0 or above the screen are skipped,
		// so a negative start scrolls the text up.
		StringBuffer sb = new StringBuffer();
		int w = 0, i, margin = 0;
		int brk = 0, lastBrk = 0, len = sText.length();
		char c;

		int cx = g.getClipX();
		int cw = g.getClipWidth();

		// Stops once the next line would pass textLimit, so only the visible part of long text is
		// measured.
		for (i = 0; (i < len) && (y + charHeight <= textLimit); i++) {

			c = sText.charAt(i); //get char

			//get char width
			int cwd = midlet.measureText(
					String.valueOf(c));

			//find spaces for wrapping
			if (c == ' ' || c == '.' || c == ',' || c == 'N') {
				brk = i;
			}
			//if width is less than clipping rect
			//and not new line char
			if ((w + cwd) <= cw && c != 'N') {
				sb.append(c); //append to buffer
				w += cwd;
			} else {
				//adjust cut position to hard break
				int cut = brk - lastBrk;
				if (cut > sb.length()) {
					cut = sb.length();
				}
				//delete all after soft break
				sb.delete(cut, sb.length());
				i = brk;
				//print ony if paragraph is under clipping rect 
				if ((y + charHeight <= textLimit) && y > 0) {
					midlet.drawText(
							sb.toString().trim(), cx, y, g);
				}
				//clear buffer for next line
				sb.delete(0, sb.length());
				//adjust pointers and width counter
				y += charHeight;
				lastBrk = i;
				w = 0;
			}
		}

		// True only when the leftover text fits above textLimit, which tells keyPressed that the
		// end of the text is on screen.
		textFinished  = false;
		//if some text left in str print aligned to bottom of clipping rect
		if(y + charHeight <= textLimit){
			midlet.drawText(
					sb.toString(), cx, y, g);
			textFinished  = true;
		}

		//clear stringbuffer and return next y pointer
		sb.delete(0, sb.length());
		sb = null;
		return margin + y + lineHeight;
	}
	
	/**
	 * Draws an animated transition from the splash screen to the menu screen
	 */
	void drawIntroAnimation(Graphics g)
	{
		// Clear background with gray
		g.setColor(0x333333);
		// Each corner rect has sides of (screen size / 25) * (25 - introStep); on a 176-wide
		// screen the width is 175 at step 0, 7 at step 24 and 0 at step 25.
		g.fillRect(0, 0, FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);
		
		// Draw logo image centered
		g.drawImage(logoImage, FirescueMidlet.screenWidth/2, FirescueMidlet.screenHeight/3, Graphics.HCENTER | Graphics.VCENTER);
		
		// Cover two corners with gray rects that shrink with each animation step
		// Top left
		g.fillRect(0, 0, (FirescueMidlet.screenWidth/25) * (25 - introStep), (FirescueMidlet.screenHeight/25) * (25 - introStep));
		
		// Bottom right
		g.fillRect(FirescueMidlet.screenWidth - (FirescueMidlet.screenWidth/25) * (25 - introStep), FirescueMidlet.screenHeight - (FirescueMidlet.screenHeight/25) * (25 - introStep), 
				(FirescueMidlet.screenWidth/25) * (25 - introStep), (FirescueMidlet.screenHeight/25) * (25 - introStep));
		
		// introStep advances on every second paint: introDelay counts from 1 down to 0, then the
		// step increments and the delay resets to 1, so 25 steps take about 50 paints.
		if(introDelay > 0)
			introDelay--;
		else
		{
			introStep++;
			introDelay = 1;
		}	
	}
	
	void drawInstructions(Graphics g)
	{
		// Redraws only when needsRepaint is set, which the key handling does after a scroll or a
		// panel toggle.
		if (needsRepaint)
		{
			//Page background
			g.setColor(0x333333);
			g.fillRect(0, 0, FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);

			g.setClip(0,FirescueMidlet.screenHeight - 15,FirescueMidlet.screenWidth,15);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			g.setColor(0x000000);
			g.fillRect(0,FirescueMidlet.screenHeight - 15,FirescueMidlet.screenWidth,15);
			midlet.drawTextLeft(FirescueMidlet.labelLegend,FirescueMidlet.screenHeight - 14, g, this);
			midlet.drawTextRight(FirescueMidlet.labelBack, FirescueMidlet.screenHeight - 14 , g, this);
			
			
			g.setClip(SPACING/2,SPACING/2,FirescueMidlet.screenWidth - SPACING , FirescueMidlet.screenHeight - (2*SPACING));
			lineHeight = 12;
			
			String text = FirescueMidlet.helpText;
			// textX is passed as the starting y, so scrolling changes where the first line lands.
			int nextY = drawWrappedText(g, textX, text);
			
			// pageCount is worked out once, from the first full draw. For example, a nextY of 400
			// with wrapWidth 180 gives 2 pages and a scrollLimit of -180 - 27 = -207.
			if(pageCount == 0)
				pageCount = nextY/wrapWidth;
				
			//Calculate limits for scrolling view. 
			scrollLimit = - wrapWidth*(pageCount-1) - 3*charHeight;
			
			
			// The panel is centred over the text with the clip reset to the whole screen; on a 176
			// by 208 screen its corner is at 28, 74.
			if (showBonusPanel) {
				int rectW = 120;
				int rectH = 60;

				int rectX = (FirescueMidlet.screenWidth-rectW) / 2;
				int rectY = (FirescueMidlet.screenHeight-rectH) / 2;	
			
				g.setClip(0,0,FirescueMidlet.screenWidth,FirescueMidlet.screenHeight);
				
				g.setColor(0x000000);
				g.fillRect(rectX,rectY,rectW,rectH);
				
				//Outline panel
				g.setColor(0xdddddd);
				g.drawRect(rectX, rectY, rectW, rectH);
				
				//Bonus images
				g.drawImage(midlet.spriteBank.getFrameImage(20),rectX + 5, rectY + 10, Graphics.TOP | Graphics.LEFT);
				g.drawImage(midlet.spriteBank.getFrameImage(21),rectX + 5, rectY + 25, Graphics.TOP | Graphics.LEFT);
				g.drawImage(midlet.spriteBank.getFrameImage(22),rectX + 5, rectY + 40, Graphics.TOP | Graphics.LEFT);
				
				midlet.drawText(FirescueMidlet.bonusExtraLife,rectX + 20, rectY +10, g);
				midlet.drawText(FirescueMidlet.bonusWideSail,rectX + 20, rectY +25, g);
				midlet.drawText(FirescueMidlet.bonusFasterMoves,rectX + 20, rectY +40, g);
			}
			needsRepaint = false;
		}
	}
	
	/**
	 * Redrawn in full on every paint. The highlight bar sits at y = 20 + settingsCursor * 15, so
	 * cursor 2 lands on y 50, the music volume row. The six rows are drawn in the same order as
	 * the cursor indices assigned in keyPressed.
	 */
	void drawSettings(Graphics g)
	{
		// Clear background with gray
		g.setColor(0x333333);
		g.fillRect(0, 0, FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);
		
		// Draw logo image centered
		g.drawImage(logoImage, FirescueMidlet.screenWidth/2, FirescueMidlet.screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
		
		//fill a translucent rect first
		midlet.fillShadowRect(g, 0, 0, FirescueMidlet.screenWidth, FirescueMidlet.screenHeight, 0xAA333333);
		
		int listY = 20;
		int lineHeight = 15;
		
		g.setColor(HIGHLIGHT_COLOR);
		g.fillRect(2, listY + (settingsCursor* lineHeight), getWidth()-2, 12);
		
		midlet.drawTextLeft(FirescueMidlet.labelVibration,listY, g, this);
		midlet.drawTextRight(vibrationEnabled?FirescueMidlet.labelOn:FirescueMidlet.labelOff,listY, g, this);
		listY+= lineHeight;
		
		midlet.drawTextLeft(FirescueMidlet.labelMusic,listY, g, this);
		midlet.drawTextRight(musicEnabled?FirescueMidlet.labelOn:FirescueMidlet.labelOff,listY, g, this);
		listY+= lineHeight;
		
		midlet.drawTextLeft(FirescueMidlet.labelMusicVolume,listY, g, this);
		midlet.drawTextRight(musicVolume+"%",listY, g, this);
		listY+= lineHeight;
		
		midlet.drawTextLeft(FirescueMidlet.labelSounds,listY, g, this);
		midlet.drawTextRight(soundsEnabled?FirescueMidlet.labelOn:FirescueMidlet.labelOff,listY, g, this);
		listY+= lineHeight;
		
		midlet.drawTextLeft(FirescueMidlet.labelSoundsVolume,listY, g, this);
		midlet.drawTextRight(soundsVolume+"%",listY, g, this);
		listY+= lineHeight;
		
		midlet.drawTextLeft(FirescueMidlet.labelSave,listY, g, this);
	}
	
	/**
	 * Lists each entry in 13-pixel rows starting at y 15, with the name at the left and the score
	 * at the right. Below the list, a black 15-pixel bar shows either the sending message or the
	 * Send and Back labels.
	 */
	void drawScoreList(Graphics g, boolean sendingScores)
	{
		// Clear background with gray
		g.setColor(0x333333);
		g.fillRect(0, 0, FirescueMidlet.screenWidth, FirescueMidlet.screenHeight);
		
		// Draw logo image centered
		g.drawImage(logoImage, FirescueMidlet.screenWidth/2, FirescueMidlet.screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);
		
		//fill a translucent rect first
		midlet.fillShadowRect(g, 0, 0, FirescueMidlet.screenWidth, FirescueMidlet.screenHeight, 0xAA333333);

		int count = itemNames.size();
		
		int lineHeight = 13;
		int listY = 3*SPACING/2;
		
		for (int i = 0; i < count; i++)
		{			
			midlet.drawTextLeft( getScoreName(i), listY + (i*lineHeight)+1, g, this);
			midlet.drawTextRight(String.valueOf(getScoreValue(i)),listY+ (i*lineHeight)+1, g, this);
		}
		g.setClip(0,0,FirescueMidlet.screenWidth,FirescueMidlet.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0,FirescueMidlet.screenHeight - 15,FirescueMidlet.screenWidth,15);
				
		if(sendingScores)
		{
			midlet.drawTextCentered(FirescueMidlet.msgSending,FirescueMidlet.screenHeight - 14, g, this);
		}
		else
		{
			midlet.drawTextLeft(FirescueMidlet.labelSend, FirescueMidlet.screenHeight - 14, g, this);
			midlet.drawTextRight(FirescueMidlet.labelBack, FirescueMidlet.screenHeight - 14 , g, this);
		}
	}
	
    /**
     * Maps a key to the four directions and fire, accepting both the number keys 2, 4, 6, 8, 5 and
     * the game actions, then acts on them for the current phase.
     */
    protected void keyPressed(int keyCode){
    	boolean left = false;
    	boolean right = false;
    	boolean up = false;
    	boolean down = false;
    	boolean softLeft = false;
    	boolean softRight = false;
		int gameAction =9999;
		Display display = null;
		
		//Check soft buttons
		softLeft = keyCode == -6;
		softRight = keyCode == -7;
		//If soft keys pressed 
		if(softLeft || softRight)
			gameAction = 9999; //dummy value to avoid ludicrous keypad mapping,
		else
			gameAction = getGameAction(keyCode);
		
		//FIRE
		boolean fire = (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE);
		
		//U
		up = (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP);

		//D
		down = (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN);

		//L
		left = (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT);

		//R
		right = (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT);
		
		leftHeld = left;
		rightHeld = right;
		
		switch(phase )
		{
			case STATE_INTRO:
				requestRepaint();
				// The intro's own pending run carries on as the menu, so no second run is
				// scheduled here.
				if(fire || softLeft)
				{
					phase = STATE_MENU;
					needsRepaint = true;
				}
			break;
				
			case STATE_MENU:
				if(left)
				{
					previousItem = selectedItem;
					
					// Index 0 is Continue, reachable only when a saved game exists. Moving left
					// from the lowest reachable item wraps to the last item, Exit.
					if(selectedItem > (midlet.savedGameExists?0:1) ) 
						selectedItem--;
					else
						selectedItem = menuItems.size() - 1;
					
					leftSwingState = 1;
					leftSwingOffset = 0;
					rightSwingState = 0;
					rightSwingOffset = 0;
					// Starts the 10-frame label slide in paint; left moves use upScroll and right
					// moves use downScroll.
					upScroll = 1;
					requestRepaint();
				}
				if(right)
				{
					previousItem = selectedItem;
					
					if(selectedItem < menuItems.size()-1)
						selectedItem++;
					else 
						selectedItem = midlet.savedGameExists?0:1;
					
					leftSwingState = 0;
					leftSwingOffset = 0;
					rightSwingState = 1;
					rightSwingOffset = 0;
					downScroll = 1;
					requestRepaint();
				}
				if(fire)
					activateMenuItem();
			break;
			
			case STATE_SETTINGS:
				// The indices below come out as vibration 0, music 1, music volume 2, sounds 3,
				// sounds volume 4 and back 5. settingsCount ends at 6, giving six rows for the up
				// and down wrap.
				int settingsIndex = 0;	//used to control the up/down behaviour
				int vibration = -1;
				int sounds = -1;
				int soundsVolumeItem = -1;
				int music = -1;
				int musicVolumeItem = -1;
				int back = -1;
				int settingsCount = 1;
				
				settingsCount++;
				vibration = settingsIndex++;
				
				settingsCount++;
				music = settingsIndex++;

				settingsCount++;
				musicVolumeItem = settingsIndex++;

				settingsCount += 2;
				sounds = settingsIndex++;
				
				soundsVolumeItem = settingsIndex++;
				
				back = settingsIndex;
			
				if (up) {
					if (settingsCursor > 0) {
						settingsCursor--;
					} else {
						// Up from row 0 wraps to row 5, and down from row 5 wraps to row 0.
						settingsCursor = settingsCount - 1;
					}
				}

				if (down) {
					if (settingsCursor < settingsCount - 1) {
						settingsCursor++;
					} else {
						settingsCursor = 0;
					}
				}
				
				if (right) {
					if (settingsCursor == music)//music
					{
						musicEnabled = !musicEnabled;
						if(!musicEnabled)
						{
							midlet.soundPlayer.stopPlayers();
						}
						else
						{
							midlet.soundPlayer.playMusicLoop();
						}
					}
					if(settingsCursor == musicVolumeItem)//music volume
					{
						// Starting from 50, steps of 5 keep the volume a multiple of 5 within 0 to
						// 100.
						if(musicVolume < 100) 
							musicVolume+=5;						
						midlet.soundPlayer.setVolume(musicVolume);					
					}
					if(settingsCursor == sounds)//sound FX
					{
						soundsEnabled = !soundsEnabled;		
						midlet.soundPlayer.playToneA();
					}
					if(settingsCursor == soundsVolumeItem)//sounds volume
					{
						if(soundsVolume < 100)
							soundsVolume+=5;
						
						midlet.soundPlayer.playToneA();
					}
					if(settingsCursor == vibration)//vibration
					{
						vibrationEnabled  = !vibrationEnabled;
						if(vibrationEnabled)
							midlet.soundPlayer.vibrate();
					}
				}
				if (left) {
					if (settingsCursor == music)//music
					{
						musicEnabled = !musicEnabled;
						if(!musicEnabled)
						{
							midlet.soundPlayer.stopPlayers();
						}
						else
						{
							midlet.soundPlayer.playMusicLoop();
						}
					}
					if(settingsCursor == musicVolumeItem)//music volume
					{
						if(musicVolume > 0) 
							musicVolume-=5;						
						midlet.soundPlayer.setVolume(musicVolume);
					}
					if(settingsCursor == sounds)//sound FX
					{
						soundsEnabled = !soundsEnabled;
					}
					if(settingsCursor == soundsVolumeItem)//sounds volume
					{
						if(soundsVolume > 0)
							soundsVolume-=5;
						
						midlet.soundPlayer.playToneA();
					}
					if(settingsCursor == vibration)//vibration
					{
						vibrationEnabled  = !vibrationEnabled;
						if(vibrationEnabled)
							midlet.soundPlayer.vibrate();
					}
				}
				// Fire toggles the on/off rows but leaves the volumes alone. On the last row it
				// saves the settings, returns to the menu, and restarts the menu run loop.
				if (fire) {
					if (settingsCursor == vibration)//vibration
					{
						vibrationEnabled  = !vibrationEnabled;
						if(vibrationEnabled)
							midlet.soundPlayer.vibrate();
					}
					if (settingsCursor == music)//music
					{
						musicEnabled = !musicEnabled;
						if(!musicEnabled)
						{
							midlet.soundPlayer.stopPlayers();
						}
						else
						{
							midlet.soundPlayer.playMusicLoop();
						}
					}
					if(settingsCursor == sounds)//sound FX
					{
						soundsEnabled = !soundsEnabled;
					}
					
					if (settingsCursor == back)
					{
						saveSettings();
						
						phase = STATE_MENU;
						needsRepaint = true;
						requestRepaint();
						//Set up a run in the near future to perform the next state's init
						display = Display.getDisplay(FirescueMidlet.instance);				
						
								
						display.callSerially(this);
					}

				}
				

				requestRepaint();
				
			break;
			
			case STATE_INSTRUCTIONS:
			// Scrolling moves textX by one 9-pixel line. Up stops once textX is 0 or more, and
			// down stops once drawWrappedText has reported the end of the text on screen.
			if(up && textX < 0)
			{
				textX+=charHeight;
				needsRepaint = true;
			}
			if(down && !textFinished)
			{
				textX-=charHeight;
				needsRepaint = true;
			}
			if(softLeft)
			{
				showBonusPanel=!showBonusPanel;
				needsRepaint = true;
				requestRepaint();
				display = Display.getDisplay(FirescueMidlet.instance);				
				
						
				display.callSerially(this);
			}
			if (fire || softRight)
			{
				phase = STATE_MENU;
				needsRepaint = true;
				requestRepaint();
				display = Display.getDisplay(FirescueMidlet.instance);				
				
						
				display.callSerially(this);
			}
			requestRepaint();
			break;
				
			// The left soft key starts sending. The break skips the checks below, so the same key
			// press cannot also return to the menu.
			case STATE_TOP_SCORE:
				if(softLeft){
					phase = STATE_SENDING;
					needsRepaint = true;
					requestRepaint();
					display = Display.getDisplay(FirescueMidlet.instance);				
					
							
					display.callSerially(this);
					break;
				}
				
				if (fire || softRight)
				{
					phase = STATE_MENU;
					needsRepaint = true;
					requestRepaint();
					display = Display.getDisplay(FirescueMidlet.instance);				
					
							
					display.callSerially(this);
				}
				requestRepaint();
				break;
				
			default:
			break;
		}
    }
    
    /**
     * The cases follow the menuItems order, 0 Continue through 5 Exit. Every case except Exit sets
     * the phase and queues run, so the phase's work happens after this key event returns.
     */
    void activateMenuItem()
    {
    	Display display = null;
		switch(selectedItem) {
			case 0://continue
				midlet.loadingCanvas = this;
				midlet.loadProgress = 0;
				phase = STATE_GAME_LOAD;
				midlet.busy = true;
				requestRepaint();
				// Set up a run in the near future to perform the next state's init
				display = Display.getDisplay(FirescueMidlet.instance);				
				
						
				display.callSerially(this);
				break;
			case 1://new game
				midlet.loadingCanvas = this;
				midlet.loadProgress = 0;
				phase = STATE_GAME_START;
				requestRepaint();
				// Set up a run in the near future to perform the next state's init
				display = Display.getDisplay(FirescueMidlet.instance);				
				
						
				display.callSerially(this);
				break;
			case 2://settings
				phase = STATE_SETTINGS;
				requestRepaint();
				// Set up a run in the near future to perform the next state's init
				display = Display.getDisplay(FirescueMidlet.instance);				
				
						
				display.callSerially(this);
				break;
			case 3://instructions
				phase = STATE_INSTRUCTIONS;
				needsRepaint = true;
				showBonusPanel = false;
				textX = 5;
				requestRepaint();
				
				// Set up a run in the near future to perform the next state's init
				display = Display.getDisplay(FirescueMidlet.instance);				
						
				display.callSerially(this);
				break;
			case 4://top score
				// drawInstructions uses wrapWidth when it counts pages, and here it becomes the
				// screen height minus 20.
				wrapWidth = FirescueMidlet.screenHeight - 2*SPACING;
				phase = STATE_TOP_SCORE;
				requestRepaint();
				// Set up a run in the near future to perform the next state's init
				display = Display.getDisplay(FirescueMidlet.instance);				
				
						
				display.callSerially(this);
				break;
			case 5://exit
				phase = STATE_EXIT;
				
				midlet.quitApp();
				break;
			default:
			break;
		}	
		requestRepaint();
    }
    
    /**
     * Sets leftHeld to false when the released key is left and to true for any other key;
     * rightHeld follows the same rule for right.
     */
    protected void keyReleased(int keyCode)
	{
		int gameAction = getGameAction(keyCode);
		//L
		boolean left = (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT);
		//R
		boolean right = ( keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT);
		
		leftHeld = left == false;
		rightHeld = right == false;
	}
}
