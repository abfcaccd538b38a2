package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The pause (job 26): when the phone pauses the MIDlet or hides its screen, the game stops and
 * its music too; back on the screen, "Trò chơi tạm dừng" shows until right soft, then
 * "Đang hồi phục" for 10 s, and play and the music (as set) go on.
 */
public class PauseTest {
    private static final String STATE = "unnamed.GameState";
    private static final String CANVAS = "unnamed.GameCanvas2";

    /** Menu tab 4, Sound: the volume (0 off .. 4) and Fire. */
    private static void setVolume(int volume) {
        InGameMenu.enter(4);
        InGameMenu.moveTo(3, Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        assertNotNull(Midlet.get(STATE, "volumeMenu"));
        // Four lefts bring any volume (0..4) down to 0, then the rights count up to the wanted
        // value.
        for (int i = 0; i < 4; i++) {
            Midlet.press(Midlet.LEFT);
        }
        for (int i = 0; i < volume; i++) {
            Midlet.press(Midlet.RIGHT);
        }
        Midlet.press(Midlet.FIRE);
        // The volume is checked only once the panel has closed on Fire.
        Midlet.waitFor("the panel to close", () -> Midlet.get(STATE, "volumeMenu") == null, 3000);
        assertEquals(volume, Midlet.get(CANVAS, "musicVolume"));
        InGameMenu.close();
    }

    /** The held game: the pause screen shows, walking does nothing. */
    private static void assertHeld() {
        InGameMenu.expectShown("Trò chơi tạm dừng");
        assertTrue(InGameMenu.shows("Khôi phục trò chơi"));
        int x = NewGame.heroX();
        // The hero must not move at all during a 300 ms hold while the game is held.
        Midlet.hold(Midlet.LEFT, 300);
        assertEquals(x, NewGame.heroX());
    }

    /** Right soft, then the 10 s wait (its start moved back rather than waited for). */
    private static void resume() {
        Midlet.press(Midlet.RIGHT_SOFT);
        InGameMenu.expectShown("Đang hồi phục");
        // 300 ms into the 10 s wait, the game must still be held.
        Midlet.sleep(300);
        assertTrue("still held before the wait", (Boolean) Midlet.get(STATE, "pauseScreenActive"));
        // Moving the start back by 10001 ms makes the 10 s wait already over, so the test need not
        // sleep 10 s.
        Midlet.set(STATE, "resumeStartTime", System.currentTimeMillis() - 10001);
        Midlet.waitFor("play to go on", () -> !(Boolean) Midlet.get(STATE, "pauseScreenActive"), 2000);
        assertFalse(InGameMenu.shows("Trò chơi tạm dừng"));
        int x = NewGame.heroX();
        // Walking left proves the game takes input again.
        NewGame.holdUntil(Midlet.LEFT, "the hero to walk", () -> NewGame.heroX() < x, 2000);
    }

    @Test
    public void whenThePhonePausesTheGameItHoldsAndGoesOnWithItsMusicAfterTheWait() throws Exception {
        InGameMenu.inWorld();
        setVolume(2);
        assertNotNull(Midlet.get(CANVAS, "midiPlayer"));

        // pauseApp alone must stop the music, which leaves the player field null.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) Midlet.get(STATE, "paused"));
        assertNull("the music stops", Midlet.get(CANVAS, "midiPlayer"));
        // Back from pauseApp, the game stays on its pause screen until right soft.
        MIDletBridge.getMIDletAccess().startApp();
        assertHeld();

        resume();
        assertNotNull("the music plays again", Midlet.get(CANVAS, "midiPlayer"));
    }

    @Test
    public void whenAnotherScreenHidesTheGameItHoldsTooAndMusicSetOffStaysOff() {
        InGameMenu.inWorld();
        setVolume(0);
        assertNull(Midlet.get(CANVAS, "midiPlayer"));

        // A call or message takes the screen, then gives it back.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The game's displayable, kept so the screen can be given back after the call.
        Displayable game = display.getCurrent();
        // Any other Displayable hides the canvas, and that alone must pause the game.
        display.setCurrent(new Form("call"));
        Midlet.waitFor("the game to pause", () -> (Boolean) Midlet.get(STATE, "pauseScreenActive"), 2000);
        display.setCurrent(game);
        // Paused clears once the canvas is shown again, yet the pause screen still holds play.
        Midlet.waitFor("the game screen back", () -> !(Boolean) Midlet.get(STATE, "paused"), 2000);
        assertHeld();

        resume();
        // Volume 0 stays off after the resume: no player is made.
        assertNull("the music stays off", Midlet.get(CANVAS, "midiPlayer"));
    }
}
