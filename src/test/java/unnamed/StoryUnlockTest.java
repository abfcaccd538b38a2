package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The paid path of a purchase, reached only by the test's own answer on the billing stand-in: the
 * hermit's story unlock (purchase type 0 from his talk script) sets flags[16] and unlock flag 0,
 * keeps the flags in the record store yjj_cheat, from where the next game's loading reads them
 * back, and lets his script go on after the success notice.
 */
public class StoryUnlockTest {
    /**
     * Unlock flag 0 set, the other two clear.
     */
    private static final byte[] STORY = {1, 0, 0};

    @Test
    public void aPaidStoryUnlockIsKeptAndTheHermitsScriptGoesOn() {
        NewGame.start();
        Village.approach(Village.HERMIT, Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        // Fire goes through the hermit's talk until the billing screen shows.
        NewGame.fireUntil("the billing screen", Village::billing);

        // Answering true takes the paid path.
        Midlet.call(Village.display(), "answer", true);
        Midlet.waitFor("the game's screen back", () -> !Village.billing(), 2000);
        Village.waitDialog("Mua thành công, xin kịp thời lưu trữ");
        assertEquals(1, NewGame.flag(16));
        assertArrayEquals(STORY, Village.unlockFlags());
        // The flags are written to the record store as well as held in memory.
        assertArrayEquals(STORY, Village.storedUnlocks());

        NewGame.fireUntil("the hermit going on", () -> NewGame.chatShows("Cốt truyện đã mở."));
        NewGame.fireUntil("control back", () -> (Boolean) Midlet.get("unnamed.GameCanvas2", "playerControl")
                && !(Boolean) Midlet.get("unnamed.GameScreen", "chatActive"));

        // what loading a game (Loader) reads back
        Midlet.set(Village.purchases(), "unlockFlags", new byte[3]);
        Midlet.call(Village.purchases(), "loadUnlocks");
        assertArrayEquals(STORY, Village.unlockFlags());
    }
}
