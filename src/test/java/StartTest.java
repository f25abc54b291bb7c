import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        assertEquals(0, Emulator.menu());
    }
}
