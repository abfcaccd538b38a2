/*
 * Drives the soul shop only through key presses, as a player would. Each test uses choose to open
 * the shop with flag 4 at 100 and the souls one short of the price, checks that the refusal
 * changes nothing, then tops the souls up to the exact price and checks both the exchange and that
 * the souls end at zero. The level test then sets the hero to the last level to check that the
 * shop refuses and keeps the souls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Menu tab 5, the soul shop (right soft in the world once the first quest is handed in): 20 + 20
 * potions for 50 souls, 1000 gold for 100, six levels for 666; short souls are refused.
 */
public class SoulShopTest {
    /**
     * Positions in the shop's list, passed to InGameMenu.moveTo after the first Down has entered
     * the list.
     */
    private static final int POTIONS = 2, GOLD = 3, LEVELS = 4;
    private static final String SHORT = "Chiến hồn không đủ, xin mua trong cửa hàng!";

    /** Right soft in the world opens the shop; down enters it, down chooses the item. */
    private static void choose(int item, int souls) {
        InGameMenu.inWorld();
        // Flag 4 at 100 marks the first quest as handed in; without it the right soft key would
        // not lead to the shop.
        NewGame.setFlag(4, 100);
        NewGame.setSouls(souls);
        Midlet.press(Midlet.RIGHT_SOFT);
        // Screen 23 is the in-game menu; the assert checks that the right soft key opened it on
        // tab 5 rather than another tab.
        Midlet.waitForScreen(23, 2000);
        assertEquals(5, InGameMenu.tab());
        Midlet.press(Midlet.DOWN);
        InGameMenu.moveTo(item, Midlet.DOWN);
    }

    private static int potions(int id) {
        // Record kind 2 holds the goods; id 1 is counted as the HP potion and id 2 as the MP
        // potion, matching the success message.
        return (Integer) Midlet.call(NewGame.hero(), "countRecord", 2, id, false);
    }

    @Test
    public void potionsCost50Souls() {
        // 49 souls is one short of the 50 the potions cost.
        choose(POTIONS, 49);
        int hp = potions(1);
        int mp = potions(2);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog(SHORT);
        InGameMenu.dismiss();
        assertEquals(hp, potions(1));

        // Exactly the price, so the souls drop to 0 after the exchange.
        NewGame.setSouls(50);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Đổi thành công 20 Bình HP và 20 Bình MP!");
        InGameMenu.dismiss();
        assertEquals(hp + 20, potions(1));
        assertEquals(mp + 20, potions(2));
        assertEquals(0, NewGame.souls());
        InGameMenu.close();
    }

    @Test
    public void aThousandGoldCosts100Souls() {
        choose(GOLD, 99);
        int gold = NewGame.gold();
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog(SHORT);
        InGameMenu.dismiss();
        assertEquals(gold, NewGame.gold());

        NewGame.setSouls(100);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Đổi thành công 1000 vàng!");
        InGameMenu.dismiss();
        assertEquals(gold + 1000, NewGame.gold());
        assertEquals(0, NewGame.souls());
        InGameMenu.close();
    }

    @Test
    public void sixLevelsCost666SoulsUpToTheLastLevel() {
        // 665 souls is one short of 666.
        choose(LEVELS, 665);
        int level = InGameMenu.heroLevel();
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog(SHORT);
        InGameMenu.dismiss();
        assertEquals(level, InGameMenu.heroLevel());

        NewGame.setSouls(666);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Đổi thành công, cấp bậc tăng lên!");
        InGameMenu.dismiss();
        int max = ((Number) Midlet.get(NewGame.stats(), "maxLevel")).intValue();
        // The gain is capped at the maximum level: from level 3 with a maximum of 50 the hero
        // reaches 9, but from level 47 only 50.
        assertEquals(Math.min(level + 6, max), InGameMenu.heroLevel());
        assertEquals(0, NewGame.souls());

        // At the last level nothing is sold.
        Midlet.set(NewGame.stats(), "level", (byte) max);
        NewGame.setSouls(666);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Cấp bậc đã đạt mức cao nhất");
        InGameMenu.dismiss();
        // The souls are still 666, so nothing was charged.
        assertEquals(666, NewGame.souls());
        InGameMenu.close();
    }
}
