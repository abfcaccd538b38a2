/*
 * Starts the MIDlet and checks the main menu's cursor: Down from 0 gives 1, and two Ups from 1
 * wrap past 0 to 5, the sixth entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {

    @Test
    public void startReachesTheMainMenuWhoseCursorWrapsOverSixEntries() {
        Midlet.toMainMenu();
        assertEquals(0, Midlet.get("unnamed.GameState", "optionIndex"));
        Midlet.press(Midlet.DOWN);
        assertEquals(1, Midlet.get("unnamed.GameState", "optionIndex"));
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.UP);
        assertEquals(5, Midlet.get("unnamed.GameState", "optionIndex"));
    }
}
