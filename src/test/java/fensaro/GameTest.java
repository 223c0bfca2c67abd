package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game against the phone. The tests share one running game and go in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final String C = "fensaro.TopTrumpsCanvas", G = "fensaro.GameScreen";

    /** A shuffle that keeps cardOrder as it is, and a phone that takes the last of its choices. */
    static final Random LAST = new Random() {
        public int nextInt(int n) {
            return n - 1;
        }
    };

    @BeforeClass
    public static void up() {
        startInEnglish();
        set(G, "random", LAST);
    }

    static int[] ints(String f) {
        return (int[]) get(C, f);
    }

    static boolean flag(String cls, String f) {
        return (Boolean) get(cls, f);
    }

    static int menu() throws Exception {
        java.lang.reflect.Field f = gameClass(G).getDeclaredField("menu");
        f.setAccessible(true);
        return f.getInt(get(G, "instance"));
    }

    /** From the main menu: one player, the game type, the level. */
    static void startGame(int type, int level) {
        waitForScreen(7);
        press(FIRE);
        waitForScreen(28);
        press(DOWN, type - 1);
        press(FIRE);
        waitForScreen(27);
        press(DOWN, level - 1);
        press(FIRE);
        waitFor("the game", () -> flag(G, "started"));
        frames(3);
    }

    /** Puts these piles on the seats, top card first. */
    static void rig(int[]... seats) {
        int[][] piles = (int[][]) get(G, "piles");
        for (int s = 0; s < seats.length; s++) {
            System.arraycopy(seats[s], 0, piles[s], 0, seats[s].length);
            ints("pileSizes")[s] = seats[s].length;
            ((boolean[]) get(C, "playerDone"))[s] = seats[s].length == 0;
        }
        set(C, "screenReady", false);
        frames(2);
    }

    /** Two cards: the second beats the first on all four stats; none of the cards to skip. */
    static int[] pair(int... skip) {
        int[][] stats = (int[][]) get(C, "cardStats");
        for (int a = 0; a < 30; a++) {
            for (int b = 0; b < 30; b++) {
                boolean ok = stats[0][b] > stats[0][a] && stats[1][b] > stats[1][a] && stats[2][b] > stats[2][a] && stats[3][b] > stats[3][a];
                for (int s : skip) {
                    ok &= a != s && b != s;
                }
                if (ok) {
                    return new int[]{a, b};
                }
            }
        }
        throw new AssertionError("no pair");
    }

    @Test
    public void a_classicGameAtEachLevelWonOrLost() {
        for (int level = 1; level <= 3; level++) {
            startGame(1, level);
            // The new game shows the player's card, whichever card the last game's result showed.
            assertEquals(0, canvas("shownSeat"));
            assertEquals(15, ints("pileSizes")[0]);
            assertEquals(15, ints("pileSizes")[1]);
            int[] p = pair();
            int[] q = pair(p[0], p[1]);
            if (level == 1) {
                rig(new int[]{p[1], q[1]}, new int[]{p[0]});
            } else {
                // The player loses the first round, then the phone leads and chooses by its level.
                rig(new int[]{p[0], q[0]}, new int[]{p[1], q[1]});
            }
            press(FIRE);
            assertTrue(flag(C, "showingResult"));
            press(RIGHT);
            press(FIRE);
            if (level > 1) {
                assertEquals(1, canvas("turnIndex"));
                assertEquals(call(G, "phoneChoice", q[1], level), get(G, "chosen"));
                press(FIRE);
            }
            assertTrue(flag(C, "gameOver"));
            assertEquals(level == 1 ? 0 : 1, canvas("winnerIndex"));
            assertEquals(level == 1 ? 135 : 136, canvas("bannerTop"));
            press(FIRE);
            waitForScreen(27);
            press(RIGHT_SOFT);
            waitForScreen(28);
            press(RIGHT_SOFT);
        }
    }

    @Test
    public void b_timedGameRunsOutAndItsScoreIsKept() throws Exception {
        startGame(2, 2);
        assertEquals(42, screen());
        press(DOWN);
        press(FIRE);
        waitForScreen(27);
        press(DOWN);
        press(FIRE);
        waitForScreen(42);
        press(FIRE);
        waitForScreen(36);
        // Won in over a hundred rounds: the table shows a count in two digits.
        ints("roundsWon")[0] = 131;
        long now = (Long) get("fensaro.mengine.GameCanvas", "lastFrameTime");
        long deadline = (Long) get(G, "deadline");
        assertTrue(deadline - now > 230000 && deadline - now <= 240000);
        // The clock runs out on the first round's result: that round has been played.
        press(FIRE);
        set(G, "deadline", now + 300);
        waitFor("the end", () -> flag(C, "gameOver"));
        // The player's card took the phone's: 16 cards to 14 after one round.
        assertEquals(135, canvas("bannerTop"));
        assertEquals(141, canvas("bannerBottom"));
        assertEquals("1", BluetoothTest.text(256, 19));
        // 16 cards go in below the table's 16, at rank 5.
        press(FIRE);
        waitForScreen(37);
        assertEquals(5, canvas("newScoreRank"));
        assertEquals("99", BluetoothTest.text(256, 99));
        enterName('2');
        byte[][] names = (byte[][]) get(C, "highScoreNames");
        names[5][0] = 'x';
        call(C, "saveOrLoadScores", false);
        // The saved row holds the typed name alone.
        assertEquals("A", BluetoothTest.text(256, 79));
        assertEquals(16, ints("highScores")[5]);
        assertEquals(16, ints("highScores")[4]);
        assertEquals(99, ints("highScoreRounds")[5]);
        press(FIRE);
        waitForScreen(7);
    }

    @Test
    public void c_inGameMenu() throws Exception {
        startGame(1, 1);
        press(RIGHT_SOFT);
        assertEquals(1, menu());
        // No stat separator line strikes through the menu.
        assertEquals(0, MenusTest.statLines());
        press(FIRE);
        assertEquals(0, menu());
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        assertEquals(0, canvas("soundOn"));
        press(FIRE);
        assertEquals(1, canvas("soundOn"));
        press(DOWN);
        press(FIRE);
        assertEquals(2, menu());
        press(FIRE);
        assertEquals(0, menu());
        press(FIRE);
        assertTrue(flag(C, "showingResult"));
        press(RIGHT_SOFT);
        press(UP);
        press(FIRE);
        press(UP);
        press(FIRE);
        waitForScreen(7);
        assertFalse(flag(G, "started"));
    }

    @Test
    public void d_phoneChoosesByLevel() {
        // Card 7 (27, 15000, 15, 10) ranks best on length and is above the average on length and
        // weight; card 4 is above it on none.
        assertEquals(3, call(G, "phoneChoice", 7, 1));
        assertEquals(1, call(G, "phoneChoice", 7, 2));
        assertEquals(0, call(G, "phoneChoice", 7, 3));
        assertEquals(3, call(G, "phoneChoice", 4, 2));
    }

    @Test
    public void e_roundWinnerTakesThePotAfterADraw() {
        call(G, "deal", 2);
        int[][] stats = (int[][]) get(C, "cardStats");
        // Cards 9 and 10 are both 10 m long; card 3 is 26 m.
        rig(new int[]{9, 3}, new int[]{10, 4});
        assertEquals(stats[0][9], stats[0][10]);
        assertEquals(-1, call(G, "roundWinner", 0));
        call(G, "endRound", 0);
        assertEquals(2, ints("pot")[30]);
        assertEquals(0, canvas("turnIndex"));
        assertEquals(0, call(G, "roundWinner", 0));
        call(G, "endRound", 0);
        assertEquals(0, ints("pot")[30]);
        assertEquals(4, ints("pileSizes")[0]);
        assertTrue(((boolean[]) get(C, "playerDone"))[1]);
        assertEquals(1, ints("roundsWon")[0]);
    }

    @Test
    public void f_endOfEachType() {
        call(G, "deal", 2);
        assertFalse((Boolean) call(G, "checkEnd", false));
        assertTrue((Boolean) call(G, "checkEnd", true));
        assertEquals(-1, canvas("winnerIndex"));
        rig(new int[]{1, 2, 3}, new int[]{4});
        assertTrue((Boolean) call(G, "checkEnd", true));
        assertEquals(0, canvas("winnerIndex"));
        rig(new int[]{1}, new int[0]);
        assertTrue((Boolean) call(G, "checkEnd", false));
    }

    @Test
    public void g_scoreTableInsertion() {
        int[] scores = ints("highScores");
        for (int i = 0; i < 10; i++) {
            scores[i] = 20 - i;
        }
        assertEquals(-1, call(G, "insertScore", 11, 1));
        assertEquals(0, call(G, "insertScore", 25, 3));
        assertEquals(25, scores[0]);
        assertEquals(20, scores[1]);
        assertEquals(12, scores[9]);
        assertEquals(3, ints("highScoreRounds")[0]);
        assertEquals(3, call(G, "insertScore", 19, 1));
        assertEquals(19, scores[3]);
    }

    @Test
    public void h_timedGameWonWithTimeLeft() {
        startGame(2, 1);
        press(FIRE);
        waitForScreen(36);
        int[] p = pair();
        rig(new int[]{p[1]}, new int[]{p[0]});
        press(FIRE);
        press(FIRE);
        assertTrue(flag(C, "gameOver"));
        assertEquals(135, canvas("bannerTop"));
        assertEquals(999, canvas("bannerBottom"));
        // One round played.
        assertEquals("1", BluetoothTest.text(256, 19));
    }
}
