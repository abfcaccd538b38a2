package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Menu tab 4, Exit: the main loop ends and the MIDlet with it. */
public class MenuExitTest {

    @Test
    public void exitInTheSystemTabEndsTheGame() {
        InGameMenu.inWorld();
        InGameMenu.enter(4);
        // Item 4 of the system tab is Exit.
        InGameMenu.moveTo(4, Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        // The MIDlet has ended once MainMidlet.instance is null. gameState is checked next, after
        // the wait.
        Midlet.waitFor("the MIDlet to end", () -> Midlet.get("base.MainMidlet", "instance") == null, 5000);
        assertNull(Midlet.get("base.MainMidlet", "gameState"));
    }
}
