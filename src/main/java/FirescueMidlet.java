/*
 * Acts as the MIDlet entry point and holds the game's shared static state. Construction loads the
 * sprite sheet and starts music, startApp shows the FiremenCanvas, and destroyApp saves the game,
 * stops sound and unloads sprites. The level methods derive everything from levelNumber:
 * getLevelPoints and isDriftLevel map it onto one of three layouts that repeat every nine levels,
 * and the interval methods turn it into random timings. The text helpers draw strings from a
 * proportional bitmap font in sprite frame 5 and digits from frame 7, each by clipping to one
 * glyph cell and shifting the sheet beneath it.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FirescueMidlet extends MIDlet {

    static FirescueMidlet instance;
    /**
     * Sets the glyph order of the font: index / 13 is the sheet row and index % 13 the column,
     * matching charWidths. There are only lowercase letters, so uppercase letters and spaces fall
     * back to a 3-pixel gap.
     */
    static final String fontChars = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789";
    static final String digits = "0123456789";
    static final String storeSettings = "A";
    static final String storeScores = "B";
    static final String storeSavedGame = "C";
    static final int anchorTopLeft = 20;
    static final int cellSize = 40;
    static final int gridStep = 36;
    /**
     * Serves both as the number of levels per layout and as the number of layouts in the cycle.
     */
    static final int levelKindCount = 3;
    static final int rowCount = 17;
    static final int modeMenu = 0;
    static final int modeGame = 1;
    static final int modeSettings = 2;
    static final int modeHelp = 3;
    static final int modeScores = 4;
    static final int stateCount = 3;
    static final String gameTitle = "Firescue";
    static SpriteBank spriteBank;
    static final Random random = new Random();
    static int loadProgress = 0;
    static int loadTotal = 1;
    static Image spriteSheet;
    static FiremenCanvas loadingCanvas;
    static FiremenCanvas gameCanvas;
    static GameCanvas gameScreen;
    static SoundPlayer soundPlayer;
    static boolean ready;
    static boolean busy;
    static boolean savedGameExists;
    static int lives;
    static int score;
    static int levelNumber;
    static int loadedBackground;
    static int loadedLayout;
    static Image loadedImage;
    static Point[] levelPoints;
    static final String appTitle = "Firescue";
    static final String languageCode = "en";
    static final String msgWaitPlease = "wait please...";
    static final String labelContinue = "continue";
    static final String labelNewGame = "new game";
    static final String labelSettings = "settings";
    static final String labelInstructions = "instructions";
    static final String labelLegend = "legend";
    static final String labelExit = "exit";
    static final String labelBack = "back";
    static final String labelSend = "send";
    static final String msgSending = "sending...";
    static final String msgScoreSent = "Score sent successfully";
    static final String msgScoreFailed = "Score send failed!";
    static final String labelTopScore = "top score";
    static final String msgSuccess = "success!";
    static final String msgLifeLost = "life lost!";
    static final String msgGameOver = "game over!";
    static final String msgPaused = "paused";
    static final String msgPressAnyKey = "press any key";
    static final String msgPressFireKey = "press fire key";
    static final String labelVibration = "vibration";
    static final String labelMusic = "music";
    static final String labelMusicVolume = "music vol.";
    static final String labelSounds = "sounds";
    static final String labelSoundsVolume = "sounds vol.";
    static final String labelSave = "save";
    static final String labelOn = "on";
    static final String labelOff = "off";
    static final String labelEnterName = "Enter name";
    static final String bonusExtraLife = "extra life";
    static final String bonusWideSail = "wide sail";
    static final String bonusFasterMoves = "faster moves";
    static final String helpText = "control firemen moves with cursor keys. your task is to catch all people jumping out of windows in current level. number of people you need to catch in each level is displayed on right side of screen. below this information is displayed number of your lives. also common objects as tv or stereo can be falling out of windows. if you catch them your score will raise. but beware of falling them on firemen heads which will cause them to react slower. there are also premium objects which can help you in your task. you can get wider sail, faster moves or extra lives. prepare yourself! fire is on!";
    static final int cellHeight = 12;
    static final int gridColumns = 3;
    /**
     * Pixel width of each glyph, in four rows of 13 in fontChars order. Text advances by width -
     * 1, so neighbouring glyphs share one column.
     */
    static final int[][] charWidths = {
        {8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 12},
        {8, 8, 8, 8, 8, 8, 8, 8, 8, 12, 8, 8, 8},
        {5, 7, 8, 13, 7, 4, 7, 4, 9, 4, 4, 6, 7},
        {6, 8, 7, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8}
    };
    static final String vendorName = "nokia";
    static final int screenWidth = 176;
    static final int screenHeight = 208;
    /**
     * Scratch corner arrays, rewritten on every fillShadowRect call.
     */
    private static int[] fillXs = new int[4];
    private static int[] fillYs = new int[4];

    public FirescueMidlet() throws Exception {
        instance = this;
        try {
            // A missing or unreadable sheet leaves spriteSheet null instead of failing
            // construction.
            spriteSheet = Image.createImage("/x.png");
        } catch (Exception ex) {
            spriteSheet = null;
        }
        soundPlayer = new SoundPlayer();
        soundPlayer.playMusicLoop();
        ready = false;
        // -1 matches no background index, so the first getBackground call loads an image.
        loadedBackground = -1;
        gameCanvas = new FiremenCanvas();
        gameCanvas.loadSettings();
    }

    void advanceLevel() {
        ++levelNumber;
    }

    int getMaxPause() {
        return 90000;
    }

    int getSpawnDelay() {
        return 45;
    }

    void clearPoints() {
        if (levelPoints != null) {
            for (int i = 0; i < levelPoints.length; ++i) {
                levelPoints[i] = null;
            }
            levelPoints = null;
            loadedLayout = -1;
            System.gc();
        }
    }

    Point[] getLevelPoints() {
        // Levels 1-3 map to layout 1, 4-6 to layout 2 and 7-9 to layout 3, and level 10 starts
        // layout 1 again; level 5 gives (4 / 3) % 3 + 1 = 2.
        int level = ((levelNumber - 1) / levelKindCount) % levelKindCount + 1;
        // The layout last built is kept until clearPoints drops it.
        if (loadedLayout == level) {
            return levelPoints;
        }
        // Clearing sets the old array's entries to null, so an array a caller kept from an earlier
        // call is emptied.
        clearPoints();
        loadedLayout = level;
        switch (level) {
            case 1:
                levelPoints = new Point[10];
                levelPoints[0] = new Point(41, 37);
                levelPoints[1] = new Point(82, 33);
                levelPoints[2] = new Point(125, 42);
                levelPoints[3] = new Point(45, 75);
                levelPoints[4] = new Point(81, 74);
                levelPoints[5] = new Point(120, 75);
                levelPoints[6] = new Point(50, 114);
                levelPoints[7] = new Point(80, 114);
                levelPoints[8] = new Point(115, 114);
                levelPoints[9] = new Point(76, 161);
                break;
            case 2:
                levelPoints = new Point[17];
                levelPoints[0] = new Point(34, 43);
                levelPoints[1] = new Point(66, 39);
                levelPoints[2] = new Point(98, 39);
                levelPoints[3] = new Point(134, 40);
                levelPoints[4] = new Point(34, 86);
                levelPoints[5] = new Point(65, 83);
                levelPoints[6] = new Point(95, 84);
                levelPoints[7] = new Point(127, 87);
                levelPoints[8] = new Point(37, 126);
                levelPoints[9] = new Point(63, 123);
                levelPoints[10] = new Point(94, 124);
                levelPoints[11] = new Point(124, 125);
                levelPoints[12] = new Point(30, 164);
                levelPoints[13] = new Point(43, 164);
                levelPoints[14] = new Point(74, 164);
                levelPoints[15] = new Point(112, 163);
                levelPoints[16] = new Point(126, 164);
                break;
            case 3:
                levelPoints = new Point[13];
                levelPoints[0] = new Point(61, 51);
                levelPoints[1] = new Point(90, 50);
                levelPoints[2] = new Point(117, 51);
                levelPoints[3] = new Point(36, 84);
                levelPoints[4] = new Point(61, 84);
                levelPoints[5] = new Point(89, 84);
                levelPoints[6] = new Point(117, 84);
                levelPoints[7] = new Point(35, 122);
                levelPoints[8] = new Point(63, 118);
                levelPoints[9] = new Point(88, 117);
                levelPoints[10] = new Point(117, 118);
                levelPoints[11] = new Point(42, 154);
                levelPoints[12] = new Point(121, 154);
                break;
            // A layout number outside 1 to 3 builds no points, so the method returns null.
            default:
                break;
        }
        return levelPoints;
    }

    int getLevelScore() {
        return levelNumber * 5;
    }

    int getFallInterval() {
        // Base delay: 300, plus 50 per level below 10 on levels 1-3, minus 5 per level from level
        // 10. The cap makes it at most 100, so level 2 gives 700, capped to 100, and level 80
        // gives -100.
        int interval = 300
                + (levelNumber <= 3 ? (10 - levelNumber) * 50 : 0)
                - (levelNumber > 9 ? levelNumber * 5 : 0);
        if (interval > 100) {
            interval = 100;
        }
        // Adds a random value below 1500 minus a random amount under levelNumber * 10. levelNumber
        // must be at least 1, because randomInt(0) divides by zero.
        return randomInt(1500 - randomInt(levelNumber * 10)) + interval;
    }

    int getRespawnInterval() {
        // Levels 1-3 return the fixed 65535 in place of a random time.
        if (levelNumber <= 3) {
            return 65535;
        }
        // Levels 4-9 add 120 for each level below 16, so level 4 adds 1440 for a base of 3440;
        // from level 10 the base is 2000.
        int extra = levelNumber <= 9 ? (16 - levelNumber) * 120 : 0;
        return randomInt(5000 - randomInt(levelNumber * 10)) + (2000 + extra);
    }

    int getRandomInterval() {
        int interval = 65535;
        if (levelNumber > 3) {
            // Level 5 gives a value below 15000 plus one below 7500.
            interval = randomInt(15000) + randomInt(levelNumber * 1500);
        }
        return interval;
    }

    boolean isDriftLevel() {
        // Uses the same layout formula as getLevelPoints; only layout 3 (levels 7-9, 16-18 and so
        // on) returns true.
        switch ((levelNumber - 1) / levelKindCount % levelKindCount + 1) {
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return true;
            default:
                return false;
        }
    }

    void clearImageCache() {
        loadedBackground = -1;
        loadedImage = null;
        System.gc();
    }

    /**
     * Keeps one background in memory. An index other than 0, 1 or 2, or a failed load, leaves
     * loadedImage null while loadedBackground is still set, so later calls with that index return
     * null without trying again.
     */
    Image getBackground(int index) {
        if (loadedBackground != index) {
            clearImageCache();
            try {
                if (index == 0) {
                    loadedImage = Image.createImage("/b0.png");
                } else if (index == 1) {
                    loadedImage = Image.createImage("/b1.png");
                } else if (index == 2) {
                    loadedImage = Image.createImage("/b2.png");
                }
            } catch (Exception ex) {
            }
            loadedBackground = index;
        }
        return loadedImage;
    }

    public void startApp() {
        // Queues gameCanvas to run on the UI thread, then makes it the current screen.
        Display.getDisplay(instance).callSerially(gameCanvas);
        Display.getDisplay(instance).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean force) {
        if (gameScreen != null) {
            // Saves an active game before the sound and sprite resources are released.
            gameScreen.saveGame(true);
        }
        soundPlayer.stopPlayers();
        soundPlayer = null;
        spriteBank.unload();
        spriteBank = null;
        gameCanvas = null;
        gameScreen = null;
        loadedImage = null;
        System.gc();
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    static void fillShadowRect(Graphics graphics, int x, int y, int width, int height, int color) {
        // Saves the caller's clip so it can be restored once the fill, clipped to the rectangle,
        // is done.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        fillXs[0] = x;
        fillXs[1] = x + width;
        fillXs[2] = x + width;
        fillXs[3] = x;
        fillYs[0] = y;
        fillYs[1] = y;
        fillYs[2] = y + height;
        fillYs[3] = y + height;
        // color carries an alpha channel, so the Nokia API draws it translucent
        DirectUtils.getDirectGraphics(graphics).fillPolygon(fillXs, 0, fillYs, 0, 4, color);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * % keeps the sign of nextInt, so results fall strictly between -bound and bound.
     */
    static final int randomSigned(int bound) {
        return random.nextInt() % bound;
    }

    static final int randomInt(int bound) {
        // For a positive bound the result lies in 0 to bound - 1; a bound of 0 throws
        // ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }

    static final byte randomByte(int bound) {
        // Has the same range as randomInt but is narrowed to a byte, so values above 127 wrap to
        // negative.
        return (byte) Math.abs(randomSigned(bound));
    }

    static void drawButton(Graphics graphics, String text, int areaWidth, int areaHeight, int offsetX, int offsetY, boolean selected) {
        // The button is the measured width + 35 wide and 25 tall, centred in the area and then
        // shifted by the offsets. Text 40 wide in a 176-wide area gives a width of 75 and x = (176
        // - 75) / 2 = 50.
        int textWidth = measureText(text);
        textWidth += 10;
        int buttonX = (areaWidth - (textWidth + 25)) / 2 + offsetX;
        int buttonY = (areaHeight - 25) / 2 + offsetY;
        // The shadow has the button's size, sits 4 pixels right and down, and is drawn first so
        // the button covers most of it.
        fillShadowRect(graphics, buttonX + 4, buttonY + 4, textWidth + 25, 25, 1429418803);
        graphics.setColor(16776153);
        graphics.fillRoundRect(buttonX, buttonY, textWidth + 25, 25, 7, 7);
        graphics.setColor(16777215);
        graphics.setColor(0);
        graphics.drawRoundRect(buttonX, buttonY, textWidth + 25, 25, 7, 7);
        // Frame 27 marks the selected button and frame 26 the others; the icon's bottom is aligned
        // with the button's bottom edge.
        Image image = selected ? spriteBank.getFrameImage(27) : spriteBank.getFrameImage(26);
        graphics.drawImage(image, buttonX, buttonY + 25 - image.getHeight(), anchorTopLeft);
        drawText(text, buttonX + 31, buttonY + 7, graphics);
        System.gc();
    }

    static final int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            // Unknown characters add 3 pixels and known ones add their width minus one, so "ab"
            // measures 7 + 7 = 14.
            int indexOf = fontChars.indexOf(text.charAt(i));
            if (indexOf < 0) {
                width += 3;
            } else {
                width += charWidths[indexOf / 13][indexOf % 13] - 1;
            }
        }
        return width;
    }

    static final void drawTextCentered(String text, int y, Graphics graphics, Canvas canvas) {
        drawText(text, (canvas.getWidth() - measureText(text)) / 2, y, graphics);
    }

    static final void drawTextLeft(String text, int y, Graphics graphics, Canvas canvas) {
        drawText(text, 3, y, graphics);
    }

    static final void drawTextRight(String text, int y, Graphics graphics, Canvas canvas) {
        drawText(text, canvas.getWidth() - measureText(text) - 3, y, graphics);
    }

    /**
     * Draws each glyph by clipping to its cell and placing the whole sheet so that the glyph lands
     * at x. On return, the clip is still set to the last glyph's cell.
     */
    static final void drawText(String text, int x, int y, Graphics graphics) {
        Image image = spriteBank.getFrameImage(5);
        for (int i = 0; i < text.length(); ++i) {
            int indexOf = fontChars.indexOf(text.charAt(i));
            if (indexOf < 0) {
                x += 3;
            } else {
                // the font sheet holds 13 glyphs per 12-pixel row
                int row = indexOf / 13;
                int col = indexOf % 13;
                graphics.setClip(x, y, charWidths[row][col], 12);
                // Sums the widths of earlier glyphs in the row to find the glyph's position in the
                // sheet: 'c' (row 0, column 2) sits at 8 + 8 = 16, so the sheet is drawn at x -
                // 16.
                int offset = 0;
                for (int j = 0; j < col; ++j) {
                    offset += charWidths[row][j];
                }
                // Shifting the sheet up by row * 12 brings the glyph's row to y; '!' is in row 2,
                // so the sheet is drawn 24 pixels higher.
                graphics.drawImage(image, x - offset, y - row * 12, anchorTopLeft);
                x += charWidths[row][col] - 1;
            }
        }
    }

    /**
     * Digits come from a strip of fixed 6-by-7 cells in frame 7, so digit d starts at d * 6; any
     * other character advances 3 pixels.
     */
    static final void drawDigits(String text, int x, int y, Graphics graphics) {
        Image image = spriteBank.getFrameImage(7);
        for (int i = 0; i < text.length(); ++i) {
            int indexOf = digits.indexOf(text.charAt(i));
            if (indexOf < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y, 6, 7);
                graphics.drawImage(image, x - 6 * indexOf, y, anchorTopLeft);
                x += 6;
            }
        }
    }
}
