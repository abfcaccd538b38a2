package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs base.MainMidlet in MicroEmulator without a window, so that the game's classes are loaded
 * and rewritten by MicroEmulator's MIDlet class loader as on a real run. The game's state is read
 * through that loader, and keys are pressed as a player presses them. One MIDlet per test JVM.
 */
final class Midlet {
    /**
     * Negative codes for the arrow, fire and soft keys. Digit and symbol keys are pressed as their
     * chars, as in press('*').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Null until start() has run; it doubles as the started flag.
     */
    private static ClassLoader loader;
    /**
     * A StringBuffer because the appender is called from emulator threads.
     */
    private static final StringBuffer log = new StringBuffer();

    private Midlet() {
    }

    /** Starts the MIDlet once, with a record store in memory. */
    static synchronized void start() {
        if (loader != null) {
            return;
        }
        Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
        // The daemon host thread does not keep the JVM alive after the tests. The memory record
        // store keeps saves from outliving the run.
        Thread host = new Thread(() -> Headless.main(new String[] {"--quiet", "--rms", "memory",
                "--resizableDevice", "240", "320", "--propertiesjad", "game.jad", "base.MainMidlet"}));
        host.setDaemon(true);
        host.start();
        // gameState is waited for as well, so the game's statics are set before tests read them.
        // Lookups that fail meanwhile count as not started.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && get("base.MainMidlet", "gameState") != null, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Class<?> type(String name) {
        try {
            // During start(), before loader is set, the running MIDlet's loader is used.
            ClassLoader from = loader != null ? loader : MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // The class must come from the MIDlet's loader. A copy from another loader would be a
            // separate class with its own static fields.
            return Class.forName(name, true, from);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class's fields, so inherited fields are looked up in the
        // superclasses.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) {
        try {
            return field(type(cls), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String cls, String name, Object value) {
        try {
            field(type(cls), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a game object. */
    static Object get(Object obj, String name) {
        try {
            return field(obj.getClass(), name).get(obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object obj, String name, Object value) {
        try {
            field(obj.getClass(), name).set(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of a game class (static when target is a class name) by name and argument count. */
    static Object call(Object target, String name, Object... args) {
        // A String target is always taken as a class name, so no method of a String object can be
        // called.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // The first method with this name and argument count wins; overloads with equal
                // counts are not told apart. Boxed arguments are unboxed and widened, never
                // narrowed, so a short parameter needs a Short.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        // An exception thrown inside the game method arrives wrapped in the
                        // IllegalStateException.
                        return m.invoke(self, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(c.getName() + "." + name);
    }

    /** What the emulator has logged so far (its messages to the user among them). */
    static String log() {
        return log.toString();
    }

    static int screen() {
        return (Integer) get("unnamed.GameState", "currentScreen");
    }

    /** A short press: down and up within one frame, then two frames for the game to act. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(90);
    }

    static void hold(int keyCode, int millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The key stays down for millis, so the game sees it held across frames.
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        sleep(90);
    }

    static void waitFor(String what, BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                // RuntimeExceptions, such as reflection on objects not there yet, count as not
                // done. AssertionErrors pass through.
                if (done.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            // The condition is always checked once before the deadline is tested, so even 0 ms
            // gets one try.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitForScreen(int id, long millis) {
        // The "now" screen in the message is read once, when the wait starts.
        waitFor("screen " + id + " (now " + screen() + ")", () -> screen() == id, millis);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The sleep then ends early rather than throwing.
            Thread.currentThread().interrupt();
        }
    }

    /** From the start to the main menu, music off; nothing when the main menu already shows. */
    static void toMainMenu() {
        start();
        // Screen 3 is the main menu. Screen 1 comes before it, and right soft leaves it with the
        // music off.
        if (screen() == 3) {
            return;
        }
        waitForScreen(1, 15000);
        press(RIGHT_SOFT);
        waitForScreen(3, 10000);
    }
}
