package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {

    @Test
    public void theGuardTalksWhenTheHeroComesNearAndTheElderOnFireAfterHisPrompt() {
        NewGame.start();
        Object screen = NewGame.screen();

        // Auto NPC (type 9): walking down to the guard starts his script: a chat, then a dialog.
        NewGame.holdUntil(Midlet.DOWN, "the guard's chat", () -> NewGame.chatShows("Lính"), 3000);
        assertTrue(Screen.all().contains("Đi về phía đông"));
        NewGame.fireUntil("the guard's dialog", () -> Screen.all().contains("Giữ phím hướng"));
        NewGame.fireUntil("control back", () -> (Boolean) Midlet.get("unnamed.GameCanvas2", "playerControl"));
        assertEquals(1, NewGame.flag(7));

        // Talk NPC (type 1): near the elder the prompt (sprite 287) shows over the hero ...
        Object hero = NewGame.hero();
        NewGame.holdUntil(Midlet.UP, "the elder's prompt", () -> Midlet.get(hero, "overlay") != null, 5000);
        // The overlay is the loader's shared prompt sprite, the same instance.
        assertSame(Midlet.get("unnamed.GameDataLoader", "promptSprite"), Midlet.get(hero, "overlay"));
        assertEquals(287, ((Number) Midlet.get(Midlet.get(hero, "overlay"), "animId")).intValue());

        // ... and Fire runs his script: a chat (Fire goes on), then a yes/no dialog.
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the elder's chat", () -> NewGame.chatShows("Sói ở Rừng Phía Tây"), 2000);
        assertTrue(Screen.all().contains("Lão"));
        NewGame.fireUntil("the elder's question", () -> Screen.all().contains("Con có giúp ta diệt sói không?"));
        // Right soft answers no: flag 6 stays 0 and no menu callback is left set.
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the elder's answer", () -> NewGame.chatShows("Khi nào sẵn sàng"), 2000);
        // Control counts as back only once the chat has also closed.
        NewGame.fireUntil("control back", () -> (Boolean) Midlet.get("unnamed.GameCanvas2", "playerControl")
                && !(Boolean) Midlet.get("unnamed.GameScreen", "chatActive"));
        assertEquals(2, NewGame.flag(13));
        assertEquals(0, NewGame.flag(6));
        assertNull(Midlet.get(screen, "menuCallback"));
    }
}
