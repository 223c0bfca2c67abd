/*
 * Runs the game's front-end screens: the staged loading and splash sequence, language choice, main
 * menu, option and help lists, scrolling text pages, the high score table with name entry, the
 * card browser and the multiplayer name, host-list and lobby screens. render is called every frame
 * and switches on TopTrumpsCanvas.screenId. Each screen builds its widget tree when screenReady is
 * false and then paints it. onDirection and onAction turn input into key codes and pass them to
 * one handler per screen. A handler changes shared TopTrumpsCanvas fields, releases the old root
 * widget, builds the next one if needed and clears screenReady. setPosition reacts to multiplayer
 * session events, and reaching screen 36 hands control to GameScreen through setScreen.
 */
package fensaro;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.SoundManager;
import fensaro.mengine.TextRenderer;
import fensaro.mengine.menu.MenuWidget;
import fensaro.mengine.menu.TextMenu;
import fensaro.mengine.multiplayer.MultiplayerConnection;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 implements fensaro.mengine.GameScreen {
    /**
     * Root of the widget tree built by buildMenuScreen, shared by every screen drawn with
     * drawListScreen; handlers release it before building a different root so the old tree is not
     * kept alive.
     */
    MenuWidget rootPanel;
    /**
     * Root of the name entry panel built by buildPanelScreen; handleNetworkMenu releases and
     * rebuilds it for each player entered in playMode 4.
     */
    MenuWidget networkPanel;
    MenuWidget startPanel;
    MenuWidget screenWidthButton;
    MenuWidget roundPanel;
    /**
     * Root built by buildOptionScreen for the scrolling text pages; the back handlers of those
     * pages release it together with every widget in lineButtons.
     */
    MenuWidget cardPanel;
    /**
     * Root of the high score table built by buildSelectScreen and painted by drawNameScreen on
     * screens 9 and 37.
     */
    MenuWidget namePanel;
    /**
     * innerPanel, contentPanel, listPanel and headerItem are overwritten by every build method, so
     * after a build they point at the newest screen; draw methods that use headerItem rely on the
     * matching build having run last.
     */
    MenuWidget innerPanel;
    MenuWidget listPanel;
    MenuWidget headerItem;
    MenuWidget contentPanel;
    /**
     * Up to ten selectable entries of the current list; TopTrumpsCanvas.screenState indexes into
     * it and itemCount says how many are live. Different build methods fill it with widgets from
     * different roots, so its contents belong to whichever screen was built last.
     */
    private MenuWidget[] buttons = new MenuWidget[10];
    MenuWidget leftColumn;
    MenuWidget rightColumn;
    MenuWidget scrollBox;
    MenuWidget prevButton;
    MenuWidget nextButton;
    /**
     * Limits for the Y position of scrollBox, set by drawLoadScreen; the scroll handlers move the
     * text only while getY lies strictly inside them.
     */
    private int minScroll = 0;
    private int maxScroll = 0;
    /**
     * Both are heights: contentWidth is the visible height of scrollBox and lineWidth is the
     * summed height of all text lines. The text scrolls, and its arrows show, only when lineWidth
     * is greater than contentWidth.
     */
    private int contentWidth = 0;
    private int lineWidth = 0;
    /**
     * Start address of each line found by findLines, with lineCount entries in use out of a
     * capacity of 130; lineButtons holds the text widget made for each of those lines.
     */
    int[] lineStarts = new int[130];
    int lineCount = 0;
    MenuWidget[] lineButtons = new MenuWidget[130];
    MenuWidget levelList;
    MenuWidget upButton;
    MenuWidget downButton;
    /**
     * Scroll limits and sizes for levelList in the score table, set by buildSelectScreen:
     * levelContent is the visible list height and levelSpan the height of ten rows.
     */
    private int levelMin = 0;
    private int levelMax = 0;
    private int levelContent = 0;
    private int levelSpan = 0;
    /**
     * Hidden text item of one row's height; its total height is the row step used to centre and
     * scroll the score table.
     */
    MenuWidget sampleItem;
    MenuWidget footerPanel;
    MenuWidget resultRoot;
    /**
     * The name widget of each lobby row; entry 0 shows the local name from slot 32 and the others
     * are relabelled as remote names arrive.
     */
    MenuWidget[] playerRows = new MenuWidget[4];
    MenuWidget rowsPanel;
    MenuWidget countPanel;
    MenuWidget prevArrow;
    MenuWidget countList;
    MenuWidget nextArrow;
    /**
     * Ten markers shown one more per frame as a waiting animation on the host list and lobby
     * screens; blinkIndex counts how many are shown.
     */
    MenuWidget[] blinkItems = new MenuWidget[10];
    MenuWidget blinkBox;
    private int blinkIndex = 0;
    /**
     * Raw host records copied from the session's record names, one per found host, 31 bytes each,
     * of which 30 are copied.
     */
    byte[][] savedNames = new byte[10][31];
    /**
     * Time the current host search started. The value -1 means a found list is being held and the
     * 25-second timeout no longer applies; setPosition event 61 sets it to 0.
     */
    public long lastLoadTime = 0L;
    /**
     * Second widget of each host entry, highlighted and unhighlighted together with the matching
     * entry in buttons.
     */
    private MenuWidget[] backItems = new MenuWidget[10];
    private int itemCount = 0;
    /**
     * Text ids of the five language entries on screen 2, read from bank 256.
     */
    private static int[] menuSizeIds = new int[]{8, 9, 10, 11, 12};
    /**
     * Text ids of list entries, one array per list screen; drawListScreen takes the array's length
     * as itemCount, so each length must match the cases its handler accepts. Array names do not
     * follow the screens: exitMenuIds feeds screen 11 (six settings entries) and buildMenuScreen's
     * six placeholders.
     */
    private static int[] exitMenuIds = new int[]{69, 64, 65, 66, 67, 68};
    /**
     * Entries of the main menu, screen 7; entry 2 is rewritten by render with the text id for the
     * current sound state.
     */
    private static int[] helpMenuIds = new int[]{27, 28, 29, 31, 32, 33};
    /**
     * Screen 29 uses deckMenuIds (three entries), screen 32 networkMenuIds (two), screen 8
     * cardMenuIds (six), screen 10 difficultyIds (two) and screen 28 settingsMenuIds (four).
     */
    private static int[] deckMenuIds = new int[]{50, 51, 47};
    private static int[] networkMenuIds = new int[]{59, 60};
    private static int[] cardMenuIds = new int[]{72, 73, 74, 75, 76, 77};
    private static int[] difficultyIds = new int[]{41, 42};
    private static int[] settingsMenuIds = new int[]{46, 45, 63, 47};
    /**
     * Screen 27 uses roundMenuIds (three), screen 30 teamMenuIds (three, labels from bank 256),
     * screen 22 sortMenuIds (four) and screen 13 statIds (four).
     */
    private static int[] roundMenuIds = new int[]{54, 55, 56};
    private static int[] teamMenuIds = new int[]{20, 21, 22};
    private static int[] sortMenuIds = new int[]{19, 27, 28, 20};
    private static int[] statIds = new int[]{104, 106, 107, 120};
    /**
     * Text field created by buildPanelScreen or, on the score table, by addOptionRow for the row
     * at newScoreRank; key handlers feed it with handleInput.
     */
    MenuWidget optionMenu;
    /**
     * State of the splash display timer used by scheduleScreen: timerPending says whether
     * timerDeadline is armed, and startTime marks when the current splash began.
     */
    private boolean timerPending = false;
    private long timerDeadline = 0L;
    private long startTime = 0L;
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static GameScreen2 instance = null;
    /**
     * Set after the loading screen has loaded card values and wrapped the texts, so that work runs
     * once and the next finished load stage moves on to the main menu.
     */
    private boolean initDone = false;
    /**
     * Loading bar geometry from initScreen. barStart is the chain count when the last load stage
     * began and barEnd the extra steps added to the bar's maximum; barEnd -1 marks that the
     * loading screen's root has been released.
     */
    int barWidth = 0;
    int barHeight = 0;
    int barX = 0;
    int barY = 0;
    int barStart = 0;
    int barEnd = 0;
    /**
     * Which player's name screen 31 is collecting in playMode 4; it indexes slots 32 to 35 and the
     * player label text 83 + playerIndex.
     */
    private int playerIndex = 0;
    /**
     * Frame counter and run flag of the highlight animation played by drawHint.
     */
    private int animFrame = 0;
    private boolean animating = false;
    /**
     * Four 4-byte name buffers, one per player, used by assignNameIds to compare and suffix names.
     */
    private byte[][] frameDirty = new byte[4][4];
    /**
     * On the score screen 37, false while the name field takes input and true once the name is
     * stored and the table is browsed; shared by all instances because it is static.
     */
    private static boolean searching = false;
    /**
     * Deadline for the host-list and lobby screens, set only through setWaitDeadline and read by
     * checkWaitDone on screens 34 and 35.
     */
    private long waitDeadline = 0L;
    /**
     * Marquee state for over-long titles: scrollRight is the current direction and scrollOffset
     * how many pixels the title is wider than the screen less 4.
     */
    private static boolean scrollRight = true;
    public static int scrollOffset = 0;
    /**
     * TextMenu that holds the scrolling title on the text pages (optionList) and on the list
     * screens (listMenu).
     */
    private TextMenu optionList;
    private TextMenu listMenu;
    public static TextMenu activeMenu;

    /**
     * Maps a direction onto the key codes the handlers use. Screen 37 gets 8, 4, 2 and 1, of which
     * handleNameMenu acts on 1 and 2; every other screen gets 1024, 256, 4096 and 64, which the
     * list handlers treat as right, left, down and up.
     */
    public final void onDirection(int dx, int dy) {
        // After onHide the first input only dismisses the pause panel.
        if (TopTrumpsCanvas.pausePanelShown) {
            TopTrumpsCanvas.pausePanelShown = false;
            return;
        }
        // The name entry screen 31 and screen 33 ignore directions, so directional input never
        // reaches their text field as a character key.
        if (TopTrumpsCanvas.screenId == 31 || TopTrumpsCanvas.screenId == 33) {
            return;
        }
        else if (TopTrumpsCanvas.screenId == 37) {
            // Only exact unit vectors match; a diagonal such as (1, 1) sends no key.
            if (dx == 1 && dy == 0) {
                onAction(8, true);
            }
            if (dx == -1 && dy == 0) {
                onAction(4, true);
            }
            if (dx == 0 && dy == 1) {
                onAction(2, true);
            }
            if (dx == 0 && dy == -1) {
                onAction(1, true);
            }
        }
        else {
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

        // A zero vector is sent as a release with key 0; every handler reached through onAction
        // acts only when pressed is true, so it has no effect beyond onAction's pause check.
        if (dx == 0 && dy == 0) {
            onAction(0, false);
        }
    }

    /**
     * Input is dropped while screenReady is false. Handlers clear it after changing screenId, and
     * render sets it again once the new screen is built, so a key never acts on a screen whose
     * widgets do not exist yet.
     */
    public final void onAction(int key, boolean pressed) {
        // Dismissing the pause panel consumes the input, as in onDirection.
        if (TopTrumpsCanvas.pausePanelShown) {
            TopTrumpsCanvas.pausePanelShown = false;
            return;
        }
        if (!TopTrumpsCanvas.screenReady) {
            return;
        }
        // Screen ids with no case here, such as the loading screens 1 and 3 to 6 and the hand-over
        // screen 36, get no input handling.
        switch (TopTrumpsCanvas.screenId) {
            case 2:
                handleLanguageMenu(key, pressed);
                return;
            case 7:
                handleMainMenu(key, pressed);
                return;
            case 8:
                handleDifficultyMenu(key, pressed);
                return;
            case 9:
                handleScrollMenu(key, pressed);
                return;
            case 10:
                handleExitMenu(key, pressed);
                return;
            case 11:
                handleSettingsMenu(key, pressed);
                return;
            // Screen 12 and the text pages 23 to 26 share handleResultMenu, whose back key returns
            // to the screen recorded in cursorIndex.
            case 12:
                handleResultMenu(key, pressed);
                return;
            case 13:
                handleSortMenu(key, pressed);
                return;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Text pages 14 to 18 return to the list on screen 13, while pages 19 and 20
                // return to settings screen 11.
                handleRankMenuAlt(key, pressed);
                return;
            case 19:
                handleRankMenu(key, pressed);
                return;
            case 20:
                handleRankMenu(key, pressed);
                return;
            case 21:
                handleSpeedMenu(key, pressed);
                return;
            case 22:
                handleHelpMenu(key, pressed);
                return;
            case 23:
            case 24:
            case 25:
            case 26:
                handleResultMenu(key, pressed);
                return;
            case 27:
                handleRoundMenu(key, pressed);
                return;
            case 28:
                handleStatsMenu(key, pressed);
                return;
            case 29:
                handleDeckMenu(key, pressed);
                return;
            case 30:
                handleCardMenu(key, pressed);
                return;
            case 31:
                handleNetworkMenu(key, pressed);
                return;
            case 32:
                handleTeamMenu(key, pressed);
                return;
            case 34:
                handleLoadMenu(key, pressed);
                return;
            case 35:
                handlePlayerMenu(key, pressed);
                return;
            case 37:
                handleNameMenu(key, pressed);
                return;
            case 38:
                handleQuitMenu(key, pressed);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the menu cursor up or down, wrapping around, and restyles the
     * highlighted entry on the language screen.
     */
    private void handleCardSwipe(int key, int slot) {
        // Only keys 64 (previous) and 4096 (next) move the cursor, and not at all when itemCount
        // is 0. Example: itemCount 6, screenState 0 and key 64 gives 5; key 4096 from 5 gives 0.
        if ((key == 64 || key == 4096) && itemCount > 0) {
            // The language screen marks its selection by swapping fonts; other list screens paint
            // a bar behind buttons[screenState] instead, so only screen 2 restyles here.
            if (TopTrumpsCanvas.screenId == 2) {
                buttons[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(slot, false));
            }
            if (key == 64) {
                --TopTrumpsCanvas.screenState;
                if (TopTrumpsCanvas.screenState < 0) {
                    TopTrumpsCanvas.screenState = itemCount - 1;
                }
            }
            else if (key == 4096) {
                ++TopTrumpsCanvas.screenState;
                if (TopTrumpsCanvas.screenState > itemCount - 1) {
                    TopTrumpsCanvas.screenState = 0;
                }
            }
            if (TopTrumpsCanvas.screenId == 2) {
                buttons[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(slot, true));
            }
            // Restarts the five-frame highlight animation in drawHint at the new entry.
            animating = true;
        }
    }

    /**
     * Every caller passes key 64 or 4096. The language screen uses font set 0 and every other
     * screen font set 3 for the item styles chosen by TopTrumpsCanvas.itemId.
     */
    private void goBack(int key) {
        if (TopTrumpsCanvas.screenId == 2) {
            handleCardSwipe(key, 0);
            return;
        }
        handleCardSwipe(key, 3);
    }

    private void handleMainMenu(int key, boolean pressed) {
        if (pressed) {
            // While a banner is shown, the first press only dismisses it.
            if (TopTrumpsCanvas.hasBanner) {
                TopTrumpsCanvas.hasBanner = false;
                return;
            }
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                // Keys 512, 65536 and 2097152 all confirm the selected entry, here and in the
                // other list handlers.
                case 512:
                case 65536:
                case 2097152:
                    // Every choice except the sound toggle leaves this menu, so screenReady is cleared
                    // and the next screen gets built. The sound toggle stays here and relabels its
                    // entry in place.
                    boolean close = true;
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            // Entry 0 sets up a two-player game with playMode 1 and opens screen
                            // 28.
                            TopTrumpsCanvas.playerCount = 2;
                            TopTrumpsCanvas.playMode = 1;
                            TopTrumpsCanvas.screenId = 28;
                            break;
                        case 1:
                            TopTrumpsCanvas.screenId = 29;
                            break;
                        case 2:
                            close = false;
                            // The label swaps between text 29 and 30 according to soundOn after
                            // the toggle, matching what render picks for helpMenuIds[2].
                            TopTrumpsCanvas.toggleSound();
                            if (TopTrumpsCanvas.soundOn) {
                                buttons[2].setTextKey(TopTrumpsCanvas.textTable, 29);
                            }
                            else {
                                buttons[2].setTextKey(TopTrumpsCanvas.textTable, 30);
                            }

                            // The new sound setting is saved right away.
                            TopTrumpsCanvas.saveSoundSetting();
                            break;
                        case 3:
                            TopTrumpsCanvas.screenId = 11;
                            break;
                        case 4:
                            TopTrumpsCanvas.screenId = 8;
                            break;
                        case 5:
                            TopTrumpsCanvas.screenId = 10;
                            break;
                        default:
                            break;
                    }

                    if (close) {
                        TopTrumpsCanvas.screenReady = false;
                    }
                    break;
                case 4096:
                    goBack(4096);
                    return;
                // Key 4194304 acts as back in every handler; here it opens the screen 10 list,
                // whose handleExitMenu entry 0 quits.
                case 4194304:
                    TopTrumpsCanvas.screenId = 10;
                    TopTrumpsCanvas.screenReady = false;
                    return;
                default:
                    break;
            }
        }
    }

    private void handleLanguageMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    // Each entry loads a language text file into resource slot 1 and the matching
                    // card text file into slot 2; another screenState leaves both slots as they
                    // were.
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            TextRenderer.loadResource(1, "/data_en.bin");
                            TextRenderer.loadResource(2, "/cards_en.bin");
                            break;
                        case 1:
                            TextRenderer.loadResource(1, "/data_fr.bin");
                            TextRenderer.loadResource(2, "/cards_fr.bin");
                            break;
                        case 2:
                            TextRenderer.loadResource(1, "/data_it.bin");
                            TextRenderer.loadResource(2, "/cards_it.bin");
                            break;
                        case 3:
                            TextRenderer.loadResource(1, "/data_gr.bin");
                            TextRenderer.loadResource(2, "/cards_gr.bin");
                            break;
                        case 4:
                            TextRenderer.loadResource(1, "/data_sp.bin");
                            TextRenderer.loadResource(2, "/cards_sp.bin");
                            break;
                        default:
                            break;
                    }

                    // stamp the version string into the loaded language data
                    String version = "3.9.0 ";
                    // Writes one byte per character of version into resource 1 from byte 364 on;
                    // it runs after loadResource so the stamp is not overwritten by the load.
                    for (int i = 0; i < version.length(); i++) {
                        TextRenderer.resources[1][364 + i] = (byte) version.charAt(i);
                    }

                    // Resets the splash clock so screen 4's three-second display counts from this
                    // choice.
                    startTime = GameCanvas.lastFrameTime;
                    TopTrumpsCanvas.screenReady = false;
                    TopTrumpsCanvas.screenId = 4;
                    break;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    // Back on the language screen ends the MIDlet and detaches this screen from
                    // the canvas.
                    TextRenderer.getMidlet().notifyDestroyed();
                    TopTrumps.canvas.setScreen(null);
                    return;
                default:
                    break;
            }
        }
    }

    private void handleExitMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            // Entry 0 ends the MIDlet and stops sound; screenReady is still
                            // cleared below.
                            TextRenderer.getMidlet().notifyDestroyed();
                            TopTrumps.canvas.setScreen(null);
                            SoundManager.stopCurrent();
                            break;
                        case 1:
                            TopTrumpsCanvas.screenId = 7;
                            break;
                        default:
                            break;
                    }

                    TopTrumpsCanvas.screenReady = false;
                    return;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    TopTrumpsCanvas.screenId = 7;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleDifficultyMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    // The six entries form a grid of two deck types by three card slots.
                    // buildSelectScreen turns them back into an index with (gameType - 1) * 3 +
                    // level - 1, so entry 4 (deck 2, slot 2) gives 4 again.
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            TopTrumpsCanvas.gameType = 1;
                            TopTrumpsCanvas.level = 1;
                            break;
                        case 1:
                            TopTrumpsCanvas.gameType = 1;
                            TopTrumpsCanvas.level = 2;
                            break;
                        case 2:
                            TopTrumpsCanvas.gameType = 1;
                            TopTrumpsCanvas.level = 3;
                            break;
                        case 3:
                            TopTrumpsCanvas.gameType = 2;
                            TopTrumpsCanvas.level = 1;
                            break;
                        case 4:
                            TopTrumpsCanvas.gameType = 2;
                            TopTrumpsCanvas.level = 2;
                            break;
                        case 5:
                            TopTrumpsCanvas.gameType = 2;
                            TopTrumpsCanvas.level = 3;
                            break;
                        default:
                            break;
                    }
                    // screenId is set before the build, and the old menu root is released first.
                    // buildSelectScreen(102) creates namePanel, which screen 9 paints through
                    // drawNameScreen.
                    TopTrumpsCanvas.screenId = 9;
                    MenuWidget.release(rootPanel);
                    buildSelectScreen(102);
                    TopTrumpsCanvas.screenReady = false;
                    break;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    TopTrumpsCanvas.screenId = 7;
                    TopTrumpsCanvas.screenReady = false;
                    return;
                default:
                    break;
            }
        }
    }

    private void handlePlayerMenu(int key, boolean pressed) {
        // While waiting is set, by session events or by the host confirm flow, the lobby ignores
        // all input.
        if (TopTrumpsCanvas.waiting) {
            return;
        }
        if (pressed) {
            switch (key) {
                case 4194304:
                    // Back closes the session and returns to the name entry screen 31 with a new
                    // panel.
                    TopTrumpsCanvas.multiplayerSession.closeSession();
                    MenuWidget.release(resultRoot);
                    buildPanelScreen();
                    TopTrumpsCanvas.screenId = 31;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleLoadMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    // Up moves only when hosts are listed and the cursor is not on the first one.
                    // Each host uses three widgets in buildPlayScreen, so the list shifts by three
                    // row heights: 12-pixel rows give 36 pixels.
                    if (TopTrumpsCanvas.multiplayerSession.getRecordCount() > 0 && TopTrumpsCanvas.screenState > 0) {
                        ((TextMenu) countList).moveBy(0, 3 * buttons[0].getTotalHeight());
                        // Both columns of the old entry are unstyled, the cursor moves, then both
                        // columns of the new entry are styled; the guard above keeps
                        // handleCardSwipe from wrapping.
                        backItems[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(1, false));
                        buttons[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(1, false));
                        handleCardSwipe(64, 1);
                        backItems[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(1, true));
                        buttons[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(1, true));
                        return;
                    }
                    break;
                case 512:
                case 65536:
                case 2097152:
                    // screenState -1 means no host is selected, which drawWaitScreen sets until a
                    // host appears.
                    if (TopTrumpsCanvas.screenState != -1) {
                        // The local player's name is read from slot 32 of bank 256, where the name
                        // entry screen wrote it.
                        byte[] playerName = TextRenderer.getByteArray(TextRenderer.getIndexedAddress(256, 32));
                        // A failed connectTo returns with screenReady still set, so the list stays
                        // up for another choice.
                        if (!TopTrumpsCanvas.multiplayerSession.connectTo(playerName, TopTrumpsCanvas.screenState)) {
                            return;
                        }

                        // cut the host name at its '-' separator
                        for (int i = 0; i < savedNames[TopTrumpsCanvas.screenState].length; i++) {
                            if (savedNames[TopTrumpsCanvas.screenState][i] == 45) {
                                savedNames[TopTrumpsCanvas.screenState][i] = 0;
                                break;
                            }
                        }

                        // The shortened host name goes into slot 36, which the lobby built by
                        // buildHostScreen shows under its title.
                        TopTrumpsCanvas.writeString(savedNames[TopTrumpsCanvas.screenState], 36);
                        MenuWidget.release(countPanel);
                        buildHostScreen();
                        TopTrumpsCanvas.screenId = 35;
                        // cursorIndex 34 records the host list as the lobby's origin; waiting is
                        // cleared so the lobby accepts back.
                        TopTrumpsCanvas.cursorIndex = 34;
                        TopTrumpsCanvas.screenReady = false;
                        TopTrumpsCanvas.waiting = false;
                        return;
                    }

                    // With nothing selected, confirm restarts the search. This happens only after
                    // the 25-second window has run out and no found list is being held
                    // (lastLoadTime -1). A failed startSearch leaves the screen as it is.
                    if (GameCanvas.lastFrameTime - lastLoadTime >= 25000L && lastLoadTime != -1L) {
                        if (!TopTrumpsCanvas.multiplayerSession.startSearch()) {
                            return;
                        }

                        // No host is selected again, and the new start time opens a fresh
                        // 25-second search window in drawWaitScreen.
                        TopTrumpsCanvas.screenState = -1;
                        lastLoadTime = GameCanvas.lastFrameTime;
                        return;
                    }
                    break;
                case 4096:
                    // Down moves only while a later host exists. Example: three hosts with
                    // screenState 1 allows one more step, to 2.
                    if (TopTrumpsCanvas.multiplayerSession.getRecordCount() > 0 && TopTrumpsCanvas.screenState < TopTrumpsCanvas.multiplayerSession.getRecordCount() - 1) {
                        ((TextMenu) countList).moveBy(0, -3 * buttons[0].getTotalHeight());
                        backItems[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(1, false));
                        buttons[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(1, false));
                        handleCardSwipe(4096, 1);
                        backItems[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(1, true));
                        buttons[TopTrumpsCanvas.screenState].setFontId(TopTrumpsCanvas.itemId(1, true));
                        return;
                    }
                    break;
                case 4194304:
                    // Back releases the host list root and returns to name entry, screen 31.
                    MenuWidget.release(countPanel);
                    buildPanelScreen();
                    TopTrumpsCanvas.screenId = 31;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the score table one row height less one pixel. Forward moves it while getY is above
     * levelMin, and backward the other way while getY is below levelMax.
     */
    private void scrollTrack(boolean forward) {
        if (forward && ((TextMenu) levelList).getY() > levelMin || !forward && ((TextMenu) levelList).getY() < levelMax) {
            ((TextMenu) levelList).moveBy(0, (forward ? 1 : -1) * (sampleItem.getTotalHeight() - 1));
        }
    }

    private void handleScrollMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    // On screen 9 key 64 scrolls forward and key 4096 backward; back rebuilds the
                    // menu root and returns to screen 8.
                    scrollTrack(true);
                    return;
                case 4096:
                    scrollTrack(false);
                    return;
                case 4194304:
                    MenuWidget.release(namePanel);
                    buildMenuScreen(96);
                    TopTrumpsCanvas.screenId = 8;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleNameMenu(int key, boolean pressed) {
        if (pressed) {
            // While the banner set by drawNameScreen is shown, the first press only dismisses it.
            if (TopTrumpsCanvas.hasBanner) {
                TopTrumpsCanvas.hasBanner = false;
                return;
            }

            switch (key) {
                // Keys 1 and 2 reach this screen from onDirection and scroll the table only after
                // the name has been stored.
                case 1:
                    if (searching) {
                        scrollTrack(true);
                        return;
                    }
                    break;
                case 2:
                    if (searching) {
                        scrollTrack(false);
                        return;
                    }
                    break;
                case 16:
                case 32:
                case 64:
                case 128:
                case 256:
                case 512:
                case 1024:
                case 2048:
                case 4096:
                case 8192:
                case 16384:
                    // While editing, these keys go to the name field with the same 4 that was used
                    // when addOptionRow created it; invalidate makes the changed text show on the
                    // next paint.
                    if (!searching) {
                        ((TextMenu) optionMenu).handleInput(key, 4);
                        optionMenu.invalidate();
                        return;
                    }
                    break;
                case 65536:
                case 2097152:
                    if (!searching) {
                        // The name is stored only when TextMenu.isEmpty() reports false; otherwise
                        // confirm does nothing.
                        if (!TextMenu.isEmpty()) {
                            byte[] name;
                            // The name goes into the card name slot chosen by newScoreRank and is
                            // saved. newScoreRank then becomes -1, so later rebuilds load scores
                            // fresh instead of opening an edit field.
                            TextRenderer.copyBytes(name = TextMenu.finishTextEntry(4), 0, name.length, TopTrumpsCanvas.highScoreNames[TopTrumpsCanvas.newScoreRank], 0);
                            TopTrumpsCanvas.saveOrLoadScores(true);
                            TopTrumpsCanvas.newScoreRank = -1;
                            searching = true;
                            return;
                        }
                        break;
                    }

                    // Confirm after the name is stored leaves for the main menu with a rebuilt
                    // menu root, and searching is reset so the next visit starts in edit mode.
                    MenuWidget.release(namePanel);
                    buildMenuScreen(96);
                    TopTrumpsCanvas.screenId = 7;
                    TopTrumpsCanvas.screenReady = false;
                    searching = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleSettingsMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    // cursorIndex 11 records the settings list as origin; handleResultMenu falls
                    // back to 11 when no other origin matches.
                    TopTrumpsCanvas.cursorIndex = 11;
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            // Entry 0 opens the screen 22 list, which reuses rootPanel, so
                            // rootPanel is not released for it.
                            TopTrumpsCanvas.screenId = 22;
                            break;
                        case 1:
                            MenuWidget.release(rootPanel);
                            // Entry 1 builds the game's card layout for the card browser, screen
                            // 21, drawn by drawSpeedScreen.
                            TopTrumpsCanvas.buildMainScreen();
                            TopTrumpsCanvas.screenId = 21;
                            break;
                        case 2:
                            MenuWidget.release(rootPanel);
                            // Text pages are built with buildOptionScreen; the title passed here
                            // is replaced by the one render passes to drawLoadScreen.
                            buildOptionScreen(20);
                            TopTrumpsCanvas.screenId = 20;
                            break;
                        case 3:
                            MenuWidget.release(rootPanel);
                            buildOptionScreen(19);
                            TopTrumpsCanvas.screenId = 19;
                            break;
                        case 4:
                            // Entry 4 opens the screen 13 list, which also reuses rootPanel.
                            TopTrumpsCanvas.screenId = 13;
                            break;
                        case 5:
                            MenuWidget.release(rootPanel);
                            buildOptionScreen(12);
                            TopTrumpsCanvas.screenId = 12;
                            break;
                        default:
                            break;
                    }

                    TopTrumpsCanvas.screenReady = false;
                    break;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    TopTrumpsCanvas.screenId = 7;
                    TopTrumpsCanvas.screenReady = false;
                    return;
                default:
                    break;
            }
        }
    }

    private void handleSpeedMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 256:
                    // selectedCard steps through 30 cards, 0 to 29, wrapping: 0 with key 256 gives
                    // 29, and 29 with key 1024 gives 0.
                    --TopTrumpsCanvas.selectedCard;
                    if (TopTrumpsCanvas.selectedCard < 0) {
                        TopTrumpsCanvas.selectedCard = 29;
                    }
                    break;
                case 1024:
                    ++TopTrumpsCanvas.selectedCard;
                    if (TopTrumpsCanvas.selectedCard > 29) {
                        TopTrumpsCanvas.selectedCard = 0;
                    }
                    break;
                case 4194304:
                    // Back releases the card layout and rebuilds the menu root for settings,
                    // screen 11.
                    MenuWidget.release(TopTrumpsCanvas.mainMenu);
                    buildMenuScreen(97);
                    TopTrumpsCanvas.screenId = 11;
                    break;
                default:
                    break;
            }

            // screenReady is cleared after any key, so drawSpeedScreen sets visibility again each time.
            TopTrumpsCanvas.screenReady = false;
        }
    }

    private void handleResultMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    // Each key moves the text by three lines; scrollToIndex takes the new first line
                    // index.
                    if (((TextMenu) scrollBox).getY() > minScroll) {
                        ((TextMenu) scrollBox).scrollToIndex(((TextMenu) scrollBox).getSelectedIndex() - 3);
                        return;
                    }
                    break;
                case 4096:
                    if (((TextMenu) scrollBox).getY() < maxScroll) {
                        ((TextMenu) scrollBox).scrollToIndex(((TextMenu) scrollBox).getSelectedIndex() + 3);
                    }
                    break;
                // Back first releases the text page, then rebuilds the list root and returns to
                // the screen whose id is in cursorIndex; any id other than 22, 28, 29 or 27
                // returns to settings, 11.
                case 4194304:
                    TopTrumpsCanvas.screenReady = false;
                    MenuWidget.release(cardPanel);
                    buildMenuScreen(98);
                    if (TopTrumpsCanvas.cursorIndex == 22) {
                        TopTrumpsCanvas.screenId = 22;
                        return;
                    }
                    if (TopTrumpsCanvas.cursorIndex == 28) {
                        TopTrumpsCanvas.screenId = 28;
                        return;
                    }
                    if (TopTrumpsCanvas.cursorIndex == 29) {
                        TopTrumpsCanvas.screenId = 29;
                        return;
                    }
                    if (TopTrumpsCanvas.cursorIndex == 27) {
                        TopTrumpsCanvas.screenId = 27;
                        return;
                    }
                    TopTrumpsCanvas.screenId = 11;
                    return;
                default:
                    break;
            }
        }
    }

    private void handleStatsMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    // cursorIndex 28 records this list as origin for the text pages and screen 38.
                    TopTrumpsCanvas.cursorIndex = 28;
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            TopTrumpsCanvas.gameType = 1;
                            // playMode picks the flow: 1 goes to screen 27, 4 to screen 30, and 3
                            // goes to the name entry panel (31) for two players.
                            if (TopTrumpsCanvas.playMode == 1) {
                                TopTrumpsCanvas.screenId = 27;
                            }
                            else if (TopTrumpsCanvas.playMode == 4) {
                                TopTrumpsCanvas.screenId = 30;
                            }
                            else if (TopTrumpsCanvas.playMode == 3) {
                                TopTrumpsCanvas.playerCount = 2;
                                MenuWidget.release(rootPanel);
                                buildPanelScreen();
                                TopTrumpsCanvas.screenId = 31;
                            }

                            TopTrumpsCanvas.gameType = 1;
                            break;
                        case 1:
                            if (TopTrumpsCanvas.playMode == 1) {
                                TopTrumpsCanvas.screenId = 27;
                            }
                            else if (TopTrumpsCanvas.playMode == 4) {
                                TopTrumpsCanvas.screenId = 27;
                            }

                            // Entry 1 picks deck type 2; with playMode 3 the screen id does not
                            // change, and screenReady is still cleared below.
                            TopTrumpsCanvas.gameType = 2;
                            break;
                        case 2:
                            MenuWidget.release(rootPanel);
                            // Entry 2 opens a rules page: screen 23 for playMode 1, screen 26 for
                            // any other playMode.
                            buildOptionScreen(117);
                            if (TopTrumpsCanvas.playMode == 1) {
                                TopTrumpsCanvas.screenId = 23;
                            }
                            else {
                                TopTrumpsCanvas.screenId = 26;
                            }

                            TopTrumpsCanvas.cursorIndex = 28;
                            break;
                        case 3:
                            MenuWidget.release(rootPanel);
                            // Entry 3 opens text page 38; handleQuitMenu sends back here because
                            // cursorIndex is 28.
                            buildOptionScreen(116);
                            TopTrumpsCanvas.cursorIndex = 28;
                            TopTrumpsCanvas.screenId = 38;
                            break;
                        default:
                            break;
                    }

                    TopTrumpsCanvas.screenReady = false;
                    return;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    // Backing out of the playMode 1 flow also resets playMode to 0.
                    if (TopTrumpsCanvas.playMode == 1) {
                        TopTrumpsCanvas.playMode = 0;
                        TopTrumpsCanvas.screenId = 7;
                    }
                    else if (TopTrumpsCanvas.playMode == 4) {
                        TopTrumpsCanvas.screenId = 29;
                    }
                    else if (TopTrumpsCanvas.playMode == 3) {
                        MenuWidget.release(rootPanel);
                        // screenId is set to 33 before buildPanelScreen, which reads it to create
                        // a text field of length 15 instead of 4.
                        TopTrumpsCanvas.screenId = 33;
                        buildPanelScreen();
                    }

                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleRoundMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            // Entries 0 to 2 set level 1 to 3; any other screenState keeps the
                            // previous level.
                            TopTrumpsCanvas.level = 1;
                            break;
                        case 1:
                            TopTrumpsCanvas.level = 2;
                            break;
                        case 2:
                            TopTrumpsCanvas.level = 3;
                            break;
                        default:
                            break;
                    }

                    TopTrumpsCanvas.screenReady = false;
                    // With playMode 4 the next step is screen 30. Otherwise scores are loaded and
                    // screen 36 starts the game; cursorIndex 27 tells render to draw this menu
                    // once more first.
                    if (TopTrumpsCanvas.playMode == 4) {
                        TopTrumpsCanvas.screenId = 30;
                        return;
                    }
                    TopTrumpsCanvas.saveOrLoadScores(false);
                    TopTrumpsCanvas.screenId = 36;
                    TopTrumpsCanvas.cursorIndex = 27;
                    return;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    // Back returns to screen 28.
                    TopTrumpsCanvas.screenId = 28;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleDeckMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    // cursorIndex 29 records this list as the origin for the text page opened by
                    // entry 2.
                    TopTrumpsCanvas.cursorIndex = 29;
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            // Entry 0 chooses the local multi-player mode 4; entry 1 the network
                            // mode 3, which also creates a new session.
                            TopTrumpsCanvas.playMode = 4;
                            TopTrumpsCanvas.screenId = 28;
                            break;
                        case 1:
                            TopTrumpsCanvas.playMode = 3;
                            TopTrumpsCanvas.screenId = 32;
                            createMultiplayer();
                            break;
                        case 2:
                            MenuWidget.release(rootPanel);
                            buildOptionScreen(116);
                            TopTrumpsCanvas.cursorIndex = 29;
                            // cursorIndex 29 makes handleQuitMenu return here from text page 38.
                            TopTrumpsCanvas.screenId = 38;
                            break;
                        default:
                            break;
                    }

                    TopTrumpsCanvas.screenReady = false;
                    return;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    TopTrumpsCanvas.screenId = 7;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleTeamMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    // The menu root is released before either choice, and buildPanelScreen below
                    // runs even for another screenState.
                    MenuWidget.release(rootPanel);
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            // Entry 0 hosts a two-player game (connectionMode 1) and writes the
                            // device's local name into slot 36, which the lobby shows.
                            TopTrumpsCanvas.connectionMode = 1;
                            TopTrumpsCanvas.screenId = 31;
                            TopTrumpsCanvas.playerCount = 2;
                            TopTrumpsCanvas.gameType = 1;
                            TopTrumpsCanvas.writeString(MultiplayerConnection.readLocalName(), 36);
                            break;
                        case 1:
                            // Entry 1 joins a game (connectionMode 2); the player count starts at
                            // 2 and setPosition event 23 later sets it from the host.
                            TopTrumpsCanvas.connectionMode = 2;
                            TopTrumpsCanvas.screenId = 31;
                            TopTrumpsCanvas.playerCount = 2;
                            break;
                        default:
                            break;
                    }

                    buildPanelScreen();
                    TopTrumpsCanvas.screenReady = false;
                    return;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    TopTrumpsCanvas.screenId = 29;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleCardMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    MenuWidget.release(rootPanel);
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            buildPanelScreen();
                            // playerCount becomes the player count, 2 to 4.
                            TopTrumpsCanvas.playerCount = 2;
                            TopTrumpsCanvas.screenId = 31;
                            break;
                        case 1:
                            buildPanelScreen();
                            TopTrumpsCanvas.playerCount = 3;
                            TopTrumpsCanvas.screenId = 31;
                            break;
                        case 2:
                            buildPanelScreen();
                            TopTrumpsCanvas.playerCount = 4;
                            TopTrumpsCanvas.screenId = 31;
                            break;
                        default:
                            break;
                    }

                    // The four name slots 32 to 35 are cleared so no name is left from an earlier
                    // game.
                    for (int i = 0; i < 4; i++) {
                        TopTrumpsCanvas.writeString(TopTrumpsCanvas.emptyBytes, 32 + i);
                    }

                    // Name entry starts with the first player, slot 32.
                    playerIndex = 0;
                    TopTrumpsCanvas.screenReady = false;
                    return;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    // Back goes to screen 27 for playMode 3 or 4 with deck type 2, and to screen
                    // 28 otherwise.
                    if ((TopTrumpsCanvas.playMode == 4 || TopTrumpsCanvas.playMode == 3) && TopTrumpsCanvas.gameType == 2) {
                        TopTrumpsCanvas.screenId = 27;
                    }
                    else {
                        TopTrumpsCanvas.screenId = 28;
                    }

                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleNetworkMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 16:
                case 32:
                case 64:
                case 128:
                case 256:
                case 512:
                case 1024:
                case 2048:
                case 4096:
                case 8192:
                case 16384:
                    ((TextMenu) optionMenu).handleInput(key, 4);
                    optionMenu.invalidate();
                    return;
                case 65536:
                case 2097152:
                    // An empty field makes confirm do nothing.
                    if (!TextMenu.isEmpty()) {
                        byte[] name = TextMenu.finishTextEntry(4);
                        if (TopTrumpsCanvas.playMode == 4) {
                            if (playerIndex == 0) {
                                TopTrumpsCanvas.writeString(name, 32);
                            }
                            else if (playerIndex == 1) {
                                TopTrumpsCanvas.writeString(name, 33);
                            }
                            else if (playerIndex == 2) {
                                TopTrumpsCanvas.writeString(name, 34);
                            }
                            else if (playerIndex == 3) {
                                TopTrumpsCanvas.writeString(name, 35);
                            }

                            // The panel is rebuilt for each player until the last one. With
                            // playerCount 3, the third confirm (playerIndex 2) makes duplicate
                            // names unique and starts the game.
                            if (playerIndex != TopTrumpsCanvas.playerCount - 1) {
                                ++playerIndex;
                                MenuWidget.release(networkPanel);
                                buildPanelScreen();
                                TopTrumpsCanvas.screenId = 31;
                            }
                            else {
                                // After the last name, duplicate names get suffixes and screen 36
                                // starts the game; cursorIndex 31 makes render paint this panel
                                // once more and release networkPanel.
                                assignNameIds();
                                TopTrumpsCanvas.screenId = 36;
                                TopTrumpsCanvas.cursorIndex = 31;
                            }
                        }
                        else if (TopTrumpsCanvas.playMode == 3) {
                            // With playMode 3 only the local name is entered, into slot 32.
                            TopTrumpsCanvas.networkPending = true;
                            // Marks a network game as pending and resets GameScreen.started before
                            // the session starts.
                            GameScreen.started = false;
                            TopTrumpsCanvas.writeString(name, 32);
                            if (TopTrumpsCanvas.connectionMode == 1) {
                                int address = TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 14);
                                // A failed hostSession or startSearch returns without clearing
                                // screenReady, so the panel stays up for another try.
                                if (!TopTrumpsCanvas.multiplayerSession.hostSession(name, address, null, TextRenderer.getIndexedAddress(256, 36), (char) (TopTrumpsCanvas.playerCount + 48))) {
                                    return;
                                }

                                MenuWidget.release(networkPanel);
                                buildHostScreen();
                                TopTrumpsCanvas.screenId = 35;
                                TopTrumpsCanvas.cursorIndex = 31;
                            }
                            else {
                                // The joining side starts a host search and moves to the host
                                // list, screen 34, built by buildPlayScreen.
                                if (!TopTrumpsCanvas.multiplayerSession.startSearch()) {
                                    return;
                                }

                                MenuWidget.release(networkPanel);
                                buildPlayScreen();
                                TopTrumpsCanvas.screenId = 34;
                                TopTrumpsCanvas.cursorIndex = 31;
                            }
                        }

                        TopTrumpsCanvas.screenReady = false;
                        return;
                    }
                    break;
                case 4194304:
                    // Back releases the panel and rebuilds the menu root for the list that led
                    // here: screen 30 for playMode 4 and screen 32 for playMode 3.
                    MenuWidget.release(networkPanel);
                    if (TopTrumpsCanvas.playMode == 4) {
                        buildMenuScreen(107);
                        TopTrumpsCanvas.screenId = 30;
                    }
                    else if (TopTrumpsCanvas.playMode == 3) {
                        if (TopTrumpsCanvas.connectionMode == 1) {
                            buildMenuScreen(106);
                            TopTrumpsCanvas.screenId = 32;
                        }
                        else {
                            buildMenuScreen(110);
                            TopTrumpsCanvas.screenId = 32;
                        }
                    }

                    // Backing out resets playerCount to 1.
                    TopTrumpsCanvas.playerCount = 1;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleHelpMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    // Each of the four entries opens a text page: entry 0 page 25, 1 page 23, 2
                    // page 26 and 3 page 24; cursorIndex 22 sends back to this list.
                    MenuWidget.release(rootPanel);
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            buildOptionScreen(104);
                            TopTrumpsCanvas.screenId = 25;
                            break;
                        case 1:
                            buildOptionScreen(104);
                            TopTrumpsCanvas.screenId = 23;
                            break;
                        case 2:
                            buildOptionScreen(104);
                            TopTrumpsCanvas.screenId = 26;
                            break;
                        case 3:
                            buildOptionScreen(104);
                            TopTrumpsCanvas.screenId = 24;
                            break;
                        default:
                            break;
                    }

                    TopTrumpsCanvas.cursorIndex = 22;
                    TopTrumpsCanvas.screenReady = false;
                    return;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    // Back returns to settings, screen 11.
                    TopTrumpsCanvas.screenId = 11;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleRankMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    if (((TextMenu) scrollBox).getY() > minScroll) {
                        ((TextMenu) scrollBox).scrollToIndex(((TextMenu) scrollBox).getSelectedIndex() - 3);
                        return;
                    }
                    break;
                case 4096:
                    if (((TextMenu) scrollBox).getY() < maxScroll) {
                        ((TextMenu) scrollBox).scrollToIndex(((TextMenu) scrollBox).getSelectedIndex() + 3);
                    }
                    break;
                case 4194304:
                    TopTrumpsCanvas.screenReady = false;
                    // Back releases the text page root and every line widget that drawLoadScreen
                    // made, using lineCount from the last findLines, before building the menu root
                    // for screen 11.
                    MenuWidget.release(cardPanel);

                    for (int i = 0; i < lineCount; i++) {
                        if (lineButtons[i] != null) {
                            MenuWidget.release(lineButtons[i]);
                        }
                    }

                    buildMenuScreen(97);
                    TopTrumpsCanvas.screenId = 11;
                    return;
                default:
                    break;
            }
        }
    }

    private void handleRankMenuAlt(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    if (((TextMenu) scrollBox).getY() > minScroll) {
                        ((TextMenu) scrollBox).scrollToIndex(((TextMenu) scrollBox).getSelectedIndex() - 3);
                        return;
                    }
                    break;
                case 4096:
                    if (((TextMenu) scrollBox).getY() < maxScroll) {
                        ((TextMenu) scrollBox).scrollToIndex(((TextMenu) scrollBox).getSelectedIndex() + 3);
                    }
                    break;
                case 4194304:
                    TopTrumpsCanvas.screenReady = false;
                    // Same release as handleRankMenu, but back goes to the screen 13 list that
                    // opened pages 14 to 18.
                    MenuWidget.release(cardPanel);

                    for (int i = 0; i < lineCount; i++) {
                        if (lineButtons[i] != null) {
                            MenuWidget.release(lineButtons[i]);
                        }
                    }

                    buildMenuScreen(97);
                    TopTrumpsCanvas.screenId = 13;
                    return;
                default:
                    break;
            }
        }
    }

    private void handleSortMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    goBack(64);
                    return;
                case 512:
                case 65536:
                case 2097152:
                    MenuWidget.release(rootPanel);
                    // Each entry builds a text page: entry 0 page 14, 1 page 16, 2 page 17 and 3
                    // page 18; render then supplies each page's title.
                    switch (TopTrumpsCanvas.screenState) {
                        case 0:
                            buildOptionScreen(104);
                            TopTrumpsCanvas.screenId = 14;
                            break;
                        case 1:
                            buildOptionScreen(106);
                            TopTrumpsCanvas.screenId = 16;
                            break;
                        case 2:
                            buildOptionScreen(107);
                            TopTrumpsCanvas.screenId = 17;
                            break;
                        case 3:
                            buildOptionScreen(119);
                            TopTrumpsCanvas.screenId = 18;
                            break;
                        default:
                            break;
                    }

                    // Screen 15 has a render and input case but none of these entries opens it.
                    TopTrumpsCanvas.screenReady = false;
                    return;
                case 4096:
                    goBack(4096);
                    return;
                case 4194304:
                    TopTrumpsCanvas.screenId = 11;
                    TopTrumpsCanvas.screenReady = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void handleQuitMenu(int key, boolean pressed) {
        if (pressed) {
            switch (key) {
                case 64:
                    if (((TextMenu) scrollBox).getY() > minScroll) {
                        ((TextMenu) scrollBox).scrollToIndex(((TextMenu) scrollBox).getSelectedIndex() - 3);
                        return;
                    }
                    break;
                case 4096:
                    if (((TextMenu) scrollBox).getY() < maxScroll) {
                        ((TextMenu) scrollBox).scrollToIndex(((TextMenu) scrollBox).getSelectedIndex() + 3);
                    }
                    break;
                case 4194304:
                    TopTrumpsCanvas.screenReady = false;
                    MenuWidget.release(cardPanel);

                    for (int i = 0; i < lineCount; i++) {
                        if (lineButtons[i] != null) {
                            MenuWidget.release(lineButtons[i]);
                        }
                    }

                    // Back from page 38 returns to screen 28 when cursorIndex is 28 and to screen
                    // 29 otherwise, after releasing the page and its line widgets.
                    if (TopTrumpsCanvas.cursorIndex == 28) {
                        buildMenuScreen(104);
                        TopTrumpsCanvas.screenId = 28;
                        return;
                    }
                    buildMenuScreen(105);
                    TopTrumpsCanvas.screenId = 29;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Key codes pass through unchanged.
     */
    public final int mapKey(int key) {
        return key;
    }

    public GameScreen2() {
        initScreen();
    }

    /**
     * Creates the instance on first use; later calls return the same object.
     */
    public static GameScreen2 getInstance() {
        if (instance == null) {
            instance = new GameScreen2();
        }

        return instance;
    }

    private void initScreen() {
        // Five resource slots are allocated: 0 holds data.bin, and the other handlers load slots 1
        // and 2 with language and card text and slots 3 and 4 with card values and names.
        TextRenderer.allocateResources(5);
        // data.bin is loaded and stamped only when slot 0 is still empty; the version bytes go in
        // from byte 1432.
        if (!TextRenderer.hasResource(0)) {
            TextRenderer.loadResource(0, "/data.bin");
            String version = "3.9.0 ";
            for (int i = 0; i < version.length(); i++) {
                TextRenderer.resources[0][1432 + i] = (byte) version.charAt(i);
            }
        }

        // scratchBuffer points at slot 0, which loadTexts later reads bitmap fonts from.
        TopTrumpsCanvas.scratchBuffer = TextRenderer.getResource(0);
        TextRenderer.allocateImageTable();
        // Starts the staged load that render polls with tryLoadEntry(474, n): stage 0 on screen 1,
        // then stages 10, 14 and 17 on the later loading screens.
        TextRenderer.removeLookup(474, 0);
        TopTrumpsCanvas.screenWidth = GameCanvas.getScreenWidth();
        TopTrumpsCanvas.screenHeight = GameCanvas.getScreenHeight();
        TopTrumpsCanvas.centerX = TopTrumpsCanvas.screenWidth / 2;
        TopTrumpsCanvas.panelY = TopTrumpsCanvas.screenHeight / 2;
        // The bar is 70% of the screen wide and 5% high, centred, with its middle a quarter of the
        // height above the bottom. Example 176 by 208: width 123, height 10, x 27, y 151.
        barWidth = 70 * TopTrumpsCanvas.screenWidth / 100;
        barHeight = 5 * TopTrumpsCanvas.screenHeight / 100;
        barX = TopTrumpsCanvas.centerX - barWidth / 2;
        barY = TopTrumpsCanvas.screenHeight - TopTrumpsCanvas.screenHeight / 4 - barHeight / 2;
        initFonts();
        // render starts at screen 1, which waits for load stage 0.
        TopTrumpsCanvas.screenId = 1;
        // Handles of the four text tables, passed as the bank argument to getIndexedAddress,
        // setTextKey and createMenuItem; bank 256 is used separately for runtime strings such as
        // player names in slots 32 to 45.
        TopTrumpsCanvas.textTable = 65536;
        TopTrumpsCanvas.cardTextTable = 131072;
        TopTrumpsCanvas.cardValueTable = 196608;
        TopTrumpsCanvas.cardNameTable = 262144;
        TopTrumpsCanvas.audioHandler = new SoundManager();
        TopTrumpsCanvas.playNextSound();
    }

    /**
     * Replaces any existing session with a fresh multiplayer connection.
     */
    private static void createMultiplayer() {
        // Nothing happens when networking is disabled, so the session stays whatever it was
        // before.
        if (MultiplayerConnection.isNetworkEnabled()) {
            if (TopTrumpsCanvas.multiplayerSession != null) {
                // An existing session is disconnected and dropped before the new one is made, and
                // System.gc is asked to reclaim it.
                TopTrumpsCanvas.multiplayerSession.disconnect();
                TopTrumpsCanvas.multiplayerSession = null;
                System.gc();
            }

            TopTrumpsCanvas.multiplayerSession = new MultiplayerConnection(TopTrumpsCanvas.zeroByte, 0, true, 10, 50, 10, 50, 4, 3, 4000L, 25000L, 60000L);
            TopTrumpsCanvas.multiplayerSession.setProtocol(256);
        }
    }

    private void loadCardData() {
        // wrapText measures with the selected font, so the font used for text pages is selected
        // before wrapping.
        TextRenderer.selectFont(TopTrumpsCanvas.itemId(3, false));
        // Wraps in place the eleven text entries that updateCardMenu later splits into lines;
        // render runs this once, guarded by initDone.
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 0));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 8));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 10));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 6));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 7));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 1));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 11));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 5));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 3));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 4));
        wrapText(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 2));
    }

    private void updateCardMenu() {
        // Picks the text entry for the current text page and records its lines. Screen 38 shows
        // entry 6 when reached from screen 28 (cursorIndex 28) and entry 7 otherwise; other
        // screens record nothing.
        switch (TopTrumpsCanvas.screenId) {
            case 12:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 0));
                return;
            case 14:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 3));
                return;
            case 16:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 5));
                return;
            case 17:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 4));
                return;
            case 18:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 11));
                break;
            case 19:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 2));
                return;
            case 20:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 1));
                return;
            case 23:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 8));
                return;
            case 24:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 10));
                return;
            case 25:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 6));
                return;
            case 26:
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 7));
                return;
            case 38:
                if (TopTrumpsCanvas.cursorIndex == 28) {
                    findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 6));
                    return;
                }
                findLines(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, 7));
                return;
            default:
                break;
        }
    }

    private static void initFonts() {
        // Two system fonts that differ only in their fourth argument, registered as ids 0 and 1;
        // font 1 is selected with no extra character spacing.
        TextRenderer.createSystemFont(64, 1, 8, 16777215, 0);
        TextRenderer.createSystemFont(64, 1, 8, 0, 1);
        TextRenderer.selectFont(1);
        TextRenderer.setCharSpacing(0);
    }

    private static void loadTexts() {
        // Registers bitmap fonts 2 to 6 from offsets in scratchBuffer; fonts 2 and 3 share one
        // offset, as do fonts 4 and 5.
        TextRenderer.loadBitmapFont(0, TopTrumpsCanvas.scratchBuffer, 2365, 2);
        TextRenderer.loadBitmapFont(1, TopTrumpsCanvas.scratchBuffer, 2365, 3);
        TextRenderer.loadBitmapFont(2, TopTrumpsCanvas.scratchBuffer, 2588, 4);
        TextRenderer.loadBitmapFont(4, TopTrumpsCanvas.scratchBuffer, 2588, 5);
        TextRenderer.selectFont(5);
        TextRenderer.loadBitmapFont(3, TopTrumpsCanvas.scratchBuffer, 2932, 6);
    }

    private static void loadCardValues() {
        // Card values go into slot 3 and card names into slot 4; cardFocus is the sprite
        // drawSpeedScreen shows for the browsed card.
        TextRenderer.loadResource(3, "/cards_values.bin");
        TextRenderer.loadResource(4, "/card_names.bin");
        TopTrumpsCanvas.cardFocus = new AnimatedSprite(19);
        // cardOrder starts as the identity, so card i uses sprite frame i in drawSpeedScreen.
        for (int i = 0; i < 30; i++) {
            TopTrumpsCanvas.cardOrder[i] = i;
        }
    }

    public final boolean render(Graphics g) {
        // screenEntered is true only on the first frame after screenId changes. Screen 7 uses
        // this to disconnect a session once, on entry.
        if (TopTrumpsCanvas.renderedScreen != TopTrumpsCanvas.screenId) {
            TopTrumpsCanvas.screenEntered = true;
            TopTrumpsCanvas.renderedScreen = TopTrumpsCanvas.screenId;
        }
        else {
            TopTrumpsCanvas.screenEntered = false;
        }

        switch (TopTrumpsCanvas.screenId) {
            case 1:
                // Screen 1 draws nothing; once stage 0 has loaded, it registers the bitmap fonts,
                // starts stage 10 and opens the language screen.
                if (TextRenderer.tryLoadEntry(474, 0)) {
                    loadTexts();
                    TextRenderer.removeLookup(474, 10);
                    TopTrumpsCanvas.screenId = 2;
                    TopTrumpsCanvas.screenReady = false;
                }
                break;
            case 2:
                TopTrumpsCanvas.fillScreen(g, 0);
                // Widgets are built once per visit; screenReady false means this screen still has to be
                // made.
                if (!TopTrumpsCanvas.screenReady) {
                    TopTrumpsCanvas.screenReady = true;
                    TopTrumpsCanvas.screenState = 0;
                    startPanel = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight);
                    MenuWidget panel;
                    (panel = MenuWidget.createStack(startPanel)).setStretch(1);
                    MenuWidget column;
                    (column = MenuWidget.createColumn(panel)).setStretch(1);
                    MenuWidget.createFiller(column);
                    AnimatedSprite logo = new AnimatedSprite(17);
                    MenuWidget logoItem;
                    (logoItem = MenuWidget.createCustom(column, logo)).setVisible(true);
                    logo.setFrame(0);
                    MenuWidget.createFiller(column);
                    // Five language entries from bank 256, all unstyled except the first, which
                    // matches screenState 0.
                    itemCount = menuSizeIds.length;

                    for (int i = 0; i < menuSizeIds.length; i++) {
                        buttons[i] = TopTrumpsCanvas.createMenuItem(column, menuSizeIds[i], 256, TopTrumpsCanvas.itemId(0, false));
                    }

                    buttons[0].setFontId(TopTrumpsCanvas.itemId(0, true));
                    MenuWidget.createFiller(column);
                    MenuWidget.createFiller(column);
                    MenuWidget.createFiller(column);
                    TopTrumpsCanvas.buildLayout(panel);
                }

                startPanel.paint(g);
                // A bar is filled behind the selected entry and the entry is painted again so it
                // sits on top of the bar.
                TopTrumpsCanvas.fillRect(g, 0, buttons[TopTrumpsCanvas.screenState].getPosY(), TopTrumpsCanvas.screenWidth, buttons[TopTrumpsCanvas.screenState].getTotalHeight());
                buttons[TopTrumpsCanvas.screenState].paint(g);
                TopTrumpsCanvas.drawCardPanel(g, 0, 1, 999);
                TopTrumpsCanvas.drawPausePanel(g, 0, 17, 0, 18, 256);
                break;
            case 3:
                // Splash chain: screen 4 shows image 6 until stage 10 has loaded and three seconds
                // have passed, then screen 5 (image 7), then screen 3 (image 5), then loading
                // screen 6.
                TopTrumpsCanvas.fillScreen(g, 0);
                drawCardScreen(g, 16777215, 5);
                if (TextRenderer.tryLoadEntry(474, 14)) {
                    TextRenderer.removeLookup(474, 17);
                    // barStart takes the chain count right after stage 17 begins, so the bar on
                    // screen 6 measures progress as that count falls.
                    barStart = TextRenderer.countChain(474, 17);
                    scheduleScreen(6);
                }
                break;
            case 4:
                TopTrumpsCanvas.fillScreen(g, 0);
                drawCardScreen(g, 16777215, 6);
                if (TextRenderer.tryLoadEntry(474, 10)) {
                    TextRenderer.removeLookup(474, 14);
                    scheduleScreen(5);
                }
                break;
            case 5:
                TopTrumpsCanvas.fillScreen(g, 0);
                drawCardScreen(g, 16777215, 7);
                if (TextRenderer.tryLoadEntry(474, 14)) {
                    TextRenderer.removeLookup(474, 17);
                    barStart = TextRenderer.countChain(474, 17);
                    scheduleScreen(3);
                }
                break;
            case 6:
                TopTrumpsCanvas.fillScreen(g, 0);
                // Built once per visit: it loads records, sets barEnd to 5 and builds roundPanel
                // with background, logo and text 0.
                if (!TopTrumpsCanvas.screenReady) {
                    TopTrumpsCanvas.screenReady = true;
                    TopTrumpsCanvas.loadRecords(true);
                    barStart = TextRenderer.countChain(474, 17);
                    barEnd = 5;
                    MenuWidget.release(screenWidthButton);
                    roundPanel = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight);
                    MenuWidget panel;
                    (panel = MenuWidget.createStack(roundPanel)).setStretch(1);
                    AnimatedSprite background = new AnimatedSprite(8);
                    MenuWidget.createCustom(panel, background);
                    background.setFrame(0);
                    MenuWidget column;
                    (column = MenuWidget.createColumn(panel)).setStretch(1);
                    MenuWidget.createFiller(column);
                    AnimatedSprite logo = new AnimatedSprite(17);
                    MenuWidget logoItem;
                    (logoItem = MenuWidget.createCustom(column, logo)).setVisible(true);
                    logo.setFrame(0);
                    MenuWidget.createFiller(column);
                    TopTrumpsCanvas.createMenuItem(column, 0, 256, TopTrumpsCanvas.itemId(1, false));
                    MenuWidget.createFiller(column);
                    MenuWidget.createFiller(column);
                }

                // The first finished check loads card values and wraps texts, leaving barEnd at 0;
                // the next finished check starts the timed switch to the main menu.
                if (TextRenderer.tryLoadEntry(474, 17)) {
                    if (!initDone) {
                        loadCardValues();
                        --barEnd;
                        loadCardData();
                        barEnd -= 4;
                        initDone = true;
                    }
                    else {
                        scheduleScreen(7);
                    }
                }

                roundPanel.paint(g);
                // Progress is barStart minus the current chain count. Example: barStart 10, chain
                // count 4 and barEnd 5 gives 6 of a maximum of 15.
                drawBar(g, barX, barY, barStart - TextRenderer.countChain(474, 17), barStart + barEnd, barWidth, barHeight);
                TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
                break;
            case 7:
                if (TopTrumpsCanvas.screenEntered && TopTrumpsCanvas.multiplayerSession != null) {
                    TopTrumpsCanvas.multiplayerSession.disconnect();
                    TopTrumpsCanvas.multiplayerSession = null;
                    System.gc();
                }
                TopTrumpsCanvas.fillScreen(g, 0);
                // mainMenuBuilt false means the main menu must be rebuilt; session events clear it to
                // force that.
                if (!TopTrumpsCanvas.mainMenuBuilt) {
                    // The menu sound plays on rebuild unless the pause panel is showing.
                    if (!TopTrumpsCanvas.pausePanelShown) {
                        TopTrumpsCanvas.playSound(0);
                    }

                    // barEnd is -1 once roundPanel has been released, so later rebuilds skip the
                    // release.
                    if (barEnd != -1) {
                        MenuWidget.release(roundPanel);
                    }

                    barEnd = -1;
                    TopTrumpsCanvas.mainMenuBuilt = true;
                    // Entry 2 of the main menu shows text 29 or 30 according to soundOn.
                    helpMenuIds[2] = TopTrumpsCanvas.soundOn ? 29 : 30;
                    buildMenuScreen(96);
                }

                // cursorIndex 7 marks the main menu as the last list shown.
                TopTrumpsCanvas.cursorIndex = 7;
                drawListScreen(g, 96, helpMenuIds, 0, 1);
                break;
            case 8:
                drawListScreen(g, 102, cardMenuIds, 0, 2);
                break;
            case 9:
                drawNameScreen(g, 999, 2);
                break;
            case 10:
                drawListScreen(g, 40, difficultyIds, 0, 2);
                break;
            case 11:
                drawListScreen(g, 97, exitMenuIds, 0, 2);
                break;
            case 12:
                // cursorIndex 12 records page 12 itself as origin, so its back key falls back to
                // settings, screen 11.
                TopTrumpsCanvas.cursorIndex = 12;
                drawLoadScreen(g, 101, 2);
                break;
            case 13:
                drawListScreen(g, 115, statIds, 0, 2);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                drawLoadScreen(g, 115, 2);
                break;
            case 18:
                drawLoadScreen(g, 119, 2);
                break;
            case 19:
                drawLoadScreen(g, 114, 2);
                break;
            case 20:
                drawLoadScreen(g, 100, 2);
                break;
            case 21:
                drawSpeedScreen(g, 999, 2);
                break;
            case 22:
                drawListScreen(g, 121, sortMenuIds, 0, 2);
                break;
            case 23:
                drawLoadScreen(g, 117, 2);
                break;
            case 24:
                drawLoadScreen(g, 118, 2);
                break;
            case 25:
                drawLoadScreen(g, 104, 2);
                break;
            case 26:
                drawLoadScreen(g, 105, 2);
                break;
            case 27:
                // rebuildLevelMenu, set outside this screen, forces a new menu root before screen
                // 27 is drawn.
                if (TopTrumpsCanvas.rebuildLevelMenu) {
                    TopTrumpsCanvas.rebuildLevelMenu = false;
                    buildMenuScreen(106);
                }
                drawListScreen(g, 106, roundMenuIds, 0, 2);
                break;
            case 28:
                drawListScreen(g, 104, settingsMenuIds, 0, 2);
                break;
            case 29:
                drawListScreen(g, 105, deckMenuIds, 0, 2);
                break;
            case 30:
                drawListScreen(g, 107, teamMenuIds, 0, 2);
                break;
            case 31:
                drawPanelScreen(g, 108, 0, 2, true);
                break;
            case 32:
                drawListScreen(g, 110, networkMenuIds, 0, 2);
                break;
            case 34:
                drawWaitScreen(g, 0, 2);
                break;
            case 35:
                drawHostScreen(g, 2);
                break;
            case 36:
                // cursorIndex tells which screen led here; it is painted one last time with
                // screenReady forced true, so it is not rebuilt, and then its root is released.
                if (TopTrumpsCanvas.cursorIndex == 27) {
                    TopTrumpsCanvas.screenReady = true;
                    drawListScreen(g, 106, roundMenuIds, 0, 2);
                    MenuWidget.release(rootPanel);
                }
                else if (TopTrumpsCanvas.cursorIndex == 31) {
                    TopTrumpsCanvas.screenReady = true;
                    drawPanelScreen(g, 108, 0, 2, true);
                    MenuWidget.release(networkPanel);
                }
                else if (TopTrumpsCanvas.cursorIndex == 35) {
                    TopTrumpsCanvas.screenReady = true;
                    drawHostScreen(g, 2);
                    MenuWidget.release(resultRoot);
                }

                // Network games and deck type 1 build the game's main screen; deck type 2 outside
                // playMode 3 takes the other branch.
                if (TopTrumpsCanvas.playMode == 3) {
                    TopTrumpsCanvas.buildMainScreen();
                }
                else if (TopTrumpsCanvas.gameType == 1) {
                    TopTrumpsCanvas.buildMainScreen();
                }
                else {
                    // Only deck type 2 with playMode other than 3 goes to screen 42 through
                    // buildAboutScreen. With playMode 4, selectionMode is also set.
                    TopTrumpsCanvas.buildAboutScreen();
                    TopTrumpsCanvas.screenId = 42;
                    if (TopTrumpsCanvas.playMode == 4) {
                        TopTrumpsCanvas.selectionMode = true;
                    }
                }

                // Control passes to GameScreen; screenReady is cleared for whichever screen is
                // shown next.
                TopTrumps.canvas.setScreen(GameScreen.getInstance());
                TopTrumpsCanvas.screenReady = false;
                break;
            case 37:
                // The score table is built on entry and on any later clearing of screenReady;
                // drawNameScreen then sets screenReady.
                if (!TopTrumpsCanvas.screenReady) {
                    buildSelectScreen(103);
                }
                drawNameScreen(g, 0, 999);
                break;
            case 38:
                drawLoadScreen(g, 116, 2);
                break;
            default:
                break;
        }

        // Cleared at the end of every frame; drawLoadScreen sets it only while its own page is
        // being drawn.
        TopTrumpsCanvas.selectionDone = false;
        return true;
    }

    public final void onHide() {
        // Marks the pause panel so the next input only dismisses it, and stops any playing sound.
        TopTrumpsCanvas.pausePanelShown = true;
        SoundManager.stopCurrent();
    }

    public final void onShow() {
        SoundManager.stopCurrent();
    }

    /**
     * Switches to the given screen once the three-second display timer has run out.
     */
    private void scheduleScreen(int screen) {
        // Armed once per screen, for three seconds from startTime. Example: startTime 1000 and
        // frame time 2200 gives a delay of 1800 and a deadline of 4000.
        if (!timerPending) {
            armTimer((int) (3000L - (GameCanvas.lastFrameTime - startTime)));
            timerPending = true;
        }

        // Splash screens use timerDeadline in checkWaitDone; after the switch startTime is reset
        // so the next splash counts from here.
        if (checkWaitDone()) {
            startTime = GameCanvas.lastFrameTime;
            TopTrumpsCanvas.screenId = screen;
            timerPending = false;
            TopTrumpsCanvas.screenReady = false;
        }
    }

    private void armTimer(int delay) {
        timerDeadline = GameCanvas.lastFrameTime + delay;
    }

    private void setWaitDeadline(int id, long delay) {
        // Only id 2222 sets the deadline; any other id is ignored.
        if (id == 2222) {
            waitDeadline = GameCanvas.lastFrameTime + delay;
        }
    }

    private boolean checkWaitDone() {
        // Screens 34 and 35 use the 60-second waitDeadline and every other screen the splash
        // timerDeadline; a deadline equal to the frame time counts as passed.
        if (TopTrumpsCanvas.screenId != 35 && TopTrumpsCanvas.screenId != 34) {
            if (timerDeadline <= GameCanvas.lastFrameTime) {
                return true;
            }
            return false;
        }
        if (waitDeadline <= GameCanvas.lastFrameTime) {
            return true;
        }
        return false;
    }

    /**
     * Reacts to events reported by the multiplayer session.
     */
    public final void setPosition(int key, int option) {
        // Event 1 ends the session attempt. The option picks the banner text, the main menu is
        // rebuilt (mainMenuBuilt false) with the banner shown, and waiting blocks input on screen 35.
        switch (key) {
            case 1:
                switch (option) {
                    case 1:
                        TopTrumpsCanvas.setBanner(166, 171);
                        break;
                    case 3:
                        TopTrumpsCanvas.setBanner(166, 171);
                        // On the host's lobby, option 3 replaces the banner's second text with
                        // 173.
                        if (TopTrumpsCanvas.screenId == 35 && TopTrumpsCanvas.connectionMode == 1) {
                            TopTrumpsCanvas.setBanner(166, 173);
                        }
                        break;
                    case 4:
                        TopTrumpsCanvas.setBanner(166, 173);
                        break;
                    case 5:
                        TopTrumpsCanvas.setBanner(166, 171);
                        break;
                    case 6:
                        TopTrumpsCanvas.setBanner(166, 171);
                        break;
                    case 10:
                        TopTrumpsCanvas.setBanner(166, 172);
                        break;
                    default:
                        TopTrumpsCanvas.setBanner(166, 999);
                        break;
                }

                // The main menu is rebuilt with the banner, and waiting blocks lobby input until
                // the session reports otherwise.
                TopTrumpsCanvas.hasBanner = true;
                TopTrumpsCanvas.screenId = 7;
                TopTrumpsCanvas.mainMenuBuilt = false;
                TopTrumpsCanvas.screenReady = false;
                TopTrumpsCanvas.waiting = true;
                TopTrumpsCanvas.multiplayerSession.closeSession();
                break;
            case 21:
                switch (option) {
                    // Options 121 and 122 of event 21 return to the main menu with banner 167, but
                    // screenReady is left as it was.
                    case 121:
                    case 122:
                        TopTrumpsCanvas.setBanner(167, 999);
                        TopTrumpsCanvas.hasBanner = true;
                        TopTrumpsCanvas.screenId = 7;
                        TopTrumpsCanvas.mainMenuBuilt = false;
                        TopTrumpsCanvas.waiting = true;
                        TopTrumpsCanvas.multiplayerSession.closeSession();
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                if (TopTrumpsCanvas.connectionMode == 2) {
                    // A joining player learns the player count from the option: option 2 gives 3
                    // players. For the host this event does nothing.
                    TopTrumpsCanvas.playerCount = option + 1;
                    return;
                }
                break;
            case 60:
                return;
            case 61:
                // Setting the start time to 0 makes the 25-second window on the host list count as
                // elapsed, so confirm can restart the search.
                lastLoadTime = 0L;
                return;
            case 100:
                // Event 100 sets waiting; a joining player also gets deck type 1.
                TopTrumpsCanvas.waiting = true;
                if (TopTrumpsCanvas.connectionMode == 2) {
                    TopTrumpsCanvas.gameType = 1;
                    return;
                }
                break;
            case 101:
                // On screen 35, event 101 starts the game through screen 36 with cursorIndex 35;
                // elsewhere it closes the session.
                if (TopTrumpsCanvas.screenId == 35) {
                    TopTrumpsCanvas.screenId = 36;
                    TopTrumpsCanvas.cursorIndex = 35;
                    TopTrumpsCanvas.waiting = false;
                    return;
                }

                TopTrumpsCanvas.multiplayerSession.closeSession();
                return;
            case 102:
                // On the lobby, event 102 closes the session, releases the lobby and returns to
                // the main menu with banner 169; elsewhere it does nothing.
                if (TopTrumpsCanvas.screenId == 35) {
                    TopTrumpsCanvas.multiplayerSession.closeSession();
                    MenuWidget.release(resultRoot);
                    TopTrumpsCanvas.screenReady = false;
                    TopTrumpsCanvas.screenId = 7;
                    TopTrumpsCanvas.mainMenuBuilt = false;
                    TopTrumpsCanvas.setBanner(169, 999);
                    TopTrumpsCanvas.hasBanner = true;
                    TopTrumpsCanvas.waiting = true;
                    return;
                }
                break;
            case 200:
                return;
            default:
                break;
        }
    }

    private void buildMenuScreen(int titleId) {
        // Builds the shared list root: background sprite under a column that holds the title in a
        // scrollable TextMenu, then six entries labelled from exitMenuIds, which drawListScreen
        // relabels per screen.
        TopTrumpsCanvas.screenState = 0;
        rootPanel = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight);
        innerPanel = MenuWidget.createStack(rootPanel);
        innerPanel.setStretch(1);
        AnimatedSprite startSprite = new AnimatedSprite(8);
        MenuWidget.createCustom(innerPanel, startSprite);
        startSprite.setFrame(0);
        contentPanel = MenuWidget.createColumn(innerPanel);
        contentPanel.setStretch(1);
        listPanel = MenuWidget.createColumn(contentPanel);
        listPanel.setStretch(1);
        listMenu = (TextMenu) TextMenu.createItem(listPanel);
        headerItem = TopTrumpsCanvas.createMenuItem(MenuWidget.createColumn(listMenu), titleId, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false));
        // Title margins are 0 on the sides, 7% of the screen height above and 5% below.
        headerItem.setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, 7 * TopTrumpsCanvas.screenHeight / 100, 5 * TopTrumpsCanvas.screenHeight / 100);
        MenuWidget.createFiller(contentPanel);

        for (int i = 0; i < exitMenuIds.length; i++) {
            buttons[i] = TopTrumpsCanvas.createMenuItem(contentPanel, exitMenuIds[i], TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(3, false));
        }

        MenuWidget.createFiller(contentPanel);
        MenuWidget.createFiller(contentPanel);
        TopTrumpsCanvas.buildLayout(innerPanel);
    }

    private void drawListScreen(Graphics g, int titleId, int[] ids, int leftLabel, int rightLabel) {
        // itemCount comes from the array on every frame, so cursor wrapping matches the list being
        // drawn.
        itemCount = ids.length;
        // The title marquee moves every frame, 2% of the screen width per step.
        scrollMenu(scrollOffset, listMenu, 2);
        if (!TopTrumpsCanvas.screenReady) {
            TopTrumpsCanvas.screenReady = true;
            TopTrumpsCanvas.screenState = 0;
            animating = true;
            headerItem.setTextKey(TopTrumpsCanvas.textTable, titleId);
            // scrollOffset is the title's width minus the screen width less 4. Example: a
            // 200-pixel title on a 176-pixel screen gives 28, so it scrolls; a negative value
            // stops scrolling.
            scrollOffset = TextRenderer.getStringWidthById(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, titleId)) - (TopTrumpsCanvas.screenWidth - 4);

            // Entries past itemCount are hidden, and missing ones up to itemCount are created, so
            // one root serves lists of different lengths.
            for (int i = 0; i < buttons.length; i++) {
                if (i > itemCount - 1) {
                    if (buttons[i] != null) {
                        buttons[i].setVisible(false);
                    }
                }
                else {
                    if (buttons[i] == null) {
                        buttons[i] = TopTrumpsCanvas.createMenuItem(contentPanel, ids[i], TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(3, false));
                    }

                    // teamMenuIds labels always come from bank 256. On screen 13 the first three
                    // labels also come from bank 256, and the fourth is text 120 from textTable.
                    if (ids != teamMenuIds && TopTrumpsCanvas.screenId != 13) {
                        buttons[i].setTextKey(TopTrumpsCanvas.textTable, ids[i]);
                    }
                    else if (TopTrumpsCanvas.screenId == 13 && i == 3) {
                        buttons[3].setTextKey(TopTrumpsCanvas.textTable, 120);
                    }
                    else {
                        buttons[i].setTextKey(256, ids[i]);
                    }

                    buttons[i].setVisible(true);
                    buttons[i].setFontId(TopTrumpsCanvas.itemId(3, false));
                }
            }

            // On the main menu the sound entry is relabelled from soundOn, as in handleMainMenu.
            if (TopTrumpsCanvas.screenId == 7) {
                if (TopTrumpsCanvas.soundOn) {
                    buttons[2].setTextKey(TopTrumpsCanvas.textTable, 29);
                }
                else {
                    buttons[2].setTextKey(TopTrumpsCanvas.textTable, 30);
                }
            }

            rootPanel.invalidate();
        }

        // The highlight bar is drawn behind the selected entry, which is then painted again over
        // it.
        rootPanel.paint(g);
        TopTrumpsCanvas.fillRect(g, 0, buttons[TopTrumpsCanvas.screenState].getPosY(), TopTrumpsCanvas.screenWidth, buttons[TopTrumpsCanvas.screenState].getTotalHeight());
        buttons[TopTrumpsCanvas.screenState].paint(g);
        TopTrumpsCanvas.drawBannerText(g);
        drawHint(g);
        TopTrumpsCanvas.drawCardPanel(g, leftLabel, rightLabel, 999);
        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
    }

    /**
     * Builds the list of hosts found while searching for a game.
     */
    private void buildPlayScreen() {
        // Only the joining side arms the 60-second timeout that drawWaitScreen checks.
        if (TopTrumpsCanvas.connectionMode == 2) {
            setWaitDeadline(2222, 60000L);
        }
        countPanel = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight);
        innerPanel = MenuWidget.createStack(countPanel);
        innerPanel.setStretch(1);
        AnimatedSprite startSprite = new AnimatedSprite(8);
        MenuWidget.createCustom(innerPanel, startSprite);
        startSprite.setFrame(0);
        contentPanel = MenuWidget.createColumn(innerPanel);
        blinkBox = MenuWidget.createColumn(innerPanel);
        MenuWidget blinkParent;
        (blinkParent = MenuWidget.createRow(blinkBox)).setMarginTop(70 * TopTrumpsCanvas.screenHeight / 100);

        // The ten blink markers sit in a row placed 70% down the screen and start hidden.
        for (int i = 0; i < blinkItems.length; i++) {
            blinkItems[i] = TopTrumpsCanvas.createMenuItem(blinkParent, 6, 256, TopTrumpsCanvas.itemId(1, true));
            blinkItems[i].setVisible(false);
        }

        contentPanel.setStretch(1);
        this.listPanel = MenuWidget.createColumn(contentPanel);
        contentPanel.setStretch(1);
        this.listPanel = MenuWidget.createColumn(contentPanel);
        headerItem = TopTrumpsCanvas.createMenuItem(this.listPanel, 113, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false));
        headerItem.setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, 7 * TopTrumpsCanvas.screenHeight / 100, 5 * TopTrumpsCanvas.screenHeight / 100);
        // Slot 36 is cleared, and itemCount 0 keeps cursor keys idle until drawWaitScreen counts
        // hosts.
        TopTrumpsCanvas.writeString(TopTrumpsCanvas.zeroByte, 36);
        TopTrumpsCanvas.screenState = 0;
        itemCount = 0;
        AnimatedSprite upArrow;
        (upArrow = new AnimatedSprite(11)).setFrame(0);
        prevArrow = MenuWidget.createCustom(contentPanel, upArrow);
        countList = TextMenu.createItem(contentPanel);
        MenuWidget rows = MenuWidget.createColumn(countList);

        // Each of ten hosts gets three widgets: a name entry, a second-column entry and a plain
        // text line, which is why handleLoadMenu scrolls by three rows.
        for (int i = 0; i < 10; i++) {
            buttons[i] = TopTrumpsCanvas.createMenuItem(rows, 12, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false));
            backItems[i] = TopTrumpsCanvas.createMenuItem(rows, 12, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false));
            MenuWidget.createTextFromTable(rows, 12, TopTrumpsCanvas.textTable);
        }

        buttons[0].setFontId(TopTrumpsCanvas.itemId(1, true));
        backItems[0].setFontId(TopTrumpsCanvas.itemId(1, true));
        AnimatedSprite downArrow;
        (downArrow = new AnimatedSprite(11)).setFrame(1);
        nextArrow = MenuWidget.createCustom(contentPanel, downArrow);
        MenuWidget spacerTitle;
        (spacerTitle = TopTrumpsCanvas.createMenuItem(contentPanel, 113, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false))).setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, 7 * TopTrumpsCanvas.screenHeight / 100, 0);
        spacerTitle.setVisible(false);
        // Layout runs before measuring so heights are real. Example: list height 120 and 12-pixel
        // rows give 360 for all rows and a start position of -120.
        TopTrumpsCanvas.buildLayout(innerPanel);
        countPanel.layout();
        int listHeight = countList.getTotalHeight();
        int rowsHeight = buttons[0].getTotalHeight() * 10 * 3;
        ((TextMenu) countList).setPosition(0, (listHeight - rowsHeight) / 2);
    }

    private void drawWaitScreen(Graphics g, int leftLabel, int rightLabel) {
        if (!TopTrumpsCanvas.screenReady) {
            TopTrumpsCanvas.screenReady = true;
            // No host is selected until one appears; lastLoadTime opens the 25-second search
            // window.
            TopTrumpsCanvas.screenState = -1;
            lastLoadTime = GameCanvas.lastFrameTime;

            for (int i = 0; i < 10; i++) {
                buttons[i].setTextKey(256, 29);
                backItems[i].setTextKey(TopTrumpsCanvas.textTable, 12);
            }

            countPanel.invalidate();
        }

        byte[] names = TopTrumpsCanvas.multiplayerSession.getRecordNames();
        int count;
        // Records seen within the window are held: lastLoadTime -1 turns off the timeout that
        // would otherwise clear them.
        if ((count = TopTrumpsCanvas.multiplayerSession.getRecordCount()) > 0 && names[0] != 0 && GameCanvas.lastFrameTime - lastLoadTime < 25000L) {
            lastLoadTime = -1L;
        }

        // After the window with nothing held, the count is forced to 0 and the first byte of the
        // returned name array is zeroed.
        if (GameCanvas.lastFrameTime - lastLoadTime >= 25000L && lastLoadTime != -1L) {
            count = 0;
            names[0] = 0;
        }

        itemCount = 0;

        // The loop also stops at a zero first byte in the name array, so a cleared list shows no
        // hosts.
        for (int i = 0; i < count && names[0] != 0; i++) {
            ++itemCount;
            if (TopTrumpsCanvas.screenState == -1) {
                TopTrumpsCanvas.screenState = 0;
            }

            // Copies 30 of the 31 bytes of host i's record.
            TextRenderer.copyBytes(names, i * 31, 30, savedNames[i], 0);

            // host names end at a '-' separator
            int nameLength;
            for (nameLength = 0; savedNames[i][nameLength] != 45; nameLength++) {
            }

            // The name part goes into slot 36 + i, so ten hosts use slots 36 to 45; screenState
            // moves from -1 to 0 once one host is listed.
            TopTrumpsCanvas.writeStringAt(savedNames[i], 36 + i, 0, nameLength);
            buttons[i].setTextKey(256, 36 + i);
            backItems[i].setTextKey(TopTrumpsCanvas.textTable, 16);
        }

        // With no hosts, entry 0 shows text 13 while searching and text 21 after the window, when
        // confirm restarts the search.
        if (count == 0) {
            if (GameCanvas.lastFrameTime - lastLoadTime < 25000L) {
                buttons[0].setTextKey(TopTrumpsCanvas.textTable, 13);
            }
            else {
                buttons[0].setTextKey(TopTrumpsCanvas.textTable, 21);
            }
        }

        // The arrows show only when more than one host is listed and more exist above or below the
        // cursor.
        if (count > 1) {
            if (TopTrumpsCanvas.screenState > 0) {
                prevArrow.setVisible(true);
            }
            else {
                prevArrow.setVisible(false);
            }

            if (TopTrumpsCanvas.screenState < count - 1) {
                nextArrow.setVisible(true);
            }
            else {
                nextArrow.setVisible(false);
            }
        }
        else {
            nextArrow.setVisible(false);
            prevArrow.setVisible(false);
        }

        countPanel.paint(g);
        if (count == 0) {
            if (GameCanvas.lastFrameTime - lastLoadTime < 25000L) {
                TopTrumpsCanvas.drawCardPanel(g, 999, rightLabel, 999);

                // One more marker shows each frame; when blinkIndex reaches 11, one past the last
                // marker, all are hidden and the count restarts.
                for (int i = 0; i < blinkItems.length; i++) {
                    if (i == blinkIndex) {
                        blinkItems[i].setVisible(true);
                    }
                }

                ++blinkIndex;
                if (blinkIndex == blinkItems.length + 1) {
                    blinkIndex = 0;

                    for (int i = 0; i < blinkItems.length; i++) {
                        blinkItems[i].setVisible(false);
                    }
                }
            }
            else {
                // After the window the left softkey shows label 8 and the blink stops.
                TopTrumpsCanvas.drawCardPanel(g, 8, rightLabel, 999);

                for (int i = 0; i < blinkItems.length; i++) {
                    blinkItems[i].setVisible(false);
                }

                blinkIndex = 0;
            }
        }
        else {
            for (int i = 0; i < blinkItems.length; i++) {
                blinkItems[i].setVisible(false);
            }

            TopTrumpsCanvas.drawCardPanel(g, leftLabel, rightLabel, 999);
        }

        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
        // The timeout back to the main menu applies only while still on screen 34. It sets the
        // same banner texts as setPosition's option 4 of event 1, and clears mainMenuBuilt so the main
        // menu is rebuilt.
        if (checkWaitDone() && TopTrumpsCanvas.screenId == 34) {
            TopTrumpsCanvas.screenId = 7;
            TopTrumpsCanvas.setBanner(166, 173);
            TopTrumpsCanvas.hasBanner = true;
            TopTrumpsCanvas.mainMenuBuilt = false;
            TopTrumpsCanvas.screenReady = false;
        }
    }

    private void buildPanelScreen() {
        // Builds the name entry panel: title (leftColumn), player label (rightColumn), a text
        // field and footer text 87.
        TopTrumpsCanvas.screenState = 0;
        networkPanel = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight);
        MenuWidget panel;
        (panel = MenuWidget.createStack(networkPanel)).setStretch(1);
        AnimatedSprite background = new AnimatedSprite(8);
        MenuWidget.createCustom(panel, background);
        background.setFrame(0);
        MenuWidget column;
        (column = MenuWidget.createColumn(panel)).setStretch(1);
        MenuWidget header = MenuWidget.createColumn(column);
        leftColumn = TopTrumpsCanvas.createMenuItem(header, 108, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false));
        leftColumn.setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, 7 * TopTrumpsCanvas.screenHeight / 100, 5 * TopTrumpsCanvas.screenHeight / 100);
        rightColumn = TopTrumpsCanvas.createMenuItem(header, 83, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(3, false));
        rightColumn.setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, 7 * TopTrumpsCanvas.screenHeight / 100, 5 * TopTrumpsCanvas.screenHeight / 100);
        MenuWidget.createFiller(column);
        // Screen 33 gets a 15-character field; every other screen gets 4.
        if (TopTrumpsCanvas.screenId == 33) {
            optionMenu = TextMenu.createTextField(column, TopTrumpsCanvas.itemId(1, false), 15);
        }
        else {
            optionMenu = TextMenu.createTextField(column, TopTrumpsCanvas.itemId(1, false), 4);
        }

        MenuWidget.createFiller(column);
        MenuWidget.createTextFromTable(column, 87, TopTrumpsCanvas.textTable).setFontId(TopTrumpsCanvas.itemId(3, false));
        MenuWidget.createFiller(column);
        MenuWidget.createFiller(column);
        TopTrumpsCanvas.buildLayout(panel);
    }

    private void drawPanelScreen(Graphics g, int titleId, int leftLabel, int rightLabel, boolean showPlayerLabel) {
        if (!TopTrumpsCanvas.screenReady) {
            TopTrumpsCanvas.screenReady = true;
            TopTrumpsCanvas.screenState = 0;
            // The current player's slot is cleared so the field starts empty.
            TopTrumpsCanvas.writeString(TopTrumpsCanvas.emptyBytes, 32 + playerIndex);
            leftColumn.setTextKey(TopTrumpsCanvas.textTable, titleId);
            // The player label (text 83 + playerIndex) appears only on screen 31 when playMode is
            // not 3.
            if (TopTrumpsCanvas.screenId == 31 && TopTrumpsCanvas.playMode != 3) {
                if (showPlayerLabel) {
                    rightColumn.setTextKey(TopTrumpsCanvas.textTable, 83 + playerIndex);
                }

                rightColumn.setVisible(true);
            }
            else {
                rightColumn.setVisible(false);
            }

            networkPanel.invalidate();
        }

        TextRenderer.selectFont(TopTrumpsCanvas.itemId(1, false));
        networkPanel.paint(g);
        TopTrumpsCanvas.drawCardPanel(g, leftLabel, rightLabel, 999);
        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
    }

    /**
     * Builds the lobby screen that lists the players of a joined game.
     */
    private void buildHostScreen() {
        // Only the host arms the 60-second timeout that drawHostScreen checks.
        if (TopTrumpsCanvas.connectionMode == 1) {
            setWaitDeadline(2222, 60000L);
        }
        resultRoot = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight);
        innerPanel = MenuWidget.createStack(resultRoot);
        innerPanel.setStretch(1);
        AnimatedSprite background = new AnimatedSprite(8);
        MenuWidget.createCustom(innerPanel, background);
        background.setFrame(0);
        contentPanel = MenuWidget.createColumn(innerPanel);
        blinkBox = MenuWidget.createColumn(innerPanel);
        MenuWidget blinkParent;
        (blinkParent = MenuWidget.createRow(blinkBox)).setMarginTop(70 * TopTrumpsCanvas.screenHeight / 100);

        for (int i = 0; i < blinkItems.length; i++) {
            blinkItems[i] = TopTrumpsCanvas.createMenuItem(blinkParent, 6, 256, TopTrumpsCanvas.itemId(1, true));
            blinkItems[i].setVisible(false);
        }

        contentPanel.setStretch(1);
        this.listPanel = MenuWidget.createColumn(contentPanel);
        this.listPanel.setStretch(1);
        headerItem = TopTrumpsCanvas.createMenuItem(this.listPanel, 112, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false));
        headerItem.setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, 7 * TopTrumpsCanvas.screenHeight / 100, 5 * TopTrumpsCanvas.screenHeight / 100);
        // Shows slot 36, the host name set before the lobby was built, under the title.
        TopTrumpsCanvas.createMenuItem(this.listPanel, 36, 256, TopTrumpsCanvas.itemId(1, false));
        MenuWidget.createFiller(this.listPanel);
        rowsPanel = MenuWidget.createColumn(this.listPanel);
        rowsPanel.setStretch(1);
        MenuWidget.createFiller(this.listPanel);
        TopTrumpsCanvas.buildLayout(innerPanel);
    }

    private void drawHostScreen(Graphics g, int rightLabel) {
        // The rows are built once the player count is known; playerCount 0 defers the build to a
        // later frame. On the frames after the build, the blink runs.
        if (!TopTrumpsCanvas.screenReady && TopTrumpsCanvas.playerCount > 0) {
            for (int i = 0; i < blinkItems.length; i++) {
                blinkItems[i].setVisible(false);
            }

            blinkIndex = 0;
            TopTrumpsCanvas.screenReady = true;
            TopTrumpsCanvas.screenState = 0;

            for (int i = 0; i < TopTrumpsCanvas.playerCount; i++) {
                MenuWidget gapRow;
                // Each player gets a spacer row with a hidden text for height, then a row with
                // hidden padding, the seat label 64 + i from bank 256 and the player's name.
                MenuWidget.createFiller(gapRow = MenuWidget.createRow(rowsPanel));
                MenuWidget.createTextFromTable(gapRow, 64, 256).setVisible(false);
                MenuWidget row;
                MenuWidget.createTextFromTable(row = MenuWidget.createRow(rowsPanel), 64, 256).setVisible(false);
                MenuWidget.createTextFromTable(row, 64, 256).setVisible(false);
                TopTrumpsCanvas.createMenuItem(row, 64 + i, 256, TopTrumpsCanvas.itemId(3, false));
                MenuWidget.createTextFromTable(row, 64, 256).setVisible(false);
                MenuWidget.createTextFromTable(row, 64, 256).setVisible(false);
                if (i == 0) {
                    // Row 0 shows the local name from slot 32; the others show text 12 until a
                    // remote name arrives.
                    playerRows[i] = TopTrumpsCanvas.createMenuItem(row, 32, 256, TopTrumpsCanvas.itemId(1, false));
                }
                else {
                    playerRows[i] = TopTrumpsCanvas.createMenuItem(row, 12, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false));
                }

                MenuWidget.createFiller(row);
            }

            resultRoot.invalidate();
        }
        else {
            // Frames without a build run the same ten-step blink as the host list.
            for (int i = 0; i < blinkItems.length; i++) {
                if (i == blinkIndex) {
                    blinkItems[i].setVisible(true);
                }
            }

            ++blinkIndex;
            if (blinkIndex == blinkItems.length + 1) {
                blinkIndex = 0;

                for (int i = 0; i < blinkItems.length; i++) {
                    blinkItems[i].setVisible(false);
                }
            }
        }

        // The peer name table holds 5 bytes per remote player, with the name in the first 4. A zero
        // first byte means the seat is empty, and its slot is filled with spaces.
        byte[] peerNames = TopTrumpsCanvas.multiplayerSession.getPeerNames();

        // Remote players fill rows 1 to playerCount - 1 and slots 33 onward. playerRows has four
        // entries, so playerCount may be at most 4.
        for (int i = 0; i < TopTrumpsCanvas.playerCount - 1; i++) {
            // Example: peer i = 1 reads bytes 5 to 8 into slot 34 and relabels playerRows[2]. An
            // empty seat blanks its slot with spaces and keeps the row's previous label.
            if (peerNames[i * 5] != 0) {
                TextRenderer.copyBytes(peerNames, i * 5, 4, TopTrumpsCanvas.intBuffer, 0);
                TopTrumpsCanvas.writeString(TopTrumpsCanvas.intBuffer, 33 + i);
                playerRows[i + 1].setTextKey(256, 33 + i);
            }
            else {
                TopTrumpsCanvas.writeString(TopTrumpsCanvas.spaces, 33 + i);
            }
        }

        // Names are made unique every frame so duplicates from joining players are handled.
        assignNameIds();
        resultRoot.paint(g);
        // While waiting, no softkey labels are drawn.
        if (TopTrumpsCanvas.waiting) {
            TopTrumpsCanvas.drawCardPanel(g, 999, 999, 999);
        }
        else {
            TopTrumpsCanvas.drawCardPanel(g, 999, rightLabel, 999);
        }

        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
        if (checkWaitDone() && TopTrumpsCanvas.screenId == 35) {
            TopTrumpsCanvas.screenId = 7;
            TopTrumpsCanvas.setBanner(166, 173);
            TopTrumpsCanvas.hasBanner = true;
            TopTrumpsCanvas.mainMenuBuilt = false;
            TopTrumpsCanvas.screenReady = false;
        }
    }

    private void buildOptionScreen(int titleId) {
        // Builds a text page: scrolling title, up arrow, a container that will hold one widget per
        // line, and a down arrow.
        TopTrumpsCanvas.screenState = 0;
        cardPanel = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight);
        innerPanel = MenuWidget.createStack(cardPanel);
        innerPanel.setStretch(1);
        AnimatedSprite background = new AnimatedSprite(8);
        MenuWidget.createCustom(innerPanel, background);
        background.setFrame(0);
        contentPanel = MenuWidget.createColumn(innerPanel);
        contentPanel.setStretch(1);
        this.listPanel = MenuWidget.createColumn(contentPanel);
        this.listPanel.setStretch(1);
        MenuWidget titleSlot;
        (titleSlot = MenuWidget.createRow(this.listPanel)).setStretch(1);
        // The row holding the title has margins of -28 above and below.
        titleSlot.setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, -28, -28);
        optionList = (TextMenu) TextMenu.createItem(titleSlot);
        headerItem = TopTrumpsCanvas.createMenuItem(MenuWidget.createColumn(optionList), titleId, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false));
        headerItem.setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, 7 * TopTrumpsCanvas.screenHeight / 100, 5 * TopTrumpsCanvas.screenHeight / 100);
        AnimatedSprite upArrow;
        (upArrow = new AnimatedSprite(11)).setFrame(0);
        prevButton = MenuWidget.createCustom(contentPanel, upArrow);
        scrollBox = TextMenu.createContainer(contentPanel);
        scrollBox.setMarginLeft(5 * TopTrumpsCanvas.screenWidth / 100);
        scrollBox.setGravity(6);
        // Normal and focus colours are the same, so no line looks selected.
        TextMenu.setNormalColor(TopTrumpsCanvas.itemId(3, false));
        TextMenu.setFocusColor(TopTrumpsCanvas.itemId(3, false));
        AnimatedSprite downArrow;
        (downArrow = new AnimatedSprite(11)).setFrame(1);
        nextButton = MenuWidget.createCustom(contentPanel, downArrow);
        nextButton.setMarginBottom(5 * TopTrumpsCanvas.screenHeight / 100);
        TopTrumpsCanvas.buildLayout(innerPanel);
    }

    private void drawLoadScreen(Graphics g, int titleId, int rightLabel) {
        // Same title marquee as drawListScreen, but 3% of the screen width per step.
        scrollMenuDefault(scrollOffset, optionList);
        if (!TopTrumpsCanvas.screenReady) {
            TopTrumpsCanvas.screenReady = true;
            TopTrumpsCanvas.screenState = 0;
            // Lines are found for the current screen's text before the line widgets are created.
            updateCardMenu();
            headerItem.setTextKey(TopTrumpsCanvas.textTable, titleId);
            scrollOffset = TextRenderer.getStringWidthById(TextRenderer.getIndexedAddress(TopTrumpsCanvas.textTable, titleId)) - (TopTrumpsCanvas.screenWidth - 4);

            for (int i = 0; i < lineCount; i++) {
                // One widget per line; a line with no bytes shows text 12 instead.
                lineButtons[i] = MenuWidget.createTextFromTable(scrollBox, 12, TopTrumpsCanvas.textTable);
                if (TextRenderer.getByteArray(lineStarts[i]).length > 0) {
                    lineButtons[i].setTextId(lineStarts[i]);
                }
                else {
                    lineButtons[i].setTextKey(TopTrumpsCanvas.textTable, 12);
                }
            }

            // Layout must run before the heights are read.
            cardPanel.layout();
            contentWidth = scrollBox.getTotalHeight();
            lineWidth = lineButtons[0].getTotalHeight() * lineCount;
            ((TextMenu) scrollBox).setPosition(0, (contentWidth - lineWidth) / 2);
            minScroll = ((TextMenu) scrollBox).getY();
            maxScroll = minScroll + lineWidth - contentWidth;
            // Long texts start on the last line of the first page, so the handlers' steps of three
            // lines count from there.
            if (contentWidth < lineWidth) {
                ((TextMenu) scrollBox).scrollToIndex(TextMenu.getItemsPerPage() - 1);
            }

            cardPanel.invalidate();
        }

        if (contentWidth < lineWidth) {
            if (((TextMenu) scrollBox).getSelectedIndex() != 0
                    && ((TextMenu) scrollBox).getSelectedIndex() != TextMenu.getItemsPerPage() - 1) {
                prevButton.setVisible(true);
            }
            else {
                prevButton.setVisible(false);
            }

            if (((TextMenu) scrollBox).getY() >= maxScroll) {
                nextButton.setVisible(false);
            }
            else {
                nextButton.setVisible(true);
            }
        }
        else {
            prevButton.setVisible(false);
            nextButton.setVisible(false);
        }

        TopTrumpsCanvas.selectionDone = true;
        cardPanel.paint(g);
        TopTrumpsCanvas.drawCardPanel(g, 999, rightLabel, 999);
        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
    }

    /**
     * Adds one column of the score table: a hidden header label that keeps the width, then ten
     * cells from text ids firstTextId to firstTextId + 9.
     */
    private void addOptionRow(int rowId, int textBank, int firstTextId, MenuWidget parent) {
        MenuWidget row;
        MenuWidget label;
        (label = TopTrumpsCanvas.createMenuItem(row = MenuWidget.createColumn(parent), rowId, textBank, TopTrumpsCanvas.itemId(3, false))).setVisible(false);

        for (int i = 0; i < 10; i++) {
            // In the column with rowId 78, the cell at newScoreRank becomes the name field.
            if (TopTrumpsCanvas.newScoreRank == i && rowId == 78) {
                optionMenu = TextMenu.createTextField(row, TopTrumpsCanvas.itemId(3, false), 4);
            }
            else {
                MenuWidget.createTextSimple(row, firstTextId + i).setFontId(TopTrumpsCanvas.itemId(3, false));
            }
        }

        MenuWidget spacer;
        (spacer = MenuWidget.createColumn(parent)).setStretch(1);
        MenuWidget.createFiller(spacer);
    }

    private void buildSelectScreen(int titleId) {
        // newScoreRank -1 means no name is being entered, so the score table is loaded fresh.
        if (TopTrumpsCanvas.newScoreRank == -1) {
            TopTrumpsCanvas.saveOrLoadScores(false);
        }
        TopTrumpsCanvas.screenState = 0;
        namePanel = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight);
        innerPanel = MenuWidget.createStack(namePanel);
        innerPanel.setStretch(1);
        AnimatedSprite background = new AnimatedSprite(8);
        MenuWidget.createCustom(innerPanel, background);
        background.setFrame(0);
        contentPanel = MenuWidget.createColumn(innerPanel);
        contentPanel.setStretch(1);
        this.listPanel = MenuWidget.createColumn(contentPanel);
        MenuWidget title;
        (title = TopTrumpsCanvas.createMenuItem(this.listPanel, titleId, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(1, false))).setMargins(0 * TopTrumpsCanvas.screenWidth / 100, 0 * TopTrumpsCanvas.screenWidth / 100, 7 * TopTrumpsCanvas.screenHeight / 100, 5 * TopTrumpsCanvas.screenHeight / 100);
        // Index of the chosen table. Example: deck type 2, level 3 gives 5, so the header shows
        // text 77.
        int mode = (TopTrumpsCanvas.gameType - 1) * 3 + TopTrumpsCanvas.level - 1;
        headerItem = TopTrumpsCanvas.createMenuItem(this.listPanel, 72 + mode, TopTrumpsCanvas.textTable, TopTrumpsCanvas.itemId(3, false));
        headerItem.setMargins(0, 0, 0, 3 * TopTrumpsCanvas.screenHeight / 200);
        MenuWidget columnHeader;
        MenuWidget.createFiller(columnHeader = MenuWidget.createRow(contentPanel));
        // A hidden text in the header row sets the row height used for scrolling.
        sampleItem = MenuWidget.createTextSimple(columnHeader, 73);
        sampleItem.setVisible(false);
        MenuWidget.createFiller(columnHeader);
        MenuWidget.createTextFromTable(columnHeader, 78, TopTrumpsCanvas.textTable).setFontId(TopTrumpsCanvas.itemId(3, false));
        MenuWidget.createFiller(columnHeader);
        // Deck type 2 adds a third data column, 79, in the header and the rows.
        if (TopTrumpsCanvas.gameType == 2) {
            MenuWidget.createTextFromTable(columnHeader, 79, TopTrumpsCanvas.textTable).setFontId(TopTrumpsCanvas.itemId(3, false));
            MenuWidget.createFiller(columnHeader);
        }

        MenuWidget.createTextFromTable(columnHeader, 80, TopTrumpsCanvas.textTable).setFontId(TopTrumpsCanvas.itemId(3, false));
        MenuWidget.createFiller(columnHeader);
        AnimatedSprite upArrow;
        (upArrow = new AnimatedSprite(11)).setFrame(0);
        upButton = MenuWidget.createCustom(contentPanel, upArrow);
        upButton.setMarginTop(2);
        levelList = TextMenu.createItem(contentPanel);
        MenuWidget rows;
        MenuWidget.createFiller(rows = MenuWidget.createRow(levelList));
        addOptionRow(64, 256, 64, rows);
        addOptionRow(78, TopTrumpsCanvas.textTable, 74, rows);
        if (TopTrumpsCanvas.gameType == 2) {
            addOptionRow(79, TopTrumpsCanvas.textTable, 94, rows);
        }

        addOptionRow(80, TopTrumpsCanvas.textTable, 84, rows);
        AnimatedSprite downArrow;
        (downArrow = new AnimatedSprite(11)).setFrame(1);
        downButton = MenuWidget.createCustom(contentPanel, downArrow);
        downButton.setMarginBottom(7 * TopTrumpsCanvas.screenHeight / 100);
        TopTrumpsCanvas.buildLayout(innerPanel);
        // The footer is added after buildLayout, and namePanel.layout below measures everything.
        footerPanel = MenuWidget.createColumn(innerPanel);
        footerPanel.setStretch(1);
        MenuWidget.createFiller(footerPanel).setStretch(1);
        MenuWidget.createTextFromTable(footerPanel, 87, TopTrumpsCanvas.textTable).setFontId(TopTrumpsCanvas.itemId(3, false));
        namePanel.layout();
        levelContent = levelList.getTotalHeight();
        // The table holds ten rows, and levelSpan is their full height.
        levelSpan = sampleItem.getTotalHeight() * 10;
        ((TextMenu) levelList).setPosition(0, (levelContent - levelSpan + sampleItem.getTotalHeight()) / 2);
        levelMin = ((TextMenu) levelList).getY();
        levelMax = levelMin + levelSpan - levelContent;
        // If every row fits, both arrows stay hidden.
        if (levelContent >= levelSpan) {
            upButton.setVisible(false);
            downButton.setVisible(false);
        }

        // Moves the list so the new score's row is in view. Example: rank 7 with 12-pixel rows
        // moves it by -84.
        if (TopTrumpsCanvas.newScoreRank != -1) {
            ((TextMenu) levelList).moveBy(0, -TopTrumpsCanvas.newScoreRank * sampleItem.getTotalHeight());
        }
    }

    private void drawNameScreen(Graphics g, int leftLabel, int rightLabel) {
        if (!TopTrumpsCanvas.screenReady) {
            TopTrumpsCanvas.screenReady = true;
            // Screen 9 only shows the table, without footer; screen 37 sets banner 145/149 and
            // shows it only while the name is being entered.
            if (TopTrumpsCanvas.screenId == 9) {
                footerPanel.setVisible(false);
            }
            else {
                TopTrumpsCanvas.setBanner(145, 149);
                if (!searching) {
                    TopTrumpsCanvas.hasBanner = true;
                }

                footerPanel.setVisible(true);
            }
        }

        // Arrows show only on screen 9 or on screen 37 after the name is stored, and only when the
        // rows overflow.
        if (TopTrumpsCanvas.screenId != 9 && (TopTrumpsCanvas.screenId != 37 || !searching)) {
            downButton.setVisible(false);
            upButton.setVisible(false);
        }
        else if (levelContent < levelSpan) {
            if (((TextMenu) levelList).getY() <= levelMin) {
                upButton.setVisible(false);
            }
            else {
                upButton.setVisible(true);
            }

            if (((TextMenu) levelList).getY() >= levelMax) {
                downButton.setVisible(false);
            }
            else {
                downButton.setVisible(true);
            }
        }

        TextRenderer.selectFont(TopTrumpsCanvas.itemId(3, false));
        namePanel.paint(g);
        TopTrumpsCanvas.drawBannerText(g);
        TopTrumpsCanvas.drawCardPanel(g, leftLabel, rightLabel, 999);
        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
    }

    private static void drawSpeedScreen(Graphics g, int leftLabel, int rightLabel) {
        // Name text 1 + card and description 7 + card; stat item i shows value card * 4 + 1 + i,
        // so card 2 starts at 9.
        TopTrumpsCanvas.cardNameItem.setTextKey(TopTrumpsCanvas.cardNameTable, 1 + TopTrumpsCanvas.selectedCard);
        TopTrumpsCanvas.cardTextItem.setTextKey(TopTrumpsCanvas.cardTextTable, 7 + TopTrumpsCanvas.selectedCard);

        for (int i = 0; i < TopTrumpsCanvas.statValueItems.length; i++) {
            TopTrumpsCanvas.statValueItems[i].setTextKey(TopTrumpsCanvas.cardValueTable, TopTrumpsCanvas.selectedCard * 4 + 1 + i);
        }

        if (!TopTrumpsCanvas.screenReady) {
            TopTrumpsCanvas.screenReady = true;

            // On entry the in-game hand, icons, timer and top row are hidden, leaving the card and
            // the left/right buttons.
            for (int i = 0; i < TopTrumpsCanvas.handItems.length; i++) {
                TopTrumpsCanvas.cardLabels[i].setVisible(false);
                TopTrumpsCanvas.handItems[i].setVisible(false);
                TopTrumpsCanvas.cardBackItems[i].setVisible(false);
            }

            TopTrumpsCanvas.leftButton.setVisible(true);
            TopTrumpsCanvas.rightButton.setVisible(true);

            for (int i = 0; i < TopTrumpsCanvas.playerIcons.length; i++) {
                TopTrumpsCanvas.playerIcons[i].setVisible(false);
            }

            TopTrumpsCanvas.timerItem.setVisible(false);
            TopTrumpsCanvas.topRow.setVisible(false);
            TopTrumpsCanvas.clockFrame.setVisible(false);
        }

        // cardOrder maps the browsed card to its sprite frame.
        TopTrumpsCanvas.cardFocus.setFrame(TopTrumpsCanvas.cardOrder[TopTrumpsCanvas.selectedCard]);
        TopTrumpsCanvas.mainMenu.paint(g);

        TopTrumpsCanvas.drawStatLines(g);

        TopTrumpsCanvas.drawCardPanel(g, leftLabel, rightLabel, 999);
        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
    }

    /**
     * Fills the screen and, unless the id is 999, draws a full-screen image over it.
     */
    private static void drawCardScreen(Graphics g, int color, int imageId) {
        // A new root and image widget are made on every call, so nothing is kept between frames.
        TopTrumpsCanvas.fillScreen(g, color);
        if (imageId != 999) {
            MenuWidget splash;
            MenuWidget.createImage(splash = MenuWidget.createRoot(0, 0, TopTrumpsCanvas.screenWidth, TopTrumpsCanvas.screenHeight), imageId);
            splash.paint(g);
        }

        TopTrumpsCanvas.drawPausePanel(g, 1, 35, 3, 163, TopTrumpsCanvas.textTable);
    }

    /**
     * Plays the short highlight animation next to the selected entry.
     */
    private void drawHint(Graphics g) {
        if (animating) {
            AnimatedSprite hint;
            (hint = new AnimatedSprite(18)).setPosition((176 - hint.getFrameWidth()) / 2, buttons[TopTrumpsCanvas.screenState].getPosY() + buttons[TopTrumpsCanvas.screenState].getTotalHeight() / 2 - hint.getCenterY());
            hint.setFrame(animFrame);
            hint.draw(g);
            // After five frames the animation stops and its frame resets.
            ++animFrame;
            if (animFrame == 5) {
                animating = false;
                animFrame = 0;
            }
        }
    }

    /**
     * Word-wraps the text at the given address in place by replacing spaces
     * and newlines with terminators; the text end is marked with '|'.
     */
    private static void wrapText(int address) {
        // Lines may be at most 95% of the screen width less 4 pixels: a 176-pixel screen gives
        // 163.
        int maxWidth = 95 * TopTrumpsCanvas.screenWidth / 100;
        int lastNonSpace = address;
        int lastSpaceIndex = 0;
        int i = 0;
        boolean foundNull = false;

        while (!foundNull) {
            // At the end, the byte just before the terminator becomes the end marker and the one
            // before it becomes the last line's terminator, so those two bytes are overwritten. If
            // the last line is too wide, it breaks at the last fitting space.
            if (TextRenderer.getByte(lastNonSpace + i) == 0) {
                foundNull = true;
                int addr;
                TextRenderer.setByte((addr = lastNonSpace + i) - 1, (byte) 124);
                TextRenderer.setByte(addr - 2, (byte) 0);
                if (maxWidth - 4 - TextRenderer.getStringWidthById(lastNonSpace) < 0) {
                    TextRenderer.setByte(lastSpaceIndex, (byte) 0);
                }
            }
            else if (TextRenderer.getByte(lastNonSpace + i) == 32 && lastNonSpace + i != address) {
                int pos;
                TextRenderer.setByte(pos = lastNonSpace + i, (byte) 0);
                // If the line fits, the space is restored and kept as the next break point.
                if (maxWidth - 4 - TextRenderer.getStringWidthById(lastNonSpace) >= 0) {
                    TextRenderer.setByte(pos, (byte) 32);
                    lastSpaceIndex = pos;
                }
                else if (lastSpaceIndex != 0 && lastSpaceIndex > lastNonSpace) {
                    TextRenderer.setByte(pos, (byte) 32);
                    TextRenderer.setByte(lastSpaceIndex, (byte) 0);
                    lastNonSpace = lastSpaceIndex + 1;
                    i = -1;
                }
                else {
                    // Too wide with no earlier space on this line: break at this space.
                    int breakPos;
                    TextRenderer.setByte(breakPos = lastNonSpace + i, (byte) 0);
                    lastNonSpace = breakPos + 1;
                    lastSpaceIndex = breakPos;
                    i = -1;
                }
            }
            else if (TextRenderer.getByte(lastNonSpace + i) == 10) {
                int pos;
                TextRenderer.setByte(pos = lastNonSpace + i, (byte) 0);
                if (maxWidth - 4 - TextRenderer.getStringWidthById(lastNonSpace) < 0 && lastSpaceIndex != 0 && lastSpaceIndex > lastNonSpace) {
                    TextRenderer.setByte(lastSpaceIndex, (byte) 0);
                }

                lastNonSpace = pos + 1;
                lastSpaceIndex = pos;
                i = -1;
            }

            ++i;
        }
    }

    /**
     * Records the start address of every terminated line up to the '|' end marker.
     */
    private void findLines(int address) {
        // Scans to the end marker; each terminator closes a line. Example: "AB", terminator, "C",
        // terminator, end marker gives starts at address and address + 3, so lineCount is 2.
        lineCount = 0;
        int start = address;

        for (int i = 0; TextRenderer.getByte(start + i) != 124; i++) {
            if (TextRenderer.getByte(start + i) == 0) {
                int termPos = start + i;
                lineStarts[lineCount] = start;
                ++lineCount;
                start = termPos + 1;
                i = -1;
            }
        }
    }

    /**
     * Makes player names unique by appending a rising digit to duplicates.
     */
    private void assignNameIds() {
        // Buffer 0 is cleared and gets the first player's name from slot 32, which is never
        // changed.
        for (int i = 0; i < frameDirty[0].length; i++) {
            frameDirty[0][i] = 0;
        }

        byte[] firstName;
        TextRenderer.copyBytes(firstName = TextRenderer.getByteArray(TextRenderer.getIndexedAddress(256, 32)), 0, firstName.length, frameDirty[0], 0);

        for (int player = 1; player < TopTrumpsCanvas.playerCount; player++) {
            for (int i = 0; i < frameDirty[player].length; i++) {
                frameDirty[player][i] = 0;
            }

            byte[] name;
            TextRenderer.copyBytes(name = TextRenderer.getByteArray(TextRenderer.getIndexedAddress(256, 32 + player)), 0, name.length, frameDirty[player], 0);

            int suffixPos;
            // The suffix goes right after the first player's name, at most at index 3.
            for (suffixPos = 0; suffixPos < 3 && frameDirty[0][suffixPos] != 0; suffixPos++) {
            }

            byte suffix = 49;
            boolean duplicate = true;
            while (duplicate) {
                // The name's first four bytes are compared with player 0 and then with every other
                // player, including ones not yet processed.
                duplicate = TopTrumpsCanvas.regionMatches(frameDirty[0], 0, frameDirty[player], 0, 4);

                for (int other = 0; other < TopTrumpsCanvas.playerCount && !duplicate; other++) {
                    if (other != player) {
                        duplicate = TopTrumpsCanvas.regionMatches(frameDirty[other], 0, frameDirty[player], 0, 4);
                    }
                }

                // The suffix grows before it is written, so the first value stored is one above
                // the start. Example: two players named the same 3 bytes get byte 50 at index 3.
                if (duplicate) {
                    suffix++;
                    frameDirty[player][suffixPos] = suffix;
                }
            }

            // The fixed name goes back into the player's slot.
            TopTrumpsCanvas.writeString(frameDirty[player], 32 + player);
        }
    }

    /**
     * Draws the loading progress bar.
     */
    private static void drawBar(Graphics g, int startX, int startY, int pendingDeals, int maxDeals, int width, int height) {
        // Progress is capped at maxDeals - 1, which fills the bar.
        if (pendingDeals > maxDeals - 1) {
            pendingDeals = maxDeals - 1;
        }

        // Scaled in two integer steps. Example: 6 of 15 gives 6 * 100 / 14 = 42%, and 42 * 123 /
        // 100 = 51 pixels.
        int fill = pendingDeals * 100 / (maxDeals - 1) * width / 100;
        // The filled part is drawn first, then the outline over the full width.
        g.setColor(12424503);
        g.fillRect(startX, startY, fill, height);
        g.setColor(0);
        g.drawRect(startX, startY, width, height);
    }

    private static void scrollMenuDefault(int range, TextMenu menu) {
        scrollMenu(range, menu, 3);
    }

    /**
     * Scrolls an over-long title back and forth within the given range.
     */
    public static void scrollMenu(int range, TextMenu menu, int step) {
        // A range of 0 or less means the title fits and stays put.
        if (range > 0) {
            // Example: step 2 on a 176-pixel screen moves 3 pixels. scrollRight is static, so
            // every marquee shares one direction.
            menu.moveBy((scrollRight ? -1 : 1) * (step * TopTrumpsCanvas.screenWidth) / 100, 0);
            if (scrollRight && menu.getX() > menu.getPosX() + range) {
                scrollRight = false;
                return;
            }

            // Leaving the range on one side reverses the direction, so the title moves back and
            // forth.
            if (menu.getX() < menu.getPosX() - range) {
                scrollRight = true;
            }
        }
    }
}
