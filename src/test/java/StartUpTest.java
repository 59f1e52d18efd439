/*
 * Starts the game and checks that the sprite bank holds 28 frames, each with its image loaded,
 * that loadProgress reached loadTotal, and that the canvas is in phase 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void loadsEveryFrameAndReachesTheMenu() throws Exception {
        Phone.start();
        Object bank = Phone.get("FirescueMidlet", "spriteBank");
        Object[] frames = (Object[]) Phone.get(bank, "frames");
        assertEquals(28, frames.length);
        for (int i = 0; i < frames.length; i++) {
            assertNotNull("frame " + i, Phone.get(frames[i], "image"));
        }
        assertEquals(Phone.get("FirescueMidlet", "loadTotal"), Phone.get("FirescueMidlet", "loadProgress"));
        assertEquals(6, Phone.get("FiremenCanvas", "phase"));
    }
}
