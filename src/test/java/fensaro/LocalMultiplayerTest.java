/*
 * Plays two- to four-player games on one phone, reached through the menus, and calls the game's
 * deal, round and end methods directly to check their rules. It reuses GameTest's helpers to start
 * the game in English, fix its randomness and rig seat piles. The tests run in name order against
 * one game. The first two tests each finish on the main menu, where the next one starts.
 */
package fensaro;

import static fensaro.GameTest.*;
import static fensaro.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Two to four players on one phone. The tests share one running game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocalMultiplayerTest {
    @BeforeClass
    public static void up() {
        // Replacing the game's Random makes deals and phone choices the same on every run.
        startInEnglish();
        set(G, "random", LAST);
    }

    /** From the main menu: multiplayer, same phone, the game type (type 2 at level 1), players, names. */
    static void startGame(int type, int players) {
        waitForScreen(7);
        press(DOWN);
        press(FIRE);
        waitForScreen(29);
        press(FIRE);
        waitForScreen(28);
        press(DOWN, type - 1);
        press(FIRE);
        // Only the timed type passes through screen 27, where FIRE takes the first entry.
        if (type == 2) {
            waitForScreen(27);
            press(FIRE);
        }
        waitForScreen(30);
        // The player-count list starts at two, so four players need two DOWN presses.
        press(DOWN, players - 2);
        press(FIRE);
        for (int i = 0; i < players; i++) {
            waitForScreen(31);
            press('2');
            frames(30);
            press(FIRE);
        }
        waitFor("the game", () -> flag(G, "started"));
        frames(3);
    }

    /**
     * Leaves the result through the menus back to the main menu: each RIGHT_SOFT backs out of one
     * screen, from 27 to 28, then 29, then the main menu.
     */
    static void backToMainMenu() {
        press(FIRE);
        waitForScreen(27);
        press(RIGHT_SOFT);
        waitForScreen(28);
        press(RIGHT_SOFT);
        waitForScreen(29);
        press(RIGHT_SOFT);
    }

    @Test
    public void a_twoThreeAndFourPlayersToTheEnd() {
        for (int n = 2; n <= 4; n++) {
            startGame(1, n);
            // Thirty cards are dealt round-robin: 15 each for two players and 10 each for three.
            // With four players the last seat gets 7, and the first two seats get 8.
            assertEquals(n == 4 ? 7 : 30 / n, ints("pileSizes")[n - 1]);
            if (n == 3) {
                // Seat 1 wins the first round and leads; seat 0 is out and skipped.
                rig(new int[]{2}, new int[]{9}, new int[]{17, 3});
                press(FIRE);
                press(FIRE);
                assertEquals(1, canvas("turnIndex"));
                assertTrue(((boolean[]) get(C, "playerDone"))[0]);
                rig(new int[0], new int[]{9}, new int[]{15});
                press(FIRE);
                // RIGHT steps through the seats still in play, from 2 back round to 1, passing
                // over seat 0, which is out.
                press(RIGHT);
                assertEquals(2, canvas("shownSeat"));
                press(RIGHT);
                assertEquals(1, canvas("shownSeat"));
            } else {
                // Card 15 is the longest: seat 0 takes every other seat's last card.
                rig(new int[]{15}, new int[]{9}, new int[]{2}, new int[]{17});
                press(FIRE);
            }
            press(FIRE);
            assertTrue(flag(C, "gameOver"));
            assertEquals(n == 3 ? 2 : 0, canvas("winnerIndex"));
            assertEquals(138, canvas("bannerTop"));
            backToMainMenu();
        }
    }

    @Test
    public void b_timedGameForThreeHandsThePhoneOverAndKeepsTheWinnersScore() throws Exception {
        startGame(2, 3);
        assertEquals(42, screen());
        press(FIRE);
        assertEquals(42, screen());
        java.lang.reflect.Field handOver = gameClass(G).getDeclaredField("handOver");
        handOver.setAccessible(true);
        // Between turns the timed game stays on screen 42 with handOver set, until FIRE passes the
        // phone on.
        assertTrue(handOver.getBoolean(get(G, "instance")));
        press(FIRE);
        waitForScreen(36);
        // The piles hold 12, 9 and 9 cards, all 30. Card 15 on top of seat 0 wins the first round
        // and takes two cards, giving seat 0 a score of 14.
        rig(new int[]{15, 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11}, new int[]{12, 13, 14, 16, 17, 18, 19, 20, 21}, new int[]{22, 23, 24, 25, 26, 27, 28, 29, 9});
        press(FIRE);
        press(FIRE);
        assertEquals(42, screen());
        press(FIRE);
        waitForScreen(36);
        set(G, "deadline", (Long) get("fensaro.mengine.GameCanvas", "lastFrameTime") + 300);
        waitFor("the end", () -> flag(C, "gameOver"));
        assertEquals(0, canvas("winnerIndex"));
        press(FIRE);
        waitForScreen(37);
        assertEquals(7, canvas("newScoreRank"));
        enterName('2');
        assertEquals('A', ((byte[][]) get(C, "highScoreNames"))[7][0]);
        assertEquals(14, ints("highScores")[7]);
        assertEquals(1, ints("highScoreRounds")[7]);
        press(FIRE);
        waitForScreen(7);
    }

    @Test
    public void c_dealForTwoThreeAndFour() {
        int[] order = ints("cardOrder");
        for (int n = 2; n <= 4; n++) {
            call(G, "deal", n);
            for (int s = 0; s < 4; s++) {
                // A seat gets (30 - s + n - 1) / n cards. For n = 4 that gives 33/4 = 8, 32/4 = 8,
                // 31/4 = 7 and 30/4 = 7, and seats past n get none and are marked done.
                assertEquals(s < n ? (30 - s + n - 1) / n : 0, ints("pileSizes")[s]);
                assertEquals(s >= n, ((boolean[]) get(C, "playerDone"))[s]);
            }
            // Seat s's card k is card k * n + s of the order, so seat 1's second card is card n +
            // 1.
            assertEquals(order[n + 1], ((int[][]) get(G, "piles"))[1][1]);
        }
    }

    @Test
    public void d_drawAmongThreeAndPlayersRunningOut() {
        call(G, "deal", 3);
        // Cards 9, 10 and 22 are all 10 m long.
        rig(new int[]{9, 15}, new int[]{10, 3}, new int[]{22});
        assertEquals(-1, call(G, "roundWinner", 0));
        call(G, "endRound", 0);
        // The three-way draw puts all three top cards in the pot, whose count is kept at index 30.
        // Seat 2 has no card left and is marked done.
        assertEquals(3, ints("pot")[30]);
        assertEquals(0, canvas("turnIndex"));
        assertTrue(((boolean[]) get(C, "playerDone"))[2]);
        assertFalse((Boolean) call(G, "checkEnd", false));
        call(G, "endRound", 0);
        // Seat 0's card 15 beats seat 1's card 3 and takes both cards plus the pot of 3, so seat 0
        // holds 5.
        assertEquals(5, ints("pileSizes")[0]);
        assertTrue((Boolean) call(G, "checkEnd", false));
        assertEquals(0, canvas("winnerIndex"));
        // A leader that runs out on a draw hands the lead on.
        call(G, "deal", 3);
        rig(new int[]{9}, new int[]{10, 3}, new int[]{22, 4});
        call(G, "endRound", 0);
        // Seat 0 leads holding only card 9, draws and runs out, so the lead passes to seat 1.
        assertEquals(1, canvas("turnIndex"));
    }
}
