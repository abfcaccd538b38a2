package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/**
 * Save and load (menu tab 4 items 0 and 1, panel 10; the title's Load). An empty slot is written
 * at once, a used one after "Xác nhận lưu đè"; the hero (yjj_hero), the map with its flags
 * (yjj_map) and the slot list (yjj_index) go to the record store, and loading the slot brings the
 * same game back. Record stores live in memory per MIDlet, so saving and loading share this one
 * scenario.
 */
public class SaveLoadTest {
    private static final String STATE = "unnamed.GameState";

    /** What a save keeps, read from the running game. */
    private static String game() {
        Object hero = NewGame.hero();
        // Equipment slot 0 is the weapon, null when none is worn.
        Object weapon = ((Object[]) Midlet.get(NewGame.stats(), "equipment"))[0];
        return "map " + Midlet.get(NewGame.map(), "mapId")
                + " at " + NewGame.heroX() + "," + NewGame.heroY()
                + " gold " + NewGame.gold() + " souls " + NewGame.souls()
                + " level " + InGameMenu.heroLevel()
                + " HP potions " + Midlet.call(hero, "countRecord", 2, 1, false)
                + " herbs " + Midlet.call(hero, "countRecord", 2, 20, false)
                + " weapon " + (weapon == null ? "none" : Midlet.get(weapon, "id"))
                + " flags " + Arrays.toString((int[]) Midlet.get("unnamed.GameScreen", "flags"))
                + " counters " + Arrays.toString((int[]) Midlet.get("unnamed.GameScreen", "counters"))
                + " task states " + taskStates();
    }

    private static String taskStates() {
        StringBuilder states = new StringBuilder();
        // One state per task, in order.
        for (Object task : (Object[]) Midlet.get("unnamed.GameDataLoader", "tasks")) {
            states.append(Midlet.get(task, "state"));
        }
        return states.toString();
    }

    /** Gives the game things a save must keep. */
    private static void play(int gold, int souls, int level, int herbs, int flag7, int kills) {
        Object hero = NewGame.hero();
        Midlet.set(hero, "gold", gold);
        NewGame.setSouls(souls);
        Midlet.set(NewGame.stats(), "level", (byte) level);
        Midlet.call(hero, "addRecord", 2, 20, herbs);
        NewGame.setFlag(7, flag7);
        ((int[]) Midlet.get("unnamed.GameScreen", "counters"))[0] = kills;
    }

    private static byte[] record(String store) {
        // Record 1 of the store holds the save.
        return (byte[]) Midlet.call("unnamed.Utils", "loadRecord", store, 1);
    }

