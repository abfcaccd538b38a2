/*
 * From the start, left soft on screen 1 sets musicVolume to 1 and creates a MIDI player, and
 * screen 3 follows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MusicTest {

    @Test
    public void answeringYesTurnsTheMusicOnAndTheOpeningFollows() {
        Midlet.start();
        Midlet.waitForScreen(1, 15000);
        Midlet.press(Midlet.LEFT_SOFT);
        assertEquals(1, Midlet.get("unnamed.GameCanvas2", "musicVolume"));
        assertNotNull(Midlet.get("unnamed.GameCanvas2", "midiPlayer"));
        Midlet.waitForScreen(3, 10000);
    }
}
