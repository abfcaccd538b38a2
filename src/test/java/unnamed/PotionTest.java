package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Potions: the new hero carries 10 HP potions (goods 1, +50) and 10 MP potions (goods 2, +30);
 * one is drunk by itself when HP or MP falls below half, and the next once its cooldown has run out.
 */
public class PotionTest {

    @Test
    public void aPotionIsDrunkWhenHpOrMpFallsBelowHalf() {
        NewGame.start();
        assertEquals(10, Play.goods(1));
        assertEquals(10, Play.goods(2));
        int[] stats = Play.stats();

        // HP 52 of 100: the boar's next bite takes it below 50, and a potion brings it back
        Object boar = Play.monsters(2).get(0);
        stats[Play.HP] = 52;
        // Puts the hero 28 px above the boar, facing down (1).
        Play.placeHero(Play.num(boar, "posX"), Play.num(boar, "posY") - 28, 1);
        Midlet.waitFor("an HP potion", () -> Play.goods(1) == 9, 6000);
        assertTrue(Play.stat(Play.HP) > 50);
        assertTrue(Play.messages(), Play.messages().contains("B\u00ecnh m\u00e1u"));
        assertEquals(10, Play.goods(2));
        // Moved away from the boar, so the HP potion count stays at 9 for the checks below.
        Play.placeHero(240, 200, 1);

        // MP 20 of 50: an MP potion, +30
        stats[Play.MP] = 20;
        Midlet.waitFor("an MP potion", () -> Play.goods(2) == 9, 2000);
        // 20 + 30 = 50, the full MP.
        assertEquals(50, Play.stat(Play.MP));
        assertEquals(9, Play.goods(1));

        // with a cooldown of 30 frames (set here) the next one waits until the cooldown has run out
        Midlet.set(Midlet.call("unnamed.GameDataLoader", "getGoods", (short) 2), "cooldownMax", 30);
        stats[Play.MP] = 20;
        Midlet.waitFor("an MP potion", () -> Play.goods(2) == 8, 2000);
        stats[Play.MP] = 20;
        // MP is below half again, yet the cooldown must keep the count at 8 for these 300 ms.
        Midlet.sleep(300);
        assertEquals(8, Play.goods(2));
        Midlet.waitFor("an MP potion after the cooldown", () -> Play.goods(2) == 7, 5000);
    }
}
