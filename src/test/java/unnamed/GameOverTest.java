package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Game over: when a bite takes the hero's HP to 0, the game ends with "Trò chơi kết thúc" and
 * Fire goes back to the title; once the story has opened the soul features (flags[4] >= 100), a
 * revive (purchase 4, /bin/4.bin) is offered first, through the billing stand-in, which answers
 * unpaid.
 */
public class GameOverTest {
    /**
     * The whole dialog is this one line, compared with assertArrayEquals.
     */
    private static final String[] GAME_OVER = {"Tr\u00f2 ch\u01a1i k\u1ebft th\u00fac"};

    /** No potions, 1 HP, next to a boar: its next bite is the last. */
    private static void dieToABoar() {
        // With no goods records there are no potions, so the hero cannot heal before the bite.
        Object hero = NewGame.hero();
        ((Vector<?>) Midlet.get(hero, "goodsRecords")).removeAllElements();
        Object boar = Play.monsters(2).get(0);
        Play.stats()[Play.HP] = 1;
        // 28 pixels above the boar is within its bite.
        Play.placeHero(Play.num(boar, "posX"), Play.num(boar, "posY") - 28, 1);
        Midlet.waitFor("the hero to fall", () -> Play.stat(Play.HP) == 0, 6000);
    }

    private static Object dialogLines() {
        return Midlet.get(Midlet.get("unnamed.GameState", "playScreen"), "dialogLines");
    }

    @Test
    public void theGameEndsAtTheTitleAfterTheReviveOfferIsLeftUnpaid() {
        NewGame.start();
        dieToABoar();
        // dialogLines stays null until a dialog opens. waitFor counts reflective failures as not
        // there yet.
        Midlet.waitFor("the game over", () -> dialogLines() != null, 2000);
        assertArrayEquals(GAME_OVER, (Object[]) dialogLines());
        Midlet.press(Midlet.FIRE);
        // Screen 3 is the main menu, where Midlet.toMainMenu also ends.
        Midlet.waitForScreen(3, 2000);

        // a second game, with the soul features open
        NewGame.start();
        ((int[]) Midlet.get(Play.SCREEN, "flags"))[4] = 100;
        // flags[4] at 100 opens the soul features, so the revive is offered before the game ends.
        dieToABoar();
        // While the offer is open, the billing canvas replaces the game as the current
        // displayable.
        Midlet.waitFor("the revive offer", () -> MIDletBridge.getMIDletAccess().getDisplayAccess()
                .getCurrent().getClass().getName().equals("unnamed.GameCanvas"), 3000);
        Object offer = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals("H\u1ed3i sinh", Midlet.get(offer, "productName"));
        assertEquals(4, Midlet.get("unnamed.PurchaseHandler", "purchaseType"));
        Midlet.press(Midlet.FIRE);                 // the stand-in answers unpaid
        Midlet.waitFor("the game over", () -> dialogLines() != null, 2000);
        assertArrayEquals(GAME_OVER, (Object[]) dialogLines());
        // An unpaid revive leaves HP at 0.
        assertEquals(0, Play.stat(Play.HP));
        Midlet.press(Midlet.FIRE);
        Midlet.waitForScreen(3, 2000);
    }
}
