import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int[] cellIds;
    public static int barWidth;
    public static int boxHeight;
    public static final byte[] pngEndTag = "IEND".getBytes();
    public static byte[] outputBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[22168];
    public static int lastLevel;
    public static byte[] backBuffer = new byte[22168];
    public static boolean[] keyState;
    public static Font fontTiny = Font.getFont(0, 0, 8);
    public static int textColor;
    public static int lastKey = -1;
    public static int currentTime;
    public static int tickStep;
    public static boolean blinkState;
    public static int barPosition;
    public static int armor;
    public static int timingOffset;
    public static int[] axisValues = new int[4];
    public static byte[] saveData;
    public static short[] dataTable;
    public static int[] offsets;
    public static boolean pausedFlag;
    public static String[] labels = new String[96];
    public static boolean[] buttonDown = new boolean[114];
    public static boolean[] itemFlags = new boolean[20];
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean busy3;
    public static boolean hidden3;
    public static boolean showHeader;
    public static MainMidlet currentScreen;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static boolean needsLayout;
    public static boolean busy4;
    public static int[] fadeLevels = new int[5];
    public static int boardWidth;
    public static int damage;
    public static int dialogStep;
    public static int bonusCount;
    public static int dialogTimer;
    public static int animationTick;
    public static int listOffset;
    public static int slotWidth;
    public static int[] highScores;
    public static String[] highScoreNames;
    public static int waveIndex;
    public static int maxScroll;
    public static int anchorY;
    public static int animFrame;
    public static int keyCount;
    public static int[] enemyTypes;
    public static int lives;
    public static int frameCounter;
    public static int cursorRow;
    public static int panelHeight;
    public static int commandKey;
    public static int menuScroll;
    public static int ammo;
    public static int bitDepth;
    public static int dialogOffsetY;
    public static int delay;
    public static int stageIndex;
    public static int sequenceIndex;
    public static int cameraX2;
    public static int boardOffsetX;
    public static int optionIndex;
    public static int level;
    public static int autoPlay;
    public static boolean frozen;
    public static int lastTapTime;
    public static int animPhase;
    public static int blinkFrame;
    public static int scrollOffset;
    public static int waveSize;
    public static int scrollPos;
    public static boolean introShown;
    public static int cursorRow2;
    public static boolean enabled;
    public static String statusText;
    public static boolean expanded;
    public static boolean collapsed;
    public static int nextSpawnTime;
    public static int referenceX;
    public static int spawnCount;
    public static int phaseStart;
    public static int phaseEnd;
    public static int phaseLimit;
    public static boolean firstSpawn;
    public static boolean focused;
    public static int messageStart;
    public static int menuWidth;
    public static int menuHeight;

    private static void drawLoadingScreen() {
        String text = labels[18];
        // One to three dots follow the label as animPhase counts up.
        int dots = animPhase % 3;
        for(int n = 0; n <= dots; n++) {
            text = new StringBuffer().append(text).append('.').toString();
        }

        setClipRect(0, 0, 208, 173);
        if(pausedFlag && focused) {
            if(autoPlay == 7) {
                drawSplashBackground();
                graphics.setColor(2775432);
                drawOutlinedText(0, text, 6, 160, 20);
                return;
            }

            if(introShown) {
                fillGradient(0, 0, 208, 120, 162513, 12381179, 16);
                fillGradient(0, 120, 208, 53, 16772051, 15780228, 8);
                for(int x = 208; x >= 0; x -= 35) {
                    drawFrame(15, x, 109, 24, 0);
                }

                int frame = blinkFrame;
                // Tiles repeat every 207 pixels; a positive start is moved one period left so the
                // row also covers the left edge.
                int startX = scrollPos % 207;
                if(startX > 0) {
                    startX -= 207;
                }

                int endX = scrollPos > 208 ? 208 : scrollPos;
                for(int x = startX; x <= endX + 15; x += 69) {
                    // After frame 14 the frame drops by four, so it cycles through 11 to 14 when
                    // starting from the default 11.
                    if(++frame > 14) {
                        frame -= 4;
                    }

                    drawFrame(17, x, 113, 36, 0);
                    drawFrame(frame, x + 5, 113, 40, 0);
                }
            } else {
                fillGradient(0, 0, 208, 173, 162513, 12381179, 32);
                fillGradient(0, 130, 208, 43, 16772051, 15780228, 8);
                int column = 0;
                int phase = animPhase;
                // Counts 0..25 at half the rate of animPhase; 0..13 grows the column and 14..25
                // shrinks it from the top.
                int count = (animPhase >> 1) % 26;
                int y = 7;
                // in the second half of the cycle the column scrolls off the top
                if(count > 13) {
                    int past = count - 13;
                    y = 7 + 15 * past;
                    column = past % 3;
                    count = 13 - past;
                }

                while(count-- > 0) {
                    int frame;
                    if(column < 3) {
                        frame = 30 + 8 * column;
                    } else {
                        frame = 105 + 8 * (column - 3);
                    }

                    frame += phase % 6;
                    drawFrame(frame, y, 86, 6, 0);
                    if(++column == 3) {
                        column = 0;
                    }
                    y += 15;
                }
            }

            graphics.setColor(2775432);
            drawTitleFrame(false, false, false);
            // Centred on the label without dots, so the text does not shift as dots are added.
            drawOutlinedText(0, text, 104 - (measureText(0, labels[18]) >> 1), 154, 36);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 173);
            graphics.setColor(2775432);
            drawOutlinedText(0, text, 6, 160, 20);
        }

    }

    private static void resetScrollState() {
        scrollOffset = 0;
        blinkFrame = 11;
        waveSize = 3;
        scrollPos = 0;
        introShown = true;
    }

    private static void resetMenuState() {
        cursorRow2 = 0;
        enabled = false;
        messageStart = -1000;
        collapsed = false;
        menuWidth = 78;
        menuHeight = 0;
    }

    private static void initGameState() {
        initSoundToggle();
        focused = true;
        // Stores a pixel x of 416 in the fixed-point form used by referenceX, so a pixel value p
        // is kept as (p - boardOffsetX) * 262144 / 15.
        referenceX = (416 - boardOffsetX) * 262144 / 15;
        messageStart = currentTime;
        expanded = false;
        // Entry 490 is the label field of item 19, kept in step with saveData[7].
        if(saveData[7] == 0) {
            dataTable[490] = 38;
        } else {
            dataTable[490] = 39;
        }

    }

    private static void initSoundToggle() {
        if(saveData[8] == 1) {
            // Entry 413 is the third field of item 0; 2 hides the item's line and 0 shows it.
            dataTable[413] = 0;
        } else {
            dataTable[413] = 2;
        }

    }

    private static void startLevel(int newLevel, int option) {
        resetLevelState();
        level = newLevel;
        optionIndex = option;
        cameraX2 = 0;
        needsLayout = true;
    }

    private static void handleMenuAction(int action) {
        if(action == 1) {
            frozen = true;
            startLevel(level, 0);
        }

        if(action == 0) {
            frozen = false;
            resetDialog();
            needsLayout = true;
        }

        if(action == 11) {
            needsLayout = true;
            resetMenuScroll();
        }

        if(action == 10) {
            showHeader = true;
            collapsed = true;
            clearMessage();
            needsLayout = true;
        }

        if(action == 19) {
            // Flips the option between 0 and 1 and saves it; item 19's label then switches between
            // labels 38 and 39, as initGameState sets.
            saveData[7] = (byte)(saveData[7] ^ 1);
            saveOptions();
            if(saveData[7] == 0) {
                dataTable[411 + (action * 4 + 3)] = 38;
            } else {
                dataTable[411 + (action * 4 + 3)] = 39;
            }
        }

    }

    /**
     * All three phases start one second from now; phaseEnd falls 2 s after phaseStart and
     * phaseLimit 6 s after it, so phaseStart < phaseEnd < phaseLimit always holds here.
     */
    private static void initSceneTimers() {
        phaseStart = currentTime;
        phaseEnd = currentTime;
        phaseLimit = currentTime;
        phaseStart += 1000;
        phaseEnd += 1000;
        phaseLimit += 1000;
        phaseEnd += 2000;
        phaseLimit += 2000;
        phaseLimit += 4000;
        initHits();
        initEnemies();
        nextSpawnTime = phaseStart + 500;
        spawnCount = 0;
        firstSpawn = false;
        referenceX = 0;
        // Starts the scroll at pixel 33 in fixed point; the assignment just above is overwritten.
        referenceX = (33 - boardOffsetX) * 262144 / 15;
    }

    private static void drawScrollingScene() {
        if(phaseEnd != -1 && currentTime >= phaseEnd) {
            // Scroll speed is 1.5 times enemyTypes[3], applied per tickStep so the distance
            // follows elapsed time rather than frame rate.
            int speed = enemyTypes[3] * 3 / 2;
            referenceX += speed * tickStep;
            // Until phaseLimit the scroll stops at pixel 208; after that it may run on to 416,
            // which the next check caps.
            if(currentTime < phaseLimit && referenceX > (208 - boardOffsetX) * 262144 / 15) {
                referenceX = (208 - boardOffsetX) * 262144 / 15;
            }

            if(referenceX > (416 - boardOffsetX) * 262144 / 15) {
                referenceX = (416 - boardOffsetX) * 262144 / 15;
            }

            // fixed-point position back to pixels
            int cameraX = boardOffsetX + (referenceX * 15 >> 18);
            fillGradient(0, 0, 208, 149, 162513, 12381179, 20);
            graphics.setColor(16362280);
            graphics.fillRect(0, 115, 312 - cameraX, 58);
            graphics.fillRect(312 - cameraX, 127, 624 - (312 - cameraX), 46);
            fillGradient(0, 149, 208, 24, 16362280, 16436828, 8);
            drawFrame(70, 312 - cameraX, 3, 17, 0);
            drawMenu(0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 173);
            if(currentTime >= phaseStart + 200 || phaseStart == -1 && phaseEnd == -1) {
                // The fade runs over the span from phaseStart+200 to phaseEnd; if that span is
                // zero or negative the division below fails or goes backwards.
                int span = phaseEnd - phaseStart - 200;
                int progress = 256 * (currentTime - (phaseStart + 200)) / span;
                // Rounds progress up to the next multiple of 32, so the fade steps in eight coarse
                // levels; e.g. progress 40 gives (40+31)>>5<<5 = 64.
                int fade = progress + 31 >> 5 << 5;
                // colours scaled by fade/256: red and blue together, green apart
                fillGradient(0, 0, 208, 149, (0 + 131281 * fade & ~16711935 | 0 + 31232 * fade & 16711680) >> 8,
                        (0 + 12321019 * fade & ~16711935 | 0 + 60160 * fade & 16711680) >> 8, 20);
                int groundTop = (0 + 16318504 * fade & ~16711935 | 0 + 43776 * fade & 16711680) >> 8;
                int groundBottom = (0 + 16384092 * fade & ~16711935 | 0 + 52736 * fade & 16711680) >> 8;
                graphics.setColor((0 + 16318504 * fade & ~16711935 | 0 + 43776 * fade & 16711680) >> 8);
                graphics.fillRect(0, 115, 208, 58);
                fillGradient(0, 149, 208, 24, groundTop, groundBottom, 8);
                if(fade < 150) {
                    drawFrame(69, 104, 42, 17, 0);
                }

                for(int n = 0; n < 14; ++n) {
                    drawEntity(n);
                }
            }

            if(currentTime < phaseStart || phaseStart == -1) {
                drawFrame(68, 104, 66, 17, 0);
            }
        }

    }

    private static void updateScene() {
        boolean finished = false;
        // The scene ends 3 s after phaseLimit by sending a synthetic key press to the canvas.
        if(currentTime >= phaseLimit + 3000) {
            finished = true;
        }

        if(finished) {
            lastTapTime = currentTime;
            instance.keyPressed(dataTable[6] - 50);
        } else {
            if(currentTime < phaseEnd) {
                moveEntities();
            }

            if(currentTime >= nextSpawnTime) {
                if(!firstSpawn) {
                    firstSpawn = true;
                }

                if(spawnObject2()) {
                    nextSpawnTime = currentTime + 150 + randomNonNegative() % 100;
                } else {
                    // With no free slot, spawning is pushed a thousand seconds out, which in
                    // practice stops it until nextSpawnTime is reset.
                    nextSpawnTime = currentTime + 1000000;
                }
            }

        }
    }

    /**
     * Fills a free entry of enemyTypes, eight ints per slot: 0 is x, 1 is y (both fixed point), 6
     * is the target, 7 is the state. Returns false when no slot is free.
     */
    private static boolean spawnObject2() {
        int slot;
        if((slot = findFreeHit(0)) < 0) {
            return false;
        }

        int target = -1;
        int targetX = (832 - boardOffsetX) * 262144 / 15;
        int y = 149 - randomNonNegative() % 5;
        int speed;
        if(focused) {
            speed = 180 + randomNonNegative() % 360;
            enemyTypes[slot * 8] = (168 - boardOffsetX) * 262144 / 15;
            // About one spawn in four (rolls 6 and 7 of 0..7) comes in from the right with negated
            // speed and no target.
            if(randomNonNegative() % 8 >= 6) {
                // enters from the other side, moving back
                targetX = enemyTypes[slot * 8];
                enemyTypes[slot * 8] = (664 - boardOffsetX) * 262144 / 15;
                speed = -speed;
                y = 143;
            } else {
                y = 141;
                target = findFreeEnemy();
            }
        } else {
            int roll;
            // The first spawn of a scene always gets the higher row, as does a quarter of the
            // later ones.
            if((roll = randomNonNegative() % 4) == 0 || spawnCount == 0) {
                y = 141;
                ++spawnCount;
            }

            // Rolls 0 to 2 take a target; roll 3 moves straight to targetX.
            if(roll < 3) {
                target = findFreeEnemy();
            }

            speed = 900 + randomNonNegative() % 90;
        }

        enemyTypes[slot * 8 + 1] = y * 262144 / 15;
        enemyTypes[slot * 8 + 6] = target;
        // A target of -1 means findFreeEnemy found none, so the entity just moves to a point with
        // state 3.
        if(target >= 0) {
            enemyTypes[slot * 8 + 7] = 2;
            moveToTargetWithSlot(slot, targetX, speed);
        } else {
            enemyTypes[slot * 8 + 7] = 3;
            setTarget(slot, targetX, speed);
        }

        return true;
    }

    private static void drawScreenBackground(boolean withTitle, int style, int menuBottom) {
        if(style == 0) {
            drawLevelBar(1, 0, 130);
            fillTiled(1, 0, 130, 208, 43);
        } else if(style == 2) {
            graphics.setColor(16505191);
            graphics.fillRect(4, 4, 199, 132);
            graphics.setColor(4737088);
            graphics.drawRect(4, 4, 199, 132);
            if(withTitle) {
                textColor = 15246880;
                graphics.setColor(16776992);
                drawOutlinedText(1025, labels[20], 104, 10, 17);
            }
        } else if(style == 4) {
            fillGradient(0, 0, 208, 149, 162513, 12381179, 20);
            graphics.setColor(16362280);
            graphics.fillRect(0, 127, 208, 46);
            fillGradient(0, 149, 208, 24, 16362280, 16436828, 8);
            drawMenu(menuBottom);
        } else {
            graphics.setColor(6768129);
            graphics.fillRect(0, 0, 208, 173);
            drawPanelRow(0, 0, 208, 173);
            drawFrame(5, 10, 4, 20, 0);
            drawFrame(5, 198, 4, 24, 0);
            if(withTitle) {
                textColor = 15246880;
                graphics.setColor(16776992);
                drawOutlinedText(1025, labels[20], 104, 10, 17);
            }
        }

    }

    private static void drawMenu(int height) {
        int shift = 0;
        if(hidden3 || !busy3) {
            for(int n = 0; n < 14; ++n) {
                drawEntity(n);
            }
        }

        if(!focused) {
            // Offset of the board as referenceX moves off pixel 416; the menu slides with it.
            int boardX = boardOffsetX + (((416 - boardOffsetX) * 262144 / 15 - referenceX) * 15 >> 18);
            shift = boardX - boardOffsetX;
            // ignore a one-pixel jitter
            if(shift == -1 || shift == 1) {
                shift = 0;
            }
        }

        drawFrame(21, shift + 104, 0, 17, 0);
        int y = 57;

        for(int n = 0; n < 1; ++n) {
            drawFrame(22, shift + 104, y, 17, 0);
            y += 54;
        }

        drawFrame(23, shift + 104, y, 17, 0);
        drawFrame(27, shift + 104, 131, 33, 0);
        drawFrame(28, shift + 104, 9, 17, 0);
        int left = 104 - (menuWidth >> 1);
        int clipBottom = 173;
        // For the first 500 ms after messageStart the panel height grows in proportion to elapsed
        // time, e.g. 250 ms gives half the height.
        if(currentTime >= messageStart && currentTime < messageStart + 500) {
            height = height * (currentTime - messageStart) / 500;
            clipBottom = 50 + height + 14 - 1;
        }

        // 22 pixels of frame are added and the panel is capped at 85 pixels tall.
        height += 22;
        if(height > 85) {
            height = 85;
        }

        // The clip limits the panel fill to its current height during the opening animation.
        setClipRect(0, 0, 208, 50 + height);
        drawPanelRow(shift + left + 3, 50, 208 - (left + 2 << 1), height);
        setClipRect(0, 0, 208, 173);
        drawFrame(24, shift + left, 50, 20, 0);

        for(int x = shift + left + 17; x < shift + 208 - left - 17; x += 18) {
            drawFrame(25, x, 50, 20, 0);
        }

        drawFrame(26, shift + 208 - left, 50, 24, 0);
        graphics.setColor(12683813);
        graphics.drawLine(shift + left + 3 + 3, 50 + height, shift + left + menuWidth - 5 - 3, 50 + height);
        if(hidden3 || !busy3) {
            for(int n = 0; n < 14; ++n) {
                // Entities at pixel row 139 or lower are drawn again over the menu panel so they
                // stay in front; those below row 141 are drawn a third time.
                if(enemyTypes[n * 8 + 7] != 0 && enemyTypes[n * 8 + 1] * 15 >> 18 >= 139) {
                    drawEntity(n);
                }
            }

            for(int n = 0; n < 14; ++n) {
                if(enemyTypes[n * 8 + 7] != 0 && enemyTypes[n * 8 + 1] * 15 >> 18 > 141) {
                    drawEntity(n);
                }
            }

            if(currentTime >= nextSpawnTime) {
                spawnObject2();
                nextSpawnTime = currentTime + 100 + randomNonNegative() % 12000;
            }

            moveEntities();
        }

        // While the panel opens, soft keys are drawn first and then the clip is narrowed to the
        // panel so what follows stays inside it.
        if(focused && clipBottom < 173) {
            drawSoftKeys(4, 7);
            setClipRect(0, 0, 208, clipBottom);
        }

    }

    private static void drawCurrentScreen() {
        boolean withMenu = false;
        int menuBottom = 173;
        int style = 0;
        if(!focused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 173);
        } else {
            if(busy4) {
                style = 1;
            } else {
                switch(fadeLevels[boardWidth]) {
                    case 0:
                        style = 4;
                        withMenu = true;
                        menuBottom = menuHeight;
                        break;
                    case 1:
                        style = 4;
                        withMenu = true;
                        menuBottom = menuHeight;
                        break;
                    case 2:
                        style = 4;
                        withMenu = true;
                        menuBottom = menuHeight;
                        break;
                    case 3:
                        style = 1;
                        break;
                    case 4:
                        style = 4;
                        withMenu = true;
                        menuBottom = menuHeight;
                        break;
                    case 5:
                        style = 1;
                        break;
                    case 6:
                        style = 1;
                        break;
                    case 7:
                        style = 1;
                        break;
                    case 8:
                        style = 1;
                        break;
                    case 9:
                        style = 1;
                }
            }

            drawScreenBackground(withMenu, style, menuBottom);
            if(!withMenu && !busy4) {
                String title = labels[damage];
                if(fadeLevels[boardWidth] == 0) {
                    title = labels[20];
                }

                graphics.setColor(2775432);
                textColor = 16641400;
                drawOutlinedText(1025, title, 104, 10, 17);
            }
        }

    }

    private static void handleBackAction(int screen) {
        if(screen == 0) {
            // While saveData[0] is 0 the menu state stays disabled.
            if(saveData[0] == 0) {
                enabled = false;
            } else if(!enabled) {
                enabled = true;
            }
        }

        if(screen == 4) {
            // Clears two bytes of saved progress before restoring state.
            saveData[5] = 0;
            saveData[6] = 0;
            restoreState(true);
        }

    }

    private static void drawScoreBar(int screen) {
        if(screen == 5) {
            graphics.setColor(9134365);
            drawText(0, 10, 28, cursorRow2);
            boolean canScrollUp = false;
            if(cursorRow2 > 0) {
                canScrollUp = true;
            }

            boolean canScrollDown = false;
            if(cursorRow2 < maxScroll) {
                canScrollDown = true;
            }

            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(-1, expanded?36:5);
        }

    }

    private static void handleKeyPress(int key, int screen) {
        if(screen == 5) {
            // Each key code goes through keyMatches, so one action can be bound to several keys.
            if(keyMatches(key, 131083)) {
                expanded = false;
                activateItem(12, 1);
            } else if(keyMatches(key, 196611)) {
                // cursorRow2 is kept within 0..maxScroll for both presses and held keys.
                ++cursorRow2;
                if(cursorRow2 > maxScroll) {
                    cursorRow2 = maxScroll;
                }
            } else if(keyMatches(key, 196608)) {
                --cursorRow2;
                if(cursorRow2 < 0) {
                    cursorRow2 = 0;
                }
            }
        }

    }

    private static void handleKeyHold(int key, int screen) {
        if(screen == 5 && keyMatches(key, 97)) {
            if(isDpadPressed(3)) {
                ++cursorRow2;
                if(cursorRow2 > maxScroll) {
                    cursorRow2 = maxScroll;
                }
            }

            if(isDpadPressed(2)) {
                --cursorRow2;
                if(cursorRow2 < 0) {
                    cursorRow2 = 0;
                }
            }
        }

    }

    private static void refreshMenuItems(int menu) {
        if(menu == 0 && !enabled && saveData[0] == 1) {
            enabled = true;
        }

        if(menu == 1) {
            if(!hidden3 && busy3) {
                dataTable[489] = 1;
            } else {
                dataTable[489] = 0;
            }
        }

        menuWidth = menu == 1?96:78;
        if(menu == 0) {
            menuHeight = 6 * getLineHeight(0);
        } else if(menu == 2) {
            menuHeight = 4 * getLineHeight(0);
        } else if(menu == 1) {
            menuHeight = 6 * getLineHeight(0);
        } else if(menu == 4) {
            menuHeight = 3 * getLineHeight(0);
        }

        // Resets the height set just above, so only the sum of visible item lines below counts.
        menuHeight = 0;
        if(!busy4 && (menu == 0 || menu == 2 || menu == 1 || menu == 4)) {
            for(int item = 0; item < 20; ++item) {
                if(indexOfValue(menu, item) != -1) {
                    // dataTable from index 411 holds four shorts per item; the fourth is a labels
                    // index for the item text and the third marks with 2 an item that takes no
                    // line.
                    int width = measureText(0, labels[dataTable[411 + (item * 4 + 3)]]) + 16;
                    if(width > menuWidth) {
                        menuWidth = width;
                    }

                    // Items whose third field is 2 add to the width but not to the height.
                    if(dataTable[411 + (item * 4 + 2)] != 2) {
                        menuHeight += getLineHeight(0);
                    }
                }
            }
        }

        // Setting nextSpawnTime to now makes the menu spawn an entity on its next draw.
        nextSpawnTime = currentTime;
    }

    private static void drawHighScores(int screen) {
        if(screen == 5) {
            loadScores(0);
            cursorRow2 = 0;
            fitTextLayout(0, buildHighScoreText(), 188, 130);
        }
    }

    private static String romanNumeral(int index) {
        switch(index) {
        case 0:
            return "I";
        case 1:
            return "II";
        case 2:
            return "III";
        case 3:
            return "IV";
        case 4:
            return "V";
        case 5:
            return "VI";
        case 6:
            return "VII";
        case 7:
            return "VIII";
        case 8:
            return "IX";
        case 9:
            return "X";
        default:
            return "";
        }
    }

    private static int getInitialScore() {
        return 0;
    }

    private static int getScoreThreshold(int rank) {
        switch(rank) {
            case 0:
                return 1000000;
            case 1:
                return 800000;
            case 2:
                return 600000;
            case 3:
                return 500000;
            case 4:
                return 400000;
            case 5:
                return 300000;
            case 6:
                return 200000;
            case 7:
                return 150000;
            case 8:
                return 100000;
            case 9:
                return 50000;
            default:
                return 0;
        }
    }

    private static String buildHighScoreText() {
        StringBuffer buffer = new StringBuffer();

        // Each of ten lines is built from control characters 0x14 and 0x15 around rank, name and
        // score; highScores keeps scores in 0..9 and rank labels in 10..19.
        for(int n = 0; n < 10; ++n) {
            buffer.append('\u0014');
            buffer.append(highScores[n + 10]);
            buffer.append(". ");
            buffer.append(highScoreNames[n]);
            buffer.append('\u0015');
            buffer.append(highScores[n]);
        }

        String text = buffer.toString();
        return text;
    }

    /**
     * Returns the empty string if the record is missing or cannot be read.
     */
    private static String loadPlayerName() {
        String name = "";
        byte[] record;
        if((record = readRecord("hsname")) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                name = dataIn.readUTF();
                byteIn = null;
                dataIn = null;
            } catch (Exception e) {
            }
        }

        return name;
    }

    private static void savePlayerName(String name) {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(name);
            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("hsname", record);
        } catch (Exception e) {
        }

    }

    private static void submitScore(int score) {
        loadScores(0);
        expanded = false;
        // Only a score above the tenth entry asks for a name; equal scores are not added.
        if(score > highScores[9]) {
            statusText = loadPlayerName();
            String previousName = statusText;
            // The name prompt starts with the last name entered and takes up to 8 characters.
            String name = promptInput(labels[29], previousName, 34, 8);
            addHighScore(0, name, score, 0, 0, null);
            savePlayerName(name);
            setPendingSelect(5);
            expanded = true;
            saveScores();
        }

    }

    public GameCanvas() {
    }

    public GameCanvas(MainMidlet midlet) {
        currentScreen = midlet;
        instance = this;
        gameThread = new Thread(this);
    }

}
