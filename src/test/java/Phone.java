import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs FirescueMidlet in MicroEmulator's Headless as the phone runs it (its class loader, record
 * stores kept in memory, events on its event thread) and reaches its classes by reflection.
 */
final class Phone {

    /**
     * Numeric keys by their character codes ('5' is 53); the soft keys have negative codes.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Object midlet;

    /** Starts the MIDlet once per test JVM and waits for its menu, skipping the intro. */
    static synchronized void start() throws Exception {
        // midlet stays set, so later calls return at once, even after the MIDlet has ended.
        if (midlet != null) {
            return;
        }
        // Record stores are kept in memory, so nothing carries over from one JVM to the next.
        Headless.main(new String[] {"--rms", "memory", "FirescueMidlet"});
        // Phase 1 is the intro, and FIRE skips it.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && get("FiremenCanvas", "phase").equals(1));
        midlet = MIDletBridge.getCurrentMIDlet();
        press(FIRE);
        waitFor(() -> get("FiremenCanvas", "phase").equals(6));
    }

    static Class<?> type(String name) {
        try {
            // Uses the MIDlet's class loader, so names resolve to the classes the emulator runs.
            return Class.forName(name, true, (midlet != null ? midlet : MIDletBridge.getCurrentMIDlet()).getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses so inherited private fields are found; the subclass's field
        // wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of the named class, or a field of the given object. */
    static Object get(Object classNameOrTarget, String name) {
        try {
            if (classNameOrTarget instanceof String) {
                return field(type((String) classNameOrTarget), name).get(null);
            }
            return field(classNameOrTarget.getClass(), name).get(classNameOrTarget);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object classNameOrTarget, String name, Object value) throws Exception {
        if (classNameOrTarget instanceof String) {
            field(type((String) classNameOrTarget), name).set(null, value);
        } else {
            field(classNameOrTarget.getClass(), name).set(classNameOrTarget, value);
        }
    }

    /** Calls the method of that name and argument count, on an object or (by class name) a static one. */
    static Object call(Object classNameOrTarget, String name, Object... args) throws Exception {
        Class<?> type = classNameOrTarget instanceof String ? type((String) classNameOrTarget) : classNameOrTarget.getClass();
        Object target = classNameOrTarget instanceof String ? null : classNameOrTarget;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Object current() {
        return display().getCurrent();
    }

    /** Holds a key on the current screen for a few frames, then waits until it is handled. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 120);
    }

    /**
     * Holding the key down lets the game's frames see it held for that long.
     */
    static void hold(int keyCode, int millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        settle();
    }

    /** Waits until the event thread has handled every event queued so far. */
    static void settle() throws Exception {
        // An array, so the lambda can set it.
        final boolean[] handled = {false};
        // callSerially runs after the events queued before it, so once it has run those are
        // handled.
        display().getDisplay().callSerially(() -> handled[0] = true);
        waitFor(() -> handled[0]);
    }

    /** Chooses a menu item the way a user does: right until it is selected, then fire. */
    static void choose(int item) throws Exception {
        // An item the menu skips, like continue with no saved game, is never reached, and this
        // never ends.
        while (!get("FiremenCanvas", "selectedItem").equals(item)) {
            press(RIGHT);
        }
        press(FIRE);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception {
        // Gives up after 10 s and polls every 20 ms. An exception from the condition ends the
        // wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
