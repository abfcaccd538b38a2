/*
 * Drives the upgrades tab through key presses. choose puts the hero in the world with the upgrades
 * unlocked and the souls as given, then moves the menu cursor to an item. Each test first checks a
 * refusal, either locked or short of souls, that leaves souls and stats unchanged, and then a
 * purchase at the exact price, checking the effect and the souls left. The repair test equips a
 * spear and a horse before choosing, because the repair dialogs name what is equipped.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Menu tab 0, the upgrades: levels for 111 souls each, double experience for 666, repairs at one
 * soul a point, stat training. They open once the first quest is handed in (flags[4] >= 100).
 */
public class UpgradeTest {
    /**
     * Item numbers in the tab's grid, compared with InGameMenu.item().
     */
    private static final int LEVELS = 0, DOUBLE_EXP = 1, REPAIR_WEAPON = 2, REPAIR_MOUNT = 4, TRAIN_HP = 6;
    private static final String SHORT = "Chiến hồn không đủ, xin mua trong cửa hàng!";

    /** The world with the upgrades unlocked, the menu on tab 0 at the item, souls as given. */
    private static void choose(int item, int souls) {
        InGameMenu.inWorld();
        NewGame.setFlag(4, 100);
        NewGame.setSouls(souls);
        InGameMenu.enter(0);
        // The items form a grid: down runs 0 1 6 7 8 9, right goes to the column 2 3 4 5.
        if (item >= 2 && item <= 5) {
            Midlet.press(Midlet.RIGHT);
        }
        InGameMenu.moveTo(item, Midlet.DOWN);
    }

    private static Object upgradePanel() {
        return Midlet.get(NewGame.screen(), "upgradePanel");
    }

    @Test
    public void upgradesAreLockedUntilTheFirstQuestIsHandedIn() {
        choose(LEVELS, 1000);
        // choose set flag 4 to 100; dropping it to 99 puts it just below the unlock threshold
        // after the cursor is already on the item.
        NewGame.setFlag(4, 99);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Chức năng chưa mở");
        assertNull(upgradePanel());
        InGameMenu.dismiss();
        assertEquals(1000, NewGame.souls());
        InGameMenu.close();
    }

    @Test
    public void levelsCost111SoulsEachAndAreRefusedWhenSoulsAreShort() {
        // 110 souls is one short of a single 111-soul level.
        choose(LEVELS, 110);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog(SHORT);
        assertNull(upgradePanel());
        InGameMenu.dismiss();

        // 333 souls buy at most 3 levels; right stops there, left steps back.
        NewGame.setSouls(333);
        int level = InGameMenu.heroLevel();
        Midlet.press(Midlet.FIRE);
        assertNotNull(upgradePanel());
        for (int i = 0; i < 4; i++) {
            Midlet.press(Midlet.RIGHT);
        }
        // 333 / 111 = 3, so the fourth Right is ignored and the count stays at 3.
        assertEquals(3, Midlet.get("unnamed.GameData", "upgradeLevels"));
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Chúc mừng thành công tăng lên 2 cấp.");
        assertEquals(level + 2, InGameMenu.heroLevel());
        // Two levels cost 222, leaving 333 - 222 = 111.
        assertEquals(111, NewGame.souls());
        // the stats of the new level's row of /role/1_1.bin: MP 50 + 10 a level
        assertEquals(10 * level + 60, InGameMenu.stat("totalStats", 6));
        assertNull(upgradePanel());
        InGameMenu.dismiss();
        InGameMenu.close();
    }

