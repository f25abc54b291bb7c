import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level complete, the next level and stage, the end after level 35, and Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the game ends in the last one
public class LevelTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startInPlay(false);
    }

    /** Plays the last match of the level: a swap that clears the last three marked tiles. */
    static void winByPlay() throws Exception {
        Emulator.toPlay();
        SpecialsTest.pause();
        // Row 7: 6 6 . with a 6 above the gap; the marked tiles are the three it clears.
        for (int i : new int[] {56, 57, 50}) {
            Emulator.setCell(i, "kind", 6);
        }
        // Every cell except holes (16) is unmarked, and only cells 56 to 58 are marked. Those are
        // the cells the swap below clears, so the target is met by this match alone.
        for (int i = 0; i < 64; i++) {
            if (GameCanvas.cellFlags[i] != 16) {
                GameCanvas.cellFlags[i] = (short) (i >= 56 && i <= 58 ? 1 : 0);
            }
        }
        // Three short of the target, so the three cleared tiles complete the level. With
        // remainingHits at 0, nothing else is owed.
        GameCanvas.collectedCount = GameCanvas.targetCount - 3;
        GameCanvas.remainingHits = 0;
        SpecialsTest.resume();
        // Moves the 6 at row 6 col 2 down into the gap in row 7.
        Emulator.tapCell(6, 2);
        Emulator.tapCell(7, 2);
        Emulator.waitFor("the level won", () -> GameCanvas.gameState == 3);
    }

    static int[] savegame() throws Exception {
        RecordStore store = RecordStore.openRecordStore("savegame", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The savegame record starts with three ints: level, score, lives.
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    @Test
    public void aWonLevelIsSavedAndContinueResumesIt() throws Exception {
        int level = GameCanvas.level;
        winByPlay();
        int[] saved = savegame();
        assertEquals(level + 1, saved[0]);
        // Saved with the time bonus; the later bonuses come on top.
        assertTrue(saved[1] > 0 && saved[1] <= GameCanvas.currentScore);
        assertEquals(GameCanvas.livesLeft, saved[2]);
        // Slot 8 says a saved game exists; it is back to 0 once the game ends after level 35.
        assertEquals(1, GameCanvas.saveData[8]);
        Emulator.toPlay();
        assertEquals(level + 1, GameCanvas.level);

        // Main menu from the pause menu, then Continue, now shown first.
        Emulator.keyUntil(Emulator.RIGHT_SOFT, "the pause menu", () -> !GameCanvas.gameRunning);
        // Pause menu row 3 is item 11, back to the main menu.
        for (int row = 0; row < 3; row++) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(11, Emulator.item());
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> !GameCanvas.gameInProgress && Emulator.menu() == 0);
        assertEquals(0, GameCanvas.menuItems[0]);
        // Changed so that the checks below pass only if Continue loads the saved values.
        GameCanvas.level = 1;
        GameCanvas.currentScore = 0;
        while (Emulator.item() != 0) {
            Emulator.key(Emulator.UP);
        }
        Emulator.keyUntil(Emulator.FIRE, "the game", () -> GameCanvas.gameRunning);
        Emulator.toPlay();
        assertEquals(saved[0], GameCanvas.level);
        assertEquals(saved[1], GameCanvas.currentScore);
        assertEquals(saved[2], GameCanvas.livesLeft);
    }

    @Test
    public void theBonusIsTheTimeLeftAndAThousand() throws Exception {
        Emulator.toPlay();
        // With this much time left, the time bonus dwarfs the points from the match.
        GameCanvas.limitTime = 1000000;
        GameCanvas.elapsedTime = 0;
        int score = GameCanvas.currentScore;
        winByPlay();
        int won = GameCanvas.currentScore;
        // 10000 seconds were left, less the few the play took; the match alone gives far less.
        assertTrue(won - score > 9900);
        // The won board falls away before the level dialog.
        Emulator.waitFor("the board falling", () -> {
            for (int i = 0; i < 64; i++) {
                // A cell at 0x10 marks the fall, accepted only while the level-won state lasts.
                if (Emulator.cell(i, "stateFlags") == 0x10) {
                    return GameCanvas.gameState == 3;
                }
            }
            return false;
        });
        // A third of the way down, drawn 150 pixels lower: nothing above the board's top, gems
        // below its bottom (y 2 + 8 * 15).
        Emulator.waitFor("a third of the drop", () -> GameCanvas.gameTime - Emulator.cell(0, "timer") > -700);
        // The image is as wide as the screen and 300 pixels taller, and the 150-pixel translate
        // keeps rows above the board in view. Board y 0 lands on image row 150, and the board's
        // bottom, y 122, on row 272.
        Image image = Image.createImage(208, 450);
        Graphics board = image.getGraphics();
        board.translate(0, 150);
        Graphics screen = GameCanvas.graphics;
        // drawBoard draws through GameCanvas.graphics, so that field is swapped for the image and
        // put back at once.
        GameCanvas.graphics = board;
        Emulator.call("drawBoard");
        GameCanvas.graphics = screen;
        int[] pixels = new int[208 * 450];
        image.getRGB(pixels, 0, 208, 0, 0, 208, 450);
        boolean above = false, below = false;
        for (int i = 0; i < pixels.length; i++) {
            // A mutable image starts white; only the low 24 bits are compared, so alpha is
            // ignored.
            above |= i < 208 * 150 && (pixels[i] & 0xffffff) != 0xffffff;
            below |= i >= 208 * 272 && (pixels[i] & 0xffffff) != 0xffffff;
        }
        assertFalse(above);
        assertTrue(below);
        Emulator.waitFor("the level dialog", () -> GameCanvas.gameState == 9);
        // +1000, and +200 for each runner on the track.
        int paid = GameCanvas.currentScore - won;
        assertTrue(paid >= 1000 && (paid - 1000) % 200 == 0);
    }

    @Test
    public void theFifthLevelLeadsToTheNextStageAndLevel35EndsTheGame() throws Exception {
        Emulator.toPlay();
        // Winning level 5 goes through the stage scene (state 6) to level 6.
        GameCanvas.level = 5;
        winByPlay();
        Emulator.waitFor("the stage scene", () -> GameCanvas.gameState == 6);
        Emulator.toPlay();
        assertEquals(6, GameCanvas.level);

        GameCanvas.level = 35;
        GameCanvas.currentScore = 0;
        winByPlay();
        // The dialog, the stage scene, the map, and the closing dialog once the level passes 35.
        long end = System.currentTimeMillis() + 30000;
        boolean past35 = false;
        // This runs until gameInProgress drops, with a 30-second limit, answering only the dialog
        // and the stage scene.
        while (GameCanvas.gameInProgress) {
            int state = GameCanvas.gameState;
            past35 |= state == 9 && GameCanvas.level > 35;
            if (state == 9 && GameCanvas.dialogState == 0 || state == 6 && GameCanvas.dialogState == 2) {
                Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(50);
            assertTrue(System.currentTimeMillis() < end);
        }
        assertTrue(past35);
        Emulator.waitFor("the main menu", () -> Emulator.menu() == 0);
        assertFalse(GameCanvas.gameRunning);
        assertEquals(0, GameCanvas.saveData[8]);
        assertEquals(1, GameCanvas.saveData[3]);
    }
}
