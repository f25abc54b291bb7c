/*
 * Checks the Options menu through key presses, the effects of expert mode on scoring and colours,
 * and recovery from a short options record. The MIDlet starts with sound on, so saveData[0] begins
 * at 1. Each toggle is read back from saveData and from record 1 of the ropt store, whose bytes
 * match saveData slot by slot. The last two tests write saveData, the score and levelData
 * directly, then put back the mode and score, or the saveData array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Options menu: sound, hints and mode, saved to the record store ropt at once. */
public class OptionsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(true);
    }

    /**
     * The store is opened without being created, so this throws if options were never saved; the
     * finally closes it even when getRecord fails.
     */
    static byte[] ropt() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void eachOptionTogglesByKeysAndIsSaved() throws Exception {
        assertEquals(1, GameCanvas.saveData[0]);
        // Down then Fire from the main menu opens menu 1.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(1, Emulator.menu());
        // Rows 0 to 2 hold items 8, 15 and 19, which toggle slots 0, 4 and 7; each Fire flips a
        // 0/1 byte, so 1 - before is the new value, and it must already be in the store.
        int[] items = {8, 15, 19};
        int[] slots = {0, 4, 7};
        for (int row = 0; row < 3; row++) {
            assertEquals(items[row], Emulator.item());
            byte before = GameCanvas.saveData[slots[row]];
            Emulator.key(Emulator.FIRE);
            assertEquals(1 - before, GameCanvas.saveData[slots[row]]);
            assertEquals(1 - before, ropt()[slots[row]]);
            Emulator.key(Emulator.DOWN);
        }
        // Mode shows its own label: Expert now.
        assertEquals(39, GameCanvas.dataTable[411 + 19 * 4 + 3]);
        // Back leaves the menu, so the main menu is shown afterwards.
        Emulator.key(Emulator.RIGHT_SOFT);
    }

    @Test
    public void expertScoresHalfAgainAndAddsAColour() throws Exception {
        byte mode = GameCanvas.saveData[7];
        try {
            GameCanvas.saveData[7] = 0;
            GameCanvas.currentScore = 0;
            // In normal mode points are added as given; in expert mode (slot 7 = 1) 700 adds 1050,
            // so 700 + 1050 = 1750.
            Emulator.call("addScore", 700);
            assertEquals(700, GameCanvas.currentScore);
            GameCanvas.saveData[7] = 1;
            Emulator.call("addScore", 700);
            assertEquals(1750, GameCanvas.currentScore);

            // Level 1 of a board with five colours.
            GameCanvas.level = 1;
            // A new 13-short level record with only index 2 set, to 5, gives the board five
            // colours.
            GameCanvas.levelData = new short[13];
            GameCanvas.levelData[2] = 5;
            int colours = 5;
            int highest = 0;
            // 500 draws make the highest kind all but certain to appear: expert mode tops out at
            // 5, one above normal mode's 4.
            for (int i = 0; i < 500; i++) {
                highest = Math.max(highest, (Integer) Emulator.call("randomKind"));
            }
            assertEquals(colours, highest);
            GameCanvas.saveData[7] = 0;
            highest = 0;
            for (int i = 0; i < 500; i++) {
                highest = Math.max(highest, (Integer) Emulator.call("randomKind"));
            }
            assertEquals(colours - 1, highest);
        } finally {
            GameCanvas.saveData[7] = mode;
            GameCanvas.currentScore = 0;
        }
    }

    @Test
    public void aBadOptionsRecordResetsToTheDefaults() throws Exception {
        // Keeps the current array so it can be put back after loadOptions.
        byte[] saved = GameCanvas.saveData;
        RecordStore store = RecordStore.openRecordStore("ropt", true);
        // Record 1 is created first if the store is empty, because setRecord needs it to exist.
        if (store.getNumRecords() == 0) {
            store.addRecord(saved, 0, 9);
        }
        // A 3-byte record, shorter than the 9 bytes written above, must be rejected, which falls
        // back to sound on and every other slot 0.
        store.setRecord(1, new byte[] {0, 1, 1}, 0, 3);
        store.closeRecordStore();
        Emulator.call("loadOptions");
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, GameCanvas.saveData);
        GameCanvas.saveData = saved;
    }
}
