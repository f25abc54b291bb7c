import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
        extends Canvas implements Runnable, CommandListener {

    public static int[] soundHandles;

    public static int soundCount;

    public static int currentSound;

    public static final byte[] IEND_TYPE_BYTES = "IEND".getBytes();

    public static final byte[] IDAT_TYPE_BYTES = "IDAT".getBytes();

    public static byte[] inflateBuffer = new byte[4096];

    public static byte[] imageBuffer = new byte[22168];

    public static byte[] backBuffer = new byte[22168];

    public static Image[] frames = new Image[317];

    public static short[] levelData;

    public static PlayerListener playerListener;

    public static Font fontPlain = Font.getFont(64, 0, 0);

    public static Graphics screenGraphics = null;

    public static int clipY = 0;

    public static int clipHeight = 208;

    public static int cursorX2;

    public static int bonusCount3;

    public static int gameTime;

    public static byte[] saveData;

    public static byte[] saveData2;

    public static boolean hidden2;

    public static int pointerX;

    public static int pointerY;

    public static boolean flagK = false;

    public static boolean[] keyState = new boolean[114];

    public static int dropCounter = 0;

    public static int cursor;

    public static int[] columnCount = new int[8];
    public static int[] highScores;
    public static int endTime;

    public static int lastPicked;

    public static boolean busy;

    public static int cursorRow;
    public static int cursorCol;
    public static int boardOffsetX;
    public static int remainingHits;
    public static int extraMovesA;
    public static int extraMovesB;
    public static int lastMoveTime;
    public static int rowBonus;
    public static int colBonus;
    public static int chainCount;
    public static int lastPickedCell;
    public static int lastEvent;
    public static int idleState;
    public static int scanPhase;
    public static int optionIndex;
    public static int level;

    public static int unlockedLevel;
    public static String statusText;

    private static void addScore(int amount) {
        if (saveData[7] == 1) {
            amount = amount * 150 / 100;
        }
        // Scores are scaled by 150/100 first, so with saveData[7] == 1 an award of 700 adds 1050.
        int newScore = optionIndex + amount;
        // Each crossing of a 250000 boundary adds one unlocked level. From 249900, adding 300
        // gives 250200, so 250200/250000 = 1 > 0 and advanceLevel runs once. A single award
        // crossing two boundaries still counts only once.
        if (newScore / 250000 > optionIndex / 250000) {
            unlockedLevel++;
            advanceLevel();
        }
        optionIndex = newScore;
    }

    public static int animFrame;

    public static int animNextTime;

    public static int dialogLimitTime;

    public static boolean inMenu;

    public static int autoPlay;

    public static int limitTime;

    public static short[] cellFlags;

    public static int collectedCount;

    public static int deadlineTime;

    public static int animTarget;

    public static Cell[] cells;

    public static int deadlineTime2;

    private static void refillCell(int row, int col) {
        int kind;
        int pick;
        int i;
        int idx = row * 8 + col;
        // Up to ten tries to place a gem that does not already complete a line
        for (int attempt = 0; attempt < 10; attempt++) {
            kind = 0;
            // A special (kind 1 or 2) is placed only when bonuses remain, the column is enabled by
            // bit col of the level's fifth data word, and either 60 s have passed since the last
            // one, the limit is near, or allCollected() holds.
            if (rowBonus + colBonus > 0 && (
                    gameTime > lastMoveTime + 60000
                            || lastMoveTime + 60000 > limitTime
                            || allCollected()) && (levelData[(level - 1) * 13 + 4] & 1 << col) != 0) {
                // pick ends at the first row from the top of this column without the 0x10 cell
                // flag, or 8 if every row has it.
                for (pick = 0; pick < 8; pick++) {
                    if ((cellFlags[pick * 8 + col] & 0x10) == 0) break;
                }
                if (row == pick) {
                    // Stops at the first special below this cell. Only when none is found (i
                    // reaches 64) may another special go here, so a column never holds two.
                    for (i = (row + 1) * 8 + col; i < 64; i += 8) {
                        if (cells[i].kind >= 1 && cells[i].kind <= 2) break;
                    }
                    if (i >= 64) {
                        if (rowBonus > 0) {
                            rowBonus--;
                            kind = 2;
                        } else {
                            colBonus--;
                            kind = 1;
                        }
                        lastMoveTime = gameTime;
                    }
                }
            }

            cells[idx].time = 0;
            cells[idx].kind = kind;
            cells[idx].flags = 0;
            if (kind == 0) {
                pick = pickRandomSlot();
                cells[idx].frame = pick;
                // Resting Y follows the gem slot. Slots 0-2 give 30, 38, 46; slot 3 and up start
                // again at 105, so slot 4 gives 113.
                cells[idx].targetY = pick < 3 ? 30 + 8 * pick : 105 + 8 * (pick - 3);
                cells[idx].currentY = cells[idx].targetY;
            } else if (kind == 1) {
                cells[idx].frame = 11;
                cells[idx].targetY = 18;
                cells[idx].currentY = 18;
            } else if (kind == 2) {
                cells[idx].frame = 10;
                cells[idx].targetY = 17;
                cells[idx].currentY = 17;
            }
            // The attempt is kept when it forms no run of 3 in either direction, or in autoPlay
            // mode 1. After ten failed tries the last attempt stays, even if it matches.
            if (autoPlay == 1 || countRowNeighbors(row, col) < 3 && countColNeighbors(row, col) < 3) {
                return;
            }
        }
    }

    private static int triggerBomb(int row, int col) {
        int count = 0;
        int delay = 100;
        // The bomb cell counts as the first removal. Each other row then gets at most one random
        // plain gem, each delayed a further 100 ms.
        scheduleRemoval(row * 8 + col, 100, true);
        count++;
        for (int otherRow = 0; otherRow < 8; otherRow++) {
            int tries = 10;
            if (otherRow != row) {
                int otherCol;
                do {
                    otherCol = nextRandom() % 8;
                } while ((cells[otherRow * 8 + otherCol].kind != 0
                        || (cellFlags[otherRow * 8 + otherCol] & 0x10) != 0) && tries-- > 0);
                if (cells[otherRow * 8 + otherCol].kind == 0) {
                    delay += 100;
                    scheduleRemoval(otherRow * 8 + otherCol, delay, true);
                    count++;
                }
            }
        }
        queueSpark(row, col, 3000);
        addScore(3000);
        return count;
    }

    private static int clearHorizontal(int row, int col) {
        int count = 0;
        if (scheduleRemoval(row * 8 + col, 0, true)) {
            count++;
        }
        int rightDelay = 54;
        for (int c = col + 1; c < 8; c++) {
            int idx = row * 8 + c;
            // Both sweeps stop at a special or a 0x10 cell. Cells already flagged 0x200 are passed
            // over but do not end the sweep.
            if (cells[idx].kind >= 1 && cells[idx].kind <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].flags & 0x200) == 0 && scheduleRemoval(idx, rightDelay, true)) {
                count++;
            }
            // Delays grow outward: 54, 272, 490 ms, so the clear spreads out from the source cell.
            rightDelay += 218;
        }
        int leftDelay = 54;
        for (int c = col - 1; c >= 0; c--) {
            int idx = row * 8 + c;
            if (cells[idx].kind >= 1 && cells[idx].kind <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].flags & 0x200) == 0 && scheduleRemoval(idx, leftDelay, true)) {
                count++;
            }
            leftDelay += 218;
        }
        queueSpark(row, col, 700);
        addScore(700);
        chainCount += count;
        return count;
    }

    private static int clearCross(int row, int col) {
        int count = 0;
        if (scheduleRemoval(row * 8 + col, 0, true)) {
            count++;
        }
        int downDelay = 54;
        for (int r = row + 1; r < 8; r++) {
            int idx = r * 8 + col;
            if (cells[idx].kind >= 1 && cells[idx].kind <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].flags & 0x200) == 0 && scheduleRemoval(idx, downDelay, true)) {
                count++;
            }
            downDelay += 218;
        }
        int upDelay = 54;
        for (int r = row - 1; r >= 0; r--) {
            int idx = r * 8 + col;
            if (cells[idx].kind >= 1 && cells[idx].kind <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].flags & 0x200) == 0 && scheduleRemoval(idx, upDelay, true)) {
                count++;
            }
            upDelay += 218;
        }
        int rightDelay = 54;
        for (int c = col + 1; c < 8; c++) {
            int idx = row * 8 + c;
            if (cells[idx].kind >= 1 && cells[idx].kind <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].flags & 0x200) == 0 && scheduleRemoval(idx, rightDelay, true)) {
                count++;
            }
            rightDelay += 218;
        }
        int leftDelay = 54;
        for (int c = col - 1; c >= 0; c--) {
            int idx = row * 8 + c;
            if (cells[idx].kind >= 1 && cells[idx].kind <= 2 || (cellFlags[idx] & 0x10) != 0) {
                break;
            }
            if ((cells[idx].flags & 0x200) == 0 && scheduleRemoval(idx, leftDelay, true)) {
                count++;
            }
            leftDelay += 218;
        }
        queueSpark(row, col, 1000);
        addScore(1000);
        chainCount += count;
        return count;
    }

    private static int markMatches() {
        int total = 0;
        int longest = 0;
        for (int row = 0; row < 8; row++) {
            int runStart = 1;
            for (int col = 1; col < 9; col++) {
                if (col < 8 && sameTypeAt(row, col, row, col - 1)) {
                    runStart++;
                    continue;
                }
                if (runStart >= 3) {
                    int idx;
                    // The run ends at col-1, so power starts at its third cell from the right. A
                    // cell carrying 0x2000 (set by copyCell, i.e. just moved) becomes the power
                    // cell instead.
                    int power = (idx = row * 8 + (col - 1)) - 2;
                    for (int count = 0; count < runStart; count++) {
                        if ((cells[idx].flags & 0x2000) != 0) power = idx;
                        scheduleRemoval(idx, 100, false);
                        idx--;
                    }
                    // A run of 4 marks the power cell 0x400. A run of 5 or more marks it
                    // 0x100|0x200.
                    if (runStart == 4) cellFlags[power] |= 0x400;
                    if (runStart >= 5) cellFlags[power] |= 0x100 | 0x200;
                    if (runStart > longest) longest = runStart;
                    total += runStart;
                    // Score is 50 per cell beyond two: 50 for 3, 100 for 4, 150 for 5.
                    int score = 50 * (runStart - 2);
                    // Spark sits at the middle of the run. A run of 3 ending at col-1=4 gives
                    // col-(4>>1)=3.
                    queueSpark(row, col - (runStart + 1 >> 1), score);
                    addScore(score);
                }
                runStart = 1;
            }
        }
        for (int col = 0; col < 8; col++) {
            int runStart = 1;
            for (int row = 1; row < 9; row++) {
                if (row < 8 && sameTypeAt(row, col, row - 1, col)) {
                    runStart++;
                    continue;
                }
                if (runStart >= 3) {
                    int idx;
                    // Going up a column the step is 8, so -16 is the third cell from the bottom of
                    // the run.
                    int power = (idx = (row - 1) * 8 + col) - 16;
                    for (int count = 0; count < runStart; count++) {
                        if ((cells[idx].flags & 0x2000) != 0) power = idx;
                        scheduleRemoval(idx, 100, false);
                        idx -= 8;
                    }
                    if (runStart == 4) cellFlags[power] |= 0x400;
                    if (runStart >= 5) cellFlags[power] |= 0x100 | 0x200;
                    if (runStart > longest) longest = runStart;
                    total += runStart;
                    int score = 50 * (runStart - 2);
                    queueSpark(row - (runStart + 1 >> 1), col, score);
                    addScore(score);
                }
                runStart = 1;
            }
        }
        if (longest == 3) lastEvent = 0;
        if (longest == 4) lastEvent = 1;
        if (longest >= 5) lastEvent = 2;
        // The 0x2000 marks only steer the power cell during this scan. They are cleared so later
        // scans do not read them.
        for (int i = 0; i < 64; i++) cells[i].flags &= ~0x2000;
        return total;
    }

    private static boolean scheduleRemoval(int idx, int delay, boolean played) {
        // A played removal still tags 0x4000 on a cell that is already pending or resolving, so
        // resolveCell spawns its shot.
        if (played && (cells[idx].flags & 0x140) != 0) {
            cells[idx].flags |= 0x4000;
        }
        // Returns false if the cell is already pending, resolving or flagged 0x400. This keeps
        // overlapping clears from counting a cell twice.
        if ((cells[idx].flags & 0x5c0) != 0) return false;
        if ((cells[idx].flags & 4) != 0) {
            setTileSelected(idx, false);
            cells[idx].flags &= ~1;
            if (lastPicked == idx) lastPicked = -1;
        }
        // Setting the whole word drops every earlier flag, including the selection bits cleared
        // above.
        cells[idx].flags = 0x100;
        if (played) cells[idx].flags |= 0x4000;
        cells[idx].time = gameTime + delay;
        busy = true;
        return true;
    }

    private static int processPending() {
        int count = 0;
        for (int i = 0; i < 64; i++) {
            if ((cells[i].flags & 0x100) != 0 && gameTime >= cells[i].time) {
                resolveCell(i);
                count++;
            }
        }
        // Plays one sound per batch, chosen by the longest run from markMatches. -1 means nothing
        // is queued.
        if (lastEvent >= 0) {
            if (lastEvent == 0) {
                playSound(0, 1);
            } else if (lastEvent == 1) {
                playSound(1, 1);
            } else if (lastEvent == 2) {
                playSound(2, 1);
            }
            lastEvent = -1;
        }
        // A chain of 12 or more removals turns the last picked cell into a pending power cell.
        if (chainCount >= 12 && lastPickedCell >= 0) {
            cellFlags[lastPickedCell] |= 0x100 | 0x400;
            lastPickedCell = -1;
        }
        return count;
    }

    private static void resolveCell(int idx) {
        // Cells already resolving (0x40) or falling (0x20) are not resolved again.
        if ((cells[idx].flags & 0x40) != 0) return;
        if ((cells[idx].flags & 0x20) != 0) return;
        if (cells[idx].kind == 4) {
            clearHorizontal(idx / 8, idx % 8);
            spawnPairSlot(idx / 8, idx % 8);
        } else if (cells[idx].kind == 3) {
            clearCross(idx / 8, idx % 8);
            spawnFourWaySlot(idx / 8, idx % 8);
        } else if (cells[idx].kind == 5) {
            triggerBomb(idx / 8, idx % 8);
        }
        if ((cells[idx].flags & 0x4000) != 0) {
            // Played removals last 400 ms and fire a shot from the cell centre. Other removals
            // last 200 ms.
            cells[idx].flags = 0x40 | 0x4000;
            cells[idx].time = gameTime + 400;
            spawnShot(boardOffsetX + 2 + idx % 8 * 15 + 7,
                    2 + idx / 8 * 15 + 7, 10, 1000, 0);
        } else {
            cells[idx].flags = 0x40;
            cells[idx].time = gameTime + 200;
        }
        // Specials keep their fixed Y. Other kinds get their slot Y plus 6.
        if (cells[idx].kind >= 1 && cells[idx].kind <= 2) return;
        if (cells[idx].kind == 0) {
            cells[idx].targetY = (cells[idx].frame < 3
                    ? 30 + 8 * cells[idx].frame : 105 + 8 * (cells[idx].frame - 3)) + 6;
        } else {
            cells[idx].targetY = (cells[idx].frame < 3
                    ? 30 + 8 * cells[idx].frame : 105 + 8 * (cells[idx].frame - 3)) + 6;
        }
        cells[idx].currentY = cells[idx].targetY + 2 - 1;
    }

    private static void damageCell(int idx, boolean instant) {
        // The low byte of cellFlags is the hit count. A cell at zero takes no damage.
        if ((cellFlags[idx] & 0xFF) <= 0) return;
        int col = idx % 8;
        int row = idx / 8;
        spawnEnemies(boardOffsetX + 2 + 15 * col + 7,
                2 + 15 * row + 7, 2);
        // An instant hit clears bits 0-1, which zeroes a count of at most 3. Otherwise one hit is
        // taken.
        if (instant) cellFlags[idx] &= ~(0x01 | 0x02);
        else cellFlags[idx]--;
        // Once 10 or fewer targets remain, the deadline is pushed 25 s ahead on every hit.
        if (animTarget - collectedCount <= 10) deadlineTime = gameTime + 25000;
        if ((cellFlags[idx] & 0xFF) != 0) return;
        if (++collectedCount < animTarget) {
            int pattern = levelData[(level - 1) * 13]
                    + levelData[(level - 1) * 13 + 1];
            boolean trigger = false;
            if (pattern == 1) {
                // Integer percent thresholds. With animTarget 25, pattern 2 triggers at 7 and 15.
                trigger = collectedCount == 50 * animTarget / 100;
            } else if (pattern == 2) {
                trigger = collectedCount == 30 * animTarget / 100
                        || collectedCount == 60 * animTarget / 100;
            }
            if (trigger) {
                // Each trigger moves one unit from extraMovesB to rowBonus, or else from
                // extraMovesA to colBonus.
                if (extraMovesB > 0) {
                    extraMovesB--;
                    rowBonus++;
                } else if (extraMovesA > 0) {
                    extraMovesA--;
                    colBonus++;
                }
            }
        }
    }

    private static void copyCell(int target, int source) {
        cells[target].kind = cells[source].kind;
        cells[target].frame = cells[source].frame;
        cells[target].flags = cells[source].flags;
        cells[target].targetY = cells[source].targetY;
        cells[target].slideX = cells[source].slideX;
        cells[target].slideY = cells[source].slideY;
        cells[target].time = cells[source].time;
        cells[target].currentY = cells[source].currentY;
        // 0x2000 marks the cell as just moved so markMatches prefers it as the power cell.
        cells[target].flags |= 0x2000;
        if (lastPicked == source) lastPicked = target;
    }

    // Slot 64 serves as scratch space for the exchange
    private static void swapCells(int a, int b) {
        copyCell(64, a);
        copyCell(a, b);
        copyCell(b, 64);
    }

    private static void dropGems() {
        for (int row = 7; row >= 0; row--) {
            int slideX = boardOffsetX + 2;
            for (int col = 0; col < 8; col++) {
                boolean hasShot = false;
                // Only columns holding a 0x80 cell in this row are collapsed, working from that
                // row upward.
                if ((cells[row * 8 + col].flags & 0x80) != 0) {
                    hasShot = true;
                }
                if (!hasShot) {
                    slideX += 15;
                    continue;
                }
                int slideY = 2;
                int source = row - 1;
                int moved = 0;
                for (int target = row; target >= 0; target--) {
                    // Cells flagged 0x10 in cellFlags are fixed. They are neither filled nor taken
                    // as a source.
                    if ((cellFlags[target * 8 + col] & 0x10) != 0) continue;
                    int idx = target * 8 + col;
                    int offset = 15;
                    while (source >= 0 && (
                            (cellFlags[source * 8 + col] & 0x10) != 0 ||
                                    (cells[source * 8 + col].flags & 0x80) != 0
                    )) {
                        offset += 15;
                        source--;
                    }
                    int deferred;
                    if (source >= 0) {
                        copyCell(idx, source * 8 + col);
                        deferred = 0;
                        moved++;
                    } else {
                        refillCell(target, col);
                        // Each new gem starts one gap higher above the board. slideY falls by 15
                        // per skipped cell.
                        slideY -= offset;
                        cells[idx].slideX = slideX;
                        cells[idx].slideY = slideY;
                        // new gems wait behind the ones that fall from inside the board
                        deferred = moved * 150;
                    }
                    cells[idx].flags &= ~0x200;
                    if ((cells[idx].flags & 0x1000) != 0) {
                        updateTileTimer(idx, false);
                    }
                    cells[idx].flags |= 0x20;
                    cells[idx].time = gameTime
                            + (target - source) * 150 + deferred;
                    inMenu = true;
                    if (cells[idx].kind >= 1 && cells[idx].kind <= 2) {
                        // A special that lands with only fixed cells below it has reached the
                        // bottom, which uses up one remaining hit.
                        int gap = target + 1;
                        while (gap < 8 && (cellFlags[gap * 8 + col] & 0x10) != 0) {
                            gap++;
                        }
                        if (gap == 8) remainingHits--;
                    }
                    source--;
                }
                slideX += 15;
            }
        }
    }

    private static void activateSpecials() {
        for (int col = 0; col < 8; col++) {
            int row = 7;
            // Finds the lowest cell in the column that is not fixed. A special resting there gets
            // fired.
            while (row >= 0 && (cellFlags[row * 8 + col] & 0x10) != 0) {
                row--;
            }
            if (row < 0) continue;
            int idx = row * 8 + col;
            if (cells[idx].kind != 1 && cells[idx].kind != 2) continue;
            if ((cells[idx].flags & 0x200) != 0) continue;
            int startX = boardOffsetX + 2 + col * 15 + 7;
            int endY = 122;
            // If no shot can be spawned, the special stays for a later pass.
            if (!spawnPlayerShot(startX, endY, cells[idx].targetY)) continue;
            cells[idx].flags = 0x40 | 0x200;
            cells[idx].time = gameTime + 400;
            busy = true;
            if (levelData[(level - 1) * 13]
                    + levelData[(level - 1) * 13 + 1] <= 1 || remainingHits <= 0) {
                continue;
            }
            boolean others = false;
            int target;
            for (target = 0; target < 64; target++) {
                if (idx != target) {
                    if (cells[target].kind >= 1 && cells[target].kind <= 2) {
                        others = true;
                        break;
                    }
                }
            }
            // When no other special exists, target ends at 64, giving row 8 and column 0.
            int targetCol = target % 8;
            int targetRow = target / 8;
            showMessage(93, others, boardOffsetX + 2 + targetCol * 15,
                    2 + targetRow * 15);
        }
    }

    private static void updatePointer() {
        if (isKeyHeld(97)) {
            // With key 97 held, the pointer picks the cell, 15 px per cell. Otherwise the keyboard
            // cursor does.
            int col = (pointerX - (boardOffsetX + 2)) / 15;
            int row = (pointerY - 2) / 15;
            int idx = row * 8 + col;
            // Only the bound on idx is checked, so a pointer left of the board can still map into
            // a neighbouring row.
            if (idx >= 0 && idx < 64) {
                updateTileTimer(idx, true);
            }
        } else {
            updateTileTimer(cursorRow * 8 + cursorCol, true);
        }
        if (gameTime > deadlineTime2) {
            boolean done = false;
            if (idleState == -1) idleState = 0;
            if (scanPhase == 0) {
                int col = 0;
                int row = idleState;
                // Walks the anti-diagonal row+col == idleState, skipping cells off the board.
                while (row >= 1) {
                    if (row < 8 && col < 8) {
                        updateTileTimer(row * 8 + col, true);
                    }
                    row--;
                    col++;
                }
                if (idleState == 63) done = true;
            }
            if (done) {
                // Every 60 ms one more diagonal is swept. After the sweep the next one waits 25 s.
                deadlineTime2 = gameTime + 25000;
                idleState = -1;
                scanPhase = 0;
            } else {
                deadlineTime2 = gameTime + 60;
                idleState++;
            }
        }
    }
}
