import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game to a playable level: swaps by touch, matches, scoring and refills. */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startInPlay(false);
    }

    /** Waits until no cell is still moving, clearing or empty, twice in a row. */
    static void settle() throws Exception {
        // Checked twice, 300 ms apart, because a board can look idle between the steps of a chain.
        settled();
        Thread.sleep(300);
        settled();
    }

    static void settled() throws Exception {
        Emulator.waitFor("the board to settle", () -> {
            if (!(Boolean) Emulator.call("allTilesSettled")) {
                return false;
            }
            for (int i = 0; i < 64; i++) {
                // A cell with any of the bits 0x40, 0x80 or 0x100 set is still busy.
                if ((Emulator.cell(i, "stateFlags") & 0x1c0) != 0) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Taps a swap that the game's own move finder offers, and waits for its score. */
    static void match() throws Exception {
        settle();
        // A board left with no move is reshuffled by the game.
        Emulator.waitFor("a possible move", () -> (Integer) Emulator.call("countMatches", 1, true) > 0);
        int score = GameCanvas.currentScore;
        Emulator.tapCell(GameCanvas.hintCellRow, GameCanvas.hintCellCol);
        Emulator.tapCell(GameCanvas.targetRow, GameCanvas.targetCol);
        Emulator.waitFor("the score to rise", () -> GameCanvas.currentScore > score);
    }

    @Test
    public void aSwapThatMatchesScoresAndRefills() throws Exception {
        Emulator.toPlay();
        match();
        settle();
        for (int i = 0; i < 64; i++) {
            if (GameCanvas.cellFlags[i] != 16) {
                // A gem (0 to 6) or a special made by the match (7 to 9), nothing emptied.
                int kind = Emulator.cell(i, "kind");
                assertTrue("cell " + i + " refilled: " + kind, kind >= 0 && kind <= 9);
                assertEquals(0, Emulator.cell(i, "stateFlags") & 0x80);
            }
        }
    }

    @Test
    public void aSwapThatMatchesNothingIsUndone() throws Exception {
        Emulator.toPlay();
        settle();
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 7; col++) {
                int a = row * 8 + col;
                // Skips holes and any pair that canSwap accepts; the first pair left is swapped.
                if (GameCanvas.cellFlags[a] == 16 || GameCanvas.cellFlags[a + 1] == 16
                        || (Boolean) Emulator.call("canSwap", row, col, row, col + 1, false)) {
                    continue;
                }
                int kindA = Emulator.cell(a, "kind"), kindB = Emulator.cell(a + 1, "kind");
                int score = GameCanvas.currentScore;
                Emulator.tapCell(row, col);
                Emulator.tapCell(row, col + 1);
                // Leaves time for the swap and its undoing before the board is checked.
                Thread.sleep(1500);
                settle();
                assertEquals(kindA, Emulator.cell(a, "kind"));
                assertEquals(kindB, Emulator.cell(a + 1, "kind"));
                assertEquals(score, GameCanvas.currentScore);
                return;
            }
        }
        throw new AssertionError("no swap without a match on the board");
    }

    /** A board with no three alike in any row or column, nothing pending. */
    static void plainBoard() throws Exception {
        for (int i = 0; i < 64; i++) {
            // Along a row the kind steps by 2 mod 5 (0 2 4 1 3 0 2 4), and down a column by 1 (0 1
            // 2 3 4 0 1 2), so no three alike touch. Kind 6 never appears, so only the cells set
            // to 6 can form a run.
            Emulator.setCell(i, "kind", (i / 8 + 2 * (i % 8)) % 5);
            Emulator.setCell(i, "special", 0);
            Emulator.setCell(i, "stateFlags", 0);
            // Keeps the low byte (holes and tiles) and drops the high-byte special flags.
            GameCanvas.cellFlags[i] &= 0xff;
        }
    }

    /** Makes the cells one colour, finds the runs, and checks the count and score. */
    static void run(int[] cells, int found, int points) throws Exception {
        plainBoard();
        // The plain board must have no run before the test cells are set.
        assertEquals(0, (int) (Integer) Emulator.call("markMatches"));
        for (int i : cells) {
            Emulator.setCell(i, "kind", 6);
        }
        int score = GameCanvas.currentScore;
        assertEquals(found, (int) (Integer) Emulator.call("markMatches"));
        assertEquals(score + points, GameCanvas.currentScore);
    }

    @Test
    public void runsInRowsAndColumnsAreFoundAndScoredByLength() throws Exception {
        Emulator.toPlay();
        settle();
        // Pause, so that the game thread leaves the board alone.
        Emulator.keyUntil(Emulator.RIGHT_SOFT, "the pause menu", () -> !GameCanvas.gameRunning);
        int[][] saved = new int[64][3];
        for (int i = 0; i < 64; i++) {
            saved[i] = new int[] {Emulator.cell(i, "kind"), Emulator.cell(i, "stateFlags"), GameCanvas.cellFlags[i]};
        }
        int score = GameCanvas.currentScore;
        try {
            run(new int[] {0, 1, 2}, 3, 50);
            // A run scores 50 for each cell beyond two: 3 gives 50, 4 gives 100, 5 gives 150.
            run(new int[] {24, 25, 26, 27}, 4, 100);
            // Four makes a line gem at the run's third cell from its end.
            assertEquals(0x400, GameCanvas.cellFlags[25] & 0xff00);
            // A column of five (column 7, rows 1 to 5) makes a cross gem at its third cell from the bottom.
            run(new int[] {15, 23, 31, 39, 47}, 5, 150);
            assertEquals(0x300, GameCanvas.cellFlags[31] & 0xff00);
            // Two cells alike are no run.
            run(new int[] {60, 61}, 0, 0);
        } finally {
            for (int i = 0; i < 64; i++) {
                Emulator.setCell(i, "kind", saved[i][0]);
                Emulator.setCell(i, "stateFlags", saved[i][1]);
                GameCanvas.cellFlags[i] = (short) saved[i][2];
            }
            GameCanvas.currentScore = score;
            // FIRE on the pause menu's first row resumes play.
            Emulator.key(Emulator.FIRE);
        }
    }
}
