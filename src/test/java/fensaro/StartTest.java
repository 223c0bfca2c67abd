/*
 * Checks the game's start-up on one phone: the language menu, the splash screens and loading bar,
 * and the main menu's sound switch and exit. The tests run in name order and each one carries on
 * from the game state the previous one left, including a game that has ended, which `start` then
 * relaunches with the same record store. Menus are checked by finding the highlight bar's colour
 * in screenshots and comparing its row with the canvas's `screenState`.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Starting the game on one phone, in order: each test goes on from where the last left the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * RGB colours without alpha, compared against screenshot pixels masked with 0xFFFFFF.
     */
    static final int HIGHLIGHT = 0x89846E, BAR = 0xBD9537;

    @BeforeClass
    public static void up() {
        start();
    }

    /** The first row of the highlight bar at the screen's left edge, or -1. */
    static int highlightRow(BufferedImage img) {
        // Scans column 1 from the top, so the first row of the bar is what is returned.
        for (int y = 0; y < 220; y++) {
            if ((img.getRGB(1, y) & 0xFFFFFF) == HIGHLIGHT) {
                return y;
            }
        }
        return -1;
    }

    /** The pixels of the highlight bar with the entry's label on it. */
    static int[] highlighted(BufferedImage img) {
        int y = highlightRow(img), h = 0;
        // The bar's height is the run of highlight-coloured rows. With no bar the row is -1, and
        // `getRGB` throws.
        while ((img.getRGB(1, y + h) & 0xFFFFFF) == HIGHLIGHT) {
            h++;
        }
        // Returns the bar's whole width, so a change to the label drawn on the bar changes the
        // array.
        return img.getRGB(0, y, 176, h, null, 0, 176);
    }

    /** Moves the cursor and returns the highlight bar's row, which must follow it. */
    static int move(int key, int expectedState) {
        press(key);
        // The cursor index must match the key's effect before the bar's row is measured.
        assertEquals(expectedState, canvas("screenState"));
        return highlightRow(screenshot());
    }

    /** The highlight bar moves one row a step and wraps both ways over the menu's entries. */
    static void assertHighlightWraps(int entries) {
        int first = highlightRow(screenshot());
        // The step is the row distance between the first and second entries.
        int step = move(DOWN, 1) - first;
        assertTrue(first > 0 && step > 0);
        move(UP, 0);
        // UP from the first entry wraps to the last. For example, with 5 entries and a step of 20,
        // the bar lands at `first + 80`; DOWN from there wraps back to `first`.
        assertEquals(first + (entries - 1) * step, move(UP, entries - 1));
        assertEquals(first, move(DOWN, 0));
    }

    @Test
    public void a_languageMenuMovesWrapsAndTheRightSoftKeyEnds() {
        waitForScreen(2);
        assertEquals(0, canvas("screenState"));
        assertHighlightWraps(5);
        // Only presses the right soft key without releasing it, and the game must end.
        key(RIGHT_SOFT, true);
        waitFor("the game to end", Phone::ended);
    }

    @Test
    public void b_englishShowsThreeSplashesAndTheLoadingBarThenTheMainMenu() {
        // Starts the game again, after the previous test ended it, and FIRE chooses the first
        // language.
        start();
        waitForScreen(2);
        key(FIRE, true);
        key(FIRE, false);
        List<Integer> screens = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        TreeSet<Integer> fills = new TreeSet<>();
        long end = System.currentTimeMillis() + 60000;
        while (screen() != 7 && System.currentTimeMillis() < end) {
            int s = screen();
            // Records each new screen once when it changes, with the time it appeared. Screen 2 is
            // skipped because the language menu may still be showing at the start.
            if (s != 2 && (screens.isEmpty() || screens.get(screens.size() - 1) != s)) {
                screens.add(s);
                times.add(System.currentTimeMillis());
            }
            if (s == 6) {
                BufferedImage img = screenshot();
                int fill = 0;
                for (int x = 0; x < 176; x++) {
                    // Counts the loading bar's pixels along row 165 of screen 6.
                    fill += (img.getRGB(x, 165) & 0xFFFFFF) == BAR ? 1 : 0;
                }
                fills.add(fill);
            }
            sleep(5);
        }
        assertEquals(Arrays.asList(4, 5, 3, 6), screens);
        for (int i = 0; i < 3; i++) {
            // Each of the three splash screens must stay at least 2950 ms before the next screen
            // appears.
            assertTrue("splash " + screens.get(i), times.get(i + 1) - times.get(i) >= 2950);
        }
        // At least three different widths must be seen, the widest must be over 115 pixels, and
        // the narrowest non-zero width must be below the widest, so the bar is seen growing.
        assertTrue("bar " + fills, fills.size() > 2 && fills.last() > 115 && fills.higher(0) < fills.last());
        waitForScreen(7);
        assertHighlightWraps(6);
    }

    @Test
    public void c_soundChoiceSurvivesARestartAndExitAsksFirst() {
        waitForScreen(7);
        press(DOWN, 2);
        // The main menu's third entry switches sound: FIRE turns it off and stays on screen 7, and
        // the label on the bar must change.
        int[] on = highlighted(screenshot());
        press(FIRE);
        assertEquals(7, screen());
        assertEquals(0, canvas("soundOn"));
        int[] off = highlighted(screenshot());
        assertFalse(Arrays.equals(on, off));
        press(DOWN, 3);
        // Entry 5 opens screen 10. That screen's second entry returns to the main menu with the
        // cursor back on the first entry, which is why the next UP wraps to entry 5.
        press(FIRE);
        waitForScreen(10);
        press(DOWN);
        press(FIRE);
        waitForScreen(7);
        press(UP);
        assertEquals(5, canvas("screenState"));
        press(FIRE);
        waitForScreen(10);
        assertEquals(0, canvas("screenState"));
        // FIRE on the first entry of screen 10, pressed without release, ends the game.
        key(FIRE, true);
        waitFor("the game to end", Phone::ended);
        startInEnglish();
        // After restarting with the same in-memory record store, sound must still be off and its
        // label must match the one shown before.
        assertEquals(0, canvas("soundOn"));
        press(DOWN, 2);
        assertArrayEquals(off, highlighted(screenshot()));
    }
}
