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
        Emulator.keyUntil(Emulator.RIGHT_SOFT, "the pause menu", () -> !GameCanvas.hidden3);
        assertEquals(2, Emulator.menu());
        assertEquals(10, Emulator.item());
        int time = GameCanvas.gameTime;
        Thread.sleep(1000);
        assertEquals(time, GameCanvas.gameTime);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the board", () -> GameCanvas.hidden3);
        assertEquals(1, GameCanvas.autoPlay);
        assertTrue(GameCanvas.gameTime - time < 500);
    }

    @Test
    public void hidingTheMidletLeavesTheGameOnThePauseMenuAndTheLoopGoesOnAfterwards() throws Exception {
        Emulator.toPlay();
        GameCanvas.currentScreen.pauseApp();
        assertTrue(GameCanvas.hidden4);
        Emulator.waitFor("the pause menu", () -> !GameCanvas.hidden3 && Emulator.menu() == 2);
        assertTrue(GameCanvas.busy3);
        GameCanvas.currentScreen.startApp();
        Thread.sleep(500);
        assertFalse(GameCanvas.hidden4);
        int frame = GameCanvas.cursorX2;
        Emulator.key(Emulator.DOWN);
        Emulator.waitFor("the loop to run", () -> GameCanvas.cursorX2 > frame + 1);
        assertEquals(2, Emulator.menu());
    }
}
