/*
 * Walks through each entry of the title's main menu and back. choose returns to the main menu and
 * moves the cursor down to an entry, and the tests then read GameState, GameDataLoader and
 * GameCanvas2 fields by class name to check each panel's cursor, its limits and what it sets. Each
 * test ends on the title screen (screen 3) or with its panel closed, so the next test's call to
 * choose starts from the same place.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The entries of the main menu, each from the main menu back to it. */
public class TitleMenuTest {
    /**
     * Class names, because Midlet.get reads static fields by class name.
     */
    private static final String STATE = "unnamed.GameState";
    private static final String LOADER = "unnamed.GameDataLoader";

    /** Moves the main menu's cursor to the entry and chooses it. */
    private static void choose(int entry) {
        Midlet.toMainMenu();
        // The entry must lie in 0..5, the range over which TitleTest shows the cursor wrapping;
        // any other value would keep the loop pressing Down forever.
        while ((Integer) Midlet.get(STATE, "optionIndex") != entry) {
            Midlet.press(Midlet.DOWN);
        }
        Midlet.press(Midlet.FIRE);
    }

    @Test
    public void loadListsTheSlotsAndAnEmptySlotStaysPut() {
        choose(1);
        assertNotNull(Midlet.get(STATE, "slotPanel"));
        // The slot cursor opens on slot 1.
        assertEquals(1, Midlet.get(STATE, "slotIndex"));
        Midlet.press(Midlet.DOWN);
        assertEquals(2, Midlet.get(STATE, "slotIndex"));
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.UP);
        // From slot 2, one Up gives 1 and the next wraps to 3, so the three slots wrap at both
        // ends.
        assertEquals(3, Midlet.get(STATE, "slotIndex"));
        // no game is saved: confirming the empty slot keeps the panel open on the title
        Midlet.press(Midlet.FIRE);
        assertNotNull(Midlet.get(STATE, "slotPanel"));
        // Screen 3 is still the title, so the empty slot loaded nothing.
        assertEquals(3, Midlet.screen());
        Midlet.press(Midlet.RIGHT_SOFT);
        assertNull(Midlet.get(STATE, "slotPanel"));
        // Going back resets the slot cursor to 1 for the next opening.
        assertEquals(1, Midlet.get(STATE, "slotIndex"));
    }

    @Test
    public void soundPicksOneOfFiveVolumesWithinBothEnds() {
        choose(2);
        assertNotNull(Midlet.get(STATE, "volumeMenu"));
        assertEquals(0, Midlet.get(STATE, "optionIndex"));
        Midlet.press(Midlet.LEFT);
        // Left at volume 0 stays at 0: this cursor stops at its ends instead of wrapping.
        assertEquals(0, Midlet.get(STATE, "optionIndex"));
        for (int i = 0; i < 6; i++) {
            Midlet.press(Midlet.RIGHT);
        }
        // Six Rights from 0 stop at 4, the fifth and loudest volume.
        assertEquals(4, Midlet.get(STATE, "optionIndex"));
        assertEquals("M\u1ea1nh", ((String[]) Midlet.get(STATE, "volumeNames"))[4]);
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the panel to close", () -> Midlet.get(STATE, "volumeMenu") == null, 3000);
        // Left moved the cursor from 4 to 3, and Fire stores that index as the music volume.
        assertEquals(3, Midlet.get("unnamed.GameCanvas2", "musicVolume"));

        // back leaves the volume as it was
        choose(2);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.RIGHT_SOFT);
        assertNull(Midlet.get(STATE, "volumeMenu"));
        // The Right moved the cursor to 4, but the soft key left without storing it, so the volume
        // is still 3.
        assertEquals(3, Midlet.get("unnamed.GameCanvas2", "musicVolume"));

        // the panel opens on the volume in use; volume 0 stops the music
        choose(2);
        assertEquals(3, Midlet.get(STATE, "optionIndex"));
        for (int i = 0; i < 3; i++) {
            // Three Lefts take the cursor from 3 down to 0.
            Midlet.press(Midlet.LEFT);
        }
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the panel to close", () -> Midlet.get(STATE, "volumeMenu") == null, 3000);
        assertEquals(0, Midlet.get("unnamed.GameCanvas2", "musicVolume"));
        assertNull(Midlet.get("unnamed.GameCanvas2", "midiPlayer"));
    }

    @Test
    public void helpTurnsItsPagesUpToTheLastAndCloses() {
        choose(3);
        assertNotNull(Midlet.get(STATE, "helpMenu"));
        String first = ((String[]) Midlet.get(LOADER, "helpLines"))[0];
        Midlet.waitFor("the first page", () -> Screen.all().contains(first), 2000);
        int last = (Integer) Midlet.get(LOADER, "lastPageIndex");
        assertTrue("the help text fills more than one page", last > 0);
        // This presses Down last + 2 times, one more than needed to reach the last page, to show
        // that the page index stops there.
        for (int i = 0; i <= last + 1; i++) {
            Midlet.press(Midlet.DOWN);
        }
        assertEquals(last, Midlet.get(LOADER, "pageIndex"));
        Midlet.press(Midlet.UP);
        assertEquals(last - 1, Midlet.get(LOADER, "pageIndex"));
        Midlet.press(Midlet.FIRE);
        assertNull(Midlet.get(STATE, "helpMenu"));
        // Closing the help resets the page to 0, so help opens on its first page next time.
        assertEquals(0, Midlet.get(LOADER, "pageIndex"));
    }

    @Test
    public void aboutShowsItsTextUntilAKey() {
        choose(4);
        // Screen 4 shows the about text; a held Fire returns to screen 3, the title.
        Midlet.waitForScreen(4, 2000);
        String[] lines = (String[]) Midlet.get(LOADER, "aboutLines");
        assertTrue(lines.length > 1);
        Midlet.hold(Midlet.FIRE, 150);
        Midlet.waitForScreen(3, 2000);
    }

    @Test
    public void moreGamesSwitchesAndAsksThePlatformForTheLink() {
        Midlet.toMainMenu();
        // The right soft key on the main menu opens screen 5, the list of other games.
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitForScreen(5, 2000);
        assertEquals(2, ((String[][]) Midlet.get(STATE, "recommendTexts")).length);
        assertEquals(0, Midlet.get(STATE, "optionIndex"));
        Midlet.press(Midlet.RIGHT);
        assertEquals(1, Midlet.get(STATE, "optionIndex"));
        // With the cursor on entry 1, the left soft key sends the platform request for the second
        // game's link, which shows up in the emulator log.
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the platform request", () -> Midlet.log().contains("http://localhost/game2"), 3000);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitForScreen(3, 2000);
    }
}
