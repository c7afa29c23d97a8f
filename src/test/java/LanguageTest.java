/*
 * Answers the language question of the first start, then checks that the choice is stored and
 * loaded and that the next start skips the question.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theFirstStartAsksForTheLanguageAndTheNextStartSkipsIt() {
        GameDriver.start();
        GameDriver.waitUntil(() -> MainScreen.screenState == 1, 6000);
        GameDriver.press(-2, -2, -1, -5);

        assertEquals(2, MainScreen.screenState);
        assertArrayEquals("1".getBytes(), GameData.readRecord("lang"));
        assertArrayEquals(ScreenRenderer.encodeText("Continuer"), ScreenRenderer.langLines[2]);

        // A fresh start screen, state 0, now moves straight on to the sound question, state 2,
        // because a language is stored.
        GameDriver.setScreen(new MainScreen((byte) 0));
        GameDriver.waitUntil(() -> MainScreen.screenState != 0, 6000);
        assertEquals(2, MainScreen.screenState);
    }
}
