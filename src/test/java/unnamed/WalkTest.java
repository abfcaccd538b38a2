/*
 * Checks, through the Midlet key helpers, that one LEFT press only turns the hero, that holding
 * LEFT walks him west and scrolls the camera, and that walking on leaves him at the wall with the
 * camera at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

    @Test
    public void aPressTurnsTheHeroAHeldKeyWalksHimTheWallStopsHimAndTheCameraFollows() {
        NewGame.start();
        Object hero = NewGame.hero();
        Object map = NewGame.map();
        assertEquals(1, Midlet.get(hero, "direction"));

        Midlet.press(Midlet.LEFT);
        assertEquals(2, Midlet.get(hero, "direction"));
        assertEquals(240, NewGame.heroX());

        // Camera position before the walk, kept so the later assertion can show the camera
        // scrolled left.
        int cameraX = (Integer) Midlet.get(map, "cameraX");
        Midlet.hold(Midlet.LEFT, 400);
        int x = NewGame.heroX();
        assertTrue("walked " + x, x < 240 - 30);
        assertEquals(200, NewGame.heroY());
        assertTrue("camera " + Midlet.get(map, "cameraX"), (Integer) Midlet.get(map, "cameraX") < cameraX);

        // The west wall (column 0 of map 1's collision grid) stops him at its edge.
        NewGame.holdUntil(Midlet.LEFT, "the hero against the wall", () -> {
            int before = NewGame.heroX();
            Midlet.sleep(150);
            return NewGame.heroX() == before;
        }, 5000);
        // The assertion treats heroX minus 8 as his left edge, which must land within 6 pixels
        // past x 16.
        int left = NewGame.heroX() - 8;
        assertTrue("left edge " + left, left >= 16 && left < 16 + 6);
        assertEquals(0, Midlet.get(map, "cameraX"));
    }
}
