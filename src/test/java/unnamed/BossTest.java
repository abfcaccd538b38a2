package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * Boss: the wolf king of map 2 (map object type 3, enemy 3, 200 HP) wakes through its script,
 * shows its HP bar, fights with its skills (a bite and a blast) again and again, and falls to the
 * hero's Fire,
 * dropping 100 gold, 3 HP potions and 50 souls; its script then gives the player control back.
 */
public class BossTest {
    /** HP bar colours of GameData.colorPalette: the last quarter (full HP) is magenta. */
    private static final int FULL = 0xFF00FF;
    /** The bar's left and right ends. */
    private static final int LEFT = 12, RIGHT = 228, BAR_Y = 283;

    private static String notices() {
        StringBuilder b = new StringBuilder();
        // Each notice is three shorts printed as [a,b,c]; the drop asserted below reads gold as
        // [1,0,100].
        for (Object n : (Vector<?>) Midlet.get(Play.SCREEN, "dropNotices")) {
            short[] v = (short[]) n;
            b.append('[').append(v[0]).append(',').append(v[1]).append(',').append(v[2]).append(']');
        }
        return b.toString();
    }

    @Test
    public void theWolfKingFightsWithItsSkillsAndFallsWithItsDrop() {
        NewGame.start();
        // east from the start to the forest link
        Play.walkToMap(Midlet.RIGHT, 2);

        Object boss = Play.boss();
        assertNotNull(boss);
        assertEquals(3, Play.num(Midlet.get(boss, "template"), "enemyId"));
        // The bar is read only after the AI wakes, since the boss shows its bar from then on.
        Midlet.waitFor("the boss's AI", () -> (Boolean) Midlet.get(boss, "active"), 2000);
        assertEquals(FULL, Screen.rgb(RIGHT, BAR_Y));

        // below it, facing it: it bites and blasts the hero, again and again (each landed hit
        // shows as a loss number over the hero)
        Play.placeHero(Play.num(boss, "posX"), Play.num(boss, "posY") + 36, 0);
        Set<String> used = new HashSet<>();
        // Compared by identity, so a number seen on several polls counts once, while two hits of
        // equal value still count twice.
        Set<Object> hits = Collections.newSetFromMap(new IdentityHashMap<>());
        Midlet.waitFor("the boss to hurt the hero three times", () -> {
            Object action = Midlet.get(boss, "currentSkill");
            if (action != null) {
                used.add((String) Midlet.get(action, "name"));
            }
            for (Object n : (Vector<?>) Midlet.get(NewGame.hero(), "damageNumbers")) {
                if (Play.num(n, "value") < 0) {
                    hits.add(n);
                }
            }
            return hits.size() >= 3;
        }, 12000);
        // At least one hit came through a named skill, not only through contact.
        assertFalse(used.isEmpty());

        // hurt, its bar shows its HP's quarter (50 HP each) in that quarter's colour from the left,
        // and at its right end the colour of the quarter below (black below the first)
        Play.fireUntil("the boss to lose HP", () -> Play.hpOf(boss) < 200, 5000);
        // Waits for the hero's attack to end so the HP read below is final.
        Play.waitIdle();
        // For example, 130 HP gives quarter (129)/50 = 2; 130 % 50 = 30, so the right end shows
        // palette[1]. At 150 the quarter is full and the right end keeps palette[2]. At 40 the
        // quarter is 0 and the right end is black.
        int hp = Play.hpOf(boss), quarter = (hp - 1) / 50;
        assertTrue(hp > 0);
        int[] palette = (int[]) Midlet.get("unnamed.GameData", "colorPalette");
        int rest = hp % 50 == 0 ? palette[quarter] : quarter > 0 ? palette[quarter - 1] : 0;
        // a paint between the shakes of the screen (GameCanvas2.applyShake moves the whole world)
        Midlet.waitFor("the bar of " + hp + " HP", () -> Screen.rgb(LEFT, BAR_Y) == palette[quarter]
                && Screen.rgb(RIGHT, BAR_Y) == rest, 3000);

        int gold = NewGame.gold(), souls = NewGame.souls();
        Play.fireUntil("the boss to fall", () -> !(Boolean) Midlet.get(boss, "alive"), 15000);
        // HP stops at 0 and never goes negative.
        assertEquals(0, Play.hpOf(boss));
        // the drop, as the notices at the right of the screen list it: gold, 3 HP potions, souls
        assertEquals("[1,0,100][3,1,3][1,1,50]", notices());
        assertEquals(gold + 100, NewGame.gold());
        assertEquals(souls + 50, NewGame.souls());
        // its death took control away; its script gives it back
        NewGame.waitForControl();
    }
}
