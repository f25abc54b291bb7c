/*
 * Tests special gems, falling pieces, multi-hit tiles, the no-move reshuffle and the extra life,
 * partly with swaps tapped on the running board and partly by calling private GameCanvas methods
 * through reflection. Cells are numbered row * 8 + col on an 8 by 8 board. Tests that touch the
 * board use pause and resume: pause waits for a settled board with no reshuffle, opens the pause
 * menu so the game thread leaves the board alone, and writes the plain board with no three alike;
 * resume closes the menu with Fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Special gems, falling pieces, multi-hit tiles, the reshuffle and the extra life. */
public class SpecialsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startInPlay(false);
    }

    static void pause() throws Exception {
        PlayTest.settle();
        // Waits out any reshuffle (reshuffleTurns below 0) before the board is rewritten.
        Emulator.waitFor("no reshuffle", () -> GameCanvas.reshuffleTurns < 0);
        Emulator.keyUntil(Emulator.RIGHT_SOFT, "the pause menu", () -> !GameCanvas.gameRunning);
        // Written after pausing, so the game thread does not act on the board while it changes.
        PlayTest.plainBoard();
    }

    static void resume() throws Exception {
        Emulator.keyUntil(Emulator.FIRE, "the board", () -> GameCanvas.gameRunning);
    }

    /**
     * Scans cells 0 to 63 and returns the first one with this special, or -1 if there is none.
     */
    static int findSpecial(int special) throws Exception {
        for (int i = 0; i < 64; i++) {
            if (Emulator.cell(i, "special") == special) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aRunOfFourMakesALineGemThatFiresWhenSwapped() throws Exception {
        Emulator.toPlay();
        pause();
        // Row 3: 6 6 . 6 with a 6 below the gap; swapping it up makes four in a row.
        for (int i : new int[] {24, 25, 27, 34}) {
            Emulator.setCell(i, "kind", 6);
        }
        resume();
        int score = GameCanvas.currentScore;
        // Tapping (3,2) then (4,2) swaps the 6 at cell 34 up into cell 26, making cells 24 to 27
        // four alike: the run scores 100 and leaves special 4.
        Emulator.tapCell(3, 2);
        Emulator.tapCell(4, 2);
        Emulator.waitFor("a line gem", () -> findSpecial(4) >= 0);
        assertTrue(GameCanvas.currentScore >= score + 100);
        PlayTest.settle();
        int gem = findSpecial(4);
        int row = gem / 8, col = gem % 8;
        int before = GameCanvas.currentScore;
        Emulator.tapCell(row, col);
        // Swaps with the right neighbour, or with the left one in column 7, so the swap stays on
        // the board; firing scores at least the 700 that clearHorizontal gives.
        Emulator.tapCell(row, col == 7 ? 6 : col + 1);
        Emulator.waitFor("the line gem to fire", () -> GameCanvas.currentScore >= before + 700);
        PlayTest.settle();
        assertEquals(-1, findSpecial(4));
    }

    @Test
    public void firedSpecialsClearTheirLinesAndScore() throws Exception {
        Emulator.toPlay();
        pause();
        try {
            // Each case is {cells flagged, points} for a special fired at (3,4): the line clears
            // row 3's 8 cells for 700, the cross clears row 3 and column 4, 8 + 8 - 1 shared = 15
            // cells, for 1000, and the bomb takes 8 cells for 3000.
            int[][] cases = {{4, 8, 700}, {3, 15, 1000}, {5, 8, 3000}};
            String[] methods = {"clearHorizontal", "clearCross", "triggerBomb"};
            for (int k = 0; k < 3; k++) {
                PlayTest.plainBoard();
                int score = GameCanvas.currentScore;
                assertEquals(methods[k], cases[k][1], (int) (Integer) Emulator.call(methods[k], 3, 4));
                assertEquals(score + cases[k][2], GameCanvas.currentScore);
                int flagged = 0;
                for (int i = 0; i < 64; i++) {
                    // Each cleared cell carries state bit 0x100; the number of such cells must
                    // equal the count returned.
                    if ((Emulator.cell(i, "stateFlags") & 0x100) != 0) {
                        flagged++;
                        // The line gem clears its row, the cross gem its row and column.
                        assertTrue(k == 2 || i / 8 == 3 || k == 1 && i % 8 == 4);
                    }
                }
                assertEquals(cases[k][1], flagged);
            }

            // The bomb takes no cell from a row of holes.
            PlayTest.plainBoard();
            short[] row0 = Arrays.copyOf(GameCanvas.cellFlags, 8);
            // With row 0 made holes (flag 0x10) the bomb returns 7 instead of 8, so one of its
            // cells lies in row 0; the finally puts the row back even if the call throws.
            Arrays.fill(GameCanvas.cellFlags, 0, 8, (short) 0x10);
            try {
                assertEquals(7, (int) (Integer) Emulator.call("triggerBomb", 3, 4));
            } finally {
                System.arraycopy(row0, 0, GameCanvas.cellFlags, 0, 8);
            }
            for (int i = 0; i < 8; i++) {
                assertEquals(0, Emulator.cell(i, "stateFlags") & 0x100);
            }

            // Specials are made from the flags markMatches leaves: 0x400 a line gem, 0x300 a cross gem.
            PlayTest.plainBoard();
            // setCellType takes the high byte of those flags: 4 gives special 4 and 3 gives
            // special 3.
            Emulator.call("setCellType", 10, 0x400 >> 8);
            Emulator.call("setCellType", 11, 0x300 >> 8);
            assertEquals(4, Emulator.cell(10, "special"));
            assertEquals(3, Emulator.cell(11, "special"));
        } finally {
            // The finally leaves a plain board and resumes play, even after a failed assertion.
            PlayTest.plainBoard();
            resume();
        }
    }

    @Test
    public void piecesAtTheBottomAndMultiHitTilesAreCounted() throws Exception {
        Emulator.toPlay();
        pause();
        try {
            // A falling piece above an emptied bottom cell drops onto the bottom row.
            int hits = GameCanvas.remainingHits;
            // Special 1 on cell 50 (row 6, col 2) sits over cell 58, marked emptied with 0x80:
            // dropGems moves it to 58, and reaching the bottom row takes one off remainingHits.
            Emulator.setCell(50, "special", 1);
            Emulator.setCell(58, "stateFlags", 0x80);
            Emulator.call("dropGems");
            assertEquals(1, Emulator.cell(58, "special"));
            assertEquals(hits - 1, GameCanvas.remainingHits);
            GameCanvas.remainingHits = hits;

            // A tile that needs two matches counts once its second match is made.
            short tile = GameCanvas.cellFlags[20];
            int collected = GameCanvas.collectedCount;
            // Flag 2 needs two hits: the first damageCell leaves 1 and counts nothing, the second
            // adds the tile to collectedCount.
            GameCanvas.cellFlags[20] = 2;
            Emulator.call("damageCell", 20, false);
            assertEquals(1, GameCanvas.cellFlags[20]);
            assertEquals(collected, GameCanvas.collectedCount);
            Emulator.call("damageCell", 20, false);
            assertEquals(collected + 1, GameCanvas.collectedCount);
            // Puts the tile and the count back, so the level's target is unchanged.
            GameCanvas.cellFlags[20] = tile;
            GameCanvas.collectedCount = collected;
        } finally {
            PlayTest.plainBoard();
            resume();
        }
    }

    @Test
    public void aBoardWithNoMoveIsAnnouncedAndReshuffled() throws Exception {
        Emulator.toPlay();
        pause();
        // The plain board offers no move, so countMatches finds 0.
        assertEquals(0, (int) (Integer) Emulator.call("countMatches", 1, false));
        // As after a chain: the board is checked once it is idle.
        GameCanvas.matchCheckPending = true;
        resume();
        // Waits for the banner, then for a board that has a move again.
        Emulator.waitFor("the no-moves banner", () -> GameCanvas.messageType == 2);
        Emulator.waitFor("a reshuffled board", () -> (Integer) Emulator.call("countMatches", 1, false) > 0);
    }

    @Test
    public void every250000PointsGiveALife() throws Exception {
        int lives = GameCanvas.livesLeft;
        int score = GameCanvas.currentScore;
        // 100 below 250000: the first 300 points cross it and add one life; the second 300 stays
        // short of the next multiple, 500000, and adds none.
        GameCanvas.currentScore = 249900;
        Emulator.call("addScore", 300);
        assertEquals(lives + 1, GameCanvas.livesLeft);
        Emulator.call("addScore", 300);
        assertEquals(lives + 1, GameCanvas.livesLeft);
        // Puts lives and score back for the other tests in this JVM.
        GameCanvas.livesLeft = lives;
        GameCanvas.currentScore = score;
    }
}
