/*
 * Checks the rules the menus are built on by driving the running game. These are a text screen's
 * scroll limits and title swing, the multi-tap name field, saving and loading score tables, and
 * numbering players who share a name. Key tests move through screens with `open` and `back` and
 * check each screen by number. Other tests change the canvas's static fields directly and call its
 * methods by reflection. All tests share one game, started once per class, and its in-memory
 * record store, so any static a test changes stays changed for the tests after it.
 */
package fensaro;

import static fensaro.MenusTest.*;
import static fensaro.Phone.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menus rest on: text scrolling, the multi-tap field, score records, name de-duplication. */
public class MenuRulesTest {
    @BeforeClass
    public static void up() {
        // Runs once per class, so every test in the class uses the same game and begins from
        // whatever the previous test left behind.
        startInEnglish();
    }

    /**
     * Goes through `MenusTest.call`, which searches superclasses as well, so `getY` is found even
     * when the scroll box only inherits it.
     */
    static int y(Object scrollBox) {
        return (Integer) call(scrollBox, "getY");
    }

    static boolean visible(String field) {
        // Reads the field from the menus screen instance, then calls that object's own
        // `isVisible`.
        return (Boolean) call(menus(field), "isVisible");
    }

    static byte[] bytes(String s) {
        // Latin-1 turns each character into exactly one byte, which is how `text` decodes the
        // game's strings, so what is written can be read back unchanged.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void textScreenScrollsWithinItsTextAndShowsArrowsOnlyWhereMoreIs() {
        // From the main menu (screen 7), opens the second entry to reach screen 29, then that
        // screen's third entry to reach the text screen 38.
        open(1, 29);
        open(2, 38);
        Object box = menus("scrollBox");
        int top = y(box);
        assertEquals(top, (int) (Integer) menus("minScroll"));
        assertTrue((Integer) menus("maxScroll") > top);
        assertFalse(visible("prevButton"));
        assertTrue(visible("nextButton"));
        // At the top, UP must not move the box, and only the down arrow may show.
        press(UP);
        assertEquals(top, y(box));
        // One DOWN must reach `maxScroll` or go past it, and DOWN at the bottom must not move the
        // box.
        press(DOWN);
        int bottom = y(box);
        assertTrue(bottom >= (Integer) menus("maxScroll"));
        assertTrue(visible("prevButton"));
        assertFalse(visible("nextButton"));
        press(DOWN);
        assertEquals(bottom, y(box));
        press(UP);
        assertEquals(top, y(box));
        // a title wider than the screen swings sideways within its overhang
        Object title = menus("optionList");
        int home = (Integer) call(title, "getPosX");
        set("fensaro.GameScreen2", "scrollOffset", 20);
        int min = home, max = home;
        for (int i = 0; i < 30; i++) {
            frames(1);
            int x = (Integer) call(title, "getX");
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        set("fensaro.GameScreen2", "scrollOffset", 0);
        assertTrue(min < home && min >= home - 25);
        assertTrue(max <= home + 25);
        // Goes back the same way it came, so the test ends on the main menu.
        back(29);
        back(7);
    }

    @Test
    public void multiTapFieldStepsLettersWithinTheTimeoutAndDeletes() {
        open(1, 29);
        open(0, 28);
        open(0, 30);
        open(0, 31);
        // Entry 30 of the neutral table holds the name field, and the four underscores are its
        // empty slots.
        assertEquals("____", text(256, 30));
        press('2');
        assertEquals("A___", text(256, 30));
        // Pressing the same key again before the timeout steps the same slot on to its next letter
        // (A, then B); a different key starts the next slot.
        press('2');
        assertEquals("B___", text(256, 30));
        press('3');
        assertEquals("BD__", text(256, 30));
        // After waiting 900 ms the timeout has passed, so another press of '3' fills a new slot
        // rather than stepping D on.
        sleep(900);
        press('3');
        assertEquals("BDD_", text(256, 30));
        press('*');
        assertEquals("BD__", text(256, 30));
        // After '*' the field is "BD__". Key 4 fills the third slot with G and key 5 fills the
        // fourth with J. Key 6 then finds the field full and replaces J with M.
        press('4');
        press('5');
        press('6');
        // a full field replaces its last letter
        assertEquals("BDGM", text(256, 30));
        back(30);
        back(28);
        back(29);
        back(7);
    }

    @Test
    public void scoreTablesUseTheirOwnRecords() {
        set(C, "gameType", 2);
        set(C, "level", 2);
        // Puts a first row of name, score and round straight into game type 2, level 2's arrays,
        // then saves them with `true`.
        byte[][] names = (byte[][]) get(C, "highScoreNames");
        System.arraycopy(bytes("ABCD"), 0, names[0], 0, 4);
        ((int[]) get(C, "highScores"))[0] = 99;
        ((int[]) get(C, "highScoreRounds"))[0] = 7;
        call(C, "saveOrLoadScores", true);
        Object store = get(C, "recordStore");
        byte[] buffer = new byte[40];
        // The saved row must appear in record store records 9, 12 and 15. These hold the name
        // bytes, the scores and the rounds.
        call(store, "readBytes", 9, buffer);
        assertEquals("ABCD", new String(buffer, 0, 4, StandardCharsets.ISO_8859_1));
        int[] ints = new int[10];
        call(store, "readInts", 12, ints);
        assertEquals(99, ints[0]);
        call(store, "readInts", 15, ints);
        assertEquals(7, ints[0]);
        set(C, "gameType", 1);
        // Loading with game type 1 must still show the default first row ("----" and 20). That
        // proves the save above went to type 2's records alone.
        call(C, "saveOrLoadScores", false);
        assertEquals("----", text(256, 74));
        assertEquals("20", text(256, 84));
        set(C, "gameType", 2);
        call(C, "saveOrLoadScores", false);
        // Strings 74, 84 and 94 show the name, score and round of the first loaded row.
        assertEquals("ABCD", text(256, 74));
        assertEquals("99", text(256, 84));
        assertEquals("7", text(256, 94));
    }

    @Test
    public void sameNamesGetRisingDigits() {
        set(C, "playerCount", 4);
        String[] names = {"AB", "AB", "AB", "CD"};
        for (int i = 0; i < 4; i++) {
            // Writes the four names into strings 32 to 35, one per player.
            call(C, "writeString", bytes(names[i]), 32 + i);
        }
        // The first "AB" stays as it is, the second and third get 2 and 3 added, and the one
        // unique name is left alone.
        call(get("fensaro.GameScreen2", "instance"), "assignNameIds");
        assertEquals("AB", text(256, 32));
        assertEquals("AB2", text(256, 33));
        assertEquals("AB3", text(256, 34));
        assertEquals("CD", text(256, 35));
    }
}
