import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into src/main/resources from the texts in tools/text:
 * data.bin (tables, language-neutral strings, bitmap fonts), data_xx.bin and cards_xx.bin per
 * language, card_names.bin, cards_values.bin, the images the sheets name and the six sounds.
 * Run from the project folder: java tools/ResourceGen.java
 */
public class ResourceGen {
    static final String OUT = "src/main/resources/";
    static final String TEXT = "tools/text/";
    static final String[] LANGS = {"en", "fr", "it", "gr", "sp"};

    /** Texts that GameScreen2.wrapText rewrites: their last two bytes become 0 and '|'. */
    static final int[] WRAPPED = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11};

    /** Texts drawn in the title font (fonts 2 and 3, sheets 0 and 1). */
    static final int[] TITLE_IDS = {13, 21, 22, 35, 40, 96, 97, 98, 100, 101, 102, 103, 104, 105, 106, 107, 108, 110,
            112, 113, 114, 115, 116, 117, 118, 119, 121, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
            142, 143, 144, 145, 146, 147, 148, 149, 166, 167, 169};

    // Sheets: frame count, frame width, height, fill colour (-1 transparent), frames laid out across.
    static final int[][] SHEETS = {
        {1, 0, 0, -1}, {1, 0, 0, -1}, {1, 0, 0, -1}, {1, 0, 0, -1}, {1, 0, 0, -1},   // 0-4 fonts
        {1, 176, 220, 0x1B2B44}, {1, 176, 220, 0x2B1B44}, {1, 176, 220, 0x1B442B}, // 5-7 splash screens
        {1, 176, 220, 0x202833},   // 8 background
        {1, 176, 220, -1},         // 9 card frame
        {2, 10, 16, 0x6A7380},     // 10 left and right arrows
        {2, 16, 8, 0x6A7380},      // 11 up and down arrows
        {2, 40, 20, 0x3C4A5C},     // 12 seat cards
        {1, 40, 16, 0x3C4A5C},     // 13 title frame (the card viewer's top row must fit 176)
        {3, 14, 14, 0x6A7380},     // 14 player icons
        {1, 20, 20, -1},           // 15 seat highlight
        {9, 44, 14, 0x3C4A5C},     // 16 soft-key labels (grid)
        {1, 120, 36, 0x3C4A5C},    // 17 logo
        {5, 160, 14, -1},          // 18 selection hint
        {30, 72, 54, 0x303840},    // 19 card pictures (grid)
    };
    static final int GRID_COLUMNS_16 = 3;
    static final int GRID_COLUMNS_19 = 6;

    /** Loading chains in table 474: header entry, then the sheets its elements load. */
    static final int[][] CHAINS = {
        {0, 0, 1, 2, 3, 4, 16, 17, 6},
        {10, 7, 5},
        {14, 8},
        {17, 9, 10, 11, 12, 13, 14, 15, 18, 19},
    };

    static class Entry {
        String text = "";
        int room = 0;
        int at = -1;
    }

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        Map<Integer, Entry> neutral = parse("neutral.txt");
        Map<Integer, Entry> names = parse("card_names.txt");
        Map<Integer, Entry> values = parse("cards_values.txt");
        Map<String, Map<Integer, Entry>> data = new LinkedHashMap<>();
        Map<String, Map<Integer, Entry>> cards = new LinkedHashMap<>();
        for (String lang : LANGS) {
            data.put(lang, parse("data_" + lang + ".txt"));
            cards.put(lang, parse("cards_" + lang + ".txt"));
        }

        // Every byte that any text shows gets a glyph in the body fonts; the title font gets those
        // that the title texts use.
        TreeSet<Integer> all = new TreeSet<>();
        TreeSet<Integer> titles = new TreeSet<>();
        List<Map<Integer, Entry>> sources = new ArrayList<>();
        sources.add(neutral);
        sources.add(names);
        sources.addAll(data.values());
        sources.addAll(cards.values());
        for (Map<Integer, Entry> m : sources) {
            for (Entry e : m.values()) {
                collect(encode(e.text), all);
            }
        }
        for (Map<Integer, Entry> m : data.values()) {
            for (int id : TITLE_IDS) {
                if (m.containsKey(id)) {
                    collect(encode(m.get(id).text), titles);
                }
            }
        }
        // Digits have their own slots (flag 4), so only these signs join them for the numbers.
        titles.add((int) '.');
        titles.add((int) ':');
        // The name field (entry 30) is drawn in the title font: its placeholders and the key table's signs.
        collect(encode(neutral.get(30).text + neutral.get(31).text), titles);

        byte[] fontA = font(new Font("DejaVu Sans", Font.BOLD, 11), 1 | 4 | 8 | 32, titles,
                new int[]{0, 1}, new int[]{0xFFE9B0, 0xFFD000});
        byte[] fontB = font(new Font("DejaVu Sans", Font.BOLD, 10), 1 | 2 | 4 | 8, all,
                new int[]{2, 4}, new int[]{0xFFFFFF, 0xFFD000});
        byte[] fontC = font(new Font("DejaVu Sans", Font.PLAIN, 10), 1 | 2 | 4 | 8, all,
                new int[]{3}, new int[]{0xF0F0F0});

        writeData(neutral, fontA, fontB, fontC);
        for (String lang : LANGS) {
            Map<Integer, Entry> d = data.get(lang);
            Entry about = d.get(0);
            about.text = "0.0.0 \n" + about.text;
            for (int id : WRAPPED) {
                d.get(id).text += "  ";
            }
            // The version is stamped at offset 364: the table ends there and entry 0 comes first.
            writeTable(OUT + "data_" + lang + ".bin", d, 182);
            writeTable(OUT + "cards_" + lang + ".bin", cards.get(lang), 37);
        }
        writeTable(OUT + "card_names.bin", names, 31);
        writeTable(OUT + "cards_values.bin", values, 121);
        writeImages();
        writeSounds();
    }

    /** Entries start with a line "@id" (optionally "room=N" or "at=N"); lines join with spaces, an empty line is a line break. */
    static Map<Integer, Entry> parse(String name) throws IOException {
        Map<Integer, Entry> map = new LinkedHashMap<>();
        Entry cur = null;
        StringBuilder sb = null;
        for (String line : Files.readAllLines(Paths.get(TEXT + name), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("@")) {
                if (cur != null) {
                    cur.text = sb.toString().trim().replace("\\n", "\n").replace("\\s", " ");
                }
                String[] parts = line.substring(1).trim().split("\\s+");
                cur = new Entry();
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=");
                    if (kv[0].equals("room")) cur.room = Integer.parseInt(kv[1]);
                    if (kv[0].equals("at")) cur.at = Integer.parseInt(kv[1]);
                }
                map.put(Integer.parseInt(parts[0]), cur);
                sb = new StringBuilder();
            } else if (cur != null) {
                String t = line.trim();
                if (t.isEmpty()) {
                    sb.append("\n");
                } else {
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append(' ');
                    sb.append(t);
                }
            }
        }
        if (cur != null) {
            cur.text = sb.toString().trim().replace("\\n", "\n").replace("\\s", " ");
        }
        return map;
    }

    static final String GREEK = "ΑΒΓΔΕΖΗΘΙΚΛΜΝΞΟΠΡΣΤΥΦΧΨΩ";

    /**
     * The game's one-byte text: ASCII as it is, Western accented letters as their Latin-1 codes,
     * Greek letters as capitals with the codes 0x80 to 0x97, which no Western letter uses.
     */
    static byte[] encode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : s.toCharArray()) {
            char g = greekCapital(c);
            int i = GREEK.indexOf(g);
            if (i >= 0) {
                out.write(0x80 + i);
            } else if (c == '\n' || (c >= 32 && c < 127) || (c >= 0xA1 && c <= 0xFE)) {
                out.write(c);
            } else {
                throw new IllegalArgumentException("no byte code for '" + c + "' in: " + s);
            }
        }
        return out.toByteArray();
    }

    static char greekCapital(char c) {
        if (c < 0x370 || c > 0x3FF) return c;
        String from = "ΆΈΉΊΌΎΏΪΫςάέήίόύώϊϋΐΰ";
        String to = "ΑΕΗΙΟΥΩΙΥΣΑΕΗΙΟΥΩΙΥΙΥ";
        int k = from.indexOf(c);
        if (k >= 0) c = to.charAt(k);
        return Character.toUpperCase(c);
    }

    static char decode(int code) {
        if (code >= 0x80 && code < 0x80 + GREEK.length()) return GREEK.charAt(code - 0x80);
        return (char) code;
    }

    static void collect(byte[] b, TreeSet<Integer> set) {
        for (byte x : b) {
            int c = x & 255;
            boolean alnum = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (!alnum && c != ' ' && c != '\n') set.add(c);
        }
    }

    /**
     * A bitmap font as TextRenderer reads it: height, gap, flags, row count, glyphs per row, then
     * (x, width) for a-z, A-Z and 0-9 as the flags say, then (code, x, width) for the others and
     * 0xFF. The glyphs are drawn into rows of one image per sheet, each row at most 255 wide.
     */
    static byte[] font(Font f, int flags, TreeSet<Integer> ext, int[] sheets, int[] colors) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(f);
        FontMetrics fm = pg.getFontMetrics();
        int height = fm.getAscent() + fm.getDescent() - 2;
        int gap = 1;
        boolean upper = (flags & 32) != 0;
        List<int[]> glyphs = new ArrayList<>();
        if ((flags & 1) != 0) for (char c = 'a'; c <= 'z'; c++) glyphs.add(new int[]{c});
        if ((flags & 2) != 0) for (char c = 'A'; c <= 'Z'; c++) glyphs.add(new int[]{c});
        if ((flags & 4) != 0) for (char c = '0'; c <= '9'; c++) glyphs.add(new int[]{c});
        int simple = glyphs.size();
        for (int code : ext) glyphs.add(new int[]{code});
        List<Integer> rowCounts = new ArrayList<>();
        int x = 0;
        int row = 0;
        int count = 0;
        int maxWidth = 0;
        int[][] place = new int[glyphs.size()][];
        for (int i = 0; i < glyphs.size(); i++) {
            char c = decode(glyphs.get(i)[0]);
            if (upper) c = Character.toUpperCase(c);
            int w = fm.charWidth(c);
            if (x + w > 250) {
                rowCounts.add(count);
                count = 0;
                x = 0;
                row++;
            }
            place[i] = new int[]{x, row, w, c};
            x += w;
            maxWidth = Math.max(maxWidth, x);
            count++;
        }
        rowCounts.add(count);
        int stride = height + 2 * gap;
        for (int s = 0; s < sheets.length; s++) {
            BufferedImage img = new BufferedImage(maxWidth, stride * rowCounts.size(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(new Color(colors[s]));
            for (int[] p : place) {
                // Each glyph stays in its own cell: accents above capitals would reach into the row above.
                g.setClip(p[0], p[1] * stride, p[2], stride);
                g.drawString(String.valueOf((char) p[3]), p[0], p[1] * stride + gap + fm.getAscent() - 1);
            }
            ImageIO.write(img, "png", new File(OUT + "i" + sheets[s] + ".png"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(height);
        out.write(gap);
        out.write(flags);
        out.write(rowCounts.size());
        for (int c : rowCounts) out.write(c);
        for (int i = 0; i < glyphs.size(); i++) {
            if (i >= simple) out.write(glyphs.get(i)[0]);
            out.write(place[i][0]);
            out.write(place[i][2]);
        }
        out.write(0xFF);
        return out.toByteArray();
    }

    static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    /** Resource 0: the tables at 0, 40, 80, 216, 256 and 474, their data, and the fonts. */
    static void writeData(Map<Integer, Entry> neutral, byte[] fontA, byte[] fontB, byte[] fontC) throws IOException {
        byte[] b = new byte[2932 + fontC.length];
        int pos = 530;
        int frameEntry = 0;
        for (int i = 0; i < SHEETS.length; i++) {
            int[] s = SHEETS[i];
            putShort(b, 2 * i, pos);
            putShort(b, pos, i);
            b[pos + 2] = 1;
            putShort(b, pos + 3, s[0]);
            b[pos + 5] = (byte) s[1];
            b[pos + 6] = (byte) s[2];
            pos += 7;
            putShort(b, 40 + 2 * i, pos);
            boolean grid = i == 16 || i == 19;
            putShort(b, pos, grid ? 0 : frameEntry);
            pos += 2;
            if (!grid) {
                for (int k = 0; k < s[0]; k++) {
                    putShort(b, 80 + 2 * frameEntry++, pos);
                    boolean down = framesDown(s);
                    b[pos++] = (byte) (down ? 0 : k * s[1]);
                    b[pos++] = (byte) (down ? k * s[2] : 0);
                }
            }
        }
        for (int i = 0; i < SHEETS.length; i++) {
            putShort(b, 216 + 2 * i, pos);
            for (byte c : ("/i" + i + ".png").getBytes(StandardCharsets.US_ASCII)) b[pos++] = c;
            b[pos++] = 0;
        }
        int end = pos;
        b[pos++] = (byte) 0xFF;
        for (int i = 0; i < 28; i++) putShort(b, 474 + 2 * i, end);
        for (int[] chain : CHAINS) {
            putShort(b, 474 + 2 * chain[0], pos);
            b[pos++] = 0;
            for (int k = 1; k < chain.length; k++) {
                putShort(b, 474 + 2 * (chain[0] + k), pos);
                b[pos++] = (byte) chain[k];
            }
        }
        for (int id = 0; id <= 108; id++) {
            Entry e = neutral.containsKey(id) ? neutral.get(id) : new Entry();
            if (e.at >= 0) {
                if (pos > e.at) throw new IllegalStateException("string " + id + " cannot start at " + e.at);
                pos = e.at;
            }
            putShort(b, 256 + 2 * id, pos);
            byte[] t = encode(e.text);
            System.arraycopy(t, 0, b, pos, t.length);
            pos += Math.max(t.length + 1, e.room);
        }
        place(b, pos, 2365, fontA, 2588);
        place(b, 2365 + fontA.length, 2588, fontB, 2932);
        System.arraycopy(fontC, 0, b, 2932, fontC.length);
        write(OUT + "data.bin", b);
    }

    static void place(byte[] b, int pos, int at, byte[] font, int limit) {
        if (pos > at || at + font.length > limit) {
            throw new IllegalStateException("font at " + at + " takes " + font.length + " bytes, room up to " + limit);
        }
        System.arraycopy(font, 0, b, at, font.length);
    }

    /** A string table at offset 0 with the given number of entries, then the strings in id order. */
    static void writeTable(String file, Map<Integer, Entry> entries, int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] table = new byte[2 * count];
        int pos = table.length;
        List<byte[]> texts = new ArrayList<>();
        for (int id = 0; id < count; id++) {
            Entry e = entries.get(id);
            byte[] t = encode(e == null ? "" : e.text);
            putShort(table, 2 * id, pos);
            texts.add(t);
            pos += t.length + 1;
        }
        out.write(table);
        for (byte[] t : texts) {
            out.write(t);
            out.write(0);
        }
        write(file, out.toByteArray());
    }

    /** A resource as loadResource reads it: a big-endian length, then the bytes. */
    static void write(String file, byte[] body) throws IOException {
        byte[] b = new byte[body.length + 4];
        putShort(b, 0, body.length >>> 16);
        putShort(b, 2, body.length & 0xFFFF);
        System.arraycopy(body, 0, b, 4, body.length);
        Files.write(Paths.get(file), b);
    }

    /** Frames lie across a sheet's image, or down it when a row would pass the 255 a frame's x byte holds. */
    static boolean framesDown(int[] sheet) {
        return sheet[1] * sheet[0] > 255;
    }

    /** The art is not the project's: every picture sheet is a blank placeholder of its size. */
    static void writeImages() throws IOException {
        for (int i = 5; i < SHEETS.length; i++) {
            int[] s = SHEETS[i];
            int w = s[1];
            int h = s[2];
            if (i == 16 || i == 19) {
                int cols = i == 16 ? GRID_COLUMNS_16 : GRID_COLUMNS_19;
                w *= cols;
                h *= (s[0] + cols - 1) / cols;
            } else if (framesDown(s)) {
                h *= s[0];
            } else {
                w *= s[0];
            }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            if (s[3] != -1) {
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(s[3]));
                g.fillRect(0, 0, w, h);
            }
            ImageIO.write(img, "png", new File(OUT + "i" + i + ".png"));
        }
    }

    /** Six short silent sounds: four MIDI files and two WAV files. */
    static void writeSounds() throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            96, (byte) 0xFF, 0x2F, 0};
        for (String name : new String[]{"s60_sound_intro", "s60_sound_win", "s60_sound_lose", "s60_countdown"}) {
            Files.write(Paths.get(OUT + name + ".mid"), midi);
        }
        int samples = 800;
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        w.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(w, 36 + samples, 4);
        w.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(w, 16, 4);
        le(w, 1, 2);
        le(w, 1, 2);
        le(w, 8000, 4);
        le(w, 8000, 4);
        le(w, 1, 2);
        le(w, 8, 2);
        w.write("data".getBytes(StandardCharsets.US_ASCII));
        le(w, samples, 4);
        for (int i = 0; i < samples; i++) w.write(128);
        for (String name : new String[]{"s60_selection", "s60_card_turning"}) {
            Files.write(Paths.get(OUT + name + ".wav"), w.toByteArray());
        }
    }

    static void le(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) out.write(v >> (8 * i));
    }
}
