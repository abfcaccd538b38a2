package unnamed;

/**
 * The in-game menu (screen 23) as a player drives it: left soft opens it on tab 0, left/right
 * turn the tabs, down enters a tab, Fire acts, right soft goes back one level and closes it at the
 * tab row. Also the hero's souls and gold, and what the game's dialogs say.
 */
final class InGameMenu {
    private static final String GAME_SCREEN = "unnamed.GameScreen";

    private InGameMenu() {
    }

    /**
     * A new game with control in the world; in a class's later tests, the world as the earlier
     * test left it (a menu it left open after a failure is closed).
     */
    static void inWorld() {
        Midlet.start();
        // A new game is started when none runs, or when the screen is neither the world (20) nor
        // the menu (23), for example a title left by an earlier test.
        if (NewGame.hero() == null || (Midlet.screen() != 20 && Midlet.screen() != 23)) {
            NewGame.start();
            return;
        }
        // Fire closes a message dialog (type 2); right soft climbs one level. Eight presses bound
        // the loop, so a stuck menu fails in waitForControl instead of looping forever.
        for (int i = 0; i < 8 && Midlet.screen() == 23; i++) {
            Midlet.press(dialog() == 2 ? Midlet.FIRE : Midlet.RIGHT_SOFT);
        }
        NewGame.waitForControl();
    }

    /** Left soft in the world: the menu on tab 0. */
    static void open() {
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.waitForScreen(23, 2000);
    }

    /** Right soft until the menu is closed and the world has control again. */
    static void close() {
        // Six presses cover the deepest level (2) with room for extra presses. The wait after the
        // loop fails if the menu is still open.
        for (int i = 0; i < 6 && Midlet.screen() == 23; i++) {
            Midlet.press(Midlet.RIGHT_SOFT);
        }
        Midlet.waitForScreen(20, 1000);
        NewGame.waitForControl();
    }

    /** Turns right on the tab row until the tab shows. */
    static void toTab(int tab) {
        // Six presses go once round the full ring. A tab outside the ring, such as 5 before
        // flags[4] reaches 100, is never reached and throws.
        for (int i = 0; i < 6 && tab() != tab; i++) {
            Midlet.press(Midlet.RIGHT);
        }
        if (tab() != tab) {
            throw new AssertionError("tab " + tab + " not reached, at " + tab());
        }
    }

    /** Opens the menu, turns to the tab and enters it (down): its first item is chosen. */
    static void enter(int tab) {
        open();
        toTab(tab);
        Midlet.press(Midlet.DOWN);
    }

    static int[] state() {
        // Index 0 is the tab; indices 1 and 2 are the item chosen at levels 1 and 2.
        return (int[]) Midlet.get(GAME_SCREEN, "menuState");
    }

    static int tab() {
        return state()[0];
    }

    /** 0 on the tab row, 1 in the tab's list, 2 in a second list (skill slots, bag items). */
    static int level() {
        return (Integer) Midlet.get(GAME_SCREEN, "menuDepth");
    }

    /** The chosen item at the current level. */
    static int item() {
        // On the tab row (level 0) this is the tab itself.
        return state()[level()];
    }

    /** Presses the key until the chosen item is the wanted one (at most 10 presses). */
    static void moveTo(int wanted, int keyCode) {
        // Lists may wrap or end. Ten presses bound the search, and an item that is never reached
        // throws.
        for (int i = 0; i < 10 && item() != wanted; i++) {
            Midlet.press(keyCode);
        }
        if (item() != wanted) {
            throw new AssertionError("item " + wanted + " not reached, at " + item());
        }
    }

    /** The type of the open dialog (0 none, 2 message closed by Fire, 4 yes/no). */
    static int dialog() {
        return (Integer) Midlet.get(NewGame.screen(), "dialogType");
    }

    /** Waits for a dialog showing the text (which may be wrapped over several lines). */
    static void expectDialog(String text) {
        // Whitespace is removed on both sides because wrapping may break the text at spaces, so
        // "Chiến hồn" shown as "Chiến" / "hồn" still matches.
        String wanted = text.replaceAll("\\s", "");
        // dialog() > 0 requires the text to be inside an open dialog, not elsewhere on the screen.
        Midlet.waitFor("the dialog \"" + text + "\"",
                () -> dialog() > 0 && Screen.all().replaceAll("\\s", "").contains(wanted), 2000);
    }

    /** Fire on a message dialog until it is gone. */
    static void dismiss() {
        // Presses Fire once per poll until dialogType is 0. Both the presses and the waits count
        // against the 2 s limit.
        Midlet.waitFor("the dialog to close", () -> {
            if (dialog() == 0) {
                return true;
            }
            Midlet.press(Midlet.FIRE);
            return false;
        }, 2000);
    }

    /**
     * An exact substring match; unlike expectDialog, it is not insensitive to wrapping.
     */
    static boolean shows(String text) {
        return Screen.all().contains(text);
    }

    /** Waits until a paint shows the text (panels take their texts in their next update). */
    static void expectShown(String text) {
        Midlet.waitFor("\"" + text + "\" on the screen", () -> shows(text), 2000);
    }





    static int heroLevel() {
        return ((Number) Midlet.get(NewGame.stats(), "level")).intValue();
    }


    /** The hero's stat with the base.bin tag (4 HP, 6 MP, 0 attack, 1 defence), now and at most. */
    static int stat(String which, int tag) {
        // category1Slots lists the tag of each stat position, and the stats arrays use the same
        // order. If tag 4 sat at index 2, HP would be which[2].
        byte[] slots = (byte[]) Midlet.get("unnamed.GameDataLoader", "category1Slots");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == tag) {
                return ((int[]) Midlet.get(NewGame.stats(), which))[i];
            }
        }
        throw new IllegalArgumentException("no stat tagged " + tag);
    }

    /**
     * Finds the slot the same way as stat; throws when no slot has the tag.
     */
    static void setStat(String which, int tag, int value) {
        byte[] slots = (byte[]) Midlet.get("unnamed.GameDataLoader", "category1Slots");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == tag) {
                ((int[]) Midlet.get(NewGame.stats(), which))[i] = value;
                return;
            }
        }
        throw new IllegalArgumentException("no stat tagged " + tag);
    }
}
