package fensaro;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test harness: runs the real MIDlet in MicroEmulator's Headless emulator in this JVM, puts keys in
 * through MicroEmulator and reads the game's statics and the phone's screen out.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Exceptions thrown out of the game's paint: MicroEmulator prints their traces and goes on. */
    static volatile int paintFaults = 0;

    /**
     * Starts the game; the record store lives in memory for the JVM's lifetime. Once the game has
     * ended, starts it again in a fresh class loader (fresh statics) with the same record store.
     */
    public static void start() {
        if (MIDletBridge.getMicroEmulator() instanceof Common) {
            waitFor("the game to end", Phone::ended);
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(false);
        } else {
            System.setErr(new java.io.PrintStream(System.err, true) {
                public void println(Object line) {
                    paintFaults += String.valueOf(line).contains("GameCanvas.paint(") ? 1 : 0;
                    super.println(line);
                }
            });
            Headless.main(new String[]{"--rms", "memory", "fensaro.TopTrumps"});
        }
        waitFor("the canvas", () -> !ended() && get("fensaro.TopTrumps", "canvas") != null);
    }

    /** Whether the game has ended (notifyDestroyed): MicroEmulator then runs its launcher instead. */
    public static boolean ended() {
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("fensaro.TopTrumps");
    }

    public static Class<?> gameClass(String name) {
        try {
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of one of the game's classes, as the game's own class loader holds it. */
    public static Object get(String cls, String field) {
        try {
            Field f = gameClass(cls).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(String cls, String field, Object value) {
        try {
            Field f = gameClass(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of one of the game's classes (int and boolean arguments only). */
    public static Object call(String cls, String method, Object... args) {
        for (java.lang.reflect.Method m : gameClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method);
    }

    public static int canvas(String field) {
        Object v = get("fensaro.TopTrumpsCanvas", field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }

    /** The screen number GameScreen2 is on. */
    public static int screen() {
        return canvas("screenId");
    }

    /** Presses and releases a key, then lets the game loop take both. */
    public static void press(int key) {
        key(key, true);
        key(key, false);
        frames(3);
    }

    /** Presses or releases a key without waiting for the game loop. */
    public static void key(int key, boolean down) {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (down) {
            d.keyPressed(key);
        } else {
            d.keyReleased(key);
        }
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** On the name entry (screen 37): closes its banner, types one letter with the key and confirms. */
    public static void enterName(int key) {
        press(FIRE);
        press(key);
        frames(40);
        press(FIRE);
        frames(3);
    }

    public static void frames(int n) {
        int start = (Integer) get("fensaro.mengine.GameCanvas", "frameCount");
        waitFor(n + " frames", () -> (Integer) get("fensaro.mengine.GameCanvas", "frameCount") >= start + n);
        if (paintFaults > 0) {
            throw new AssertionError("the game threw while painting");
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) {
        waitFor(what, c, 30000);
    }

    public static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the MIDlet may not be up yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            sleep(20);
        }
    }

    public static void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> screen() == screen && canvas("screenReady") == 1);
        frames(2);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the phone shows now. */
    public static BufferedImage screenshot() {
        // GameCanvas.paint is synchronized: holding the canvas keeps a half-drawn frame out.
        synchronized (get("fensaro.TopTrumps", "canvas")) {
            return displayImage();
        }
    }

    private static BufferedImage displayImage() {
        try {
            Object display = DeviceFactory.getDevice().getDeviceDisplay();
            Field f = display.getClass().getDeclaredField("context");
            f.setAccessible(true);
            org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) f.get(display);
            java.awt.Image img = ((org.microemu.device.j2se.J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
            BufferedImage copy = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(img, 0, 0, null);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the game and chooses English on the language menu; returns when the main menu is up. */
    public static void startInEnglish() {
        start();
        waitForScreen(2);
        press(FIRE);
        waitFor("the main menu", () -> screen() == 7 && canvas("screenReady") == 1, 60000);
        frames(2);
    }
}
