package fensaro;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.SoundManager;
import fensaro.mengine.TextRenderer;
import fensaro.mengine.menu.MenuWidget;
import fensaro.mengine.multiplayer.MultiplayerConnection;

import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * The in-game screen: GameScreen2 hands the canvas to it on screen 36 (42 for a timed game). It
 * plays on TopTrumpsCanvas's game state: pileSizes[seat] is the size of the seat's pile,
 * roundsWon[seat] its rounds won, pot[0..pot[30]-1] the pot of drawn rounds, turnIndex
 * the leader, playerDone[seat] a seat that is out, showingResult the turned top cards, shownSeat
 * the seat whose card is shown and screenState the highlighted stat.
 */
public final class GameScreen implements fensaro.mengine.GameScreen {
    public static boolean started = false;
    private static GameScreen instance = null;
    /** Shuffles the deck and makes the phone's level 1 and 2 choices. */
    public static Random random = new Random();
    /** Each seat's pile, top card first. */
    public static int[][] piles = new int[4][30];
    /** The stat chosen this round, -1 while the leader chooses. */
    public static int chosen = -1;
    /** When the timed game's clock runs out, in GameCanvas.lastFrameTime; it stands still while paused. */
    public static long deadline = 0L;
    /** A Bluetooth game's choices of the other phone's seat, in the order they came. */
    private static int[] received = new int[32];
    private static int receivedCount = 0;
    private static int playedCount = 0;
    private long lastTime = 0L;
    /** 0 playing, 1 the in-game menu open, 2 the quit question. */
    private int menu = 0;
    private int menuCursor = 0;
    private boolean mainBuilt = false;
    private boolean aboutBuilt = false;
    private boolean handOver = false;
    private boolean countdown = false;

    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    /**
     * Reads the card values, shuffles cardOrder and deals it.
     */
    public static void newGame() {
        for (int card = 0; card < 30; card++) {
            for (int stat = 0; stat < 4; stat++) {
                TopTrumpsCanvas.cardStats[stat][card] = TextRenderer.parseIntOrDefault(TextRenderer.getIndexedAddress(TopTrumpsCanvas.cardValueTable, card * 4 + 1 + stat), 0);
            }
        }
        for (int i = 29; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int card = TopTrumpsCanvas.cardOrder[i];
            TopTrumpsCanvas.cardOrder[i] = TopTrumpsCanvas.cardOrder[j];
            TopTrumpsCanvas.cardOrder[j] = card;
        }
        deal(TopTrumpsCanvas.playerCount);
        TopTrumpsCanvas.shownSeat = 0;
        // A Bluetooth game: the host, seat 0, sends its order; the joiner, seat 1, waits for it and
        // swaps the lobby's names (its own in slot 32) to seat order. Each phone shows its own card.
        if (TopTrumpsCanvas.playMode == 3) {
            TopTrumpsCanvas.networkPending = TopTrumpsCanvas.connectionMode == 2;
            TopTrumpsCanvas.shownSeat = TopTrumpsCanvas.connectionMode - 1;
            receivedCount = 0;
            playedCount = 0;
            if (TopTrumpsCanvas.networkPending) {
                byte[] own = TextRenderer.getByteArray(TextRenderer.getIndexedAddress(256, 32));
                TopTrumpsCanvas.writeString(TextRenderer.getByteArray(TextRenderer.getIndexedAddress(256, 33)), 32);
                TopTrumpsCanvas.writeString(own, 33);
            } else {
                send(-1);
            }
        }
    }

    /**
     * Sends the other phone the local seat's choice, or for -1 the order, as one game data message.
     */
    private static void send(int stat) {
        MultiplayerConnection session = TopTrumpsCanvas.multiplayerSession;
        if (session.beginWrite()) {
            for (int i = 0; i < (stat < 0 ? 30 : 1); i++) {
                session.writeByte((byte) (stat < 0 ? TopTrumpsCanvas.cardOrder[i] : stat));
            }
            session.releaseBuffer();
        }
    }

