package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Purchases (PurchaseHandler) left unpaid: each reads its product from /bin/<type>.bin and shows
 * the billing stand-in (unnamed.GameCanvas), whose keys answer unpaid; then nothing is granted and
 * the unlock flags (all 0) are written to the record store yjj_cheat. Type 0 comes from the
 * hermit's talk script (opcode 52, argument 16) and its unpaid path stops that script. Type 4 (the
 * revive) and its game over are in GameOverTest.
 */
public class PurchaseTest {
    /**
     * Three unlock flags, none bought.
     */
    private static final byte[] NONE = {0, 0, 0};

    /**
     * One new game serves all tests, so flags and record stores carry over between them.
     */
    @BeforeClass
    public static void newGame() {
        NewGame.start();
    }

    @Before
    public void inTheWorld() {
        // Each test starts in the world with no panel or dialog open.
        Village.closeAll();
    }

    /** Waits for the billing stand-in and checks the product it offers. */
    private static void billingFor(int type, String product, int price) {
        Midlet.waitFor("the billing screen", Village::billing, 3000);
        // The type comes from PurchaseHandler; the product name and price come from the display
        // the billing screen has taken.
        assertEquals(type, Midlet.get("unnamed.PurchaseHandler", "purchaseType"));
        assertEquals(product, Midlet.get(Village.display(), "productName"));
        assertEquals(price, Midlet.get(Village.display(), "productPrice"));
    }

    /** The player confirms on the stand-in, which answers unpaid and gives the display back. */
    private static void leaveUnpaid() {
        Midlet.press(Midlet.FIRE);
        // All three must clear before the game is back: the billing display, inPurchase and the
        // skipped frame.
        Midlet.waitFor("the game back", () -> !Village.billing()
                && !(Boolean) Midlet.get("unnamed.GameState", "inPurchase")
                && !(Boolean) Midlet.get("unnamed.GameState", "skipFrame"), 2000);
    }

    private static Object hermitsScript() {
        for (Object o : (Vector<?>) Midlet.get("unnamed.GameScreen", "entities")) {
            if (o.getClass().getName().equals("unnamed.Npc")) {
                Object script = Midlet.get(o, "secondaryScript");
                // Script 10 is the hermit's; other NPCs on map 1 may carry another script or none.
                if (script != null && ((Number) Midlet.get(script, "scriptId")).intValue() == 10) {
                    return script;
                }
            }
        }
        throw new AssertionError("no hermit on map 1");
    }

    @Test
    public void theHermitsStoryUnlockLeftUnpaidStopsHisScript() {
        Village.approach(Village.HERMIT, Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the hermit's chat", () -> NewGame.chatShows("Phần sau của câu chuyện cần mở khóa."), 3000);
        assertTrue(Screen.all().contains("Ẩn sĩ"));
        NewGame.fireUntil("the billing screen", Village::billing);
        billingFor(0, "Mở khóa cốt truyện", 15000);
        Object script = hermitsScript();
        // The talk script is the menu callback, so the purchase answer goes back to it.
        assertSame(script, Midlet.get(NewGame.screen(), "menuCallback"));
        // The script's position at the purchase, kept to prove it does not move on.
        Object pc = Midlet.get(script, "pc");

        leaveUnpaid();
        // Flag 16, the opcode's argument, stays 0 when left unpaid.
        assertEquals(0, NewGame.flag(16));
        assertArrayEquals(NONE, Village.unlockFlags());
        // Both the flags in memory and those written to yjj_cheat stay all 0.
        assertArrayEquals(NONE, Village.storedUnlocks());
        // the script stands at the purchase and goes no further; the player keeps control
        Midlet.sleep(300);
        assertTrue((Boolean) Midlet.get(script, "waiting"));
        assertEquals(pc, Midlet.get(script, "pc"));
        assertFalse((Boolean) Midlet.get("unnamed.GameScreen", "chatActive"));
        NewGame.waitForControl();
        int y = NewGame.heroY();
        Midlet.hold(Midlet.UP, 200);
        assertTrue(NewGame.heroY() < y);
    }

    @Test
    public void theSoulBonusLeftUnpaidGrantsNothing() {
        // type 1, the soul bonus: the exchanger's second row
        NewGame.setSouls(200);
        Village.open(Village.EXCHANGER);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        billingFor(1, "Thêm chiến hồn", 5000);
        leaveUnpaid();
        assertEquals(200, NewGame.souls());
        assertFalse((Boolean) Midlet.get(NewGame.hero(), "autoFlag"));
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the exchanger closed", () -> Village.panel() == null, 2000);

        assertArrayEquals(NONE, Village.unlockFlags());
        assertArrayEquals(NONE, Village.storedUnlocks());
    }

    @Test
    public void anUnlockAlreadyBoughtIsNotOfferedAgain() {
        // Marks unlock 1 as bought without paying. It is reset at the end so later tests in the
        // shared game see it unbought.
        Village.unlockFlags()[1] = 1;
        Village.open(Village.EXCHANGER);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        // With flag 1 set, the exchanger's second row shows this dialog instead of billing.
        Village.waitDialog("Chức năng đã mở");
        assertFalse(Village.billing());
        Village.closeDialog();
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the exchanger closed", () -> Village.panel() == null, 2000);
        Village.unlockFlags()[1] = 0;
    }
}
