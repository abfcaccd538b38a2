/*
 * Tests the village's gear shop, goods shop, healer and exchanger against one new game started
 * once for the whole class. Before each test any open panel or dialog is closed, so every test
 * starts in the street. A test opens a service, presses keys and waits for the result dialog, then
 * checks gold, souls and inventory. Village.count gives the inventory counts, and panel types are
 * read through reflection. Purchases made in one test stay in the game. Each test therefore sets
 * its own purse and reads counts before buying, and the refusal test allows for the spear already
 * being bought.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The village's services (map 1): the gear shop (action 14, mode 0: equipment and the horse) and
 * the goods shop (mode 2: potions) sell for gold through the quantity panels 76 and 41; the healer
 * (action 13, panel 13) refills HP and MP for 20 souls; the exchanger (action 15, panel 15) trades
 * 100 gold for 10 souls. One new game; each test sets the purse it needs.
 */
public class ShopTest {
    /**
     * The success dialog shared by both shops; waitDialog matches on it.
     */
    private static final String BOUGHT = "Mua thành công, xin kịp thời lưu trữ";
    /**
     * The refusal shared by the gear shop and the exchanger.
     */
    private static final String NO_GOLD = "Tiền không đủ";

    @BeforeClass
    public static void newGame() {
        NewGame.start();
    }

    @Before
    public void inTheStreet() {
        Village.closeAll();
    }

    private static int quantity() {
        // GameScreen's static quantity for the open quantity panel; it is boxed because it is read
        // by reflection.
        return (Integer) Midlet.get("unnamed.GameScreen", "actionQuantity");
    }

    private static Object actionPanel() {
        // Null while no quantity panel is open, which the refusal test relies on.
        return Midlet.get(NewGame.screen(), "actionPanel");
    }

    private static void closeShop() {
        // Right soft leaves the shop; the wait keeps the next open from landing in a panel that is
        // still closing.
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the shop closed", () -> Village.panel() == null, 2000);
    }