    /**
     * Takes the other phone's messages in a Bluetooth game's frames: the host's order is dealt at
     * once, the other seat's choices wait until this phone has come to their rounds.
     */
    private static void take() {
        MultiplayerConnection session = TopTrumpsCanvas.multiplayerSession;
        if (session.canRead()) {
            if (TopTrumpsCanvas.networkPending) {
                for (int i = 0; i < 30; i++) {
                    TopTrumpsCanvas.cardOrder[i] = session.readByte();
                }
                deal(2);
                TopTrumpsCanvas.networkPending = false;
                TopTrumpsCanvas.screenReady = false;
            } else {
                received[receivedCount++ % 32] = session.readByte();
            }
            session.consumeData();
        }
        if (playedCount < receivedCount && !localLeads() && !TopTrumpsCanvas.showingResult && !TopTrumpsCanvas.gameOver) {
            choose(received[playedCount++ % 32]);
        }
    }

    /**
     * Whether the leader chooses on this phone: the player's seat 0 against the phone, every seat
     * on one phone, the phone's own seat in a Bluetooth game.
     */
    private static boolean localLeads() {
        return TopTrumpsCanvas.playMode == 1 ? TopTrumpsCanvas.turnIndex == 0 : TopTrumpsCanvas.playMode != 3 || TopTrumpsCanvas.turnIndex == TopTrumpsCanvas.connectionMode - 1;
    }

    /**
     * Deals cardOrder one by one round the seats; seat 0 leads first.
     */
    public static void deal(int seats) {
        for (int seat = 0; seat < 4; seat++) {
            TopTrumpsCanvas.pileSizes[seat] = 0;
            TopTrumpsCanvas.roundsWon[seat] = 0;
            TopTrumpsCanvas.playerDone[seat] = seat >= seats;
        }
        for (int i = 0; i < 30; i++) {
            piles[i % seats][TopTrumpsCanvas.pileSizes[i % seats]++] = TopTrumpsCanvas.cardOrder[i];
        }
        TopTrumpsCanvas.pot[30] = 0;
        TopTrumpsCanvas.roundNumber = 1;
        TopTrumpsCanvas.turnIndex = 0;
        TopTrumpsCanvas.gameOver = false;
        TopTrumpsCanvas.winnerIndex = -1;
        TopTrumpsCanvas.showingResult = false;
        chosen = -1;
    }

    /**
     * The stat the phone chooses on a card: level 1 any, level 2 one above the deck's average,
     * level 3 the one where the card beats the most cards of the deck.
     */
    public static int phoneChoice(int card, int level) {
        if (level == 1) {
            return random.nextInt(4);
        }
        int best = 0;
        int bestBelow = -1;
        int good = 0;
        int count = 0;
        for (int stat = 0; stat < 4; stat++) {
            int sum = 0;
            int below = 0;
            for (int other = 0; other < 30; other++) {
                sum += TopTrumpsCanvas.cardStats[stat][other];
                if (TopTrumpsCanvas.cardStats[stat][other] < TopTrumpsCanvas.cardStats[stat][card]) {
                    below++;
                }
            }
            if (below > bestBelow) {
                bestBelow = below;
                best = stat;
            }
            if (TopTrumpsCanvas.cardStats[stat][card] * 30 > sum) {
                good |= 1 << stat;
                count++;
            }
        }
        if (level == 3) {
            return best;
        }
        if (count == 0) {
            return random.nextInt(4);
        }
        for (int stat = 0, n = random.nextInt(count); ; stat++) {
            if ((good & 1 << stat) != 0 && n-- == 0) {
                return stat;
            }
        }
    }

    /**
     * The seat whose top card is highest on the stat, or -1 for a draw.
     */
    public static int roundWinner(int stat) {
        int winner = -1;
        int best = -1;
        for (int seat = 0; seat < 4; seat++) {
            if (!TopTrumpsCanvas.playerDone[seat]) {
                int value = TopTrumpsCanvas.cardStats[stat][piles[seat][0]];
                if (value > best) {
                    best = value;
                    winner = seat;
                } else if (value == best) {
                    winner = -1;
                }
            }
        }
        return winner;
    }

