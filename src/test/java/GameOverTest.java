/*
 * Plays a game to its end through four lost levels, the name entry and the high-score table, then
 * checks how the score list ranks entries by calling private GameCanvas methods through
 * reflection. Setup runs once for the class and leaves the MIDlet on the main menu with sound off.
 * The first test leaves play by way of game over and returns to the main menu with Back. The
 * second test drives no UI: it resets the table with initScores before and after its checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Time up, lives, game over, name entry and the high-score table. */
public class GameOverTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // With false the sound question is answered by Right soft, so sound stays off.
        Emulator.toMainMenu(false);
    }

    @Test
    public void fourLostLevelsEndTheGameAndAHighScoreAsksForAName() throws Exception {
        // Starts a new game with the cursor on New game; the loop below counts down from these
        // three lives.
        Emulator.newGameToPlay();
        assertEquals(3, GameCanvas.livesLeft);
        int level = GameCanvas.level;
        // Each pass forces a time-up. Losses 1 to 3 leave 3 - loss lives (2, 1, 0), loss 4 takes
        // the count to -1 and leads to the game-over dialog, and the level number stays the same
        // throughout.
        for (int loss = 1; loss <= 4; loss++) {
            Emulator.toPlay();
            if (loss == 4) {
                // Set before the last loss so the final score beats the tenth entry and a name is
                // asked; the table later holds 60200, so 200 points are added on the way there.
                GameCanvas.currentScore = 60000;
            }
            // The level clock has run out.
            GameCanvas.elapsedTime = GameCanvas.limitTime;
            Emulator.waitFor("time up", () -> GameCanvas.gameState == 4);
            int lives = 3 - loss;
            // lives is a fresh local each pass so the lambda can capture it.
            Emulator.waitFor("a life taken", () -> GameCanvas.livesLeft == lives);
            assertEquals(level, GameCanvas.level);
        }
        Emulator.waitFor("the game-over dialog", () -> GameCanvas.gameState == 9 && GameCanvas.dialogState == 0);
        // Fire on the game-over dialog puts a TextBox in place of the canvas; keyUntil repeats in
        // case a press comes before the dialog takes keys.
        Emulator.keyUntil(Emulator.FIRE, "the name entry", () -> MainMidlet.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) MainMidlet.display.getCurrent();
        assertEquals(GameCanvas.labels[29], box.getTitle());
        assertEquals(8, box.getMaxSize());
        // Answers only once the game thread is in WAITING, so the OK command reaches a thread that
        // is already waiting.
        Emulator.waitFor("the game thread to wait", () -> GameCanvas.gameThread.getState() == Thread.State.WAITING);
        box.setString("ANNA");
        // Calls the canvas's command handler directly with the OK command and the box.
        GameCanvas.instance.commandAction(GameCanvas.okCommand, box);

        Emulator.waitFor("the high-score table", () -> !GameCanvas.gameRunning && GameCanvas.menuDepth == 1);
        assertEquals(5, Emulator.menu());
        assertNotSame(box, MainMidlet.display.getCurrent());
        assertEquals("ANNA", GameCanvas.highScoreNames[9]);
        assertEquals(60200, GameCanvas.highScores[9]);
        // The table is also kept in record 1 of store "4200": 50 ints, then 20 UTF strings, read
        // in that order; index 9 of each must match the table in memory.
        RecordStore store = RecordStore.openRecordStore("4200", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] scores = new int[50];
        for (int i = 0; i < 50; i++) {
            scores[i] = in.readInt();
        }
        String[] names = new String[20];
        for (int i = 0; i < 20; i++) {
            names[i] = in.readUTF();
        }
        assertEquals(60200, scores[9]);
        assertEquals("ANNA", names[9]);

        // Back to the main menu; Reset scores (Options, with its question) restores the table.
        Emulator.key(Emulator.RIGHT_SOFT);
        // Right soft on the table leads back to menu 0.
        assertEquals(0, Emulator.menu());
        // Down then Fire opens the second main-menu item, where three more Downs reach item 7.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        for (int row = 0; row < 3; row++) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(7, Emulator.item());
        Emulator.key(Emulator.FIRE);
        // The first Fire only opens the question; the second answers it and restores the default
        // tenth entry, X with 50000.
        assertTrue(GameCanvas.dialogOpen);
        Emulator.key(Emulator.FIRE);
        assertEquals("X", GameCanvas.highScoreNames[9]);
        assertEquals(50000, GameCanvas.highScores[9]);
    }

    @Test
    public void entriesGoBelowEqualScoresAndOnlyAboveTheTenthAskForAName() throws Exception {
        // Resets the table to its defaults, so the checks do not depend on what the other test
        // entered.
        Emulator.call("initScores", 0);
        int tie = GameCanvas.highScores[3];
        String third = GameCanvas.highScoreNames[3];
        // Tied with index 3, the new entry goes below it to index 4, and each lower entry moves
        // down one.
        Emulator.call("addHighScore", 0, "TIE", tie, 0, 0, null);
        assertEquals(third, GameCanvas.highScoreNames[3]);
        assertEquals("TIE", GameCanvas.highScoreNames[4]);
        assertEquals(tie, GameCanvas.highScores[4]);
        // The old ninth entry is now the tenth; the old tenth dropped off.
        assertEquals("IX", GameCanvas.highScoreNames[9]);

        // A score equal to the tenth entry is not entered and asks for no name.
        Emulator.call("submitScore", GameCanvas.highScores[9]);
        assertFalse(GameCanvas.newHighScore);
        assertFalse(MainMidlet.display.getCurrent() instanceof TextBox);
        // Leaves the default table for any test that follows.
        Emulator.call("initScores", 0);
    }
}
