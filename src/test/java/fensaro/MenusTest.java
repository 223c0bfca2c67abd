/*
 * Walks the menus reachable from the main menu in the running game: information texts, the card
 * viewer, high score tables, play modes with name entry, and pausing. `open` and `back` move
 * between screens by number and wait until each one is ready. `text` reads the game's string
 * tables, while `call` and `menus` reach into the game's methods and the menus screen's fields
 * through the game's own class loader. `MenuRulesTest` reuses these helpers and the constant `C`.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus behind the main menu, through the real MIDlet: keys in, screen and state out. Each test starts and ends on the main menu. */
public class MenusTest {
    /**
     * The canvas class whose statics (game type, level, score arrays, player count) the rule tests
     * read and set.
     */
    static final String C = "fensaro.TopTrumpsCanvas";

    @BeforeClass
    public static void up() {
        startInEnglish();
    }

    /** A string of one of the game's string tables (256 = language-neutral). */
    static String text(int table, int index) {
        // Looks up the string's address through the game's `TextRenderer`, then reads the bytes
        // stored there and decodes one character per byte.
        int address = (Integer) call("fensaro.mengine.TextRenderer", "getIndexedAddress", table, index);
        return new String((byte[]) call("fensaro.mengine.TextRenderer", "getByteArray", address), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Calls a game method (static when target is a class name) by name and argument count. */
    static Object call(Object target, String name, Object... args) {
        // A class name is resolved through the game's class loader, because the game's statics
        // live in that loader's copy of the class. An object's own class is used otherwise.
        Class<?> c = target instanceof String ? gameClass((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only, and the first match found wins, walking
                // up from the subclass. Two overloads with the same count cannot be told apart.
                // Boxed `Integer` and `Boolean` arguments are unboxed by `invoke`.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A field of the menus screen (GameScreen2's single instance). */
    static Object menus(String field) {
        try {
            Object screen = get("fensaro.GameScreen2", "instance");
            // `getDeclaredField` only looks at the instance's own class, so a field declared in a
            // superclass is not found here and raises `IllegalStateException`.
            Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the cursor down, confirms and waits for the screen. */
    static void open(int downs, int screen) {
        // The count of downs starts from wherever the cursor is. The loops below pass each entry's
        // index, so they rely on the cursor being back on the first entry after every `back`.
        press(DOWN, downs);
        press(FIRE);
        waitForScreen(screen);
    }

    static void back(int screen) {
        // The right soft key is the back key on each screen these tests use.
        press(RIGHT_SOFT);
        waitForScreen(screen);
    }

    @Test
    public void infoMenuOpensEveryTextAndTheCardViewer() {
        // Main menu entry 4 opens screen 11, and its first entry opens screen 22, which lists four
        // help texts.
        open(3, 11);
        open(0, 22);
        int[] help = {25, 23, 26, 24};
        for (int i = 0; i < 4; i++) {
            open(i, help[i]);
            // Each help text must wrap into at least one line.
            assertTrue((Integer) menus("lineCount") > 0);
            back(22);
        }
        back(11);
        open(1, 21);
        assertEquals(0, canvas("selectedCard"));
        // LEFT from the first card wraps round to card 29, and two RIGHTs from there pass 0 and
        // land on card 1.
        press(LEFT);
        assertEquals(29, canvas("selectedCard"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, canvas("selectedCard"));
        // the four separator lines under the stats
        assertEquals(4, statLines());
        back(11);
        int[] info = {20, 19, 13, 12};
        for (int i = 0; i < 4; i++) {
            // Screen 11's entries 2 to 5 open screens 20, 19, 13 and 12 in that order. Screen 13
            // is then opened again to reach the four timeline screens.
            open(i + 2, info[i]);
            back(11);
        }
        open(4, 13);
        int[] timeline = {14, 16, 17, 18};
        for (int i = 0; i < 4; i++) {
            open(i, timeline[i]);
            back(13);
        }
        back(11);
        back(7);
    }

    @Test
    public void highScoresShowSixTablesOfTenRows() {
        open(4, 8);
        open(0, 9);
        // The first table's first row shows an empty name ("----") and a score of 20, and string
        // 93 shows 11.
        assertEquals("----", text(256, 74));
        assertEquals("20", text(256, 84));
        assertEquals("11", text(256, 93));
        back(8);
        // UP from the first entry wraps round to the last table, which the game treats as game
        // type 2, level 3.
        press(UP);
        press(FIRE);
        waitForScreen(9);
        assertEquals(2, canvas("gameType"));
        assertEquals(3, canvas("level"));
        assertEquals("1", text(256, 103));
        assertEquals("----", text(256, 83));
        back(8);
        back(7);
    }

    @Test
    public void gameTypeAndMultiplayerMenusAndNameEntry() {
        open(0, 28);
        // Opening screen 28 from the main menu sets play mode 1, and backing out to the main menu
        // sets it to 0 again.
        assertEquals(1, canvas("playMode"));
        open(0, 27);
        back(28);
        open(2, 23);
        back(28);
        open(3, 38);
        back(28);
        back(7);
        assertEquals(0, canvas("playMode"));
        open(1, 29);
        open(2, 38);
        back(29);
        open(0, 28);
        // Reaching screen 28 by way of screen 29 sets play mode 4 instead.
        assertEquals(4, canvas("playMode"));
        open(0, 30);
        open(1, 31);
        // Opening screen 30's second entry sets the player count to 3.
        assertEquals(3, canvas("playerCount"));
        // FIRE on the empty name field leaves the game on screen 31 with the same player.
        press(FIRE);
        assertEquals(31, screen());
        assertEquals(0, (int) (Integer) menus("playerIndex"));
        // The keys 2, 2, 3 give "BD", and '*' deletes the D. FIRE then stores "B" as player 0's
        // name in string 32 and moves on to player 1.
        press('2');
        press('2');
        press('3');
        press('*');
        press(FIRE);
        waitForScreen(31);
        assertEquals("B", text(256, 32));
        assertEquals(1, (int) (Integer) menus("playerIndex"));
        back(30);
        back(28);
        back(29);
        back(7);
    }

    @Test
    public void pauseAndHideShowThePausedPanelUntilTheFirstKey() throws Exception {
        waitForScreen(7);
        // Pausing and restarting the app must bring up the paused panel.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        frames(3);
        assertPaused(true);
        // The first key only closes the panel: DOWN does not move the cursor, so `screenState`
        // stays 0.
        press(DOWN);
        assertPaused(false);
        assertEquals(0, canvas("screenState"));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object canvas = get("fensaro.TopTrumps", "canvas");
        // Showing another Displayable and then the canvas again counts as being hidden, which
        // brings the panel back.
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        Display.getDisplay(midlet).setCurrent((javax.microedition.lcdui.Displayable) canvas);
        frames(3);
        assertPaused(true);
        // FIRE closes the panel without choosing anything, so the game stays on screen 7. Only the
        // next DOWN moves the cursor.
        press(FIRE);
        assertPaused(false);
        assertEquals(7, screen());
        press(DOWN);
        assertEquals(1, canvas("screenState"));
        // Puts the cursor back on the first entry for the tests that follow.
        press(UP);
    }

    /** The paused panel fills the screen with its colour inside a one-pixel frame. */
    static void assertPaused(boolean paused) {
        // The panel flag and the screen must agree. One pixel in column 88 and the top-left corner
        // pixel must both have the panel's colours when paused, and must not both have them
        // otherwise.
        assertEquals(paused, canvas("pausePanelShown") == 1);
        BufferedImage img = screenshot();
        assertEquals(paused, (img.getRGB(88, 200) & 0xFFFFFF) == 2367770 && (img.getRGB(0, 0) & 0xFFFFFF) == 11183211);
    }

    /** How many stat separator lines column 88 of the screen crosses. */
    static int statLines() {
        BufferedImage img = screenshot();
        int lines = 0;
        // Counts every row where column 88 has the separator colour. A separator thicker than one
        // pixel would be counted once per row.
        for (int y = 0; y < 220; y++) {
            lines += (img.getRGB(88, y) & 0xFFFFFF) == 11183211 ? 1 : 0;
        }
        return lines;
    }
}
