/*
 * Pauses a level in play, once with the Back key and once through the MIDlet calls pauseApp and
 * startApp. Setup brings a new game into play with sound off. While paused gameTime stands still,
 * and resume goes on from the time it stopped at. pauseApp sets loopSuspended and leaves the game
 * in progress on the pause menu; after startApp the loop counts frames again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu in play, and the phone hiding and showing the MIDlet. */
public class PauseTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.newGameToPlay();
    }

    @Test
    public void backKeyPausesAndResumeGoesOnWithTheClockStopped() throws Exception {
        // Back in play opens menu 2 with item 10 under the cursor.
        Emulator.keyUntil(Emulator.RIGHT_SOFT, "the pause menu", () -> !GameCanvas.gameRunning);
        assertEquals(2, Emulator.menu());
        assertEquals(10, Emulator.item());
        int time = GameCanvas.gameTime;
        // A second of waiting must not move gameTime; after resume it has gained less than 500.
        Thread.sleep(1000);
        assertEquals(time, GameCanvas.gameTime);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the board", () -> GameCanvas.gameRunning);
        assertEquals(1, GameCanvas.gameState);
        assertTrue(GameCanvas.gameTime - time < 500);
    }

    @Test
    public void hidingTheMidletLeavesTheGameOnThePauseMenuAndTheLoopGoesOnAfterwards() throws Exception {
        Emulator.toPlay();
        GameCanvas.mainMidlet.pauseApp();
        assertTrue(GameCanvas.loopSuspended);
        Emulator.waitFor("the pause menu", () -> !GameCanvas.gameRunning && Emulator.menu() == 2);
        assertTrue(GameCanvas.gameInProgress);
        GameCanvas.mainMidlet.startApp();
        Thread.sleep(500);
        assertFalse(GameCanvas.loopSuspended);
        int frame = GameCanvas.frameCount;
        Emulator.key(Emulator.DOWN);
        Emulator.waitFor("the loop to run", () -> GameCanvas.frameCount > frame + 1);
        assertEquals(2, Emulator.menu());
    }
}
