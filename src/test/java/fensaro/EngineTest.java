/*
 * Checks engine rules on the running game's own classes, reached by reflection: key codes to
 * action bits, held directions, record storage and store replacement, bitmap-font measuring and
 * wrapping, sound slots and chained sheet loading. The game is started once for the whole class,
 * and every test then reads or sets its fields and calls its methods through the reflective
 * helpers. Tests that change shared renderer or sound state put it back in finally blocks, so
 * later tests find the game as it was.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that starting the game rests on, run on the game's classes as MicroEmulator loads them. */
public class EngineTest {
    /**
     * Class names handed to call as the target of static methods.
     */
    static final String TEXT = "fensaro.mengine.TextRenderer", STORE = "fensaro.mengine.RecordStorage";

    @BeforeClass
    public static void up() {
        // All tests share this one started game.
        start();
        // Waiting for screen 2 makes sure the game has reached it before any test touches its
        // state.
        waitForScreen(2);
    }

    /** Calls a method of a game object by its name and argument count. */
    static Object on(Object target, String name, Object... args) {
        // Only methods declared on the object's own class are searched, and only by name and
        // argument count, so the first method with that many parameters wins. Primitive arguments
        // arrive boxed and invoke unboxes them.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    // Checked reflection failures, including an exception thrown by the method
                    // itself, fail the test with the cause attached.
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int dirY() throws Exception {
        // The canvas object is read from a field of TopTrumps, then its private dirY is read
        // directly.
        Object canvas = get("fensaro.TopTrumps", "canvas");
        Field f = canvas.getClass().getDeclaredField("dirY");
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    static int action(int gameAction, int keyCode) {
        return (Integer) call("fensaro.mengine.GameCanvas", "keyToAction", gameAction, keyCode);
    }

    static byte[] bytes(String s) {
        // The renderer's string methods take a zero-terminated byte array. ISO-8859-1 turns each
        // char below 256 into one byte, so "ab" becomes {97, 98, 0}.
        return (s + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static int width(String s) {
        return (Integer) call(TEXT, "getStringWidth", bytes(s), 0);
    }

    static int charWidth(char c) {
        return (Integer) call(TEXT, "getCharWidth", (byte) c);
    }

    @Test
    public void keysMapToActionBits() {
        // Digit keys fill consecutive bits from bit 4, so '0' gives 1 << 4 and '5' gives 1 << 9 =
        // 512.
        assertEquals(1 << 4, action(0, '0'));
        assertEquals(512, action(0, '5'));
        assertEquals(1 << 13, action(0, '9'));
        assertEquals(0x4000, action(0, '*'));
        assertEquals(0x8000, action(0, '#'));
        // soft keys go by their code, even where the device gives them a game action
        assertEquals(1 << 21, action(2, LEFT_SOFT));
        assertEquals(1 << 22, action(5, RIGHT_SOFT));
        assertEquals(1 << 16, action(8, FIRE));
        // Game action 12 with no key code maps to bit 20.
        assertEquals(1 << 20, action(12, 0));
        // The four directions take the low bits 1, 2, 4 and 8.
        assertEquals(1, action(1, UP));
        assertEquals(2, action(6, DOWN));
        assertEquals(4, action(2, LEFT));
        assertEquals(8, action(5, RIGHT));
        // An unknown key code with no game action sets no bit.
        assertEquals(0, action(0, -20));
    }

    @Test
    public void aReleasedDirectionKeepsTheOppositeOneStillHeld() throws Exception {
        key(DOWN, true);
        // Two frames give the game time to take in the key before dirY is read.
        frames(2);
        assertEquals(1, dirY());
        key(UP, true);
        frames(2);
        assertEquals(-1, dirY());
        key(DOWN, false);
        frames(2);
        // DOWN is released while UP is still held, so dirY stays at -1 rather than dropping to 0.
        assertEquals(-1, dirY());
        key(UP, false);
        frames(2);
        assertEquals(0, dirY());
    }

    @Test
    public void recordStorageKeepsIntsBooleansAndBytes() {
        // A store opened without create and not found still returns an object, whose isOpen is
        // false.
        assertEquals(false, on(call(STORE, "open", "none", false), "isOpen"));
        Object s = call(STORE, "open", "test", true);
        // Records are appended first so that indices 0, 1 and 2 exist before they are written.
        for (int i = 0; i < 3; i++) {
            on(s, "appendIfLast", i);
        }
        on(s, "writeInt", 0, 258);
        on(s, "writeBoolean", 1, true);
        // Offset 1 and length 2 store only the bytes 6 and 7.
        on(s, "writeBytes", 2, new byte[]{5, 6, 7}, 1, 2);
        assertEquals(258, on(s, "readInt", 0));
        assertEquals(true, on(s, "readBoolean", 1));
        // Record 1 holds a boolean, and reading it as an int gives 0.
        assertEquals(0, on(s, "readInt", 1));
        byte[] b = new byte[4];
        // readBytes returns how many bytes it copied and leaves the rest of the buffer zero.
        assertEquals(2, on(s, "readBytes", 2, b));
        assertArrayEquals(new byte[]{6, 7, 0, 0}, b);
        // Record 7 was never appended, and reading it gives 0 instead of throwing.
        assertEquals(0, on(s, "readInt", 7));
        // a failed read leaves the next reads alone
        assertEquals(258, on(s, "readInt", 0));
        on(s, "close");
    }

    @Test
    public void aStoreOfAnotherVersionIsReplaced() {
        Object old = call(STORE, "open", "TopTrumps", true);
        on(old, "appendIfLast", 0);
        on(old, "appendIfLast", 1);
        on(old, "writeInt", 0, 20);
        on(old, "writeBoolean", 1, false);
        on(old, "close");
        String canvas = "fensaro.TopTrumpsCanvas";
        set(canvas, "recordStore", null);
        // A store with 20 in record 0 differs from the 21 that a fresh store is given, so loading
        // without create rejects it.
        assertEquals(false, call(canvas, "loadRecords", false));
        // The rejected store has also been removed: opening it without create finds nothing.
        assertEquals(false, on(call(STORE, "open", "TopTrumps", false), "isOpen"));
        // With create, a new store is written, and sound starts switched on.
        assertEquals(true, call(canvas, "loadRecords", true));
        assertEquals(true, get(canvas, "soundOn"));
        set(canvas, "recordStore", null);
        // With the cached store cleared, loading reads the store just created from storage and
        // accepts it.
        assertEquals(true, call(canvas, "loadRecords", false));
        assertEquals(21, on(get(canvas, "recordStore"), "readInt", 0));
    }

    @Test
    public void textIsMeasuredAndWrappedInTheBitmapFont() {
        // paint is synchronized on the canvas: hold it so the game does not switch fonts meanwhile
        synchronized (get("fensaro.TopTrumps", "canvas")) {
            // the system font (slot 0) draws a line of any length, and selection -1 clears it
            call(TEXT, "selectFont", 0);
            Object g = javax.microedition.lcdui.Image.createImage(176, 20).getGraphics();
            // Seventy characters in the system font still draw as one line.
            assertEquals(1, call(TEXT, "drawStringInternal", g, bytes("a".repeat(70)), 0, 0, 0, 0));
            call(TEXT, "selectFont", -1);
            call(TEXT, "selectFont", 6);
            call(TEXT, "setCharSpacing", 2);
            // The finally puts the character spacing back to 0, so later measurements see no extra
            // gaps.
            try {
                for (char c : "Ab1\u00e7".toCharArray()) {
                    assertTrue(c + " has a glyph", charWidth(c) > 0);
                }
                assertEquals(3, charWidth(' '));
                // Spacing goes only between characters: three glyphs have two gaps of 2, which
                // adds 4.
                assertEquals(charWidth('A') + charWidth('b') + charWidth('1') + 4, width("Ab1"));
                assertEquals(0, width(""));

                int h = (Integer) call(TEXT, "getFontHeight", 6);
                int[] r = new int[2];
                call(TEXT, "measureString", bytes("abc\n\nd"), 0, r);
                // Width is the widest line and height counts every line, the empty one too: "abc",
                // "" and "d" make 3 lines.
                assertArrayEquals(new int[]{width("abc"), 3 * h}, r);
                call(TEXT, "measureString", bytes("ab\n"), 0, r);
                // A trailing newline adds no line.
                assertArrayEquals(new int[]{width("ab"), h}, r);

                byte[] t = bytes("aa bb cc");
                assertEquals(2, call(TEXT, "wrapText", t, 0, width("aa bb")));
                // Wrapping at the width of "aa bb" breaks at the space at index 5 and writes byte
                // 13 there.
                assertEquals(13, t[5]);
                assertEquals(1, call(TEXT, "wrapText", t, 0, 1000));
                // Wrapping again with room to spare turns the earlier break back into a space.
                assertEquals(32, t[5]);
                assertEquals(2, call(TEXT, "wrapText", bytes("aa\nbb"), 0, 1000));
                t = bytes("aaaa");
                assertEquals(1, call(TEXT, "wrapText", t, 0, width("aa")));
                // A word with no space to break at stays on one line, even though it is wider than
                // the limit, and its bytes are left untouched.
                assertArrayEquals(bytes("aaaa"), t);
            } finally {
                call(TEXT, "setCharSpacing", 0);
            }
        }
    }

    @Test
    public void soundsKeepTheirOwnSlots() throws Exception {
        String sound = "fensaro.mengine.SoundManager";
        // the game made the first call at its start: it registered all six sounds
        assertEquals(true, call("fensaro.TopTrumpsCanvas", "playNextSound"));
        Object[] players = (Object[]) get(sound, "players");
        int[] types = (int[]) get(sound, "types");
        int[] loops = (int[]) get(sound, "loopCounts");
        boolean enabled = (Boolean) get(sound, "enabled");
        set(sound, "enabled", true);
        try {
            // a slot whose load failed stays its sound's, and is loaded again into that slot
            players[5] = null;
            // Slot 5 still belongs to its sound while its player is null, so this registration
            // finds no free slot and returns -1.
            assertEquals(-1, call(sound, "register", "/s60_selection", 7, 1, 90, true));
            players[4] = null;
            assertEquals(true, call(sound, "play", 5, 0));
            assertNotNull(players[5]);
            players[0] = null;
            players[1] = null;
            // With slots 0 and 1 both empty, sound 1 is loaded again into its own slot 1, not into
            // the first empty slot.
            assertEquals(true, call(sound, "play", 1, 0));
            assertNotNull(players[1]);

            // a MIDI sound past its duration stops, even after a play of a type that can't play
            loops[2] = -1;
            assertEquals(true, call(sound, "play", 2, 0));
            types[3] = 1;
            // A sound whose type was changed to 1 does not play, and play returns false.
            assertEquals(false, call(sound, "play", 3, 0));
            set(sound, "playStartTime", 0L);
            // With the start time at 0, the duration of sound 2 has passed, so stopExpired stops
            // its player.
            call(sound, "stopExpired");
            assertNotEquals(javax.microedition.media.Player.STARTED, ((javax.microedition.media.Player) players[2]).getState());
        } finally {
            // The changed type and loop count are put back so that later sound calls work on the
            // original setup.
            types[3] = 0;
            loops[2] = 1;
            set(sound, "enabled", enabled);
        }
    }

    @Test
    public void loadingChainsLoadTheirSheetsOneAFrame() {
        // Each chain has its own count: 9, 1 and 2 for these three entries.
        assertEquals(9, call(TEXT, "countChain", 474, 17));
        assertEquals(1, call(TEXT, "countChain", 474, 14));
        assertEquals(2, call(TEXT, "countChain", 474, 10));
        assertNull(call(TEXT, "getImageSet", 7));
        // The first call loads nothing and leaves the count at 2. Each later call loads one set, 7
        // and then 5, lowers the count by one, and returns false until none are left.
        assertEquals(false, call(TEXT, "tryLoadEntry", 474, 10));
        assertEquals(2, call(TEXT, "countChain", 474, 10));
        assertEquals(false, call(TEXT, "tryLoadEntry", 474, 10));
        assertNotNull(call(TEXT, "getImageSet", 7));
        assertNull(call(TEXT, "getImageSet", 5));
        assertEquals(1, call(TEXT, "countChain", 474, 10));
        assertEquals(false, call(TEXT, "tryLoadEntry", 474, 10));
        assertNotNull(call(TEXT, "getImageSet", 5));
        assertEquals(0, call(TEXT, "countChain", 474, 10));
        // A finished chain keeps returning true.
        assertEquals(true, call(TEXT, "tryLoadEntry", 474, 10));
        assertEquals(true, call(TEXT, "tryLoadEntry", 474, 10));
        call(TEXT, "removeLookup", 474, 10);
        // Removing the lookup puts the chain back to its full count of 2.
        assertEquals(2, call(TEXT, "countChain", 474, 10));
    }
}
