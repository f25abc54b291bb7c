import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int[] tableValues;
    public static int viewWidth;
    public static int viewHeight;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static byte[] imageBuffer = new byte[22168];
    public static byte[] decodeBuffer = new byte[22168];
    public static int loadedIndex = -1;
    public static Graphics graphics = null;
    public static int layoutHeight = 173;
    public static int frameCount;
    public static int gameTime;
    public static int frameTime;
    public static boolean paused;
    public static byte[] settings;
    public static short[] spriteTable;
    public static int screenId;
    public static boolean running;
    public static String[] labels = new String[96];
    public static boolean[] seenFlags = new boolean[114];
    public static boolean initialized = false;
    public static int menuSelection;
    public static int menuOffset;
    public static int[] highScores;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int menuCount;
    public static int[] menuItems;
    public static int effectX;
    public static int effectY;
    public static int effectWidth;
    public static int effectHeight;
    public static int effectFrame;
    public static int effectTimer;
    public static int effectColor;
    public static int effectStep;
    public static int effectStart;
    public static int effectEnd;
    public static int timeLimit;
    public static int elapsedTime;
    public static boolean inputEnabled;
    public static int swapFirst;
    public static int swapSecond;
    public static int swapEndTime;
    public static short[] cellFlags;
    public static int collectedCount;
    public static int deadline;
    public static int mineCount;
    public static int bombDelay;
    public static boolean firstRun;
    public static boolean warmup;
    public static int spawnTime;
    public static boolean flipX;
    public static int animStartTime;
    public static int animTarget;
    public static Cell[] cells;
    public static boolean falling;
    public static boolean fadeOut;
    public static int lastPicked;
    public static boolean clearing;
    public static boolean needsCheck;
    public static int cursorRow;
    public static int cursorCol;
    public static int hintIndex;
    public static int hintRow;
    public static int boardOffsetX;
    public static short[] levelData;
    public static int remainingHits;
    public static int totalWork;
    public static int doneWork;
    public static int lastMoveTime;
    public static int rowBonus;
    public static int colBonus;
    public static int chainLeft;
    public static int chainCount;
    public static int checkTime;
    public static int lastPickedCell;
    public static int nextHintTime;
    public static int hintIcon;
    public static int hintFrameTime;
    public static boolean showClearHint;
    public static int lastEvent;
    public static int cooldownEnd;
    public static int idleState;
    public static int minRow;
    public static int maxRow;
    public static int level;
    public static int playState;
    public static String statusText;

    private static void updateBoard() {
        boolean hasLocked = false;
        boolean dropping = false;
        boolean specialTurned = false;
        int settledCount = 0;
        int swapIndex = -1;
        clearing = false;
        fadeOut = false;
        if (gameTime > checkTime) {
            checkTime = gameTime + 500;
        }
        for (int index = 0; index < 64; index++) {
            int timeLeft = cells[index].timer - gameTime;
            if ((cells[index].flags & 0x20) != 0) {
                if (timeLeft < 0) {
                    cells[index].flags &= ~0x20;
                    if (cells[index].type < 3 || cells[index].type > 5) {
                        if ((cells[index].flags & 4) == 0) {
                            cells[index].timer = 0;
                        }
                        if (cells[index].type >= 1 && cells[index].type <= 2) {
                            showMessage(89, true, boardOffsetX + 2 + index % 8 * 15, 2 + index / 8 * 15);
                        }
                    }
                } else {
                    falling = true;
                }
            } else if ((cells[index].flags & 2) != 0) {
                if (gameTime > swapEndTime) {
                    needsCheck = false;
                    if (swapIndex < 0) {
                        swapIndex = index;
                    } else {
                        // The first cell found with flag 2 waits in swapIndex until the second is
                        // found, and only then does the pair swap. Both cells must carry flag 2 in
                        // the same pass or the first one is never paired.
                        swapCells(index, swapIndex);
                        if ((cells[index].flags & 1) != 0) {
                            chainCount = 0;
                            lastPickedCell = -1;
                            needsCheck = false;
                            int row = index / 8;
                            int col = index % 8;
                            int otherRow = swapIndex / 8;
                            int otherCol = swapIndex % 8;
                            cells[index].flags = 8192;
                            cells[swapIndex].flags = 8192;
                            int type = cells[index].type;
                            int otherType = cells[swapIndex].type;
                            if (type == 4) {
                                triggerSpecial(index, 100, true);
                                lastPickedCell = index;
                            } else if (type == 3) {
                                triggerSpecial(index, 100, true);
                                lastPickedCell = index;
                            } else if (type == 5) {
                                triggerSpecial(index, 100, true);
                            }
                            if (otherType == 4) {
                                triggerSpecial(swapIndex, 100, true);
                                lastPickedCell = swapIndex;
                            } else if (otherType == 3) {
                                triggerSpecial(swapIndex, 100, true);
                                lastPickedCell = swapIndex;
                            } else if (otherType == 5) {
                                triggerSpecial(swapIndex, 100, true);
                            }
                            boolean matched = false;
                            if (findMatches() > 0) {
                                matched = true;
                            }
                            // A swap of two plain tiles that matches nothing is swapped back
                            if (type == 0 && otherType == 0 && (!matched
                                    || (cells[row * 8 + col].flags & 0x1c0) == 0 && (cells[otherRow * 8 + otherCol].flags & 0x1c0) == 0)) {
                                cells[index].flags = 2;
                                cells[swapIndex].flags = 2;
                                swapEndTime = gameTime + 500;
                                fadeOut = true;
                                // Clearing swapIndex stops a third flagged cell later in this pass
                                // from pairing with a cell that is already being swapped back.
                                swapIndex = -1;
                            }
                        } else {
                            cells[index].flags = 0;
                            cells[swapIndex].flags = 0;
                            swapFirst = 0;
                            swapSecond = 0;
                            swapEndTime = 0;
                        }
                    }
                } else {
                    fadeOut = true;
                }
            } else if ((cells[index].flags & 0x80) != 0) {
                settledCount++;
                int effect;
                // The high byte of cellFlags holds a pending effect. It runs once, when nothing is
                // busy, and is then cleared so only the low byte stays.
                if (!isBusy() && (effect = cellFlags[index] >> 8) != 0) {
                    applyCellEffect(index, effect);
                    dropping = true;
                    cellFlags[index] &= 0xff;
                }
            } else if ((cells[index].flags & 0x40) != 0) {
                clearing = true;
                if (gameTime >= cells[index].timer) {
                    boolean timed = false;
                    if ((cells[index].flags & 0x4000) != 0) {
                        timed = true;
                    }
                    clearCell(index, timed);
                    cells[index].flags &= ~0x4040;
                    cells[index].flags |= 0x80;
                    settledCount++;
                    if (cells[index].type == 0 && showClearHint) {
                        showMessage(86, true, boardOffsetX + 2 + index % 8 * 15, 2 + index / 8 * 15 - 7);
                        showClearHint = false;
                    }
                } else if (cells[index].type < 1 || cells[index].type > 2) {
                    // First sprite frame of the tile's kind
                    int baseFrame = cells[index].kind < 3 ? 30 + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3);
                    if ((cells[index].flags & 0x4000) != 0) {
                        // Timed clears hide the tile for the last 200 ms. Between 200 and 400 ms
                        // left, they play the two clearing frames, using the time shifted down by
                        // 200.
                        if (timeLeft < 200) {
                            cells[index].frame = -1;
                        } else if (timeLeft < 400) {
                            if (timeLeft > 200) {
                                spawnParticles(boardOffsetX + 2 + index % 8 * 15 + 7, 2 + index / 8 * 15 + 7, 10, 1000, 0);
                            }
                            timeLeft -= 200;
                            int step;
                            // step is 0 in the first 100 ms of the 200 ms window and 1 in the
                            // second. Outside the window the frame is left unchanged.
                            if ((step = 2 * (200 - timeLeft) / 200) >= 0 && step < 2) {
                                if (cells[index].type == 0) {
                                    cells[index].frame = baseFrame + 6 + step;
                                } else {
                                    cells[index].frame = baseFrame + 6 + step;
                                }
                            }
                        }
                    } else {
                        int step;
                        if ((step = 2 * (200 - timeLeft) / 200) >= 0 && step < 2) {
                            if (cells[index].type == 0) {
                                cells[index].frame = baseFrame + 6 + step;
                            } else {
                                cells[index].frame = baseFrame + 6 + step;
                            }
                        }
                    }
                }
            } else if ((cells[index].flags & 0x10) != 0) {
                if (timeLeft <= 0) {
                    cells[index].flags = 512;
                } else if (cells[index].type < 1 || cells[index].type > 2) {
                    int frame = cells[index].kind < 3 ? 30 + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3);
                    if (cells[index].type == 0) {
                        frame += 6;
                    } else {
                        frame += 6;
                    }
                    // Over 1000 ms this gives step 0, then 1, and reaches 2 at timeLeft 0. The
                    // cell then switches to flag 512, so the frame never passes base+7.
                    int step = 2 * (1000 - timeLeft) / 1000;
                    cells[index].frame = frame + step;
                    if (step >= 2) {
                        cells[index].flags = 512;
                    }
                }
            } else if ((cells[index].flags & 0x100) != 0) {
                hasLocked = true;
            } else if ((cells[index].flags & 0x400) != 0) {
                dropping = true;
                if (timeLeft <= 0) {
                    // The post-decrement compares the frame before stepping. The frame that equals
                    // endFrame is still drawn, and only the next tick resets the cell.
                    if (cells[index].frame-- == cells[index].endFrame) {
                        cells[index].flags &= ~0x400;
                        cells[index].frame = cells[index].kind < 3 ? 30 + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3);
                        cells[index].endFrame = cells[index].frame + 6 - 1;
                        int messageId = -1;
                        if (cells[index].type == 3) {
                            messageId = 88;
                        } else if (cells[index].type == 4) {
                            messageId = 87;
                        } else if (cells[index].type == 5) {
                            messageId = 92;
                            if (!isUnlocked(92)) {
                                messageId = -1;
                            }
                            // messageId is -1 at this point exactly when message 92 is locked, so
                            // the notice replaces the locked message.
                            if (messageId <= 0) {
                                showNotice(labels[71], 5292806, 5000);
                            }
                        }
                        if (messageId >= 0) {
                            showMessage(messageId, true, boardOffsetX + 2 + index % 8 * 15, 2 + index / 8 * 15);
                        }
                    }
                    cells[index].timer = gameTime + 100;
                }
            } else if (cells[index].timer != 0 && (cells[index].flags & 0x20) == 0 && timeLeft <= 0) {
                if ((cells[index].flags & 4) != 0) {
                    cells[index].timer = gameTime + 100;
                } else if (cells[index].type >= 3) {
                    cells[index].timer = gameTime + 100;
                }
                if (cells[index].type < 1 || cells[index].type > 2) {
                    boolean wrapped = false;
                    // The comparison uses the frame before the increment. Once it reaches
                    // endFrame, the frame runs one past and is then reset to the base frame.
                    if (cells[index].frame++ >= cells[index].endFrame) {
                        wrapped = true;
                    }
                    if (wrapped) {
                        int baseFrame = cells[index].kind < 3 ? 30 + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3);
                        if ((cells[index].flags & 0x1000) != 0) {
                            setTileSelected(index, false);
                            cells[index].timer = gameTime + 4000;
                        } else if (cells[index].type == 0 && (cells[index].flags & 4) == 0) {
                            cells[index].timer = 0;
                            cells[index].endFrame = cells[index].frame;
                            // chainLeft 0 means the chain has ended. Setting it to -1 here makes
                            // the match check run only once.
                            if (chainLeft == 0) {
                                chainLeft = -1;
                                needsCheck = true;
                            }
                        }
                        cells[index].frame = baseFrame;
                    }
                }
                // Frame base+3 is the midpoint of a special tile's turn. Each counted turn
                // shuffles 8 tiles, and the special flag is dropped on the last turn.
                if (chainLeft > 0 && (cells[index].flags & 4) != 0
                        && cells[index].frame == (cells[index].kind < 3 ? 30 + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3)) + 3) {
                    specialTurned = true;
                    if (chainLeft == 1) {
                        cells[index].flags &= ~4;
                    }
                }
            }
        }
        // The board reacts to one state per tick, in order of priority: chain turns first, then
        // locked cells, then settling, then falling.
        if (chainLeft > 0) {
            if (specialTurned) {
                chainLeft--;
                shuffleCells(8);
            }
            needsCheck = false;
        } else if (hasLocked) {
            if (processSpecials() != 0) {
                needsCheck = false;
            }
        } else if (!clearing && !dropping && settledCount > 0 && !isBusy()) {
            settleCells();
            needsCheck = false;
            lastPickedCell = -1;
        } else if (falling) {
            needsCheck = false;
            if (checkFallen()) {
                falling = false;
                needsCheck = true;
                nextHintTime = gameTime + 10000;
            }
        }
        if (playState == 1) {
            inputEnabled = !clearing;
            refreshBoard();
            if (needsCheck) {
                needsCheck = false;
                resolveMatches();
                findMatches();
                // If no move is possible after the check, a two-turn reshuffle starts, and every
                // plain tile restarts its timer.
                if (!clearing && countMatches(1, false) == 0) {
                    chainLeft = 2;
                    startEffect(2, 1700);
                    for (int index = 0; index < 64; index++) {
                        if (cells[index].type == 0) {
                            updateTileTimer(index, true);
                        }
                    }
                }
            }
            // Winning or losing is tested only on a fully idle board, so a clear that is still
            // running can still complete the level.
            if (falling || clearing || hasLocked || chainLeft >= 0 || settledCount > 0 || isBusy() || dropping) {
                resetTimers();
                return;
            }
            if (tryFinishLevel()) {
                resetTimers();
                setPlayState(3);
                return;
            }
            if (elapsedTime >= timeLimit) {
                resetTimers();
                setPlayState(4);
                return;
            }
            reportProgress();
            if (hintIndex < 0 && gameTime > nextHintTime) {
                triggerRandomEvent();
                hintFrameTime = gameTime + 200;
                return;
            }
            if (gameTime > hintFrameTime) {
                // The hint icon cycles through frames 54 to 61 at 200 ms each, then pauses for
                // 1600 ms before it repeats.
                if (hintIcon++ == 61) {
                    hintIcon = 54;
                    hintFrameTime = gameTime + 1600;
                    return;
                }
                hintFrameTime = gameTime + 200;
            }
        }
    }

    private static void reportProgress() {
        if (collectedCount >= animTarget) {
            return;
        }
        boolean bool = false;
        int i = animTarget - collectedCount;
        if (gameTime >= deadline) {
            bool = true;
            if (i <= 10) {
                deadline += 25000;
            } else {
                // levelData slot 3 is scaled by 1000 and then by 25/100. A value of 40 gives 10000
                // ms. The multiply-by-100-then-divide-by-100 step leaves the value unchanged.
                deadline += 25 * (1000 * levelData[(level - 1) * 13 + 3] * 100 / 100) / 100;
            }
            // The deadline is pushed forward so the next reminder comes at least 12 s after this
            // one.
            if (deadline < gameTime + 12000) {
                deadline = gameTime + 12000;
            }
        }
        if (bool) {
            String str;
            if (i == 1) {
                str = labels[77];
            } else {
                str = replacePlaceholder(labels[76], new StringBuffer().append(i).toString(), 1);
            }
            showNotice(str, 9906698, 3000);
            // When more than half the target has been collected, the flip animation starts.
            if (2 * collectedCount > animTarget) {
                flipX = true;
                animStartTime = gameTime;
            }
        }
    }

    private static boolean allCollected() {
        boolean bool = false;
        if (collectedCount >= animTarget) {
            bool = true;
        }
        return bool;
    }

    private static boolean tryFinishLevel() {
        if (allCollected()) {
            // A level is finished only when every target is collected and no hits remain.
            if (remainingHits <= 0) {
                return true;
            }
            if (isUnlocked(91)) {
                int x = 0;
                int y = 0;
                for (int index = 0; index < 64; index++) {
                    if (cells[index].type >= 1 && cells[index].type <= 2) {
                        x = cells[index].x;
                        y = cells[index].y;
                        break;
                    }
                }
                showMessage(91, true, x, y);
                return false;
            }
        } else if (remainingHits <= 0) {
            showMessage(90, false, 0, 0);
        }
        return false;
    }

    private static void initLevel(boolean bReset, int startupDelay) {
        if (level < 1) {
            level = 1;
        }
        animTarget = 0;
        minRow = 7;
        maxRow = 0;

        int index = 0;
        mineCount = 0;

        // Each level row is 16 bits, two bits per column
        for (int row = 0; row < 8; row++) {
            int shift = 14;
            // Masking with the char value 0xFFFF turns the short into an unsigned 16-bit row.
            // Column 0 is read from the top two bits, starting at shift 14.
            int levelValue = levelData[(level - 1) * 13 + 5 + row] & (char) -1;
            for (int col = 0; col < 8; col++) {
                int kind;
                // Code 0 marks a hole, stored as 16. Codes 2 and 3 are mines; on reset they start
                // as 1 and are placed later by placeRandomBomb.
                if ((kind = levelValue >> shift & 3) == 0) {
                    cellFlags[index] = 16;
                } else {
                    if (bReset) {
                        if (kind > 1) {
                            mineCount++;
                        }
                        cellFlags[index] = 1;
                    } else {
                        cellFlags[index] = (short) kind;
                    }

                    animTarget++;
                    // minRow and maxRow actually track the leftmost and rightmost filled columns.
                    if (col < minRow) {
                        minRow = col;
                    }
                    if (col > maxRow) {
                        maxRow = col;
                    }

                    // A negative kind that is unique to each cell keeps empty slots from ever
                    // matching one another.
                    cells[index].kind = -1 - index;
                }
                index++;
                shift -= 2;
            }
        }

        if (bReset) {
            resetMenu();
            // The cursor moves forward in row-major order, wrapping around, until it rests on a
            // cell that is not a hole. At least one non-hole cell must exist or this loop never
            // ends.
            while ((cellFlags[cursorRow * 8 + cursorCol] & 0x10) != 0) {
                if (cursorCol == 7) {
                    cursorRow = (cursorRow + 1) % 8;
                }
                cursorCol = (cursorCol + 1) % 8;
            }
            resetSlots();
            resetShots();
            clearEnemies();
        }

        lastEvent = -1;
        cooldownEnd = gameTime + 25000;
        idleState = -1;
        resetTimers();

        fadeOut = false;
        lastPicked = -1;
        collectedCount = 0;
        totalWork = levelData[(level - 1) * 13];
        doneWork = levelData[(level - 1) * 13 + 1];
        // Each level record has 13 shorts. Slots 0 and 1 are the two work counts, slot 2 is the
        // number of kinds, slot 3 is the time unit, slot 4 is not read here, and slots 5 to 12 are
        // the eight rows.
        remainingHits = levelData[(level - 1) * 13] + levelData[(level - 1) * 13 + 1];
        lastMoveTime = -60000;
        chainLeft = -1;
        colBonus = 0;
        rowBonus = 0;
        chainCount = 0;
        lastPickedCell = -1;
        spawnTime = gameTime + startupDelay;
        animStartTime = -1;
        flipX = false;
        firstRun = true;
        warmup = true;
        deadline = gameTime + 25 * (1000 * levelData[(level - 1) * 13 + 3] * 100 / 100) / 100;
        if (mineCount > 0) {
            // Mines are spread over about one second, with at most 100 ms between them. For
            // example, 4 mines gives 250, which is capped to 100, and 20 mines gives 50.
            bombDelay = 1000 / mineCount;
            if (bombDelay > 100) {
                bombDelay = 100;
            }
        }
    }

    private static void layoutBoard() {
        int index = 0;

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (cellFlags[index] == 16) {
                    cells[index].flags = 512;
                    cells[index].type = -1;
                    cells[index].kind = -1 - index;
                    cells[index].frame = -1;
                } else {
                    refillCell(row, col);
                    // Tiles start above the board and fall into place
                    cells[index].x = boardOffsetX + 2 + col * 15;
                    // Row r starts 61*(8-r) pixels above y 2. Row 0 starts at 2-488 and row 7 at
                    // 2-61, so lower rows have less distance to fall.
                    cells[index].y = 2 - (60 * (8 - row) + (8 - row));
                    cells[index].flags = 32;
                    cells[index].timer = gameTime + 1000;
                }
                index++;
            }
        }

        // The board is reshuffled up to 100 times until at least one move exists. After that the
        // board is accepted as it is.
        for (int attempts = 0; attempts < 100 && countMatches(1, false) <= 0; attempts++) {
            shuffleCells(8);
        }
        chainLeft = -1;
    }

    private static boolean spawnTick() {
        if (spawnTime == -1) {
            return true;
        }
        if (gameTime > spawnTime) {
            if (warmup) {
                warmup = false;
                if (mineCount > 0) {
                    spawnTime = gameTime + 333;
                    return false;
                }
            }
            if (mineCount > 0) {
                if (firstRun) {
                    firstRun = false;
                    // Backdating by one delay makes the first mine drop on this tick.
                    spawnTime = gameTime - bombDelay;
                }
                // This catches up on every interval that has passed, so slow frames still place
                // the same number of mines.
                while (gameTime - spawnTime >= bombDelay) {
                    placeRandomBomb();
                    spawnTime += bombDelay;
                }

                if (mineCount <= 0) {
                    int index = 0;
                    // This finds the first cell whose low bits exceed 1, which is a placed mine.
                    // If none exists, index is 64, which maps to row 8.
                    while (index < 64 && (cellFlags[index] & 3) <= 1) {
                        index++;
                    }
                    int row = index / 8;
                    int col = index % 8;
                    showMessage(94, true, boardOffsetX + 2 + col * 15, 2 + row * 15);
                    return false;
                }
                return false;
            }
            spawnTime = -1;
            layoutBoard();
            addBonus(1000 * levelData[(level - 1) * 13 + 3] * 100 / 100);
            return true;
        }
        return false;
    }

    private static void placeRandomBomb() {
        if (mineCount > 0) {
            int index = 0;
            // remaining selects the n-th unplaced mine in row-major order. A cell counts only
            // while its cellFlags value is below 2.
            int remaining = randomNonNegative() % mineCount;
            for (int row = 0; row < 8; row++) {
                int shift = 14;
                int levelValue = levelData[(level - 1) * 13 + 5 + row] & (char) -1;
                for (int col = 0; col < 8; col++) {
                    int kind;
                    if (cellFlags[index] < 2 && (kind = levelValue >> shift & 3) > 1 && remaining-- == 0) {
                        cellFlags[index] = (short) kind;
                        mineCount--;
                        return;
                    }
                    shift -= 2;
                    index++;
                }
            }
            return;
        }
    }

    private static void moveCursor(int stepX, int stepY) {
        int startRow = cursorRow;
        int startCol = cursorCol;

        do {
            selectCell(cursorRow + stepY, cursorCol + stepX, true);
            // The cursor keeps stepping in the same direction past holes. If it reaches an edge
            // without finding a tile, it goes back to where it started.
            if ((cellFlags[cursorRow * 8 + cursorCol] & 0x10) == 0) {
                return;
            }
        } while ((stepX <= 0 || cursorCol != 7) && (stepX >= 0 || cursorCol != 0) && (stepY <= 0 || cursorRow != 7) && (stepY >= 0 || cursorRow != 0));

        cursorRow = startRow;
        cursorCol = startCol;
    }

    private static boolean selectCell(int row, int col, boolean forceSelect) {
        if (col < 0) {
            col = 0;
        }
        if (col > 7) {
            col = 7;
        }
        if (row < 0) {
            row = 0;
        }
        if (row > 7) {
            row = 7;
        }

        // Clamping keeps any out-of-range request on the board. Holes can be selected only when
        // forceSelect is true.
        if (!forceSelect && cellFlags[row * 8 + col] == 16) {
            return false;
        }

        cursorRow = row;
        cursorCol = col;

        setTileSelected(cursorRow * 8 + cursorCol, true);
        return true;
    }

    private static void triggerRandomEvent() {
        int matchCount;
        // Passing the char value 0xFFFF asks for a count only. The second call then picks one of
        // the available moves at random.
        if ((matchCount = countMatches((char) -1, false)) > 0) {
            countMatches(randomNonNegative() % matchCount, true);
        }
    }

    private static void resetTimers() {
        hintIndex = -1;
        hintRow = -1;
        hintIcon = 54;
        nextHintTime = gameTime + 10000;
    }

    private static int randomKind() {
        int kinds = levelData[(level - 1) * 13 + 2];
        // When settings slot 7 is 1, one extra kind is added. The total is capped at 7, and a
        // level value of 0 here would divide by zero.
        if (settings[7] == 1) {
            kinds++;
        }
        if (kinds > 7) {
            kinds = 7;
        }
        return randomNonNegative() % kinds;
    }

    private static void shuffleCells(int count) {
        for (; count > 0; count--) {
            int index;
            do {
                index = randomNonNegative() % 64;
            } while ((cellFlags[index] & 0x10) != 0 || cells[index].type != 0);
            // The current animation offset is kept so the recoloured tile stays in step with its
            // animation.
            int frameOffset = cells[index].frame - (cells[index].kind < 3 ? 30 + 8 * cells[index].kind : 105 + 8 * (cells[index].kind - 3));
            int kind = randomKind();
            cells[index].kind = kind;
            cells[index].frame = (kind < 3 ? 30 + 8 * kind : 105 + 8 * (kind - 3)) + frameOffset;
            cells[index].endFrame = (kind < 3 ? 30 + 8 * kind : 105 + 8 * (kind - 3)) + 6 - 1;
        }
    }
}
