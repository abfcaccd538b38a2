/*
 * From the main menu, up then Fire chooses exit; the test passes once MainMidlet's static instance
 * and gameState are both null.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMainLoopAndTheMidlet() {
        Midlet.toMainMenu();
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the MIDlet to end", () -> Midlet.get("base.MainMidlet", "instance") == null, 5000);
        assertNull(Midlet.get("base.MainMidlet", "gameState"));
    }
}
