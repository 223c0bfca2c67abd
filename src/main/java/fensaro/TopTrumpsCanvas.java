/*
 * Holds the shared static state of a card game on a MIDP canvas and the helpers that store scores,
 * build screens, play sounds and draw overlays. Screen size, widget handles, game counters and
 * score tables live in public static fields that other classes read and write. loadRecords opens
 * or creates a versioned record store; saveOrLoadScores then maps the deck type and level to
 * record ids and copies scores into numbered text slots of string table 256 through writeString.
 * buildMainScreen and buildAboutScreen each build a MenuWidget tree and finish with buildLayout,
 * whose card widgets drawCardPanel later shows, hides and paints. playNextSound must run before
 * playSound, which indexes soundHandles.
 */
package fensaro;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.RecordStorage;
import fensaro.mengine.SoundManager;
import fensaro.mengine.TextRenderer;
import fensaro.mengine.menu.MenuWidget;
import fensaro.mengine.menu.TextMenu;
import fensaro.mengine.multiplayer.MultiplayerConnection;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member is static, so each screen and helper works on this single shared state rather than
 * on an instance.
 */
public final class TopTrumpsCanvas extends GameBase {
    /**
     * Both build methods reset this to 0 before they build their tree.
     */
    public static int screenState = 0;
    public static byte[] scratchBuffer;
    /**
     * Stays null until loadRecords holds a store whose record 0 holds 21; it is set back to null
     * whenever opening or creating fails.
     */
    public static RecordStorage recordStore = null;
    /**
     * The layout sizes many margins as percentages of screenWidth and screenHeight, so these must
     * be set before either build method runs.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int centerX = 0;
    /**
     * Vertical anchor for the banner lines and the paused panel text.
     */
    public static int panelY = 0;
    public static int screenId = 0;
    public static int cursorIndex = 0;
    /**
     * gameType and level together pick one of six score tables in saveOrLoadScores; resetScores
     * leaves them changed.
     */
    public static int gameType = 0;
    public static int playMode = 0;
    public static int level = 0;
    public static int itemGap = 0;
    public static int labelX = 0;
    public static int fontHeight = 0;
    public static int separatorY = 0;
    public static int playerCount = 0;
    /**
     * The table ids here are passed as the third argument of createMenuItem and to
     * getIndexedAddress to find strings.
     */
    public static int textTable = 0;
    public static int cardTextTable = 0;
    public static int cardValueTable = 0;
    public static int cardNameTable = 0;
    /**
     * Picks the card frame through cardOrder and the first value text id, selectedCard * 4 + 1, in
     * buildMainScreen.
     */
    public static int selectedCard = 0;
    public static int shownSeat = 0;
    public static boolean soundOn = true;
    public static byte[] timeBuffer = new byte[5];
    /**
     * Cleared before each score is written in decimal by readScores.
     */
    public static byte[] valueBuffer = new byte[6];
    /**
     * Holds one round count; readScores clears its second byte for counts below 10.
     */
    public static byte[] shortBuffer = new byte[2];
    /**
     * Ten four-byte names packed back to back, the layout of a name record.
     */
    public static byte[] highScoreNameBuffer = new byte[40];
    public static byte[] intBuffer = new byte[4];
    public static final byte[] dashes = new byte[]{45, 45, 45, 45};
    public static byte[] zeroByte = new byte[]{0};
    public static byte[] emptyBytes = new byte[]{0};
    public static byte[] spaces = new byte[]{32, 32, 32, 32};
    /**
     * Ten entries per score table: names, scores and round counts share the same index.
     */
    public static byte[][] highScoreNames = new byte[10][4];
    public static int[] highScores = new int[10];
    public static int[] highScoreRounds = new int[10];
    public static int newScoreRank = -1;
    public static MenuWidget mainMenu;
    public static MenuWidget backMenu;
    public static MenuWidget pauseMenu;
    public static MenuWidget optionsMenu;
    public static MenuWidget statusBar;
    public static MenuWidget leftButton;
    public static MenuWidget rightButton;
    public static MenuWidget clockFrame;
    public static MenuWidget clockText;
    public static MenuWidget[] cardItems = new MenuWidget[4];
    public static MenuWidget[] cardLabels = new MenuWidget[4];
    public static MenuWidget[] playerValueItems = new MenuWidget[3];
    public static MenuWidget[] playerIcons = new MenuWidget[3];
    public static AnimatedSprite[] playerStyles = new AnimatedSprite[3];
    public static MenuWidget[] cardBackItems = new MenuWidget[4];
    public static AnimatedSprite[] cardBackFocus = new AnimatedSprite[4];
    public static AnimatedSprite[] cardLabelFocus = new AnimatedSprite[4];
    public static MenuWidget[] handItems = new MenuWidget[4];
    public static MenuWidget[] statRows = new MenuWidget[4];
    public static MenuWidget[] handSlots = new MenuWidget[4];
    public static MenuWidget[] statValueItems = new MenuWidget[4];
    public static MenuWidget[] statItems = new MenuWidget[7];
    public static MenuWidget helpItem;
    public static MenuWidget gameMenuPanel;
    public static MenuWidget aboutPanel;
    public static MenuWidget aboutMenu;
    public static MenuWidget quitPanel;
    public static MenuWidget timerItem;
    public static MenuWidget topRow;
    public static MenuWidget topRowValue;
    public static MenuWidget tempItem;
    public static MenuWidget[] gameMenuLines = new MenuWidget[3];
    public static MenuWidget[] quitLines = new MenuWidget[2];
    public static MenuWidget[] aboutLines = new MenuWidget[2];
    public static MenuWidget cardNameItem;
    public static MenuWidget cardTextItem;
    public static int[] cardOrder = new int[30];
    public static GameScreen gameScreen;
    public static GameScreen2 menuScreen = null;
    public static boolean screenReady = false;
    public static boolean mainMenuBuilt = false;
    public static MenuWidget cardFaceItem;
    public static MenuWidget bigNumberItem;
    public static MenuWidget cardBackItem;
    public static AnimatedSprite cardFaceFocus;
    public static AnimatedSprite cardBackFocus2;
    public static int[][] cardStats = new int[5][30];
    public static int[] pileSizes = new int[5];
    public static int[] roundsWon = new int[5];
    public static int[] pot = new int[31];
    public static int roundNumber = 0;
    public static boolean gameOver = false;
    public static int winnerIndex = -1;
    public static int difficulty = 1;
    public static boolean firstRun = false;
    public static int lastCard = -1;
    public static int turnIndex = 0;
    public static int[][] cardValues = new int[10][4];
    public static int[][] cardAttributes = new int[4][3];
    public static boolean[] playerDone = new boolean[4];
    public static boolean[] cpuDone = new boolean[4];
    public static boolean showingResult = false;
    public static boolean waiting = false;
    public static int connectionMode = 0;
    public static boolean networkPending = false;
    public static MultiplayerConnection multiplayerSession;
    /**
     * One byte larger than MultiplayerConnection.largeBufferSize.
     */
    public static byte[] sessionBuffer = new byte[MultiplayerConnection.largeBufferSize + 1];
    public static int sendCounter = 0;
    public static int receiveCounter = 0;
    public static int sessionState = 0;
    /**
     * Null until the first playNextSound call allocates six handles.
     */
    public static int[] soundHandles;
    /**
     * Reaches 7 once every sound is registered; playNextSound then returns true.
     */
    public static int soundsLoaded = 0;
    public static SoundManager audioHandler;
    /**
     * While set, drawPausePanel draws, drawCardPanel hides the card back, and toggleSound skips
     * the intro sound.
     */
    public static boolean pausePanelShown = false;
    public static MenuWidget exitItem;
    public static MenuWidget[] aboutButtons = new MenuWidget[2];
    public static int buttonCount = 2;
    public static MenuWidget playItem;
    public static int bannerTop = 0;
    public static int bannerBottom = 0;
    public static int bannerMiddle = 0;
    public static int bannerSpare = 0;
    public static boolean hasBanner = false;
    public static AnimatedSprite cardFocus;
    public static boolean rebuildLevelMenu = false;
    public static boolean showingBanner = false;
    /**
     * These six fields are rewritten on every drawBannerText call with the last string addresses
     * and their measured widths.
     */
    private static int lastTopText = -1;
    private static int lastBottomText = -1;
    private static int lastMidText = -1;
    private static int topWidth = -1;
    private static int bottomWidth = -1;
    private static int midWidth = -1;
    public static boolean selectionMode = false;
    public static boolean selectionDone = false;
    /**
     * Three bytes for the number shown in string slot 56 of table 256.
     */
    public static byte[] cardCodes = new byte[3];
    public static boolean screenEntered = false;
    public static int renderedScreen = 0;
    public static boolean musicLooping = false;

