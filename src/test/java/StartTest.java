import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, the main menu and its submenus by keys and touch, help, and exit. */
public class StartTest {

    /**
     * The emulator starts once for the whole class.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
    }

    @Test
    public void menusAnswerKeysAndTouchAndExitAsksFirst() throws Exception {
        // No save yet: Continue (item 0) is hidden and the cursor starts on New game.
        assertEquals(1, Emulator.item());
        for (int row = 0; row < GameCanvas.itemCount; row++) {
            assertTrue(GameCanvas.menuItems[row] != 0);
        }
        // Up from the first row wraps to the last one, Exit; down wraps back.
        Emulator.key(Emulator.UP);
        assertEquals(5, Emulator.item());
        Emulator.key(Emulator.DOWN);
        // From Exit, the first DOWN wraps to row 1 and the second reaches Options.
        Emulator.key(Emulator.DOWN);
        assertEquals(2, Emulator.item());

        // Select opens Options, back returns to the main menu.
        Emulator.key(Emulator.FIRE);
        assertEquals(1, Emulator.menu());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.menu());

        // A tap on the Help row (row 2) opens the help page, which scrolls with down.
        int fontHeight = GameCanvas.fontPlain.getHeight();
        // Subtracting scrollTop keeps the tap on row 2 even when the list is scrolled, and the
        // half height aims at the row's middle: fontHeight 12 and scrollTop 0 give y = 66 + 24 + 6
        // = 96.
        Emulator.tap(104, 66 + (2 - GameCanvas.scrollTop) * fontHeight + fontHeight / 2);
        assertEquals(3, Emulator.menu());
        assertEquals(1, GameCanvas.menuType);
        assertTrue(GameCanvas.maxScroll > 0);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, GameCanvas.textScroll);
        // The right half of the bottom strip is the right soft key: back.
        Emulator.tap(200, 166);
        assertEquals(0, Emulator.menu());

        // Exit asks first; No keeps the game, Yes ends the MIDlet.
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        assertEquals(5, Emulator.item());
        Emulator.key(Emulator.FIRE);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(5, GameCanvas.dialogItem);
        Emulator.key(Emulator.RIGHT_SOFT);
        assertFalse(GameCanvas.dialogOpen);
        assertTrue(GameCanvas.gameThread != null);
        // The cursor still rests on Exit after No, so FIRE reopens the dialog.
        Emulator.key(Emulator.FIRE);
        assertTrue(GameCanvas.dialogOpen);
        Emulator.key(Emulator.FIRE);
        // Yes ends the MIDlet on another thread, so the test polls until gameThread clears rather
        // than asserting at once.
        Emulator.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.gameThread == null;
            }
        });
        assertNull(MainMidlet.canvas);
    }
}
