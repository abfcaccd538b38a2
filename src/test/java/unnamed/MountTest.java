/*
 * The tests share one new game, set up once by @BeforeClass. @Before resets the hero to on foot at
 * (240, 200), with a rested horse, a whole spear, flag 4 at 0 and no messages, so each test starts
 * the same whatever order they run in. State is read and written through Midlet's reflection
 * helpers. Keys go through the local press, which first waits for the panel blink to end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The horse (mount 1 of /mount/game.bin: stamina 30, attack +3, ridden shapes 130-134): '*' gets
 * on while it has stamina and off again, riding switches the skill keys to the mounted set
 * {15, 17, 20, 24}; a tired horse throws its rider. '#' restores HP, MP, durability and stamina for
 * 100 souls once the story has opened it (flags[4] > 70). The horse and a spear are bought and
 * put on as from the bag (the shop and the bag have their own tests).
 */
public class MountTest {
    private static final String TIRED = "Ngựa của bạn đã mệt, có thể nhấn # để sử dụng chức năng khôi phục!";

    @BeforeClass
    public static void newGameWithAHorse() {
        NewGame.start();
        // Midlet.call matches only by name and argument count, so each boxed argument must already
        // fit its parameter. That is why the id is passed as a short.
        Midlet.call(NewGame.hero(), "addRecord", 3, 1, 1);
        Midlet.call(NewGame.hero(), "equipMount", (short) 1);
        Midlet.call(NewGame.hero(), "addRecord", 0, 1, 1);
        Midlet.call(NewGame.hero(), "equipItem", (short) 1);   // the spear, durability 50
        Midlet.sleep(100);   // putting them on skips the rest of one frame's updates
    }

    /** On foot at the start, idle, with a rested horse and a whole spear, and no messages. */
    @Before
    public void onFoot() {
        // At 0 the story gate for '#' stays closed until a test opens it.
        NewGame.setFlag(4, 0);
        // '*' toggles, so it is pressed only when riding.
        if ((Boolean) Midlet.get(NewGame.stats(), "riding")) {
            press('*');
        }
        waitIdle();
        // stamina is a short field, and Field.set would reject a boxed Integer.
        Midlet.set(horse(), "stamina", (short) 30);
        Midlet.set(spear(), "durability", Midlet.get(spear(), "maxDurability"));
        Object hero = NewGame.hero();
        Midlet.set(hero, "posX", 240);
        Midlet.set(hero, "posY", 200);
        // The later contains checks then see only messages raised during the test.
        Village.messages().removeAllElements();
    }

    private static Object horse() {
        return Midlet.get(NewGame.stats(), "mount");
    }

    private static int stamina() {
        return ((Number) Midlet.get(horse(), "stamina")).intValue();
    }

    private static Object spear() {
        Object spear = null;
        // The last non-null slot wins. With only the spear worn, that is the spear.
        for (Object worn : (Object[]) Midlet.get(NewGame.stats(), "equipment")) {
            spear = worn != null ? worn : spear;
        }
        return spear;
    }

    private static boolean riding() {
        return (Boolean) Midlet.get(NewGame.stats(), "riding");
    }

    private static int state() {
        return (Integer) Midlet.get(NewGame.hero(), "state");
    }

    private static int shape() {
        return ((Number) Midlet.get(Midlet.get(NewGame.hero(), "currentShape"), "animId")).intValue();
    }

    /** Presses a key once the panel blink of the last change (on or off) is over. */
    private static void press(char key) {
        Midlet.waitFor("the blink over", () -> !(Boolean) Midlet.get(NewGame.screen(), "blinkActive"), 3000);
        Midlet.press(key);
    }

    private static void waitIdle() {
        Midlet.waitFor("the hero idle", () -> state() == 0
                && Midlet.get(NewGame.hero(), "activeSkill") == null, 8000);
    }

    /**
     * Midlet.press has already slept 90 ms, so activeSkill is the skill this key started, or -1
     * when none started.
     */
    private static int castWith(char key) {
        press(key);
        Object skill = Midlet.get(NewGame.hero(), "activeSkill");
        int id = skill == null ? -1 : ((Number) Midlet.get(skill, "id")).intValue();
        waitIdle();
        return id;
    }

