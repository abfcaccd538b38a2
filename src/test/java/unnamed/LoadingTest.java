/*
 * Drives New game, skips the story with right soft, and then reads loading screen 22 while the
 * loader runs. It checks the label position, the map-1 name and one of the loader's hint strings.
 * It then waits for screen 20 and control, and checks map 1, the hero at (240, 200) and the label
 * gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void theLoadingScreenNamesMapOneAndShowsAHintThenTheLoaderOpensTheWorld() {
        Midlet.toMainMenu();
        Midlet.press(Midlet.FIRE);
        Midlet.waitForScreen(15, 5000);
        Midlet.press(Midlet.RIGHT_SOFT);

        // The loading screen lasts while the Loader runs: read it as soon as it shows.
        String shown = null;
        long end = System.currentTimeMillis() + 5000;
        // The loop busy-polls with no sleep so that the brief screen is not missed. If the label
        // never shows within 5 s, shown stays null and the assertNotNull below fails.
        while (shown == null && System.currentTimeMillis() < end) {
            if (Midlet.screen() == 22) {
                java.util.List<Screen.Text> texts = Screen.read();
                for (Screen.Text t : texts) {
                    if (t.text.equals("Đi tới ")) {
                        // With the 240-wide device set in Midlet.start, x must fall in 0..119.
                        assertTrue("on screen: " + t, t.x >= 0 && t.x < 120);
                        shown = texts.toString();
                    }
                }
            }
        }
        assertNotNull("the loading screen", shown);
        assertTrue(shown, shown.contains("Làng Dương Gia"));
        String[] hints = (String[]) Midlet.get("unnamed.GameDataLoader", "hintStrings");
        boolean hint = false;
        for (String h : hints) {
            // The first ten characters of each hint are matched, and any single match is enough.
            hint |= shown.contains(h.substring(0, 10));
        }
        assertTrue(shown, hint);

        // The Loader ends in the world; the map script puts the hero at the start and opens it.
        Midlet.waitForScreen(20, 5000);
        NewGame.waitForControl();
        assertEquals(1, Midlet.get(NewGame.map(), "mapId"));
        assertEquals(240, NewGame.heroX());
        assertEquals(200, NewGame.heroY());
        assertFalse(Screen.all().contains("Đi tới"));
    }
}
