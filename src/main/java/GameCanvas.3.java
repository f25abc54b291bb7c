import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

// Main canvas of the game: runs the game loop, the menu stack and its dialogs, key and touch
// input, menu drawing and the high-score table.
//
// Layout of dataTable used by the menus: each menu has a record at 350 + dataTable[401 + menuId]
// (type, header, item count or text source, then item ids or text id); each item has four shorts
// at 411 + item * 4 (type, parameter, state, label). Item state 0 is selectable, 1 is greyed out
// and 2 is hidden.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int[] pixels;
    public static int pixelWidth;
    public static int pixelHeight;
    public static final byte[] PNG_TRNS = "tRNS".getBytes();
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[22168];
    public static int imageLength;
    public static byte[] decodeBuffer = new byte[22168];
    public static boolean[] soundLoaded;
    public static Player[] players;
    public static ToneControl[] toneControls;
    public static boolean soundPlaying = false;
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int outlineColor;
    public static int currentSound = -1;
    public static int queuedSound = -1;
    public static int soundTimer = 0;
    public static int soundLength = 0;
    public static int frameTime;
    public static int tick;
    public static int frameDelta;
    public static boolean cursorMoved;
    public static int cursorMoveTick;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKey;
    public static int keyRepeat;
    public static int[] savedClip = new int[4];
    public static byte[] settings;
    public static short[] dataTable;
    public static int[] scoreTable;
    public static boolean initialized;
    public static boolean ready;
    public static boolean hideSoftKeys;
    public static int pointerState;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int pointerStartY;
    public static boolean pointerDown;
    public static String[] labels = new String[96];
    public static boolean redrawRequested;
    public static Graphics graphics;
    public static boolean paintFinished;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean waitingForPaint;
    public static boolean suspended;
    public static boolean repaintNeeded;
    public static boolean fullRedraw;
    public static GameMidlet midlet;
    public static Thread worker;
    public static GameCanvas instance;
    public static int lastWakeTime;
    public static Object lock = new Object();
    public static boolean menuDrawn;
    public static boolean resumeRequested;
    public static boolean showingTitle;
    public static boolean dialogOpen;
    public static boolean titleReady;
    public static boolean menuDataLoaded;
    public static int dialogItem;
    public static String dialogText;
    public static int[] menuStack = new int[5];
    public static int[] menuCursor = new int[5];
    public static int[] menuItems = new int[8];
    public static int menuDepth;
    public static int selectedIndex;
    public static int itemCount;
    public static int menuType;
    public static int menuHeader;
    public static int scrollTop;
    public static int pendingMenu;
    public static int resumeMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int dialogScroll;
    public static int loadedScoreTable;
    // Score table columns of ten rows each: score, rank, extra value, time in seconds, player id.
    public static int[] scoreData;
    // Name column followed by note column, ten rows each.
    public static String[] scoreNames;
    public static int dialogLineHeight;
    public static int dialogLineCount;
    public static int maxScroll;
    public static int layoutFont;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutText;
    public static Command okCommand;
    public static int sceneCounter;
    public static int sceneTimer;
    public static int sceneFlags;
    public static int sceneIndex;
    public static int sceneStep;
    public static int sceneLimit;
    public static int sceneMode;
    public static int sceneValue;

    private static void repaintAndWait() {
        // Does nothing if a paint is still in progress, so two waits never overlap.
        if (!paintFinished) {
            return;
        }
        repaintNeeded = false;
        waitingForPaint = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!paintFinished);

        waitingForPaint = false;
        // Setting fullRedraw after the wait makes the next paint redraw everything, not just part
        // of the screen.
        fullRedraw = true;
    }

    private static void initialize() {
        if (initialized) {
            return;
        }
        initTiming();
        loadOptions();
        enterTitle();
        initSettings();
        loadStrings(0);
        initialized = true;
        loadFrameGroup(0);
        ready = true;
    }

    @Override
    public final void run() {
        // State is reset here, before loadResources and initialize, because the loop below relies
        // on these flags having known values on the first pass.
        initialized = false;
        loadedScoreTable = -1;
        paintFinished = true;
        loadResources();
        initialize();
        gameStarted = false;
        inGame = false;
        waitingForPaint = false;
        repaintNeeded = false;
        fullRedraw = true;
        hideSoftKeys = false;
        suspended = false;
        refreshMenu();
        resetInput();
        mainLoop:
        while (true) {
            if (worker == null) {
                return;
            }
            menuDrawn = false;
            do {
                if (!suspended) {
                    updateFrameTiming();
                    processInput();
                    if (worker == null) {
                        return;
                    }

                    if (inGame) {
                        // A false return means the game has ended. worker is checked first so that
                        // a shutdown during the update is not followed by endGame.
                        if (!updateGame()) {
                            if (worker == null) {
                                return;
                            }

                            endGame();
                            resetTiming();
                            gameStarted = false;
                            inGame = false;
                            fullRedraw = true;
                            repaintNeeded = false;
                            refreshMenu();
                            resetInput();
                        }
                    } else if (!updateMenu()) {
                        if (worker == null) {
                            return;
                        }

                        repaintNeeded = false;
                        fullRedraw = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearDialogText();
                            resetTiming();
                            gameStarted = true;
                            beginGame();
                        } else if (layoutText != null) {
                            fitTextLayout(layoutFont, layoutText, layoutWidth, layoutHeight);
                        }

                        resetInput();
                    }

                    if (worker == null) {
                        return;
                    }

                    if (repaintNeeded) {
                        instance.requestRepaint();

                        // redrawRequested is cleared on every pass, and the loop keeps yielding
                        // until a paint has finished with no new request arriving meanwhile. This
                        // stops game state from changing in the middle of a paint.
                        do {
                            redrawRequested = false;

                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                        } while (!paintFinished || redrawRequested);

                        repaintNeeded = false;
                    } else {
                        if (worker == null) {
                            return;
                        }

                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }

                    // While an idle menu is shown, sleep until woken up or ten seconds pass.
                    boolean idleInMenu = !inGame & menuDrawn;
                    boolean timeElapsed = false;
                    // lastWakeTime is updated only when the wait is interrupted. Otherwise the
                    // comparison stays true and each idle pass waits again. The milliseconds are
                    // cut to int on both sides, so the test is only meaningful while the values do
                    // not wrap.
                    if (lastWakeTime + 10000 < (int) System.currentTimeMillis()) {
                        timeElapsed = true;
                    }

                    if (idleInMenu & timeElapsed) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                lastWakeTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }

                // While suspended, the loop polls every 100 ms and does no update or input work.
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (worker != null);
            return;
        }
    }

    /**
     * Clearing worker first makes the loop thread return at its next check, before sounds stop and
     * options are saved.
     */
    public static void shutdown() {
        worker = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitGame() {
        midlet.exit();
    }

    private static void resetMenu() {
        stopAllSounds();
        inGame = false;
        fullRedraw = true;
        refreshMenu();
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Wakes any thread waiting on okCommand. Those threads must synchronize on the same
            // object.
            synchronized (okCommand) {
                okCommand.notifyAll();
            }
        }

    }

    private static void enterTitle() {
        showingTitle = true;
        pendingMenu = -1;
        titleReady = false;
        menuDataLoaded = false;
        menuHeader = -1;
        resumeMenu = -1;
        dialogOpen = false;
    }

    private static void setPendingMenu(int menuId) {
        pendingMenu = menuId;
    }

    private static void refreshMenu() {
        if (showingTitle) {
            loadFrameGroup(1);
            loadStrings(1);
            // settings[0] is cleared on the title screen. Item 9 sets it back to 1 when confirmed.
            settings[0] = 0;
            tryOpenDialog(9);
        } else {
            // The number of rows that fit in the 71-pixel menu area at the current font height.
            // For example, a 14-pixel font gives 5 rows.
            visibleRows = 71 / getFontHeight(0);
            resumeRequested = false;
            resetMenuLevel();
            if (gameStarted) {
                // A menu saved for resuming is used once and then cleared. Otherwise the pause
                // menu, id 2, is opened.
                if (resumeMenu != -1) {
                    pushMenu(resumeMenu);
                    resumeMenu = -1;
                } else {
                    pushMenu(2);
                }
                stopAllSounds();
            } else {
                loadStrings(2);
                // initGameState runs only the first time the menus are shown after the title
                // screen.
                if (!menuDataLoaded) {
                    initGameState();
                    menuDataLoaded = true;
                }

                pushMenu(0);
                // The pending menu is pushed on top of menu 0, so backing out of it returns to the
                // root menu.
                if (pendingMenu != -1) {
                    pushMenu(pendingMenu);
                    pendingMenu = -1;
                }
            }
        }

    }

    private static void clearDialogText() {
        dialogText = null;
    }

    private static boolean updateMenu() {
        if (showingTitle) {
            if (!dialogOpen) {
                if (!titleReady) {
                    loadTitleScreen();
                    titleReady = true;
                }

                updateTitleScreen();
            }

            repaintNeeded = true;
            return true;
        } else if (resumeRequested) {
            return false;
        } else {
            if (pointerDown) {
                selectItemAtPointer();
            }

            // Adjusts scrollTop so that selectedIndex stays within the visibleRows window.
            while (scrollTop > selectedIndex) {
                --scrollTop;
            }

            while (scrollTop + visibleRows <= selectedIndex) {
                ++scrollTop;
            }

            if (menuType == 0) {
                getFontHeight(0);
            }

            repaintNeeded = true;
            return true;
        }
    }

    private static boolean selectItemAtPointer() {
        // 66 is the top y of the first menu row. Rows are one font height tall and are offset by
        // scrollTop.
        int row = (pointerY - 66) / getFontHeight(0) + scrollTop;
        if (row >= scrollTop && row < scrollTop + visibleRows) {
            if (row >= itemCount) {
                return false;
            } else if (dataTable[411 + menuItems[row] * 4 + 2] != 0) {
                return false;
            } else {
                selectedIndex = row;
                return true;
            }
        } else {
            return false;
        }
    }

    // Opens the confirmation dialog for an item that asks for one; returns true when the item may act now.
    private static boolean tryOpenDialog(int item) {
        short needsConfirm = dataTable[411 + item * 4 + 1];
        // The dialog opens only when no dialog is already open. When item 13 re-activates the
        // stored item, this check lets it act instead of opening the dialog again.
        if (!dialogOpen && needsConfirm == 1) {
            dialogOpen = true;
            dialogItem = item;
            dialogText = replacePlaceholder(
                    labels[3],
                    labels[dataTable[411 + item * 4 + 3]],
                    1
            );
            // The text is laid out to fit a 188 by 71 box, the same area used for text menus.
            fitTextLayout(0, dialogText, 188, 71);
            dialogScroll = 0;
            return false;
        } else {
            return true;
        }
    }

    private static void activateItem(int item, int action) {
        short type = dataTable[411 + item * 4];
        short param = dataTable[411 + item * 4 + 1];
        // Only action 1 (select) has an effect. Actions 2 and 3 come from other keys but are
        // ignored by every item type here.
        if (type == 1 && action == 1) {
            pushMenu(param);
        }

        if (type == 4 && action == 1) {
            // Toggles the setting between 0 and 1 and saves it at once. Parameter 0 also stops any
            // sound that is playing.
            settings[param] = (byte) (1 - settings[param]);
            saveOptions();
            if (param == 0) {
                stopAllSounds();
            }

            onOptionToggled(param);
        }

        if (type == 2 && action == 1 && tryOpenDialog(item)) {
            handleAction(item);
        }

        if (type == 3 && action == 1 && tryOpenDialog(item)) {
            handleMenuAction(item);
        }

    }

    private static void handleAction(int item) {
        if (item == 10) {
            resumeRequested = true;
        }

        if (item == 5) {
            exitGame();
        }

        if (item == 12) {
            popMenu();
        }

        if (item == 13) {
            // Runs the item that opened the dialog. dialogOpen is still true at this point, so
            // tryOpenDialog lets it act. The dialog closes only afterwards.
            activateItem(dialogItem, 1);
            dialogOpen = false;
        }

        if (item == 14) {
            dialogOpen = false;
        }

        if (item == 7) {
            resetScores();
        }

        if (item == 9) {
            settings[0] = 1;
        }

    }

    private static void handleKey(int key) {
        if (dialogOpen) {
            if (keyMatches(key, 327686)) {
                activateItem(13, 1);
            }

            if (keyMatches(key, 131083)) {
                activateItem(14, 1);
            }

            if (keyMatches(key, 196608)) {
                --dialogScroll;
                if (dialogScroll < 0) {
                    dialogScroll = 0;
                }
            }

            if (keyMatches(key, 196611)) {
                ++dialogScroll;
                // Limits scrolling to the last line of the dialog. If there are no lines, the
                // value becomes negative.
                if (dialogScroll >= dialogLineCount - 1) {
                    dialogScroll = dialogLineCount - 1;
                }
            }

        } else if (showingTitle) {
            if (titleReady && keyMatches(key, 393229)) {
                showingTitle = false;
                refreshMenu();
                resetInput();
            }

        } else {
            switch (menuType) {
                case 0:
                    int step = 0;
                    if (keyMatches(key, 196608)) {
                        step = -1;
                    }

                    if (keyMatches(key, 196611)) {
                        step = 1;
                    }

                    // Move to the next selectable item, wrapping around the list.
                    while (step != 0) {
                        cursorMoved = true;
                        cursorMoveTick = tick;
                        selectedIndex += step;
                        if (selectedIndex < 0) {
                            selectedIndex = itemCount - 1;
                        }

                        if (selectedIndex >= itemCount) {
                            selectedIndex = 0;
                        }

                        if (dataTable[411 + menuItems[selectedIndex] * 4 + 2] == 0) {
                            step = 0;
                        }
                    }

                    int item = menuItems[selectedIndex];
                    if (keyMatches(key, 327686) || keyMatches(key, 196627) || keyMatches(key, 196630)) {
                        int action = 1;
                        if (!keyMatches(key, 327686)) {
                            if (keyMatches(key, 196627)) {
                                action = 2;
                            } else if (keyMatches(key, 196630)) {
                                action = 3;
                            }
                        }

                        activateItem(item, action);
                    }
                    break;
                case 1:
                    if (keyMatches(key, 196611)) {
                        ++textScroll;
                    }

                    if (keyMatches(key, 196608)) {
                        --textScroll;
                    }

                    if (textScroll > maxScroll) {
                        textScroll = maxScroll;
                    }

                    if (textScroll < 0) {
                        textScroll = 0;
                    }
                    break;
                case 2:
                    // List menus handle their own keys and return early, so the back-key handling
                    // below does not run for them.
                    handleKeyPress(key, menuStack[menuDepth]);
                    if (keyMatches(key, 196608) || keyMatches(key, 196611)) {
                        cursorMoved = true;
                        cursorMoveTick = tick;
                    }

                    return;
                default:
                    break;
            }

            // The back key pops a submenu. At the root it resumes the running game, or exits when
            // no game has been started.
            if (keyMatches(key, 131083)) {
                if (menuDepth != 0) {
                    activateItem(12, 1);
                } else if (gameStarted) {
                    activateItem(10, 1);
                } else {
                    activateItem(5, 1);
                }

            }
        }
    }

    private static void handleTouch(int key) {
        if (menuType == 2 && !keyMatches(key, 131083)) {
            handleKeyHold(key, menuStack[menuDepth]);
        }

        if (keyMatches(key, 97)) {
            // Touches below y 160 fall on the soft-key and pad strip, which is centred at x 104.
            // Touches above it select menu rows.
            if (pointerY > 160) {
                if (pointerX < 104 - getFontHeight(0)) {
                    instance.keyPressed(62);
                } else if (pointerX > 104 + getFontHeight(0)) {
                    instance.keyPressed(63);
                }

                if (menuType != 2) {
                    if (isDpadPressed(1)) {
                        instance.keyPressed(61);
                    }

                    if (isDpadPressed(0)) {
                        instance.keyPressed(60);
                    }

                    if (isDpadPressed(2)) {
                        instance.keyPressed(58);
                    }

                    if (isDpadPressed(3)) {
                        instance.keyPressed(59);
                    }
                }

            } else {
                if (!dialogOpen) {
                    if (menuType == 0 && selectItemAtPointer()) {
                        // A tap on a row is passed on as the key stored in dataTable[6] minus 50.
                        instance.keyPressed(dataTable[6] - 50);
                    }
                }

            }
        }
    }

    private static void resetMenuLevel() {
        menuDepth = -1;
    }

    private static void loadMenuItem() {
        int menuId = menuStack[menuDepth];
        // Reads the menu record for the current menu id. Its layout is described in the class
        // comment.
        short record = dataTable[401 + menuId];
        menuType = dataTable[350 + record];
        menuHeader = dataTable[350 + record + 1];
        itemCount = 0;
        scrollTop = 0;
        if (menuType == 0) {
            int firstSelectable = -1;
            // Hidden items (state 2) and empty slots (-1) are skipped, so menuItems holds only the
            // rows that are shown.
            for (int slot = 3; slot < dataTable[350 + record + 2] + 3; slot++) {
                short item = dataTable[350 + record + slot];
                if (item != -1 && dataTable[411 + item * 4 + 2] != 2) {
                    menuItems[itemCount] = item;
                    if (firstSelectable == -1 && dataTable[411 + item * 4 + 2] == 0) {
                        firstSelectable = itemCount;
                    }
                    itemCount++;
                }
            }

            // This looks up selectedIndex as an item id, not as a row. If that entry is not in
            // state 0, the selection falls back to the first selectable row.
            if (dataTable[411 + selectedIndex * 4 + 2] != 0 && firstSelectable > -1) {
                selectedIndex = firstSelectable;
            }
        } else if (menuType == 1) {
            String text = "";
            short source = dataTable[350 + record + 2];
            short textId = dataTable[350 + record + 3];
            switch (source) {
                case 1:
                    text = labels[textId];
                    // Menu 3 gets an extra paragraph appended from labels[60].
                    if (menuId == 3) {
                        text = text + "\n\n" + labels[60];
                    }
                    break;
                case 2:
                    // Only text ids below 256 build score text. Larger ids leave the text empty.
                    if (textId < 256) {
                        text = buildScoreText(textId);
                    }
                    break;
                default:
                    break;
            }

            fitTextLayout(0, text, 188, 71);
            textScroll = 0;
            // A text menu counts as one item.
            ++itemCount;
        } else if (menuType == 2) {
            enterListMenu(menuId);
        }

        refreshMenuItems(menuId);
    }

    private static void pushMenu(int menuId) {
        // The cursor of the level being left is saved, so popMenu can restore it. menuStack holds
        // five levels, and a sixth push goes out of range.
        if (menuDepth >= 0) {
            menuCursor[menuDepth] = selectedIndex;
        }

        ++menuDepth;
        menuStack[menuDepth] = menuId;
        selectedIndex = 0;
        loadMenuItem();
    }

    private static void popMenu() {
        // Must not be called at depth 0. Callers use item 12 only when menuDepth is not 0.
        --menuDepth;
        selectedIndex = menuCursor[menuDepth];
        loadMenuItem();
    }

    private static int indexOfValue(int menuId, int item) {
        short record = dataTable[401 + menuId];

        for (int i = 0; i < dataTable[350 + record + 2]; ++i) {
            if (dataTable[350 + record + 3 + i] == item) {
                return i;
            }
        }

        return -1;
    }

    // Directions: 0 left, 1 right, 2 up, 3 down, taken from the pointer over the on-screen pad.
    private static boolean isDpadPressed(int direction) {
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        if (pointerY > 160) {
            // The pad is centred at x 104, with font-height units around it. Left and right are
            // the bands between half and a whole font height from the centre. Up and down lie in
            // the middle column, above or below y 160 plus half a font height. Points exactly on a
            // boundary match no direction.
            if (pointerX < 104 - (getFontHeight(0) >> 1) && pointerX > 104 - getFontHeight(0)) {
                left = true;
            }

            if (pointerX > 104 + (getFontHeight(0) >> 1) && pointerX < 104 + getFontHeight(0)) {
                right = true;
            }
        }

        if (pointerY > 160) {
            if (pointerX > 104 - (getFontHeight(0) >> 1) && pointerX < 104 + (getFontHeight(0) >> 1)) {
                if (pointerY < 160 + (getFontHeight(0) >> 1)) {
                    up = true;
                }

                if (pointerY > 160 + (getFontHeight(0) >> 1)) {
                    down = true;
                }
            }
        }

        if (direction == 0 && left) {
            return true;
        } else if (direction == 1 && right) {
            return true;
        } else if (direction == 2 && up) {
            return true;
        } else {
            return direction == 3 && down;
        }
    }

    private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        if (hideSoftKeys) {
            return;
        }

        graphics.setColor(2105376);
        // A dark triangle is drawn one pixel down and left of each arrow, giving it a shadow.
        if (canScrollUp) {
            fillTriangle(98, 166, 104, 160, 110, 166);
        }

        if (canScrollDown) {
            fillTriangle(98, 168, 104, 174, 110, 168);
        }

        boolean upPressed = isDpadPressed(2);
        boolean downPressed = isDpadPressed(3);
        if (upPressed) {
            graphics.setColor(16777164);
        } else {
            graphics.setColor(16777164);
        }

        if (canScrollUp) {
            fillTriangle(99, 165, 105, 159, 111, 165);
        }

        if (downPressed) {
            graphics.setColor(16777164);
        } else {
            graphics.setColor(16777164);
        }

        if (canScrollDown) {
            fillTriangle(99, 167, 105, 173, 111, 167);
        }

    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (hideSoftKeys) {
            return;
        }

        outlineColor = 7161856;
        boolean leftPressed = false;
        boolean rightPressed = false;
        // The soft keys respond only to touches within the 13-pixel strip from y 160 to y 173.
        if (pointerY > 160 && pointerY < 173) {
            if (pointerX < 104 - getFontHeight(0)) {
                leftPressed = true;
            } else if (pointerX > 104 + getFontHeight(0)) {
                rightPressed = true;
            }
        }

        graphics.setColor(16777164);
        if (leftPressed) {
            graphics.setColor(16777164);
        }

        if (leftLabel != -1) {
            drawOutlinedText(512, labels[leftLabel], 6, 160, 16 | 4);
        }

        graphics.setColor(16777164);
        if (rightPressed) {
            graphics.setColor(16777164);
        }

        if (rightLabel != -1) {
            drawOutlinedText(512, labels[rightLabel], 202, 160, 16 | 8);
        }

    }

    private static void drawMenu() {
        setClipRect(0, 0, 208, 173);
        if (dialogOpen) {
            drawCurrentScreen();
            outlineColor = 6964742;
            graphics.setColor(15153664);
            // The dialog text is drawn from y 66 and scrolled one line height per step.
            drawText(0, 10, 66, dialogScroll * dialogLineHeight);
            boolean canScrollUp = false;
            if (dialogScroll > 0) {
                canScrollUp = true;
            }

            boolean canScrollDown = false;
            if (dialogScroll < dialogLineCount - 1) {
                canScrollDown = true;
            }

            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(1, 2);
        } else if (showingTitle) {
            drawTitleScreen();
            drawSoftKeys(57, -1);
        } else {
            menuDrawn = true;
            drawCurrentScreen();
            int lineY = 66;
            int leftLabel = -1;
            boolean canScrollUp = false;
            boolean canScrollDown = false;
            int rightLabel;
            // The right soft key shows back in a submenu, resume during a game, and exit at the
            // root.
            if (menuDepth > 0) {
                rightLabel = 5;
            } else if (gameStarted) {
                rightLabel = 8;
            } else {
                rightLabel = 7;
            }

            switch (menuType) {
                case 0:
                    for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; ++row) {
                        int base = menuItems[row] * 4;
                        short type = dataTable[411 + base];
                        short param = dataTable[411 + base + 1];
                        short state = dataTable[411 + base + 2];
                        short labelId = dataTable[411 + base + 3];
                        String text = labels[labelId];
                        int color = 9134365;
                        if (type == 4) {
                            String prefix = text + " : ";
                            if (settings[param] == 1) {
                                text = prefix + labels[9];
                            } else {
                                text = prefix + labels[10];
                            }
                        }

                        if (state == 1) {
                            color = 10982237;
                        } else if (row == selectedIndex) {
                            color = 16777164;
                            if (type == 4) {
                                leftLabel = 6;
                            } else if (type == 5) {
                                int on = 0;
                                if (settings[param] != 0) {
                                    on = 1;
                                }

                                leftLabel = on + 9;
                            } else {
                                leftLabel = 4;
                            }
                        }

                        outlineColor = 16641400;
                        graphics.setColor(color);
                        drawOutlinedText(0, text, 104, lineY, 1 | 16);
                        lineY += getFontHeight(0);
                    }

                    if (scrollTop > 0) {
                        canScrollUp = true;
                    }

                    // Down scrolling is possible while rows remain below the visible window.
                    if (scrollTop < itemCount - visibleRows) {
                        canScrollDown = true;
                    }

                    drawScrollArrows(canScrollUp, canScrollDown);
                    drawSoftKeys(leftLabel, rightLabel);
                    break;
                case 1:
                    graphics.setColor(9134365);
                    drawText(0, 10, 66, textScroll);
                    if (textScroll > 0) {
                        canScrollUp = true;
                    }

                    if (textScroll < maxScroll) {
                        canScrollDown = true;
                    }

                    drawScrollArrows(canScrollUp, canScrollDown);
                    drawSoftKeys(-1, rightLabel);
                    break;
                case 2:
                    drawScoreBar(menuStack[menuDepth]);
                    break;
                default:
                    break;
            }
        }

    }

    // Inserts a score into the table; an entry with a known player id replaces that player's
    // lower entry. Returns the row used, or -1 when the score does not enter the table.
    private static int addHighScore(int table, String name, int score, int extra, int playerId, String note) {
        // Reloads the table when a different table is cached or nothing has been loaded yet. After
        // this call, scoreData and scoreNames describe the given table.
        if (loadedScoreTable != table || scoreData == null) {
            loadScores(table);
        }

        int inserted = -1;

        // Finds the first row whose score is strictly lower than the new one, so a score equal to
        // an existing entry goes below it. Rows 0 to 9 are kept in descending score order, and
        // each column is a block of ten in scoreData.
        for (int row = 0; row < 10; ++row) {
            if (score > scoreData[row]) {
                if (playerId == 0) {
                    // Shifts rows down one place, starting from row 8, so the entry in row 9 drops
                    // off the table. Every data column and both name columns move together, so a
                    // row stays consistent.
                    for (int from = 8; from >= row; --from) {
                        int column;
                        for (column = 0; column < 5; ++column) {
                            scoreData[from + 1 + column * 10] = scoreData[from + column * 10];
                        }

                        for (column = 0; column < 2; ++column) {
                            scoreNames[from + 1 + column * 10] = scoreNames[from + column * 10];
                        }
                    }
                } else {
                    int existing = -1;
                    // The scan never stops early, so if the same player id appears twice, the last
                    // matching row wins.
                    for (int i = 0; i < 10; ++i) {
                        if (scoreData[i + 40] == playerId) {
                            existing = i;
                        }
                    }

                    if (existing == -1) {
                        for (int from = 8; from >= row; --from) {
                            int column;
                            for (column = 0; column < 5; ++column) {
                                scoreData[from + 1 + column * 10] = scoreData[from + column * 10];
                            }

                            for (column = 0; column < 2; ++column) {
                                scoreNames[from + 1 + column * 10] = scoreNames[from + column * 10];
                            }
                        }
                    } else {
                        // The player already holds a better or equal row above this one. Nothing
                        // is inserted, and -1 is returned.
                        if (existing < row) {
                            break;
                        }

                        // Shifts only the rows between the insert point and the player's old row.
                        // The old entry is overwritten, so the player keeps a single entry and the
                        // rows below it stay where they are. For example, existing = 6 and row = 2
                        // moves rows 2 to 5 down into 3 to 6.
                        if (existing > row) {
                            for (int from = existing - 1; from >= row; --from) {
                                int column;
                                for (column = 0; column < 5; ++column) {
                                    scoreData[from + 1 + column * 10] = scoreData[from + column * 10];
                                }

                                for (column = 0; column < 2; ++column) {
                                    scoreNames[from + 1 + column * 10] = scoreNames[from + column * 10];
                                }
                            }
                        }
                    }
                }

                scoreData[row] = score;
                // This rank is provisional. The ranking pass below overwrites it.
                scoreData[row + 10] = row;
                scoreData[row + 20] = extra;
                // Stored as whole seconds since the epoch so that it fits in an int.
                scoreData[row + 30] = (int) (System.currentTimeMillis() / 1000L);
                scoreData[row + 40] = playerId;
                scoreNames[row] = name;
                // A null note is stored as an empty string, so readers of the note column never
                // see null.
                scoreNames[row + 10] = note == null ? "" : note;
                inserted = row;
                break;
            }
        }

        if (inserted < 0) {
            return -1;
        } else {
            // Equal scores of known players share a rank.
            int rank = 1;
            int previousScore = -1;

            for (int row = 0; row < 10; ++row) {
                // Only rows with a nonzero player id share the rank of the row above. Anonymous
                // entries always take their row position plus one. For example, scores 50, 40, 40,
                // 30 with known ids give ranks 1, 2, 2, 4.
                if (scoreData[row] == previousScore && scoreData[row + 40] != 0) {
                    scoreData[row + 10] = rank;
                } else {
                    scoreData[row + 10] = row + 1;
                    rank = row + 1;
                    previousScore = scoreData[row];
                }
            }

            // The table is saved only when a row changed. A rejected score leaves the stored table
            // untouched.
            saveScores();
            return inserted;
        }
    }

}
