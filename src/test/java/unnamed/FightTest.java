package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Fight: a boar of map 1 (enemy 2, 80 HP, gives 5 experience and drops 5 souls, respawns after 5 s) wanders,
 * fights back, takes the hero's Fire combo with its damage numbers, dies, drops, and comes back;
 * a wound that takes its last HP kills it too.
 */
public class FightTest {

    @Test
    public void aBoarWandersFightsBackDiesDropsAndComesBack() {
        NewGame.start();
        assertEquals(1, Play.mapId());
        Object boar = Play.monsters(2).get(0);
        int spawnX = Play.num(boar, "posX"), spawnY = Play.num(boar, "posY");

        // seen from afar (out of its reach), it wanders round its place
        Play.placeHero(spawnX, spawnY - 150, 1);
        Midlet.waitFor("the boar to wander", () -> Play.num(boar, "posX") != spawnX
                || Play.num(boar, "posY") != spawnY, 4000);

        // next to it, it bites
        Play.placeHero(Play.num(boar, "posX"), Play.num(boar, "posY") - 28, 1);
        // A new hero starts at 100 HP, so any bite shows here.
        Midlet.waitFor("the boar to bite the hero", () -> Play.stat(Play.HP) < 100, 5000);

        // Fire: the combo lands; each hit shows its number (strip /other/n1), a miss /other/miss
        Object role = Midlet.get(NewGame.hero(), "stats");
        int exp = Play.num(role, "exp"), souls = NewGame.souls();
        boolean[] numberShown = new boolean[1];
        Play.fireUntil("the boar to die", () -> {
            for (Object n : (Vector<?>) Midlet.get(boar, "damageNumbers")) {
                if (Play.num(n, "value") < 0) {
                    assertSame(Midlet.get("unnamed.GameDataLoader", "digitImage1"), Midlet.get(n, "image"));
                    numberShown[0] = true;
                }
            }
            return Play.num(boar, "lifeState") == 2;
        }, 8000);
        long died = System.currentTimeMillis();
        assertTrue("a damage number was shown", numberShown[0]);
        assertEquals(0, Play.hpOf(boar));
        assertNotNull(Midlet.get("unnamed.GameDataLoader", "digitImage1"));

        // it gives 5 experience at once and drops 5 souls that fly to the hero, with no drop notice
        assertEquals(exp + 5, Play.num(role, "exp"));
        assertTrue(((Vector<?>) Midlet.get(Play.SCREEN, "dropNotices")).isEmpty());
        Midlet.waitFor("the souls to reach the hero", () -> NewGame.souls() == souls + 5, 3000);

        // after its respawn time it is back at its place with full HP
        Midlet.waitFor("the boar to come back", () -> Play.num(boar, "lifeState") == 0, 8000);
        // 4500 rather than 5000 leaves slack for the polling delay.
        assertTrue(System.currentTimeMillis() - died > 4500);
        assertEquals(80, Play.hpOf(boar));
        assertEquals(spawnX, Play.num(boar, "posX"));
        assertEquals(spawnY, Play.num(boar, "posY"));

        // the wound of Sóng Địa Chấn (skill 17), given 100 HP a second here, kills it within a second
        Object wound = ((Object[]) Midlet.get(Midlet.call("unnamed.GameDataLoader", "getSkill", (short) 17, -1), "statusEffects"))[0];
        byte[] slots = (byte[]) Midlet.get("unnamed.GameDataLoader", "enabledSlots");
        int[] values = (int[]) Midlet.get(wound, "values");
        for (int i = 0; i < slots.length; i++) {
            // Only the slot of kind 4 is given 100 a second; all other slots are set to 0.
            values[i] = slots[i] == 4 ? 100 : 0;
        }
        // A 3-second wound that starts now; at 100 a second, the boar's 80 HP are gone after the
        // first tick.
        Midlet.set(boar, "statusSeconds", 3);
        Midlet.set(boar, "statusSinceMillis", System.currentTimeMillis());
        Midlet.set(boar, "statusEffect", wound);
        Midlet.waitFor("the boar to die of its wound", () -> Play.num(boar, "lifeState") == 2, 3000);
        assertEquals(0, Play.hpOf(boar));
    }
}
