package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CollisionTest {

    /** The move code of one 6-pixel step up from (x, y): 9 full step, 10 none, 0-3 slide. */
    private static int stepUp(Object hero, int x, int y) {
        Midlet.set(hero, "posX", x);
        Midlet.set(hero, "posY", y);
        // A step of 6 pixels up; the result code is the one listed above.
        return (Integer) Midlet.call(hero, "tryMove", true, 1, false, 0, 6);
    }

    @Test
    public void cellsOfOneBlockAWholeEdgeStopsAndAPartlyBlockedEdgeSlidesAroundTheCorner() {
        NewGame.start();
        Object hero = NewGame.hero();
        // Map 1's grid is 30 columns by 40 rows; the house stands on columns 2-5 of rows 1-3.
        byte[][] grid = (byte[][]) Midlet.get(NewGame.map(), "collisionGrid");
        assertEquals(40, grid.length);
        assertEquals(30, grid[0].length);
        // The grid is indexed [row][column]: row 1, column 5 lies in the house.
        assertEquals(1, grid[1][5]);
        assertEquals(0, grid[5][1]);
        assertEquals(0, grid[4][2]);

        // The hero's 16x24 body stands on its position (x - 8 .. x + 8, y - 24 .. y).
        assertEquals(9, stepUp(hero, 64, 100));
        assertEquals(10, stepUp(hero, 64, 92));
        assertEquals(3, stepUp(hero, 100, 92));
    }
}
