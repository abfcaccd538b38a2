package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/** A new game driven from the main menu to the hero's first step on map 1, and walking in it. */
final class NewGame {
    private NewGame() {
    }

    /** Main menu, New game, skip the intro, and wait until the map script gives control. */
    static void start() {
        Midlet.toMainMenu();
        Midlet.press(Midlet.FIRE);
        // Fire on the main menu starts a new game. Right soft on screen 15 then skips the intro.
        Midlet.waitForScreen(15, 5000);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.waitForScreen(20, 10000);
        // Screen 20 alone is not enough, because the map script may still hold control.
        waitForControl();
    }

    /** Until the world is uncovered and the player has control. */
    static void waitForControl() {
        // All four must hold. The paused flag is read on the play screen, the other two on the
        // canvas.
        Midlet.waitFor("control in the world", () -> Midlet.screen() == 20
                && (Boolean) Midlet.get("unnamed.GameCanvas2", "playerControl")
                && (Boolean) Midlet.get("unnamed.GameCanvas2", "inputEnabled")
                && !(Boolean) Midlet.get(screen(), "paused"), 8000);
    }

    static Object screen() {
        return Midlet.get("unnamed.GameState", "playScreen");
    }

    static Object hero() {
        return Midlet.get("unnamed.GameScreen", "player");
    }

    /** The hero's record (Role): level, stats, equipment, skills. */
    static Object stats() {
        return Midlet.get(hero(), "stats");
    }

    static int gold() {
        return (Integer) Midlet.get(hero(), "gold");
    }

    static void setGold(int gold) {
        Midlet.set(hero(), "gold", gold);
    }

    static int souls() {
        // Souls are kept in the hero's energy field.
        return (Integer) Midlet.get(hero(), "energy");
    }

    static void setSouls(int souls) {
        Midlet.set(hero(), "energy", souls);
    }

    /**
     * Writes into the game's own flag array, so the change takes effect at once. An index out of
     * range throws.
     */
    static void setFlag(int index, int value) {
        ((int[]) Midlet.get("unnamed.GameScreen", "flags"))[index] = value;
    }

    static Object map() {
        return Midlet.get("unnamed.GameScreen", "map");
    }

    static int heroX() {
        return (Integer) Midlet.get(hero(), "posX");
    }

    static int heroY() {
        return (Integer) Midlet.get(hero(), "posY");
    }

    static int flag(int index) {
        return ((int[]) Midlet.get("unnamed.GameScreen", "flags"))[index];
    }

    /** Holds a key until done holds (or fails after millis), then lets it go. */
    static void holdUntil(int keyCode, String what, BooleanSupplier done, long millis) {
        // Sends only the press event, so the key counts as held until the release in finally.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        try {
            Midlet.waitFor(what, done, millis);
        } finally {
            // Released even when the wait fails, so a held key never carries into the next step or
            // test.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            // Waits 90 ms after the release before the caller goes on.
            Midlet.sleep(90);
        }
    }

    /** Presses Fire until done holds: chats type their text first, then close on the next Fire. */
    static void fireUntil(String what, BooleanSupplier done) {
        Play.fireUntil(what, done, 8000);
    }

    static boolean chatShows(String text) {
        // Both must hold: a chat is open, and the text appears in one paint of the canvas.
        return (Boolean) Midlet.get("unnamed.GameScreen", "chatActive") && Screen.all().contains(text);
    }
}
