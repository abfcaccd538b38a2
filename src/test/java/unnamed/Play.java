package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Steps of a played game for the fight tests: the hero's stats and items, and the monsters and
 * the boss of the map.
 */
final class Play {
    static final String SCREEN = "unnamed.GameScreen";
    // stat slots (base.bin): attack, defence, HP, MP, crit %, dodge %
    static final int ATK = 0, DEF = 1, HP = 4, MP = 6, CRIT = 10;

    private Play() {
    }


    static int mapId() {
        return num(Midlet.get(SCREEN, "map"), "mapId");
    }

    static int num(Object o, String field) {
        return ((Number) Midlet.get(o, field)).intValue();
    }

    /** The hero's current stat values (HP and MP as they are now, the rest as shown). */
    static int[] stats() {
        return (int[]) Midlet.get(Midlet.get(NewGame.hero(), "stats"), "displayStats");
    }

    static int stat(int slot) {
        return stats()[slot];
    }

    /** How many of goods id the hero carries. */
    static int goods(int id) {
        return (Integer) Midlet.call(NewGame.hero(), "countRecord", 2, id, false);
    }



    /** Holds the key until the map changes, then waits for control on the map with that id. */
    static void walkToMap(int keyCode, int id) {
        NewGame.holdUntil(keyCode, "the way to map " + id, () -> Midlet.screen() != 20, 5000);
        Midlet.waitFor("map " + id, () -> Midlet.screen() == 20 && mapId() == id, 10000);
        NewGame.waitForControl();
    }

    /** Puts the hero at (x, y) facing dir (0 up, 1 down, 2 left, 3 right). */
    static void placeHero(int x, int y, int dir) {
        Object hero = NewGame.hero();
        Midlet.set(hero, "posX", x);
        Midlet.set(hero, "posY", y);
        Midlet.set(hero, "direction", dir);
        Midlet.sleep(100);
    }

    /** The map's monsters (type 2) of an enemy id. */
    static List<Object> monsters(int enemyId) {
        List<Object> found = new ArrayList<>();
        for (Object o : (Vector<?>) Midlet.get(SCREEN, "monsters")) {
            if (o.getClass().getName().equals("unnamed.Monster")
                    && num(Midlet.get(o, "template"), "enemyId") == enemyId) {
                found.add(o);
            }
        }
        return found;
    }

    /** The map's boss (type 3), or null. */
    static Object boss() {
        for (Object o : (Vector<?>) Midlet.get(SCREEN, "monsters")) {
            if (o.getClass().getName().equals("unnamed.Monster2")) {
                return o;
            }
        }
        return null;
    }

    /** A monster's HP (Monster.currentStats or Monster2.stats; enemy slot 4). */
    static int hpOf(Object monster) {
        String field = monster.getClass().getName().equals("unnamed.Monster") ? "currentStats" : "stats";
        return ((int[]) Midlet.get(monster, field))[HP];
    }

    /** Presses Fire until done holds. */
    static void fireUntil(String what, BooleanSupplier done, long millis) {
        Midlet.waitFor(what, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            Midlet.press(Midlet.FIRE);
            return false;
        }, millis);
    }

    /** Until the hero stands idle with no skill running. */
    static void waitIdle() {
        Midlet.waitFor("the hero to stand idle", () -> Midlet.get(NewGame.hero(), "activeSkill") == null
                && num(NewGame.hero(), "state") == 0, 10000);
    }

    /** The messages queued at the top of the world screen. */
    static String messages() {
        return String.valueOf(Midlet.get(SCREEN, "messages"));
    }
}
