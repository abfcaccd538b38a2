package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {

    private static Object task(int index) {
        return ((Object[]) Midlet.get("unnamed.GameDataLoader", "tasks"))[index];
    }

    private static int state(int index) {
        return ((Number) Midlet.get(task(index), "state")).intValue();
    }

    private static int counter(int index) {
        return ((int[]) Midlet.get("unnamed.GameScreen", "counters"))[index];
    }

    /**
     * Walks down, away from the elder (a talk NPC waits until the hero has been 50 px away), but
     * not as far as the guard, then up until the elder's prompt shows, and presses Fire.
     */
    private static void talkToTheElder() {
        Object hero = NewGame.hero();
        // Down to y 210 puts the hero over 50 px from the elder yet short of the guard.
        NewGame.holdUntil(Midlet.DOWN, "the hero away from the elder", () -> NewGame.heroY() >= 210, 2000);
        // A non-null overlay is taken as the elder's prompt.
        NewGame.holdUntil(Midlet.UP, "the elder's prompt", () -> Midlet.get(hero, "overlay") != null, 5000);
        Midlet.press(Midlet.FIRE);
    }

    private static void untilControl() {
        // Fire pages through whatever chat is left, until the hero can move and no chat is open.
        NewGame.fireUntil("control back", () -> (Boolean) Midlet.get("unnamed.GameCanvas2", "playerControl")
                && !(Boolean) Midlet.get("unnamed.GameScreen", "chatActive"));
    }

    @Test
    public void theElderGivesTheWolfTaskTheLogCountsKillsAndHandingItInCompletesIt() {
        NewGame.start();
        assertEquals(0, state(0));

        // The elder's script gives task 1 (opcode 23): yes on his question, then its text.
        talkToTheElder();
        NewGame.fireUntil("the elder's question", () -> Screen.all().contains("Con có giúp ta diệt sói không?"));
        // Left soft answers yes.
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the task's text", () -> Screen.all().contains("diệt 2 con sói"), 2000);
        untilControl();
        assertEquals(1, state(0));
        Midlet.waitFor("the quest log", () -> Screen.all().contains("Sói(0/2)"), 2000);

        // On map 2, each wolf killed with Fire counts for the task (Monster.damage's countKill).
        Village.street();
        Play.walkToMap(Midlet.RIGHT, 2);
        int x = NewGame.heroX(), y = NewGame.heroY();
        assertEquals(0, counter(0));
        for (int kills = 1; kills <= 2; kills++) {
            // Wolves 1 and 2 of enemy id 1; wolf 0 is not used.
            Object wolf = Play.monsters(1).get(kills);
            // Puts the hero 28 px above the wolf, facing down (1).
            Play.placeHero(Play.num(wolf, "posX"), Play.num(wolf, "posY") - 28, 1);
            // lifeState 2 is taken as dead.
            Play.fireUntil("the wolf to die", () -> Play.num(wolf, "lifeState") == 2, 10000);
            // Each kill adds one to counter 0, the task's count.
            assertEquals(kills, counter(0));
        }
        Midlet.waitFor("the quest log", () -> Screen.all().contains("Sói(2/2)"), 2000);
        // Back where map 2 was entered, facing left (2), to walk back to map 1.
        Play.placeHero(x, y, 2);
        Play.walkToMap(Midlet.LEFT, 1);

        // Handing it in completes it (opcode 24), pays 100 gold and gives task 2.
        int gold = (Integer) Midlet.get(NewGame.hero(), "gold");
        Village.approach(240, Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the elder's thanks", () -> NewGame.chatShows("Giỏi lắm"), 2000);
        NewGame.fireUntil("task 2's text", () -> Screen.all().contains("2 cây thảo dược từ"));
        untilControl();
        assertEquals(2, state(0));
        assertEquals(1, state(1));
        assertEquals(gold + 100, Midlet.get(NewGame.hero(), "gold"));
        assertEquals(100, NewGame.flag(4));
        String log = Screen.all();
        assertTrue(log, log.contains("Thảo dược(0/2)") && !log.contains("Sói("));
    }
}
