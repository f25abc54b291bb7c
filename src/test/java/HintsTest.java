import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tutorial hint popups: shown once each with Hints on, none with Hints off. */
public class HintsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
    }

    /** Waits for the level to reach play, noting each popup on the way and closing it. */
    static boolean popupsUntilPlay(int id) throws Exception {
        boolean seen = false;
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState != 1 || !GameCanvas.gameRunning) {
            // Checked before FIRE closes the popup.
            if (GameCanvas.gameState == 10 && GameCanvas.popupMessageId == id) {
                // The popup stops the level clock.
                assertFalse(GameCanvas.timerRunning);
                seen = true;
            }
            // These are the same states that Emulator.toPlay answers, apart from the stage scene.
            if (GameCanvas.gameState == 7 && GameCanvas.levelMenuOpen || GameCanvas.gameState == 9
                    && GameCanvas.dialogState == 0 || GameCanvas.gameState == 10) {
                Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(20);
            assertTrue(System.currentTimeMillis() < end);
        }
        return seen;
    }

    @Test
    public void theFirstMovePopupShowsOnceAndIsNotShownAgain() throws Exception {
        // Level 2, so that a retry does not arm the popups again as level 1 does.
        GameCanvas.level = 2;
        Emulator.keyUntil(Emulator.FIRE, "the game", () -> GameCanvas.gameRunning);
        // Id 85 is the first-move popup; once it is seen, bit 0 of saveData[5] is set.
        assertTrue(popupsUntilPlay(85));
        assertEquals(1, GameCanvas.saveData[5] & 1);
        assertFalse((Boolean) Emulator.call("isMessagePending", 85));

        // The level is lost and starts again: no first-move popup this time.
        GameCanvas.elapsedTime = GameCanvas.limitTime;
        Emulator.waitFor("time up", () -> GameCanvas.gameState == 4);
        // The retry passes through the same states, and popup 85 must not come again.
        assertFalse(popupsUntilPlay(85));

        // Hints off and on again clears the seen bits; off, no popup is pending.
        GameCanvas.saveData[4] = 0;
        assertFalse((Boolean) Emulator.call("isMessagePending", 86));
        // The toggle handler clears the seen bits in saveData[5]; slot 4 is set back to 1 by hand
        // afterwards.
        Emulator.call("onOptionToggled", 4);
        GameCanvas.saveData[4] = 1;
        assertEquals(0, GameCanvas.saveData[5]);
        assertTrue((Boolean) Emulator.call("isMessagePending", 85));
    }
}
