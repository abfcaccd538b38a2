package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapLinkTest {
    /**
     * Set by loading() as holdUntil polls it. It keeps the map name read while screen 22 showed.
     */
    private String loadingText;

    /** In the loading screen: keeps the name of the map it goes to. */
    private boolean loading() {
        if (Midlet.screen() != 22) {
            return false;
        }
        loadingText = (String) Midlet.get(NewGame.screen(), "statusText");
        return true;
    }

    @Test
    public void theEastLinkTakesTheHeroToMapTwoAndItsWestLinkBringsHimBack() {
        NewGame.start();

        // Holding right walks the hero into the east link of map 1.
        NewGame.holdUntil(Midlet.RIGHT, "the loading screen", () -> loading(), 5000);
        assertEquals("Rừng Phía Tây", loadingText);
        NewGame.waitForControl();
        assertEquals(2, Midlet.get(NewGame.map(), "mapId"));
        // Map 2's arrival point from the east link.
        assertEquals(80, NewGame.heroX());
        assertEquals(240, NewGame.heroY());

        NewGame.holdUntil(Midlet.LEFT, "the loading screen", () -> loading(), 5000);
        assertEquals("Làng Dương Gia", loadingText);
        NewGame.waitForControl();
        assertEquals(1, Midlet.get(NewGame.map(), "mapId"));
        // Map 1's spawn point, not the new-game start: its map script placed the hero only once.
        assertEquals(400, NewGame.heroX());
        assertEquals(200, NewGame.heroY());
    }
}