    /** Menu tab 4, Save or Load (item 0 or 1): panel 10 on slot 1. */
    private static void slots(int item) {
        InGameMenu.enter(4);
        InGameMenu.moveTo(item, Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        assertNotNull(Midlet.get(STATE, "slotPanel"));
        // The panel opens on slot 1.
        assertEquals(1, Midlet.get(STATE, "slotIndex"));
    }

    /** Until the loading screen has made a new hero and play goes on. */
    private static void loadedAfter(Object oldHero) {
        // Loading makes a new hero object, so a different identity means the load has finished.
        Midlet.waitFor("the loaded game", () -> Midlet.screen() == 20 && NewGame.hero() != oldHero, 10000);
        NewGame.waitForControl();
    }

    @Test
    public void savedGamesComeBackFromTheMenuAndFromTheTitle() throws IOException {
        // Map 1, a little south of the start: saved into the empty slot 1 at once.
        NewGame.start();
        // South to y 260, so the saved position differs from the start.
        NewGame.holdUntil(Midlet.DOWN, "the hero south", () -> NewGame.heroY() >= 260, 3000);
        play(500, 40, 2, 1, 1, 2);
        slots(0);
        // Slot 1 is still empty, so Fire saves at once, with no question (dialog 0).
        InGameMenu.expectShown("Không sử dụng");
        Midlet.press(Midlet.FIRE);
        assertEquals(0, InGameMenu.dialog());
        assertNotNull(record("hero"));
        assertNotNull(record("map"));
        assertNotNull(record("index"));
        // The index now names map 1 in slot 1.
        assertEquals(1, ((int[]) Midlet.get("unnamed.GameDataLoader", "saveSlotIds"))[0]);
        InGameMenu.expectShown("Làng Dương Gia");
        InGameMenu.close();

        // Map 2: slot 1 is used now, so saving asks first; no keeps the old save, yes replaces it.
        NewGame.holdUntil(Midlet.UP, "the hero north", () -> NewGame.heroY() <= 200, 3000);
        // Screen 22 is the loading screen between maps.
        NewGame.holdUntil(Midlet.RIGHT, "the loading screen", () -> Midlet.screen() == 22, 5000);
        NewGame.waitForControl();
        assertEquals(2, Midlet.get(NewGame.map(), "mapId"));
        // Gives and equips item 1, so the save has a weapon to keep.
        Midlet.call(NewGame.hero(), "addRecord", 0, 1, 1);
        Midlet.call(NewGame.hero(), "equipItem", (short) 1);
        play(1234, 77, 3, 1, 2, 1);
        String saved = game();
        // The hero record before the overwrite question, kept to tell the no answer from the yes.
        byte[] first = record("hero");
        slots(0);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Xác nhận lưu đè");
        // Right soft answers no: the old hero record stays byte for byte.
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the question to close", () -> InGameMenu.dialog() == 0, 1000);
        assertArrayEquals(first, record("hero"));
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Xác nhận lưu đè");
        // Left soft answers yes: the record changes and the index names map 2.
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the question to close", () -> InGameMenu.dialog() == 0, 1000);
        assertFalse(Arrays.equals(first, record("hero")));
        assertEquals(2, ((int[]) Midlet.get("unnamed.GameDataLoader", "saveSlotIds"))[0]);
        InGameMenu.expectShown("Rừng Phía Tây");
        InGameMenu.close();

        // Back on map 1 with everything changed, Load (tab 4) brings the saved game back.
        NewGame.holdUntil(Midlet.LEFT, "the loading screen", () -> Midlet.screen() == 22, 5000);
        NewGame.waitForControl();
        assertEquals(1, Midlet.get(NewGame.map(), "mapId"));
        // Everything is changed before loading, so a match proves the load and not the state left
        // behind.
        play(0, 0, 5, 3, 0, 0);
        NewGame.setFlag(4, 100);
        // Task 2's state is changed too, since game() compares every task.
        Midlet.set(((Object[]) Midlet.get("unnamed.GameDataLoader", "tasks"))[2], "state", (byte) 1);
        slots(1);
        Object hero = NewGame.hero();
        Midlet.press(Midlet.FIRE);
        // The panel closes as soon as the load starts.
        assertNull(Midlet.get(STATE, "slotPanel"));
        loadedAfter(hero);
        assertEquals(saved, game());

        // Game over leads to the title; its Load brings the same game back too, with the double
        // experience unlocked meanwhile (kept in yjj_cheat).
        Object purchases = Midlet.get(STATE, "screenManager");
        ((byte[]) Midlet.get(purchases, "unlockFlags"))[2] = 1;
        Midlet.call(purchases, "saveUnlocks");
        NewGame.setFlag(4, 0);
        // Damage is dealt on every poll until the game over dialog (2) shows.
        Midlet.waitFor("the game over dialog", () -> {
            Midlet.call(NewGame.hero(), "takeDamage", 10000);
            return InGameMenu.dialog() == 2;
        }, 2000);
        InGameMenu.expectDialog("Trò chơi kết thúc");
        Midlet.press(Midlet.FIRE);
        // Screen 3 is the title, where no hero exists.
        Midlet.waitForScreen(3, 2000);
        assertNull(NewGame.hero());
        // Down moves to option 1, Load.
        Midlet.press(Midlet.DOWN);
        assertEquals(1, Midlet.get(STATE, "optionIndex"));
        Midlet.press(Midlet.FIRE);
        assertNotNull(Midlet.get(STATE, "slotPanel"));
        // The slot list comes from yjj_index: 3 x {S map id, J map name, L time}.
        DataInputStream index = new DataInputStream(new ByteArrayInputStream(record("index")));
        // Slot 1's entry holds map id 2 and its name, as saved last.
        assertEquals(2, index.readShort());
        assertEquals("Rừng Phía Tây", index.readUTF());
        Midlet.press(Midlet.FIRE);
        loadedAfter(null);
        assertEquals(saved, game());
        // speedScale 2 shows that unlock 2, bought after the save, was applied on load.
        assertEquals(2, Midlet.get(NewGame.hero(), "speedScale"));
    }
}
