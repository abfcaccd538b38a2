package unnamed;

import java.util.Arrays;
import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * The service NPCs of map 1 as a player reaches them: the shops, the healer and the exchanger stand
 * in a row at y 120, the hermit (story unlock) south of the start; the hero walks along the street
 * at y 200 between them. Also the hero's purse and the world's messages.
 */
final class Village {
    /**
     * Street x of each NPC; the row at y 120 is met with approach(x, Midlet.UP), the hermit to the
     * south with Midlet.DOWN.
     */
    static final int GOODS = 80, GEAR = 144, HEALER = 336, EXCHANGER = 400, HERMIT = 160;
    // stat slots (base.bin): attack, HP, MP
    static final int ATK = 0, HP = 4, MP = 6;

    private Village() {
    }

    /** Back on the street (y 198..210): out of reach of every NPC, so each one can be met again. */
    static void street() {
        // Walks back into the band 198 to 210 from whichever side the hero stands on.
        if (NewGame.heroY() < 198) {
            NewGame.holdUntil(Midlet.DOWN, "the street", () -> NewGame.heroY() >= 198, 5000);
        } else if (NewGame.heroY() > 210) {
            NewGame.holdUntil(Midlet.UP, "the street", () -> NewGame.heroY() <= 210, 5000);
        }
    }

    /** Walks along the street to x, then towards the NPC there (up, or down) until its prompt shows. */
    static void approach(int x, int towards) {
        street();
        // The direction is chosen once; the hero stops within 6 pixels of x, not exactly on it.
        int key = NewGame.heroX() > x ? Midlet.LEFT : Midlet.RIGHT;
        NewGame.holdUntil(key, "x " + x, () -> Math.abs(NewGame.heroX() - x) <= 6, 5000);
        Object hero = NewGame.hero();
        // A non-null overlay is the NPC's prompt; walking stops as soon as it shows, keeping the
        // hero in reach.
        NewGame.holdUntil(towards, "the prompt of the NPC at x " + x, () -> Midlet.get(hero, "overlay") != null, 5000);
    }

    /** Talks to the service NPC at x (shop, healer, exchanger) and waits for its panel or its notice. */
    static void open(int x) {
        approach(x, Midlet.UP);
        Midlet.press(Midlet.FIRE);
        // Either a panel or a dialog counts, since an NPC may answer with a notice.
        Midlet.waitFor("the panel of the NPC at x " + x, () -> panel() != null || dialog() != null, 2000);
    }

    /** Closes what a failed step may have left open (a dialog, a panel), as a player would. */
    static void closeAll() {
        // Each round presses one key and returns false, so the wait polls again; dialogs close
        // with Fire before panels close with Right soft.
        Midlet.waitFor("nothing open", () -> {
            if (dialog() != null) {
                Midlet.press(Midlet.FIRE);
            } else if (panel() != null || Midlet.get(NewGame.screen(), "actionPanel") != null) {
                Midlet.press(Midlet.RIGHT_SOFT);
            } else {
                return true;
            }
            return false;
        }, 3000);
    }

    static Object panel() {
        return Midlet.get(NewGame.screen(), "shopPanel");
    }

    static int panelType(Object panel) {
        return ((Number) Midlet.get(panel, "type")).intValue();
    }

    /** The lines of the open dialog, joined, or null. */
    static String dialog() {
        Object[] lines = (Object[]) Midlet.get(NewGame.screen(), "dialogLines");
        // Lines are joined with no separator, so expected texts must be given as one unbroken run.
        return lines == null ? null : String.join("", Arrays.asList(lines).toArray(new String[0]));
    }

    static void waitDialog(String text) {
        try {
            Midlet.waitFor("the dialog", () -> text.equals(dialog()), 2000);
        } catch (AssertionError e) {
            // The timeout message adds what is open and the purse, to show why the text never
            // came.
            throw new AssertionError("expected the dialog '" + text + "', shown: " + dialog()
                    + ", panel " + panel() + ", gold " + NewGame.gold() + ", souls " + NewGame.souls());
        }
    }

    /** Closes the open dialog with Fire. */
    static void closeDialog() {
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the dialog closed", () -> dialog() == null, 2000);
    }


    static int[] shown() {
        return (int[]) Midlet.get(NewGame.stats(), "displayStats");
    }

    static int[] total() {
        return (int[]) Midlet.get(NewGame.stats(), "totalStats");
    }





    /** How many the hero carries of a record kind (2 goods, 3 mounts) and id. */
    static int count(int kind, int id) {
        return (Integer) Midlet.call(NewGame.hero(), "countRecord", kind, id, false);
    }


    /** The messages queued at the top of the world screen. */
    static Vector<?> messages() {
        return (Vector<?>) Midlet.get("unnamed.GameScreen", "messages");
    }

    /** What the phone shows: the game's canvas or the billing stand-in (unnamed.GameCanvas). */
    static Object display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static boolean billing() {
        // The billing screen is showing exactly when the current displayable is a GameCanvas.
        return display().getClass().getName().equals("unnamed.GameCanvas");
    }

    static Object purchases() {
        return Midlet.get("unnamed.GameState", "screenManager");
    }

    static byte[] unlockFlags() {
        return (byte[]) Midlet.get(purchases(), "unlockFlags");
    }

    /** Record 1 of the record store yjj_cheat, where the unlock flags are kept. */
    static byte[] storedUnlocks() {
        return (byte[]) Midlet.call("unnamed.Utils", "loadRecord", "cheat", 1);
    }
}
