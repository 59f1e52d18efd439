/*
 * Chooses menu item 5 on the shared headless phone, waits until the MIDlet instance clears, then
 * checks phase 13 and that the sound player and sprite bank are released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitFromTheMenuStopsThePlayersAndEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.choose(5);
        Phone.waitFor(() -> Phone.get("FirescueMidlet", "instance") == null);
        assertEquals(13, Phone.get("FiremenCanvas", "phase"));
        assertNull(Phone.get("FirescueMidlet", "soundPlayer"));
        assertNull(Phone.get("FirescueMidlet", "spriteBank"));
    }
}
