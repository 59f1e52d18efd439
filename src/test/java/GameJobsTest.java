/*
 * Drives the game through key presses on one headless MIDlet that Phone starts once and every test
 * shares. Tests run in name order, g02 to g11; each starts at the menu and must leave the MIDlet
 * there, with savedGameExists false, for the next. Helpers reach fields by reflection to shorten
 * play: they set lives, score and level, spawn falling people and place them on or below the sail,
 * then wait for the game's messages and screens. Saves, scores and settings are checked through
 * record stores C and B and a settings reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, each from the menu as a user runs it, in one running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    /**
     * The menu's phase value, the same one Phone.start waits for after the intro.
     */
    static final int MENU = 6;

    /**
     * Phone.start returns at once after the first call, so this only waits for the menu, and times
     * out after 10 seconds if the previous test left the game elsewhere.
     */
    @Before
    public void atTheMenu() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.get("FiremenCanvas", "phase").equals(MENU));
    }

    /**
     * The canvas is matched by class name because it comes from the MIDlet's class loader and is
     * reached only by reflection.
     */
    static Object newGame() throws Exception {
        Phone.choose(1);
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("GameCanvas"));
        return Phone.current();
    }

    static void leaveGame() throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.get("FiremenCanvas", "phase").equals(MENU));
    }

    /** Drops the first falling person of the level onto the sail, or below the screen. */
    static void dropPerson(Object game, boolean onTheSail) throws Exception {
        // Spawns a person of kind 0, then moves the first visible person in pose 0 to the sail's
        // centre for a catch or to y 260 for a miss; if none matches, nothing moves.
        Object player = Phone.get(game, "player");
        Object[] enemies = (Object[]) Phone.get(game, "enemies");
        Phone.call(game, "spawnEnemyOfKind", 0);
        for (Object e : enemies) {
            if ((Boolean) Phone.get(e, "visible") && Phone.get(e, "pose").equals(0)) {
                int x = (Integer) Phone.get(player, "centerX");
                int y = onTheSail ? (Integer) Phone.get(player, "centerY") : 260;
                Phone.call(e, "setCenter", x, y);
                return;
            }
        }
    }

    static String message(Object game) {
        return Phone.get(game, "message").toString();
    }

    /** A new game with one life left and the given score, played until the last person falls. */
    static void playToGameOver(int points) throws Exception {
        // With one life the single miss ends the game, and the score set here becomes the final
        // score that g09 needs to qualify.
        Object game = newGame();
        Phone.set("FirescueMidlet", "lives", 1);
        Phone.set("FirescueMidlet", "score", points);
        dropPerson(game, false);
        Phone.waitFor(() -> "game over!".equals(message(game)));
    }

    static RecordStore store(String name) throws Exception {
        // Opens an existing store only; a missing one throws RecordStoreNotFoundException rather
        // than being created.
        return RecordStore.openRecordStore(name, false);
    }

    @Test
    public void g02MenuSlidesAndKeepsContinueHiddenWithoutASave() throws Exception {
        // Items as these tests use them: 0 continue, 1 new game, 2 settings, 3 instructions, 4 top
        // score, 5 exit.
        assertEquals(1, Phone.get("FiremenCanvas", "selectedItem"));
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.get("FiremenCanvas", "selectedItem"));
        Phone.press(Phone.LEFT);
        assertEquals("the label slides from the item before", 2, Phone.get("FiremenCanvas", "previousItem"));
        Phone.press(Phone.LEFT);
        // Continue is skipped while no save exists, so left from item 1 wraps straight to 5.
        assertEquals("no saved game: left from new game wraps to exit", 5, Phone.get("FiremenCanvas", "selectedItem"));
        Phone.set("FirescueMidlet", "savedGameExists", true);
        Phone.press(Phone.RIGHT);
        assertEquals("with a saved game right from exit reaches continue", 0, Phone.get("FiremenCanvas", "selectedItem"));
        Phone.set("FirescueMidlet", "savedGameExists", false);
        // Hiding continue again and stepping right leaves the selection off item 0 for later
        // tests.
        Phone.press(Phone.RIGHT);
    }

    @Test
    public void g03PlayMovesCatchesMissesAndAdvances() throws Exception {
        Object game = newGame();
        Object player = Phone.get(game, "player");
        int x = (Integer) Phone.get(player, "centerX");
        Phone.hold(Phone.LEFT, 300);
        assertTrue("the sail moves left", (Integer) Phone.get(player, "centerX") < x);

        // With two people left, one catch leaves one and scores one point on level 1.
        Phone.set(game, "targetLeft", 2);
        dropPerson(game, true);
        Phone.waitFor(() -> Phone.get(game, "targetLeft").equals(1));
        assertEquals("a catch on level 1 scores 1", 1, Phone.get("FirescueMidlet", "score"));

        // A miss drops lives to 2, and the message stays until fire is pressed.
        dropPerson(game, false);
        Phone.waitFor(() -> Phone.get("FirescueMidlet", "lives").equals(2));
        assertEquals("life lost!", message(game));
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get(game, "messageActive"));

        // With one person left, the next catch completes the level; after fire the game is on
        // level 2 with 10 to catch.
        Phone.set(game, "targetLeft", 1);
        dropPerson(game, true);
        Phone.waitFor(() -> "success!".equals(message(game)));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.get("FirescueMidlet", "levelNumber"));
        assertEquals(10, Phone.get(game, "targetLeft"));
        leaveGame();
    }

    @Test
    public void g04g05PauseLeaveAndContinueTheLatestSave() throws Exception {
        Object game = newGame();
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) Phone.get(game, "paused"));
        Phone.press(Phone.UP);
        assertFalse((Boolean) Phone.get(game, "paused"));
        leaveGame();

        game = newGame();
        // Level, score, lives, power timer, scroll speed and a falling person are forced, so
        // leaving writes them all into store C.
        Phone.set("FirescueMidlet", "levelNumber", 8);
        Phone.set("FirescueMidlet", "score", 77);
        Phone.set("FirescueMidlet", "lives", 2);
        Phone.set(game, "powerTimer", 5000);
        Phone.set(game, "scrollSpeed", 7);
        Phone.call(game, "spawnEnemyOfKind", 0);
        leaveGame();
        assertTrue(store("C").getNumRecords() > 0);

        // Continue shows only with savedGameExists set; choosing it must restore every saved
        // value, including level 8's 13 windows and its drift.
        Phone.set("FirescueMidlet", "savedGameExists", true);
        Phone.choose(0);
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("GameCanvas"));
        assertEquals(8, Phone.get("FirescueMidlet", "levelNumber"));
        assertEquals(77, Phone.get("FirescueMidlet", "score"));
        assertEquals(2, Phone.get("FirescueMidlet", "lives"));
        assertEquals("the windows of level 8", 13, ((Object[]) Phone.get(Phone.current(), "cells")).length);
        assertTrue("level 8 drifts", (Boolean) Phone.get(Phone.current(), "canDrift"));
        assertEquals("the faster moves go on", 7, Phone.get(Phone.current(), "scrollSpeed"));
        int falling = 0;
        for (Object e : (Object[]) Phone.get(Phone.current(), "enemies")) {
            falling += (Boolean) Phone.get(e, "visible") ? 1 : 0;
        }
        assertTrue("the falling people come back", falling > 0);
        leaveGame();
        Phone.set("FirescueMidlet", "savedGameExists", false);
    }

    @Test
    public void g05GameLeftAtGameOverEndsWhenContinued() throws Exception {
        // A game left at game over is saved that way, so continuing it shows game over again; with
        // score 0, fire goes to the table, phase 10, and a second fire leaves it.
        playToGameOver(0);
        leaveGame();

        Phone.set("FirescueMidlet", "savedGameExists", true);
        Phone.choose(0);
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("GameCanvas"));
        Phone.waitFor(() -> "game over!".equals(message(Phone.current())));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.get("FiremenCanvas", "phase").equals(10));
        Phone.press(Phone.FIRE);
        Phone.set("FirescueMidlet", "savedGameExists", false);
    }

    @Test
    public void g06SettingsChangeAndAreSaved() throws Exception {
        boolean vibration = (Boolean) Phone.get("FiremenCanvas", "vibrationEnabled");
        Phone.choose(2);
        Phone.press(Phone.FIRE);
        assertEquals(!vibration, Phone.get("FiremenCanvas", "vibrationEnabled"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Left on row 3 changes that row before the volume is read, so only the row-4 left is
        // measured, one step of 5.
        Phone.press(Phone.LEFT);
        int volume = (Integer) Phone.get("FiremenCanvas", "soundsVolume");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals(volume - 5, Phone.get("FiremenCanvas", "soundsVolume"));
        // Five ups from row 4 pass row 0 and wrap to row 5, where fire saves and returns to the
        // menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up from the first row wraps to save", 5, Phone.get("FiremenCanvas", "settingsCursor"));
        Phone.press(Phone.FIRE);
        assertEquals(MENU, Phone.get("FiremenCanvas", "phase"));

        // The fields are overwritten and then reloaded, so matching values prove the settings were
        // stored and not just held in memory.
        Phone.set("FiremenCanvas", "vibrationEnabled", vibration);
        Phone.set("FiremenCanvas", "soundsVolume", 0);
        Phone.call("FiremenCanvas", "loadSettings");
        assertEquals(!vibration, Phone.get("FiremenCanvas", "vibrationEnabled"));
        assertEquals(volume - 5, Phone.get("FiremenCanvas", "soundsVolume"));
    }

    @Test
    public void g07InstructionsScrollShowTheLegendAndGoBack() throws Exception {
        Object canvas = Phone.get("FirescueMidlet", "gameCanvas");
        Phone.choose(3);
        Phone.press(Phone.DOWN);
        // One down moves the text 9 up from its top value 5; two ups stop at 5, not 14.
        assertEquals(5 - 9, Phone.get(canvas, "textX"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("never above the top", 5, Phone.get(canvas, "textX"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get(canvas, "showBonusPanel"));
        Phone.press(Phone.FIRE);
        assertEquals(MENU, Phone.get("FiremenCanvas", "phase"));
    }

    @Test
    public void g08TopScoreShowsTheTableAndGoesBack() throws Exception {
        Phone.choose(4);
        assertEquals(10, Phone.get("FiremenCanvas", "phase"));
        assertEquals(5, ((Vector<?>) Phone.get(Phone.get("FirescueMidlet", "gameCanvas"), "itemNames")).size());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MENU, Phone.get("FiremenCanvas", "phase"));
    }

    @Test
    public void g09GameOverWithAQualifyingScoreAsksForTheName() throws Exception {
        // 175 enters the table: fire after game over opens the name form, whose OK command is
        // invoked directly. The name is stored lower case at index 2, and store B holds 5 records.
        playToGameOver(175);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("NameForm"));
        Object form = Phone.current();
        ((TextField) Phone.get(form, "nameField")).setString("Ann");
        Phone.call(form, "commandAction", new Command("OK", Command.OK, 1), form);
        Phone.waitFor(() -> Phone.get("FiremenCanvas", "phase").equals(10));
        Object canvas = Phone.get("FirescueMidlet", "gameCanvas");
        assertEquals("ann", Phone.call(canvas, "getScoreName", 2));
        assertEquals(175, Phone.call(canvas, "getScoreValue", 2));
        assertEquals(5, store("B").getNumRecords());
        Phone.press(Phone.FIRE);
    }

    /** Sends the table; a server that keeps still is closed once the screen is seen to go on. */
    static String sendTheTable(ServerSocket stillServer) throws Exception {
        Phone.choose(4);
        Phone.press(Phone.SOFT_LEFT);
        // A still server accepts the connection but never answers, so the send is still running in
        // phase 12; closing the socket then makes it fail.
        if (stillServer != null) {
            assertEquals("sending, while the screen goes on", 12, Phone.get("FiremenCanvas", "phase"));
            stillServer.close();
        }
        Phone.waitFor(() -> Phone.current() instanceof Alert && Phone.get("FiremenCanvas", "phase").equals(10));
        String said = ((Alert) Phone.current()).getString();
        // Puts the canvas back over the result alert so fire can leave the table.
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) Phone.get("FirescueMidlet", "gameCanvas"));
        Phone.press(Phone.FIRE);
        return said;
    }

    @Test
    public void g10SendScoresReachesTheServerOrSaysItFailed() throws Exception {
        // The server listens on a free port, and the HTTP proxy properties send the game's request
        // there whatever host it names.
        HttpServer server = ScoreServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            assertEquals("Score sent successfully", sendTheTable(null));
            Object table = Phone.get("FirescueMidlet", "gameCanvas");
            assertEquals(5, ScoreServer.received.size());
            // The first upload line is the top entry's name, a space and its score.
            assertEquals(Phone.call(table, "getScoreName", 0) + " " + Phone.call(table, "getScoreValue", 0), ScoreServer.received.elementAt(0));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the proxy port refuses connections and the send reports
        // failure.
        assertEquals("Score send failed!", sendTheTable(null));
        ServerSocket still = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(still.getLocalPort()));
        assertEquals("Score send failed!", sendTheTable(still));
    }

    @Test
    public void g11TonesAndMusicFollowTheSettings() throws Exception {
        Object sounds = Phone.get("FirescueMidlet", "soundPlayer");
        Phone.set("FiremenCanvas", "soundsEnabled", true);
        Phone.call(sounds, "playToneA");
        assertNotNull(Phone.get(sounds, "sound"));
        // releaseSound is called before the sounds-off check, so a null field there comes from the
        // disabled playToneA.
        Phone.call(sounds, "releaseSound");
        Phone.set("FiremenCanvas", "soundsEnabled", false);
        Phone.call(sounds, "playToneA");
        assertNull("no tone with sounds off", Phone.get(sounds, "sound"));

        Phone.set("FiremenCanvas", "musicEnabled", false);
        Phone.call(sounds, "playMusicOnce");
        assertFalse((Boolean) Phone.call(sounds, "isPlaying"));
        // A fresh SoundPlayer is built through its private no-argument constructor, to call
        // setVolume on a player that has never played.
        java.lang.reflect.Constructor<?> made = Phone.type("SoundPlayer").getDeclaredConstructor();
        made.setAccessible(true);
        Phone.call(made.newInstance(), "setVolume", 60);
    }
}
