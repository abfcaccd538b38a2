package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Skills: keys 1, 3, 7, 9 cast the hero's slot skills on foot (GameData.skillIds, slot 3 holds
 * skill 9), each starting its cooldown; MountTest casts on the horse.
 */
public class SkillTest {

    private static String active() {
        // Null while no skill runs; otherwise the active skill's name.
        Object skill = Midlet.get(NewGame.hero(), "activeSkill");
        return skill == null ? null : (String) Midlet.get(skill, "name");
    }

    /** The cooldown of the skill in slot (of the foot or horse row). */
    private static int cooldown(String row, int slot) {
        // Reads hero.stats.<row>[slot]; "skills" is the foot row.
        Object skill = ((Object[]) Midlet.get(Midlet.get(NewGame.hero(), "stats"), row))[slot];
        return Play.num(skill, "cooldown");
    }

    @Test
    public void keys1379CastTheSlotSkillsOnFoot() {
        NewGame.start();
        Object hero = NewGame.hero();

        // 9: Kim Chung Trảo, the golden bell: no damage taken while it lasts
        Midlet.press('9');
        // The expected names are written as Unicode escapes so they match the name field exactly,
        // whatever the source encoding.
        assertEquals("Kim Chung Tr\u1ea3o", active());
        assertTrue(cooldown("skills", 3) > 0);
        // The bell shows as the hero's stunned flag turning true.
        Midlet.waitFor("the golden bell", () -> (Boolean) Midlet.get(hero, "stunned"), 2000);
        // Each cast waits until the hero is idle, so every key is pressed with no skill running.
        Play.waitIdle();

        // 1: Kim Xà Cuồng Vũ, the six-step combo (state 27)
        Midlet.press('1');
        assertEquals("Kim X\u00e0 Cu\u1ed3ng V\u0169", active());
        assertEquals(27, Play.num(hero, "state"));
        assertTrue(cooldown("skills", 0) > 0);
        Play.waitIdle();

        // 7: Hồi Mã Thương (level 2): two spears fly out and come back
        Midlet.press('7');
        assertEquals("H\u1ed3i M\u00e3 Th\u01b0\u01a1ng 2", active());
        // Level 2 puts exactly two projectiles in the hero's list.
        Midlet.waitFor("two spears", () -> ((Vector<?>) Midlet.get(hero, "projectiles")).size() == 2, 2000);
        Play.waitIdle();

        // 3: Gió Lốc Thương, the whirlwind (state 17)
        Midlet.press('3');
        assertEquals("Gi\u00f3 L\u1ed1c Th\u01b0\u01a1ng", active());
        Midlet.waitFor("the whirlwind", () -> Play.num(hero, "state") == 17, 2000);
    }
}