    /**
     * Puts the top cards into the pot; a winner takes the pot to the bottom of its pile and leads.
     * An empty pile puts its seat out, and an out leader hands the lead on.
     */
    public static void endRound(int stat) {
        int winner = roundWinner(stat);
        for (int seat = 0; seat < 4; seat++) {
            if (!TopTrumpsCanvas.playerDone[seat]) {
                TopTrumpsCanvas.pot[TopTrumpsCanvas.pot[30]++] = piles[seat][0];
                int size = --TopTrumpsCanvas.pileSizes[seat];
                System.arraycopy(piles[seat], 1, piles[seat], 0, size);
            }
        }
        if (winner >= 0) {
            for (int i = 0; i < TopTrumpsCanvas.pot[30]; i++) {
                piles[winner][TopTrumpsCanvas.pileSizes[winner]++] = TopTrumpsCanvas.pot[i];
            }
            TopTrumpsCanvas.pot[30] = 0;
            TopTrumpsCanvas.roundsWon[winner]++;
            TopTrumpsCanvas.turnIndex = winner;
        }
        for (int seat = 0; seat < 4; seat++) {
            if (TopTrumpsCanvas.pileSizes[seat] == 0) {
                TopTrumpsCanvas.playerDone[seat] = true;
            }
        }
        for (int i = 0; i < 4 && TopTrumpsCanvas.playerDone[TopTrumpsCanvas.turnIndex]; i++) {
            TopTrumpsCanvas.turnIndex = (TopTrumpsCanvas.turnIndex + 1) % 4;
        }
        TopTrumpsCanvas.roundNumber++;
        TopTrumpsCanvas.showingResult = false;
        chosen = -1;
    }

    /**
     * Ends the game when fewer than two seats hold cards, or when the time is up: the biggest
     * pile wins, a tie leaves winnerIndex -1.
     */
    public static boolean checkEnd(boolean timeUp) {
        int left = 0;
        int best = -1;
        int winner = -1;
        for (int seat = 0; seat < 4; seat++) {
            if (!TopTrumpsCanvas.playerDone[seat]) {
                left++;
            }
            if (TopTrumpsCanvas.pileSizes[seat] > best) {
                best = TopTrumpsCanvas.pileSizes[seat];
                winner = seat;
            } else if (TopTrumpsCanvas.pileSizes[seat] == best) {
                winner = -1;
            }
        }
        if (left > 1 && !timeUp) {
            return false;
        }
        TopTrumpsCanvas.gameOver = true;
        TopTrumpsCanvas.winnerIndex = winner;
        return true;
    }

    /**
     * Puts a score into the loaded table when it beats the lowest entry: lower entries move down.
     * The new row's name starts empty for the name entry. Returns the new rank, or -1.
     */
    public static int insertScore(int score, int count) {
        if (score <= TopTrumpsCanvas.highScores[9]) {
            return -1;
        }
        int rank = 9;
        for (; rank > 0 && score > TopTrumpsCanvas.highScores[rank - 1]; rank--) {
            TopTrumpsCanvas.highScores[rank] = TopTrumpsCanvas.highScores[rank - 1];
            TopTrumpsCanvas.highScoreRounds[rank] = TopTrumpsCanvas.highScoreRounds[rank - 1];
            TextRenderer.copyBytes(TopTrumpsCanvas.highScoreNames[rank - 1], 0, 4, TopTrumpsCanvas.highScoreNames[rank], 0);
        }
        TopTrumpsCanvas.highScores[rank] = score;
        TopTrumpsCanvas.highScoreRounds[rank] = count;
        TopTrumpsCanvas.highScoreNames[rank] = new byte[4];
        return rank;
    }