    @Test
    public void starGetsOnTheHorseWithItsSkillsAndOffAgain() {
        // This attack, taken on foot, is the baseline that riding raises by 3.
        int attack = Village.total()[Village.ATK];
        assertEquals(1, castWith('1'));

        press('*');
        Midlet.waitFor("getting on (state 20)", () -> state() == 20, 1000);
        assertTrue(riding());
        waitIdle();
        assertEquals(130, shape());             // the hero on the horse
        assertEquals(attack + 3, Village.total()[Village.ATK]);
        press('1');
        assertEquals(15, Play.num(Midlet.get(NewGame.hero(), "activeSkill"), "id"));
        // A cooldown on mountSkills[0] shows that '1' used the mounted set.
        assertTrue(Play.num(((Object[]) Midlet.get(NewGame.stats(), "mountSkills"))[0], "cooldown") > 0);
        Midlet.waitFor("the charge (state 28)", () -> state() == 28, 2000);
        waitIdle();
        int x = NewGame.heroX();
        Midlet.hold(Midlet.LEFT, 200);
        // The hero still walks while riding.
        assertTrue(NewGame.heroX() < x);

        press('*');
        Midlet.waitFor("getting off (state 21)", () -> state() == 21, 1000);
        assertFalse(riding());
        waitIdle();
        assertEquals(100, shape());
        assertEquals(attack, Village.total()[Village.ATK]);
        // Getting on and off costs no stamina, so it is still 30.
        assertEquals(30, stamina());
    }

    @Test
    public void aTiredHorseThrowsItsRiderAndWillNotBeRidden() {
        press('*');
        waitIdle();
        // worn by every tenth bite once the story has opened it: one more bite tires the horse
        NewGame.setFlag(4, 100);
        Midlet.set(NewGame.hero(), "hurtCount", 9);
        Midlet.set(horse(), "stamina", (short) 1);
        Object boar = null;
        // Only the exact class Monster is kept, so the boss (Monster2) is skipped, and the last
        // match is used.
        for (Object o : (Vector<?>) Midlet.get("unnamed.GameScreen", "monsters")) {
            if (o.getClass().getName().equals("unnamed.Monster")) {
                boar = o;
            }
        }
        Object hero = NewGame.hero();
        Midlet.set(hero, "posX", Midlet.get(boar, "posX"));
        // The hero is set 28 px above the boar so that it bites him.
        Midlet.set(hero, "posY", (Integer) Midlet.get(boar, "posY") - 28);
        Midlet.waitFor("a bite", () -> stamina() == 0, 8000);
        // The hero is moved back at once so that no further bites follow.
        Midlet.set(hero, "posX", 240);
        Midlet.set(hero, "posY", 200);
        assertFalse(riding());
        assertTrue(Village.messages().contains(TIRED));

        waitIdle();
        Village.messages().removeAllElements();
        // With stamina 0, '*' only repeats the message, and state stays 0 instead of going to 20.
        press('*');
        Midlet.waitFor("the horse's refusal", () -> Village.messages().contains(TIRED), 2000);
        assertFalse(riding());
        assertEquals(0, state());
    }

    @Test
    public void hashRestoresHpMpAndTheHorseFor100Souls() {
        NewGame.setFlag(4, 100);
        NewGame.setSouls(200);
        // HP, MP, stamina and durability are all lowered so that every part needs restoring.
        Village.shown()[Village.HP] = 60;
        Village.shown()[Village.MP] = 30;
        Midlet.set(horse(), "stamina", (short) 0);
        Object spear = spear();
        Midlet.set(spear, "durability", 10);
        press('#');
        Village.waitDialog("Xác nhận tiêu hao 100 chiến hồn để hồi phục trạng thái, kể cả trang bị và vật phẩm!");
        // Left soft confirms the dialog.
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the restore", () -> Village.messages().contains("Đã khôi phục trạng thái thành công!"), 5000);
        assertEquals(Village.total()[Village.HP], Village.shown()[Village.HP]);
        assertEquals(Village.total()[Village.MP], Village.shown()[Village.MP]);
        assertEquals(30, stamina());
        assertEquals(Midlet.get(spear, "maxDurability"), Midlet.get(spear, "durability"));
        // The restore costs 100, so 200 drops to 100.
        assertEquals(100, NewGame.souls());
    }

    @Test
    public void hashNeedsTheStoryAndSomethingToRestoreAnd100Souls() {
        NewGame.setSouls(200);
        Village.shown()[Village.HP] = 60;
        // 70 is not above 70, so even 200 souls give only the short message and no dialog.
        NewGame.setFlag(4, 70);
        press('#');
        Midlet.waitFor("the message", () -> Village.messages().contains("Chiến hồn không đủ!"), 2000);
        assertEquals(null, Village.dialog());

        NewGame.setFlag(4, 100);
        // At 99, one short of the cost, a dialog shows, and closing it leaves HP at 60.
        NewGame.setSouls(99);
        press('#');
        Village.waitDialog("Chiến hồn không đủ, hay mua trong cửa hàng!");
        Village.closeDialog();
        assertEquals(60, Village.shown()[Village.HP]);

        // With HP and MP full and 200 souls, '#' finds nothing to restore and charges nothing.
        Village.shown()[Village.HP] = Village.total()[Village.HP];
        Village.shown()[Village.MP] = Village.total()[Village.MP];
        NewGame.setSouls(200);
        press('#');
        Midlet.waitFor("the message", () -> Village.messages().contains("Trạng thái bình thường không cần khôi phục!"), 2000);
        assertEquals(null, Village.dialog());
        assertEquals(200, NewGame.souls());
    }
}
