import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Match sounds through the media API: played with Sound on, not with Sound off. */
public class SoundTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.startInPlay(true);
    }

    static void match() throws Exception {
        PlayTest.match();
        Thread.sleep(500);
    }

    @Test
    public void aMatchStartsItsSoundOnlyWithSoundOn() throws Exception {
        // With Sound on, player 0 is prefetched before any match.
        Player player = GameCanvas.players[0];
        assertNotNull(player);
        assertEquals(Player.PREFETCHED, player.getState());
        match();
        assertEquals(Player.STARTED, player.getState());

        // Sound off in the Options of the pause menu stops it; the next match is silent.
        Emulator.keyUntil(Emulator.RIGHT_SOFT, "the pause menu", () -> !GameCanvas.gameRunning);
        // Pausing stops it back to PREFETCHED.
        assertEquals(Player.PREFETCHED, player.getState());
        // Pause menu row 1 is Options; its first row, item 8, is Sound.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(8, Emulator.item());
        Emulator.key(Emulator.FIRE);
        assertEquals(0, GameCanvas.saveData[0]);
        Emulator.key(Emulator.RIGHT_SOFT);
        // Back on the pause menu, UP returns to its first row, Resume.
        Emulator.key(Emulator.UP);
        Emulator.keyUntil(Emulator.FIRE, "the board", () -> GameCanvas.gameRunning);
        match();
        // With Sound off, the match leaves the player stopped.
        assertEquals(Player.PREFETCHED, player.getState());
    }
}
