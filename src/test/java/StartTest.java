/*
 * Starts the game and checks that it first shows MainScreen in state 0 with the intro song playing
 * and no symbols image. It then waits for state 1 and checks that at least three seconds have
 * passed and that all three images are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startPlaysTheLoadingSongShowsTheLogoAndLoadsTheImagesAfterThreeSeconds() {
        long started = System.currentTimeMillis();
        GameCanvas canvas = GameDriver.start();
        assertEquals("/intro.mid", SoundPlayer.currentSong);
        assertTrue(canvas.screen instanceof MainScreen);
        assertEquals(0, MainScreen.screenState);
        assertNull(BaseScreen.symbolsImage);

        // The 6000 ms limit allows for the three-second delay.
        GameDriver.waitUntil(() -> MainScreen.screenState == 1, 6000);
        assertTrue(System.currentTimeMillis() - started >= 3000);
        assertNotNull(BaseScreen.frameImage);
        assertNotNull(BaseScreen.symbolsImage);
        assertNotNull(ScreenRenderer.imageSmall);
    }
}
