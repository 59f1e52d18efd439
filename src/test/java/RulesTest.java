/*
 * Tests drive the running game through the Phone helper, started once for the whole class, so
 * every test shares one midlet and first sets the fields it reads, such as levelNumber. Each test
 * then calls game methods by name and checks the results. The results checked are level layouts
 * and intervals, the score table's sort, trim and save round trip, rectangle and actor collisions,
 * and the fallback when a saved game cannot be read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game's jobs rest on: levels, the score table, collisions and the saved game.
 */
public class RulesTest {

    /**
     * Runs once before all tests, so state one test leaves in the midlet, such as lives, is still
     * there for the next.
     */
    @BeforeClass
    public static void startThePhone() throws Exception {
        Phone.start();
    }

    /**
     * Sets the midlet's levelNumber and then calls the named rule on the midlet, so each rule is
     * read for that level; the boxed result is returned as is.
     */
    static Object level(int number, String rule) throws Exception {
        Phone.set("FirescueMidlet", "levelNumber", number);
        return Phone.call(Phone.midlet, rule);
    }

    @Test
    public void levelLayoutsRepeatInThreeLevelBlocksAndOnlyTheThirdIsABonusLevel() throws Exception {
        // Expected point counts for levels 1 to 10: three levels of 10, three of 17, three of 13,
        // then 10 again at level 10, so the blocks of three repeat.
        int[] layoutSizes = {10, 10, 10, 17, 17, 17, 13, 13, 13, 10};
        for (int number = 1; number <= layoutSizes.length; number++) {
            assertEquals("level " + number, layoutSizes[number - 1], ((Object[]) level(number, "getLevelPoints")).length);
            // The expected answer is true only for levels 7, 8 and 9, the third block.
            assertEquals("level " + number, number >= 7 && number <= 9, level(number, "isDriftLevel"));
        }
        assertEquals(20, level(4, "getLevelScore"));
        // Loads level 4's 17-point layout and calls getBackground with 1 before level 1 is read
        // again, so the check below sees whether that call disturbs the layout.
        level(4, "getLevelPoints");
        Phone.call(Phone.midlet, "getBackground", 1);
        assertEquals("a background of the same number leaves the layout as it is", 10, ((Object[]) level(1, "getLevelPoints")).length);
    }

    @Test
    public void intervalsGrowShorterAndRandomFromLevelFour() throws Exception {
        // The intervals are random, so fifty draws are taken and every one must land in its range.
        for (int i = 0; i < 50; i++) {
            int fall = (Integer) level(1, "getFallInterval");
            assertTrue(fall >= 100 && fall < 1600);
            // Up to level 3 the respawn and random intervals are the fixed 65535 rather than
            // drawn.
            assertEquals(65535, level(3, "getRespawnInterval"));
            assertEquals(65535, level(3, "getRandomInterval"));
            int respawn = (Integer) level(4, "getRespawnInterval");
            // From level 4 the respawn interval is a base of 3440 plus a random part below 5000,
            // so it lies in [3440, 8440).
            assertTrue(respawn >= 3440 && respawn < 3440 + 5000);
            int random = (Integer) level(4, "getRandomInterval");
            assertTrue(random >= 0 && random < 15000 + 6000);
        }
    }

    @Test
    public void scoreTableSortsDescendingKeepsNamesWithScoresAndTrimsToFive() throws Exception {
        // The midlet's gameCanvas field holds the score table methods used here.
        Object table = Phone.get("FirescueMidlet", "gameCanvas");
        Vector<Object> scores = new Vector<Object>();
        Vector<Object> names = new Vector<Object>();
        // Seven entries, two more than the table keeps, with 90 given twice to check that ties are
        // both kept.
        int[] values = {30, 90, 10, 70, 50, 90, 20};
        for (int i = 0; i < values.length; i++) {
            scores.addElement(values[i]);
            // Each name carries its score and index, such as "n90_1", so after the sort a name can
            // be checked to have moved with its score.
            names.addElement("n" + values[i] + "_" + i);
        }
        Phone.call(table, "sortAndTrimScores", scores, names);
        // Descending order with both 90s kept; the two lowest, 20 and 10, are dropped.
        assertArrayEquals(new Object[] {90, 90, 70, 50, 30}, scores.toArray());
        assertEquals(5, names.size());
        for (int i = 0; i < 5; i++) {
            // Checking only the score prefix lets the two 90 entries pass in either order.
            assertTrue(names.elementAt(i).toString().startsWith("n" + scores.elementAt(i) + "_"));
        }
    }

