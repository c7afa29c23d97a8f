/*
 * Opens the exit question from the menu, backs out and opens it again with the right soft key,
 * then confirms it and checks that the game loop stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksFirstThenDestroysTheMidlet() {
        GameDriver.startToMenu();
        GameDriver.press(-2, -2, -2, -2, -2, -2, -5);
        assertEquals(9, MainScreen.screenState);
        GameDriver.press(-7);
        assertEquals(4, MainScreen.screenState);

        GameDriver.press(-7);
        assertEquals(9, MainScreen.screenState);
        GameDriver.frameEnd();
        // A bare keyPressed, since press waits afterwards for the loop to sleep again, which a
        // stopped loop never does.
        GameDriver.canvas.keyPressed(-5);
        // The emulator goes back to its launcher once the MIDlet is destroyed.
        GameDriver.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Kernel.instance, 5000);
        assertFalse((Boolean) GameDriver.field(GameDriver.canvas, "running"));
    }
}
