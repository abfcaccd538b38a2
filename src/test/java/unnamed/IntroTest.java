/*
 * Drives a new game from the main menu into screen 15, where the story runs. It checks the pixel
 * at (120, 100) as page 1 and then page 2 reach step 1 without any key, and checks that right soft
 * skips ahead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest {

    @Test
    public void newGamePlaysTheStoryPagesAndRightSoftSkipsToTheLoadingScreen() {
        Midlet.toMainMenu();
        Midlet.press(Midlet.FIRE);
        Midlet.waitForScreen(15, 5000);
        // The story object is fetched once, and its page and step fields are then read live on
        // each poll.
        Object intro = Midlet.get("unnamed.GameState", "storyScreen");

        // Page 1's picture (sprite 230) fades in above its text, and page 2's (231) follows by itself.
        Midlet.waitFor("page 1 shown", () -> (Integer) Midlet.get(intro, "step") == 1, 3000);
        assertEquals(0, Midlet.get(intro, "page"));
        assertEquals(0x6A4A2A, Screen.rgb(120, 100));
        Midlet.waitFor("page 2 shown", () -> (Integer) Midlet.get(intro, "page") == 1
                && (Integer) Midlet.get(intro, "step") == 1, 10000);
        assertEquals(0x2A4A6A, Screen.rgb(120, 100));

        Midlet.press(Midlet.RIGHT_SOFT);
        // Either id passes, because by the time the poll looks, the short loading screen may
        // already have handed over to the world.
        Midlet.waitFor("the loading screen", () -> Midlet.screen() == 22 || Midlet.screen() == 20, 2000);
    }
}
