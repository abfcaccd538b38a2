package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Menu tab 2, the bag: goods are used or sold (panel 42, then the quantity panel 41), equipment
 * and mounts are equipped or sold (panel 43, then 76).
 */
public class BagTest {
    /**
     * The row of each kind in the bag's first list, reached by moving down that many times.
     */
    private static final int GOODS = 0, EQUIPMENT = 1, MOUNTS = 2;

    /** Opens the bag on the kind's list, first row chosen. */
    private static void openBag(int kind) {
        InGameMenu.enter(2);
        InGameMenu.moveTo(kind, Midlet.DOWN);
        Midlet.press(Midlet.RIGHT);
        assertEquals(2, InGameMenu.level());
    }

    private static Object actionPanel() {
        return Midlet.get(NewGame.screen(), "actionPanel");
    }

    private static int count(int kind, int id) {
        return (Integer) Midlet.call(NewGame.hero(), "countRecord", kind, id, false);
    }

    /** Up/down in the use-or-sell panel until the row (0 use or equip, 1 sell) is chosen. */
    private static void panelRow(int row) {
        // At most two presses, because the panel has only two rows; the assert below catches a
        // panel that never reaches the row.
        for (int i = 0; i < 2 && (Integer) Midlet.get(NewGame.screen(), "selectedRow") != row; i++) {
            Midlet.press(Midlet.DOWN);
        }
        assertEquals(row, Midlet.get(NewGame.screen(), "selectedRow"));
    }

    @Test
    public void goodsAreUsedOrSold() {
        InGameMenu.inWorld();
        openBag(GOODS);
        // Row 0: the 10 HP potions of a new hero. Not used while HP is full.
        assertEquals(10, count(2, 1));
        // The first press opens the use-or-sell panel with row 0 chosen; the second uses the item.
        Midlet.press(Midlet.FIRE);
        assertNotNull(actionPanel());
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Trạng thái đã đầy! Không cần sử dụng.");
        InGameMenu.dismiss();
        assertEquals(10, count(2, 1));

        // With stat 4 at 10 there is room to heal: one potion brings it to 60, so it restores 50.
        InGameMenu.setStat("displayStats", 4, 10);
        Midlet.press(Midlet.FIRE);
        panelRow(0);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Vật phẩm sử dụng thành công");
        InGameMenu.dismiss();
        assertEquals(60, InGameMenu.stat("displayStats", 4));
        assertEquals(9, count(2, 1));

        // Sell two at 5 gold each.
        int gold = NewGame.gold();
        Midlet.press(Midlet.FIRE);
        panelRow(1);
        Midlet.press(Midlet.FIRE);
        assertEquals(41, Midlet.get(actionPanel(), "type"));
        // Right raises the quantity from 1 to 2, so the sale pays 2 × 5 = 10 gold.
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.FIRE);
        assertNull(actionPanel());
        assertEquals(gold + 10, NewGame.gold());
        assertEquals(7, count(2, 1));
        InGameMenu.close();
    }

    @Test
    public void questGoodsAreNotSold() {
        InGameMenu.inWorld();
        Midlet.call(NewGame.hero(), "addRecord", 2, 20, 1);
        openBag(GOODS);
        InGameMenu.moveTo(2, Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        panelRow(1);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Không thể bán nhiệm vụ vật phẩm");
        InGameMenu.dismiss();
        assertEquals(1, count(2, 20));
        InGameMenu.close();
    }

    @Test
    public void equipmentIsEquippedOrSold() {
        InGameMenu.inWorld();
        Object hero = NewGame.hero();
        Midlet.call(hero, "addRecord", 0, 1, 1);   // spear (weapon)
        Midlet.call(hero, "addRecord", 1, 2, 1);   // leather armour
        int defence = InGameMenu.stat("totalStats", 1);
        openBag(EQUIPMENT);

        // Row 1, the armour (weapons come first): equip.
        InGameMenu.moveTo(1, Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        assertEquals(43, Midlet.get(actionPanel(), "type"));
        panelRow(0);
        Midlet.press(Midlet.FIRE);
        // Slot 1 of the equipment array holds the armour.
        Object armour = ((Object[]) Midlet.get(NewGame.stats(), "equipment"))[1];
        assertEquals((short) 2, Midlet.get(armour, "id"));
        assertEquals(defence + 5, InGameMenu.stat("totalStats", 1));
        assertEquals(0, count(1, 2));

        // The armour left the list and the cursor went up to the spear: sell it for 50 gold.
        int gold = NewGame.gold();
        assertEquals(0, InGameMenu.item());
        Midlet.press(Midlet.FIRE);
        panelRow(1);
        Midlet.press(Midlet.FIRE);
        // Equipment sells one at a time, so a single confirm in panel 76 ends the sale without a
        // quantity step.
        assertEquals(76, Midlet.get(actionPanel(), "type"));
        Midlet.press(Midlet.FIRE);
        assertNull(actionPanel());
        assertEquals(gold + 50, NewGame.gold());
        assertEquals(0, count(0, 1));
        InGameMenu.close();
    }

    @Test
    public void aMountIsEquipped() {
        InGameMenu.inWorld();
        Midlet.call(NewGame.hero(), "addRecord", 3, 1, 1);
        openBag(MOUNTS);
        Midlet.press(Midlet.FIRE);
        panelRow(0);
        Midlet.press(Midlet.FIRE);
        Object horse = Midlet.get(NewGame.stats(), "mount");
        assertNotNull(horse);
        assertEquals((short) 1, Midlet.get(horse, "id"));
        assertEquals(0, count(3, 1));
        InGameMenu.close();
    }
}
