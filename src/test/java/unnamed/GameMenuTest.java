package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu: its tabs, their lists and the soft keys of the world. */
public class GameMenuTest {
    /**
     * Indexed by tab number. assertTab finds a tab by its name being painted, so each name must
     * match the screen text exactly.
     */
    private static final String[] TABS = {"Nhân vật", "Kỹ năng", "Hành trang", "Nhiệm vụ", "Hệ thống", "Cửa hàng"};

    /**
     * Checks three things: the tab is chosen, the menu sits on the tab row (level 0), and the
     * tab's name is on the screen.
     */
    private static void assertTab(int tab) {
        assertEquals(tab, InGameMenu.tab());
        assertEquals(0, InGameMenu.level());
        String shown = Screen.all();
        assertTrue(shown, shown.contains(TABS[tab]));
    }

    @Test
    public void leftSoftOpensTheMenuItsTabsTurnDownEntersAndRightSoftGoesBackAndCloses() {
        InGameMenu.inWorld();
        InGameMenu.open();
        assertTab(0);

        // Before the first quest is handed in (flags[4] < 100) five tabs turn round: no soul shop.
        for (int tab = 1; tab <= 5; tab++) {
            Midlet.press(Midlet.RIGHT);
            // The fifth press wraps from tab 4 back to tab 0, because tab 5 is not in the ring
            // yet.
            assertTab(tab % 5);
        }
        Midlet.press(Midlet.LEFT);
        // Left from tab 0 wraps the other way, to tab 4.
        assertTab(4);

        // Down enters the system tab's list, down and up choose, right soft climbs back.
        Midlet.press(Midlet.DOWN);
        assertEquals(1, InGameMenu.level());
        assertEquals(0, InGameMenu.item());
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        assertEquals(2, InGameMenu.item());
        Midlet.press(Midlet.UP);
        assertEquals(1, InGameMenu.item());
        Midlet.press(Midlet.RIGHT_SOFT);
        assertTab(4);

        // Right soft on the tab row closes the menu.
        Midlet.press(Midlet.RIGHT_SOFT);
        // Back in the world (screen 20) with control means the menu is really closed, not just
        // hidden.
        Midlet.waitForScreen(20, 1000);
        NewGame.waitForControl();
    }

    @Test
    public void rightSoftOpensTheSoulShopOnceTheFirstQuestIsHandedIn() {
        InGameMenu.inWorld();
        NewGame.setFlag(4, 0);
        Midlet.press(Midlet.RIGHT_SOFT);
        // With flags[4] at 0, right soft only shows this message and the world stays on screen 20.
        InGameMenu.expectShown("Chức năng chưa mở");
        assertEquals(20, Midlet.screen());

        // The elder sets flags[4] to 100 when the wolf task is handed in.
        NewGame.setFlag(4, 100);
        Midlet.press(Midlet.RIGHT_SOFT);
        // Right soft opens the menu straight on tab 5, the soul shop, not on tab 0.
        Midlet.waitForScreen(23, 2000);
        assertTab(5);
        // Now six tabs turn round.
        Midlet.press(Midlet.RIGHT);
        assertTab(0);
        Midlet.press(Midlet.LEFT);
        assertTab(5);
        InGameMenu.close();
        // Later tests in this class reuse this world through inWorld, so the flag goes back to
        // before the hand-in.
        NewGame.setFlag(4, 0);
    }

    @Test
    public void theQuestTabListsTheTasksAndShowsTheChosenOnesText() {
        InGameMenu.inWorld();
        Object[] tasks = (Object[]) Midlet.get("unnamed.GameDataLoader", "tasks");
        // State 1 makes task 1 open. It is reset at the end so that later tests see it not given.
        Midlet.set(tasks[1], "state", (byte) 1);
        InGameMenu.open();
        InGameMenu.toTab(3);
        // The list opens on the first open task.
        assertEquals(1, InGameMenu.state()[1]);
        // menuState[1] was already 1 on the tab row, so the list opens on the first open task
        // rather than on item 0.
        Midlet.press(Midlet.DOWN);
        assertEquals(1, InGameMenu.level());
        InGameMenu.expectShown("2 cây thảo dược từ");
        assertTrue(InGameMenu.shows("Diệt sói") && InGameMenu.shows("Thu thảo dược"));
        // Up chooses task 1, not given yet: no text of it.
        Midlet.press(Midlet.UP);
        assertEquals(0, InGameMenu.item());
        InGameMenu.expectShown("Nhiệm vụ chưa kích hoạt");
        assertFalse(InGameMenu.shows("2 cây thảo dược từ"));
        InGameMenu.close();
        // Puts the task back to state 0 for the tests that follow in this JVM.
        Midlet.set(tasks[1], "state", (byte) 0);
    }
}
