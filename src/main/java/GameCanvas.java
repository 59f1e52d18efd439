/*
 * Runs one play session of a falling-object catching game on a full-screen canvas and drives it
 * with a self-rescheduling frame loop. run calls processFrame, which updates enemies, particles,
 * bursts and the player, then repaints and calls waitFrame, which queues run again through
 * Display.callSerially. Actors come from fixed pools and are recycled by their visible flag and
 * sprite field, and their sprites are painted through three LayerManager instances. Lives, score
 * and level number live in static fields of FirescueMidlet and are shared with the menu canvas.
 * saveGame and loadGame write and read the same field order, so the two must change together.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas
  implements Runnable
{
  static final int SPRITE_0 = 0;
  static final int SPRITE_1 = 1;
  static final int SPRITE_2 = 2;
  static final int SPRITE_3 = 3;
  static final int SPRITE_4 = 4;
  static final int SPRITE_5 = 5;
  static final int SPRITE_6 = 6;
  static final int SPRITE_7 = 7;
  static final int SPRITE_8 = 8;
  static final int SPRITE_9 = 9;
  static final int SPRITE_10 = 10;
  static final int SPRITE_11 = 11;
  static final int SPRITE_12 = 12;
  static final int SPRITE_13 = 13;
  static final int SPRITE_14 = 14;
  static final int SPRITE_15 = 15;
  static final int SPRITE_16 = 16;
  static final int SPRITE_17 = 17;
  static final int SPRITE_18 = 18;
  static final int SPRITE_19 = 19;
  static final int SPRITE_20 = 20;
  static final int SPRITE_21 = 21;
  static final int SPRITE_22 = 22;
  static final int SPRITE_23 = 23;
  static final int SPRITE_24 = 24;
  static final int SPRITE_25 = 25;
  static final int SPRITE_26 = 26;
  static final int SPRITE_27 = 27;
  /**
   * Shared with the menu side: MODE_PLAYING keeps the loop running, while MODE_TO_MENU and
   * MODE_GAME_OVER make run return without scheduling another frame.
   */
  static int gameMode;
  private static final int FRAME_MS = 50;
  private FirescueMidlet midlet;
  private boolean needsClear;
  /**
   * One bit per direction or action, combined in keys so that several held keys can be tested at
   * once with a bitwise AND.
   */
  public static final int KEY_UP = 2;
  public static final int KEY_DOWN = 64;
  public static final int KEY_LEFT = 4;
  public static final int KEY_RIGHT = 32;
  public static final int KEY_FIRE = 256;
  public static final int KEY_GAME_A = 512;
  public static final int KEY_GAME_B = 1024;
  public static final int KEY_GAME_C = 2048;
  public static final int KEY_GAME_D = 4096;
  /**
   * Bitmask of the KEY_ constants currently held; keyPressed sets bits and keyReleased clears
   * them.
   */
  protected int keys = 0;
  protected boolean keyHeld = false;
  /**
   * Raw code of the most recent key press, checked by processFrame for the two special codes -6
   * and -7 and then reset to 0.
   */
  protected int lastKey = 0;
  /**
   * Starting value of both power-up timers; each frame subtracts frameStep, so with a frameStep of
   * 50 a power-up would last 100 frames.
   */
  private static final int POWER_TIME_MS = 5000;
  private static final int DEFAULT_SCROLL = 4;
  private static final int PLAYER_MIN_STEP = 1;
  private static final int ITEM_KIND_COUNT = 7;
  private static final int COIN_KIND_COUNT = 5;
  private static final int MAX_LIFE_STEP = 10;
  private static final int KIND_PERSON = 0;
  private static final int KIND_BONUS = 1;
  private static final int KIND_OBJECT = 2;
  /**
   * Set to 1 when moving left and 0 when moving right; it is saved and restored with the game.
   */
  private int facing;
  /**
   * Horizontal pixels moved per frame by the player; DEFAULT_SCROLL normally, raised to 7 while
   * powerTimer runs.
   */
  private int scrollSpeed;
  /**
   * Signed momentum carried into frames without input on drift levels; it shifts the player group
   * by its value and decays by one toward zero each such frame.
   */
  private int drift;
  /**
   * Counts down by frameStep each frame and may go below zero; the HUD shows it only while it is
   * positive.
   */
  private int powerTimer;
  private int wideSailTimer;
  /**
   * People still to be caught this level; reaching zero ends the level and it also caps how many
   * enemies may be on screen before another person spawns.
   */
  private int targetLeft;
  /**
   * Countdowns for the three spawn kinds; each is reloaded from its midlet interval when it fires.
   */
  private int spawnTimerPerson;
  private int spawnTimerObject;
  private int spawnTimerBonus;
  /**
   * Amount subtracted from every spawn and power-up timer each frame.
   */
  private int frameStep;
  /**
   * Spawn positions for the current level; the first entries are enemy spawn cells and later
   * ranges are particle positions chosen by spawnFromGrid.
   */
  private Point[] cells;
  private Image background;
  private Actor powerIcon = null;
  private Actor wideSailIcon = null;
  private Actor splash = null;
  private Actor leftEdge = null;
  private Actor rightEdge = null;
  private Actor centerPart = null;
  private Actor player = null;
  /**
   * Pool of 20 actors for people, bonuses and objects; a hidden enemy keeps its sprite, so its
   * slot is reused only by spawnEnemy when pose and animKind match.
   */
  private Actor[] enemies;
  private Actor[] particles;
  private Actor[] bursts;
  /**
   * Number of frames the player stays frozen after an object strikes one of the edge parts.
   */
  private int stunTimer = 0;
  /**
   * Index into the four-entry edge animation tables; wrapped to 0 before use when it exceeds 3.
   */
  private int animFrame = 0;
  private int moveDir = 0;
  private boolean canDrift = false;
  /**
   * Cell of the previous spawn of this kind, used so two spawns in a row do not start at the same
   * cell.
   */
  private Point lastPersonCell = null;
  private Point lastBonusCell = null;
  private StringBuffer scratch = null;
  private StringBuffer message = null;
  /**
   * Passed to drawButton to choose the layout of the message; only the level-success message sets
   * it.
   */
  private boolean messageCentered = false;
  private int screenW;
  private int screenH;
  private boolean messageActive = false;
  /**
   * Set when the last target is caught so that dismissing the message advances the level instead
   * of only restarting it.
   */
  private boolean levelDone = false;
  private boolean paused = false;
  static final int MODE_PLAYING = 0;
  static final int MODE_TO_MENU = 1;
  static final int MODE_GAME_OVER = 2;
  /**
   * Static, so its value carries across instances of this canvas.
   */
  static long lastFrameTime = 0L;
  private Rect boundsA;
  private Rect boundsB;
  /**
   * Starts at -1 so the first updateBackground call always loads an image.
   */
  private int lastBgIndex;
  /**
   * Three separate layer managers fix the draw order in paint: particles below the player, enemies
   * above it, and bursts above enemies.
   */
  private LayerManager bgLayer = null;
  private LayerManager enemyLayer = null;
  private LayerManager effectLayer = null;
  private int retries = 10;

  /**
   * Resets lives, level and score to their start values, fills the three actor pools, builds the
   * first level, then creates the HUD power-up icons.
   */
  protected GameCanvas()
  {
    setFullScreenMode(true);
    this.screenW = FirescueMidlet.screenWidth;
    this.screenH = FirescueMidlet.screenHeight;
    this.midlet = FirescueMidlet.instance;
    this.needsClear = true;
    this.scratch = new StringBuffer();
    this.message = new StringBuffer();
    this.boundsA = new Rect(0, 0, 0, 0);
    this.boundsB = new Rect(0, 0, 0, 0);
    FirescueMidlet.lives = 3;
    FirescueMidlet.levelNumber = 1;
    FirescueMidlet.score = 0;
    this.lastBgIndex = -1;
    // The pool sizes here bound how many actors of each group can be alive at once, and saved
    // games are read back into the same pools.
    int enemyCount = 20;
    this.enemies = new Actor[enemyCount];
    for (int i = 0; i < enemyCount; i++) {
      this.enemies[i] = new Actor();
    }
    int particleCount = 5;
    this.particles = new Actor[particleCount];
    for (int i = 0; i < particleCount; i++) {
      this.particles[i] = new Actor();
    }
    int burstCount = 5;
    this.bursts = new Actor[burstCount];
    for (int i = 0; i < burstCount; i++) {
      this.bursts[i] = new Actor();
    }
    // Must run before paint is ever called, because paint uses the layers and the player parts
    // that resetLevel creates.
    startLevel();
    Image image = FirescueMidlet.spriteBank.getFrameImage(24);
    this.powerIcon = new Actor();
    // The power icon image holds three frames side by side and the wide-sail icon image holds two,
    // so each frame width is the image width divided by that count.
    this.powerIcon.sprite = new Sprite(image, image.getWidth() / 3, image.getHeight());
    this.powerIcon.ticksPerFrame = 3;
    this.powerIcon.visible = true;

    Image image1 = FirescueMidlet.spriteBank.getFrameImage(23);
    this.wideSailIcon = new Actor();
    this.wideSailIcon.sprite = new Sprite(image1, image1.getWidth() / 2, image1.getHeight());
    this.wideSailIcon.ticksPerFrame = 3;
    this.wideSailIcon.visible = true;
  }

  /**
   * Drops every reference this canvas holds and asks the midlet to clear its image and point
   * caches; the object cannot paint or update again afterwards.
   */
  void release()
  {
    this.scratch.setLength(0);
    this.scratch = null;
    this.message.setLength(0);
    this.message = null;
    int length = this.enemies.length;
    for (int i = 0; i < length; i++) {
      this.enemies[i].release();
      this.enemies[i] = null;
    }
    this.enemies = null;
    int length2 = this.particles.length;
    for (int i = 0; i < length2; i++) {
      this.particles[i].release();
      this.particles[i] = null;
    }
    this.particles = null;
    int length3 = this.bursts.length;
    for (int i = 0; i < length3; i++) {
      this.bursts[i].release();
      this.bursts[i] = null;
    }
    this.bursts = null;
    this.bgLayer = null;
    this.enemyLayer = null;
    this.effectLayer = null;
    this.boundsA = null;
    this.boundsB = null;
    this.rightEdge.release();
    this.rightEdge = null;
    this.leftEdge.release();
    this.leftEdge = null;
    this.centerPart.release();
    this.centerPart = null;
    this.player.release();
    this.player = null;
    this.powerIcon.release();
    this.powerIcon = null;
    this.wideSailIcon.release();
    this.wideSailIcon = null;
    this.background = null;
    this.midlet.clearImageCache();
    this.cells = null;
    this.midlet.clearPoints();
    System.gc();
  }

  /**
   * Shows a text box over the game; while it is active the update methods return early and
   * handleGameOver waits for a key.
   */
  private void showMessage(String message, boolean isEndGameMessage)
  {
    this.messageActive = true;
    this.message.setLength(0);
    this.message.append(message);
    this.messageCentered = isEndGameMessage;
    // Clearing keys means a key held when the message appears does not dismiss it at once; a fresh
    // press is needed.
    this.keys = 0;
  }

  
  /**
   * Sleeps for whatever is left of the 50 ms frame budget, then queues this canvas to run again on
   * the event thread; for example, a frame that took 18 ms sleeps 32 ms.
   */
  public final void waitFrame(long startTime, long endTime)
  {
    long elapsed = endTime - startTime;
    if (elapsed < FRAME_MS) {
      try {
    	  Thread.sleep(FRAME_MS - elapsed);
      } catch (Exception e) {
        System.err.println("Exception : " + e);
      }
    }
    // This is the only place a new frame is scheduled, so a run call that skips waitFrame ends the
    // loop.
    Display.getDisplay(this.midlet).callSerially(this);
  }

  /**
   * Rebuilds actors from a saved stream in exactly the order writeActors wrote them: a count, then
   * per actor its centre, movement, flags, animation state, image index and frame size.
   */
  private void readActors(Actor[] actorList, DataInputStream data) throws IOException {
    int count = data.readInt();
    for (int i = 0; i < count; i++) {
      // Each saved actor takes the next free pool slot, so the pools must have been cleared first,
      // as loadGame does.
      Actor actor = findFreeActor(actorList);
      int cx = data.readInt(); int cy = data.readInt();
      actor.speed = data.readInt(); actor.direction = data.readInt();
      actor.ticksPerFrame = data.readInt(); actor.pointsValue = data.readInt();
      actor.visible = data.readBoolean(); actor.animKind = data.readInt();
      actor.pose = data.readInt(); actor.dx = data.readInt(); actor.dy = data.readInt();
      actor.carrying = data.readBoolean(); actor.landed = data.readBoolean();
      actor.animStep = data.readInt(); actor.phase = data.readInt();
      actor.imageIndex = data.readInt();
      // The frame size is stored because the frame width depends on how many frames the image
      // holds, which differs per kind.
      int w = data.readInt(); int h = data.readInt();
      actor.sprite = new Sprite(FirescueMidlet.spriteBank.getFrameImage(actor.imageIndex), w, h);
      // poses 0 and 2 collide only with the middle third of the frame
      if ((actor.pose == KIND_PERSON) || (actor.pose == KIND_OBJECT)) {
        int gap = actor.sprite.getWidth() / 3;
        actor.setBox(gap, 0, w - gap * 2, h);
      } else if (actor.pose == KIND_BONUS) {
        actor.setBox(0, 0, w, h);
      }
      // Positioned after the box is set so the sprite is placed with its final frame size.
      actor.setCenter(cx, cy);
      // The target layer is chosen by comparing the array reference with the three pool fields.
      if (actorList == enemies) enemyLayer.append(actor.sprite);
      if (actorList == particles) bgLayer.append(actor.sprite);
      if (actorList == bursts) effectLayer.append(actor.sprite);
    }
  }

  /**
   * Clears all pools, fresh layer managers are created, then scalar state, the player position and
   * the three actor groups are read back; any failure writes a new record and starts a fresh game
   * at level 1.
   */
  public void loadGame() {
    this.bgLayer = new LayerManager();
    this.enemyLayer = new LayerManager();
    this.effectLayer = new LayerManager();
    clearActors(this.enemies);
    clearActors(this.particles);
    clearActors(this.bursts);
    System.gc();
    RecordStore rs = null;
    boolean success = true;
    try {
      // Passing false means a missing store throws, which routes to the fresh-game branch in
      // finally.
      rs = RecordStore.openRecordStore(FirescueMidlet.storeSavedGame, false);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      // Only the first record the enumeration returns is read; saveGame keeps a single record in
      // this store.
      int recordId = re.nextRecordId();
      byte[] data = rs.getRecord(recordId);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      FirescueMidlet.lives = dis.readInt();
      FirescueMidlet.levelNumber = dis.readInt();
      FirescueMidlet.score = dis.readInt();
      this.facing = dis.readInt();
      this.scrollSpeed = dis.readInt();
      this.drift = dis.readInt();
      this.powerTimer = dis.readInt();
      this.wideSailTimer = dis.readInt();
      this.targetLeft = dis.readInt();
      this.spawnTimerPerson = dis.readInt();
      this.spawnTimerObject = dis.readInt();
      this.spawnTimerBonus = dis.readInt();
      this.frameStep = dis.readInt();
      this.stunTimer = dis.readInt();
      this.animFrame = dis.readInt();
      this.moveDir = dis.readInt();
      // Cells and the drift flag are not saved; they are recomputed from the restored level
      // number.
      this.cells = this.midlet.getLevelPoints();
      this.canDrift = this.midlet.isDriftLevel();
      // The player centre is read here, between the scalar fields and the actor lists, matching
      // writeState.
      int px = dis.readInt(); int py = dis.readInt();
      readActors(this.particles, dis);
      readActors(this.enemies, dis);
      readActors(this.bursts, dis);
      // A saved positive wideSailTimer restores the wide player sprite.
      placePlayer(px, py, this.wideSailTimer > 0);
    } catch (Exception e) {
      success = false;
      System.err.println("Game.load() - exception : " + e);
    } finally {
      if (rs != null) try { 
        rs.closeRecordStore(); 
      } catch (Exception ex) {}
      // no usable save: create a fresh record and start over
      if (!success) {
        saveGame(true);
        FirescueMidlet.lives = 3;
        FirescueMidlet.levelNumber = 1;
        FirescueMidlet.score = 0;
        resetLevel();
      }
    }
    // Messages, level completion and pause are not saved, so a loaded game always resumes in play.
    this.messageActive = false;
    this.levelDone = false;
    this.paused = false;
     
    // Reloads the background only if the restored level falls in a different bank from the one
    // already shown.
    updateBackground();
  }
  
  /**
   * Writes the number of visible actors, then the fields of each visible one; hidden slots are
   * skipped, so the count always matches the records that follow.
   */
  private void writeActors(Actor[] actorList, DataOutputStream data) throws IOException {
    data.writeInt(countActive(actorList));
    int len = actorList.length;
    for (int i = 0; i < len; i++) {
      if (actorList[i].visible) {
        Actor a = actorList[i];
        data.writeInt(a.centerX); data.writeInt(a.centerY);
        data.writeInt(a.speed); data.writeInt(a.direction);
        data.writeInt(a.ticksPerFrame); data.writeInt(a.pointsValue);
        data.writeBoolean(a.visible); data.writeInt(a.animKind);
        data.writeInt(a.pose); data.writeInt(a.dx); data.writeInt(a.dy);
        data.writeBoolean(a.carrying); data.writeBoolean(a.landed);
        data.writeInt(a.animStep); data.writeInt(a.phase);
        data.writeInt(a.imageIndex);
        data.writeInt(a.sprite.getWidth()); data.writeInt(a.sprite.getHeight());
      }
    }
  }
  
  /**
   * Field order here defines the save format and must mirror loadGame and readActors.
   */
  private void writeState(DataOutputStream data) throws IOException {
    data.writeInt(FirescueMidlet.lives);
    data.writeInt(FirescueMidlet.levelNumber);
    data.writeInt(FirescueMidlet.score);
    data.writeInt(this.facing);
    data.writeInt(this.scrollSpeed);
    data.writeInt(this.drift);
    data.writeInt(this.powerTimer);
    data.writeInt(this.wideSailTimer);
    data.writeInt(this.targetLeft);
    data.writeInt(this.spawnTimerPerson);
    data.writeInt(this.spawnTimerObject);
    data.writeInt(this.spawnTimerBonus);
    data.writeInt(this.frameStep);
    data.writeInt(this.stunTimer);
    data.writeInt(this.animFrame);
    data.writeInt(this.moveDir);
    // Only the player centre is stored; its size is rebuilt from wideSailTimer on load.
    data.writeInt(this.player.centerX);
    data.writeInt(this.player.centerY);
    writeActors(this.particles, data);
    writeActors(this.enemies, data);
    writeActors(this.bursts, data);
  }

  /**
   * Serialises the current state and stores it as the only record of the saved-game store, adding
   * the record for a new game or overwriting record id 1 otherwise.
   */
  public void saveGame(boolean isNewGame)
  {
    RecordStore rs = null;
    try {
      // With isNewGame true the store is created if absent.
      rs = RecordStore.openRecordStore(FirescueMidlet.storeSavedGame, isNewGame);
      ByteArrayOutputStream boas = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(boas);

      writeState(dos);

      if (isNewGame) {
        rs.addRecord(boas.toByteArray(), 0, boas.toByteArray().length);
      }
      else {
        // Overwriting assumes the record added by a new game received id 1.
        rs.setRecord(1, boas.toByteArray(), 0, boas.toByteArray().length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      System.err.println("Game.save() - exception : " + e);
    }
    finally {
      if (rs != null) try { 
        rs.closeRecordStore(); 
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Rebuilds the player sprite at the given centre, small or wide, and lines up the two edge parts
   * and the centre part around it, creating those parts only the first time.
   */
  private void placePlayer(int px, int py, boolean big) {
    Image pImg = null;
    // The old player is always discarded so the sprite can switch between the wide and small
    // images.
    if (this.player != null) {
      this.player.sprite = null;
      this.player = null;
      System.gc();
    }
    if (this.player == null) {
      this.player = new Actor();
      // Image 3 is the wide player and image 4 the small one; both hold two frames side by side.
      if (big) { pImg = FirescueMidlet.spriteBank.getFrameImage(3); }
      else { pImg = FirescueMidlet.spriteBank.getFrameImage(4); }
      this.player.sprite = new Sprite(pImg, pImg.getWidth() / 2, pImg.getHeight());
      this.player.setBox(0, 0, this.player.sprite.getWidth(), this.player.sprite.getHeight());
      this.player.visible = true;
    }
    this.player.setCenter(px, py);

    // The splash and the three body parts persist across calls; later calls only move them.
    if (this.splash == null)
    {
      this.splash = new Actor();

      Image img = FirescueMidlet.spriteBank.getFrameImage(16);
      this.splash.sprite = new Sprite(img, img.getWidth() / 5, img.getHeight());
      this.splash.visible = false;
    }

    if (this.leftEdge == null)
    {
      this.leftEdge = new Actor();

      Image img = FirescueMidlet.spriteBank.getFrameImage(10);
      this.leftEdge.sprite = new Sprite(img, img.getWidth() / 4, img.getHeight());

      // The edge boxes are trimmed by a few pixels on their inner sides, so objects must reach
      // further in before they count as hitting an edge.
      this.leftEdge.setBox(-2, 3, this.leftEdge.sprite.getWidth() - 6, this.leftEdge.sprite.getHeight());
      this.leftEdge.visible = true;
    }
    // Edges sit 24 pixels either side of the centre for the wide player and 12 for the small one,
    // one pixel above it.
    if (big) this.leftEdge.setCenter(px - 24, py - 1); else {
      this.leftEdge.setCenter(px - 12, py - 1);
    }
    if (this.rightEdge == null)
    {
      this.rightEdge = new Actor();

      Image img = FirescueMidlet.spriteBank.getFrameImage(11);
      this.rightEdge.sprite = new Sprite(img, img.getWidth() / 4, img.getHeight());

      this.rightEdge.setBox(6, 3, this.rightEdge.sprite.getWidth() - 6, this.rightEdge.sprite.getHeight());
      this.rightEdge.visible = true;
    }
    if (big) this.rightEdge.setCenter(px + 24, py - 1); else {
      this.rightEdge.setCenter(px + 12, py - 1);
    }
    if (this.centerPart == null)
    {
      this.centerPart = new Actor();

      Image img = FirescueMidlet.spriteBank.getFrameImage(12);
      this.centerPart.sprite = new Sprite(img, img.getWidth() / 4, img.getHeight());
      this.centerPart.visible = true;
    }
    // The centre part is drawn under the player in paint, so it shares the player centre shifted
    // up one pixel.
    this.centerPart.setCenter(px, py - 1);
  }

  /**
   * Takes a free particle slot, gives it image 9 split into five frames, and shows frame kind at
   * the given point on the bottom layer.
   */
  void spawnParticle(int px, int py, int kind) {
    Actor p = findFreeActor(this.particles);
    p.imageIndex = 9;
    Image img = FirescueMidlet.spriteBank.getFrameImage(p.imageIndex);
    p.sprite = new Sprite(img, img.getWidth() / 5, img.getHeight());
    p.setCenter(px, py);
    // kind selects one of the five frames, so callers pass values 0 to 4.
    p.sprite.setFrame(kind);
    p.visible = true;
    // Inserting at index 0 puts the sprite on top of earlier particles in this layer.
    this.bgLayer.insert(p.sprite, 0);
    p.sprite.setVisible(true);
  }

  /**
   * Places the fixed decorative particles for the current world and phase, each at a cell from a
   * range that depends on both.
   */
  private void spawnFromGrid()
  {
    // world cycles 1 to levelKindCount once every levelKindCount levels; with a count of 3, level
    // 4 gives (3 / 3) % 3 + 1 = 2.
    int world = (FirescueMidlet.levelNumber - 1) / FirescueMidlet.levelKindCount % FirescueMidlet.levelKindCount + 1;
    // phase is the level number modulo the count, so with a count of 3 level 3 gives 0, the branch
    // for the third phase.
    int phase = FirescueMidlet.levelNumber % FirescueMidlet.levelKindCount;

    // Removing old particles first keeps the pool from filling up across levels.
    clearActors(this.particles);
    if (world == 1) {
      if (phase == 1) {
        for (int i = 3; i < 6; i++) spawnParticle(this.cells[i].posX, this.cells[i].posY, i - 3); }
      if (phase == 2) {
        for (int i = 6; i < 9; i++) spawnParticle(this.cells[i].posX, this.cells[i].posY, i - 6);
      }
      if (phase == 0) spawnParticle(this.cells[9].posX, this.cells[9].posY, 0); 
    }
    else if (world == 2) {
      if (phase == 1) {
        for (int i = 4; i < 8; i++) spawnParticle(this.cells[i].posX, this.cells[i].posY, i - 4); }
      if (phase == 2) {
        for (int i = 8; i < 12; i++) spawnParticle(this.cells[i].posX, this.cells[i].posY, i - 8);
      }
      if (phase == 0) {
        for (int i = 12; i < 17; i++) spawnParticle(this.cells[i].posX, this.cells[i].posY, i - 12); 
      }
    }
    else if (world == 3) {
      if (phase == 1) {
        for (int i = 3; i < 7; i++) spawnParticle(this.cells[i].posX, this.cells[i].posY, i - 3); }
      if (phase == 2) {
        for (int i = 7; i < 11; i++) spawnParticle(this.cells[i].posX, this.cells[i].posY, i - 7);
      }
      if (phase == 0)
        for (int i = 11; i < 13; i++)
          spawnParticle(this.cells[i].posX, this.cells[i].posY, i - 11);
    }
  }

  /**
   * Loads a background image only when the level moves into a new bank, caching the last index to
   * avoid reloading.
   */
  void updateBackground()
  {
    // With a count of 3, level 7 gives (6 / 3) % 3 = 2; levels 7 to 9 share that image.
    int bank = (FirescueMidlet.levelNumber - 1) / FirescueMidlet.levelKindCount % FirescueMidlet.levelKindCount;
    if (this.lastBgIndex != bank) {
      this.background = this.midlet.getBackground(bank);
      this.lastBgIndex = bank;
    }
  }

  /**
   * Rebuilds the layers and reloads level parameters from the midlet, clears power-ups,
   * repositions the player and refills particles, leaving lives and score alone.
   */
  void resetLevel() {
    this.bgLayer = null;
    this.enemyLayer = null;
    this.effectLayer = null;
    System.gc();
    this.bgLayer = new LayerManager();
    this.enemyLayer = new LayerManager();
    this.effectLayer = new LayerManager();
    // The catch target and all spawn intervals come from the midlet for the current level number.
    this.targetLeft = this.midlet.getLevelScore();
    this.spawnTimerPerson = this.midlet.getFallInterval();
    this.spawnTimerObject = this.midlet.getRespawnInterval();
    this.spawnTimerBonus = this.midlet.getRandomInterval();
    this.frameStep = this.midlet.getSpawnDelay();
    this.canDrift = this.midlet.isDriftLevel();
    this.cells = this.midlet.getLevelPoints();
    this.powerTimer = 0;
    this.wideSailTimer = 0;
    this.facing = 0;
    this.scrollSpeed = DEFAULT_SCROLL;
    this.drift = 0;
    updateBackground();
    // player starts centred near the bottom of the screen
    placePlayer(this.screenW / 2, this.screenH - 1 - 21, this.wideSailTimer > 0);
    // Enemies and bursts are cleared after the player is placed, and spawnFromGrid then adds
    // particles to the new bottom layer.
    clearActors(this.enemies);
    clearActors(this.bursts);
    spawnFromGrid();
    System.gc();
    Thread.yield();
  }

  /**
   * Enters play mode on a freshly reset level and flags the midlet as ready.
   */
  void startLevel()
  {
    this.paused = false;
    this.messageActive = false;
    FirescueMidlet.ready = true;
    resetLevel();
    gameMode = MODE_PLAYING;
  }

  /**
   * Counts pool slots whose visible flag is set; writeActors relies on this matching the actors it
   * writes.
   */
  private int countActive(Actor[] actorList) {
    int active = 0;
    for (Actor a : actorList) if (a.visible) active++;
    return active;
  }
  /**
   * Resets, hides and drops the sprite of every slot, which makes each one eligible for
   * findFreeActor again.
   */
  void clearActors(Actor[] actorList) {
    int len = actorList.length;
    for (int i = 0; i < len; i++) {
      if (actorList[i] != null) {
        actorList[i].reset();
        actorList[i].visible = false;
        actorList[i].sprite = null;
      }
    }
  }

  /**
   * Returns the first slot that is hidden and has no sprite, reset to defaults, or null when every
   * slot is taken.
   */
  private Actor findFreeActor(Actor[] actorList) {
    int len = actorList.length;
    for (int i = 0; i < len; i++) {
      // A hidden enemy that still holds a sprite is skipped here, since it is kept for reuse by
      // spawnEnemy.
      if (!actorList[i].visible && actorList[i].sprite == null) {
        actorList[i].reset();
        return actorList[i];
      }
    }
    return null;
  }

  /**
   * One tick of the game loop: in play it updates, repaints synchronously and schedules the next
   * tick; in menu or game-over mode it only collects garbage and lets the loop stop.
   */
  public void run() {
    long frameStart = System.currentTimeMillis();
    if ((gameMode == MODE_TO_MENU) || (gameMode == MODE_GAME_OVER)) {
      System.gc();
    } else try {
        processFrame();
        requestRepaint();
        long frameEnd = System.currentTimeMillis();
        waitFrame(frameStart, frameEnd);
      } catch (Exception e) {
        System.err.println("exception: Game.run()");
        e.printStackTrace();
      }
  }
  /**
   * Maps digit keys and game actions to bits in keys; any key, mapped or not, marks a key as held
   * and lifts the pause.
   */
  protected void keyPressed(int keyCode) {
    this.lastKey = keyCode;
    int action = getGameAction(keyCode);
    if ((keyCode == KEY_NUM8) || (action == DOWN)) {
      this.keys |= KEY_DOWN;
      this.keyHeld = true;
    } else if ((keyCode == KEY_NUM2) || (action == UP)) {
      this.keys |= KEY_UP;
      this.keyHeld = true;
    } else if ((keyCode == KEY_NUM4) || (action == LEFT)) {
      this.keys |= KEY_LEFT;
      this.keyHeld = true;
    } else if ((keyCode == KEY_NUM6) || (action == RIGHT)) {
      this.keys |= KEY_RIGHT;
      this.keyHeld = true;
    } else if ((keyCode == KEY_NUM5) || (action == FIRE)) {
      this.keys += KEY_FIRE;
      this.keyHeld = true;
    } else { this.keyHeld = true; }
    if (this.keyHeld) this.paused = false;
  }
  // the masks also clear every bit above the low 16
  protected void keyReleased(int keyCode) {
    int action = getGameAction(keyCode);
    if ((keyCode == KEY_NUM8) || (action == DOWN)) {
      // Each mask is 65535 minus the bit of its KEY_ constant, clearing only that direction; 65471
      // is 65535 minus KEY_DOWN.
      this.keys &= 65471;
      this.keyHeld = false;
    } else if ((keyCode == KEY_NUM2) || (action == UP)) {
      this.keys &= 65533;
      this.keyHeld = false;
    } else if ((keyCode == KEY_NUM4) || (action == LEFT)) {
      this.keys &= 65531;
      this.keyHeld = false;
    } else if ((keyCode == KEY_NUM6) || (action == RIGHT)) {
      this.keys &= 65503;
      this.keyHeld = false;
    } else if ((keyCode == KEY_NUM5) || (action == FIRE)) {
      this.keys &= 65279;
      this.keyHeld = false;
    } else { this.keyHeld = false; }
  }

  /**
   * Takes one life and shows either the life-lost or game-over message; handleGameOver decides
   * what happens when the player dismisses it.
   */
  private void loseLife()
  {
    FirescueMidlet.soundPlayer.vibrate();
    FirescueMidlet.lives -= 1;
    // With lives left the level restarts after the message; at zero the game-over path in
    // handleGameOver runs instead.
    if (FirescueMidlet.lives > 0) {
      showMessage(FirescueMidlet.msgLifeLost, false);
      return;
    }

    FirescueMidlet.soundPlayer.playMusicOnce();

    showMessage(FirescueMidlet.msgGameOver, false);
  }

  /**
   * Puts an enemy of the given kind at a cell, first reusing a hidden actor whose pose and
   * sub-type match so its sprite need not be rebuilt.
   */
  private void spawnEnemy(Point where, int kind) {
    Actor e = null;
    // The sub-type picks which of three images the enemy uses and, for bonuses and objects, its
    // effect.
    int subType = FirescueMidlet.randomInt(3);
    int len = this.enemies.length;
    // reuse an idle actor that already carries the right sprite
    for (int i = 0; (i < len) && (e == null); i++) {
      if ((this.enemies[i].pose == kind) && 
        (this.enemies[i].animKind == subType) && 
        (!this.enemies[i].visible)) {
        e = this.enemies[i];
      }

    }

    // No matching idle actor: take a fresh slot and build the sprite for this kind and sub-type.
    if (e == null) {
      e = findFreeActor(this.enemies);
      e.pose = kind;
      e.animKind = subType;

      e.dx = 0;

      e.dy = 2;

      e.phase = 0;

      e.carrying = false;

      e.landed = false;

      e.animStep = 0;

      if (kind == KIND_PERSON) {
        switch (subType) {
        case 0:
          e.imageIndex = 1;
          break;
        case 1:
          e.imageIndex = 2;
          break;
        case 2:
          e.imageIndex = 0;
        }

        Image img = FirescueMidlet.spriteBank.getFrameImage(e.imageIndex);
        // People images are six frames across and two rows down, so each frame is a sixth of the
        // width and half the height.
        e.sprite = new Sprite(img, img.getWidth() / 6, img.getHeight() / 2);
        int gap = e.sprite.getWidth() / 3;
        e.setBox(gap, 0, e.sprite.getWidth() - gap * 2, e.sprite.getHeight());
      } else if (kind == KIND_BONUS) {
        // The extra-life bonus, sub-type 2, is rerolled to 0 or 1 when the player already has two
        // or more lives.
        if ((FirescueMidlet.lives >= 2) && (subType == 2)) {
          subType = FirescueMidlet.randomInt(2);
        }
        e.animKind = subType;

        e.dy = 1;

        e.ticksPerFrame = 15;

        switch (subType) {
        case 0:
          e.imageIndex = 22;
          break;
        case 1:
          e.imageIndex = 21;
          break;
        case 2:
          e.imageIndex = 20;
        }

        Image img = FirescueMidlet.spriteBank.getFrameImage(e.imageIndex);
        // Bonus images are a single frame, so the box covers the whole sprite.
        e.sprite = new Sprite(img, img.getWidth(), img.getHeight());
        e.setBox(0, 0, e.sprite.getWidth(), e.sprite.getHeight());

      }
      else if (kind == KIND_OBJECT) {
        e.animKind = subType;

        switch (subType) {
        case 0:
          e.imageIndex = 14;
          break;
        case 1:
          e.imageIndex = 8;
          break;
        case 2:
          e.imageIndex = 13;
        }

        Image img = FirescueMidlet.spriteBank.getFrameImage(e.imageIndex);
        // Objects use three frames across and, like people, collide only with the middle third of
        // a frame.
        e.sprite = new Sprite(img, img.getWidth() / 3, img.getHeight());
        int gap = e.sprite.getWidth() / 3;
        e.setBox(gap, 0, e.sprite.getWidth() - gap * 2, e.sprite.getHeight());
      }

    }
    else
    {
      e.dx = 0;

      e.dy = 2;

      e.phase = 0;

      e.carrying = false;

      e.landed = false;

      e.animStep = 0;
    }

    // updateEnemies reads pointsValue as a state for landed people, and 3 is the starting state.
    e.pointsValue = 3;
    e.setCenter(where.posX, where.posY);
    e.visible = true;
    // Index 0 puts the new enemy on top of existing enemies in the layer.
    this.enemyLayer.insert(e.sprite, 0);
  }

  /**
   * Picks a random spawn cell for the kind from a range that grows with the phase and differs by
   * world, then spawns there.
   */
  private void spawnEnemyOfKind(int kind) {
    // Same world formula as spawnFromGrid.
    int world = (FirescueMidlet.levelNumber - 1) / FirescueMidlet.levelKindCount % FirescueMidlet.levelKindCount + 1;
    // phase runs 1 to the count; with a count of 3, level 5 gives world 2 and phase 2, so the cell
    // comes from randomInt(8).
    int phase = (FirescueMidlet.levelNumber - 1) % FirescueMidlet.levelKindCount + 1;

    // pick a spawn cell that differs from the previous one of this kind
    Point loc = null; boolean dup = true;
    do {
      if (world == 1) {
        if (phase == 1) loc = this.cells[FirescueMidlet.randomInt(3)];
        if (phase == 2) loc = this.cells[FirescueMidlet.randomInt(6)];
        if (phase == 3) loc = this.cells[FirescueMidlet.randomInt(9)];
      } else if (world == 2) {
        if (phase == 1) loc = this.cells[FirescueMidlet.randomInt(4)];
        if (phase == 2) loc = this.cells[FirescueMidlet.randomInt(8)];
        if (phase == 3) loc = this.cells[FirescueMidlet.randomInt(12)];
      } else if (world == 3) {
        if (phase == 1) loc = this.cells[FirescueMidlet.randomInt(3)];
        if (phase == 2) loc = this.cells[FirescueMidlet.randomInt(7)];
        if (phase == 3) loc = this.cells[FirescueMidlet.randomInt(11)];
      }
      // Objects never set dup, so they may repeat the previous cell; people and bonuses loop until
      // the cell differs from the last one of their kind.
      dup = false;
      if (kind == KIND_PERSON) {
        if (this.lastPersonCell == null) this.lastPersonCell = loc;
        dup = loc.isAt(this.lastPersonCell);
      }
      if (kind == KIND_BONUS) {
        if (this.lastBonusCell == null) this.lastBonusCell = loc;
        dup = loc.isAt(this.lastBonusCell);
      } } while (dup);

    // Stored after the loop so the next spawn of this kind avoids this cell.
    if (kind == KIND_PERSON) this.lastPersonCell = loc;
    if (kind == KIND_BONUS) this.lastBonusCell = loc;
    spawnEnemy(loc, kind);
  }

  /**
   * Counts every visible enemy, whatever its kind; updateEnemies compares this with targetLeft.
   */
  private int countEnemies() {
    int active = 0;
    for (int i = 0; i < this.enemies.length; i++) if (this.enemies[i].visible) active++;
    return active;
  }

  /**
   * Shows a three-frame burst effect at a point, stepping every two ticks until updateBursts
   * removes it.
   */
  void spawnBurst(int px, int py) {
    Actor b = findFreeActor(this.bursts);
    b.imageIndex = 17;
    Image img = FirescueMidlet.spriteBank.getFrameImage(b.imageIndex);
    b.sprite = new Sprite(img, img.getWidth() / 3, img.getHeight());
    b.setCenter(px, py);
    b.sprite.setFrame(0);
    b.visible = true;
    b.ticksPerFrame = 2;
    this.effectLayer.insert(b.sprite, 0);
    b.sprite.setVisible(true);
  }

  /**
   * Steps each live burst and removes it after its last frame, clearing the sprite so
   * findFreeActor can hand the slot out again.
   */
  private void updateBursts() {
    if (this.messageActive) return;
    int len = this.bursts.length;
    for (int i = 0; i < len; i++) {
      if (this.bursts[i].visible) {
        // Frames 0 and 1 advance; once frame 2 is reached the burst is removed on the next pass.
        if (this.bursts[i].sprite.getFrame() < 2) {
          this.bursts[i].advanceFrame();
        } else {
          this.bursts[i].visible = false;
          this.effectLayer.remove(this.bursts[i].sprite);
          this.bursts[i].sprite = null;
        }
      }
    }
  }

  /**
   * Runs the three spawn timers, then moves each visible enemy and resolves its fall, catch,
   * pickup or hit against the player group.
   */
  private void updateEnemies() {
    if (this.messageActive) {
      return;
    }
    // Each timer drops by frameStep per frame and is reloaded from its interval when it fires.
    this.spawnTimerPerson -= this.frameStep;
    // A person spawns only while more targets remain than enemies on screen, so the last people of
    // a level are not over-supplied.
    if ((this.spawnTimerPerson <= 0) && (this.targetLeft > countEnemies())) {
      spawnEnemyOfKind(KIND_PERSON);
      this.spawnTimerPerson = this.midlet.getFallInterval();
    }
    this.spawnTimerBonus -= this.frameStep;
    if (this.spawnTimerBonus <= 0) {
      spawnEnemyOfKind(KIND_BONUS);
      this.spawnTimerBonus = this.midlet.getRandomInterval();
    }
    this.spawnTimerObject -= this.frameStep;
    // Falling objects appear only from level 2 onward.
    if ((FirescueMidlet.levelNumber >= 2) && (this.spawnTimerObject <= 0)) {
      spawnEnemyOfKind(KIND_OBJECT);
      this.spawnTimerObject = this.midlet.getRespawnInterval();
    }
    int len = this.enemies.length;
    for (int i = 0; i < len; i++) {
      // The early return paths below end the whole pass, so later enemies are not updated that
      // frame.
      if ((this.enemies[i].visible) && (this.enemies[i].animKind >= -1)) {
        Actor e = this.enemies[i];
        if (e.pose == KIND_PERSON) {
          // For a landed person, every sixth frame changes dy: by 2 in state 3, or by 1 in state 2
          // until dy reaches zero, which moves it back to state 3.
          if (e.landed) {
            if (e.phase >= 5) {
              if (e.pointsValue == 3) {
                e.dy += 2;
              } else if (e.pointsValue == 2) {
                e.dy += 1;
                if (e.dy >= 0) {
                  e.pointsValue = 3;
                }
              }
              e.phase = 0;
            } else {
              e.phase += 1;
            }
          }
          // A person is gone once its centre is a full sprite height below the screen bottom.
          if (e.centerY >= this.screenH + e.sprite.getHeight()) {
            if (!e.carrying) {
              // Missing a person who is not carrying costs a life and stops this frame's update.
              loseLife();
              return;
            }
            e.visible = false;
            this.enemyLayer.remove(e.sprite);
          } else {
            // Overlap is tested from both actors, so a catch counts if either box test succeeds.
            if (((e.overlaps(this.player)) || (this.player.overlaps(e))) && 
              (!e.carrying)) {
              FirescueMidlet.soundPlayer.restartToneA();
              // Each catch scores the level number, so a person caught on level 4 adds 4 points.
              FirescueMidlet.score += FirescueMidlet.levelNumber;
              e.visible = false;
              this.enemyLayer.remove(e.sprite);
              spawnBurst(e.centerX, e.centerY);
              this.targetLeft -= 1;
              if (this.targetLeft == 0) {
                showMessage(FirescueMidlet.msgSuccess, true);
                this.levelDone = true;
                return;
              }
              // Frame 1 shows the player catching; other people in the same pass set frame 0.
              this.player.setFrame(1);
            }
            else this.player.setFrame(0);

            e.animate();
          }
        } else if (e.pose == KIND_BONUS) {
          // Bonuses and objects speed up by one pixel of dy every sixth frame, so they fall faster
          // the longer they are on screen.
          if (e.phase >= 5) {
            e.dy += 1;
            e.phase = 0;
          } else {
            e.phase += 1;
          }
          if (e.centerY >= this.screenH + e.sprite.getHeight()) {
            e.visible = false;
            this.enemyLayer.remove(e.sprite);
          } else if ((e.overlaps(this.player)) || (this.player.overlaps(e))) {
            FirescueMidlet.soundPlayer.playToneC();
            switch (e.animKind) {
            case 0:
              FirescueMidlet.score += 10;
              this.powerTimer = POWER_TIME_MS;
              this.scrollSpeed = 7;
              break;
            case 1:
              this.wideSailTimer = POWER_TIME_MS;
              placePlayer(this.player.centerX, this.player.centerY, true);
              break;
            case 2:
              FirescueMidlet.score += 10;
              if (FirescueMidlet.lives < 5)
                FirescueMidlet.lives += 1;
              break;
            }
            e.visible = false;
            this.enemyLayer.remove(e.sprite);
          } else {
            e.animate();
          }
        } else if (e.pose == KIND_OBJECT) {
          if (e.phase >= 5) {
            e.dy += 1;
            e.phase = 0;
          } else {
            e.phase += 1;
          }

          // An object hitting an edge part stuns the player, one hitting the player scores, and
          // one passing the bottom simply disappears.
          if (e.centerY >= this.screenH + e.sprite.getHeight()) {
            e.visible = false;
            this.enemyLayer.remove(e.sprite); } else {
            // Edges are tested before the player, so an object touching both counts as a hit on
            // the edge.
            if ((e.overlaps(this.leftEdge)) || (this.leftEdge.overlaps(e))) {
              this.splash.setCenter(this.leftEdge.centerX, this.leftEdge.centerY - this.splash.sprite.getHeight());
              this.splash.visible = true;

              FirescueMidlet.soundPlayer.vibrate();

              // Heavier sub-types stun longer: 5, 10 or 20 frames.
              if (e.animKind == 0) this.stunTimer = 5;
              if (e.animKind == 1) this.stunTimer = 10;
              if (e.animKind == 2) this.stunTimer = 20;
              e.visible = false;
              this.enemyLayer.remove(e.sprite);
            }
            else if ((e.overlaps(this.rightEdge)) || (this.rightEdge.overlaps(e))) {
              this.splash.setCenter(this.rightEdge.centerX, this.rightEdge.centerY - this.splash.sprite.getHeight());
              this.splash.visible = true;

              FirescueMidlet.soundPlayer.vibrate();

              if (e.animKind == 0) this.stunTimer = 5;
              if (e.animKind == 1) this.stunTimer = 10;
              if (e.animKind == 2) this.stunTimer = 20;
              e.visible = false;
              this.enemyLayer.remove(e.sprite);
            } else if ((e.overlaps(this.player)) || (this.player.overlaps(e))) {
              if (e.animKind == 0) {
                FirescueMidlet.score += 5;
              }
              if (e.animKind == 1) {
                FirescueMidlet.score += 10;
              }
              if (e.animKind == 2) {
                FirescueMidlet.score += 15;
              }
              spawnBurst(e.centerX, e.centerY);
              e.visible = false;
              this.enemyLayer.remove(e.sprite);
            } else {
              e.animate();
            }
          }
        }
      }
    }
  }

  /**
   * Steps the animation of every live background particle unless a message is showing.
   */
  private void updateParticles()
  {
    if (this.messageActive) return;
    int len = this.particles.length;
    for (int i = 0; i < len; i++) if (this.particles[i].visible) this.particles[i].advanceFrame(); 
  }

  /**
   * Waits while a message shows for any key, then either clears the pause, ends the game and hands
   * control to the menu or score entry, or restarts or advances the level.
   */
  void handleGameOver()
  {
    // Returns at once unless a message is active, so a plain pause is lifted by keyPressed rather
    // than here.
    if (!this.messageActive) return;
    if (this.keys != 0) {
      this.keys = 0;
      // When both a message and a pause are active, the first key only clears them without
      // resetting the level.
      if (this.paused) {
        this.paused = false;
        this.messageActive = false;
        requestRepaint();
        return;
      }
      // Out of lives: switch the menu canvas to its score-wait state and show either name entry or
      // the menu.
      if (FirescueMidlet.lives <= 0) {
        gameMode = MODE_GAME_OVER;
        FirescueMidlet.ready = false;
        FirescueMidlet.gameCanvas.selectedItem = 1;
        FirescueMidlet.gameCanvas.phase = FiremenCanvas.STATE_SCORE_WAIT;
        FirescueMidlet.loadingCanvas = FirescueMidlet.gameCanvas;
        FirescueMidlet.loadProgress = 0;

        // Name entry appears only when the score qualifies for the high-score list.
        if (FirescueMidlet.gameCanvas.qualifiesForScore(FirescueMidlet.score)) {
          NameForm form = new NameForm(FirescueMidlet.score);
          Display.getDisplay(this.midlet).setCurrent(form);
        } else {
          Display.getDisplay(this.midlet).setCurrent(FirescueMidlet.gameCanvas);
        }

        FirescueMidlet.ready = false;
        return;
      }
      // After a success message the midlet moves to the next level before resetLevel reads its
      // parameters.
      if (this.levelDone) {
        this.levelDone = false;
        this.midlet.advanceLevel();
      }
      // Also reached after a life is lost, which replays the same level with a fresh layout.
      resetLevel();
      this.messageActive = false;
      requestRepaint();
    }
  }

  /**
   * Records the time of the last completed game update in the shared lastFrameTime.
   */
  void measureFrameTime() {
    if (lastFrameTime <= 0L) lastFrameTime = System.currentTimeMillis();
    lastFrameTime = System.currentTimeMillis();
  }

  /**
   * Handles the two special keys first, then, unless a message or pause blocks play, updates
   * enemies, particles, bursts and the player in that order.
   */
  final void processFrame()
  {
    // Key code -6 leaves the game: it marks the mode so run stops and hands the display to the
    // menu canvas in its game-end state.
    if (this.lastKey == -6) {
      gameMode = MODE_TO_MENU;
      this.keyHeld = false;
      this.lastKey = 0;
      FirescueMidlet.gameCanvas.selectedItem = 0;
      FirescueMidlet.loadingCanvas = FirescueMidlet.gameCanvas;
      FirescueMidlet.loadProgress = 0;
      FirescueMidlet.gameCanvas.phase = FiremenCanvas.STATE_GAME_END;
      Display.getDisplay(this.midlet).setCurrent(FirescueMidlet.gameCanvas);
      Display.getDisplay(this.midlet).callSerially(FirescueMidlet.gameCanvas);
      return;
    }if (this.lastKey == -7) {
      // Key code -7 toggles pause and consumes the key so the toggle happens once per press.
      this.paused = (!this.paused);
      this.keyHeld = false;
      this.lastKey = 0;
      return;
    }if ((this.messageActive) || (this.paused)) {
      // While blocked, only handleGameOver runs, so nothing moves.
      handleGameOver();
      return;
    }
    // Enemies update before the player, so collisions use the player position from the previous
    // frame.
    updateEnemies();
    updateParticles();
    updateBursts();
    updatePlayer();

    measureFrameTime();
  }

  /**
   * When the canvas is shown while not paused, a new frame is scheduled; the pause flag is cleared
   * either way.
   */
  protected void showNotify() {
    if (!this.paused) waitFrame(0L, 0L);
    this.paused = false;
  }

  /**
   * Pausing here makes the loop skip game updates while the canvas is hidden.
   */
  protected void hideNotify() {
    this.paused = true;
  }

  /**
   * Draws the score at top left and, down the right edge, the target and lives counters plus one
   * icon and second count per active power-up.
   */
  private void drawHud(Graphics g)
  {
    g.drawImage(FirescueMidlet.spriteBank.getFrameImage(15), this.screenW, 0, Graphics.TOP | Graphics.RIGHT);
    g.drawImage(FirescueMidlet.spriteBank.getFrameImage(6), this.screenW, 20, Graphics.TOP | Graphics.RIGHT);

    // Icons stack downward from y 41, 20 pixels per active power-up, so the wide-sail icon sits at
    // 61 when the speed power-up is also active.
    int iconY = 41;
    if (this.powerTimer > 0) {
      g.drawImage(FirescueMidlet.spriteBank.getFrameImage(19), this.screenW, iconY, Graphics.TOP | Graphics.RIGHT);
      this.powerIcon.advanceFrame();
      this.powerIcon.setCenter(this.screenW - 8, iconY);
      this.powerIcon.paint(g);
      iconY += 20;
    }
    if (this.wideSailTimer > 0) {
      g.drawImage(FirescueMidlet.spriteBank.getFrameImage(19), this.screenW, iconY, Graphics.TOP | Graphics.RIGHT);
      this.wideSailIcon.advanceFrame();
      this.wideSailIcon.setCenter(this.screenW - 8, iconY);
      this.wideSailIcon.paint(g);
      iconY += 20;
    }

    int lineY = 41;
    // Values go through drawDigits, so the counters use its image digits rather than a font.
    FirescueMidlet.drawDigits(String.valueOf(FirescueMidlet.score), 0, 0, g);
    FirescueMidlet.drawDigits(String.valueOf(this.targetLeft), this.screenW - 14, 10, g);
    FirescueMidlet.drawDigits(String.valueOf(FirescueMidlet.lives), this.screenW - 12, 29, g);
    if (this.powerTimer > 0) {
      // Remaining time is shown in whole seconds, so a timer of 4999 displays 4.
      FirescueMidlet.drawDigits(String.valueOf(this.powerTimer / 1000), this.screenW - 12, lineY + 8, g);
      lineY += 20;
    }
    if (this.wideSailTimer > 0) {
      FirescueMidlet.drawDigits(String.valueOf(this.wideSailTimer / 1000), this.screenW - 12, lineY + 8, g);
      lineY += 20;
    }
  }
  /**
   * Repaints and waits for paint to finish, so the frame is fully drawn before run measures its
   * time.
   */
  public void requestRepaint() {
    repaint();
    serviceRepaints();
  }
  /**
   * Draws the background, then particles, player body, enemies, bursts and edges in that order,
   * then the HUD and any message or pause text on top.
   */
  public void paint(Graphics g) {
    // The black fill is done once, on the first paint only.
    if (this.needsClear) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenW, this.screenH);
      this.needsClear = false;
    }

    g.setClip(0, 0, this.screenW, this.screenH);

    // The background is drawn at the top left and covers the area under the layers each frame.
    g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);

    this.bgLayer.paint(g, 0, 0);
    this.centerPart.paint(g);
    this.player.paint(g);
    this.enemyLayer.paint(g, 0, 0);
    this.effectLayer.paint(g, 0, 0);
    this.rightEdge.paint(g);
    this.leftEdge.paint(g);

    // The splash stays visible while the stun countdown runs in updatePlayer.
    if (this.splash.visible) {
      this.splash.paint(g);
    }

    g.setClip(0, 0, this.screenW, this.screenH);
    drawHud(g);
    g.setClip(0, 0, this.screenW, this.screenH);

    // Text overlays are drawn last so they sit above the HUD.
    if (this.messageActive) {
      FirescueMidlet.drawButton(g, this.message.toString(), this.screenW, this.screenH, 0, 0, this.messageCentered);
      System.gc();
    }
    if (this.paused) {
      FirescueMidlet.drawTextCentered(FirescueMidlet.msgPaused, this.screenH / 2 + 8, g, this);
      System.gc();
    }
  }
  /**
   * Advances the stun and power-up timers, then moves the four player parts together left or right
   * by scrollSpeed, or by drift when no direction is held.
   */
  private void updatePlayer() {
    if (this.messageActive) return;
    // while the splash shows, movement is held back for stunTimer frames
    if (this.splash.visible) {
      this.splash.advanceFrame();
      if (this.stunTimer > 0) {
        this.stunTimer -= 1;
        return;
      }

      this.splash.visible = false;
    }

    // Once powerTimer is negative with a raised speed, that frame restores the default speed
    // instead of counting down; otherwise the timer keeps falling.
    if ((this.powerTimer < 0) && (this.scrollSpeed != 4)) this.scrollSpeed = DEFAULT_SCROLL; else
      this.powerTimer -= this.frameStep;
    // When the wide-sail time runs out, the player is rebuilt small at the same centre.
    if (this.wideSailTimer > 0) {
      this.wideSailTimer -= this.frameStep;
      if (this.wideSailTimer <= 0) placePlayer(this.player.centerX, this.player.centerY, false);
    }

    // moveDir records 1 for left, 2 for right and 0 for no input; holding both directions counts
    // as no input.
    this.moveDir = 0;
    if (((this.keys & KEY_LEFT) != 0) && ((this.keys & KEY_RIGHT) == 0))
    {
      this.facing = 1;
      // Movement stops once the left edge centre reaches x 0.
      if (this.leftEdge.centerX > 0) {
        this.leftEdge.moveBy(-this.scrollSpeed, 0);
        this.rightEdge.moveBy(-this.scrollSpeed, 0);
        this.centerPart.moveBy(-this.scrollSpeed, 0);

        this.player.moveBy(-this.scrollSpeed, 0);
        // Moving left builds drift by one per frame down to minus scrollSpeed plus one.
        if ((this.drift > -1 * this.scrollSpeed) && 
          (this.canDrift)) this.drift -= 1;
        // The three parts use matched four-step tables so their animations stay in phase.
        if (this.animFrame > 3) this.animFrame = 0;
        this.leftEdge.setFrame(Actor.LEFT_MOVE_LEFT_EDGE[this.animFrame]);
        this.rightEdge.setFrame(Actor.LEFT_MOVE_RIGHT_EDGE[this.animFrame]);
        this.centerPart.setFrame(Actor.LEFT_MOVE_CENTER[this.animFrame]);
        this.animFrame += 1;
      }
      this.moveDir = 1;
    }
    else if (((this.keys & KEY_RIGHT) != 0) && ((this.keys & KEY_LEFT) == 0))
    {
      this.facing = 0;
      // The right limit subtracts scrollSpeed so one more step cannot carry the right edge past
      // the screen.
      if (this.rightEdge.centerX < this.screenW - 1 - this.scrollSpeed) {
        this.leftEdge.moveBy(this.scrollSpeed, 0);
        this.rightEdge.moveBy(this.scrollSpeed, 0);
        this.centerPart.moveBy(this.scrollSpeed, 0);

        this.player.moveBy(this.scrollSpeed, 0);
        // Moving right builds drift by two per frame while below scrollSpeed, so from 0 at speed 4
        // it reaches 4 in two frames.
        if ((this.drift < this.scrollSpeed) && 
          (this.canDrift)) this.drift += 2;
        if (this.animFrame > 3) this.animFrame = 0;
        this.leftEdge.setFrame(Actor.RIGHT_MOVE_LEFT_EDGE[this.animFrame]);
        this.rightEdge.setFrame(Actor.RIGHT_MOVE_RIGHT_EDGE[this.animFrame]);
        this.centerPart.setFrame(Actor.RIGHT_MOVE_CENTER[this.animFrame]);
        this.animFrame += 1;
      }
      this.moveDir = 2;
    } else if (this.canDrift)
    {
      // With no input on a drift level the whole group keeps sliding by drift; from 4 it moves 4,
      // 3, 2 and 1 pixels before stopping.
      this.leftEdge.moveBy(this.drift, 0);
      this.rightEdge.moveBy(this.drift, 0);
      this.centerPart.moveBy(this.drift, 0);

      this.player.moveBy(this.drift, 0);

      // Drift steps one toward zero per idle frame from either side.
      if (this.drift > 0) this.drift -= 1; else
        if (this.drift < 0) this.drift += 1;
    }
  }
}
