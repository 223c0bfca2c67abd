package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Each language chosen on the first screen shows its own texts, drawn with glyphs for its letters. */
public class LanguagesTest {
    static final String T = "fensaro.mengine.TextRenderer";

    /** The main menu's sound entry (text 29) per language entry 1-4, as the one-byte encoding writes it. */
    static final String[] SOUND_ON = {"Son: activ\u00e9", "Suono: s\u00ec", "\u0086\u0095\u008e\u0091: \u008c\u0080\u0088", "Sonido: s\u00ed"};

    @Test
    public void eachLanguageShowsItsOwnTextsAndGlyphs() throws Exception {
        for (int lang = 1; lang <= 4; lang++) {
            start();
            waitForScreen(2);
            press(DOWN, lang);
            press(FIRE);
            waitFor("the main menu", () -> screen() == 7 && canvas("screenReady") == 1, 60000);
            frames(2);
            int textTable = canvas("textTable");
            int address = (Integer) call(T, "getIndexedAddress", textTable, 29);
            byte[] shown = (byte[]) call(T, "getByteArray", address);
            assertEquals(SOUND_ON[lang - 1], new String(shown, StandardCharsets.ISO_8859_1));

            // The entry's last letter is not ASCII: the body font has a glyph for it, and the row
            // drawn on the screen is as wide as the whole text measures.
            Object entry = ((Object[]) menus("buttons"))[2];
            int width;
            int letter;
            BufferedImage img;
            synchronized (get("fensaro.TopTrumps", "canvas")) {
                int slot = (Integer) call(T, "getCurrentSlot");
                call(T, "selectFont", 6);
                width = (Integer) call(T, "getStringWidthById", address);
                letter = (Integer) call(T, "getStringWidthById", address + shown.length - 1);
                call(T, "selectFont", slot);
                img = screenshot();
            }
            assertTrue("glyph width of the last letter in language " + lang, letter > 0);
            int y = (Integer) call(entry, "getPosY");
            int h = (Integer) call(entry, "getTotalHeight");
            int left = 176;
            int right = -1;
            for (int x = 0; x < 176; x++) {
                for (int j = y; j < y + h; j++) {
                    int rgb = img.getRGB(x, j);
                    if ((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 200 && (rgb & 255) > 200) {
                        left = Math.min(left, x);
                        right = x;
                    }
                }
            }
            assertEquals("drawn width in language " + lang, width, right - left + 1, 2);

            // Quit (the last entry) and confirm: the game ends, and the next round starts it afresh.
            press(UP);
            press(FIRE);
            key(FIRE, true);
            key(FIRE, false);
            waitFor("the game to end", Phone::ended);
        }
    }

    static Object menus(String field) throws ReflectiveOperationException {
        Object screen = get("fensaro.GameScreen2", "instance");
        Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Calls a game method, static when target is a class name. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? gameClass((String) target) : target.getClass();
        for (java.lang.reflect.Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