    /**
     * The leader's choice turns the top cards. The phone chooses at once when it leads; in a
     * Bluetooth game the local seat's choice goes to the other phone.
     */
    public static void choose(int stat) {
        if (TopTrumpsCanvas.playMode == 3 && localLeads()) {
            send(stat);
        }
        chosen = stat;
        TopTrumpsCanvas.screenState = stat;
        TopTrumpsCanvas.showingResult = true;
        TopTrumpsCanvas.shownSeat = TopTrumpsCanvas.playMode == 1 ? 0 : TopTrumpsCanvas.turnIndex;
        TopTrumpsCanvas.playSound(5);
        TopTrumpsCanvas.screenReady = false;
    }

    private void startRound() {
        TopTrumpsCanvas.shownSeat = TopTrumpsCanvas.playMode == 1 ? 0 : TopTrumpsCanvas.playMode == 3 ? TopTrumpsCanvas.connectionMode - 1 : TopTrumpsCanvas.turnIndex;
        if (TopTrumpsCanvas.playMode == 1 && TopTrumpsCanvas.turnIndex == 1) {
            choose(phoneChoice(piles[1][0], TopTrumpsCanvas.level));
        } else if (TopTrumpsCanvas.selectionMode) {
            showHandOver();
        }
        TopTrumpsCanvas.screenReady = false;
    }