    @Test
    public void theShopsSellTheHorseTheSpearAndPotionsForGold() {
        // Enough for all three buys: horse 300 (1000 to 700), spear 100 (to 600), three potions at
        // 10 (to 570).
        NewGame.setGold(1000);
        Village.open(Village.GEAR);
        assertEquals(14, Village.panelType(Village.panel()));
        Midlet.waitFor("the gear listed", () -> {
            String shown = Screen.all();
            return shown.contains("Thương sắt") && shown.contains("Giáp da") && shown.contains("Ngựa");
        }, 2000);
        // Two Downs move from row 0 to row 2, the horse.
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the quantity panel", () -> actionPanel() != null, 2000);
        assertEquals(76, Village.panelType(actionPanel()));
        // Counted first because the hero's stock at this point depends on what ran before.
        int horses = Village.count(3, 1);
        Midlet.press(Midlet.FIRE);
        Village.waitDialog(BOUGHT);
        assertEquals(700, NewGame.gold());
        assertEquals(horses + 1, Village.count(3, 1));
        Village.closeDialog();
        // bought once, the horse is no longer offered; then the spear (row 0, 100 gold)
        assertFalse(Screen.all().contains("Ngựa"));
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the quantity panel", () -> actionPanel() != null, 2000);
        Midlet.press(Midlet.FIRE);
        Village.waitDialog(BOUGHT);
        assertEquals(600, NewGame.gold());
        // Counted as exactly one, so the hero must not own a spear before this test.
        assertEquals(1, Village.count(0, 1));
        Village.closeDialog();
        closeShop();

        Village.open(Village.GOODS);
        Midlet.waitFor("the potions listed", () -> Screen.all().contains("Bình máu"), 2000);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the quantity panel", () -> actionPanel() != null, 2000);
        assertEquals(41, Village.panelType(actionPanel()));
        // The quantity starts at 1; each Right adds one, so two presses give 3.
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.RIGHT);
        assertEquals(3, quantity());
        int potions = Village.count(2, 1);
        Midlet.press(Midlet.FIRE);
        Village.waitDialog(BOUGHT);
        assertEquals(570, NewGame.gold());
        assertEquals(potions + 3, Village.count(2, 1));
        Village.closeDialog();
        closeShop();
    }

    @Test
    public void aShopRefusesWhatTheGoldDoesNotPayAndTheQuantityStopsAtWhatItPays() {
        // row 0 (the spear, or the armour once the spear is bought) costs 100
        NewGame.setGold(99);
        // Spear plus armour, so the check holds whichever of the two row 0 offers.
        int gear = Village.count(0, 1) + Village.count(1, 2);
        Village.open(Village.GEAR);
        Midlet.press(Midlet.FIRE);
        Village.waitDialog(NO_GOLD);
        // The refusal comes before any quantity panel opens.
        assertNull(actionPanel());
        Village.closeDialog();
        closeShop();
        assertEquals(99, NewGame.gold());
        assertEquals(gear, Village.count(0, 1) + Village.count(1, 2));

        // potions cost 10: 25 gold pay for 2 of them
        NewGame.setGold(25);
        int potions = Village.count(2, 1);
        Village.open(Village.GOODS);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the quantity panel", () -> actionPanel() != null, 2000);
        // From 1, the first Right gives 2; 25 gold pays for no third potion at 10, so the next two
        // presses leave it at 2.
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.RIGHT);
        assertEquals(2, quantity());
        Midlet.press(Midlet.FIRE);
        Village.waitDialog(BOUGHT);
        // 25 - 2 x 10 = 5.
        assertEquals(5, NewGame.gold());
        assertEquals(potions + 2, Village.count(2, 1));
        Village.closeDialog();
        closeShop();
    }

    @Test
    public void theHealerRefillsHpAndMpFor20Souls() {
        NewGame.setSouls(200);
        Village.shown()[Village.HP] = 60;   // above half: no potion is drunk on its own
        // 30 is above half the MP, so no MP potion refills it before the healer does.
        Village.shown()[Village.MP] = 30;
        Village.open(Village.HEALER);
        assertEquals(13, Village.panelType(Village.panel()));
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the healer's panel closed", () -> Village.panel() == null, 2000);
        // The healer fills both stats up to their totals.
        assertEquals(Village.total()[Village.HP], Village.shown()[Village.HP]);
        assertEquals(Village.total()[Village.MP], Village.shown()[Village.MP]);
        // 200 - 20 = 180.
        assertEquals(180, NewGame.souls());
    }

    @Test
    public void theHealerRefusesUnder20SoulsAndIsNotNeededAtFullHealth() {
        // 19 is one soul short of the price.
        NewGame.setSouls(19);
        Village.shown()[Village.HP] = 60;
        Village.open(Village.HEALER);
        Midlet.press(Midlet.FIRE);
        Village.waitDialog("Chiến hồn không đủ, xin mua trong cửa hàng!");
        Village.closeDialog();
        // HP stays at 60 and no souls are spent.
        assertEquals(60, Village.shown()[Village.HP]);
        assertEquals(19, NewGame.souls());

        // At full HP and MP, opening the healer shows the dialog at once and no panel opens.
        Village.shown()[Village.HP] = Village.total()[Village.HP];
        Village.shown()[Village.MP] = Village.total()[Village.MP];
        Village.open(Village.HEALER);
        Village.waitDialog("Trạng thái đã đầy, không cần khôi phục");
        assertNull(Village.panel());
        Village.closeDialog();
    }

    @Test
    public void theExchangerTrades100GoldFor10Souls() {
        // One trade: 1000 - 100 = 900 gold and 200 + 10 = 210 souls.
        NewGame.setGold(1000);
        NewGame.setSouls(200);
        Village.open(Village.EXCHANGER);
        assertEquals(15, Village.panelType(Village.panel()));
        Midlet.press(Midlet.FIRE);
        Village.waitDialog("Sử dụng thành công, đạt được 10 chiến hồn!");
        assertEquals(900, NewGame.gold());
        assertEquals(210, NewGame.souls());
        Village.closeDialog();
        // After the trade dialog is closed, the exchanger panel is gone as well.
        assertNull(Village.panel());
    }

    @Test
    public void theExchangerRefusesUnder100Gold() {
        // One gold short; both gold and souls must stay unchanged.
        NewGame.setGold(99);
        NewGame.setSouls(200);
        Village.open(Village.EXCHANGER);
        Midlet.press(Midlet.FIRE);
        Village.waitDialog(NO_GOLD);
        Village.closeDialog();
        assertEquals(99, NewGame.gold());
        assertEquals(200, NewGame.souls());
    }
}
