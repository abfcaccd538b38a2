/*
 * Drives the skills tab of the in-game menu in a running game. The checks read by reflection the
 * hero stats' "skills" and "mountSkills" arrays, where an upgrade replaces the skill in a slot (1
 * becomes 2, and the mounted slot becomes 16). A yes costs 30 souls; a no, a refusal for short
 * souls and a skill at its highest level spend none. Left and Right move between the kind list and
 * the slots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Menu tab 1, the skills: a skill is upgraded (30 souls at level 1) after a yes/no question;
 * short souls are refused.
 */
public class SkillMenuTest {
    /**
     * The same refusal text the healer shows.
     */
    private static final String SHORT = "Chiến hồn không đủ, xin mua trong cửa hàng!";

    private static Object[] skills(String list) {
        return (Object[]) Midlet.get(NewGame.stats(), list);
    }

    private static int skillId(String list, int slot) {
        // Read through Number so the check works whatever integral type the id field holds.
        return ((Number) Midlet.get(skills(list)[slot], "id")).intValue();
    }

    @Test
    public void aSkillIsUpgradedForSoulsAndRefusedWhenSoulsAreShort() {
        InGameMenu.inWorld();
        NewGame.setFlag(4, 100);
        // 29 is one under the 30 the upgrade costs, so the first Fire is refused.
        NewGame.setSouls(29);
        InGameMenu.enter(1);
        // The kind list (on foot / mounted), then right into the four slots.
        assertEquals(1, InGameMenu.level());
        Midlet.press(Midlet.RIGHT);
        assertEquals(2, InGameMenu.level());
        assertEquals(0, InGameMenu.item());
        assertEquals(1, skillId("skills", 0));

        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog(SHORT);
        InGameMenu.dismiss();
        assertEquals(1, skillId("skills", 0));

        // Right soft answers no.
        NewGame.setSouls(30);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Thăng cấp kỹ năng cần tiêu hao 30 chiến hồn");
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitFor("the question to close", () -> InGameMenu.dialog() == 0, 1000);
        assertEquals(1, skillId("skills", 0));
        // No leaves the skill and the 30 souls as they were.
        assertEquals(30, NewGame.souls());

        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Thăng cấp kỹ năng");
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the question to close", () -> InGameMenu.dialog() == 0, 1000);
        assertEquals(2, skillId("skills", 0));
        // 30 - 30 = 0 souls.
        assertEquals(0, NewGame.souls());

        // Skill 2 has no upgrade.
        NewGame.setSouls(1000);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Kỹ năng đã đạt cấp cao nhất");
        InGameMenu.dismiss();
        // At its highest level nothing is charged, even with 1000 souls.
        assertEquals(1000, NewGame.souls());

        // The mounted kind upgrades the mounted skills.
        Midlet.press(Midlet.LEFT);
        assertEquals(1, InGameMenu.level());
        // Item 1 of the kind list is the mounted kind.
        Midlet.press(Midlet.DOWN);
        assertEquals(1, InGameMenu.item());
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.FIRE);
        InGameMenu.expectDialog("Thăng cấp kỹ năng cần tiêu hao 30 chiến hồn");
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitFor("the question to close", () -> InGameMenu.dialog() == 0, 1000);
        assertEquals(16, skillId("mountSkills", 0));
        // 1000 - 30 = 970.
        assertEquals(970, NewGame.souls());
        InGameMenu.close();
    }
}