    @Test
    public void scoreTableQualifiesFromItsLowestScoreAndSurvivesARestart() throws Exception {
        Object table = Phone.get("FirescueMidlet", "gameCanvas");
        Phone.call(table, "resetScores");
        // A score equal to the table's lowest after a reset, 50, qualifies; 49 does not.
        assertTrue((Boolean) Phone.call(table, "qualifiesForScore", 50));
        assertFalse((Boolean) Phone.call(table, "qualifiesForScore", 49));
        // Bob's entry goes through sort, save, clear and load, so the checks below read it back
        // from storage rather than from memory.
        Phone.call(table, "addScore", "bob", 120);
        Phone.call(table, "sortScores");
        Phone.call(table, "saveScores");
        Phone.call(table, "clearScores");
        Phone.call(table, "loadScores");
        assertEquals(5, ((Vector<?>) Phone.get(table, "itemNames")).size());
        // Bob at index 3 with his 120, and 100 after him, shows that names and scores were saved
        // and read back together and in descending order.
        assertEquals("bob", Phone.call(table, "getScoreName", 3));
        assertEquals(120, Phone.call(table, "getScoreValue", 3));
        assertEquals(100, Phone.call(table, "getScoreValue", 4));
    }

    @Test
    public void rectanglesMeetWhenACornerOrTheCentreOfTheOtherIsInside() {
        Rect box = new Rect(0, 0, 10, 10);
        assertTrue("corner on the edge", box.intersects(new Rect(10, 10, 20, 20)));
        // Taking the numbers as left, top, right and bottom, as these asserts bear out, none of
        // this rectangle's corners lies in the box but its centre (5, 5) does.
        assertTrue("centre inside", box.intersects(new Rect(-10, 2, 20, 8)));
        assertFalse(box.intersects(new Rect(11, 0, 20, 10)));
        // A rectangle that covers the whole box still counts as apart, so covering the box is not
        // enough to meet it.
        assertFalse("a larger one whose corners and centre lie outside", box.intersects(new Rect(-5, -5, 30, 30)));
    }

    @Test
    public void actorsCollideByTheirHitBoxesOffsetFromTheirCorners() {
        Actor sail = new Actor();
        sail.left = 50;
        sail.top = 100;
        sail.setBox(0, 0, 24, 8);
        Actor person = new Actor();
        person.left = 40;
        person.top = 80;
        // Sail box: x 50 to 74, y 100 to 108. Person box: offset 5 gives x 45 to 51, y 80 to 104.
        // The two share x 50 to 51 and y 100 to 104.
        person.setBox(5, 0, 6, 24);
        assertTrue(person.overlaps(sail));
        // Now the box runs x 75 to 81, past the sail's 74, though the corner at 70 alone would
        // still lie over the sail.
        person.left = 70;
        assertFalse("the box offset leaves it beside the sail", person.overlaps(sail));
    }

    @Test
    public void aReleasedSpriteLeavesTheOthersColliding() {
        // A 16 by 9 sheet holds two 8 by 9 frames.
        Image sheet = Image.createImage(16, 9);
        AnimatedSprite fireman = new AnimatedSprite(sheet, 8, 9);
        AnimatedSprite other = new AnimatedSprite(sheet, 8, 9);
        // A third sprite on the same sheet is released at once; the two kept sprites must still
        // collide afterwards.
        new AnimatedSprite(sheet, 8, 9).release();
        assertTrue(fireman.collidesWith(other));
    }

    @Test
    public void continueWithoutAReadableSaveStartsAtLevelOne() throws Exception {
        // Flags a saved game so the menu offers to continue, though no readable save is present.
        Phone.set("FirescueMidlet", "savedGameExists", true);
        Phone.choose(0);
        Phone.waitFor(() -> Phone.current().getClass().getName().equals("GameCanvas"));
        // With no save to read, the game falls back to a fresh start: level 1 with 3 lives.
        assertEquals(1, Phone.get("FirescueMidlet", "levelNumber"));
        assertEquals(3, Phone.get("FirescueMidlet", "lives"));
        // Leaving the game with the left soft key must bring the canvas back to phase 6, the phase
        // StartUpTest finds once the menu is reached.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.get("FiremenCanvas", "phase").equals(6));
    }
}
