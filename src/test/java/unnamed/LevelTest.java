package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Levels: once the story opens the upgrades (flags[4] = 100, the elder's reward), menu tab 0
 * sells a level for 111 souls; the hero's stats then come from row 2 of /role/1_1.bin.
 */
public class LevelTest {

    @Test
    public void aLevelBoughtInTheMenuTakesItsStatsFromTheLevelFile() {
        NewGame.start();
        Object role = Midlet.get(NewGame.hero(), "stats");
        assertEquals((byte) 1, Midlet.get(role, "level"));
        assertEquals(200, NewGame.souls());
        ((int[]) Midlet.get(Play.SCREEN, "flags"))[4] = 100;

        Midlet.press(Midlet.LEFT_SOFT);          // the menu opens on tab 0, upgrades
        Midlet.waitForScreen(23, 2000);
        Midlet.press(Midlet.DOWN);               // into its items: item 0, levels
        Midlet.press(Midlet.FIRE);               // the level panel: 1 level
        Midlet.press(Midlet.FIRE);               // buy it
        Midlet.waitFor("level 2", () -> (Byte) Midlet.get(role, "level") == 2, 2000);
        assertEquals(89, NewGame.souls());
        int[] stats = Play.stats();
        assertEquals(12, stats[Play.ATK]);
        assertEquals(6, stats[Play.DEF]);
        assertEquals(120, stats[Play.HP]);
        assertEquals(60, stats[Play.MP]);
        assertEquals(120, ((int[]) Midlet.get(role, "totalStats"))[Play.HP]);

        Midlet.press(Midlet.FIRE);               // close the congratulation
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitForScreen(20, 2000);
    }
}