    @Test
    public void doubleExperienceCosts666SoulsAndDoublesTheExperienceGained() {
        choose(DOUBLE_EXP, 665);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Xác nhận tốn 666 chiến hồn mua gấp đôi kinh nghiệm!");
        // The left soft key confirms; only then are the souls checked.
        Midlet.press(Midlet.LEFT_SOFT);
        InGameMenu.expectDialog(SHORT);
        InGameMenu.dismiss();
        assertEquals(665, NewGame.souls());
        // speedScale is still 1 after the refused purchase.
        assertEquals(1, Midlet.get(NewGame.hero(), "speedScale"));

        NewGame.setSouls(666);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Xác nhận tốn 666");
        Midlet.press(Midlet.LEFT_SOFT);
        InGameMenu.expectDialog("Mua thành công");
        InGameMenu.dismiss();
        assertEquals(0, NewGame.souls());
        // Unlock flag 2 records the purchase, and the next Fire checks it to refuse a second sale.
        assertEquals(1, ((byte[]) Midlet.get(Midlet.get("unnamed.GameState", "screenManager"), "unlockFlags"))[2]);
        int exp = (Integer) Midlet.get(NewGame.stats(), "exp");
        Midlet.call(NewGame.hero(), "addExp", 10);
        // 10 experience points are added as 20.
        assertEquals(exp + 20, Midlet.get(NewGame.stats(), "exp"));

        // Bought once, it is not sold again.
        NewGame.setSouls(666);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Chức năng đã mở");
        InGameMenu.dismiss();
        assertEquals(666, NewGame.souls());
        InGameMenu.close();
    }

    @Test
    public void repairsCostOneSoulAPointAndAreRefusedWhenSoulsAreShort() {
        InGameMenu.inWorld();
        Object hero = NewGame.hero();
        // Adds one record of kind 0 and id 1, then equips it, so that equipment slot 0 holds the
        // spear whose durability is changed next.
        Midlet.call(hero, "addRecord", 0, 1, 1);
        Midlet.call(hero, "equipItem", (short) 1);
        Object spear = ((Object[]) Midlet.get(NewGame.stats(), "equipment"))[0];
        assertNotNull(spear);
        // Durability 40 of 50, so the repair needs 10 points and therefore 10 souls.
        Midlet.set(spear, "durability", 40);

        choose(REPAIR_WEAPON, 9);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Sửa chữa Thương sắt Bền (40/50)");
        // The repair line appears first, then the refusal, because 9 souls are short of the 10
        // needed.
        InGameMenu.expectDialog("chiến hồn không đủ!");
        InGameMenu.dismiss();
        assertEquals(40, Midlet.get(spear, "durability"));

        NewGame.setSouls(15);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("cần chiến hồn 10");
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the dialog to close", () -> InGameMenu.dialog() == 0, 1000);
        // The weapon is repaired to full: 15 souls less 10 leaves 5.
        assertEquals(50, Midlet.get(spear, "durability"));
        assertEquals(5, NewGame.souls());

        // The mount's stamina the same way.
        Midlet.call(hero, "setEquipment", 1, 2, 1);
        Object horse = Midlet.get(NewGame.stats(), "mount");
        // Stamina 20 of 30, so the repair costs 10 souls.
        Midlet.set(horse, "stamina", (short) 20);
        Midlet.press(Midlet.DOWN);
        // Two Downs in the right column move the cursor from 2 to 4.
        Midlet.press(Midlet.DOWN);
        assertEquals(REPAIR_MOUNT, InGameMenu.item());
        NewGame.setSouls(10);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Sửa chữa Ngựa Bền (20/30)");
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the dialog to close", () -> InGameMenu.dialog() == 0, 1000);
        assertEquals((short) 30, Midlet.get(horse, "stamina"));
        // Exactly 10 souls were given, so none are left.
        assertEquals(0, NewGame.souls());
        InGameMenu.close();
    }

    @Test
    public void trainingRaisesAStatForSoulsAndIsRefusedWhenSoulsAreShort() {
        // Tier 0 of HP training: 6 points for 12 souls.
        choose(TRAIN_HP, 11);
        int hp = InGameMenu.stat("totalStats", 4);
        Midlet.press(Midlet.FIRE);
        assertNotNull(Midlet.get(NewGame.screen(), "trainingPanel"));
        // The training panel opens with its cursor on tier 0.
        assertEquals(0, InGameMenu.item());
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog(SHORT);
        InGameMenu.dismiss();
        assertEquals(hp, InGameMenu.stat("totalStats", 4));

        NewGame.setSouls(12);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Chúc mừng tăng lên Sinh mạng");
        InGameMenu.dismiss();
        assertEquals(hp + 6, InGameMenu.stat("totalStats", 4));
        assertEquals(0, NewGame.souls());
        // A successful purchase closes the training panel.
        assertNull(Midlet.get(NewGame.screen(), "trainingPanel"));
        assertEquals(1, InGameMenu.level());
        InGameMenu.close();
    }
}