    /**
     * The third argument carries a string table id in every call here; when it is 0 the simple
     * form is used instead. The result is also left in tempItem, which the next call overwrites.
     */
    public static MenuWidget createMenuItem(MenuWidget parent, int textId, int width, int fontId) {
        if (width != 0) {
            tempItem = MenuWidget.createTextFromTable(parent, textId, width);
        } else {
            tempItem = MenuWidget.createTextSimple(parent, textId);
        }
        tempItem.setFontId(fontId);
        return tempItem;
    }

    /**
     * Returns whether a store is open afterwards. With create false and no valid store, it returns
     * false and leaves nothing written.
     */
    public static boolean loadRecords(boolean create) {
        // An existing store is reused as is; only a fresh open checks the version.
        if (recordStore == null) {
            recordStore = RecordStorage.open("TopTrumps", false);
            // Opened without create, so a missing store gives a closed handle that is dropped
            // here.
            if (!recordStore.isOpen()) {
                recordStore = null;
            } else if (recordStore.readInt(0) != 21) {
                // Stored data has another format version: drop it
                if (recordStore.isOpen()) {
                    recordStore.close();
                }

                RecordStorage.delete("TopTrumps");
                recordStore = null;
            }
        }

        // Creation order: records first, then sound setting, version and default scores, so every
        // record id exists before it is written.
        if (recordStore == null && create) {
            try {
                recordStore = RecordStorage.open("TopTrumps", true);
                initRecords();
                saveSoundSetting();
                writeVersion();
                resetScores();
            } catch (RecordStoreException firstError) {
                // One retry with the same steps, on a store opened afresh. If it fails again the
                // store is closed and stays null, and the method returns false.
                if (recordStore.isOpen()) {
                    recordStore.close();
                }
                try {
                    recordStore = RecordStorage.open("TopTrumps", true);
                    initRecords();
                    saveSoundSetting();
                    writeVersion();
                    resetScores();
                } catch (RecordStoreException secondError) {
                    if (recordStore.isOpen()) {
                        recordStore.close();
                    }
                    recordStore = null;
                }
            }
        }

        // Runs for both a reused and a new store, so SoundManager.enabled always follows the
        // stored setting; the version read result is not kept.
        if (recordStore != null) {
            loadSoundSetting();
            readVersion();
        }
        if (recordStore != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls appendIfLast for ids 0 to 16, the ids this class uses: 0 version, 1 sound, 2 to 7
     * names and scores of deck type 1, 8 to 16 names, scores and counts of deck type 2.
     */
    private static void initRecords() throws RecordStoreException {
        for(int index = 0; index < 17; ++index) {
            recordStore.appendIfLast(index);
        }

    }

    /**
     * Fills all ten entries with "----", scores 20 down to 11 and count 1, then saves that into
     * each of the six tables. It leaves gameType at 2 and level at 3.
     */
    private static void resetScores() {
        // Scores fall from 20 to 11, highest first, and each name is the four dashes.
        for(int index = 0; index < 10; ++index) {
            TextRenderer.copyBytes(dashes, 0, dashes.length, highScoreNames[index], 0);
            highScores[index] = 20 - index;
            highScoreRounds[index] = 1;
        }

        // Tables 0 to 2 are deck type 1 at levels 1 to 3 and tables 3 to 5 deck type 2 at levels 1
        // to 3; for example table 4 gives gameType 2 and level 2.
        for(int table = 0; table < 6; ++table) {
            if(table < 3) {
                gameType = 1;
            } else {
                gameType = 2;
            }

            if(table != 0 && table != 3) {
                if(table != 1 && table != 4) {
                    level = 3;
                } else {
                    level = 2;
                }
            } else {
                level = 1;
            }

            saveOrLoadScores(true);
        }

    }

    private static void writeVersion() {
        recordStore.writeInt(0, 21);
    }

    private static int readVersion() {
        return recordStore.readInt(0);
    }

    public static void saveSoundSetting() {
        recordStore.writeBoolean(1, soundOn);
    }

    private static void loadSoundSetting() {
        soundOn = recordStore.readBoolean(1);
        SoundManager.enabled = soundOn;
    }

    /**
     * Picks the record ids for the table chosen by gameType (1 or 2) and level (1 to 3), then
     * writes or reads it. For example, gameType 2 and level 3 give names 10, scores 13 and
     * counts 16.
     */
    public static void saveOrLoadScores(boolean save) {
        int nameSlot;
        int scoreSlot;
        int countSlot;

        // Record ids for the current deck type and slot; deck type 1 keeps no counts
        if (gameType == 1) {
            nameSlot = 2 + level - 1;
            scoreSlot = 5 + level - 1;
            countSlot = -1;
        } else {
            nameSlot = 8 + level - 1;
            scoreSlot = 11 + level - 1;
            countSlot = 14 + level - 1;
        }

        // A save returns at once; only a load also refreshes the text slots shown on screen.
        if (save) {
            writeScores(nameSlot, scoreSlot, countSlot);
            return;
        }
        readScores(nameSlot, scoreSlot, countSlot);
    }

    /**
     * Writes 40 name bytes and all ten scores; round counts only when countSlot is not -1, that is
     * for deck type 2.
     */
    private static void writeScores(int nameSlot, int scoreSlot, int countSlot) {
        for(int index = 0; index < 10; ++index) {
            TextRenderer.copyBytes(highScoreNames[index], 0, 4, highScoreNameBuffer, index * 4);
        }

        recordStore.writeBytes(nameSlot, highScoreNameBuffer, 0, 40);
        recordStore.writeInts(scoreSlot, highScores, highScores.length);
        if(countSlot != -1) {
            recordStore.writeInts(countSlot, highScoreRounds, highScoreRounds.length);
        }

    }

    /**
     * Reverses writeScores, then fills string table 256: names in slots 74 to 83, scores in 84 to
     * 93 and, for deck type 2, counts in 94 to 103.
     */
    private static void readScores(int nameSlot, int scoreSlot, int countSlot) {
        recordStore.readBytes(nameSlot, highScoreNameBuffer);

        for(int index = 0; index < 10; ++index) {
            TextRenderer.copyBytes(highScoreNameBuffer, index * 4, 4, highScoreNames[index], 0);
        }

        recordStore.readInts(scoreSlot, highScores);
        if(countSlot != -1) {
            recordStore.readInts(countSlot, highScoreRounds);
        }

        // For entry 3 with score 17, slot 77 gets its name and slot 87 the digits of 17; clearing
        // valueBuffer first makes any bytes after the digits zero instead of leftovers from a
        // longer score.
        for(int index = 0; index < 10; ++index) {
            for(int pos = 0; pos < valueBuffer.length; ++pos) {
                valueBuffer[pos] = 0;
            }

            TextRenderer.writeDecimal(highScores[index], valueBuffer, 0);
            writeString(highScoreNames[index], 74 + index);
            writeString(valueBuffer, 84 + index);
            if(countSlot != -1) {
                TextRenderer.writeDecimal(highScoreRounds[index], shortBuffer, 0);
                // A count of 7 fills only byte 0, so byte 1 is zeroed to drop a second digit left
                // by an earlier two-digit count.
                if(highScoreRounds[index] < 10) {
                    shortBuffer[1] = 0;
                }

                writeString(shortBuffer, 94 + index);
            }
        }

    }

    /**
     * Writes minutes, separator byte 58 and two-digit seconds into timeBuffer; for zero or
     * negative millis the buffer is left as it was.
     */
    public static void formatTime(long millis) {
        if(millis > 0L) {
            // For 125000 ms: minutes 2, seconds (125000 - 120000) / 1000 = 5.
            int minutes = (int)(millis / 60000L);
            int seconds = (int)((millis - minutes * 60 * 1000) / 1000L);
            int pos = 0;

            TextRenderer.writeDecimal(minutes, timeBuffer, 0);
            ++pos;
            // With one minute digit the separator goes at byte 1 and byte 4 is cleared; with two
            // it goes at byte 2 and seconds fill bytes 3 and 4.
            if(minutes > 9) {
                ++pos;
            } else {
                timeBuffer[4] = 0;
            }

            timeBuffer[pos] = 58;
            ++pos;
            // Seconds below 10 get padding byte 48 first, so 5 seconds takes two bytes like 35
            // does.
            if(seconds < 10) {
                timeBuffer[pos] = 48;
                ++pos;
                TextRenderer.writeDecimal(seconds, timeBuffer, pos);
            } else {
                TextRenderer.writeDecimal(seconds, timeBuffer, pos);
            }
        }

    }

    /**
     * Copies the whole array into slot index of string table 256, cut to the slot size.
     */
    public static void writeString(byte[] text, int index) {
        writeStringBounded(text, 256, index, 0, text.length);
    }

    /**
     * maxLength is an end position in text, not a count, because the loop in writeStringBounded
     * starts at start and stops before it.
     */
    public static void writeStringAt(byte[] text, int index, int start, int maxLength) {
        writeStringBounded(text, 256, index, start, maxLength);
    }

    /**
     * A slot's room is the distance to the next slot's address less one byte kept for the closing
     * zero. For a slot at 100 with the next at 105, room is 4: a six-byte text writes bytes 0 to 3
     * and a zero at 104. Bytes before start are left unchanged.
     */
    public static void writeStringBounded(byte[] text, int table, int index, int start, int maxLength) {
        int address = TextRenderer.getIndexedAddress(table, index);
        int min = Math.min(maxLength, TextRenderer.getIndexedAddress(table, index + 1) - 1 - address);

        for (int pos = start; pos < min; pos++) {
            TextRenderer.setByte(address + pos, text[pos]);
        }

        TextRenderer.setByte(address + min, (byte) 0);
    }

    /**
     * Compares length bytes from both offsets and stops at the first difference; a zero length
     * matches without reading either array.
     */
    public static final boolean regionMatches(byte[] left, int leftOffset, byte[] right, int rightOffset, int length) {
        if(length == 0) {
            return true;
        } else {
            int index;
            for(index = 0; index < length && left[index + leftOffset] == right[index + rightOffset]; ++index) {
                ;
            }

            if(index >= length) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Maps an index and flag to an id: itemId(3, false) is 6 and itemId(1, true) is 3; every call
     * here passes false and uses the result as a font id.
     */
    public static int itemId(int index, boolean flag) {
        return 2 * index + (flag?1:0);
    }

    /**
     * 999 marks a text slot as unused. drawBannerText skips the bottom line when bannerBottom is
     * 999.
     */
    public static void setBanner(int top, int bottom) {
        bannerTop = top;
        bannerBottom = bottom;
        bannerMiddle = 999;
        bannerSpare = 999;
    }

    /**
     * drawBannerText overwrites bannerMiddle with 163 before reading it.
     */
    public static void setBannerWithMiddle(int top, int bottom, int middle) {
        bannerTop = top;
        bannerBottom = bottom;
        bannerMiddle = middle;
        bannerSpare = 999;
    }

    /**
     * Only the top line and the fixed middle line are drawn for this banner.
     */
    public static void setBannerTopOnly(int top) {
        bannerTop = top;
        bannerBottom = 999;
        bannerMiddle = 999;
        bannerSpare = 999;
    }

    /**
     * Adds, under root, a filler above a row of three columns: card face sprite on the left, the
     * big number text from slot 56 in the stretched centre, and the card back sprite on the right.
     * All three start hidden until drawCardPanel shows them. Each build method calls this last, so
     * these static handles point at the most recently built screen.
     */
    public static void buildLayout(MenuWidget root) {
        MenuWidget content;
        (content = MenuWidget.createColumn(root)).setStretch(1);
        MenuWidget header;
        (header = MenuWidget.createFiller(content)).setStretch(1);
        MenuWidget topCell;
        MenuWidget leftCell = MenuWidget.createColumn(topCell = MenuWidget.createRow(content));
        MenuWidget centerCell = MenuWidget.createColumn(topCell);
        MenuWidget rightCell = MenuWidget.createColumn(topCell);
        centerCell.setStretch(1);
        cardFaceFocus = new AnimatedSprite(16);
        cardFaceItem = MenuWidget.createCustom(leftCell, cardFaceFocus);
        cardFaceFocus.setFrame(0);
        // Slot 56 gets the digits of 999 so the number item has text to measure from the start.
        TextRenderer.writeDecimal(999, cardCodes, 0);
        writeString(cardCodes, 56);
        MenuWidget numberRow;
        (numberRow = MenuWidget.createRow(centerCell)).setStretch(1);
        bigNumberItem = createMenuItem(numberRow, 56, 256, itemId(1, false));
        bigNumberItem.setGravity(36);
        cardBackFocus2 = new AnimatedSprite(16);
        cardBackItem = MenuWidget.createCustom(rightCell, cardBackFocus2);
        cardBackFocus2.setFrame(0);
        cardFaceItem.setVisible(false);
        bigNumberItem.setVisible(false);
        cardBackItem.setVisible(false);
    }

    /**
     * Shows face and back frames 0 to 8 when asked. The value 999 for an index or the number hides
     * that part, and a negative number is treated as 999. While the paused panel shows, the back is
     * always hidden, and the face is forced visible until the selection is done.
     */
    public static void drawCardPanel(Graphics graphics, int faceIndex, int backIndex, int number) {
        if(number < 0) {
            number = 999;
        }

        // Only frames 0 to 8 are matched; any other index besides 999 changes nothing and keeps
        // the previous visibility.
        for(int frame = 0; frame < 9; ++frame) {
            if(faceIndex == frame) {
                cardFaceFocus.setFrame(frame);
                cardFaceItem.setVisible(true);
            }

            if(backIndex == frame) {
                cardBackFocus2.setFrame(frame);
                cardBackItem.setVisible(true);
            }
        }

        // Only the face is hidden here for 999; a back index of 999 is handled by not painting it
        // below.
        if(faceIndex == 999) {
            cardFaceItem.setVisible(false);
        }

        if(showingBanner && hasBanner) {
            cardBackItem.setVisible(false);
        }

        if(pausePanelShown) {
            cardBackItem.setVisible(false);
            if(!selectionDone) {
                cardFaceItem.setVisible(true);
            }
        }

        if(number == 999) {
            bigNumberItem.setVisible(false);
        } else {
            // For number 7 the digit lands in byte 0 and bytes 1 and 2 stay zero, so no digits
            // from an earlier 123 remain in slot 56.
            cardCodes[0] = 0;
            cardCodes[1] = 0;
            cardCodes[2] = 0;
            TextRenderer.writeDecimal(number, cardCodes, 0);
            writeString(cardCodes, 56);
            bigNumberItem.setTextKey(256, 56);
            graphics.setColor(0);
            // The box hugs the number at the bottom centre. With screen 240 by 320, centerX 120
            // and a 30 by 20 item: x = 120 - 15 - 3 = 102, y = 320 - 20 - 2 = 298, width 30 + 4 =
            // 34, and the height of 320 runs past the bottom edge.
            graphics.fillRect(centerX - bigNumberItem.getTotalWidth() / 2 - 1 * screenHeight / 100, screenHeight - bigNumberItem.getTotalHeight() - 1 * screenWidth / 100, bigNumberItem.getTotalWidth() + 2 * screenWidth / 100, screenHeight);
            graphics.setColor(11183211);
            graphics.drawRect(centerX - bigNumberItem.getTotalWidth() / 2 - 1 * screenHeight / 100, screenHeight - bigNumberItem.getTotalHeight() - 1 * screenWidth / 100, bigNumberItem.getTotalWidth() + 2 * screenWidth / 100, screenHeight);
            bigNumberItem.setVisible(true);
        }

        // The parts are painted here directly rather than through the widget tree, each only when
        // its value is not 999.
        if(number != 999) {
            bigNumberItem.paint(graphics);
        }

        if(faceIndex != 999) {
            cardFaceItem.paint(graphics);
        }

        if(backIndex != 999) {
            cardBackItem.paint(graphics);
        }

    }

    /**
     * The root stack holds a background sprite, the four-card header, a top row with time text,
     * the options row of buttons, the status column with stats, then hidden help, game menu and
     * quit panels, and finally the buildLayout widgets. cardFocus must already hold a sprite,
     * because its frame is set from cardOrder[selectedCard] here.
     */
    public static void buildMainScreen() {
        screenState = 0;
        mainMenu = MenuWidget.createRoot(0, 0, screenWidth, screenHeight);
        MenuWidget content;
        (content = MenuWidget.createStack(mainMenu)).setStretch(1);
        AnimatedSprite contentFrame = new AnimatedSprite(8);
        MenuWidget.createCustom(content, contentFrame);
        contentFrame.setFrame(0);
        MenuWidget header;
        (header = MenuWidget.createColumn(content)).setStretch(1);
        topRow = MenuWidget.createColumn(content);
        MenuWidget topCell;
        MenuWidget timeCell;
        (timeCell = createMenuItem(topCell = MenuWidget.createRow(topRow), 79, textTable, itemId(3, false))).setMarginLeft(7 * screenWidth / 10);
        timeCell.setMarginRight(2 * screenWidth / 100);
        topRowValue = createMenuItem(topCell, 19, 256, itemId(3, false));
        topRowValue.setMarginRight(2 * screenWidth / 100);
        MenuWidget.createFiller(topRow);
        MenuWidget cardsRow;
        (cardsRow = MenuWidget.createRow(header)).setStretch(1);
        cardItems[0] = MenuWidget.createStack(cardsRow);
        cardItems[1] = MenuWidget.createStack(cardsRow);
        cardItems[2] = MenuWidget.createStack(cardsRow);
        cardItems[3] = MenuWidget.createStack(cardsRow);

        // Four stacks, each with a type 12 sprite; the first card shows frame 0 and the other
        // three frame 1.
        for (int index = 0; index < handItems.length; index++) {
            cardBackFocus[index] = new AnimatedSprite(12);
            handItems[index] = MenuWidget.createCustom(cardItems[index], cardBackFocus[index]);
            if (index == 0) {
                cardBackFocus[index].setFrame(0);
            } else {
                cardBackFocus[index].setFrame(1);
            }
        }

        // Only the fourth margin is nonzero: screenHeight less 12 percent of it, for example 320 -
        // 38 = 282.
        cardsRow.setMargins(0 * screenWidth / 100, 0 * screenWidth / 100, 0 * screenHeight / 100, screenHeight - 12 * screenHeight / 100);

        for (int index = 0; index < cardLabels.length; index++) {
            cardLabels[index] = createMenuItem(cardItems[index], 14, 256, itemId(1, false));
            cardLabelFocus[index] = new AnimatedSprite(15);
            cardBackItems[index] = MenuWidget.createCustom(cardItems[index], cardLabelFocus[index]);
            cardLabelFocus[index].setFrame(0);
        }

        MenuWidget.createFiller(header).setStretch(1);
        pauseMenu = MenuWidget.createColumn(content);
        pauseMenu.setStretch(1);
        optionsMenu = MenuWidget.createRow(pauseMenu);
        optionsMenu.setStretch(1);
        AnimatedSprite leftFrame;
        (leftFrame = new AnimatedSprite(10)).setFrame(0);
        leftButton = MenuWidget.createCustom(optionsMenu, leftFrame);
        leftButton.setMargins(0 * screenWidth / 100, 2 * screenWidth / 100, 0 * screenHeight / 100, 0 * screenHeight / 100);
        AnimatedSprite backFrame = new AnimatedSprite(9);
        backMenu = MenuWidget.createCustom(optionsMenu, backFrame);
        backFrame.setFrame(0);
        // backMenu's position and width later place the separator lines in drawStatLines.
        backMenu.setMargins(0 * screenWidth / 100, 0 * screenWidth / 100, 17 * screenHeight / 100, 2 * screenHeight / 100);
        AnimatedSprite rightFrame;
        (rightFrame = new AnimatedSprite(10)).setFrame(1);
        rightButton = MenuWidget.createCustom(optionsMenu, rightFrame);
        statusBar = MenuWidget.createColumn(content);
        pauseMenu.setStretch(1);
        statusBar.setMarginRight(0);
        MenuWidget.createFiller(statusBar);
        MenuWidget statusIcons;
        (statusIcons = MenuWidget.createRow(statusBar)).setStretch(1);
        // labels[0] and labels[2] share one row and labels[1] sits below them, so player icon
        // frames follow that placement.
        MenuWidget[] labels = new MenuWidget[3];
        MenuWidget statusLabels;
        timerItem = createMenuItem(statusLabels = MenuWidget.createColumn(statusIcons), 22, textTable, itemId(2, false));
        MenuWidget labelColumn = MenuWidget.createRow(statusLabels);
        labels[0] = MenuWidget.createStack(labelColumn);
        labels[0].setMarginRight(3 * screenHeight / 100);
        labels[2] = MenuWidget.createStack(labelColumn);
        labels[1] = MenuWidget.createStack(statusLabels);

        for (int index = 0; index < playerIcons.length; index++) {
            playerStyles[index] = new AnimatedSprite(14);
            playerIcons[index] = MenuWidget.createCustom(labels[index], playerStyles[index]);
            playerStyles[index].setFrame(index);
            AnimatedSprite valueFocus = new AnimatedSprite(15);
            playerValueItems[index] = MenuWidget.createCustom(labels[index], valueFocus);
            valueFocus.setFrame(0);
            // Each player has an icon showing frame equal to its index and a hidden value sprite.
            playerValueItems[index].setVisible(false);
        }

        cardFocus.setFrame(cardOrder[selectedCard]);
        MenuWidget.createCustom(statusIcons, cardFocus);
        AnimatedSprite titleFrame = new AnimatedSprite(13);
        MenuWidget titleGroup;
        clockFrame = MenuWidget.createCustom(titleGroup = MenuWidget.createStack(statusIcons), titleFrame);
        clockFrame.setMarginRight(2 * screenHeight / 100);
        titleFrame.setFrame(0);
        MenuWidget hiddenLabel;
        (hiddenLabel = createMenuItem(titleGroup, 93, textTable, itemId(2, false))).setVisible(false);
        // clockText shows slot 19 of table 256, the same slot as topRowValue, so both show the
        // same string.
        clockText = createMenuItem(titleGroup, 19, 256, itemId(2, false));
        clockText.setVisible(false);
        MenuWidget pipBase = MenuWidget.createStack(statusLabels);
        // statItems 4 to 6 are filled here and hidden; entries 0 to 3 are filled by the stat row
        // loop below.
        statItems[4] = createMenuItem(pipBase, 91, textTable, itemId(2, false));
        statItems[5] = createMenuItem(pipBase, 92, textTable, itemId(2, false));
        statItems[6] = createMenuItem(pipBase, 93, textTable, itemId(2, false));

        for (int index = 4; index < statItems.length; index++) {
            statItems[index].setVisible(false);
        }

        cardNameItem = createMenuItem(statusBar, 1, cardNameTable, itemId(2, false));
        cardNameItem.setMarginTop(7 * screenHeight / 100);
        cardTextItem = createMenuItem(statusBar, 7, cardTextTable, itemId(2, false));
        cardTextItem.setMarginBottom(1 * screenHeight / 100);

        for (int index = 0; index < handSlots.length; index++) {
            statRows[index] = MenuWidget.createRow(statusBar);
            statRows[index].setMarginTop(4 * screenHeight / 100);
            statItems[index] = MenuWidget.createTextFromTable(statRows[index], 1 + index, cardTextTable);
            MenuWidget.createFiller(statRows[index]);
            // Value ids start at selectedCard * 4 + 1; selectedCard 2 gives texts 9 to 12 of
            // cardValueTable for the four rows.
            statValueItems[index] = MenuWidget.createTextFromTable(statRows[index], selectedCard * 4 + 1 + index, cardValueTable);
            statValueItems[index].setMargins(0 * screenWidth / 100, 3 * screenWidth / 100, 0 * screenHeight / 100, 0 * screenHeight / 100);
            statItems[index].setMargins(2 * screenWidth / 100, 6 * screenWidth / 100, 0 * screenHeight / 100, 0 * screenHeight / 100);
            statValueItems[index].setFontId(itemId(2, false));
            statItems[index].setFontId(itemId(2, false));
        }

        AnimatedSprite helpFrame = new AnimatedSprite(17);
        helpItem = MenuWidget.createCustom(content, helpFrame);
        helpItem.setVisible(false);
        helpFrame.setFrame(0);
        gameMenuPanel = MenuWidget.createColumn(content);
        MenuWidget.createFiller(gameMenuPanel);
        createMenuItem(gameMenuPanel, 35, textTable, itemId(1, false));
        MenuWidget.createFiller(gameMenuPanel);
        gameMenuLines[0] = createMenuItem(gameMenuPanel, 34, textTable, itemId(3, false));
        gameMenuLines[1] = createMenuItem(gameMenuPanel, 29, textTable, itemId(3, false));
        gameMenuLines[2] = createMenuItem(gameMenuPanel, 33, textTable, itemId(3, false));
        MenuWidget.createFiller(gameMenuPanel);
        MenuWidget.createFiller(gameMenuPanel);
        gameMenuPanel.setVisible(false);
        quitPanel = MenuWidget.createColumn(content);
        MenuWidget.createFiller(quitPanel);
        createMenuItem(quitPanel, 35, textTable, itemId(1, false));
        MenuWidget.createFiller(quitPanel);
        createMenuItem(quitPanel, 40, textTable, itemId(3, false));
        quitLines[0] = createMenuItem(quitPanel, 41, textTable, itemId(3, false));
        quitLines[1] = createMenuItem(quitPanel, 42, textTable, itemId(3, false));
        MenuWidget.createFiller(quitPanel);
        MenuWidget.createFiller(quitPanel);
        quitPanel.setVisible(false);
        MenuWidget.createFiller(statusBar);
        buildLayout(content);
    }

    /**
     * Builds the about screen: root in exitItem, a scrolling TextMenu stored in
     * GameScreen2.activeMenu that holds text 130, two buttons with texts 41 and 42, and a hidden
     * panel with texts 35, 34 and 33, ending with buildLayout.
     */
    public static void buildAboutScreen() {
        screenState = 0;
        exitItem = MenuWidget.createRoot(0, 0, screenWidth, screenHeight);
        MenuWidget content;
        (content = MenuWidget.createStack(exitItem)).setStretch(1);
        AnimatedSprite frame = new AnimatedSprite(8);
        MenuWidget.createCustom(content, frame);
        frame.setFrame(0);
        aboutMenu = MenuWidget.createColumn(content);
        aboutMenu.setStretch(1);
        MenuWidget textArea;
        MenuWidget.createFiller(textArea = MenuWidget.createColumn(aboutMenu));
        textArea.setStretch(1);
        GameScreen2.activeMenu = (TextMenu) TextMenu.createItem(textArea);
        MenuWidget textRow;
        playItem = createMenuItem(textRow = MenuWidget.createColumn(GameScreen2.activeMenu), 130, textTable, itemId(1, false));
        // How far the text is wider than the screen
        GameScreen2.scrollOffset = TextRenderer.getStringWidthById(TextRenderer.getIndexedAddress(textTable, 130)) - (screenWidth - 4);
        playItem.setMargins(0 * screenWidth / 100, 0 * screenWidth / 100, 7 * screenHeight / 100, 5 * screenHeight / 100);

        for (int index = 0; index < aboutButtons.length; index++) {
            if (index == 0) {
                aboutButtons[index] = createMenuItem(textArea, 41, textTable, itemId(3, false));
            } else {
                aboutButtons[index] = createMenuItem(textArea, 42, textTable, itemId(3, false));
            }
        }

        aboutPanel = MenuWidget.createColumn(content);
        MenuWidget.createFiller(aboutPanel);
        createMenuItem(aboutPanel, 35, textTable, itemId(1, false));
        MenuWidget.createFiller(aboutPanel);
        aboutLines[0] = createMenuItem(aboutPanel, 34, textTable, itemId(3, false));
        aboutLines[1] = createMenuItem(aboutPanel, 33, textTable, itemId(3, false));
        MenuWidget.createFiller(aboutPanel);
        MenuWidget.createFiller(aboutPanel);
        aboutPanel.setVisible(false);
        MenuWidget.createFiller(aboutMenu);
        buildLayout(content);
    }

    /**
     * Changes only the running setting; saveSoundSetting must be called to keep it in the store.
     */
    public static void toggleSound() {
        if(soundOn) {
            SoundManager.disable();
            soundOn = false;
            SoundManager.stopCurrent();
        } else {
            SoundManager.enable();
            soundOn = true;
            // The intro sound is not replayed while the paused panel shows.
            if(!pausePanelShown) {
                // Needs soundHandles, so playNextSound must have run first.
                playSound(0);
            }
        }

    }

    /**
     * Meant to be called repeatedly. The first call allocates six handles set to -1 and registers
     * all six sounds in one pass, which takes soundsLoaded to 7, so every later call returns true.
     */
    public static boolean playNextSound() {
        if(soundHandles == null) {
            soundHandles = new int[6];

            for(int slot = 0; slot < 6; ++slot) {
                soundHandles[slot] = -1;
            }

            SoundManager.allocate(6);
            SoundManager.enable();
        }

        if(soundHandles != null) {
            if(soundsLoaded >= 7) {
                return true;
            }

            // The first call passes soundsLoaded 0; loadSounds registers every sound at once when
            // handle 0 is still -1.
            if(loadSounds(soundsLoaded)) {
                soundsLoaded = 7;
            }
        }

        return false;
    }

    /**
     * paths and durations are parallel arrays. The first four sounds are registered with second
     * argument 0, the last two with 7, each with its matching durations entry. Returns false when
     * the handle at index is already set.
     */
    private static boolean loadSounds(int index) {
        String[] paths = new String[]{"/s60_sound_intro", "/s60_sound_win", "/s60_sound_lose", "/s60_countdown", "/s60_selection", "/s60_card_turning"};
        int[] durations = new int[]{83000, 4000, 2000, 4000, 90, 450};
        if(soundHandles[index] == -1) {
            for(int slot = 0; slot < 4; ++slot) {
                soundHandles[slot] = SoundManager.register(paths[slot], 0, 1, durations[slot], true);
            }

            for(int slot = 4; slot < 6; ++slot) {
                soundHandles[slot] = SoundManager.register(paths[slot], 7, 1, durations[slot], true);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Indexes follow the paths in loadSounds: 0 intro, 1 win, 2 lose, 3 countdown, 4 selection, 5
     * card turning.
     */
    public static void playSound(int index) {
        SoundManager.play(soundHandles[index], 0);
    }

    /**
     * Draws a framed panel centred on centerX with up to three lines. The top line is text
     * bannerTop. The bottom line is text bannerBottom, shown only when it is not 999. The middle
     * line is always text 163, because bannerMiddle is set to 163 before it is read.
     */
    public static void drawBannerText(Graphics graphics) {
        // With hasBanner false nothing is drawn and showingBanner keeps its earlier value.
        if (hasBanner) {
            topWidth = 0;
            bottomWidth = 0;
            midWidth = 0;
            TextRenderer.selectFont(itemId(1, false));
            lastTopText = TextRenderer.getIndexedAddress(textTable, bannerTop);
            bannerMiddle = 163;
            lastMidText = TextRenderer.getIndexedAddress(textTable, bannerMiddle);
            topWidth = TextRenderer.getStringWidthById(lastTopText);
            if (bannerBottom != 999) {
                lastBottomText = TextRenderer.getIndexedAddress(textTable, bannerBottom);
                // The bottom line is measured in font 2 only when it is text 163; otherwise font 1
                // stays selected.
                if (bannerBottom == 163) {
                    TextRenderer.selectFont(itemId(2, false));
                }

                bottomWidth = TextRenderer.getStringWidthById(lastBottomText);
            }

            TextRenderer.selectFont(itemId(2, false));
            midWidth = TextRenderer.getStringWidthById(lastMidText);
            // This local fontHeight hides the static field of the same name.
            int fontHeight = TextRenderer.getFontHeight(itemId(1, false));
            // With screenHeight 320, panelY 200 and font height 16: top = 200 - 6 - 16 = 178 and
            // height = 12 + 320 - 200 - 89 = 43.
            int top = panelY - 2 * screenHeight / 100 - fontHeight;
            int height = 2 * (2 * screenHeight / 100) + screenHeight - panelY - top / 2;
            int left;
            int width;
            // Size the panel to the widest of the three lines
            if (topWidth < bottomWidth && bottomWidth > midWidth) {
                left = centerX - bottomWidth / 2 - 3 * screenHeight / 100;
                width = bottomWidth + 2 * (3 * screenHeight) / 100;
            } else if (topWidth < midWidth) {
                left = centerX - midWidth / 2 - 3 * screenHeight / 100;
                width = midWidth + 2 * (3 * screenHeight) / 100;
            } else {
                left = centerX - topWidth / 2 - 3 * screenHeight / 100;
                width = topWidth + 2 * (3 * screenHeight) / 100;
            }

            graphics.setColor(2367770);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(11183211);
            graphics.drawRect(left, top, width, height);
            TextRenderer.selectFont(itemId(1, false));
            TextRenderer.drawStringById(graphics, lastTopText, centerX - topWidth / 2, panelY - fontHeight / 2 - 1, 0);
            if (bannerBottom != 999) {
                TextRenderer.drawStringById(graphics, lastBottomText, centerX - bottomWidth / 2, panelY + fontHeight / 2 + 1, 0);
            }

            TextRenderer.selectFont(itemId(2, false));
            TextRenderer.drawStringById(graphics, lastMidText, centerX - midWidth / 2, panelY + 2 * fontHeight + 2, 0);
            // bannerMiddle was set to 163 above, so this test always passes and showingBanner
            // becomes true whenever a banner is drawn; drawCardPanel then hides the card back.
            if (bannerTop == 163 || bannerBottom == 163 || bannerMiddle == 163) {
                showingBanner = true;
                return;
            }

            showingBanner = false;
        }

    }

    /**
     * A separator line under each of the four stat rows of the card screen built by
     * buildMainScreen (the card viewer and the game).
     */
    public static void drawStatLines(Graphics graphics) {
        // Lines run from backMenu's x plus 3 to the absolute x of backMenu's width minus 10, at
        // the bottom edge of stat rows 0 to 3; buildMainScreen must have run first.
        for (int index = 0; index < 4; index++) {
            graphics.setColor(11183211);
            graphics.drawLine(backMenu.getPosX() + 3, statItems[index].getPosY() + statItems[index].getTotalHeight(), backMenu.getTotalWidth() - 10, statItems[index].getPosY() + statItems[index].getTotalHeight());
        }
    }

    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Always fills with the same fixed colour, whatever colour was set before.
     */
    public static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(9012334);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The paused panel, drawn only while pausePanelShown is set. It fills the whole screen and draws
     * the two lines from one string table at a third of panelY and at panelY plus a third.
     */
    public static void drawPausePanel(Graphics graphics, int font, int topIndex, int bottomFont, int bottomIndex, int table) {
        // Both font arguments go through itemId, so font 1 selects id 2. With panelY 210 the top
        // line is drawn at y 70 and the bottom at 280.
        if (pausePanelShown) {
            TextRenderer.selectFont(itemId(font, false));
            int topAddress;
            int topTextWidth = TextRenderer.getStringWidthById(topAddress = TextRenderer.getIndexedAddress(table, topIndex));
            fillScreen(graphics, 2367770);
            graphics.setColor(11183211);
            graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            TextRenderer.drawStringById(graphics, topAddress, centerX - topTextWidth / 2, panelY / 3, 0);
            TextRenderer.selectFont(itemId(bottomFont, false));
            int bottomAddress;
            int bottomTextWidth = TextRenderer.getStringWidthById(bottomAddress = TextRenderer.getIndexedAddress(table, bottomIndex));
            TextRenderer.drawStringById(graphics, bottomAddress, centerX - bottomTextWidth / 2, panelY + panelY / 3, 0);
        }

    }
}