    /**
     * Screen 42 before a leader's turn on one phone: 41 (the player's name) shows the card.
     */
    private void showHandOver() {
        if (mainBuilt) {
            MenuWidget.release(TopTrumpsCanvas.mainMenu);
            mainBuilt = false;
            TopTrumpsCanvas.buildAboutScreen();
            aboutBuilt = true;
        }
        handOver = true;
        menuCursor = 0;
        TopTrumpsCanvas.screenId = 42;
        TopTrumpsCanvas.playItem.setTextKey(TopTrumpsCanvas.textTable, 142);
        GameScreen2.scrollOffset = TextRenderer.getStringWidthById(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 142)) - (TopTrumpsCanvas.screenWidth - 4);
        GameScreen2.activeMenu.moveBy(GameScreen2.activeMenu.getX() - GameScreen2.activeMenu.getPosX(), 0);
        compose(52, TextRenderer.getIndexedAddress(256, 32 + TopTrumpsCanvas.turnIndex), 0, -1);
        TopTrumpsCanvas.aboutButtons[0].setTextKey(256, 52);
        TopTrumpsCanvas.aboutButtons[1].setTextKey(TopTrumpsCanvas.textTable, 33);
    }

    private void nextRound() {
        endRound(chosen);
        if (checkEnd(false)) {
            endGame();
        } else {
            startRound();
        }
    }

    private void endGame() {
        int winner = TopTrumpsCanvas.winnerIndex;
        TopTrumpsCanvas.showingResult = false;
        if (TopTrumpsCanvas.playMode == 1) {
            TopTrumpsCanvas.setBanner(winner == 0 ? 135 : winner == 1 ? 136 : 137, 999);
        } else {
            TopTrumpsCanvas.setBanner(winner < 0 ? 137 : 138, 999);
        }
        if (TopTrumpsCanvas.gameType == 2 && deadline <= GameCanvas.lastFrameTime) {
            TopTrumpsCanvas.bannerBottom = 141;
        }
        TopTrumpsCanvas.playSound(winner == 0 || winner > 0 && TopTrumpsCanvas.playMode != 1 ? 1 : 2);
        TopTrumpsCanvas.hasBanner = true;
        TopTrumpsCanvas.screenReady = false;
    }

    /**
     * After the end banner: the score into the table (name entry on screen 37), or back to the
     * level menu (a Bluetooth game to the main menu, which closes the session). The table shows a
     * count in two digits, so the rounds won go in as 99 at most.
     */
    private void finish() {
        int seat = TopTrumpsCanvas.playMode == 1 ? 0 : TopTrumpsCanvas.winnerIndex;
        TopTrumpsCanvas.saveOrLoadScores(false);
        TopTrumpsCanvas.newScoreRank = seat < 0 ? -1 : insertScore(TopTrumpsCanvas.gameType == 1 ? TopTrumpsCanvas.roundsWon[seat] : TopTrumpsCanvas.pileSizes[seat], Math.min(TopTrumpsCanvas.roundsWon[seat], 99));
        if (TopTrumpsCanvas.newScoreRank != -1) {
            TopTrumpsCanvas.saveOrLoadScores(true);
            TopTrumpsCanvas.saveOrLoadScores(false);
            leave(37);
        } else {
            leave(TopTrumpsCanvas.playMode == 3 ? 7 : 27);
        }
    }

    private void leave(int screen) {
        if (mainBuilt) {
            MenuWidget.release(TopTrumpsCanvas.mainMenu);
        }
        if (aboutBuilt) {
            MenuWidget.release(TopTrumpsCanvas.exitItem);
        }
        mainBuilt = false;
        aboutBuilt = false;
        started = false;
        TopTrumpsCanvas.selectionMode = false;
        TopTrumpsCanvas.hasBanner = false;
        TopTrumpsCanvas.rebuildLevelMenu = screen == 27;
        TopTrumpsCanvas.mainMenuBuilt = screen != 7;
        TopTrumpsCanvas.screenId = screen;
        TopTrumpsCanvas.screenReady = false;
        TopTrumps.canvas.setScreen(GameScreen2.getInstance());
    }

    /**
     * Writes into neutral string slot: the text at address first, the text at second and the
     * number, each left out when 0 (or negative for the number), one a line.
     */
    static void compose(int slot, int first, int second, int number) {
        int to = TextRenderer.getIndexedAddress(256, slot);
        int end = TextRenderer.getIndexedAddress(256, slot + 1) - 1;
        int digits = TextRenderer.writeDecimal(number, TopTrumpsCanvas.valueBuffer, 0);
        int pos = 0;
        for (int part = 0; part < 3; part++) {
            int from = part == 0 ? first : second;
            if (part < 2 && from == 0 || part == 2 && number < 0) {
                continue;
            }
            if (pos > 0 && to + pos < end) {
                TextRenderer.setByte(to + pos++, (byte) 10);
            }
            for (int i = 0; to + pos < end; i++) {
                byte c = part == 2 ? (i < digits ? TopTrumpsCanvas.valueBuffer[i] : 0) : TextRenderer.getByte(from + i);
                if (c == 0) {
                    break;
                }
                TextRenderer.setByte(to + pos++, c);
            }
        }
        TextRenderer.setByte(to + pos, (byte) 0);
    }

    public final void onDirection(int dx, int dy) {
        if (dx == 1 && dy == 0) {
            onAction(1024, true);
        }
        if (dx == -1 && dy == 0) {
            onAction(256, true);
        }
        if (dx == 0 && dy == 1) {
            onAction(4096, true);
        }
        if (dx == 0 && dy == -1) {
            onAction(64, true);
        }
    }

    public final void onAction(int key, boolean pressed) {
        // The first key after onHide only closes the paused panel.
        if (TopTrumpsCanvas.pausePanelShown) {
            TopTrumpsCanvas.pausePanelShown = false;
            return;
        }
        if (!pressed || !started) {
            return;
        }
        boolean select = key == 512 || key == 65536 || key == 2097152;
        if (TopTrumpsCanvas.gameOver) {
            finish();
            return;
        }
        if (menu != 0) {
            handleMenu(key, select);
            return;
        }
        if (key == 4194304) {
            menu = 1;
            menuCursor = 0;
            TopTrumpsCanvas.screenReady = false;
            return;
        }
        if (TopTrumpsCanvas.screenId == 42) {
            if (key == 64 || key == 4096) {
                menuCursor = 1 - menuCursor;
            } else if (select && menuCursor == 1) {
                leave(27);
            } else if (select) {
                if (TopTrumpsCanvas.selectionMode && !handOver) {
                    showHandOver();
                } else {
                    handOver = false;
                    TopTrumpsCanvas.screenId = 36;
                    if (!mainBuilt) {
                        // One layout at a time: every new root takes the widgets' shared slots anew.
                        MenuWidget.release(TopTrumpsCanvas.exitItem);
                        aboutBuilt = false;
                        TopTrumpsCanvas.buildMainScreen();
                        mainBuilt = true;
                    }
                }
                TopTrumpsCanvas.screenReady = false;
            }
            return;
        }
        if (TopTrumpsCanvas.showingResult) {
            if (key == 256 || key == 1024) {
                // Left and right step between the turned cards of the seats still in.
                do {
                    TopTrumpsCanvas.shownSeat = (TopTrumpsCanvas.shownSeat + (key == 256 ? 3 : 1)) % 4;
                } while (TopTrumpsCanvas.playerDone[TopTrumpsCanvas.shownSeat]);
            } else if (select) {
                nextRound();
            }
        } else if (!localLeads()) {
            return;
        } else if (key == 64) {
            TopTrumpsCanvas.screenState = (TopTrumpsCanvas.screenState + 3) % 4;
        } else if (key == 4096) {
            TopTrumpsCanvas.screenState = (TopTrumpsCanvas.screenState + 1) % 4;
        } else if (select) {
            choose(TopTrumpsCanvas.screenState);
        }
        TopTrumpsCanvas.screenReady = false;
    }

    /**
     * The in-game menu (continue, sound, quit; on screen 42 continue and quit) and the quit
     * question (yes, no).
     */
    private void handleMenu(int key, boolean select) {
        int lines = menu == 2 || TopTrumpsCanvas.screenId == 42 ? 2 : 3;
        if (key == 64) {
            menuCursor = (menuCursor + lines - 1) % lines;
        } else if (key == 4096) {
            menuCursor = (menuCursor + 1) % lines;
        } else if (key == 4194304) {
            menu = 0;
        } else if (select) {
            if (menu == 2) {
                if (menuCursor == 0) {
                    leave(7);
                    return;
                }
                menu = 0;
            } else if (menuCursor == 0) {
                menu = 0;
            } else if (menuCursor == lines - 1) {
                if (TopTrumpsCanvas.screenId == 42) {
                    leave(7);
                    return;
                }
                menu = 2;
                menuCursor = 1;
            } else {
                TopTrumpsCanvas.toggleSound();
                TopTrumpsCanvas.saveSoundSetting();
            }
        }
        TopTrumpsCanvas.screenReady = false;
    }

    public final int mapKey(int key) {
        return key;
    }

    public final boolean render(Graphics g) {
        // After leave the canvas hands back to GameScreen2 on the next frame.
        if (TopTrumpsCanvas.screenId != 36 && TopTrumpsCanvas.screenId != 42) {
            return true;
        }
        if (!started) {
            started = true;
            aboutBuilt = TopTrumpsCanvas.screenId == 42;
            mainBuilt = !aboutBuilt;
            menu = 0;
            menuCursor = 0;
            handOver = false;
            countdown = false;
            newGame();
            deadline = GameCanvas.lastFrameTime + 120000L * TopTrumpsCanvas.level;
            lastTime = GameCanvas.lastFrameTime;
        }
        if (TopTrumpsCanvas.playMode == 3) {
            take();
        }
        // The clock stands still while the game is paused, in its menu or on screen 42.
        if (TopTrumpsCanvas.pausePanelShown || menu != 0 || TopTrumpsCanvas.screenId == 42 || TopTrumpsCanvas.gameOver) {
            deadline += GameCanvas.lastFrameTime - lastTime;
        }
        lastTime = GameCanvas.lastFrameTime;
        long left = deadline - GameCanvas.lastFrameTime;
        if (TopTrumpsCanvas.gameType == 2 && !TopTrumpsCanvas.gameOver && TopTrumpsCanvas.screenId != 42) {
            if (left <= 4000 && !countdown) {
                countdown = true;
                TopTrumpsCanvas.playSound(3);
            }
            if (left <= 0 && TopTrumpsCanvas.showingResult) {
                endRound(chosen);
            }
            if (left <= 0 && checkEnd(true)) {
                menu = 0;
                endGame();
            }
        }
        if (TopTrumpsCanvas.screenId == 42) {
            drawAbout(g);
        } else {
            drawGame(g, left);
        }
        TopTrumpsCanvas.drawBannerText(g);
        TopTrumpsCanvas.drawCardPanel(g, 0, 2, TopTrumpsCanvas.gameType == 2 && left < 10000 && !TopTrumpsCanvas.gameOver ? (int) (left / 1000) : 999);
        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
        return true;
    }

    private void drawAbout(Graphics g) {
        GameScreen2.scrollMenu(GameScreen2.scrollOffset, GameScreen2.activeMenu, 2);
        if (!TopTrumpsCanvas.screenReady) {
            TopTrumpsCanvas.screenReady = true;
            TopTrumpsCanvas.aboutPanel.setVisible(menu != 0);
            TopTrumpsCanvas.aboutMenu.setVisible(menu == 0);
        }
        TopTrumpsCanvas.exitItem.paint(g);
        MenuWidget item = menu != 0 ? TopTrumpsCanvas.aboutLines[menuCursor] : TopTrumpsCanvas.aboutButtons[menuCursor];
        TopTrumpsCanvas.fillRect(g, 0, item.getPosY(), TopTrumpsCanvas.screenWidth, item.getTotalHeight());
        item.paint(g);
    }

    private void drawGame(Graphics g, long left) {
        int seats = TopTrumpsCanvas.playerCount;
        int card = piles[TopTrumpsCanvas.shownSeat][0];
        if (!TopTrumpsCanvas.screenReady) {
            TopTrumpsCanvas.screenReady = true;
            boolean timed = TopTrumpsCanvas.gameType == 2;
            TopTrumpsCanvas.timerItem.setVisible(timed);
            TopTrumpsCanvas.clockFrame.setVisible(timed);
            TopTrumpsCanvas.clockText.setVisible(timed);
            TopTrumpsCanvas.clockText.setTextKey(256, 51);
            TopTrumpsCanvas.leftButton.setVisible(TopTrumpsCanvas.showingResult);
            TopTrumpsCanvas.rightButton.setVisible(TopTrumpsCanvas.showingResult);
            for (int i = 0; i < TopTrumpsCanvas.playerIcons.length; i++) {
                TopTrumpsCanvas.playerIcons[i].setVisible(false);
            }
            TopTrumpsCanvas.statItems[5].setVisible(false);
            TopTrumpsCanvas.statItems[6].setVisible(TopTrumpsCanvas.pot[30] > 0 && !TopTrumpsCanvas.showingResult && !TopTrumpsCanvas.gameOver);
            TopTrumpsCanvas.statItems[4].setVisible(!TopTrumpsCanvas.statItems[6].isVisible());
            compose(19, 0, 0, TopTrumpsCanvas.roundNumber - (TopTrumpsCanvas.gameOver ? 1 : 0));
            for (int seat = 0; seat < 4; seat++) {
                int name = TopTrumpsCanvas.playMode == 1 ? TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 150 + seat) : TextRenderer.getIndexedAddress(256, 32 + seat);
                compose(46 + seat, name, 0, TopTrumpsCanvas.pileSizes[seat]);
                TopTrumpsCanvas.cardItems[seat].setVisible(seat < seats);
                TopTrumpsCanvas.cardLabels[seat].setTextKey(256, 46 + seat);
                TopTrumpsCanvas.cardLabels[seat].setFontId(TopTrumpsCanvas.itemId(2, false));
                TopTrumpsCanvas.cardBackFocus[seat].setFrame(seat == TopTrumpsCanvas.turnIndex ? 0 : 1);
                TopTrumpsCanvas.cardBackItems[seat].setVisible(seat == TopTrumpsCanvas.shownSeat);
            }
            // The status line: whose turn, the round's result or the game's winner.
            int status = 91;
            int name = TextRenderer.getIndexedAddress(256, 32 + TopTrumpsCanvas.turnIndex);
            if (TopTrumpsCanvas.gameOver) {
                status = TopTrumpsCanvas.playMode == 1 || TopTrumpsCanvas.winnerIndex < 0 ? 92 : 156;
                name = TextRenderer.getIndexedAddress(256, 32 + TopTrumpsCanvas.winnerIndex);
            } else if (TopTrumpsCanvas.showingResult) {
                int winner = roundWinner(chosen);
                status = winner < 0 ? 154 : TopTrumpsCanvas.playMode != 1 ? 155 : winner == 0 ? 152 : 153;
                name = TextRenderer.getIndexedAddress(256, 32 + winner);
            } else if (TopTrumpsCanvas.playMode != 1) {
                status = 157;
            }
            if (TopTrumpsCanvas.playMode == 1 || status == 154 || status == 92) {
                name = 0;
            }
            compose(50, name, TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, status), -1);
            TopTrumpsCanvas.statItems[4].setTextKey(256, 50);
            // The card of the seat shown: picture, name, text and its four values.
            TopTrumpsCanvas.cardFocus.setFrame(card);
            TopTrumpsCanvas.cardNameItem.setTextKey(TopTrumpsCanvas.cardNameTable, 1 + card);
            TopTrumpsCanvas.cardTextItem.setTextKey(TopTrumpsCanvas.cardTextTable, 7 + card);
            for (int i = 0; i < 4; i++) {
                TopTrumpsCanvas.statValueItems[i].setTextKey(TopTrumpsCanvas.cardValueTable, card * 4 + 1 + i);
            }
            TopTrumpsCanvas.statusBar.setVisible(menu == 0);
            TopTrumpsCanvas.gameMenuPanel.setVisible(menu == 1);
            TopTrumpsCanvas.quitPanel.setVisible(menu == 2);
            TopTrumpsCanvas.gameMenuLines[1].setTextKey(TopTrumpsCanvas.textTable, TopTrumpsCanvas.soundOn ? 29 : 30);
        }
        if (TopTrumpsCanvas.gameType == 2) {
            TopTrumpsCanvas.formatTime(left > 0 ? left : 1);
            TopTrumpsCanvas.writeString(TopTrumpsCanvas.timeBuffer, 51);
            TopTrumpsCanvas.clockText.invalidate();
        }
        TopTrumpsCanvas.mainMenu.paint(g);
        if (menu == 0) {
            TopTrumpsCanvas.drawStatLines(g);
        }
        MenuWidget item = menu == 1 ? TopTrumpsCanvas.gameMenuLines[menuCursor] : menu == 2 ? TopTrumpsCanvas.quitLines[menuCursor] : TopTrumpsCanvas.statRows[TopTrumpsCanvas.screenState];
        if (!TopTrumpsCanvas.gameOver && (menu != 0 || TopTrumpsCanvas.showingResult || localLeads())) {
            TopTrumpsCanvas.fillRect(g, 0, item.getPosY(), TopTrumpsCanvas.screenWidth, item.getTotalHeight());
            item.paint(g);
        }
    }

    public final void onHide() {
        // The next key after the application comes back only closes the paused panel.
        TopTrumpsCanvas.pausePanelShown = true;
        SoundManager.stopCurrent();
    }

    public final void onShow() {
        SoundManager.stopCurrent();
    }

    /**
     * A lost link (events 1 and 102) ends a Bluetooth game before its end with GameScreen2's banner.
     */
    public final void setPosition(int key, int option) {
        if ((key == 1 || key == 102) && !TopTrumpsCanvas.gameOver) {
            leave(7);
            if (key == 1) {
                GameScreen2.getInstance().setPosition(key, option);
            } else {
                TopTrumpsCanvas.setBanner(169, 999);
                TopTrumpsCanvas.hasBanner = true;
            }
        }
    }
}
