import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator, inside the test JVM, and presses keys as a player does.
final class GameDriver {
    static GameCanvas canvas;
    private static Thread loop;

    static GameCanvas start() {
        // The emulator starts once per JVM, and later calls reuse the same canvas and loop thread.
        if (canvas == null) {
            // The system class loader gives the game the same classes as the test, so the test can
            // read and set the game's static fields.
            Headless.main(new String[] {"--usesystemclassloader", "Kernel"});
            // Waits for the loop thread as well as the canvas, because frameEnd watches that
            // thread.
            waitUntil(() -> GameCanvas.instance != null && gameLoop() != null, 10000);
            canvas = GameCanvas.instance;
            loop = gameLoop();
        }
        return canvas;
    }

    // Starts the game and goes on to the main menu, in English and with sound off.
    static void startToMenu() {
        start();
        waitUntil(() -> MainScreen.screenState == 1, 5000);
        press(-5);
        press(-7);
        waitUntil(() -> MainScreen.screenState == 4, 5000);
    }

    /**
     * Finds the loop thread by a GameCanvas.run frame on its stack, and gives null until one has
     * started.
     */
    private static Thread gameLoop() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    // Waits until the game loop sleeps between two frames.
    static void frameEnd() {
        // The loop is between frames when its top frame is a sleep method. An empty stack, as on a
        // thread that has ended, never passes.
        waitUntil(() -> {
            StackTraceElement[] stack = loop.getStackTrace();
            return stack.length > 0 && stack[0].getMethodName().startsWith("sleep");
        }, 5000);
    }

    static void press(int key) {
        // Keys go in only between frames. A key counts as handled once pendingKey is 0 again, and
        // one more frame lets the game show the result.
        frameEnd();
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitUntil(() -> GameCanvas.pendingKey == 0, 5000);
        frameEnd();
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    static void setScreen(BaseScreen screen) {
        // The screen is changed only between frames, so the change never falls in the middle of
        // one.
        frameEnd();
        canvas.setScreen(screen);
        frameEnd();
    }

    // Opens a stage at the given level, past its intro, with hints off.
    static BoardScreen stage(int level) {
        GameData.resetGame();
        GameData.level = (byte) level;
        GameData.tutorialState = 0;
        // Hints off, so no hint popup comes up over the board.
        GameData.hintsOn = false;
        BoardScreen board = new BoardScreen();
        setScreen(board);
        // The left soft key leaves the intro, and the stage has begun once the state is 1.
        press(-6);
        waitUntil(() -> board.state == 1, 5000);
        return board;
    }

    // Gives every tile a colour that no neighbour shares, so that no chain is left.
    static void noMoves(BoardScreen board) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                board.grid[x][y].type = 0;
                // Colours run from 28 to 32 by (x + 2y) mod 5. A right neighbour differs by 1, a
                // lower one by 2 and a diagonal one by 3 or 4, so no two neighbours match:
                // (0,0)=28, (1,0)=29, (0,1)=30.
                board.grid[x][y].color = 28 + (x + 2 * y) % 5;
            }
        }
    }

    // With a board of no moves, swaps two tiles with the last coins: the stage is lost.
    static void spendTheLastCoinsOnAFruitlessSwap(BoardScreen board) {
        noMoves(board);
        // Exactly the swap cost, so the swap leaves 0 coins.
        board.coins = board.swapCost;
        // The first left soft key opens the coin offer and the second picks the swap.
        press(-6, -6);
        moveTo(board, 0, 0);
        press(-5);
        moveTo(board, 1, 0);
        press(-5);
        waitUntil(() -> board.state == 15, 5000);
    }

    static void moveTo(BoardScreen board, int x, int y) {
        // Moves along x first, then y. -4 raises cursorX and -3 lowers it; -2 raises cursorY and
        // -1 lowers it.
        while (board.cursorX != x) {
            press(board.cursorX < x ? -4 : -3);
        }
        while (board.cursorY != y) {
            press(board.cursorY < y ? -2 : -1);
        }
    }

    // Selects a chain through the given cells, {x0, y0, x1, y1, ...}, and clears it.
    static void chain(BoardScreen board, int... cells) {
        moveTo(board, cells[0], cells[1]);
        // Fire on the first cell starts the selection, and a second fire at the last cell ends it.
        press(-5);
        for (int i = 2; i < cells.length; i += 2) {
            moveTo(board, cells[i], cells[i + 1]);
        }
        press(-5);
    }

    // Paints the colour on the cells, for a chain through them.
    static int[] paint(BoardScreen board, int color, int... cells) {
        for (int i = 0; i < cells.length; i += 2) {
            board.grid[cells[i]][cells[i + 1]].type = 0;
            board.grid[cells[i]][cells[i + 1]].color = color;
        }
        // Returns the cells, so the result can go straight into chain.
        return cells;
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /**
     * Polls every 5 ms. It checks the condition before the time, so a condition that already holds
     * returns at once even with 0 millis. A timeout or an interrupt fails the test.
     */
    static void waitUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
