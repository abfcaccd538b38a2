/*
 * Runs the fight rules against one live game, started once for the whole class, and reaches the
 * hero and the boars through the Midlet reflection helpers. The tests write straight into the
 * game's own arrays (the hero's stats, the boar template's stats, the boar's current HP). So each
 * test puts back what it changed that the others read: crit 10, boar defence 5 and boar HP 80.
 * Results are read back through the same fields and calls the game itself uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the fights rest on: damage and miss, drops, level-up and the cooldown of a skill.
 * One new game on map 1; its two boars (enemy 2: attack 2, defence 5, 80 HP) stand out of sight,
 * so they neither move nor fight.
 */
public class CombatRulesTest {
    /**
     * Class name handed to Midlet.get to reach the loader's static fields, such as the miss image.
     */
    private static final String LOADER = "unnamed.GameDataLoader";

    @BeforeClass
    public static void newGame() {
        NewGame.start();
    }

    /**
     * The boar at that index among the map's monsters of enemy 2.
     */
    private static Object boar(int index) {
        return Play.monsters(2).get(index);
    }

    private static int damageTo(Object monster) {
        return (Integer) Midlet.call(NewGame.hero(), "computeDamage", monster);
    }

    @Test
    public void damageIsAttackTimes100OverDefenceTimes20Over100AtLeast1AndACritDoublesIt() {
        int[] stats = Play.stats();
        // Writing this array changes the defence computeDamage reads for boar 1.
        int[] boarStats = (int[]) Midlet.get(Midlet.get(boar(1), "template"), "stats");
        stats[Play.CRIT] = -1;                   // no crit
        stats[Play.ATK] = 10;
        assertEquals(40, damageTo(boar(1)));     // 10*100/5 = 200, *20/100 = 40
        stats[Play.ATK] = 7;
        boarStats[Play.DEF] = 3;
        assertEquals(46, damageTo(boar(1)));     // 700/3 = 233, 4660/100 = 46
        stats[Play.ATK] = 1;
        boarStats[Play.DEF] = 50;
        assertEquals(1, damageTo(boar(1)));      // 100/50 = 2, 40/100 = 0: at least 1
        // Defence back to 5 and attack back to 10, so the forced crit doubles the first case's 40
        // to 80.
        boarStats[Play.DEF] = 5;
        stats[Play.ATK] = 10;
        stats[Play.CRIT] = 100;                  // a crit roll always
        assertEquals(80, damageTo(boar(1)));
        // Crit set back to 10 for the tests that follow in the same game.
        stats[Play.CRIT] = 10;
    }

    @Test
    public void aMonsterMissesAboutOneHitInFiveAndShowsMissOtherwiseLoses100To105Percent() {
        Object boar = boar(1);
        Vector<?> numbers = (Vector<?>) Midlet.get(boar, "damageNumbers");
        int[] hp = (int[]) Midlet.get(boar, "currentStats");
        int misses = 0, hits = 0;
        // Takes 400 hits. A one-in-five miss chance expects about 80 misses, and the bound of 40
        // to 140 leaves room for the random rolls.
        while (misses + hits < 400) {
            hp[Play.HP] = 80;
            Midlet.call(boar, "takeHit", 40, 18, 0, -1, false);
            Object number = numbers.lastElement();
            // HP still at 80 marks a miss, because a hit takes at least 40.
            if (hp[Play.HP] == 80) {
                misses++;
                assertEquals(0, Play.num(number, "value"));
                assertSame(Midlet.get(LOADER, "missImage"), Midlet.get(number, "image"));
            } else {
                hits++;
                int lost = 80 - hp[Play.HP];
                // 100 to 105 percent of 40 is 40 to 42.
                assertTrue("lost " + lost, lost >= 40 && lost <= 42);
                assertEquals(-lost, Play.num(number, "value"));
            }
        }
        assertTrue("misses " + misses, misses > 40 && misses < 140);
        // HP back to full for the other tests.
        hp[Play.HP] = 80;
    }

    @Test
    public void dropsOtherThanExperienceAndSoulsRollTheirChance() {
        Object boar = boar(0);
        // other drops roll their chance: 100 always, 0 never
        Object drops = Midlet.call(Midlet.get(boar, "template"), "copy");
        Midlet.set(drops, "dropKinds", new byte[] {1, 3, 3});
        Midlet.set(drops, "dropIds", new short[] {0, 1, 2});
        Midlet.set(drops, "dropCounts", new short[] {7, 2, 3});
        Midlet.set(drops, "dropChances", new byte[] {100, 100, 0});
        int gold = NewGame.gold();
        int hpPotions = Play.goods(1), mpPotions = Play.goods(2);
        // The gold of 7 and the 2 HP potions have chance 100 and arrive; the MP potion has chance
        // 0 and never does.
        Midlet.call(Play.SCREEN, "applyDrop", drops);
        assertEquals(gold + 7, NewGame.gold());
        assertEquals(hpPotions + 2, Play.goods(1));
        assertEquals(mpPotions, Play.goods(2));
    }

    @Test
    public void experienceRaisesTheLevelWithItsStatsFromTheLevelFileUpToTheLastLevel() {
        Object role = Midlet.get(NewGame.hero(), "stats");
        Midlet.set(role, "exp", 0);
        // 99 experience leaves the hero at level 1, and the 100th point reaches level 2.
        Midlet.call(NewGame.hero(), "addExp", 99);
        assertEquals((byte) 1, Midlet.get(role, "level"));
        Midlet.call(NewGame.hero(), "addExp", 1);
        assertEquals((byte) 2, Midlet.get(role, "level"));
        int[] stats = Play.stats();
        assertEquals(12, stats[Play.ATK]);
        assertEquals(120, stats[Play.HP]);
        assertEquals(60, stats[Play.MP]);
        // 20 more levels from level 2 stop at level 10, the last one.
        Midlet.call(role, "addLevels", (byte) 20);
        assertEquals((byte) 10, Midlet.get(role, "level"));
        assertEquals(28, stats[Play.ATK]);
        assertEquals(14, stats[Play.DEF]);
        assertEquals(280, stats[Play.HP]);
        assertEquals(140, stats[Play.MP]);
    }

    @Test
    public void aSkillWaitsOutItsCooldown() {
        Object hero = NewGame.hero();
        Play.waitIdle();

        // key 1, Kim Xà Cuồng Vũ: cooldown 90 frames
        Midlet.press('1');
        Object skill = Midlet.get(hero, "activeSkill");
        // Read after the press, so some frames may already have counted down; hence a range just
        // under 90.
        int cooldown = Play.num(skill, "cooldown");
        assertTrue(cooldown > 80 && cooldown <= 90);
        Play.waitIdle();

        // on cooldown: not cast
        Midlet.press('1');
        assertNull(Midlet.get(hero, "activeSkill"));
        assertTrue(Play.messages().contains("Th\u1eddi gian h\u1ed3i ph\u1ee5c"));

        // the cooldown counts down one per frame; then key 1 casts again
        Midlet.waitFor("the cooldown", () -> Play.num(skill, "cooldown") == 0, 4000);
        Midlet.press('1');
        // The same skill object comes back, so its cooldown lives on that object.
        assertSame(skill, Midlet.get(hero, "activeSkill"));
        Play.waitIdle();
    }
}
