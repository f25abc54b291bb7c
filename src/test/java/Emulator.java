import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Runs MainMidlet in MicroEmulator in-process and drives GameCanvas through its key and pointer
 * events. Each test class runs in a JVM of its own (see pom.xml), so each starts the MIDlet afresh.
 */
final class Emulator {

    /**
     * These are raw negative codes, passed unchanged to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet and waits until the start-up question (sound on?) is shown. */
    static void start() throws Exception {
        // With --rms memory, record stores exist only in this JVM, so every test class starts with
        // none saved.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "device/device208.xml",
                "MainMidlet"});
        waitFor("the sound question", new Callable<Boolean>() {
            public Boolean call() {
                return GameCanvas.dialogOpen && GameCanvas.showingTitle;
            }
        });
    }

    /** From start-up: answers the sound question and leaves the title scene for the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        // The loop clears the key queue once more after the question opens: repeat until taken.
        keyUntil(sound ? FIRE : RIGHT_SOFT, "the title scene", new Callable<Boolean>() {
            public Boolean call() {
                return !GameCanvas.dialogOpen && GameCanvas.titleStarted;
            }
        });
        keyUntil(FIRE, "the main menu", new Callable<Boolean>() {
            public Boolean call() {
                return !GameCanvas.showingTitle && GameCanvas.menuDepth == 0 && GameCanvas.menuStack[0] == 0;
            }
        });
    }

    /** Starts the MIDlet with tutorial popups off and plays a new game up to state 1. */
    static void startInPlay(boolean sound) throws Exception {
        start();
        toMainMenu(sound);
        // Slot 4 is the Hints option; with it zero, no tutorial popup opens on the way to play.
        GameCanvas.saveData[4] = 0;
        newGameToPlay();
    }

    /**
     * From the main menu, with the cursor on New game: starts a game and answers the level map,
     * the level dialog and any tutorial popup until the level is in play (state 1).
     */
    static void newGameToPlay() throws Exception {
        keyUntil(FIRE, "the game", () -> GameCanvas.gameRunning);
        toPlay();
    }

    /** Answers the level map, dialogs, the stage scene and tutorial popups until the level is in play. */
    static void toPlay() throws Exception {
        // This is one 30-second limit for the whole way to play, not one per state.
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState != 1 || !GameCanvas.gameRunning) {
            int state = GameCanvas.gameState;
            // FIRE is sent only where it answers something: state 7 with its level menu open,
            // state 9 with dialogState 0, any tutorial popup in state 10, and state 6 at
            // dialogState 2. Every other state is left to run on its own.
            if (state == 7 && GameCanvas.levelMenuOpen || state == 9 && GameCanvas.dialogState == 0 || state == 10
                    || state == 6 && GameCanvas.dialogState == 2) {
                key(FIRE);
            }
            Thread.sleep(50);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on the way to play, state " + state);
            }
        }
    }

    /** Calls a private static method of GameCanvas. */
    static Object call(String name, Object... args) throws Exception {
        // This matches by name and argument count only. With two overloads of the same count,
        // whichever getDeclaredMethods lists first is called. Boxed arguments are unboxed by
        // invoke for primitive parameters.
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A member of board cell i (GameCanvas.Cell is private: read by reflection). */
    static int cell(int i, String member) throws Exception {
        // cells is read with getField, so it must stay a public static array; the members are
        // private, hence getDeclaredField.
        Object cell = ((Object[]) GameCanvas.class.getField("cells").get(null))[i];
        java.lang.reflect.Field field = cell.getClass().getDeclaredField(member);
        field.setAccessible(true);
        return field.getInt(cell);
    }

    static void setCell(int i, String member, int value) throws Exception {
        Object cell = ((Object[]) GameCanvas.class.getField("cells").get(null))[i];
        java.lang.reflect.Field field = cell.getClass().getDeclaredField(member);
        field.setAccessible(true);
        field.setInt(cell, value);
    }

    /** Taps board cell (row, col). */
    static void tapCell(int row, int col) throws InterruptedException {
        // Cells are 15 pixels square from a board origin at (boardOffsetX + 2, 2), and + 7 aims at
        // the cell's centre. For example, row 7 col 2 gives x = boardOffsetX + 39 and y = 114.
        tap(GameCanvas.boardOffsetX + 2 + col * 15 + 7, 2 + row * 15 + 7);
    }

    /** Presses and releases a key, then lets the game thread take both. */
    static void key(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        // The sleeps let the game thread see the press and the release as separate events.
        Thread.sleep(60);
        GameCanvas.instance.keyReleased(code);
        Thread.sleep(120);
    }

    /** Presses a key until the condition holds, for keys that may come before the game takes them. */
    static void keyUntil(int code, String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before every press, so no press is sent once it holds. After
        // ten presses, 300 ms apart, waitFor still allows its own 20 seconds.
        for (int i = 0; i < 10 && !condition.call(); i++) {
            key(code);
            Thread.sleep(300);
        }
        waitFor(what, condition);
    }

    static void tap(int x, int y) throws InterruptedException {
        GameCanvas.instance.pointerPressed(x, y);
        Thread.sleep(60);
        GameCanvas.instance.pointerReleased(x, y);
        Thread.sleep(120);
    }

    /** The id of the menu on top of the menu stack. */
    static int menu() {
        return GameCanvas.menuStack[GameCanvas.menuDepth];
    }

    /** The item id under the menu cursor. */
    static int item() {
        return GameCanvas.menuItems[GameCanvas.selectedRow];
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is polled every 20 ms for up to 20 seconds. An exception from the
        // condition ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
